/*
 * Decodes one image on a background thread, scaled for the display, and passes the bitmap, or a
 * failure signal, to the listener on the UI thread. Only the first string argument is used, and it
 * is parsed as a Uri.
 */
package net.mimevex.android.gunsafe;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Asynchronously reads in larger bitmaps.
 */

public class GunImageTask extends AsyncTask<String, Void, Bitmap> {
    public interface Listener {
        void onImageLoaded(Bitmap bitmap);
        void onError();
    }

    private ContentResolver mContentResolver;
    private Listener mListener;

    public GunImageTask(ContentResolver contentResolver, Listener listener) {
        mContentResolver = contentResolver;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... imageNames) {
        Bitmap bitmap;

        try {
            // Both target dimensions are two thirds of the display's smaller dimension, so 1080
            // gives 720. The listener must also be an Activity, because it is cast to one to
            // measure the display. Any exception, including that cast failing, leads to onError.
            bitmap = ImageUtil.decodeSampledBitmapFromStream(mContentResolver, Uri.parse(imageNames[0]),
                        2 * ImageUtil.getMinDisplayDimension((Activity) mListener)/3,
                        2 * ImageUtil.getMinDisplayDimension((Activity) mListener)/3);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (null != bitmap) {
            mListener.onImageLoaded(bitmap);
        }
        else {
            mListener.onError();
        }
    }
}
