// A small stand-in for the StfalconImageViewer library, which no registry here serves. It holds
// only what this app calls.
package com.stfalcon.imageviewer.listeners;

/**
 * Called once when the viewer is dismissed (back key, swipe, or StfalconImageViewer.dismiss),
 * not when it is closed through StfalconImageViewer.close.
 */
public interface OnDismissListener {
    void onDismiss();
}
