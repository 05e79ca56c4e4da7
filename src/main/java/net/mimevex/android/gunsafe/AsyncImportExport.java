/*
 * Runs an export or import of the app's data files on a background thread, against the document
 * named by the first Uri given to execute. The function code passed to the constructor chooses the
 * direction. Export resolves each relative name against the internal data directory and hands the
 * resulting files to MyZipUtil.exportDataFiles. Import hands the image, log and data directories
 * to MyZipUtil.importDataFiles. The outcome comes back on the UI thread through the listener
 * callback that matches the function code, and the cache path is deleted after a normal finish.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/*
 * Asynchronously exports the database files to an external location or imports them from it
 */

class AsyncImportExport extends AsyncTask<Uri, Void, Boolean> {
    /**
     * Only the callback matching the function code is called. It runs on the UI thread, once per
     * run, whether the run succeeded, failed or was cancelled.
     */
    interface Listener {
        void onExportComplete(boolean success);

        void onImportComplete(boolean success);
    }

    /**
     * Valid values for databaseFunction. Any other value makes doInBackground return false, and no
     * listener callback fires for it.
     */
    static final int DATABASE_EXPORT = 1;
    static final int DATABASE_IMPORT = 2;

    private final File mImageDir;
    private final File mLogDir;
    private final File mExternalFilePath;
    private final File mInternalDataPath;
    /**
     * Names relative to mInternalDataPath; on export each one is resolved against that directory.
     */
    private final String[] mInternalDataPaths;
    private final File mCachePath;
    private final Listener mListener;
    private final ContentResolver mContentResolver;
    private final int mDatabaseFunction;

    AsyncImportExport(Listener listener,
                      ContentResolver contentResolver,
                      final int databaseFunction,
                      final File imageDir,
                      final File logDir,
                      final File cachePath,
                      final File externalFilePath,
                      final File internalDataPath,
                      final String[] internalDataPaths
    ) {
        mListener = listener;
        mContentResolver = contentResolver;
        mDatabaseFunction = databaseFunction;
        mImageDir = imageDir;
        mLogDir = logDir;
        mExternalFilePath = externalFilePath;
        mInternalDataPath = internalDataPath;
        mInternalDataPaths = internalDataPaths;
        mCachePath = cachePath;
    }

    @Override
    protected Boolean doInBackground(Uri... uriArray) {
        // Stays false when there is no Uri, the first Uri is null, the function code is unknown,
        // or the helper throws. Any Uri after the first is ignored.
        boolean retVal = false;

        if (uriArray != null && 0 < uriArray.length) {
            Uri externalFileUri = uriArray[0];
            if (externalFileUri != null) {
                switch (mDatabaseFunction) {
                    case DATABASE_EXPORT:
                        // For example, a data directory "dir" with names {"a", "b"} gives the
                        // files dir/a and dir/b, in the same order as the names.
                        File[] internalDataFileList = new File[mInternalDataPaths.length];
                        for (int i = 0; i < mInternalDataPaths.length; i++) {
                            internalDataFileList[i] = new File(mInternalDataPath, mInternalDataPaths[i]);
                        }
                        // Exceptions are printed and swallowed, so the listener receives false
                        // instead of the task failing.
                        try {
                            retVal = MyZipUtil.exportDataFiles(mContentResolver, externalFileUri, mCachePath, mExternalFilePath, internalDataFileList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case DATABASE_IMPORT:
                        try {
                            retVal = MyZipUtil.importDataFiles(mContentResolver, externalFileUri, mImageDir, mLogDir, mCachePath, mExternalFilePath, mInternalDataPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        retVal = false;
                        break;
                }
            }
        }

        return retVal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        switch (mDatabaseFunction) {
            case DATABASE_EXPORT:
                mListener.onExportComplete(success);
                break;
            case DATABASE_IMPORT:
                mListener.onImportComplete(success);
                break;
        }

        // delete the cached files
        mCachePath.delete();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        switch (mDatabaseFunction) {
            case DATABASE_EXPORT:
                mListener.onExportComplete(false);
                break;
            case DATABASE_IMPORT:
                mListener.onImportComplete(false);
                break;
        }
    }
}
