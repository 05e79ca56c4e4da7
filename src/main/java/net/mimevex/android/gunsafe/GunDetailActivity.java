/*
 * Shows one firearm record from the gun database as a detail screen and lets the user act on it:
 * edit it, mark it fired or cleaned, manage its photos, export a PDF, delete it, or swipe to the
 * neighbouring record. onCreate picks the theme and binds the views. onStart reloads the record by
 * the static id mDbId and fills the views through displayDetail, and updateMenuItems adjusts the
 * menu once both the menu and the record exist. Photo work runs in a full-screen viewer whose
 * overlay buttons feed picker and camera launchers into putImage, which copies the file on a
 * shared executor and reports back through mMsgHandler on the main thread. Dialog callbacks write
 * dates or image names back with UpdateGun and refresh the views in place.
 */
package net.mimevex.android.gunsafe;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements three dialog listener interfaces so the edit-date, delete-record and delete-image
 * dialogs call back into this activity. The DeleteDialog and DeleteImageDialog callbacks share
 * method names and are told apart only by their parameter type.
 */
public class GunDetailActivity extends AppCompatActivity
        implements EditFieldDialogFragment.EditFieldDialogListener,
                   DeleteDialog.DeleteDialogListener,
                   DeleteImageDialog.DeleteDialogListener
{
    private static final String TAG = "GunSafe:: GunDetailActivity";

    /**
     * Message codes handled by MyCallback. INFO and ERROR carry a String in obj, shown as a short
     * or a long toast. UPDATE_IMAGE redecodes the header image, and DECORATE_LAST_CLEANED recolors
     * the last-cleaned date. Background work sends these codes instead of touching views directly.
     */
    private static final int INFO_MSG = 1000;
    private static final int ERROR_MSG = 1001;
    private static final int UPDATE_IMAGE_MSG = 1002;
    private static final int DECORATE_LAST_CLEANED = 1003;
    /**
     * Runs on the looper that mMsgHandler was built with. Because the handler is created in
     * onCreate on the main thread, the toasts and view changes here happen on the UI thread even
     * when the message came from an executor task.
     */
    class MyCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what) {
                case INFO_MSG: {
                    String result = (String) message.obj;
                    Toast.makeText(
                            getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    break;
                }
                case ERROR_MSG: {
                    String result = (String) message.obj;
                    Toast.makeText(
                            getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
                }
                case UPDATE_IMAGE_MSG: {
                    updateImage();
                    break;
                }
                case DECORATE_LAST_CLEANED: {
                    // Repeats the red/normal rule from displayDetail after a dialog has changed
                    // one of the dates. The text turns red when the last-fired date is after the
                    // last-cleaned date. If either string parses to null, the normal theme color
                    // is used.
                    if (null != mGun) {
                        String gunLastCleaned = mGun.getLastCleaned();

                        if (false == gunLastCleaned.isEmpty()) {
                            // Determine if date last cleaned is older than date last fired
                            // to set text color.
                            String gunLastFired = mGun.getLastFired();
                            Date dateLastFired = Database.strToDate(gunLastFired);
                            Date dateLastCleaned = Database.strToDate(gunLastCleaned);
                            if ((null != dateLastFired) && (null != dateLastCleaned) &&
                                    dateLastFired.after(dateLastCleaned)) {
                                mTextLastCleaned.setTextColor(Color.RED);
                            } else {
                                mTextLastCleaned.setTextColor(mTextColor);
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Outcome codes from the PDF export task, passed to notifyPdfResult. Every code other than
     * SUCCESS, OUT_OF_MEMORY and INDEX_OUT_OF_BOUNDS, FAIL_THREAD included, shows the generic
     * failure toast.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAIL = 1;
    private static final int RESULT_FAIL_THREAD = 2;
    private static final int RESULT_OUT_OF_MEMORY = 3;
    private static final int RESULT_INDEX_OUT_OF_BOUNDS = 4;

    /**
     * Static, like mDbId, so the value outlives one instance. A later GunDetailActivity started
     * without the WishListOnly extra keeps the last value set, and that value decides which
     * filtered list is used for swiping.
     */
    private static boolean mWishListOnly = false;

    private Context mContext;
    /**
     * mGun is the record on screen, looked up again on every onStart. mGunList is the filtered,
     * sorted list used to find the neighbours for swipe navigation.
     */
    private Gun mGun;
    private List<Gun> mGunList;

    /**
     * Value views. Each pairs with a title view in the next group, and displayDetail shows or
     * hides each pair together depending on whether the field has data.
     */
    private TextView
            mTextType,
            mTextCaliber,
            mTextCaliber2,
            mTextAction,
            mTextActionType,
            mTextMagCap,
            mTextMagCount,
            mTextChamber,
            mTextChamber2,
            mTextChoke,
            mTextChoke2,
            mTextBarrelType,
            mTextBarrelLen,
            mTextRifling,
            mTextRifling2,
            mTextWeightOz,
            mTextWeightLbs,
            mTextOverallLength,
            mTextWidth,
            mTextHeight,
            mTextFinish,
            mTextSerialNum,
            mTextRoundsFired,
            mTextLastFired,
            mTextLastCleaned,
            mTextManufactureDate,
            mTextPurchaseDate,
            mTextPurchasePrice,
            mTextExtraInfo,
            mTextOpticsInfo,
            mTextOpticsCost;
    private TextView
            mDisplayTitleLabel,
            mTitleCaliber,
            mTitleCaliber2,
            mTitleAction,
            mTitleActionType,
            mTitleMagCap,
            mTitleMagCount,
            mTitleChamber,
            mTitleChamber2,
            mTitleChoke,
            mTitleChoke2,
            mTitleBarrelType,
            mTitleBarrelLength,
            mTitleRifling,
            mTitleRifling2,
            mTitleWeight,
            mTitleWeightOz,
            mTitleWeightLbs,
            mTitleOverallLength,
            mTitleWidth,
            mTitleHeight,
            mTitleFinish,
            mTitleSerialNum,
            mTitleRoundsFired,
            mTitleLastFired,
            mTitleLastCleaned,
            mTitleManufactureDate,
            mTitlePurchaseDate,
            mTitlePurchasePrice,
            mTitleExtraInfo,
            mTitleOpticsInfo,
            mTitleOpticsCost;

    private ImageView mImageView;
    /**
     * Owns the decoded header image. It is recycled before being replaced and again in onDestroy.
     */
    private Bitmap mBitmap;
    /**
     * Theme colors chosen in onCreate. mTextColor restores the last-cleaned text after it was
     * turned red, and mBgColor paints the image viewer background.
     */
    private int mTextColor;
    private int mBgColor;

    /**
     * Non-null only while the image viewer is open. The dismiss listener clears it, and both
     * putImage and the background copy check it before using the viewer.
     */
    private StfalconImageViewer<String> mStfalconImageViewer;

    /**
     * mEdited is set when the edit screen is launched, so the next updateImage redecodes even if
     * the path is unchanged. mImageUri holds the path of the bitmap currently decoded.
     */
    private boolean mEdited;
    private String mImageUri;
    /**
     * Created in onCreate on the main thread. Executor tasks send messages through it to reach the
     * UI.
     */
    private Handler mMsgHandler;
    /**
     * Stays null until onCreateOptionsMenu runs; updateMenuItems does nothing before then.
     */
    private Menu mMenu;

    private GestureDetector mDetector;

    private GunDatabase mGunDB;

    /**
     * Database id of the shown gun, with -1 meaning none. Being static, it is shared by all
     * instances of this activity. putImage refuses to run while it is negative.
     */
    private static long mDbId = -1L;
    /**
     * Timestamp text prepared by showEditDateDialog and read back by onFinishEditDialog.
     */
    private String mFiredCleanedDate;

    /**
     * FileProvider URI the camera writes to. putImage compares the incoming URI against it to
     * recognise a camera result and remove the temporary file afterwards.
     */
    private Uri mUri;

    /**
     * Detects horizontal flings anywhere on the screen and turns them into previous/next
     * navigation through onSwipeRight and onSwipeLeft.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * GestureDetector returns this value for the down event. Returning false lets
         * dispatchTouchEvent pass the touch on to child views instead of swallowing every tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * A fling counts as a swipe only when horizontal travel exceeds vertical travel, the
         * horizontal distance exceeds 100 px and the horizontal speed exceeds 100 px/s. Example: a
         * move of -150 px in x and 40 px in y at -400 px/s is a left swipe and opens the next gun,
         * while a 90 px move is ignored. Any exception is logged and the fling is reported as not
         * handled.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }
    }

    /**
     * The launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED. This one opens the content picker filtered to
     * images. The callback gets null when the user cancels, which putImage reports with a failure
     * toast.
     */
    private final ActivityResultLauncher<String> mGetImage = registerForActivityResult(new MyActivityResultGetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    Log.d(TAG, String.format(Locale.US, "GetContent: onActivityResult"));
                    putImage(uri);
                }
            });

    /**
     * Photo-picker variant. Its result goes through the same putImage path as the content picker.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> mPickVisualImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    Log.d(TAG, String.format(Locale.US, "PickVisualMedia: onActivityResult"));
                    putImage(uri);
                }
            });

    /**
     * Camera capture into the URI the camera button stored in mUri. Only a true result with mUri
     * still set is handed to putImage for copying.
     */
    private final ActivityResultLauncher<Uri> mTakePicture = registerForActivityResult(new MyActivityResultTakePicture(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    Log.d(TAG, String.format(Locale.US, "TakePicture: onActivityResult"));
                    if ((true == result) && (null != mUri)) {
                        putImage(mUri);
                    }
                }
            });

    /**
     * Asks the user for a destination through the system create-document screen; it is launched
     * from the PDF menu item with a suggested name. The export runs on the shared executor from
     * MainListActivity, and notifyPdfResult reports the outcome on the main thread.
     */
    private final ActivityResultLauncher<String> mCreatePdf = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/pdf"),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // error stays true when the user cancelled (null uri) or no executor exists. A
                    // rejected submission is reported by its own toast in the catch block, and the
                    // generic toast is skipped in that case.
                    boolean error = true;

                    if ((null != uri) && (null != MainListActivity.mExecutorService)) {
                        error = false;
                        try {
                            MainListActivity.mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    int resultCode = RESULT_SUCCESS;
                                    // Each failure kind maps to its own result code. The finally
                                    // block closes the document on every path before the result is
                                    // posted.
                                    GunPdfDocument gunPdf = new GunPdfDocument(getApplicationContext());
                                    try {
                                        gunPdf.gunListToPdf(uri, mGun.getName(), mGun);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        resultCode = RESULT_OUT_OF_MEMORY;
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                        resultCode = RESULT_INDEX_OUT_OF_BOUNDS;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        resultCode = RESULT_FAIL;
                                    } finally {
                                        gunPdf.close();
                                    }

                                    notifyPdfResult(resultCode);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "PDF Export Failed: Thread Rejection!", Toast.LENGTH_LONG).show();
                        }
                    }

                    if (true == error) {
                        Toast.makeText(mContext, "PDF Export Failed!!!", Toast.LENGTH_LONG).show();

                    }
                }
            });

    /**
     * Checks a picked or captured URI and hands the copy to the background executor. It needs an
     * open viewer, a loaded gun, a non-null URI and a non-negative mDbId. The URI's MIME type must
     * be an image type, and the provider must report a display name, which becomes the destination
     * file name. Each early failure path sends the prepared ERROR message, so the user sees a
     * toast.
     */
    private void putImage(final Uri uri) {
        Message msg = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");

        if ((null != mStfalconImageViewer) && (null != mGun) && (null != uri) && (0L <= mDbId)) {
            ContentResolver contentResolver = getContentResolver();
            final String type = contentResolver.getType(uri);
            String name = null;

            if ((null != type) && !type.isEmpty()) {
                // Takes the top-level MIME type: image/jpeg gives image, so any image subtype is
                // accepted.
                String typeStr = type.substring(0, type.indexOf('/'));

                if (typeStr.equalsIgnoreCase("image")) {
                    final Cursor cursor = contentResolver.query(uri, null, null,
                            null, null);

                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            // The destination name comes from DISPLAY_NAME. Two different sources
                            // with the same display name therefore map to the same file, and the
                            // later copy replaces the earlier one.
                            final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                            name = cursor.getString(index);
                        }
                        cursor.close();
                    }
                }
            }

            if ((null != name) && !name.isEmpty()) {
                try {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final String fname = name;

                    MainListActivity.mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread. The resulting Message is sent through
                            // mMsgHandler so the toast appears on the UI thread.
                            Message msg = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");

                            try {
                                msg = addImage(contentResolver, uri, fname);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A camera photo was written to getFilesDir only to be copied here.
                            if (uri.equals(mUri)) {
                                new File(getFilesDir(), fname).delete();
                            }
                            mMsgHandler.sendMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mMsgHandler.sendMessage(msg);
                }
            } else {
                mMsgHandler.sendMessage(msg);
            }
        } else {
            mMsgHandler.sendMessage(msg);
        }
    }

    /**
     * Copies the content at uri into the gun's image directory under fname and returns the INFO or
     * ERROR message to send. The directory is created when missing, and the name must resolve
     * directly inside it. The copy uses FileChannel.transferFrom, so it only happens when the
     * resolver returns a FileInputStream; any other stream type leaves the ERROR message in place.
     * Success means the transferred length equals the source size. This runs on the executor
     * thread, so viewer updates are posted with runOnUiThread.
     */
    private Message addImage(ContentResolver contentResolver, Uri uri, String fname) throws IOException {
        Message retval = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");

        if ((null != contentResolver) && (null != uri) && (null != fname) && !fname.isEmpty()) {
            // Copy uri to filesystem.
            File dir = GunDatabase.getImageDir(getApplicationContext(), mDbId);
            boolean result = dir.exists();

            if (true != result) {
                result = dir.mkdirs();
            }
            // isFileInDirectory rejects names that escape the directory, such as one containing
            // ../, because the canonical parent of the resolved file would then differ from dir.
            if ((true == result) && isFileInDirectory(dir, new File(dir, fname))) {
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (null != inputStream) {
                    FileChannel fileChannelIn = null;
                    FileChannel fileChannelOut = null;

                    if (inputStream instanceof FileInputStream) {
                        fileChannelIn = ((FileInputStream) inputStream).getChannel();
                    }

                    if (null != fileChannelIn) {
                        final File newPathFile = new File(dir, fname);

                        // An existing file with the same name is removed first, so adding the same
                        // image again overwrites it.
                        if (newPathFile.exists()) {
                            newPathFile.delete();
                        }
                        fileChannelOut = new FileOutputStream(newPathFile).getChannel();
                        if (null != fileChannelOut) {
                            long resultLength = fileChannelOut.transferFrom(fileChannelIn, 0, fileChannelIn.size());
                            fileChannelOut.close();
                            // A short transfer leaves the partly written file in place and returns
                            // the ERROR message.
                            if (resultLength == fileChannelIn.size()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The viewer may have been closed while the copy ran.
                                        if (null == mStfalconImageViewer) {
                                            return;
                                        }
                                        // The list is read again from disk and rotated so the
                                        // primary image comes first. The viewer moves to the new
                                        // file; if that file is not found, to the primary image;
                                        // failing both, to index 0. Only an empty list closes the
                                        // viewer.
                                        List<String> images = getImageList(GunDatabase.getImageDir(getApplicationContext(), mDbId));
                                        int imageInd = images.indexOf(newPathFile.getPath());
                                        mStfalconImageViewer.updateImages(images);
                                        if (imageInd < 0) {
                                            imageInd = images.indexOf(mGun.getImage());
                                        }
                                        if (imageInd < 0) {
                                            imageInd = 0;
                                        }
                                        if (imageInd < images.size()) {
                                            mStfalconImageViewer.setCurrentPosition(imageInd);
                                        } else {
                                            mStfalconImageViewer.close();
                                            mStfalconImageViewer = null;
                                        }
                                    }
                                });
                                retval = mMsgHandler.obtainMessage(INFO_MSG, "Image added!");
                            }
                        }
                        fileChannelIn.close();
                    }
                    inputStream.close();
                }
            }
        }

        return retval;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so the check applies
     * to the real location rather than the spelled path. Example: dir/../other.jpg has the parent
     * of dir as its canonical parent, so the method returns false. Throws IOException when a path
     * cannot be made canonical.
     */
    private static boolean isFileInDirectory(File dir, File file) throws IOException {
        File canonicalDir = dir.getCanonicalFile();
        File canonicalParent = file.getCanonicalFile().getParentFile();

        return canonicalDir.equals(canonicalParent);
    }

    /**
     * Called from the executor. Posting to mMsgHandler moves the toast onto the main thread. The
     * default label sits above RESULT_FAIL, so unknown codes fall through to the generic failure
     * message.
     */
    public void notifyPdfResult(final int result) {
        mMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case RESULT_INDEX_OUT_OF_BOUNDS: {
                        Toast.makeText(getApplicationContext(), "PDF Export Failed: Index Out Of Bounds!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case RESULT_OUT_OF_MEMORY: {
                        Toast.makeText(getApplicationContext(), "PDF Export Failed: Out Of Memory!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case RESULT_SUCCESS: {
                        Toast.makeText(getApplicationContext(), "PDF Export Succeeded!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                    case RESULT_FAIL: {
                        Toast.makeText(getApplicationContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * The theme from the pref_theme preference must be applied before super.onCreate and
     * setContentView so the inflated views use it. Unknown values fall back to the light theme.
     * The matching text and background colors are stored at the same time for later use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        int resId;

        mContext = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("pref_theme", "Light");
        switch (theme) {
            case "Light":
                resId = R.style.AppThemeLight;
                mTextColor = getColor(R.color.textLightTheme);
                mBgColor = getColor(R.color.backgroundLightTheme);
                break;
            case "Dark":
                resId = R.style.AppThemeDark;
                mTextColor = getColor(R.color.textDarkTheme);
                mBgColor = getColor(R.color.backgroundDarkTheme);
                break;
            case "Alloy":
                resId = R.style.AppThemeLight_Alloy;
                mTextColor = getColor(R.color.textAlloyTheme);
                mBgColor = getColor(R.color.backgroundAlloyTheme);
                break;
            case "Black":
                resId = R.style.AppThemeDark_Black;
                mTextColor = getColor(R.color.textDarkTheme);
                mBgColor = getColor(R.color.colorBlack);
                break;
            default: {
                resId = R.style.AppThemeLight;
                mTextColor = getColor(R.color.textLightTheme);
                mBgColor = getColor(R.color.backgroundLightTheme);
                break;
            }
        }

        setTheme(resId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gun_detail);
        MyCallback myCallback = new MyCallback();
        // Built here on the main thread, so messages sent from worker threads are handled on the
        // UI thread.
        mMsgHandler = new Handler(myCallback);
        mMenu = null;

        mDisplayTitleLabel = findViewById(R.id.tv_display_title);
        mImageView = findViewById(R.id.gun_image);
        mTextType = findViewById(R.id.textType);
        mTextCaliber = findViewById(R.id.textCaliber);
        mTextCaliber2 = findViewById(R.id.textCaliber2);
        mTextAction = findViewById(R.id.textAction);
        mTextActionType = findViewById(R.id.textActionType);
        mTextMagCap = findViewById(R.id.textMagCap);
        mTextMagCount = findViewById(R.id.textMagCount);
        mTextChamber = findViewById(R.id.textChamberSize);
        mTextChamber2 = findViewById(R.id.textChamberSize2);
        mTextChoke = findViewById(R.id.textChoke);
        mTextChoke2 = findViewById(R.id.textChoke2);
        mTextBarrelType = findViewById(R.id.textBarrelType);
        mTextBarrelLen = findViewById(R.id.textBarrelLen);
        mTextRifling = findViewById(R.id.textBarrelRifling);
        mTextRifling2 = findViewById(R.id.textBarrelRifling2);
        mTextWeightOz = findViewById(R.id.textWeightOunces);
        mTextWeightLbs = findViewById(R.id.textWeightPounds);
        mTextOverallLength = findViewById(R.id.textOverallLength);
        mTextWidth = findViewById(R.id.textWidth);
        mTextHeight = findViewById(R.id.textHeight);
        mTextFinish = findViewById(R.id.textFinish);
        mTextSerialNum = findViewById(R.id.textSerialNum);
        mTextRoundsFired = findViewById(R.id.textRoundsFired);
        mTextLastFired = findViewById(R.id.textLastFired);
        mTextLastCleaned = findViewById(R.id.textLastCleaned);
        mTextManufactureDate = findViewById(R.id.textManufactureDate);
        mTextPurchaseDate = findViewById(R.id.textPurchaseDate);
        mTextPurchasePrice = findViewById(R.id.textPurchasePrice);
        mTextExtraInfo = findViewById(R.id.textExtraInfo);
        mTextOpticsInfo = findViewById(R.id.textOpticsInfo);
        mTextOpticsCost = findViewById(R.id.textOpticsCost);

        mTitleAction = findViewById(R.id.titleAction);
        mTitleActionType = findViewById(R.id.titleActionType);
        mTitleCaliber = findViewById(R.id.titleCaliber);
        mTitleCaliber2 = findViewById(R.id.titleCaliber2);
        mTitleMagCap = findViewById(R.id.titleMagCap);
        mTitleMagCount = findViewById(R.id.titleMagCount);
        mTitleChamber = findViewById(R.id.titleChamberSize);
        mTitleChamber2 = findViewById(R.id.titleChamberSize2);
        mTitleChoke = findViewById(R.id.titleChoke);
        mTitleChoke2 = findViewById(R.id.titleChoke2);
        mTitleBarrelType = findViewById(R.id.titleBarrelType);
        mTitleBarrelLength = findViewById(R.id.titleBarrelLen);
        mTitleRifling = findViewById(R.id.titleBarrelRifling);
        mTitleRifling2 = findViewById(R.id.titleBarrelRifling2);
        mTitleWeight = findViewById(R.id.titleWeight);
        mTitleWeightOz = findViewById(R.id.titleWeightOunces);
        mTitleWeightLbs = findViewById(R.id.titleWeightPounds);
        mTitleOverallLength = findViewById(R.id.titleOverallLength);
        mTitleWidth = findViewById(R.id.titleWidth);
        mTitleHeight = findViewById(R.id.titleHeight);
        mTitleFinish = findViewById(R.id.titleFinish);
        mTitleSerialNum = findViewById(R.id.titleSerialNum);
        mTitleRoundsFired = findViewById(R.id.titleRoundsFired);
        mTitleLastFired = findViewById(R.id.titleLastFired);
        mTitleLastCleaned = findViewById(R.id.titleLastCleaned);
        mTitleManufactureDate = findViewById(R.id.titleManufactureDate);
        mTitlePurchaseDate = findViewById(R.id.titlePurchaseDate);
        mTitlePurchasePrice = findViewById(R.id.titlePurchasePrice);
        mTitleExtraInfo = findViewById(R.id.titleExtraInfo);
        mTitleOpticsInfo = findViewById(R.id.titleOpticsInfo);
        mTitleOpticsCost = findViewById(R.id.titleOpticsCost);

        // Tapping the header image opens the same viewer as the View images menu item.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages();
            }
        });

        mEdited = false;
        mImageUri = null;
        mBitmap = null;

        // The detector is fed from dispatchTouchEvent, so swipes are recognised anywhere on the
        // screen.
        mDetector = new GestureDetector(this, new MyGestureListener());
        mGunDB = new GunDatabase(this);

        // The extras fill the static fields. When an extra is absent, the value left by an earlier
        // instance stays in force. Swipe navigation passes only the Gun extra, so the wishlist
        // filter carries over from gun to gun.
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("Gun")) {
                mDbId = intent.getLongExtra("Gun", -1L);
            }
            if (intent.hasExtra("WishListOnly")) {
                mWishListOnly = intent.getBooleanExtra("WishListOnly", false);
            }
        }
    }

    /**
     * Reopens the database closed in onStop, so onStart can query it when the user returns from
     * another screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mGunDB.open();
    }

    /**
     * Reloads the record every time the activity becomes visible, so changes made on other screens
     * show on return.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The filtered list, wishlist or not depending on the static flag, decides the swipe
        // order. The gun itself is looked up in the unfiltered list, so it is found even when the
        // filter would exclude it.
        mGunDB.setWishlistOnly(mWishListOnly);
        Cursor gunCursor = mGunDB.getGuns(null);
        mGunList = GunDatabase.getGunList(this, gunCursor);
        mGunList = GunDatabase.sortList(mGunList);

        // Get gun from full (unfiltered) list.
        Cursor allGunCursor = mGunDB.getEveryGun(null);
        List<Gun> gunList = GunDatabase.getGunList(this, allGunCursor);

        mGun = null;
        for (Gun gun : gunList) {
            if (mDbId == gun.getDbId()) {
                mGun = gun;
                break;
            }
        }

        // When the id is no longer in the database, for example after the record was deleted, the
        // activity finishes instead of showing stale data.
        if (null != mGun) {
            // Sync gun in sorted list with gun in unsorted list.
            for (Gun gun : mGunList) {
                if (gun.getDbId() == mGun.getDbId()) {
                    mGun = gun;
                }
            }

            displayDetail();
            updateMenuItems();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the database while the screen is hidden; onRestart reopens it.
     */
    @Override
    protected void onStop() {
        if (null != mGunDB) {
            mGunDB.close();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees the decoded header bitmap; the isRecycled check avoids recycling it twice.
        if (null != mBitmap) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        super.onDestroy();
    }

    /**
     * Confirms deleting the whole record. The name is read before deletion so the toast can use
     * it. On success, the Firearms event log for this id, each file in the image directory and
     * then the directory itself are removed, and the activity finishes. On failure, only the toast
     * is shown.
     */
    @Override
    public void onDialogPositiveClick(DeleteDialog dialog) {
        String title = mGun.getName();

        if (true == mGunDB.DeleteGun(mDbId)) {
            File imageDir = GunDatabase.getImageDir(this, mDbId);
            List<String> images = getImageList(imageDir);

            new EventLogger(this).deleteLog("Firearms", mDbId);
            for (String filepath : images) {
                File image = new File(filepath);

                image.delete();
            }
            imageDir.delete();

            title = "'" + title + "' deleted!";
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
            finish();
        } else {
            title = "'" + title + "' NOT deleted!";
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogNegativeClick(DeleteDialog dialog)
    {
    }

    /**
     * Receives the dialog title and the picked date. If the prepared timestamp starts with the
     * picked date (today kept), the stored value keeps the current time; otherwise only the picked
     * date text is stored. The title suffix selects the column and must match the labels passed by
     * onOptionsItemSelected, trailing spaces included, because showEditDateDialog prefixes ' Date
     * '. When UpdateGun returns a non-negative result, an event is logged, the in-memory gun and
     * its views are updated, and DECORATE_LAST_CLEANED is queued.
     */
    @Override
    public void onFinishEditDialog(String title, String newDate)
    {
        EventLogger eventLogger = new EventLogger(this);
        ContentValues values = new ContentValues();

        if ((null != mFiredCleanedDate) && (null != title)) {
            // Update date text before inserting into database.
            if (false == mFiredCleanedDate.startsWith(newDate)) {
                mFiredCleanedDate = newDate;
            }

            if (title.endsWith("Fired    ")) {
                values.put("lastFired", mFiredCleanedDate);
                long result = mGunDB.UpdateGun(values, mDbId);
                if (0 <= result) {
                    String logstr = String.format(Locale.US, "%s Fired",
                            Database.convertDate(mFiredCleanedDate));
                    eventLogger.logEvent("Firearms", mDbId, logstr);

                    // Refresh dashboard.
                    mGun.setLastFired(mFiredCleanedDate);
                    mTextLastFired.setText(Database.convertDate(mFiredCleanedDate));
                    mTitleLastFired.setVisibility(View.VISIBLE);
                    mTextLastFired.setVisibility(View.VISIBLE);
                    mMsgHandler.sendEmptyMessage(DECORATE_LAST_CLEANED);

                    title = "'Last fired date' updated!";
                    Toast.makeText(mContext, title, Toast.LENGTH_SHORT).show();
                } else {
                    title = "'Last fired date' NOT updated!";
                    Toast.makeText(mContext, title, Toast.LENGTH_LONG).show();
                }
            } else if (title.endsWith("Cleaned ")) {
                values.put("lastCleaned", mFiredCleanedDate);
                long result = mGunDB.UpdateGun(values, mDbId);
                if (0 <= result) {
                    String logstr = String.format(Locale.US, "%s Cleaned",
                            Database.convertDate(mFiredCleanedDate));
                    eventLogger.logEvent("Firearms", mDbId, logstr);

                    // Refresh dashboard.
                    mGun.setLastCleaned(mFiredCleanedDate);
                    mTextLastCleaned.setText(Database.convertDate(mFiredCleanedDate));
                    // A fresh cleaning date resets the color right away; the queued DECORATE
                    // message then applies the fired-versus-cleaned comparison again.
                    mTextLastCleaned.setTextColor(mTextColor);
                    mTitleLastCleaned.setVisibility(View.VISIBLE);
                    mTextLastCleaned.setVisibility(View.VISIBLE);
                    mMsgHandler.sendEmptyMessage(DECORATE_LAST_CLEANED);

                    title = "'Last cleaned date' updated!";
                    Toast.makeText(mContext, title, Toast.LENGTH_SHORT).show();
                } else {
                    title = "'Last cleaned date' NOT updated!";
                    Toast.makeText(mContext, title, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Captures the current time as MM/dd/yyyy HH:mm:ss in mFiredCleanedDate and opens a calendar
     * dialog preset to the date part, which is the text before the first space. The title becomes
     * ' Date ' plus the label, which onFinishEditDialog later matches by suffix.
     */
    private void showEditDateDialog(String title)
    {
        FragmentManager manager = getSupportFragmentManager();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        Date currentTime = new Date();
        mFiredCleanedDate = sdf.format(currentTime);
        title = String.format(Locale.US, " Date %s", title);
        EditFieldDialogFragment dialog =
                EditFieldDialogFragment.newInstance(title, mFiredCleanedDate.substring(0, mFiredCleanedDate.indexOf(' ')), EditFieldDialogFragment.TYPE_CALENDAR);
        dialog.show(manager, "Mark_Fired_Cleaned_Date");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // updateMenuItems is called here and in onStart because either may run first, and it needs
        // both mMenu and mGun.
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gun_detail, menu);

        updateMenuItems();

        return true;
    }

    /**
     * Edit sets mEdited so the header image is redecoded on return. The ammo and log screens
     * receive the id. Fired and cleaned open the date dialog with labels that onFinishEditDialog
     * matches. PDF export suggests '<app name>-<gun name>.pdf', and delete opens the confirmation
     * dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(mContext, GunEditActivity.class);
            if (0L <= mDbId) {
                intent.putExtra("Gun", mDbId);
            }
            startActivity(intent);
            mEdited = true;
        } else if (id == R.id.action_my_ammo) {
            Intent intent = new Intent(mContext, GunAmmoActivity.class);
            if (0L <= mDbId) {
                intent.putExtra("Gun", mDbId);
            }
            startActivity(intent);
        } else if (id == R.id.action_fired) {
            showEditDateDialog("Fired    ");
        } else if (id == R.id.action_cleaned) {
            showEditDateDialog("Cleaned ");
        } else if (id == R.id.action_view_images) {
            viewImages();
        } else if (id == R.id.action_view_log) {
            Intent intent = new Intent(mContext, LogViewActivity.class);
            intent.putExtra("Log", "Firearms");
            intent.putExtra("DbId", mDbId);
            startActivity(intent);
        } else if (id == R.id.action_pdf_export) {
            String filename = String.format("%s-%s.pdf", getString(R.string.app_name), mGun.getName());
            mCreatePdf.launch(filename);
        } else if (id == R.id.action_delete) {
            DialogFragment dialog = new DeleteDialog();
            dialog.show(getSupportFragmentManager(), "gunDelete");
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /**
     * Shows View images only when the gun's image directory holds files and My ammo only when the
     * ammo query returns rows, and hides fired/cleaned for wishlist entries. Does nothing before
     * the menu exists. The ammo cursor is closed after counting.
     */
    protected void updateMenuItems() {
        if (null != mMenu) {
            Cursor cursor = (new AmmoDatabase(mContext)).getGunAmmo(mGun);
            File imageDir = GunDatabase.getImageDir(this, mDbId);
            if (null != imageDir) {
                MenuItem menuViewImages = mMenu.findItem(R.id.action_view_images);
                menuViewImages.setVisible(getImageList(imageDir).size() > 0);
            }
            if (null != cursor) {
                MenuItem menuItem = mMenu.findItem(R.id.action_my_ammo);
                menuItem.setVisible(cursor.getCount() > 0);
                cursor.close();
            }

            if (true == mGun.getWishlist()) {
                mMenu.findItem(R.id.action_fired).setVisible(false);
                mMenu.findItem(R.id.action_cleaned).setVisible(false);
            } else {
                mMenu.findItem(R.id.action_fired).setVisible(true);
                mMenu.findItem(R.id.action_cleaned).setVisible(true);
            }
        }
    }

    /**
     * Decodes only when needed: no previous path, a different path, an edit in between, or no
     * bitmap. The old bitmap is recycled first. The target size is two thirds of the shorter
     * display dimension, so a 1080 px side gives 720 px. An empty path leaves mBitmap null and
     * clears the view.
     */
    public void updateImage()
    {
        // Use minimum display dimension (width/height) for sampled bitmap.
        final String imageUri = mGun.getImage();

        if ((null == mImageUri) || !mImageUri.equals(imageUri) || (true == mEdited) || (null == mBitmap)) {
            if (null != mBitmap) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }

            if (false == imageUri.isEmpty()) {
                mBitmap = ImageUtil.decodeSampledBitmapFromFile(imageUri,
                        2 * ImageUtil.getMinDisplayDimension(this) / 3,
                        2 * ImageUtil.getMinDisplayDimension(this) / 3);
            }
            mImageUri = imageUri;
        }

        if ((null != mBitmap) && (!mBitmap.isRecycled())) {
            mImageView.setImageBitmap(mBitmap);
        } else {
            mImageView.setImageBitmap(null);
        }
    }

    /**
     * Fills each field view from mGun and toggles each title/value pair, so fields without data
     * take no space. It also clears mEdited, after updateImage has used it.
     */
    public void displayDetail()
    {
        updateImage();

        Date dateLastFired= null, dateLastCleaned = null;
        mEdited = false;
        String classType = mGun.getClassType();

        mDisplayTitleLabel.setText(mGun.getName());

        // Combination guns get a composite type. Equal calibers read as Double-barrel Rifle or
        // Double-barrel Pistol, and different calibers as Combination Rifle or Combination Pistol,
        // chosen by isLongGun.
        if (classType.equals("Combination")) {
            if (mGun.getCaliber().equals(mGun.getCaliber2())) {
                classType = "Double-barrel";
            }

            if (mGun.isLongGun()) {
                classType += " Rifle";
            } else {
                classType += " Pistol";
            }
        }
        mTextType.setText(classType);

        mTextCaliber.setText(mGun.getCaliber());

        // Uses the stored class type, not the composite one built above. The capacity label
        // follows the action: Cylinder gives Cylinder capacity, actions starting with Breech or
        // Muzzle give Shot capacity, and any other action gives Magazine capacity.
        if (!mGun.getClassType().equals("Combination")) {
            String action = mGun.getAction();
            String magType = "Magazine";

            if (action.equals("Cylinder")) {
                magType = "Cylinder";
            } else {
                if (action.startsWith("Breech") || action.startsWith("Muzzle")) {
                    magType = "Shot";
                }
            }

            if (classType.equals("Handgun")) {
                if (action.equals("Cylinder")) {
                    magType = "Cylinder";
                }
            }

            if (false == mGun.getMagCapacity().isEmpty()) {
                magType += " capacity:  ";
                mTitleMagCap.setText(magType);
                mTextMagCap.setText(mGun.getMagCapacity());
                mTitleMagCap.setVisibility(View.VISIBLE);
                mTextMagCap.setVisibility(View.VISIBLE);
            } else {
                mTitleMagCap.setVisibility(View.GONE);
                mTextMagCap.setVisibility(View.GONE);
            }

            mTextAction.setText(mGun.getAction());
            if (mGun.getTrigger().isEmpty()) {
                mTitleActionType.setVisibility(View.GONE);
                mTextActionType.setVisibility(View.GONE);
            } else {
                mTextActionType.setText(mGun.getTrigger());
                mTitleActionType.setVisibility(View.VISIBLE);
                mTextActionType.setVisibility(View.VISIBLE);
            }

            mTitleAction.setVisibility(View.VISIBLE);
            mTextAction.setVisibility(View.VISIBLE);
        } else {
            // Combination guns show no action, trigger or capacity rows.
            mTitleAction.setVisibility(View.GONE);
            mTextAction.setVisibility(View.GONE);
            mTitleActionType.setVisibility(View.GONE);
            mTextActionType.setVisibility(View.GONE);
            mTitleMagCap.setVisibility(View.GONE);
            mTextMagCap.setVisibility(View.GONE);
        }

        // Two-caliber layout: the primary labels are used, and the second caliber, rifling,
        // chamber and choke are shown when present. Chamber and choke apply only to calibers
        // ending in ga or Bore, and chamber sizes pass through shellLengthToAscii for display.
        if (mGun.getClassType().equals("Combination") && !mGun.getCaliber().equals(mGun.getCaliber2())) {
            mTitleCaliber.setText("Primary caliber:  ");
            mTitleCaliber2.setVisibility(View.VISIBLE);
            mTextCaliber2.setVisibility(View.VISIBLE);

            if (!mGun.getRifling().isEmpty()) {
                mTitleRifling.setText("Primary rifling:  ");
            }
            if (!mGun.getRifling2().isEmpty()) {
                mTextRifling2.setText(mGun.getRifling2());
                mTitleRifling2.setVisibility(View.VISIBLE);
                mTextRifling2.setVisibility(View.VISIBLE);
            }

            if (mGun.getCaliber().endsWith("ga") || mGun.getCaliber().endsWith("Bore")) {
                if (false == mGun.getChamberSize().isEmpty()) {
                    String chamberStr = ImageUtil.shellLengthToAscii(mContext, mGun.getChamberSize());

                    mTextChamber.setText(chamberStr);
                    mTitleChamber.setText("Primary chamber size:  ");
                    mTitleChamber.setVisibility(View.VISIBLE);
                    mTextChamber.setVisibility(View.VISIBLE);
                } else {
                    mTitleChamber.setVisibility(View.GONE);
                    mTextChamber.setVisibility(View.GONE);
                }

                if (false == mGun.getChoke().isEmpty()) {
                    mTextChoke.setText(mGun.getChoke());
                    mTitleChoke.setText("Primary choke:  ");
                    mTitleChoke.setVisibility(View.VISIBLE);
                    mTextChoke.setVisibility(View.VISIBLE);
                } else {
                    mTitleChoke.setVisibility(View.GONE);
                    mTextChoke.setVisibility(View.GONE);
                }
            } else {
                mTitleChamber.setVisibility(View.GONE);
                mTextChamber.setVisibility(View.GONE);
                mTitleChoke.setVisibility(View.GONE);
                mTextChoke.setVisibility(View.GONE);
            }

            if (mGun.getCaliber2().endsWith("ga") || mGun.getCaliber2().endsWith("Bore")) {
                if (false == mGun.getChamberSize2().isEmpty()) {
                    String chamberStr = ImageUtil.shellLengthToAscii(mContext, mGun.getChamberSize2());

                    mTextChamber2.setText(chamberStr);
                    mTitleChamber2.setVisibility(View.VISIBLE);
                    mTextChamber2.setVisibility(View.VISIBLE);
                } else {
                    mTitleChamber2.setVisibility(View.GONE);
                    mTextChamber2.setVisibility(View.GONE);
                }

                if (false == mGun.getChoke2().isEmpty()) {
                    mTextChoke2.setText(mGun.getChoke2());
                    mTitleChoke2.setVisibility(View.VISIBLE);
                    mTextChoke2.setVisibility(View.VISIBLE);
                } else {
                    mTitleChoke2.setVisibility(View.GONE);
                    mTextChoke2.setVisibility(View.GONE);
                }
            }

            mTextCaliber2.setText(mGun.getCaliber2());
        } else {
            // The labels are reset because displayDetail runs again on each onStart, and an
            // earlier pass may have set the Primary labels.
            mTitleCaliber.setText("Caliber:  ");
            mTitleChamber.setText("Chamber size:  ");
            mTitleChoke.setText("Choke:  ");
            mTitleRifling.setText("Rifling:  ");

            mTitleCaliber2.setVisibility(View.GONE);
            mTitleChamber2.setVisibility(View.GONE);
            mTitleChoke2.setVisibility(View.GONE);
            mTitleRifling2.setVisibility(View.GONE);
            mTextCaliber2.setVisibility(View.GONE);
            mTextChamber2.setVisibility(View.GONE);
            mTextChoke2.setVisibility(View.GONE);
            mTextRifling2.setVisibility(View.GONE);

            if ((mGun.getCaliber().endsWith("ga") || mGun.getCaliber().endsWith("Bore")) &&
                    !mGun.getChamberSize().isEmpty()) {
                String chamberStr = ImageUtil.shellLengthToAscii(mContext, mGun.getChamberSize());

                mTextChamber.setText(chamberStr);
                mTitleChamber.setVisibility(View.VISIBLE);
                mTextChamber.setVisibility(View.VISIBLE);
            } else {
                mTitleChamber.setVisibility(View.GONE);
                mTextChamber.setVisibility(View.GONE);
            }

            if ((mGun.getCaliber().endsWith("ga") || mGun.getCaliber().endsWith("Bore")) &&
                    !mGun.getChoke().isEmpty()) {
                mTextChoke.setText(mGun.getChoke());
                mTitleChoke.setVisibility(View.VISIBLE);
                mTextChoke.setVisibility(View.VISIBLE);
            } else {
                mTitleChoke.setVisibility(View.GONE);
                mTextChoke.setVisibility(View.GONE);
            }
        }

        if (mGun.getRifling().isEmpty()) {
            mTitleRifling.setVisibility(View.GONE);
            mTextRifling.setVisibility(View.GONE);
        } else {
            mTextRifling.setText(mGun.getRifling());
            mTitleRifling.setVisibility(View.VISIBLE);
            mTextRifling.setVisibility(View.VISIBLE);
        }

        if (mGun.getBarrel().isEmpty()) {
            mTitleBarrelType.setVisibility(View.GONE);
            mTextBarrelType.setVisibility(View.GONE);
        } else {
            String barrel = mGun.getBarrel();

            // A Double-barrel barrel type gets the configuration text appended when one is set.
            if (barrel.equals("Double-barrel") && !mGun.getConfig().isEmpty()) {
                barrel += " " + mGun.getConfig();
            }
            mTextBarrelType.setText(barrel);
            mTitleBarrelType.setVisibility(View.VISIBLE);
            mTextBarrelType.setVisibility(View.VISIBLE);
        }

        if (mGun.getBarrelLength().isEmpty()) {
            mTextBarrelLen.setVisibility(View.GONE);
            mTitleBarrelLength.setVisibility(View.GONE);
        } else {
            // Barrel length is shown with an inch mark appended.
            String barrelLen = mGun.getBarrelLength() + "\"";

            mTextBarrelLen.setText(barrelLen);
            mTextBarrelLen.setVisibility(View.VISIBLE);
            mTitleBarrelLength.setVisibility(View.VISIBLE);
        }

        // Weight is stored in ounces. Above 48 oz it is split into pounds and remaining ounces, so
        // 100 oz shows 6 lb 4 oz; 48 oz or less shows ounces only.
        if (0 < mGun.getWeight()) {
            int weight = mGun.getWeight();
            if (48 < weight) {
                mTextWeightLbs.setText(String.valueOf(weight / 16));
                mTextWeightOz.setText(String.valueOf(weight % 16));
                mTextWeightLbs.setVisibility(View.VISIBLE);
                mTitleWeightLbs.setVisibility(View.VISIBLE);
            } else {
                mTextWeightOz.setText(String.valueOf(weight));
                mTextWeightLbs.setVisibility(View.GONE);
                mTitleWeightLbs.setVisibility(View.GONE);
            }
            mTextWeightOz.setVisibility(View.VISIBLE);
            mTitleWeightOz.setVisibility(View.VISIBLE);
            mTitleWeight.setVisibility(View.VISIBLE);
        } else {
            mTitleWeight.setVisibility(View.GONE);
            mTextWeightLbs.setVisibility(View.GONE);
            mTitleWeightLbs.setVisibility(View.GONE);
            mTextWeightOz.setVisibility(View.GONE);
            mTitleWeightOz.setVisibility(View.GONE);
        }

        // Dimensions drop the decimal part when whole: 36.0 shows 36" and 36.5 shows 36.5". A zero
        // or negative value leaves the text empty.
        String layoutSize = "";
        if (0. < mGun.getOverallLength()) {
            float floatValue = mGun.getOverallLength();
            int intValue = (int) floatValue;
            if (floatValue == intValue) {
                layoutSize += String.valueOf(intValue);
            } else {
                layoutSize += String.valueOf(floatValue);
            }
            layoutSize += "\"";
            mTitleOverallLength.setVisibility(View.VISIBLE);
            mTextOverallLength.setVisibility(View.VISIBLE);
        } else {
            mTitleOverallLength.setVisibility(View.GONE);
            mTextOverallLength.setVisibility(View.GONE);
        }
        mTextOverallLength.setText(layoutSize);

        layoutSize = "";
        if (0. < mGun.getWidth()) {
            float floatValue = mGun.getWidth();
            int intValue = (int) floatValue;
            if (floatValue == intValue) {
                layoutSize += String.valueOf(intValue);
            } else {
                layoutSize += String.valueOf(floatValue);
            }
            layoutSize += "\"";
        }
        mTextWidth.setText(layoutSize);

        layoutSize = "";
        if (0. < mGun.getHeight()) {
            float floatValue = mGun.getHeight();
            int intValue = (int) floatValue;
            if (floatValue == intValue) {
                layoutSize += String.valueOf(intValue);
            } else {
                layoutSize += String.valueOf(floatValue);
            }
            layoutSize += "\"";
        }
        mTextHeight.setText(layoutSize);

        // Width and height are shown only for handguns, and only when positive.
        if (mGun.getClassType().equals("Handgun")) {
            if (0. < mGun.getWidth()) {
                mTitleWidth.setVisibility(View.VISIBLE);
                mTextWidth.setVisibility(View.VISIBLE);
            } else {
                mTitleWidth.setVisibility(View.GONE);
                mTextWidth.setVisibility(View.GONE);
            }
            if (0. < mGun.getHeight()) {
                mTitleHeight.setVisibility(View.VISIBLE);
                mTextHeight.setVisibility(View.VISIBLE);
            } else {
                mTitleHeight.setVisibility(View.GONE);
                mTextHeight.setVisibility(View.GONE);
            }
        } else {
            mTitleWidth.setVisibility(View.GONE);
            mTextWidth.setVisibility(View.GONE);
            mTitleHeight.setVisibility(View.GONE);
            mTextHeight.setVisibility(View.GONE);
        }

        if (mGun.getFinish().isEmpty()) {
            mTitleFinish.setVisibility(View.GONE);
            mTextFinish.setVisibility(View.GONE);
        } else {
            mTextFinish.setText(mGun.getFinish());
            mTitleFinish.setVisibility(View.VISIBLE);
            mTextFinish.setVisibility(View.VISIBLE);
        }

        mTextSerialNum.setText(mGun.getSerialNum());
        // The serial number row is hidden only for wishlist entries without a serial; owned guns
        // show it even when it is empty.
        if (mGun.getWishlist() && mGun.getSerialNum().isEmpty()) {
            mTitleSerialNum.setVisibility(View.GONE);
            mTextSerialNum.setVisibility(View.GONE);
        } else {
            mTitleSerialNum.setVisibility(View.VISIBLE);
            mTextSerialNum.setVisibility(View.VISIBLE);
        }

        if (0 < mGun.getRoundsFired()) {
            mTextRoundsFired.setText(String.valueOf(mGun.getRoundsFired()));
            mTitleRoundsFired.setVisibility(View.VISIBLE);
            mTextRoundsFired.setVisibility(View.VISIBLE);
        } else {
            mTitleRoundsFired.setVisibility(View.GONE);
            mTextRoundsFired.setVisibility(View.GONE);
        }

        // The magazine count prefers the free-text value and falls back to the numeric count when
        // that is positive.
        if (null != mGun.getMagCountTxt() && !mGun.getMagCountTxt().isEmpty()) {
            mTextMagCount.setText(mGun.getMagCountTxt());
            mTitleMagCount.setVisibility(View.VISIBLE);
            mTextMagCount.setVisibility(View.VISIBLE);
        } else if (0 < mGun.getMagCount()) {
            mTextMagCount.setText(String.valueOf(mGun.getMagCount()));
            mTitleMagCount.setVisibility(View.VISIBLE);
            mTextMagCount.setVisibility(View.VISIBLE);
        } else {
            mTitleMagCount.setVisibility(View.GONE);
            mTextMagCount.setVisibility(View.GONE);
        }

        if (mGun.getLastFired().isEmpty()) {
            mTitleLastFired.setVisibility(View.GONE);
            mTextLastFired.setVisibility(View.GONE);
        } else {
            mTextLastFired.setText(Database.convertDate(mGun.getLastFired()));
            mTitleLastFired.setVisibility(View.VISIBLE);
            mTextLastFired.setVisibility(View.VISIBLE);
        }

        if (mGun.getLastCleaned().isEmpty()) {
            mTitleLastCleaned.setVisibility(View.GONE);
            mTextLastCleaned.setVisibility(View.GONE);
        } else {
            // Determine if date last cleaned is older than date last fired to set text color.
            dateLastFired = Database.strToDate(mGun.getLastFired());
            dateLastCleaned = Database.strToDate(mGun.getLastCleaned());

            if ((null != dateLastFired) && (null != dateLastCleaned) &&
                    dateLastFired.after(dateLastCleaned)) {
                mTextLastCleaned.setTextColor(Color.RED);
            } else {
                mTextLastCleaned.setTextColor(mTextColor);
            }

            mTextLastCleaned.setText(Database.convertDate(mGun.getLastCleaned()));
            mTitleLastCleaned.setVisibility(View.VISIBLE);
            mTextLastCleaned.setVisibility(View.VISIBLE);
        }

        if (mGun.getManufactureDate().isEmpty()) {
            mTitleManufactureDate.setVisibility(View.GONE);
            mTextManufactureDate.setVisibility(View.GONE);
        } else {
            mTextManufactureDate.setText(Database.convertDate(mGun.getManufactureDate()));
            mTitleManufactureDate.setVisibility(View.VISIBLE);
            mTextManufactureDate.setVisibility(View.VISIBLE);
        }

        if (mGun.getPurchaseDate().isEmpty()) {
            mTitlePurchaseDate.setVisibility(View.GONE);
            mTextPurchaseDate.setVisibility(View.GONE);
        } else {
            mTextPurchaseDate.setText(Database.convertDate(mGun.getPurchaseDate()));
            mTitlePurchaseDate.setVisibility(View.VISIBLE);
            mTextPurchaseDate.setVisibility(View.VISIBLE);
        }

        String layoutCost;

        // Prices use US formatting with two decimals, so 1234.5 shows $1234.50. Only an exact zero
        // hides the row.
        if (0. != mGun.getPurchasePrice()) {
            layoutCost = String.format(Locale.US, "$%.2f", mGun.getPurchasePrice());
            mTextPurchasePrice.setText(layoutCost);
            mTitlePurchasePrice.setVisibility(View.VISIBLE);
            mTextPurchasePrice.setVisibility(View.VISIBLE);
        } else {
            mTitlePurchasePrice.setVisibility(View.GONE);
            mTextPurchasePrice.setVisibility(View.GONE);
        }

        if (mGun.getOptionInfo().isEmpty()) {
            mTitleOpticsInfo.setVisibility(View.GONE);
            mTextOpticsInfo.setVisibility(View.GONE);
            mTitleOpticsCost.setVisibility(View.GONE);
            mTextOpticsCost.setVisibility(View.GONE);
        } else {
            mTextOpticsInfo.setText(mGun.getOptionInfo());
            mTitleOpticsInfo.setVisibility(View.VISIBLE);
            mTextOpticsInfo.setVisibility(View.VISIBLE);

            // Optics cost is only reached, and so only shown, together with optics info.
            if (0. != mGun.getOpticsCost()) {
                layoutCost = String.format(Locale.US, "$%.2f", mGun.getOpticsCost());
                mTextOpticsCost.setText(layoutCost);
                mTitleOpticsCost.setVisibility(View.VISIBLE);
                mTextOpticsCost.setVisibility(View.VISIBLE);
            } else {
                mTitleOpticsCost.setVisibility(View.GONE);
                mTextOpticsCost.setVisibility(View.GONE);
            }
        }

        if (mGun.getExtraInfo().isEmpty()) {
            mTitleExtraInfo.setVisibility(View.GONE);
            mTextExtraInfo.setVisibility(View.GONE);
        } else {
            mTextExtraInfo.setText(mGun.getExtraInfo());
            mTitleExtraInfo.setVisibility(View.VISIBLE);
            mTextExtraInfo.setVisibility(View.VISIBLE);
        }

        return;
    }

    /**
     * Lists the plain files in imageDir and rotates the list so the primary image comes first
     * while keeping the cyclic order. Example: [a, b, c, d] with primary c at index 2 moves a and
     * then b to the end, giving [c, d, a, b]. A missing directory yields an empty list, and a
     * primary that is not found or already first leaves the listed order. Reads mGun, so it needs
     * a loaded gun. Viewer positions index into this order.
     */
    private List<String> getImageList(File imageDir) {
        File[] availableImages = imageDir.listFiles();
        List<String> images = new ArrayList<>();
        int i;
        if (null != availableImages) {
            String primaryImage = mGun.getImage();
            for (File image : availableImages) {
                if (!image.isDirectory()) {
                    images.add(image.getPath());
                }
            }

            if (null != primaryImage && !primaryImage.isEmpty()) {
                int found = images.indexOf(primaryImage);
                if (0 < found) {
                    for (i = found; 0 < i; i--) {
                        images.add(images.remove(0));
                    }
                }
            }
        }

        return images;
    }

    /**
     * Opens the full-screen viewer on the gun's images, starting at the primary image or index 0,
     * with an overlay of five buttons. The viewer is kept in mStfalconImageViewer until it is
     * dismissed. The buttons and the delete callback read its current position to pick the file.
     */
    void viewImages() {
        File imageDir = GunDatabase.getImageDir(this, mDbId);

        List<String> images = getImageList(imageDir);

        int startImage = images.indexOf(mGun.getImage());

        RelativeLayout parentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams doneButtonParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams cameraButtonParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams addImageButtonParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams deleteImageButtonParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams downloadImageButtonParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Make primary image.
        FloatingActionButton doneButton = new FloatingActionButton(this);

        // Take a picture.
        FloatingActionButton cameraButton = new FloatingActionButton(this);

        // Add another image.
        FloatingActionButton addImageButton = new FloatingActionButton(this);

        // Delete current image.
        FloatingActionButton deleteImageButton = new FloatingActionButton(this);

        // Download current image.
        FloatingActionButton downloadImageButton = new FloatingActionButton(this);

        // Bottom row: done is centred, camera is at the start and add is at the end. The mini
        // delete and download buttons sit above add and camera, so those ids are generated before
        // the ABOVE rules refer to them.
        RelativeLayout.LayoutParams lp;
        lp = parentLayoutParams;
        parentLayout.setLayoutParams(lp);

        lp = doneButtonParams;
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        doneButton.setId(View.generateViewId());
        doneButton.setBackgroundColor(getColor(R.color.colorAccent));
        doneButton.setSize(FloatingActionButton.SIZE_NORMAL);
        doneButton.setImageResource(R.drawable.done_48px);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This List is sorted so the primary image is first.
                List<String> images = getImageList(GunDatabase.getImageDir(getApplicationContext(), mDbId));

                // Makes the shown image the primary one. Memory holds the full path, while the
                // database column gets only the file name. Nothing is written when the image is
                // already primary, and the viewer is dismissed either way.
                int position = mStfalconImageViewer.currentPosition();
                String filename = "";
                if ((0 <= position) && (position < images.size())) {
                    filename = images.get(position);
                }

                if ((null != filename) && !filename.equals(mGun.getImage())) {
                    File image = new File(filename);
                    ContentValues values = new ContentValues();

                    mGun.setImage(filename);
                    values.put("image", image.getName());
                    long result = mGunDB.UpdateGun(values, mDbId);
                    if (0 <= result) {
                        updateImage();
                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to update image!!!", Toast.LENGTH_LONG).show();
                    }
                }
                mStfalconImageViewer.dismiss();
            }
        });

        lp = cameraButtonParams;
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cameraButton.setId(View.generateViewId());
        cameraButton.setBackgroundColor(getColor(R.color.colorAccent));
        cameraButton.setSize(FloatingActionButton.SIZE_NORMAL);
        cameraButton.setImageResource(R.drawable.add_a_photo_48px);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each capture gets a fresh random name, with underscores instead of hyphens, in
                // the app's files directory. The FileProvider URI is kept in mUri for the capture
                // callback and putImage. The authority string must match the provider declared for
                // the app.
                Context context = getApplicationContext();
                String imageName = String.format(Locale.US, "%s.jpg",
                        UUID.randomUUID().toString().replaceAll("-", "_"));
                File dir = getFilesDir();
                File file = new File(dir, imageName);

                if (dir.exists()) {
                    mUri = FileProvider.getUriForFile(context,
                            "net.mimevex.android.fileprovider", file);
                    mTakePicture.launch(mUri);
                }
            }
        });

        lp = addImageButtonParams;
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addImageButton.setId(View.generateViewId());
        addImageButton.setBackgroundColor(getColor(R.color.colorAccent));
        addImageButton.setSize(FloatingActionButton.SIZE_NORMAL);
        addImageButton.setImageResource(R.drawable.add_photo_alternate_48px);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker result reaches putImage through mGetImage.
                mGetImage.launch("image/*");
            }
        });

        lp = deleteImageButtonParams;
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ABOVE, addImageButton.getId());
        deleteImageButton.setId(View.generateViewId());
        deleteImageButton.setBackgroundColor(getColor(R.color.colorAccent));
        deleteImageButton.setSize(FloatingActionButton.SIZE_MINI);
        deleteImageButton.setImageResource(R.drawable.delete_48px);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming leads to onDialogPositiveClick(DeleteImageDialog), which removes the
                // image at the viewer's current position.
                DialogFragment dialog = new DeleteImageDialog();
                dialog.show(getSupportFragmentManager(), "gunImageDelete");
            }
        });

        lp = downloadImageButtonParams;
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ABOVE, cameraButton.getId());
        downloadImageButton.setId(View.generateViewId());
        downloadImageButton.setBackgroundColor(getColor(R.color.colorAccent));
        downloadImageButton.setSize(FloatingActionButton.SIZE_MINI);
        downloadImageButton.setImageResource(R.drawable.download_48px);
        downloadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the shown image into the public Downloads folder under its own file name,
                // keeping its attributes. Without REPLACE_EXISTING, an existing file of that name
                // raises FileAlreadyExistsException, which gets its own message; other IO errors
                // give the generic failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        List<String> images = getImageList(GunDatabase.getImageDir(context, mDbId));

                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        int position = mStfalconImageViewer.currentPosition();
                        String filename = "";
                        if ((0 <= position) && (position < images.size())) {
                            filename = images.get(position);
                        }

                        String layoutMsg = "Image download failed!!!";
                        Path path = null;

                        if ((null != downloadDir) && (false == filename.isEmpty()) &&
                                (downloadDir.exists() || downloadDir.mkdirs())) {
                            path = Paths.get(filename);
                            File file = new File(downloadDir, path.toFile().getName());
                            Path newFilePath = null;

                            try {
                                newFilePath = Files.copy(path, file.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                            } catch (FileAlreadyExistsException e) {
                                e.printStackTrace();
                                layoutMsg = "File already exists!!!";
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (null != newFilePath) {
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(INFO_MSG, "Image downloaded!"));
                            } else {
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, layoutMsg));
                            }
                        } else {
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Image download failed!!!"));
                        }
                    }
                });
            }
        });

        // Margins are given in raw pixels, not density-scaled units.
        lp = doneButtonParams;
        lp.setMargins(80, 32, 80, 80);
        lp = cameraButtonParams;
        lp.setMargins(80, 32, 80, 80);
        lp = addImageButtonParams;
        lp.setMargins(80, 32, 80, 80);
        lp = deleteImageButtonParams;
        lp.setMargins(104, 80, 104, 32);
        lp = downloadImageButtonParams;
        lp.setMargins(104, 80, 104, 32);

        doneButton.setLayoutParams(doneButtonParams);
        cameraButton.setLayoutParams(cameraButtonParams);
        addImageButton.setLayoutParams(addImageButtonParams);
        deleteImageButton.setLayoutParams(deleteImageButtonParams);
        downloadImageButton.setLayoutParams(downloadImageButtonParams);

        parentLayout.addView(doneButton);
        parentLayout.addView(cameraButton);
        parentLayout.addView(addImageButton);
        parentLayout.addView(deleteImageButton);
        parentLayout.addView(downloadImageButton);

        doneButton.setTooltipText("Make primary image");
        cameraButton.setTooltipText("Take picture");
        // The camera button appears only when the device has a camera and the CAMERA permission is
        // already granted; no permission request is made here.
        cameraButton.setVisibility(View.GONE);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) {
                cameraButton.setVisibility(View.VISIBLE);
            }
        }
        addImageButton.setTooltipText("Add image");
        deleteImageButton.setTooltipText("Delete image");
        downloadImageButton.setTooltipText("Download image");
        // indexOf gives -1 when the primary is missing or empty, and the viewer then starts at the
        // first image.
        startImage = startImage < 0? 0: startImage;

        mStfalconImageViewer =
                new StfalconImageViewer.Builder<>(this, images, new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String uri) {
                        // Glide loads each file path into the viewer's page.
                        Glide.with(getApplicationContext()).load(uri).into(imageView);
                    }
                })
                        .withImageMarginPixels(16)
                        .withOverlayView(parentLayout)
                        .withStartPosition(startImage)
                        .withBackgroundColor(mBgColor)
                        .allowSwipeToDismiss(true)
                        .allowZooming(true)
                        .withDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // On dismissal the menu is refreshed when no images remain, so
                                // View images disappears. The viewer is then closed and the
                                // reference cleared, which tells the background copy not to update
                                // it.
                                List<String> images = getImageList(GunDatabase.getImageDir(getApplicationContext(), mDbId));

                                if ((images.size() <= 0)) {
                                    updateMenuItems();
                                }
                                mStfalconImageViewer.close();
                                mStfalconImageViewer = null;
                            }
                        })
                        .show();
    }

    /**
     * Deletes the image at the viewer's position. The list has the primary image first, so
     * deleting index 0 promotes the next image to primary. Example with [a, b, c]: deleting c at
     * position 2 leaves [a, b] and moves the viewer to 1, with a still primary; deleting a leaves
     * [b, c] and makes b primary; deleting the only image sets the primary to empty. The database
     * is updated before the file is removed.
     */
    @Override
    public void onDialogPositiveClick(DeleteImageDialog dialog) {
        List<String> images = getImageList(GunDatabase.getImageDir(getApplicationContext(), mDbId));
        int position = mStfalconImageViewer.currentPosition();

        // A position beyond the list just read from disk does nothing.
        if (position < images.size()) {
            File image = new File(images.get(position));

            if (null != mGun) {
                images.remove(position);
                if (position >= images.size()) {
                    // Deleted last image.
                    position -= 1;
                }
                if (0 < images.size()) {
                    mStfalconImageViewer.updateImages(images);
                    if (0 <= position) {
                        mStfalconImageViewer.setCurrentPosition(position);
                        if (0 == position) {
                            mGun.setImage(images.get(0));
                        }
                    } else {
                        return;
                    }
                } else {
                    mGun.setImage("");
                }

                ContentValues values = new ContentValues();
                // The database holds only the file name, as the primary-image button stores it.
                values.put("image", new File(mGun.getImage()).getName());
                long result = mGunDB.UpdateGun(values, mGun.getDbId());
                if (0 <= result) {
                    // If the file cannot be deleted, its path is put back at its position and that
                    // path's name is written as the primary image. If that write fails, the viewer
                    // is dismissed.
                    boolean retval = image.delete();

                    if (true == retval) {
                        // Clearing mImageUri makes updateImage, triggered by UPDATE_IMAGE_MSG
                        // below, decode the header again.
                        mImageUri = null;
                        mImageView.setImageBitmap(null);
                        if (mGun.getImage().isEmpty()) {
                            mStfalconImageViewer.dismiss();
                        }
                    } else {
                        // Put image back if unable to delete.
                        images.add(position, image.getPath());
                        mGun.setImage(images.get(position));
                        values.clear();
                        values.put("image", new File(mGun.getImage()).getName());
                        result = mGunDB.UpdateGun(values, mGun.getDbId());
                        if (0 > result) {
                            Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
                            mStfalconImageViewer.dismiss();
                        }
                    }
                    mMsgHandler.sendEmptyMessage(UPDATE_IMAGE_MSG);
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
                    mStfalconImageViewer.dismiss();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DeleteImageDialog dialog)
    {
    }

    /**
     * Moves to the next gun in the filtered, sorted list, wrapping from the last to the first;
     * with three guns and the current one at index 2, index 0 opens. The new gun opens in a fresh
     * activity with a slide animation, and this one finishes. With a single gun the target has the
     * same id and nothing happens. A gun missing from the filtered list gives index -1 and does
     * not navigate.
     */
    public void onSwipeLeft() {
        int index = -1;
        for (int i = 0; i < mGunList.size(); i++) {
            try {
                if (mGun.getDbId() == mGunList.get(i).getDbId()) {
                    index = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (0 <= index) {
            index += 1;
            if (index >= mGunList.size()) {
                index = 0;
            }
            try {
                mGun = mGunList.get(index);
                long dbId = mGun.getDbId();
                if (mDbId != dbId) {
                    Intent intent = new Intent(this, GunDetailActivity.class);
                    intent.putExtra("Gun", dbId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of onSwipeLeft: moves to the previous gun, wrapping from index 0 to the last index,
     * with the opposite slide animation.
     */
    public void onSwipeRight() {
        int index = -1;
        for (int i = 0; i < mGunList.size(); i++) {
            try {
                if (mGun.getDbId() == mGunList.get(i).getDbId()) {
                    index = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (0 <= index) {
            index -= 1;
            if (0 > index) {
                index = mGunList.size() - 1;
            }
            try {
                mGun = mGunList.get(index);
                long dbId = mGun.getDbId();
                if (mDbId != dbId) {
                    Intent intent = new Intent(this, GunDetailActivity.class);
                    intent.putExtra("Gun", dbId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feeds each touch to the detector before the view hierarchy, so swipes over scrolling content
     * are seen. The detector returns true only for a handled fling, since onDown returns false,
     * and that event is then consumed instead of reaching child views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mDetector != null) {
            if (mDetector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child consumed also go to the detector.
        return mDetector.onTouchEvent(event);
    }

    static class MyActivityResultGetContent extends ActivityResultContracts.GetContent {
        @Override
        public Intent createIntent(Context context, String input) {
            Intent intent = super.createIntent(context, input);

            intent.setType("image/*");
            return intent;
        }
    }

    /**
     * Adds the write grant so the camera app can write into the FileProvider URI.
     */
    static class MyActivityResultTakePicture extends ActivityResultContracts.TakePicture {
        @Override
        public Intent createIntent(Context context, Uri input) {
            Intent intent = super.createIntent(context, input);

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }
}
