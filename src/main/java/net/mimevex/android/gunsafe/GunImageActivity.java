/*
 * Shows the images stored for one gun record in a full-screen viewer and can copy a user-picked
 * image into that record's image folder. The record id comes from the "DbId" intent extra. Without
 * a non-negative id the activity finishes at start. Each onStart reads the record, resolves its
 * image directory and builds a new viewer from the files present at that moment. An image picker
 * returns a Uri, and addImage checks it and copies its bytes into the directory. On success the
 * viewer's list is refreshed from the directory.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GunImageActivity extends AppCompatActivity {
    public final static int GET_IMAGE = 1;
    private static final float IMAGE_WIDTH_MAX_INCHES= 0.8f;

    /**
     * Row id of the gun being shown; -1 means no id was supplied.
     */
    private long mDbId;
    private int mImageWidthMax;
    private int mImageHeightMax;
    private TextView mTvName;
    /**
     * Set in onStart; addImage and the picker callback rely on it having been set there first.
     */
    private File mImageDir;
    private FloatingActionButton mFab;
    /**
     * The current viewer, replaced on every start and updated in place after an image is added.
     */
    private StfalconImageViewer<String> mStfalconImageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final float horizontalDPI = ImageUtil.getDisplayMetrics(this).xdpi;
        final float verticalDPI = ImageUtil.getDisplayMetrics(this).ydpi;

        setContentView(R.layout.activity_gun_image);

        // The -1 default stays when the intent or the extra is missing, so onStart closes the
        // activity.
        mDbId = -1;
        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra("DbId")) {
            mDbId = intent.getLongExtra("DbId", -1);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (0 <= mDbId) {
            GunDatabase gunDatabase = new GunDatabase(this);
            // Builds the selection with Locale.US so the id is written in plain ASCII digits
            // whatever the device locale; id 42 gives "_id=42".
            Cursor cursor = gunDatabase.getSomeGuns(String.format(Locale.US, "%s=%d", "_id", mDbId), null, null);
            mImageDir = GunDatabase.getImageDir(this, mDbId);

            if (null != cursor) {
                if (cursor.moveToNext()) {
                    // Only the first matching row is read.
                    GunDatabase.getGunData(this, cursor);
                }
                cursor.close();
            }
            gunDatabase.close();

            // A new viewer is built at every start, listing the image directory as it is at that
            // moment. The one from the previous start is dismissed first.
            if (null != mStfalconImageViewer) {
                mStfalconImageViewer.dismiss();
            }
            // The viewer is given file path strings, and Glide loads each one into the viewer's
            // ImageView. Using the application context ties these loads to the application rather
            // than to this activity.
            mStfalconImageViewer = new StfalconImageViewer.Builder<>(
                    this,
                    getImageList(mImageDir),
                    new ImageLoader<String>() {
                        @Override
                        public void loadImage(ImageView imageView, String image) {

                            Glide.with(getApplicationContext())
                                    .load(image)
                                    .into(imageView);
                        }
                    })
                    .show();
        }
        else {
            // No usable id was supplied, so there is nothing to show.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // method to return a list of image paths for the viewer
    private List<String> getImageList(File imageDir) {
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list. Subdirectories are skipped, and the order is whatever the file system
        // returns.
        final File[] files = imageDir.listFiles();
        List<String> imageList = new ArrayList<>();

        if (null != files) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    imageList.add(file.getPath());
                }
            }
        }

        return imageList;
    }

    // method to copy the picture as chosen by the user to the images directory associated
    // with the currently selected gun.
    private boolean addImage(Uri inUri) {
        // Becomes true only when the copy wrote exactly as many bytes as the source channel
        // reports.
        boolean retVal = false;

        if (null != inUri) {
            // Creates the directory and any missing parents. If that fails, nothing is opened and
            // the method returns false.
            boolean dirExists = mImageDir.exists();
            if (!dirExists) {
                dirExists = mImageDir.mkdirs();
            }

            if (dirExists) {
                ContentResolver contentResolver = getContentResolver();
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                InputStream inStream = null;
                try {
                    // A channel is only obtained when the resolver hands back a FileInputStream.
                    // Any other stream leaves inChannel null, so the copy is skipped, but the
                    // stream is still closed below.
                    inStream = contentResolver.openInputStream(inUri);
                    if (inStream instanceof FileInputStream) {
                        inChannel = ((FileInputStream) inStream).getChannel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // check to see if the file is an image
                String type = contentResolver.getType(inUri);
                // Keeps only the major MIME type, so "image/png" becomes "image" and passes the
                // check below.
                if (null != type && !type.isEmpty()) {
                    type = type.substring(0, type.indexOf('/'));
                    if (type.equalsIgnoreCase("image")) {
                        String displayName = null;
                        // The DISPLAY_NAME column of the first row becomes the name of the copied
                        // file.
                        Cursor cursor = contentResolver.query(inUri, null, null, null, null);
                        if ((null != cursor) && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            displayName = cursor.getString(nameIndex);
                        }
                        if (null != cursor) {
                            cursor.close();
                        }

                        // The name must resolve directly inside the image directory, so names that
                        // carry separators or ".." are refused.
                        if (null != inChannel && null != displayName && !displayName.isEmpty()
                                && isInImageDir(displayName)) {
                            // check to see if a file with this name already exists.
                            // if it does, remove it.
                            File outFile = new File(mImageDir, displayName);
                            // Deleting the existing file means a picked image replaces a stored
                            // one of the same name.
                            if (outFile.exists()) {
                                outFile.delete();
                            }

                            long bytesWritten = 0;
                            try {
                                outChannel = (new FileOutputStream(outFile)).getChannel();
                                // Copies from position 0 up to the source size in a single
                                // transferFrom call.
                                bytesWritten = outChannel.transferFrom(inChannel, 0, inChannel.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (outChannel != null) {
                                    try {
                                        outChannel.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    // Runs in finally, so it is reached even when opening or
                                    // transferring throws; bytesWritten then stays 0. For example,
                                    // a 5000-byte source with 5000 bytes written shows "Image
                                    // updated!" and returns true, while any other count reports
                                    // failure.
                                    if (bytesWritten == inChannel.size()) {
                                        Toast.makeText(this, "Image updated!", Toast.LENGTH_SHORT).show();
                                        retVal = true;
                                    }
                                    else {
                                        Toast.makeText(this, "Image NOT updated!!!", Toast.LENGTH_LONG).show();
                                    }

                                    inChannel.close();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Closing the stream also closes its channel, on every path above.
                if (null != inStream) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return retVal;
    }

    // method to check that the named file lies directly within the images directory
    private boolean isInImageDir(String fileName) {
        try {
            // Canonical forms resolve "..", "." and symbolic links. "a.jpg" has the directory as
            // its parent and passes, while "../a.jpg" or "sub/a.jpg" do not. Any IOException
            // counts as outside.
            File imageDir = mImageDir.getCanonicalFile();
            File file = new File(imageDir, fileName).getCanonicalFile();
            return imageDir.equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    static class MyActivityResultGetContent extends ActivityResultContracts.GetContent {
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String input) {
            Intent intent = super.createIntent(context, input);
            intent.setType("image/*");
            return intent;
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * which registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> mGetImage =
             registerForActivityResult(
                     new MyActivityResultGetContent(),
                     new ActivityResultCallback<Uri>() {
                         @Override
                         public void onActivityResult(Uri uri) {
                             // The picker delivers null when the user backs out without choosing.
                             if (null != uri) {
                                 // The list is rebuilt from the directory so the viewer shows the
                                 // new or replaced file. This relies on the viewer that onStart
                                 // built.
                                 if (addImage(uri)) {
                                     // now rebuild the image list
                                     mStfalconImageViewer.updateImages(getImageList(mImageDir));

                                 }
                             }
                         }
                     }
             );

}
