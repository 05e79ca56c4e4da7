// A small stand-in for the StfalconImageViewer library, which no registry here serves. It holds
// only what this app calls.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen dialog that pages horizontally through images, each filled by the ImageLoader,
 * with an optional overlay view on top. dismiss() closes it and calls the OnDismissListener once;
 * close() closes it without calling the listener.
 */
public class StfalconImageViewer<T> {
    private static final float MAX_ZOOM = 4.0f;

    private final Context mContext;
    private final List<T> mImages = new ArrayList<>();
    private final ImageLoader<T> mImageLoader;
    private final OnDismissListener mDismissListener;
    private final boolean mSwipeToDismiss;
    private final boolean mZooming;
    private final Dialog mDialog;
    private final ViewPager2 mPager;
    private final ImagesAdapter mAdapter;
    private volatile int mCurrentPosition;
    // Set once the listener has run, or when close() asked for no listener call.
    private boolean mClosed = false;

    private StfalconImageViewer(Builder<T> builder) {
        mContext = builder.mContext;
        mImages.addAll(builder.mImages);
        mImageLoader = builder.mImageLoader;
        mDismissListener = builder.mDismissListener;
        mSwipeToDismiss = builder.mSwipeToDismiss;
        mZooming = builder.mZooming;

        FrameLayout root = new FrameLayout(mContext);
        root.setBackgroundColor(builder.mBackgroundColor);

        mPager = new ViewPager2(mContext);
        mPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        if (builder.mImageMarginPixels > 0) {
            mPager.setPageTransformer(new MarginPageTransformer(builder.mImageMarginPixels));
        }
        mAdapter = new ImagesAdapter();
        mPager.setAdapter(mAdapter);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                resetZoom();
            }
        });
        root.addView(mPager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View overlay = builder.mOverlayView;
        if (overlay != null) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mClosed) {
                    mClosed = true;
                    if (mDismissListener != null) {
                        mDismissListener.onDismiss();
                    }
                }
            }
        });

        setCurrentPosition(builder.mStartPosition);
    }

    private void show() {
        mDialog.show();
    }

    /**
     * Index of the image shown; safe to read from any thread.
     */
    public int currentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int position) {
        if (mImages.isEmpty()) {
            mCurrentPosition = 0;
            return;
        }
        position = Math.max(0, Math.min(position, mImages.size() - 1));
        mCurrentPosition = position;
        mPager.setCurrentItem(position, false);
    }

    /**
     * Shows a new list of images (copied). The position stays, moved back onto the last image
     * when the list got shorter.
     */
    public void updateImages(List<T> images) {
        mImages.clear();
        if (images != null) {
            mImages.addAll(images);
        }
        mAdapter.notifyDataSetChanged();
        setCurrentPosition(mCurrentPosition);
    }

    /**
     * Closes the viewer; the OnDismissListener is called once.
     */
    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Closes the viewer without calling the OnDismissListener.
     */
    public void close() {
        mClosed = true;
        mDialog.dismiss();
    }

    private void resetZoom() {
        View child = mPager.getChildAt(0);
        if (child instanceof ViewGroup) {
            ViewGroup pages = (ViewGroup) child;
            for (int i = 0; i < pages.getChildCount(); i++) {
                pages.getChildAt(i).setScaleX(1.0f);
                pages.getChildAt(i).setScaleY(1.0f);
            }
        }
    }

    private class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.PageHolder> {
        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            PageHolder(ImageView view) {
                super(view);
                imageView = view;
            }
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Pinch zooms the image about the fingers; a vertical fling closes the viewer.
            final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(parent.getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(@NonNull ScaleGestureDetector detector) {
                            // Zoom in this stub scales the whole ImageView about the pinch point,
                            // between 1x and MAX_ZOOM, with no panning of a zoomed image and no
                            // double-tap zoom, unlike the library, whose pages zoom through a
                            // photo view that also pans and zooms on a double tap.
                            float scale = imageView.getScaleX() * detector.getScaleFactor();
                            scale = Math.max(1.0f, Math.min(scale, MAX_ZOOM));
                            imageView.setPivotX(detector.getFocusX());
                            imageView.setPivotY(detector.getFocusY());
                            imageView.setScaleX(scale);
                            imageView.setScaleY(scale);
                            return true;
                        }
                    });
            final GestureDetector flingDetector = new GestureDetector(parent.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(@NonNull MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2,
                                               float velocityX, float velocityY) {
                            // Swipe-to-dismiss here closes the viewer only on a fling that is
                            // vertical, made at 1x scale and longer than an eighth of the image
                            // height; the image is not dragged under the finger as it is in the
                            // library.
                            if (mSwipeToDismiss && (e1 != null) && (imageView.getScaleX() <= 1.0f)
                                    && (Math.abs(velocityY) > Math.abs(velocityX))
                                    && (Math.abs(e2.getY() - e1.getY()) > imageView.getHeight() / 8.0f)) {
                                dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mZooming) {
                        scaleDetector.onTouchEvent(event);
                        if ((event.getPointerCount() > 1) && (v.getParent() != null)) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    return flingDetector.onTouchEvent(event) || mZooming;
                }
            });
            return new PageHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            holder.imageView.setScaleX(1.0f);
            holder.imageView.setScaleY(1.0f);
            holder.imageView.setImageDrawable(null);
            mImageLoader.loadImage(holder.imageView, mImages.get(position));
        }

        @Override
        public int getItemCount() {
            return mImages.size();
        }
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        private final ImageLoader<T> mImageLoader;
        private int mImageMarginPixels = 0;
        private View mOverlayView = null;
        private int mStartPosition = 0;
        private int mBackgroundColor = Color.BLACK;
        private boolean mSwipeToDismiss = true;
        private boolean mZooming = true;
        private OnDismissListener mDismissListener = null;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            mContext = context;
            mImages = (images != null) ? images : new ArrayList<T>();
            mImageLoader = imageLoader;
        }

        public Builder<T> withImageMarginPixels(int marginPixels) {
            mImageMarginPixels = marginPixels;
            return this;
        }

        public Builder<T> withOverlayView(View overlayView) {
            mOverlayView = overlayView;
            return this;
        }

        public Builder<T> withStartPosition(int position) {
            mStartPosition = position;
            return this;
        }

        public Builder<T> withBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            mSwipeToDismiss = allow;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            mZooming = allow;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        /**
         * Builds the viewer and shows it.
         */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}
