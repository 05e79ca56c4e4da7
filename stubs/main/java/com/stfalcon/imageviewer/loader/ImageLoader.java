// A small stand-in for the StfalconImageViewer library, which no registry here serves. It holds
// only what this app calls.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/**
 * Fills one page of the viewer: the image T is loaded into the given ImageView.
 */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
