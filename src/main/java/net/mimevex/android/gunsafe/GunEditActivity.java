/*
 * Provides the screen for adding a gun or editing one. It fills a form from the gun database row
 * named by the intent's "Gun" extra, or starts an empty form when that extra is absent, and writes
 * the form back through GunDatabase when the user saves. Spinner and radio listeners keep the
 * visible widgets and the option lists (calibers, actions, action types, chambers, barrels) in
 * step with the chosen gun type and action. fillGun turns the widgets into a Gun, which is used
 * both for saving and for comparing against the baseline in mOrigGun when back is pressed.
 * Picking, capturing, decoding and copying images and saving run on a fixed thread pool, and
 * results return to the UI thread through a Handler whose MyCallback shows toasts and swaps the
 * displayed bitmap.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for the spinners, the clickable views, the save-confirm dialog,
 * the custom-name dialog and the date picker, so each shared callback below tells its sources
 * apart by view id, prompt text or tag.
 */
public class GunEditActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, EditSaveDialog.EditSaveDialogListener, EditNameDialogFragment.EditNameDialogListener,
        DatePickerFragment.MyDatePicker {
    /**
     * Prefix for every Log.d call in this activity.
     */
    private final static String TAG = "GunSafe:: GunEditActivity";
    /**
     * Message codes for mMsgHandler: INFO_MSG and ERROR_MSG carry a String that MyCallback shows
     * as a short or long toast, and UPDATE_IMAGE_MSG carries the image leaf name to show next to
     * the new mBitmap.
     */
    private final static int INFO_MSG = 1000;
    private final static int ERROR_MSG = 1001;
    private final static int UPDATE_IMAGE_MSG = 1002;
    /**
     * Core count read once when the class loads.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Never above 4, because it is min(4, cores): 8 cores give 4 and 2 cores give 2.
     */
    private static final int INITIAL_POOL_SIZE = Math.min(4, NUMBER_OF_CORES);
    /**
     * Always works out to 4, since INITIAL_POOL_SIZE is at most 4 and max(4, that) is 4; only this
     * constant sizes the executor created in onCreate.
     */
    private static final int MAX_POOL_SIZE = Math.max(4, INITIAL_POOL_SIZE);
    /**
     * Static, so it outlives this activity instance and is shared by every instance. It holds the
     * source of a picked or captured image that has not yet been copied into the gun's image
     * directory: the camera item sets it before launching, updateImage(cr, ...) sets it after a
     * good decode, and a finished save, a discard or a cancelled capture clears it.
     */
    private static Uri mImageUri = null;
    /**
     * mActivity and mContext both refer to this activity; anonymous classes and pool tasks use
     * them.
     */
    private AppCompatActivity mActivity;
    /**
     * The gun loaded from the database in onStart, or the gun just written by updateGunData; the
     * save task sets it back to null afterwards. While it is non-null, onStart does not reload the
     * form and fillGun restores stored time parts of dates.
     */
    private Gun mGun;
    /**
     * Baseline form contents that the back handler compares with fillGun() to decide whether to
     * ask about unsaved changes.
     */
    private Gun mOrigGun;
    private GunDatabase mGunDB;
    /**
     * Mirrors the Wishlist radio; it starts from the "WishListOnly" intent extra and onStart
     * re-reads the radio.
     */
    private boolean mWishListOnly;
    /**
     * Row id from the "Gun" intent extra, or -1 when the extra is absent. A negative value means
     * add mode: the form resets itself after each save and does not finish, and bare image names
     * are not mapped into an image directory.
     */
    private long mDbId;
    // Set while a save runs, so a second tap on save does not start another one.
    private boolean mSaving = false;
    /**
     * Same object as mActivity, typed as Context for database and utility calls.
     */
    private Context mContext;
    private TextView mTitleSerialNum, mTextSerialNum;
    private TextView mTitleRoundsFired, mTextRoundsFired;
    private TextView mTitleMagCapacity, mTextMagCapacity;
    private TextView mTitleMagCount, mTextMagCount;
    private TextView mTitleLastFired, mTextLastFired;
    private TextView mTitleLastCleaned, mTextLastCleaned;
    private TextView mTitleManufactureDate, mTextManufactureDate;
    private TextView mTitlePurchaseDate, mTextPurchaseDate;
    private TextView mTitlePurchasePrice, mTextPurchasePrice;
    private TextView mTitleOpticsCost, mTextOpticsCost;
    private TextView mTextOpticsInfo;
    private TextView mTextExtraInfo;
    private TextView mTextWeightLbs, mTextWeightOz;
    private TextView mTextOverallLength;
    private TextView mTextWidth;
    private TextView mTextHeight;
    private TextView mTextBarrelLen;
    private TextView mTextRifling, mTitleRifling;
    private TextView mTextRifling2, mTitleRifling2;
    private TextView mTextFinish;
    private TextView mTitleAction;
    private TextView mTitleActionType;
    private TextView mTextModel;
    /**
     * Gun type spinner; its selected text drives which Gun subclass fillGun builds.
     */
    private Spinner mSpinGunType;
    private RadioButton mRadioOwned;
    private RadioButton mRadioWishlist;
    private RadioButton mRadioRifle;
    private RadioButton mRadioHandgun;
    private TextView mTitleCaliber, mTitleCaliber2;
    private TextView mTitleChamber, mTitleChamber2;
    private TextView mTitleChoke, mTitleChoke2;
    private TextView mTitleBarrelConfig;
    private TextView mTitleBarrel;
    private TextView mTitleWidth;
    private TextView mTitleHeight;
    private TextView mTextImageUrl;
    /**
     * Manufacturer spinner items: resource names plus stored custom names, sorted, with
     * "Custom..." kept last so new names are inserted at size() - 1.
     */
    private List<String> mListManufacturers;
    /**
     * Refers to one of the four caliber lists below, chosen by gun type. It is the same list
     * object, not a copy, so a name inserted into the handgun, rifle or all list also shows
     * through this field when it points at that list.
     */
    private List<String> mListCalibers;
    /**
     * Handgun calibers from resources plus custom calibers flagged for handguns, sorted, with
     * "Custom..." last.
     */
    private List<String> mListCalibersHandgun;
    /**
     * Rifle calibers from resources plus custom calibers flagged for rifles, sorted, with
     * "Custom..." last.
     */
    private List<String> mListCalibersRifle;
    /**
     * Shotgun calibers in resource order with "Custom..." appended; custom calibers never join
     * this list.
     */
    private List<String> mListCalibersShotgun;
    /**
     * Union of the handgun, rifle and shotgun lists plus every custom caliber; used for
     * Combination guns and for types that match no other case.
     */
    private List<String> mListCalibersAll;
    /**
     * Chamber sizes for the primary and second barrel; each is rebuilt from a gauge-specific
     * resource array whenever that barrel's caliber changes.
     */
    private List<String> mChamberSizeList;
    private List<String> mChamberSizeList2;
    /**
     * Action spinner items. "Full-auto" and "Muzzle-load" are inserted or removed in place as the
     * gun type changes, and a save in add mode reloads the list from resources.
     */
    private List<String> mActionList;
    /**
     * Action type spinner items, swapped between the default, cylinder and muzzle-load resource
     * arrays according to the chosen action.
     */
    private List<String> mActionTypeList;
    private Spinner mSpinManufacturer;
    private Spinner mSpinAction;
    private Spinner mSpinActionType;
    private Spinner mSpinCaliber;
    private Spinner mSpinCaliber2;
    private Spinner mSpinChoke, mSpinChoke2;
    private Spinner mSpinChamber, mSpinChamber2;
    private Spinner mSpinBarrel;
    private Spinner mSpinBarrelConfig;
    /**
     * Last real selections (never "Custom..."). When "Custom..." is picked, the spinner goes back
     * to one of these before the name dialog opens.
     */
    private String mCurrentManufacturer;
    private String mCurrentCaliber;
    private String mCurrentCaliber2;
    /**
     * Shows mBitmap; clicking it opens the image picker.
     */
    private ImageView mImageGun;
    /**
     * Bitmap shown in mImageGun. Pool threads write it in updateImage and in the save task, and
     * the UI thread reads it. Whoever replaces it recycles the old one, which is why every reader
     * checks isRecycled first.
     */
    private Bitmap mBitmap;
    /**
     * False until the first user interaction after onStart; onUserInteraction then takes the
     * mOrigGun baseline once more and sets this true.
     */
    private boolean mActivityReady;
    /**
     * 1 or 2: which caliber spinner opened the custom caliber dialog, so onFinishEditDialog knows
     * which spinner should select the new name.
     */
    private int mCaliberIdx;
    /**
     * Built in onCreate on the UI thread, so messages sent from pool threads are handled by
     * MyCallback on that thread.
     */
    private Handler mMsgHandler;
    /**
     * Fixed pool of MAX_POOL_SIZE threads for image decoding and saving; shut down in onDestroy.
     */
    private ExecutorService mExecutorService = null;
    // Registers a picture selection & returns the selected image as a Uri (from the Photo Picker).
    @NonNull private final ActivityResultLauncher<PickVisualMediaRequest> mPickVisualImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            new ActivityResultCallback<Uri>() {
                // Photo Picker result: a content Uri, or null when the picker was closed without a
                // choice.
                @Override
                public void onActivityResult(Uri uri) {
                    // Callback is invoked after the user selects a picture
                    // or closes the photo picker.
                    Log.d(TAG, String.format(Locale.US,
                            "PickVisualMedia: onActivityResult"));
                    // With a null Uri nothing changes, not even the pending mImageUri.
                    if (uri != null) {
                        // The view gives up the current bitmap now, because updateImage on the
                        // worker recycles mBitmap once the new image decodes, and drawing a
                        // recycled bitmap fails.
                        mImageGun.setImageBitmap(null);
                        // The provider query and the decode run on the pool so the UI thread does
                        // not block on I/O.
                        try {
                            // Perform input operation on threadPool
                            mExecutorService.execute(new Runnable() {
                                public void run() {
                                    // Looks up the picked item's row through the content resolver
                                    // and reads its "_display_name" column, the name the provider
                                    // reports for the item.
                                    ContentResolver cr = getContentResolver();
                                    String filename = null;
                                    // A null cursor, an empty cursor or a null name drops the pick
                                    // silently; updateImage is not called and the previous image
                                    // is gone from the view.
                                    Cursor cursor = cr.query(uri, null, null, null, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                                        }
                                        // Closed on every path where it was opened, before any
                                        // decoding starts.
                                        cursor.close();
                                    }
                                    if (null != filename) {
                                        // Decoding, the mImageUri update and the UI message all
                                        // happen inside updateImage.
                                        updateImage(cr, uri, filename);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // This branch catches any Exception from execute, such as the
                            // rejection the pool raises once it has been shut down; the user then
                            // sees a long error toast.
                            e.printStackTrace();
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    }
                }
            });
    // Registers a picture selection & returns the selected image as a Uri.
    @NonNull private final ActivityResultLauncher<String> mGetImage = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                // GetContent result: the chosen content Uri, or null when the user backs out of
                // the picker.
                @Override
                public void onActivityResult(Uri uri) {
                    // Callback is invoked after the user selects a picture
                    // or closes the picker.
                    Log.d(TAG, String.format(Locale.US,
                            "GetContent: onActivityResult"));
                    if (uri != null) {
                        // Cleared first, as onStart may have shown the bitmap that updateImage is
                        // about to recycle.
                        mImageGun.setImageBitmap(null);
                        // Same worker hand-off as the Photo Picker path, but with a MIME check
                        // first because GetContent can return any content the user picks.
                        try {
                            // Perform input operation on threadPool
                            mExecutorService.execute(new Runnable() {
                                // Runs on a pool thread; nothing in this block touches views
                                // directly.
                                public void run() {
                                    ContentResolver cr = getContentResolver();
                                    String filename = null;
                                    // The MIME type comes from the provider; a null or empty type
                                    // rejects the pick.
                                    String mime = cr.getType(uri);
                                    if (mime != null && !mime.isEmpty()) {
                                        // The prefix is the text before the first '/':
                                        // "image/jpeg" gives "image" and is accepted, while
                                        // "video/mp4" gives "video" and the pick is ignored.
                                        String prefix = mime.substring(0, mime.indexOf('/')); //gets prefix i.e everything before the '/'
                                        if (prefix.equalsIgnoreCase("image")) {
                                            // Content picked is a image
                                            Cursor cursor = cr.query(uri, null, null, null, null);
                                            // Same display-name lookup as the Photo Picker path.
                                            if (cursor != null) {
                                                if (cursor.moveToFirst()) {
                                                    filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                                                }
                                                cursor.close();
                                            }
                                        }
                                    }
                                    if (null != filename) {
                                        // Reached only for image content with a known display
                                        // name.
                                        updateImage(cr, uri, filename);
                                    }
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            // Only RejectedExecutionException is caught here; the user gets a long
                            // error toast.
                            e.printStackTrace();
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    }
                }
            });
    /**
     * Camera capture writes straight into the FileProvider Uri that the camera menu item stored in
     * mImageUri before launching; the callback only receives whether a picture was saved.
     */
    @NonNull private final ActivityResultLauncher<Uri> mTakePicture = registerForActivityResult(
            new MyActivityResultTakePicture(), new ActivityResultCallback<Boolean>() {
                // result is true only when the camera app reports a saved picture.
                @Override
                public void onActivityResult(Boolean result) {
                    // Callback is invoked after the user closes the camera or done taking picture.
                    if (result && mImageUri != null) {
                        mImageGun.setImageBitmap(null);
                        // Both conditions must hold: a false result means nothing was written, and
                        // a null mImageUri would leave nothing to decode.
                        try {
                            // Perform input operation on threadPool
                            mExecutorService.execute(new Runnable() {
                                // Runs on a pool thread, reading the static mImageUri set by the
                                // camera menu item.
                                public void run() {
                                    String filename = null;
                                    // The resolver reaches the FileProvider named in the Uri.
                                    ContentResolver cr = getContentResolver();
                                    // The provider reports the type from the ".jpg" name given to
                                    // the file when it was created, so a saved capture passes the
                                    // "image" prefix check below.
                                    String mime = cr.getType(mImageUri);
                                    if (mime != null && !mime.isEmpty()) {
                                        // Same prefix test as the GetContent path: only the text
                                        // before '/' is compared, ignoring case.
                                        String prefix = mime.substring(0, mime.indexOf('/')); //gets prefix i.e everything before the '/'
                                        if (prefix.equalsIgnoreCase("image")) {
                                            // Content picked is a image
                                            Cursor cursor = cr.query(mImageUri, null, null, null, null);
                                            if (cursor != null) {
                                                if (cursor.moveToFirst()) {
                                                    filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                                                }
                                                cursor.close();
                                            }
                                        }
                                    }
                                    if (null != filename) {
                                        // Passes mImageUri itself; on success updateImage stores
                                        // the same Uri back, so the later save copies the captured
                                        // file.
                                        updateImage(cr, mImageUri, filename);
                                    }
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            // Only the rejection exception is caught here; the user sees a long
                            // error toast and mImageUri keeps the capture Uri.
                            e.printStackTrace();
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    } else {
                        // No picture was written, so the capture file is not kept for saving.
                        mImageUri = null;
                    }
                }
            }
    );

    /**
     * Runs on a pool thread. It decodes the image scaled toward two thirds of the smaller display
     * dimension (1080 px gives a 720 by 720 target through integer arithmetic), then publishes the
     * result through mBitmap and an UPDATE_IMAGE_MSG so only the UI thread touches the view. On an
     * IOException or a null decode, mImageUri and mBitmap keep their old values and no message is
     * sent.
     */
    private void updateImage(@NonNull ContentResolver cr, Uri imageUri, String filename) {
        // Stays null when decoding throws, which skips the block below.
        Bitmap bitmap = null;
        try {
            // Both target sides use the same value, min(width, height) * 2 / 3 of the display.
            bitmap = ImageUtil.decodeSampledBitmapFromFileDescriptor(cr, imageUri,
                    ImageUtil.getMinDisplayDimension(mActivity) * 2/3, ImageUtil.getMinDisplayDimension(mActivity) * 2/3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only a decoded bitmap changes state; a failed decode leaves the pending Uri as it was.
        if (null != bitmap) {
            // Remember the image source for a later save
            mImageUri = imageUri;
            // Release the previous bitmap
            if (mBitmap != null && !mBitmap.isRecycled()) {
                // The view was already cleared by the caller before this task was queued, so
                // recycling here does not pull a bitmap out from under a drawn view.
                mBitmap.recycle();
            }
            // Replace currently displayed bitmap
            mBitmap = bitmap;
            // The message carries only the leaf of the display name, for example "photo.jpg" from
            // "dir/photo.jpg". MyCallback shows mBitmap with that name and records the name on
            // mGun.
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(UPDATE_IMAGE_MSG,
                    (null != filename) ? new File(filename).getName() : null));
        }
    }

    /**
     * Receives the date chosen in a DatePickerFragment; the tag is the string passed to show() by
     * onClick, and a tag matching no case changes no field.
     */
    @Override
    public void dateSet(String tag, int year, int monthOfYear, int dayOfMonth) {
        // The month arrives zero-based and is shifted by one, with month and day padded to two
        // digits: month index 2 and day 7 give "03/07/" followed by the year.
        String sDate = String.format(Locale.US, "%02d/%02d/%d", monthOfYear + 1, dayOfMonth, year);
        // Each tag names the one date field it writes.
        switch (tag) {
            case "PurchaseDate":
                mTextPurchaseDate.setText(sDate);
                break;
            case "ManufactureDate":
                mTextManufactureDate.setText(sDate);
                break;
            case "LastFiredDate":
                mTextLastFired.setText(sDate);
                break;
            case "LastCleanedDate":
                mTextLastCleaned.setText(sDate);
                break;
        }
    }

    /**
     * Sets the theme from preferences, inflates the layout, creates the thread pool and Handler,
     * registers the back handler and listeners, and builds the manufacturer, action and caliber
     * lists. It ends in add mode with Rifle checked unless the intent names a gun row; the form
     * itself is filled in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged once per creation.
        Log.d(TAG, String.format(Locale.US, "onCreate"));
        // retrieve theme name from preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as "Light"; an unrecognised value falls to AppThemeLight in
        // the default branch.
        String theme = preferences.getString("pref_theme", "Light");
        // set theme prior to setContentView()
        switch (theme) {
            case "Light":
                setTheme(R.style.AppThemeLight);
                break;
            case "Dark":
                setTheme(R.style.AppThemeDark);
                break;
            case "Black":
                // Set theme to use the dark elements and black background of AppThemeDark...
                setTheme(R.style.AppThemeDark_Black);
                break;
            case "Alloy":
                // Set theme to use the light elements and custom colored background...
                setTheme(R.style.AppThemeLight_Alloy);
                break;
            default:
                setTheme(R.style.AppThemeLight);
                break;
        }
        // Apply theme, and open the main layout
        super.onCreate(savedInstanceState);
        // Inflated only after setTheme and super.onCreate, so the views take the chosen theme.
        setContentView(R.layout.activity_gun_edit);
        // Both fields point at this activity for use from anonymous classes and pool tasks.
        mActivity = this;
        // Used where a Context is needed, such as GunDatabase.getGunData and ImageUtil calls.
        mContext = this;

        // Create a handler for messages to be received on the UI thread
        MyCallback callback = new MyCallback();

        // Instantiate a ThreadPool for managing concurrent tasks
        mExecutorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);

        // Create a handler for messages to be received on the UI thread
        mMsgHandler = new Handler(callback);

        //-----------------------------------------------------
        // Get the back button click
        //-----------------------------------------------------
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            // When editing an existing row, the baseline is reloaded from the database so the
            // comparison is against what is stored, not against the form as first shown. In add
            // mode the baseline stays the form captured in onStart or at the first interaction.
            @Override
            public void handleOnBackPressed() {
                // Handle the back click
                Gun gun = fillGun();
                // Compare current with saved data in gunsafe database
                if (0 <= mDbId) {
                    // The selection is built from the numeric row id, for example "_id = 42".
                    Cursor cursor = mGunDB.getSomeGuns("_id = " + String.valueOf(mDbId), null, null, true);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Replaces mOrigGun only when the row is still found; otherwise the
                            // earlier baseline is kept.
                            mOrigGun = GunDatabase.getGunData(mContext, cursor);
                        }
                        cursor.close();
                    }
                }
                // Check to see if any data has changed
                if ((null == gun) || (null == mOrigGun) || gun.equals(mOrigGun)) {
                    // Back off this option and let the system handle it
                    setEnabled(false);
                    // The callback is disabled first so the dispatcher skips it and the default
                    // back handling (finishing the activity) runs; left enabled, this call would
                    // land back in this handler.
                    getOnBackPressedDispatcher().onBackPressed();
                } else {
                    // Data has changed, ask user what action to take
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The dialog answers through onDialogPositiveClick (discard and finish) or
                    // onDialogNegativeClick (stay on the form).
                    EditSaveDialog dialog = new EditSaveDialog();
                    dialog.show(fragmentManager, "gunEditSave");
                }
            }
        };
        // Registered with this activity as lifecycle owner, so it only receives back presses while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Setup references to all components on screen.
        mImageGun = findViewById(R.id.editImage);
        // Every widget reference used by fillGun, onStart and the listeners is looked up once
        // here.
        mRadioOwned = findViewById(R.id.radioOwned);
        mRadioWishlist = findViewById(R.id.radioWishList);
        mRadioRifle = findViewById(R.id.radioRifle);
        mRadioHandgun = findViewById(R.id.radioHandgun);
        mSpinManufacturer = findViewById(R.id.manufacturer_spinner);
        mSpinGunType = findViewById(R.id.type_spinner);
        mSpinAction = findViewById(R.id.action_spinner);
        mSpinActionType = findViewById(R.id.action_type_spinner);

        mSpinChamber = findViewById(R.id.chamber_spinner);
        mSpinChoke = findViewById(R.id.choke_spinner);
        mSpinBarrel = findViewById(R.id.barrel_spinner);
        mSpinBarrelConfig = findViewById(R.id.barrel_config_spinner);
        mSpinCaliber = findViewById(R.id.caliber_spinner);
        mSpinCaliber2 = findViewById(R.id.caliber2_spinner);
        mSpinChamber2 = findViewById(R.id.chamber2_spinner);
        mSpinChoke2 = findViewById(R.id.choke2_spinner);
        mTextModel = findViewById(R.id.editModel);
        mTextBarrelLen = findViewById(R.id.editBarrelLength);
        mTextRifling = findViewById(R.id.editBarrelRifling);
        mTextRifling2 = findViewById(R.id.editBarrelRifling2);
        mTextWeightOz = findViewById(R.id.editWeightOunces);
        mTextWeightLbs = findViewById(R.id.editWeightPounds);
        mTextOverallLength = findViewById(R.id.editOverallLength);
        mTextWidth = findViewById(R.id.editWidth);
        mTextHeight = findViewById(R.id.editHeight);
        mTextFinish = findViewById(R.id.editFinish);
        mTextMagCapacity = findViewById(R.id.editMagCapacity);
        mTextMagCount = findViewById(R.id.editMagCount);
        mTextSerialNum = findViewById(R.id.editSerialNum);
        mTextRoundsFired = findViewById(R.id.editRoundsFired);
        mTextLastFired = findViewById(R.id.editLastFired);
        mTextLastCleaned = findViewById(R.id.editLastCleaned);
        mTextManufactureDate = findViewById(R.id.editManufactureDate);
        mTextPurchaseDate = findViewById(R.id.editPurchaseDate);
        mTextPurchasePrice = findViewById(R.id.editPurchasePrice);
        mTextExtraInfo = findViewById(R.id.editExtraInfo);
        mTextOpticsInfo = findViewById(R.id.editOpticsInfo);
        mTextOpticsCost = findViewById(R.id.editOpticsCost);
        mTextImageUrl = findViewById(R.id.editImageUrl);

        // Title labels are kept so their visibility and text can follow the visibility of the
        // matching input widget.
        mTitleCaliber = findViewById(R.id.titleCaliber);
        mTitleCaliber2 = findViewById(R.id.titleCaliber2);
        mTitleAction = findViewById(R.id.titleAction);
        mTitleActionType = findViewById(R.id.titleActionType);
        mTitleMagCapacity = findViewById(R.id.titleMagCapacity);
        mTitleMagCount = findViewById(R.id.titleMagCount);
        mTitleChamber = findViewById(R.id.titleChamberSize);
        mTitleChoke = findViewById(R.id.titleChoke);
        mTitleBarrel = findViewById(R.id.titleBarrel);
        mTitleBarrelConfig = findViewById(R.id.titleBarrelConfig);
        mTitleRifling = findViewById(R.id.titleBarrelRifling);
        mTitleChamber2 = findViewById(R.id.titleChamberSize2);
        mTitleChoke2 = findViewById(R.id.titleChoke2);
        mTitleRifling2 = findViewById(R.id.titleBarrelRifling2);
        mTitleWidth = findViewById(R.id.titleWidth);
        mTitleHeight = findViewById(R.id.titleHeight);
        mTitleLastCleaned = findViewById(R.id.titleLastCleaned);
        mTitleLastFired = findViewById(R.id.titleLastFired);
        mTitleManufactureDate = findViewById(R.id.titleManufactureDate);
        mTitlePurchaseDate = findViewById(R.id.titlePurchaseDate);
        mTitlePurchasePrice = findViewById(R.id.titlePurchasePrice);
        mTitleSerialNum = findViewById(R.id.titleSerialNum);
        mTitleRoundsFired = findViewById(R.id.titleRoundsFired);
        mTitleOpticsCost = findViewById(R.id.titleOpticsCost);

        // The four calendar buttons open date pickers for their fields through onClick.
        ImageButton ibLastFired = findViewById(R.id.calLastFired);
        ImageButton ibLastCleaned = findViewById(R.id.calLastCleaned);
        ImageButton ibPurchaseDate = findViewById(R.id.calPurchaseDate);
        ImageButton ibManufactureDate = findViewById(R.id.calManufactureDate);

        // "Dark" and "Black" get the dark calendar icon; "Light", "Alloy" and any other value get
        // the normal one.
        switch (theme) {
            case "Dark":
            case "Black":
                ibLastFired.setImageResource(R.drawable.calendar_month_dark_24px);
                ibLastCleaned.setImageResource(R.drawable.calendar_month_dark_24px);
                ibPurchaseDate.setImageResource(R.drawable.calendar_month_dark_24px);
                ibManufactureDate.setImageResource(R.drawable.calendar_month_dark_24px);
                break;
            default:
                ibLastFired.setImageResource(R.drawable.calendar_month_24px);
                ibLastCleaned.setImageResource(R.drawable.calendar_month_24px);
                ibPurchaseDate.setImageResource(R.drawable.calendar_month_24px);
                ibManufactureDate.setImageResource(R.drawable.calendar_month_24px);
                break;
        }

        // The four calendar buttons, the four radio buttons and the image all share onClick, which
        // tells them apart by view id.
        ibLastFired.setOnClickListener(this);
        ibLastCleaned.setOnClickListener(this);
        ibPurchaseDate.setOnClickListener(this);
        ibManufactureDate.setOnClickListener(this);

        // Only these six spinners get a selection listener; the action type, chamber, choke and
        // barrel config spinners are only read, by fillGun and the restore logic.
        mSpinManufacturer.setOnItemSelectedListener(this);
        mSpinCaliber.setOnItemSelectedListener(this);
        mSpinCaliber2.setOnItemSelectedListener(this);
        mSpinGunType.setOnItemSelectedListener(this);
        mSpinAction.setOnItemSelectedListener(this);
        mSpinBarrel.setOnItemSelectedListener(this);

        // Radio buttons are handled in onClick, which keeps each pair exclusive and changes field
        // visibility for owned or wishlist.
        mRadioOwned.setOnClickListener(this);
        mRadioWishlist.setOnClickListener(this);
        mRadioRifle.setOnClickListener(this);
        mRadioHandgun.setOnClickListener(this);
        mImageGun.setOnClickListener(this);

        // Setup the manufacturer spinner
        mListManufacturers = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.manufacturer_gun_array)));
        // Custom manufacturers come from ManufacturerDatabase's "name" column; each is added only
        // if not already listed.
        ManufacturerDatabase cdb = new ManufacturerDatabase(this);
        // A null cursor just leaves the resource list alone.
        Cursor cursor = cdb.getAllCustom(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mfgr = cursor.getString(cursor.getColumnIndex("name"));
                // contains prevents a custom name that duplicates a built-in one from appearing
                // twice.
                if (!mListManufacturers.contains(mfgr))
                    mListManufacturers.add(mfgr);
            }
            cursor.close();
        }
        cdb.close();
        // Sorted before "Custom..." is appended, so "Custom..." stays last whatever it would sort
        // to.
        Collections.sort(mListManufacturers);
        // The sentinel item that onItemSelected turns into the custom-name dialog.
        mListManufacturers.add("Custom...");
        ArrayAdapter<String> mfgrAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListManufacturers);
        mfgrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter wraps the list itself, so later inserts only show after a new adapter is
        // set, as onFinishEditDialog does.
        mSpinManufacturer.setAdapter(mfgrAdapter);
        // Set the action list
        mActionList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_array)));
        // Set the caliber lists
        mListCalibers = null;
        // mListCalibers stays null here; onStart or the type spinner's listener points it at one
        // of these lists.
        mListCalibersShotgun = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shotgun_caliber_array)));
        mListCalibersHandgun = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.handgun_caliber_array)));
        mListCalibersRifle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.rifle_caliber_array)));
        // Built in handgun, rifle, shotgun order with duplicates dropped, so a caliber found in
        // two arrays appears once.
        mListCalibersAll = new ArrayList<>();
        mListCalibersAll.addAll(mListCalibersHandgun);
        for (String caliber : mListCalibersRifle) {
            if (!mListCalibersAll.contains(caliber))
                mListCalibersAll.add(caliber);
        }
        // Shotgun calibers are appended last and only when not already present from the handgun or
        // rifle arrays.
        for (String caliber : mListCalibersShotgun) {
            if (!mListCalibersAll.contains(caliber))
                mListCalibersAll.add(caliber);
        }
        // Custom calibers are read with their "handgun" and "rifle" flags and merged into the
        // matching lists.
        CaliberDatabase caldb = new CaliberDatabase(this);
        cursor = caldb.getAllCustom(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each custom caliber goes into the all list, and into the handgun or rifle list
                // when flagged.
                String caliber = cursor.getString(cursor.getColumnIndex("name"));
                // Flags are stored as integers, and any non-zero value counts as true; there is no
                // shotgun flag read here.
                boolean handgun = cursor.getInt(cursor.getColumnIndex("handgun")) != 0;
                boolean rifle = cursor.getInt(cursor.getColumnIndex("rifle")) != 0;
                // Rewrites a leading dot followed by spaces, so " . 22 LR" becomes ".22 LR" and
                // matches the built-in spelling; onFinishEditDialog applies the same rule to new
                // names.
                caliber = caliber.replaceFirst(Pattern.compile("^\\s*\\.\\s+").toString(), ".");
                if (!mListCalibersAll.contains(caliber))
                    mListCalibersAll.add(caliber);
                if (handgun && !mListCalibersHandgun.contains(caliber))
                    mListCalibersHandgun.add(caliber);
                if (rifle && !mListCalibersRifle.contains(caliber))
                    mListCalibersRifle.add(caliber);
            }
            cursor.close();
        }
        caldb.close();
        // Sorted with ImageUtil.compareCalibers; the shotgun list keeps its resource order.
        Collections.sort(mListCalibersAll, ImageUtil::compareCalibers);
        Collections.sort(mListCalibersHandgun, ImageUtil::compareCalibers);
        Collections.sort(mListCalibersRifle, ImageUtil::compareCalibers);
        // "Custom..." goes on after sorting so it always sits last, which lets new names be
        // inserted at size() - 1.
        mListCalibersShotgun.add("Custom...");
        mListCalibersHandgun.add("Custom...");
        mListCalibersRifle.add("Custom...");
        mListCalibersAll.add("Custom...");
        // Default action type list; onStart and the action listener swap it for cylinder or
        // muzzle-load lists.
        mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_type_array)));
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The action type adapter is set here; the action and caliber adapters are set later by
        // onStart or the type listener.
        mSpinActionType.setAdapter(actionAdapter);
        // Drop a leftover image Uri when no gun is being edited
        if (mImageUri != null && mTextModel.getText().toString().isEmpty())
            mImageUri = null;
        // Initialize gun and database object
        mGun = null;
        // GunDatabase is opened for the life of the activity; onStop closes it and onRestart
        // reopens it.
        mGunDB = new GunDatabase(this);
        // Initialize variables
        mWishListOnly = false;
        // -1 means add mode until the intent supplies a row id.
        mDbId = -1;
        // Assume next caliber update pertains to primary caliber
        mCaliberIdx = 1;

        // Get intent parameters
        Intent intent = getIntent();
        // "Gun" carries a row id as a long; "WishListOnly" only sets the starting state of the
        // ownership radios.
        if (intent != null) {
            if (intent.hasExtra("Gun")) {
                // A missing value falls back to -1, leaving add mode in place.
                mDbId = intent.getLongExtra("Gun", -1);
            }
            if (intent.hasExtra("WishListOnly")) {
                mWishListOnly = intent.getBooleanExtra("WishListOnly", false);
            }
        }
        // Use passed parameter pertaining to wishlist
        mRadioOwned.setChecked(!mWishListOnly);
        // The two ownership radios are set as a pair so exactly one is checked.
        mRadioWishlist.setChecked(mWishListOnly);

        // Default to Rifle selected, and Handgun unchecked
        mRadioRifle.setChecked(true);
        mRadioHandgun.setChecked(false);
    }

    /**
     * Paired with onStop: onStop closes mGunDB and this reopens it before onStart queries it
     * again.
     */
    @Override
    protected void onRestart() {
        // Runs only after a stop, not on first creation.
        super.onRestart();
        Log.d(TAG, String.format(Locale.US, "onRestart"));
        // open gunsafe database
        mGunDB.open();
    }

    /**
     * Rebuilds the screen each time the activity becomes visible. The gun is loaded once, only
     * while mGun is null and mDbId is a row id; the displayed bitmap is reused or replaced; widget
     * visibility is set from the wishlist radio, gun type and action; and the method ends by
     * taking mOrigGun from the form as the baseline for the unsaved-changes check.
     */
    @Override
    protected void onStart() {
        // Called after onCreate and again after each return from another activity such as a picker
        // or the camera.
        super.onStart();
        Log.d(TAG, String.format(Locale.US, "onStart"));
        // Stays null when mBitmap is missing or recycled, so the placeholder is used further down.
        Bitmap bitmap = null;
        // Check if bitmap exists
        if (mBitmap != null) {
            // A bitmap recycled elsewhere is dropped instead of being handed to the view.
            if (!mBitmap.isRecycled()) {
                bitmap = mBitmap;
            } else {
                // Recycled bitmap not null
                mBitmap = null;
            }
        }
        // Continue if we have a valid database ID
        if ((mGun == null) && (0 <= mDbId)) {
            // Retrieve the current data
            Cursor cursor = mGunDB.getSomeGuns("_id = " + String.valueOf(mDbId), null, null, true);
            // Reached only while mGun is null and mDbId is a row id, so returning from a picker or
            // the camera with mGun set keeps the user's edits instead of reloading stored values.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // From here the form is filled field by field from the stored gun.
                    mGun = GunDatabase.getGunData(mContext, cursor);
                    // Must have existing gun
                    // Put options applicable into final state
                    mRadioRifle.setVisibility(View.GONE);
                    // Stored guns hide the rifle and handgun radios; only the Combination branch
                    // below shows them again.
                    mRadioHandgun.setVisibility(View.GONE);
                    mRadioOwned.setChecked(!mGun.getWishlist());
                    mRadioWishlist.setChecked(mGun.getWishlist());

                    // Attempt to find selection or default to unspecified
                    if ((mGun.getManufacturer() != null) && !mGun.getManufacturer().isEmpty() &&
                            mListManufacturers.contains(mGun.getManufacturer())) {
                        // A stored manufacturer missing from the list, including an empty or null
                        // one, falls to position 0.
                        int pos = mListManufacturers.indexOf(mGun.getManufacturer());
                        mSpinManufacturer.setSelection(pos);
                    } else {
                        mSpinManufacturer.setSelection(0);
                    }

                    // The model is copied as stored; updateGunData refuses to save when it is
                    // empty.
                    mTextModel.setText(mGun.getModel());

                    // Attempt to find selection or default to unspecified
                    List<String> typeList = Arrays.asList(getResources().getStringArray(R.array.gun_type_array));
                    // The type list comes from the gun_type_array resource, which is taken to
                    // match the type spinner's items; an unknown type selects position 0.
                    if ((mGun.getClassType() != null) && !mGun.getClassType().isEmpty() &&
                            typeList.contains(mGun.getClassType())) {
                        // Position in the resource array is used directly as the spinner position.
                        int pos = typeList.indexOf(mGun.getClassType());
                        mSpinGunType.setSelection(pos);
                    } else {
                        mSpinGunType.setSelection(0);
                    }

                    // The class type must be non-null here, since a switch on a null String throws
                    // NullPointerException.
                    switch (mGun.getClassType()) {
                        // Combination uses the all-calibers list, shows the rifle/handgun radios
                        // and the second caliber and rifling, and builds a chamber list for each
                        // barrel from its gauge.
                        case "Combination":
                            // Adjust options applicable
                            mRadioRifle.setChecked(mGun.isLongGun());
                            mRadioRifle.setVisibility(View.VISIBLE);
                            mRadioHandgun.setChecked(!mGun.isLongGun());
                            mRadioHandgun.setVisibility(View.VISIBLE);
                            mListCalibers = mListCalibersAll;
                            mTitleCaliber2.setVisibility(View.VISIBLE);
                            mSpinCaliber2.setVisibility(View.VISIBLE);
                            mTitleRifling2.setVisibility(View.VISIBLE);
                            mTextRifling2.setVisibility(View.VISIBLE);
                            boolean bChamberVisible = true;
                            // Each gauge and ".410 Bore" has its own chamber array; any other
                            // caliber gets the generic chamber_array and that barrel's chamber and
                            // choke widgets are hidden.
                            switch (mGun.getCaliber()) {
                                case "10 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_10ga_array)));
                                    break;
                                case "12 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_12ga_array)));
                                    break;
                                case "16 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_16ga_array)));
                                    break;
                                case "20 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_20ga_array)));
                                    break;
                                case "24 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_24ga_array)));
                                    break;
                                case "28 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_28ga_array)));
                                    break;
                                case "32 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_32ga_array)));
                                    break;
                                case ".410 Bore":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                                    break;
                                default:
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                                    mTitleChamber.setVisibility(View.GONE);
                                    mSpinChamber.setVisibility(View.GONE);
                                    mTitleChoke.setVisibility(View.GONE);
                                    mSpinChoke.setVisibility(View.GONE);
                                    bChamberVisible = false;
                                    break;
                            }
                            // Only gauge calibers reach here with the flag still true, and they
                            // show chamber and choke for the primary barrel.
                            if (bChamberVisible) {
                                mTitleChamber.setVisibility(View.VISIBLE);
                                mSpinChamber.setVisibility(View.VISIBLE);
                                mTitleChoke.setVisibility(View.VISIBLE);
                                mSpinChoke.setVisibility(View.VISIBLE);
                            }
                            // The primary chamber adapter is rebuilt whatever the caliber, so the
                            // spinner never keeps a list from another gauge.
                            ArrayAdapter<String> chamberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mChamberSizeList);
                            chamberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinChamber.setAdapter(chamberAdapter);
                            //
                            boolean bChamber2Visible = true;
                            // Same gauge mapping for the second barrel, writing mChamberSizeList2
                            // and the second set of widgets.
                            switch (mGun.getCaliber2()) {
                                case "10 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_10ga_array)));
                                    break;
                                case "12 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_12ga_array)));
                                    break;
                                case "16 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_16ga_array)));
                                    break;
                                case "20 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_20ga_array)));
                                    break;
                                case "24 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_24ga_array)));
                                    break;
                                case "28 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_28ga_array)));
                                    break;
                                case "32 ga":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_32ga_array)));
                                    break;
                                case ".410 Bore":
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                                    break;
                                default:
                                    mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                                    mTitleChamber2.setVisibility(View.GONE);
                                    mSpinChamber2.setVisibility(View.GONE);
                                    mTitleChoke2.setVisibility(View.GONE);
                                    mSpinChoke2.setVisibility(View.GONE);
                                    bChamber2Visible = false;
                                    break;
                            }
                            if (bChamber2Visible) {
                                mTitleChamber2.setVisibility(View.VISIBLE);
                                mSpinChamber2.setVisibility(View.VISIBLE);
                                mTitleChoke2.setVisibility(View.VISIBLE);
                                mSpinChoke2.setVisibility(View.VISIBLE);
                            }
                            // Second barrel chamber adapter, built the same way as the primary
                            // one.
                            chamberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mChamberSizeList2);
                            chamberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinChamber2.setAdapter(chamberAdapter);
                            // Attempt to find selection or default to last option available
                            if (null != mGun.getChamberSize()) {
                                // Fallback order: the stored size, then the 2.75" option in the
                                // form ImageUtil.shellLengthToAscii returns, then the last item,
                                // and index 0 only when the list is empty.
                                int pos = mChamberSizeList.indexOf(mGun.getChamberSize());
                                if (0 <= pos) {
                                    mSpinChamber.setSelection(pos);
                                } else {
                                    // Option not present, attempt to convert between ASCII and length string
                                    String lenStr = ImageUtil.shellLengthToAscii(GunEditActivity.this, "2.75\"");
                                    if (0 <= (pos = mChamberSizeList.indexOf(lenStr))) {
                                        mSpinChamber.setSelection(pos);
                                    } else {
                                        // Couldn't find anything to select, set to last option available
                                        if (0 <= (pos = mChamberSizeList.size() - 1))
                                            mSpinChamber.setSelection(pos);
                                        else
                                            mSpinChamber.setSelection(0);
                                    }
                                }
                            }
                            // Same three-step fallback for the second barrel's chamber.
                            if (null != mGun.getChamberSize2()) {
                                int pos = mChamberSizeList2.indexOf(mGun.getChamberSize2());
                                if (0 <= pos) {
                                    mSpinChamber2.setSelection(pos);
                                } else {
                                    // Option not present, attempt to convert between ASCII and length string
                                    String lenStr = ImageUtil.shellLengthToAscii(GunEditActivity.this, "2.75\"");
                                    if (0 <= (pos = mChamberSizeList2.indexOf(lenStr))) {
                                        mSpinChamber2.setSelection(pos);
                                    } else {
                                        // Couldn't find anything to select, set to last option available
                                        if (0 <= (pos = mChamberSizeList2.size() - 1))
                                            mSpinChamber2.setSelection(pos);
                                        else
                                            mSpinChamber2.setSelection(0);
                                    }
                                }
                            }
                            break;
                        // Shotgun uses the shotgun caliber list and a gauge-specific chamber list,
                        // and removes "Muzzle-load" from mActionList before the action adapter is
                        // built.
                        case "Shotgun":
                            mListCalibers = mListCalibersShotgun;
                            switch (mGun.getCaliber()) {
                                case "10 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_10ga_array)));
                                    break;
                                case "12 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_12ga_array)));
                                    break;
                                case "16 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_16ga_array)));
                                    break;
                                case "20 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_20ga_array)));
                                    break;
                                case "24 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_24ga_array)));
                                    break;
                                case "28 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_28ga_array)));
                                    break;
                                case "32 ga":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_32ga_array)));
                                    break;
                                case ".410 Bore":
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                                    break;
                                default:
                                    mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                                    break;
                            }
                            // Unlike Combination, shotgun chamber and choke visibility is set
                            // later by the gun-type checks near the end of onStart.
                            chamberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mChamberSizeList);
                            chamberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinChamber.setAdapter(chamberAdapter);
                            // Removes the item from mActionList in place; the Shotgun branch of
                            // the type listener does the same and also removes "Full-auto".
                            mActionList.remove("Muzzle-load");
                            ArrayAdapter<String> actAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionList);
                            actAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinAction.setAdapter(actAdapter);

                            // Attempt to find selection or default to last option available
                            {
                                // Same fallback order as the Combination branch: stored size, then
                                // the 2.75" option, then the last item.
                                int pos = mChamberSizeList.indexOf(mGun.getChamberSize());
                                if (0 <= pos) {
                                    mSpinChamber.setSelection(pos);
                                } else {
                                    // Option not present, attempt to convert between ASCII and length string
                                    String lenStr = ImageUtil.shellLengthToAscii(GunEditActivity.this, "2.75\"");
                                    if (0 <= (pos = mChamberSizeList.indexOf(lenStr))) {
                                        mSpinChamber.setSelection(pos);
                                    } else {
                                        // Couldn't find anything to select, set to last option available
                                        if (0 <= (pos = mChamberSizeList.size() - 1))
                                            mSpinChamber.setSelection(pos);
                                        else
                                            mSpinChamber.setSelection(0);
                                    }
                                }
                            }
                            break;
                        // Handgun keeps the default action type list unless the action below is
                        // Cylinder or Muzzle-load.
                        case "Handgun":
                            mListCalibers = mListCalibersHandgun;
                            break;
                        // "Rifle" and "Takedown Rifle" share the rifle caliber list.
                        case "Rifle":
                        case "Takedown Rifle":
                            mListCalibers = mListCalibersRifle;
                            break;
                        // Any other type gets the all-calibers list.
                        default:
                            mListCalibers = mListCalibersAll;
                            break;
                    }

                    // One adapter instance serves both caliber spinners, so both show
                    // mListCalibers.
                    ArrayAdapter<String> calAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListCalibers);
                    calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinCaliber.setAdapter(calAdapter);
                    //
                    // Attempt to find selection or default to unspecified
                    if (mListCalibers.contains(mGun.getCaliber())) {
                        // A caliber missing from the list leaves the spinner on its current item
                        // instead of moving to 0.
                        int pos = mListCalibers.indexOf(mGun.getCaliber());
                        mSpinCaliber.setSelection(pos);
                    }

                    mSpinCaliber2.setAdapter(calAdapter);
                    // The second caliber uses the same list; for non-Combination guns its spinner
                    // is hidden anyway.
                    if (mListCalibers.contains(mGun.getCaliber2())) {
                        int pos = mListCalibers.indexOf(mGun.getCaliber2());
                        mSpinCaliber2.setSelection(pos);
                    }

                    // Attempt to find selection or default to unspecified
                    if (mActionList.contains(mGun.getAction())) {
                        // An action missing from the list, for example "Muzzle-load" after the
                        // Shotgun branch removed it, selects position 0.
                        int pos = mActionList.indexOf(mGun.getAction());
                        mSpinAction.setSelection(pos);
                    } else {
                        mSpinAction.setSelection(0);
                    }

                    // The action must be non-null, since equals is called on it. Cylinder and
                    // Muzzle-load swap in their own action type arrays and capacity titles; other
                    // actions keep the default list from onCreate.
                    if (mGun.getAction().equals("Cylinder")) {
                        mTitleMagCapacity.setText("Cylinder capacity:  ");
                        mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_cylinder_type_array)));
                    } else if (mGun.getAction().equals("Muzzle-load")) {
                        mTitleMagCapacity.setText("Shot capacity:  ");
                        mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_muzzle_load_type_array)));
                    }
                    // The action type adapter is rebuilt from whichever list was chosen above.
                    ArrayAdapter<String> trigAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
                    trigAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinActionType.setAdapter(trigAdapter);

                    // Attempt to find selection or default to unspecified
                    if ((mGun.getTrigger() != null) && !mGun.getTrigger().isEmpty() &&
                            (mActionTypeList.contains(mGun.getTrigger()))) {
                        // The stored trigger selects its position in that list; an empty or
                        // unknown value selects 0.
                        mSpinActionType.setSelection(mActionTypeList.indexOf(mGun.getTrigger()));
                    } else {
                        mSpinActionType.setSelection(0);
                    }

                    // Attempt to find selection using ASCII or default to unspecified
                    String lenStr = ImageUtil.shellLengthToAscii(mContext, mGun.getChamberSize());
                    if ((mGun.getChamberSize() != null) && !mGun.getChamberSize().isEmpty() &&
                            (mChamberSizeList.contains(lenStr))) {
                        mSpinChamber.setSelection(mChamberSizeList.indexOf(lenStr));
                    } else {
                        mSpinChamber.setSelection(0);
                    }
                    // Attempt to find selection using ASCII or default to unspecified
                    lenStr = ImageUtil.shellLengthToAscii(mContext, mGun.getChamberSize2());
                    // Same lookup for the second barrel, reading mChamberSizeList2.
                    if ((mGun.getChamberSize2() != null) && !mGun.getChamberSize2().isEmpty() &&
                            (mChamberSizeList2.contains(lenStr))) {
                        mSpinChamber2.setSelection(mChamberSizeList2.indexOf(lenStr));
                    } else {
                        mSpinChamber2.setSelection(0);
                    }

                    // Choke positions are indexes into the resource choke_array; an empty or
                    // unknown choke selects 0.
                    List<String> chokeList = Arrays.asList(getResources().getStringArray(R.array.choke_array));
                    if ((mGun.getChoke() != null) && !mGun.getChoke().isEmpty() &&
                            (chokeList.contains(mGun.getChoke()))) {
                        mSpinChoke.setSelection(chokeList.indexOf(mGun.getChoke()));
                    } else {
                        mSpinChoke.setSelection(0);
                    }
                    if ((mGun.getChoke2() != null) && !mGun.getChoke2().isEmpty() &&
                            (chokeList.contains(mGun.getChoke2()))) {
                        mSpinChoke2.setSelection(chokeList.indexOf(mGun.getChoke2()));
                    } else {
                        mSpinChoke2.setSelection(0);
                    }

                    // Muzzle-load guns use the barrel_muzzle_array items, and every other action
                    // the standard barrel_array.
                    String[] barrelArray;
                    if (mGun.getAction().equals("Muzzle-load"))
                        barrelArray = getResources().getStringArray(R.array.barrel_muzzle_array);
                    else
                        barrelArray = getResources().getStringArray(R.array.barrel_array);
                    final ArrayList<String> barrelList = new ArrayList<>(Arrays.asList(barrelArray));

                    // The barrel adapter is replaced here; the stored barrel then selects its
                    // position.
                    ArrayAdapter<String> barrelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, barrelList);
                    barrelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinBarrel.setAdapter(barrelAdapter);
                    // Attempt to find selection or default to unspecified
                    if ((mGun.getBarrel() != null) && !mGun.getBarrel().isEmpty() &&
                            (barrelList.contains(mGun.getBarrel()))) {
                        // An empty or unknown barrel selects position 0.
                        mSpinBarrel.setSelection(barrelList.indexOf(mGun.getBarrel()));
                    } else {
                        mSpinBarrel.setSelection(0);
                    }
                    //
                    List<String> barrelConfigList = Arrays.asList(getResources().getStringArray(R.array.barrel_config_array));
                    // Attempt to find selection or default to unspecified
                    if ((mGun.getConfig() != null) && !mGun.getConfig().isEmpty() &&
                            barrelConfigList.contains(mGun.getConfig())) {
                        // Barrel config positions are indexes into barrel_config_array; an empty
                        // or unknown value selects 0.
                        mSpinBarrelConfig.setSelection(barrelConfigList.indexOf(mGun.getConfig()));
                    } else {
                        mSpinBarrelConfig.setSelection(0);
                    }

                    // Barrel length is text, copied as stored.
                    mTextBarrelLen.setText(mGun.getBarrelLength());

                    // Weight is stored in total ounces.
                    int weight;
                    // Above 48 ounces the weight shows as pounds and ounces, so 70 gives 4 lb 6
                    // oz; 48 or less shows as ounces only, so 40 gives 40 oz with pounds blank; 0
                    // or less leaves both fields untouched.
                    if (0 < (weight = mGun.getWeight())) {
                        if (48 < weight) {
                            mTextWeightOz.setText(String.valueOf(weight % 16));
                            mTextWeightLbs.setText(String.valueOf(weight / 16));
                        } else {
                            mTextWeightOz.setText(String.valueOf(weight));
                            mTextWeightLbs.setText("");
                        }
                    }

                    // Zero or negative measurements show as an empty field rather than 0.0, and
                    // fillGun reads an empty field back as 0.
                    if (0 < mGun.getOverallLength())
                        mTextOverallLength.setText(String.valueOf(mGun.getOverallLength()));
                    else
                        mTextOverallLength.setText("");

                    if (0 < mGun.getWidth())
                        mTextWidth.setText(String.valueOf(mGun.getWidth()));
                    else
                        mTextWidth.setText("");

                    if (0 < mGun.getHeight())
                        mTextHeight.setText(String.valueOf(mGun.getHeight()));
                    else
                        mTextHeight.setText("");

                    // Zero rounds shows as an empty field in the same way.
                    if (mGun.getRoundsFired() > 0)
                        mTextRoundsFired.setText(String.valueOf(mGun.getRoundsFired()));
                    else
                        mTextRoundsFired.setText("");

                    mTextFinish.setText(mGun.getFinish());
                    mTextMagCount.setText(mGun.getMagCountTxt());
                    mTextMagCapacity.setText(mGun.getMagCapacity());
                    mTextRifling.setText(mGun.getRifling());
                    // The second rifling is only written when the gun has one, leaving the field
                    // untouched otherwise.
                    if (mGun.getRifling2() != null)
                        mTextRifling2.setText(mGun.getRifling2());
                    mRadioOwned.setChecked(!mGun.getWishlist());
                    mRadioWishlist.setChecked(mGun.getWishlist());
                    mTextSerialNum.setText(mGun.getSerialNum());
                    //
                    // We just want the date part
                    //
                    String t, s = mGun.getLastFired();
                    // Only the text before the first space is shown, so "<date> 14:30" shows just
                    // the date, and a value with no space shows whole. fillGun restores the stored
                    // time part when the date is left unchanged.
                    int idx = s.indexOf(' ');
                    t = (0 <= idx) ? s.substring(0, idx) : s;
                    mTextLastFired.setText(t);
                    //
                    s = mGun.getLastCleaned();
                    idx = s.indexOf(' ');
                    t = (0 <= idx) ? s.substring(0, idx) : s;
                    mTextLastCleaned.setText(t);
                    mTextManufactureDate.setText(mGun.getManufactureDate());
                    mTextPurchaseDate.setText(mGun.getPurchaseDate());
                    // Prices show with two decimals in US format, so 12.5 becomes "12.50"; zero or
                    // less shows empty.
                    if (0 < mGun.getPurchasePrice())
                        mTextPurchasePrice.setText(String.format(Locale.US, "%.2f", mGun.getPurchasePrice()));
                    else
                        mTextPurchasePrice.setText("");
                    mTextOpticsInfo.setText(mGun.getOptionInfo());
                    if (0 < mGun.getOpticsCost())
                        mTextOpticsCost.setText(String.format(Locale.US, "%.2f", mGun.getOpticsCost()));
                    else
                        mTextOpticsCost.setText("");
                    mTextExtraInfo.setText(mGun.getExtraInfo());
                    // The stored image is either a URI string or a file path; an empty value skips
                    // decoding and keeps the placeholder.
                    String filename = mGun.getImage();
                    if (!filename.isEmpty()) {
                        // Check if filename is a Uri or File
                        String separatorString = String.format("%c%c%c", File.pathSeparatorChar, File.separatorChar, File.separatorChar);
                        // Values containing "://" are decoded through the content resolver;
                        // anything else is read as a file path.
                        if (filename.contains(separatorString)) {
                            Uri uri = Uri.parse(filename);
                            // Decoded to the same two-thirds display target used for picked
                            // images.
                            bitmap = ImageUtil.decodeSampledBitmapFromStream(getContentResolver(), uri,
                                    ImageUtil.getMinDisplayDimension(this) * 2 / 3, ImageUtil.getMinDisplayDimension(this) * 2 / 3);
                        } else {
                            bitmap = ImageUtil.decodeSampledBitmapFromFile(filename,
                                    ImageUtil.getMinDisplayDimension(this) * 2 / 3, ImageUtil.getMinDisplayDimension(this) * 2 / 3);
                            // Strip path from file name
                            File file = new File(filename);
                            // A file kept in this gun's own image directory shows by leaf name
                            // only; fillGun and updateGunData turn the leaf back into a path or
                            // keep it as a leaf.
                            String path = file.getParent();
                            if ((path != null) && path.equals(GunDatabase.getImageDir(mContext, mDbId).getPath())) {
                                // Only display file leaf name
                                filename = file.getName();
                            }
                        }
                        // The URI string or the file name, shortened or not, goes into the image
                        // name field that fillGun later reads.
                        mTextImageUrl.setText(filename);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        // No usable bitmap from mBitmap or the stored image: the placeholder resource is shown
        // instead.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.gun_bg2);
            // An empty model means a fresh add form, so the image name field is cleared along with
            // showing the placeholder.
            if (mTextModel.getText().toString().isEmpty())
                mTextImageUrl.setText("");
        }
        // Check to see if a valid bitmap exists
        if ((bitmap != null) && !bitmap.isRecycled()) {
            // The view and mBitmap are given the same bitmap, so later replacement and recycling
            // act on what is shown.
            mImageGun.setImageBitmap(bitmap);
            mBitmap = bitmap;
        }
        //
        // Take care of wishlist only mode visuals
        //
        mWishListOnly = mRadioWishlist.isChecked();
        // Wishlist mode hides the ownership fields (serial, rounds, mag count, dates, prices,
        // optics cost); their values stay in the widgets and fillGun still reads them.
        if (mWishListOnly) {
            mTitleSerialNum.setVisibility(View.GONE);
            mTextSerialNum.setVisibility(View.GONE);
            mTitleRoundsFired.setVisibility(View.GONE);
            mTextRoundsFired.setVisibility(View.GONE);
            mTitleMagCount.setVisibility(View.GONE);
            mTextMagCount.setVisibility(View.GONE);
            mTitleLastFired.setVisibility(View.GONE);
            mTextLastFired.setVisibility(View.GONE);
            mTitleLastCleaned.setVisibility(View.GONE);
            mTextLastCleaned.setVisibility(View.GONE);
            mTitleManufactureDate.setVisibility(View.GONE);
            mTextManufactureDate.setVisibility(View.GONE);
            mTitlePurchaseDate.setVisibility(View.GONE);
            mTextPurchaseDate.setVisibility(View.GONE);
            mTitlePurchasePrice.setVisibility(View.GONE);
            mTextPurchasePrice.setVisibility(View.GONE);
            mTitleOpticsCost.setVisibility(View.GONE);
            mTextOpticsCost.setVisibility(View.GONE);
        } else {
            // Re-enable fields not applicable to wishlisted gun
            mTitleSerialNum.setVisibility(View.VISIBLE);
            mTextSerialNum.setVisibility(View.VISIBLE);
            mTitleRoundsFired.setVisibility(View.VISIBLE);
            mTextRoundsFired.setVisibility(View.VISIBLE);
            mTitleMagCount.setVisibility(View.VISIBLE);
            mTextMagCount.setVisibility(View.VISIBLE);
            mTitleLastFired.setVisibility(View.VISIBLE);
            mTextLastFired.setVisibility(View.VISIBLE);
            mTitleLastCleaned.setVisibility(View.VISIBLE);
            mTextLastCleaned.setVisibility(View.VISIBLE);
            mTitleManufactureDate.setVisibility(View.VISIBLE);
            mTextManufactureDate.setVisibility(View.VISIBLE);
            mTitlePurchaseDate.setVisibility(View.VISIBLE);
            mTextPurchaseDate.setVisibility(View.VISIBLE);
            mTitlePurchasePrice.setVisibility(View.VISIBLE);
            mTextPurchasePrice.setVisibility(View.VISIBLE);
            mTitleOpticsCost.setVisibility(View.VISIBLE);
            mTextOpticsCost.setVisibility(View.VISIBLE);
        }
        //
        // Adjust widget visibility based on specified gun type
        //
        if ((mSpinGunType.getSelectedItem().toString()).equals("Handgun")) {
            mTitleWidth.setVisibility(View.VISIBLE);
            mTextWidth.setVisibility(View.VISIBLE);
            mTitleHeight.setVisibility(View.VISIBLE);
            mTextHeight.setVisibility(View.VISIBLE);
        } else {
            mTitleWidth.setVisibility(View.GONE);
            mTextWidth.setVisibility(View.GONE);
            mTitleHeight.setVisibility(View.GONE);
            mTextHeight.setVisibility(View.GONE);
        }
        // Chamber and choke show only for "Shotgun"; for every other type, Combination included,
        // this hides them.
        if ((mSpinGunType.getSelectedItem().toString()).equals("Shotgun")) {
            mSpinChamber.setVisibility(View.VISIBLE);
            mTitleChamber.setVisibility(View.VISIBLE);
            mSpinChoke.setVisibility(View.VISIBLE);
            mTitleChoke.setVisibility(View.VISIBLE);
        } else {
            mSpinChamber.setVisibility(View.GONE);
            mTitleChamber.setVisibility(View.GONE);
            mSpinChoke.setVisibility(View.GONE);
            mTitleChoke.setVisibility(View.GONE);
        }
        // Breech-load shows the barrel spinner, plus the config spinner for "Double-barrel", and
        // hides action type; Semi-auto shows action type only for handguns; Cylinder shows action
        // type; Muzzle-load shows barrel; any other action hides all three.
        switch (mSpinAction.getSelectedItem().toString()) {
            case "Breech-load":
                mSpinBarrel.setVisibility(View.VISIBLE);
                mTitleBarrel.setVisibility(View.VISIBLE);
                if (mSpinBarrel.getSelectedItem().toString().equals("Double-barrel")) {
                    mSpinBarrelConfig.setVisibility(View.VISIBLE);
                    mTitleBarrelConfig.setVisibility(View.VISIBLE);
                } else {
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                }
                mSpinActionType.setVisibility(View.GONE);
                mTitleActionType.setVisibility(View.GONE);
                break;
            case "Semi-auto":
                if ((mSpinGunType.getSelectedItem().toString()).equals("Handgun")) {
                    mSpinActionType.setVisibility(View.VISIBLE);
                    mTitleActionType.setVisibility(View.VISIBLE);
                } else {
                    mSpinActionType.setVisibility(View.GONE);
                    mTitleActionType.setVisibility(View.GONE);
                }
                mSpinBarrel.setVisibility(View.GONE);
                mTitleBarrel.setVisibility(View.GONE);
                mSpinBarrelConfig.setVisibility(View.GONE);
                mTitleBarrelConfig.setVisibility(View.GONE);
                break;
            case "Cylinder":
                mSpinActionType.setVisibility(View.VISIBLE);
                mTitleActionType.setVisibility(View.VISIBLE);
                mSpinBarrel.setVisibility(View.GONE);
                mTitleBarrel.setVisibility(View.GONE);
                mSpinBarrelConfig.setVisibility(View.GONE);
                mTitleBarrelConfig.setVisibility(View.GONE);
                break;
            case "Muzzle-load":
                mSpinBarrel.setVisibility(View.VISIBLE);
                mTitleBarrel.setVisibility(View.VISIBLE);
                mSpinBarrelConfig.setVisibility(View.GONE);
                mTitleBarrelConfig.setVisibility(View.GONE);
                break;
            default:
                mSpinActionType.setVisibility(View.GONE);
                mTitleActionType.setVisibility(View.GONE);
                mSpinBarrel.setVisibility(View.GONE);
                mTitleBarrel.setVisibility(View.GONE);
                mSpinBarrelConfig.setVisibility(View.GONE);
                mTitleBarrelConfig.setVisibility(View.GONE);
                break;
        }
        // Seeds the values that a "Custom..." pick reverts to; with no selection the first item is
        // taken.
        if (mSpinManufacturer.getSelectedItem() != null)
            mCurrentManufacturer = mSpinManufacturer.getSelectedItem().toString();
        else
            mCurrentManufacturer = mSpinManufacturer.getItemAtPosition(0).toString();
        if (mSpinCaliber.getSelectedItem() != null)
            mCurrentCaliber = mSpinCaliber.getSelectedItem().toString();
        else
            mCurrentCaliber = mSpinCaliber.getItemAtPosition(0).toString();
        // Until changes occur, the "original" gun is retrieved in this way
        mActivityReady = false;
        // fillGun reads the widgets just set, so this baseline matches what is on screen now.
        mOrigGun = fillGun();
    }

    /**
     * The image view lets go of the bitmap while stopped, and onStart hands mBitmap back; the
     * database is closed here and reopened in onRestart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, String.format(Locale.US, "onStop"));
        // mBitmap itself is kept so onStart can reuse it.
        mImageGun.setImageBitmap(null);
        if (mGunDB != null) {
            mGunDB.close();
        }
    }

    /**
     * Shuts the pool down and recycles the bitmap once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        // The superclass runs first, then the pool and bitmap are released.
        super.onDestroy();
        Log.d(TAG, String.format(Locale.US, "onDestroy"));
        // Shutdown thread pool
        mExecutorService.shutdown();
        // shutdown lets queued tasks finish but accepts no new ones; the field is then nulled.
        mExecutorService = null;
        // Release memory by recycling the bitmap
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * Called for the first touch or key after onStart.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Create a clone of the fresh gun
        if (!mActivityReady) {
            // Taking the baseline again at the first interaction means changes the spinner
            // listeners make after onStart's snapshot count as unchanged, not as user edits.
            mOrigGun = fillGun();
            // Don't do this again
            mActivityReady = true;
        }
    }

    // Called by the EditSaveDialog through the EditSaveDialogListener interface
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User chose to discard the changes -- finish
        mImageUri = null;
        // The pending image Uri is dropped before finishing, so a discarded pick is not carried
        // into a later instance through the static field.
        finish();
    }

    /**
     * The form stays as it is and the back callback is still enabled, so the next back press asks
     * again.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User cancelled the dialog
    }

    /**
     * Builds the action bar menu and then decides whether the camera item is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gun_edit, menu);
        // Called on each menu creation, so the camera item reflects the current permission state.
        updateMenuItems(menu);
        return true;
    }

    /**
     * Home goes through the back dispatcher so the unsaved-changes check runs; the camera and
     * image items start capture or picking; save runs updateGunData and the image copy on the
     * pool. Returns true for every item handled here and the superclass result otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get selected item
        final int id = item.getItemId();

        // Process menu selection
        if (id == android.R.id.home) {
            // Same path as the system back button, including the save prompt.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.action_gun_camera) {
            // The application context is used to build the FileProvider Uri.
            final Context context = getApplicationContext();
            // Create image file in application side
            String imageUid = UUID.randomUUID().toString().replaceAll("-", "_");
            final File dir = this.getFilesDir();
            final File file = new File(dir, String.format(Locale.US, "%s.jpg", imageUid));
            // If the files directory is missing, nothing is launched and mImageUri is left as it
            // was.
            if (dir.exists()) {
                mImageGun.setImageBitmap(null);
                // The authority string must match the FileProvider declared for this app. The Uri
                // is stored in mImageUri before launch because the result callback only receives a
                // success flag.
                final Uri uri = mImageUri = FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", file);
                // Use external camera app to take a picture
                mTakePicture.launch(uri);
            }
        } else if (id == R.id.action_gun_image) {
            mImageGun.setImageBitmap(null);
            mGetImage.launch("image/*");
        } else if (id == R.id.action_gun_save) {
            // A save already running ignores this tap and reports the item as handled.
            if (mSaving) {
                return true;
            }
            // Set on the UI thread before the task starts; each return path in the task clears it
            // through runOnUiThread.
            mSaving = true;
            // Put action on threadPool
            mExecutorService.execute(new Runnable() {
                public void run() {
                    // Save the gun data first
                    long _id = updateGunData();
                    // Any id of 0 or more counts as saved. The image copy needs a positive id,
                    // because the image directory is chosen by that id; an id of 0 saves the gun
                    // without copying.
                    if (0 <= _id) {
                        // Successful gunsafe update
                        if (0 < _id) {
                            // Update image by _id if Uri is valid
                            if ((mImageUri != null) && !updateImage(mImageUri, _id)) {
                                // Update msg handler
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT updated!!!"));
                                // After a failed copy the task stops here with mImageUri still
                                // set, so the next save tries the copy again; the gun row has
                                // already been written.
                                runOnUiThread(() -> mSaving = false);
                                return;
                            }
                        }
                        // Image has been stored, clear the pending image Uri
                        mImageUri = null;
                        // Check if in edit mode
                        if (0 > mDbId) {
                            // Not in edit mode, so reinitialize in Add mode --
                            // The previous bitmap is released on the UI thread once the
                            // placeholder replaces it on the view.
                            final Bitmap oldBitmap = mBitmap;
                            // The placeholder is decoded on the worker; the view receives it
                            // inside the runnable below.
                            mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.gun_bg2);

                            // The reset form starts from the handgun caliber list.
                            mListCalibers = mListCalibersHandgun;
                            // The widgets are reset on the UI thread in the order listed; the
                            // setSelection calls can trigger the spinner listeners, which adjust
                            // lists and visibility again.
                            runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            // The caliber adapter is rebuilt around the handgun
                                            // list chosen above.
                                            ArrayAdapter<String> calAdapter = new ArrayAdapter<>(getApplicationContext(),
                                                    android.R.layout.simple_spinner_item, mListCalibers);
                                            calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            mSpinCaliber.setAdapter(calAdapter);

                                            // Rebuilt from resources, which undoes any "Full-auto"
                                            // or "Muzzle-load" insert or removal made by the type
                                            // listener.
                                            mActionList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_array)));
                                            ArrayAdapter<String> actAdapter = new ArrayAdapter<>(getApplicationContext(),
                                                    android.R.layout.simple_spinner_item, mActionList);
                                            actAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            mSpinAction.setAdapter(actAdapter);

                                            // The action type list goes back to the default array.
                                            mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_type_array)));
                                            ArrayAdapter<String> trigAdapter = new ArrayAdapter<>(getApplicationContext(),
                                                    android.R.layout.simple_spinner_item, mActionTypeList);
                                            trigAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            mSpinActionType.setAdapter(trigAdapter);

                                            // Radio defaults match those set in onCreate.
                                            mRadioRifle.setChecked(true);
                                            mRadioHandgun.setChecked(false);
                                            mSpinGunType.setSelection(0);
                                            mSpinManufacturer.setSelection(0);
                                            mTextModel.setText("");
                                            mSpinCaliber.setSelection(0);
                                            mSpinAction.setSelection(0);
                                            mSpinActionType.setSelection(0);
                                            mSpinChamber.setSelection(0);
                                            mSpinChoke.setSelection(0);
                                            mSpinBarrel.setSelection(0);
                                            mSpinBarrelConfig.setSelection(0);
                                            mTextBarrelLen.setText("");
                                            mTextRifling.setText("");
                                            mTextMagCapacity.setText("");
                                            mTextMagCount.setText("");
                                            mTextFinish.setText("");
                                            mTextWeightLbs.setText("");
                                            mTextWeightOz.setText("");
                                            mTextOverallLength.setText("");
                                            mTextWidth.setText("");
                                            mTextHeight.setText("");
                                            mTextSerialNum.setText("");
                                            mTextRoundsFired.setText("");
                                            mTextLastFired.setText("");
                                            mTextLastCleaned.setText("");
                                            mTextManufactureDate.setText("");
                                            mTextPurchaseDate.setText("");
                                            mTextPurchasePrice.setText("");
                                            mTextExtraInfo.setText("");
                                            mTextOpticsInfo.setText("");
                                            mTextOpticsCost.setText("");
                                            mTextImageUrl.setText("");
                                            // The placeholder is shown unless it was already
                                            // recycled, in which case the view is cleared.
                                            if ((mBitmap != null) && !mBitmap.isRecycled()) {
                                                mImageGun.setImageBitmap(mBitmap);
                                            } else {
                                                // Bitmap finished clean up
                                                mBitmap = null;
                                                mImageGun.setImageBitmap(null);
                                            }
                                            // The old bitmap is recycled only after the view has
                                            // switched and only when it is not the new mBitmap, so
                                            // the view never holds a recycled bitmap.
                                            if ((oldBitmap != null) && (oldBitmap != mBitmap)) {
                                                oldBitmap.recycle();
                                            }
                                            // Action and action type spinners are shown again,
                                            // since the Combination branch of the type listener
                                            // may have hidden them.
                                            mSpinAction.setVisibility(View.VISIBLE);
                                            mSpinActionType.setVisibility(View.VISIBLE);
                                        }
                                    });
                            // Notify the user that the gun was added
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(INFO_MSG, String.format(Locale.US, "%s %s Added!", mGun.getManufacturer(), mGun.getModel())));
                        } else {
                            // Close gun edit activity and return to original display
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(INFO_MSG, String.format(Locale.US, "%s %s Updated!", mGun.getManufacturer(), mGun.getModel())));
                            // In edit mode the "<manufacturer> <model> Updated!" toast is posted
                            // before finishing; mGun already holds the saved gun, so the names are
                            // the ones just stored.
                            finish();
                        }
                        // With mGun null, fillGun no longer restores stored time parts of the last
                        // fired and last cleaned dates.
                        mGun = null;
                        // Update the original gun for potential exit
                        runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        // Posted after the form reset, so in add mode the new
                                        // baseline is the cleared form.
                                        mOrigGun = fillGun();
                                    }
                                });
                    } // update gun data
                    else {
                        // Covers both a missing model and a failed database update; updateGunData
                        // already queued its own toast for the missing model.
                        mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Update failed!  Data not saved!!!"));
                    }
                    // Cleared on the UI thread after the form reset posted above.
                    runOnUiThread(() -> mSaving = false);
                }
            });
        } else {
            // Items not handled here go to the superclass, whose result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The camera item shows only when the CAMERA permission is already granted and the device
     * reports FEATURE_CAMERA; this method never requests the permission.
     */
    protected void updateMenuItems(Menu menu) {
        // Check for runtime permission of camera access
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Enable item if feature exists
            PackageManager packageManager = getPackageManager();
            // A granted permission on a device without a camera still hides the item.
            boolean cameraExists = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            menu.findItem(R.id.action_gun_camera).setVisible(cameraExists);
        } else {
            // Runtime permission not granted
            menu.findItem(R.id.action_gun_camera).setVisible(false);
        }
    }

    /**
     * Populates a gun instance from the edit view widgets.
     *
     * @return the data populated into a gun instance
     */
    Gun fillGun() {
        // Get weight values, add pounds to ounces and assign to primary
        int weight;
        // Pounds and ounces share one try, so a bad value in either sets the whole weight to 0.
        // For example 2 lb and 5 oz give 5 + 16 * 2 = 37 ounces, the inverse of the split onStart
        // shows.
        try {
            int ounces = 0;
            if (!this.mTextWeightOz.getText().toString().trim().isEmpty()) {
                ounces = Integer.parseInt(this.mTextWeightOz.getText().toString());
            }
            // Ounces alone form the weight when pounds is empty.
            weight = ounces;
            if (!this.mTextWeightLbs.getText().toString().trim().isEmpty()) {
                // Multiply pounds by 16 and add to weight
                weight += 16 * Integer.parseInt(this.mTextWeightLbs.getText().toString());
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            // A parse failure is only logged; the weight is saved as 0.
            weight = 0;
        }
        //
        float overallLength = 0.0f;
        // Each decimal field falls back to 0.0 when empty or unparsable, and a parse failure is
        // only logged.
        if (!this.mTextOverallLength.getText().toString().trim().isEmpty())
            try {
                overallLength = Float.parseFloat(this.mTextOverallLength.getText().toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        //
        float width = 0.0f;
        if (!this.mTextWidth.getText().toString().trim().isEmpty())
            try {
                width = Float.parseFloat(this.mTextWidth.getText().toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        //
        float height = 0.0f;
        if (!this.mTextHeight.getText().toString().trim().isEmpty())
            try {
                height = Float.parseFloat(this.mTextHeight.getText().toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        //
        float purchasePrice = 0.0f;
        if (!this.mTextPurchasePrice.getText().toString().trim().isEmpty())
            try {
                purchasePrice = Float.parseFloat(this.mTextPurchasePrice.getText().toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        //
        float opticsCost = 0.0f;
        // Optics cost counts only when optics info is filled in; a cost without info is saved as
        // 0.
        if (!this.mTextOpticsCost.getText().toString().trim().isEmpty()
                && !this.mTextOpticsInfo.getText().toString().trim().isEmpty())
            try {
                opticsCost = Float.parseFloat(this.mTextOpticsCost.getText().toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        //
        String fullName = this.mTextImageUrl.getText().toString().trim();
        // An empty image name stays empty and the gun gets no image.
        if (!fullName.isEmpty()) {
            // Text without "://" is treated as a file path, the same test onStart uses to choose
            // between URI and file.
            String separatorString = String.format("%c%c%c", File.pathSeparatorChar, File.separatorChar, File.separatorChar);
            // Stand alone filename contains neither path nor separator characters
            if (!fullName.contains(separatorString)) {
                File file = new File(fullName);
                if (file.getParent() == null) {
                    // A bare leaf name is placed back into this gun's image directory when a
                    // stored row is being edited, the reverse of what onStart does for display; in
                    // add mode the bare name stays as typed.
                    if (0 <= mDbId) {
                        File dir = GunDatabase.getImageDir(mContext, mDbId);
                        file = new File(dir, fullName);
                    }
                }
                // The path is taken as given; nothing checks that the file exists.
                fullName = file.getPath();
            }
        }
        //
        int roundsFired = 0;
        // Rounds fired are trimmed before parsing and fall back to 0 when empty or unparsable.
        if (!this.mTextRoundsFired.getText().toString().trim().isEmpty())
            try {
                roundsFired = Integer.parseInt(this.mTextRoundsFired.getText().toString().trim());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

        // First get the dates for last fired and last cleaned
        String lastFired, lastCleaned;
        // Prepare date only comparison
        int idx;
        // Dates are compared and stored as text.
        lastFired = this.mTextLastFired.getText().toString().trim();
        lastCleaned = this.mTextLastCleaned.getText().toString().trim();
        // If a field still shows the date part of the stored value, the full stored value is used
        // instead, so an untouched field keeps its time part and compares equal to the stored gun.
        if (mGun != null) {
            // Preserve time part by comparing date only
            String s = mGun.getLastFired();
            idx = s.indexOf(' ');
            // Same date-part test as onStart: the text before the first space, or the whole value
            // when there is none.
            if (lastFired.equals((0 <= idx) ? s.substring(0, idx) : s))
                lastFired = s;
            //
            s = mGun.getLastCleaned();
            idx = s.indexOf(' ');
            if (lastCleaned.equals((0 <= idx) ? s.substring(0, idx) : s))
                lastCleaned = s;
        }

        // Initially set gun to null
        Gun gun = null;
        // Process based upon current gun type selected
        switch (mSpinGunType.getSelectedItem().toString()) {
            // Each type case builds its own Gun subclass from the same widgets; fields every type
            // shares are added after the switch.
            case "Handgun":
                // Breech-load handguns use the constructor that also takes barrel and barrel
                // config.
                if (mSpinAction.getSelectedItem().toString().equals("Breech-load")) {
                    gun = new Handgun(this.mSpinManufacturer.getSelectedItem().toString(),
                            this.mTextModel.getText().toString().trim(),
                            this.mSpinCaliber.getSelectedItem().toString(),
                            this.mSpinAction.getSelectedItem().toString(),
                            this.mSpinActionType.getSelectedItem().toString(),
                            this.mSpinBarrel.getSelectedItem().toString(),
                            this.mSpinBarrelConfig.getSelectedItem().toString(),
                            this.mTextBarrelLen.getText().toString().trim(),
                            this.mTextMagCapacity.getText().toString().trim(),
                            this.mTextFinish.getText().toString().trim(),
                            weight, overallLength, width, height,
                            this.mTextSerialNum.getText().toString().trim(),
                            lastFired, lastCleaned,
                            this.mTextPurchaseDate.getText().toString().trim(),
                            this.mTextExtraInfo.getText().toString().trim(),
                            this.mTextOpticsInfo.getText().toString().trim(),
                            fullName);
                } else {
                    // Other actions leave out barrel and config; only Muzzle-load adds the barrel
                    // afterwards.
                    gun = new Handgun(this.mSpinManufacturer.getSelectedItem().toString(),
                            this.mTextModel.getText().toString().trim(),
                            this.mSpinCaliber.getSelectedItem().toString(),
                            this.mSpinAction.getSelectedItem().toString(),
                            this.mSpinActionType.getSelectedItem().toString(),
                            this.mTextBarrelLen.getText().toString().trim(),
                            this.mTextMagCapacity.getText().toString().trim(),
                            this.mTextFinish.getText().toString().trim(),
                            weight, overallLength, width, height,
                            this.mTextSerialNum.getText().toString().trim(),
                            lastFired, lastCleaned,
                            this.mTextPurchaseDate.getText().toString().trim(),
                            this.mTextExtraInfo.getText().toString().trim(),
                            this.mTextOpticsInfo.getText().toString().trim(),
                            fullName);
                    // Update muzzle-load if applicable
                    if (this.mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                        gun.setBarrel(this.mSpinBarrel.getSelectedItem().toString());
                    }
                }
                break;

            case "Shotgun":
                // Shotguns always take a chamber and a choke; the chamber is converted from the
                // spinner's ASCII form back to a shell length string by
                // ImageUtil.asciiToShellLength.
                if (mSpinAction.getSelectedItem().toString().equals("Breech-load")) {
                    gun = new Shotgun(this.mSpinManufacturer.getSelectedItem().toString(),
                            this.mTextModel.getText().toString().trim(),
                            this.mSpinCaliber.getSelectedItem().toString(),
                            this.mSpinAction.getSelectedItem().toString(),
                            ImageUtil.asciiToShellLength(mContext, mSpinChamber.getSelectedItem().toString()),
                            this.mSpinChoke.getSelectedItem().toString(),
                            this.mSpinBarrel.getSelectedItem().toString(),
                            this.mSpinBarrelConfig.getSelectedItem().toString(),
                            this.mTextBarrelLen.getText().toString().trim(),
                            this.mTextMagCapacity.getText().toString().trim(),
                            this.mTextFinish.getText().toString().trim(),
                            weight, overallLength, width, height,
                            this.mTextSerialNum.getText().toString().trim(),
                            lastFired, lastCleaned,
                            this.mTextPurchaseDate.getText().toString().trim(),
                            this.mTextExtraInfo.getText().toString().trim(),
                            this.mTextOpticsInfo.getText().toString().trim(),
                            fullName);
                } else {
                    // Non-breech shotguns omit barrel and config, as the handgun case does.
                    gun = new Shotgun(this.mSpinManufacturer.getSelectedItem().toString(),
                            this.mTextModel.getText().toString().trim(),
                            this.mSpinCaliber.getSelectedItem().toString(),
                            this.mSpinAction.getSelectedItem().toString(),
                            ImageUtil.asciiToShellLength(mContext, mSpinChamber.getSelectedItem().toString()),
                            this.mSpinChoke.getSelectedItem().toString(),
                            this.mTextBarrelLen.getText().toString().trim(),
                            this.mTextMagCapacity.getText().toString().trim(),
                            this.mTextFinish.getText().toString().trim(),
                            weight, overallLength, width, height,
                            this.mTextSerialNum.getText().toString().trim(),
                            lastFired, lastCleaned,
                            this.mTextPurchaseDate.getText().toString().trim(),
                            this.mTextExtraInfo.getText().toString().trim(),
                            this.mTextOpticsInfo.getText().toString().trim(),
                            fullName);
                    // Update muzzle-load if applicable
                    if (this.mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                        gun.setBarrel(this.mSpinBarrel.getSelectedItem().toString());
                    }
                }
                break;

            case "Rifle":
                // Rifles take no barrel config; only Muzzle-load sets the barrel type afterwards.
                gun = new Rifle(this.mSpinManufacturer.getSelectedItem().toString(),
                        this.mTextModel.getText().toString().trim(),
                        this.mSpinCaliber.getSelectedItem().toString(),
                        this.mSpinAction.getSelectedItem().toString(),
                        this.mSpinActionType.getSelectedItem().toString(),
                        this.mTextBarrelLen.getText().toString().trim(),
                        this.mTextMagCapacity.getText().toString().trim(),
                        this.mTextFinish.getText().toString().trim(),
                        weight, overallLength, width, height,
                        this.mTextSerialNum.getText().toString().trim(),
                        lastFired, lastCleaned,
                        this.mTextPurchaseDate.getText().toString().trim(),
                        this.mTextExtraInfo.getText().toString().trim(),
                        this.mTextOpticsInfo.getText().toString().trim(),
                        fullName);
                // Update muzzle-load if applicable
                if (this.mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                    gun.setBarrel(this.mSpinBarrel.getSelectedItem().toString());
                }
                break;

            case "Combination":
                // The second caliber's suffix picks the barrel kind: names ending in "ga" or
                // "Bore", such as "12 ga" or ".410 Bore", make a smooth-bore barrel with chamber
                // and choke, while a name such as ".308 Win" makes a rifled one.
                String caliber2 = this.mSpinCaliber2.getSelectedItem().toString();
                String choke2 = this.mSpinChoke2.getSelectedItem().toString();
                String rifling2 = this.mTextRifling2.getText().toString().trim();
                Combination combination;
                // The primary barrel goes through the constructor, with no action, action type or
                // magazine values; the second barrel is added below.
                gun = combination = new Combination(this.mSpinManufacturer.getSelectedItem().toString(),
                        this.mTextModel.getText().toString().trim(),
                        this.mSpinCaliber.getSelectedItem().toString(),
                        ImageUtil.asciiToShellLength(mContext, mSpinChamber.getSelectedItem().toString()),
                        this.mSpinChoke.getSelectedItem().toString(),
                        this.mTextBarrelLen.getText().toString().trim(),
                        this.mTextFinish.getText().toString().trim(),
                        weight, overallLength, width, height,
                        this.mTextSerialNum.getText().toString().trim(),
                        lastFired, lastCleaned,
                        this.mTextPurchaseDate.getText().toString().trim(),
                        this.mTextExtraInfo.getText().toString().trim(),
                        this.mTextOpticsInfo.getText().toString().trim(),
                        fullName);
                // Add 2nd barrel
                if (!caliber2.endsWith("ga") && !caliber2.endsWith("Bore")) {
                    // Rifle caliber
                    combination.addRifleBarrel(caliber2, rifling2);
                } else {
                    // Smooth-bore caliber
                    combination.addSmoothBoreBarrel(caliber2, ImageUtil.asciiToShellLength(mContext, mSpinChamber2.getSelectedItem().toString()),
                            choke2, rifling2);
                }
                break;

            case "Takedown Rifle":
                // Takedown rifles take the same arguments as Rifle.
                gun = new Takedown(this.mSpinManufacturer.getSelectedItem().toString(),
                        this.mTextModel.getText().toString().trim(),
                        this.mSpinCaliber.getSelectedItem().toString(),
                        this.mSpinAction.getSelectedItem().toString(),
                        this.mSpinActionType.getSelectedItem().toString(),
                        this.mTextBarrelLen.getText().toString().trim(),
                        this.mTextMagCapacity.getText().toString().trim(),
                        this.mTextFinish.getText().toString().trim(),
                        weight, overallLength, width, height,
                        this.mTextSerialNum.getText().toString().trim(),
                        lastFired, lastCleaned,
                        this.mTextPurchaseDate.getText().toString().trim(),
                        this.mTextExtraInfo.getText().toString().trim(),
                        this.mTextOpticsInfo.getText().toString().trim(),
                        fullName);
                // Update muzzle-load if applicable
                if (this.mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                    gun.setBarrel(this.mSpinBarrel.getSelectedItem().toString());
                }
                break;
        }
        // As long as gun is not null, load common fields
        if (gun != null) {
            // Fields every type shares are set after construction and override constructor
            // defaults.
            gun.setWishlist(mRadioWishlist.isChecked());
            // The Rifle radio sets the long-gun flag even for types that hide the radios.
            gun.setIsLongGun(mRadioRifle.isChecked());
            gun.setRifling(this.mTextRifling.getText().toString().trim());
            gun.setRoundsFired(roundsFired);
            gun.setMagCountTxt(this.mTextMagCount.getText().toString().trim());
            gun.setManufactureDate(this.mTextManufactureDate.getText().toString().trim());
            gun.setPurchasePrice(purchasePrice);
            gun.setOpticsCost(opticsCost);
            // Adjust existing trigger if widget not visible
            if (mSpinActionType.getVisibility() != View.VISIBLE)
                gun.setTrigger("");
        }
        // Null when the selected type matches no case; the back handler treats null as unchanged
        // and lets the screen close.
        return gun;
    }

    /**
     * Saves the gun shown on the edit pane into the Gunsafe database.
     *
     * @return the row id returned by the database update, or -1 if nothing was saved
     */
    long updateGunData () {
        // Fill a gun with just the data that's shown on the edit pane
        Gun newGun = fillGun();
        // Store the values for easier readability below
        String gunMfg = newGun.getManufacturer();
        // Called from the save task on a pool thread. It builds the gun from the widgets with
        // fillGun, maps it to gun table columns and writes it with UpdateGun under mDbId. The
        // model is the only required field.
        String gunModel = newGun.getModel();
        String gunType = newGun.getClassType();
        String gunAction = newGun.getAction();
        String gunTrigger = newGun.getTrigger();
        String gunChamberSize = newGun.getChamberSize();
        String gunChoke = newGun.getChoke();
        String gunBarrel = newGun.getBarrel();
        String gunConfig = newGun.getConfig();
        String gunImage = newGun.getImage();
        float gunLength = newGun.getOverallLength();
        float gunWidth = newGun.getWidth();
        float gunHeight = newGun.getHeight();
        float gunCost = newGun.getPurchasePrice();
        float gunOpticsCost = newGun.getOpticsCost();
        int gunWeight = newGun.getWeight();
        int gunRoundsFired = newGun.getRoundsFired();

        // Check if we have adequate info to make an entry into the gun database
        long gunId;
        // Without a model, an error toast is queued and -1 is returned, which the save task
        // reports as a failed update.
        if (!gunModel.isEmpty()) {
            // Minimum save requirement satisfied
            // If existing wishlisted gun is converted to owned, reset the rounds fired value
            if ((mGun != null) && mGun.getWishlist() && !newGun.getWishlist()) {
                // Set rounds fired to zero
                gunRoundsFired = 0;
            }
            // Assign new values to the gun entries in the dataset
            ContentValues gunValues = new ContentValues();
            // Numbers are stored as they are, so weight is total ounces, and true/false values are
            // stored as 1 or 0.
            gunValues.put("type", gunType);
            gunValues.put("wishlist", newGun.getWishlist() ? 1 : 0);
            gunValues.put("manufacturer", gunMfg);
            gunValues.put("model", gunModel);
            gunValues.put("comboType", newGun.isLongGun() ? 1 : 0);
            gunValues.put("caliber", newGun.getCaliber());
            gunValues.put("gunAction", gunAction);
            gunValues.put("gunTrigger", gunTrigger);
            gunValues.put("chamber", gunChamberSize);
            gunValues.put("choke", gunChoke);
            gunValues.put("barrel", gunBarrel);
            gunValues.put("config", gunConfig);
            gunValues.put("twistRate", newGun.getRifling());
            gunValues.put("barrelLength", newGun.getBarrelLength());
            gunValues.put("magCapacity", newGun.getMagCapacity());
            gunValues.put("finish", newGun.getFinish());
            gunValues.put("weight", gunWeight);
            gunValues.put("overallLength", gunLength);
            gunValues.put("width", gunWidth);
            gunValues.put("height", gunHeight);
            gunValues.put("serialNum", newGun.getSerialNum());
            gunValues.put("lastFired", newGun.getLastFired());
            gunValues.put("lastCleaned", newGun.getLastCleaned());
            gunValues.put("purchasePrice", gunCost);
            gunValues.put("purchaseDate", newGun.getPurchaseDate());
            gunValues.put("manufactureDate", newGun.getManufactureDate());
            gunValues.put("extraInfo", newGun.getExtraInfo());
            gunValues.put("optionInfo", newGun.getOptionInfo());
            gunValues.put("opticsCost", gunOpticsCost);
            gunValues.put("roundsFired", gunRoundsFired);
            // imageUri is always written empty; the image reference goes into the "image" column
            // set below.
            gunValues.put("imageUri", "");
            gunValues.put("magCount", newGun.getMagCount());
            gunValues.put("magCountTxt", newGun.getMagCountTxt());
            // Possible 2nd caliber and/or chamber size and/or rifling components
            if (gunType.equals("Combination") && (newGun.getCaliber2() != null)) {
                // The second-barrel columns are filled only for a Combination gun with a second
                // caliber.
                gunValues.put("caliber2", newGun.getCaliber2());
                gunValues.put("chamber2", newGun.getChamberSize2());
                gunValues.put("choke2", newGun.getChoke2());
                gunValues.put("twistRate2", newGun.getRifling2());
            } else {
                // Every other row gets empty strings, clearing any second-barrel values stored
                // earlier.
                gunValues.put("caliber2", "");
                gunValues.put("chamber2", "");
                gunValues.put("choke2", "");
                gunValues.put("twistRate2", "");
            }
            // See if image needs to be traversed
            if (!gunImage.isEmpty()) {
                // Check if full path image or just name, and adjust accordingly
                String separatorString = String.format("%c%c%c", File.pathSeparatorChar, File.separatorChar, File.separatorChar);
                // Stand alone filename contains neither path nor separator characters
                if (!gunImage.contains(separatorString)) {
                    File file = new File(gunImage);
                    String path = file.getParent();
                    // Only the leaf name is stored when the file's parent directory is a prefix of
                    // this gun's image directory path, for example parent "/files/images" and
                    // image directory "/files/images/7".
                    if ((path != null) && (0 <= mDbId) && GunDatabase.getImageDir(mContext, mDbId).getPath().startsWith(path)) {
                        gunImage = file.getName();
                    }
                }
            }
            // Either the leaf name, a full path or a URI string reaches the column.
            gunValues.put("image", gunImage);
            // Update gunsafe database
            gunId = mGunDB.UpdateGun(gunValues, mDbId);
            // A successful write replaces mGun, so the toast and the time-part logic in fillGun
            // use the saved values.
            if (0 <= gunId) {
                // Valid gun updated, so mGun must point to that gun
                mGun = newGun;
            }
        } else {
            // Calling main activity will handle the return code appropriately
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "No Model specified!!!"));
            // -1 is the same failure value the save task checks for.
            gunId = -1;
        }
        // The id comes straight from UpdateGun.
        return gunId;
    }

    /**
     * Copies the picked or captured image into the gun's image directory under its provider
     * display name and returns true only when the whole stream was written. It runs on the save
     * task's pool thread after the row is stored, because the directory is chosen by the row id.
     */
    public boolean updateImage(Uri uri, long _id) {
        // Stays false for a null Uri, a missing directory, an unreadable stream, a stream that is
        // not a file stream, an unusable name or a short copy.
        boolean result = false;
        // User selected a picture
        if (uri != null) {
            // Do input operation
            File dir = GunDatabase.getImageDir(mContext, _id);
            // The destination file is only created once a usable name is known.
            File file = null;
            // The directory is created when missing; if that fails nothing is copied.
            boolean exist = dir.exists();
            // mkdirs runs only when the directory is absent.
            if (exist || dir.mkdirs()) {
                // Generate input and output channels
                ContentResolver cr = mContext.getContentResolver();
                // openInputStream failures are logged and leave the stream null, which skips the
                // copy.
                InputStream is = null;
                // The Uri may point at a gallery item or the FileProvider capture file.
                try {
                    is = cr.openInputStream(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only an opened stream is processed and closed.
                if (is != null) {
                    // A FileChannel is needed because the copy goes channel to channel.
                    FileChannel inCh = null;
                    // Only providers that return a FileInputStream are copied; any other stream is
                    // closed and false is returned.
                    if (is instanceof FileInputStream) {
                        // Get channel out of valid file stream
                        inCh = ((FileInputStream) is).getChannel();
                        // Without a channel nothing is copied.
                        if (inCh != null) {
                            // Query file name
                            String filename = null;
                            // The display name query is wrapped in a try so a provider error only
                            // skips the copy.
                            try {
                                // Same "_display_name" lookup the pick callbacks use.
                                Cursor cursor = cr.query(uri, null, null, null, null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                                    }
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only the leaf name of the provided file name is used within the image directory
                            if ((null != filename) && !filename.isEmpty()) {
                                // For example "camera/IMG_1.jpg" becomes "IMG_1.jpg".
                                filename = new File(filename).getName();
                            }
                            // Write to file
                            if ((null != filename) && !filename.isEmpty()
                                    && !filename.equals(".") && !filename.equals("..")) {
                                // "." and ".." are refused because, as leaf names, they would name
                                // the directory itself or its parent.
                                file = new File(dir, filename);
                                // An older file of the same name is deleted so the copy replaces
                                // it.
                                if (file.exists()) {
                                    // Delete an existing image
                                    file.delete();
                                }
                                // Kept outside the try so it can be closed even when the transfer
                                // throws.
                                FileChannel outCh = null;
                                try {
                                    // Opening the output stream creates the file in the image
                                    // directory.
                                    outCh = new FileOutputStream(file).getChannel();
                                    // transferFrom may copy fewer bytes than asked for, so success
                                    // needs the count to match inCh.size(), for example 250000 of
                                    // 250000.
                                    if (outCh.transferFrom(inCh, 0, inCh.size()) == inCh.size()) {
                                        // A short copy leaves result false and the partial file in
                                        // place.
                                        result = true;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The output channel is closed whether the transfer succeeded or
                                // not.
                                if (outCh != null) {
                                    try {
                                        outCh.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Close inCh
                            try {
                                // The input channel is closed once a name was tried, whether or
                                // not a copy happened.
                                inCh.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Close is
                    try {
                        // The stream is closed on every path where it was opened, including
                        // non-file streams.
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The save task treats false as an image failure and keeps mImageUri pending.
        return result;
    }

    /**
     * Handles the radio buttons, the image and the four calendar buttons by view id; each radio
     * pair is kept exclusive by checking and unchecking both buttons.
     */
    @Override
    public void onClick(View view) {
        // The view id selects the branch; clicks from views without a branch do nothing.
        int viewId = view.getId();
        // The rifle/handgun pair only matters for Combination guns, where it sets the long-gun
        // flag in fillGun.
        if (viewId == R.id.radioRifle) {
            mRadioRifle.setChecked(true);
            mRadioHandgun.setChecked(false);
        } else if (viewId == R.id.radioHandgun) {
            mRadioHandgun.setChecked(true);
            mRadioRifle.setChecked(false);
        } else if (viewId == R.id.radioOwned) {
            // Clear out fields that need to be populated after purchase
            if (mRadioWishlist.isChecked()) {
                // These fields are cleared only when switching from Wishlist, so tapping an
                // already selected Owned keeps the data.
                mTextLastCleaned.setText("");
                mTextLastFired.setText("");
                mTextRoundsFired.setText("");
            }
            // Owned shows the ownership and mag count fields again.
            mWishListOnly = false;
            mRadioOwned.setChecked(true);
            mRadioWishlist.setChecked(false);
            // Re-establish gun ownership fields
            mTitleSerialNum.setVisibility(View.VISIBLE);
            mTextSerialNum.setVisibility(View.VISIBLE);
            mTitleLastFired.setVisibility(View.VISIBLE);
            mTextLastFired.setVisibility(View.VISIBLE);
            mTitleLastCleaned.setVisibility(View.VISIBLE);
            mTextLastCleaned.setVisibility(View.VISIBLE);
            mTitleManufactureDate.setVisibility(View.VISIBLE);
            mTextManufactureDate.setVisibility(View.VISIBLE);
            mTitlePurchaseDate.setVisibility(View.VISIBLE);
            mTextPurchaseDate.setVisibility(View.VISIBLE);
            mTitlePurchasePrice.setVisibility(View.VISIBLE);
            mTextPurchasePrice.setVisibility(View.VISIBLE);
            mTitleOpticsCost.setVisibility(View.VISIBLE);
            mTextOpticsCost.setVisibility(View.VISIBLE);
            // Re-establish gun Safe Queen fields
            mTitleMagCount.setVisibility(View.VISIBLE);
            mTextMagCount.setVisibility(View.VISIBLE);
        } else if (viewId == R.id.radioWishList) {
            // Wishlist hides the ownership and mag count fields; rounds fired stays visible here,
            // unlike in onStart.
            mWishListOnly = true;
            mRadioOwned.setChecked(false);
            mRadioWishlist.setChecked(true);
            // Eliminate gun ownership fields
            mTitleSerialNum.setVisibility(View.GONE);
            mTextSerialNum.setVisibility(View.GONE);
            mTitleLastFired.setVisibility(View.GONE);
            mTextLastFired.setVisibility(View.GONE);
            mTitleLastCleaned.setVisibility(View.GONE);
            mTextLastCleaned.setVisibility(View.GONE);
            mTitleManufactureDate.setVisibility(View.GONE);
            mTextManufactureDate.setVisibility(View.GONE);
            mTitlePurchaseDate.setVisibility(View.GONE);
            mTextPurchaseDate.setVisibility(View.GONE);
            mTitlePurchasePrice.setVisibility(View.GONE);
            mTextPurchasePrice.setVisibility(View.GONE);
            mTitleOpticsCost.setVisibility(View.GONE);
            mTextOpticsCost.setVisibility(View.GONE);
            // Eliminate Safe Queen fields
            mTitleMagCount.setVisibility(View.GONE);
            mTextMagCount.setVisibility(View.GONE);
        } else if (viewId == R.id.editImage) {
            // Same action as the gallery menu item: the view is cleared and GetContent is
            // launched.
            mImageGun.setImageBitmap(null);
            mGetImage.launch("image/*");
        } else if (viewId == R.id.calLastFired) {
            // Each calendar button seeds the picker from its field when the field is not empty:
            // the text is parsed by Database.strToDate, and today is used if parsing fails. An
            // empty field leaves the picker at its own default.
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            String date = mTextLastFired.getText().toString().trim();
            datePickerFragment.setListener(this);
            if (!date.isEmpty()) {
                Date d = Database.strToDate(date);
                // A parse failure does not stop the picker; it just opens on today's date.
                if (null == d) d = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                // Calendar.MONTH is zero-based, matching what dateSet later shifts by one.
                datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            // The show tag is the string dateSet switches on to pick the last fired field.
            datePickerFragment.show(getSupportFragmentManager(), "LastFiredDate");
        } else if (viewId == R.id.calLastCleaned) {
            // Same flow for the last cleaned field, shown under the "LastCleanedDate" tag.
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            String date = mTextLastCleaned.getText().toString().trim();
            datePickerFragment.setListener(this);
            if (!date.isEmpty()) {
                Date d = Database.strToDate(date);
                if (null == d) d = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            datePickerFragment.show(getSupportFragmentManager(), "LastCleanedDate");
        } else if (viewId == R.id.calPurchaseDate) {
            // Same flow for the purchase date field, shown under the "PurchaseDate" tag.
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            String date = mTextPurchaseDate.getText().toString().trim();
            datePickerFragment.setListener(this);
            if (!date.isEmpty()) {
                Date d = Database.strToDate(date);
                if (null == d) d = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            datePickerFragment.show(getSupportFragmentManager(), "PurchaseDate");
        } else if (viewId == R.id.calManufactureDate) {
            // Same flow for the manufacture date field, shown under the "ManufactureDate" tag.
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            String date = mTextManufactureDate.getText().toString().trim();
            datePickerFragment.setListener(this);
            if (!date.isEmpty()) {
                Date d = Database.strToDate(date);
                if (null == d) d = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            // The tag matches the "ManufactureDate" case in dateSet.
            datePickerFragment.show(getSupportFragmentManager(), "ManufactureDate");
        }
    }

    /**
     * Receives the name entered in EditNameDialogFragment and adds it as a custom manufacturer or
     * caliber, chosen by the prompt text. handgun and rifle are the flags the dialog was opened
     * with.
     */
    @Override
    public void onFinishEditDialog(String prompt, String oldText, String inputText, Boolean handgun, Boolean rifle) {
        // The entered name arrives in the second name field
        String itemName = null;
        // The entered name arrives in inputText. Null or blank input is ignored, and surrounding
        // spaces are removed before the name is compared or stored.
        if ((null != inputText) && !inputText.trim().isEmpty()) {
            // Surrounding spaces are dropped, so "  Foo  " is compared and stored as "Foo".
            itemName = inputText.trim();
        }
        // Blank input leaves every list and spinner untouched.
        if (null != itemName) {
            // The manufacturer prompt built in onItemSelected contains prompt_custom_manufacturer,
            // so this test picks it out.
            if (prompt.contains(getString(R.string.prompt_custom_manufacturer))) {
                // A name already in the list is neither stored again nor selected.
                if (!mListManufacturers.contains(itemName)) {
                    // Do an update operation
                    ContentValues cv = new ContentValues();
                    ManufacturerDatabase mdb = new ManufacturerDatabase(this);
                    cv.put("name", itemName);
                    // -1 is passed as the row id, the same value UpdateGun receives in add mode.
                    mdb.UpdateCustom(cv, -1L);
                    mdb.close();
                    // Have the array list but not the list adapter, so find position and insert text
                    mListManufacturers.add(mListManufacturers.size() - 1, itemName);
                    // Create new mfgr adapter and set it on mfgr spinner
                    ArrayAdapter<String> mfgrAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListManufacturers);
                    // A new adapter is needed because the old one does not learn of the list
                    // insert.
                    mfgrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinManufacturer.setAdapter(mfgrAdapter);
                    // The new name becomes the selection, which also records it as
                    // mCurrentManufacturer through onItemSelected.
                    mSpinManufacturer.setSelection(mListManufacturers.indexOf(itemName));
                }
            } else if (prompt.contains(getString(R.string.prompt_custom_caliber))) {
                // Make sure that the caliber has the correct form
                String name = itemName.replaceFirst(Pattern.compile("^\\s*\\.\\s+").toString(), ".");
                // Track whether the handgun or rifle list gained the name, which decides whether
                // it is stored.
                boolean handgunUpdated = false;
                boolean rifleUpdated = false;
                // handgun and rifle are the flags from the dialog; each one adds the name
                // to its list ahead of "Custom...".
                if (handgun && !mListCalibersHandgun.contains(name)) {
                    // Have the array list but not the list adapter, so find position and insert text
                    mListCalibersHandgun.add(mListCalibersHandgun.size() - 1, name);
                    // The name goes in at size() - 1, keeping "Custom..." last; the list is not
                    // re-sorted.
                    handgunUpdated = true;
                }
                if (rifle && !mListCalibersRifle.contains(name)) {
                    // Have the array list but not the list adapter, so find position and insert text
                    mListCalibersRifle.add(mListCalibersRifle.size() - 1, name);
                    // Same insert for the rifle list.
                    rifleUpdated = true;
                }
                boolean saveCustom = true;
                // The name is stored when it is new to the all list, or when it joined the handgun
                // or rifle list; for example an existing rifle caliber newly flagged for handguns
                // is stored again with the dialog's flags.
                if (!mListCalibersAll.contains(name)) {
                    // Have the array list but not the list adapter, so find position and insert text
                    mListCalibersAll.add(mListCalibersAll.size() - 1, name);
                } else if (!handgunUpdated && !rifleUpdated) {
                    // No caliber list changed, so nothing to store
                    saveCustom = false;
                }
                // Stored with whichever flags the dialog passed, even if one of them added nothing
                // new.
                if (saveCustom) {
                    // Do an update operation
                    ContentValues cv = new ContentValues();
                    CaliberDatabase cdb = new CaliberDatabase(this);
                    cv.put("name", name);
                    cv.put("handgun", handgun);
                    cv.put("rifle", rifle);
                    // Shotgun is always false, matching that custom calibers never join the
                    // shotgun list.
                    cv.put("shotgun", false);
                    // Same -1 row id as the manufacturer store.
                    cdb.UpdateCustom(cv, -1L);
                    cdb.close();
                }
                // Update the caliber spinners with the current caliber list
                ArrayAdapter<String> calAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListCalibers);
                calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Rebuilt from mListCalibers, which is one of the lists changed above, so the new
                // name appears only if it went into the list for the current type or mListCalibers
                // is the all list.
                mSpinCaliber.setAdapter(calAdapter);
                mSpinCaliber2.setAdapter(calAdapter);
                // Select the appropriate value
                if (mListCalibers.contains(name)) {
                    // When the name is in the current list, the spinner chosen by mCaliberIdx
                    // selects it.
                    int idx = mListCalibers.indexOf(name);
                    // mCaliberIdx 2 means the second caliber spinner opened the dialog.
                    if (2 == mCaliberIdx) {
                        // Assume Secondary/custom calibers
                        if ((0 <= idx) && (idx < mListCalibers.size()))
                            mSpinCaliber2.setSelection(idx);
                        else
                            mSpinCaliber2.setSelection(0);
                    } else {
                        // Assume primary caliber
                        if ((0 <= idx) && (idx < mListCalibers.size()))
                            mSpinCaliber.setSelection(idx);
                        else
                            mSpinCaliber.setSelection(0);
                    }
                } else {
                    // New caliber not in the current list, restore the previous selection
                    if (2 == mCaliberIdx) {
                        // Assume Secondary/custom calibers
                        int idx = mListCalibers.indexOf(mCurrentCaliber2);
                        // Otherwise that spinner goes back to its last real caliber, for example
                        // when a rifle-only name is added while the handgun list is shown.
                        if ((0 <= idx) && (idx < mListCalibers.size()))
                            mSpinCaliber2.setSelection(idx);
                        else
                            mSpinCaliber2.setSelection(0);
                    } else {
                        // Assume primary caliber
                        int idx = mListCalibers.indexOf(mCurrentCaliber);
                        if ((0 <= idx) && (idx < mListCalibers.size()))
                            mSpinCaliber.setSelection(idx);
                        else
                            mSpinCaliber.setSelection(0);
                    }
                }
            }
        }
    }

    /**
     * Convenience method for adding fragment.
     */
    private void showEditDialog (String prompt, Boolean isHandgun, Boolean isRifle) {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = getSupportFragmentManager();
        // The prompt and flags are handed to the fragment, which returns them with the entered
        // name through onFinishEditDialog.
        EditNameDialogFragment editNameDialogFragment = EditNameDialogFragment.newInstance(prompt, isHandgun, isRifle);
        // The tag only names the fragment in the fragment manager.
        editNameDialogFragment.show(fm, "fragment_edit_name");
    }

    /**
     * Dispatches on the spinner's view id. Picking "Custom..." puts that spinner back on its last
     * real value and opens the name dialog; any other pick records the value and rebuilds the
     * lists and visibility that depend on it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String prompt;
        String str;
        // Only six spinners register this listener, so only these ids reach here.
        int parentId = parent.getId();
        if (parentId == R.id.manufacturer_spinner) {
            // The picked text is compared with the "Custom..." sentinel.
            str = parent.getItemAtPosition(pos).toString();
            // Show custom manufacturer name window
            if (str.equals("Custom...")) {
                // Return back to previous selection
                int idx = mListManufacturers.indexOf(mCurrentManufacturer);
                // The spinner returns to the last real manufacturer first, so "Custom..." is not
                // left selected while the dialog is open; a name no longer in the list falls to 0.
                if ((0 <= idx) && (idx < mListManufacturers.size()))
                    mSpinManufacturer.setSelection(idx);
                else
                    mSpinManufacturer.setSelection(0);
                // Show manufacturer dialog
                prompt = String.format(Locale.US, "%s %s", getString(R.string.prompt_firearm), getString(R.string.prompt_custom_manufacturer));
                // Manufacturer names carry no handgun or rifle flag.
                showEditDialog(prompt, false, false);
            } else {
                // Everything ok with selection.
                mCurrentManufacturer = parent.getItemAtPosition(pos).toString();
            }
        } else if (parentId == R.id.caliber_spinner) {
            // Same "Custom..." handling for the primary caliber.
            str = parent.getItemAtPosition(pos).toString();
            // Show custom caliber name window
            if (str.equals("Custom...")) {
                // Return back to previous selection
                int idx = mListCalibers.indexOf(mCurrentCaliber);
                // Marks the primary spinner as the one the dialog's result should select.
                mCaliberIdx = 1;
                if ((0 <= idx) && (idx < mListCalibers.size()))
                    mSpinCaliber.setSelection(idx);
                else
                    mSpinCaliber.setSelection(0);
                // Show caliber dialog
                Boolean bHandgun = mSpinGunType.getSelectedItem().toString().equals("Handgun");
                // The handgun flag is set only for the Handgun type and the rifle flag only for
                // Rifle; Takedown Rifle, Shotgun and Combination send both false.
                Boolean bRifle = mSpinGunType.getSelectedItem().toString().equals("Rifle");
                prompt = getString(R.string.prompt_custom_caliber);
                showEditDialog(prompt, bHandgun, bRifle);
            } else {
                // Everything ok with selection.
                mCurrentCaliber = parent.getItemAtPosition(pos).toString();
                // Adjust chamber list as appropriate based on caliber selection
                if (mSpinGunType.getSelectedItem().toString().equals("Shotgun")
                    || mSpinGunType.getSelectedItem().toString().equals("Combination")) {
                    // Save current chamber selection
                    String oldChamberSize = mSpinChamber.getSelectedItem().toString();
                    // Chamber lists are rebuilt only for Shotgun and Combination; for other types
                    // only mCurrentCaliber changes.
                    boolean bChamberVisible = true;
                    // Same gauge-to-array mapping onStart uses; a non-gauge caliber hides chamber
                    // and choke.
                    switch (mCurrentCaliber) {
                        case "10 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_10ga_array)));
                            break;
                        case "12 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_12ga_array)));
                            break;
                        case "16 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_16ga_array)));
                            break;
                        case "20 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_20ga_array)));
                            break;
                        case "24 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_24ga_array)));
                            break;
                        case "28 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_28ga_array)));
                            break;
                        case "32 ga":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_32ga_array)));
                            break;
                        case ".410 Bore":
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                            break;
                        default:
                            mChamberSizeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                            bChamberVisible = false;
                            break;
                    }
                    // The previous chamber text was read before this adapter replaced the list.
                    ArrayAdapter<String> chamberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mChamberSizeList);
                    chamberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinChamber.setAdapter(chamberAdapter);
                    // Try to pick out an "appropriate" chamber size
                    int chamberPosition;
                    // Keeps the previous chamber when the new list offers it, then tries the 2.75"
                    // option in ASCII form, then the last item; index 0 only for an empty list.
                    if (0 <= (chamberPosition = mChamberSizeList.indexOf(oldChamberSize))) {
                        // Selected chamber size matches option in new list
                        mSpinChamber.setSelection(chamberPosition);
                    } else if (0 <= (chamberPosition = mChamberSizeList.indexOf(ImageUtil.shellLengthToAscii(this, "2.75\"")))) {
                        // Select chamber size of 2.75"
                        mSpinChamber.setSelection(chamberPosition);
                    } else if (0 <= (chamberPosition = mChamberSizeList.size() - 1)) {
                        mSpinChamber.setSelection(chamberPosition);
                    } else {
                        mSpinChamber.setSelection(0);
                    }
                    //
                    // Make sure chamber visibility or not matches size list
                    if (!mSpinGunType.getSelectedItem().toString().equals("Shotgun")) {
                        // For Combination, barrel and barrel config are hidden here whatever the
                        // caliber.
                        mTitleBarrel.setVisibility(View.GONE);
                        mSpinBarrel.setVisibility(View.GONE);
                        mTitleBarrelConfig.setVisibility(View.GONE);
                        mSpinBarrelConfig.setVisibility(View.GONE);
                    }
                    // Visibility follows whether the caliber is a gauge, so a rifle caliber hides
                    // chamber and choke.
                    if (bChamberVisible) {
                        mTitleChamber.setVisibility(View.VISIBLE);
                        mSpinChamber.setVisibility(View.VISIBLE);
                        mTitleChoke.setVisibility(View.VISIBLE);
                        mSpinChoke.setVisibility(View.VISIBLE);
                    } else {
                        mTitleChamber.setVisibility(View.GONE);
                        mSpinChamber.setVisibility(View.GONE);
                        mTitleChoke.setVisibility(View.GONE);
                        mSpinChoke.setVisibility(View.GONE);
                    }
                }
            }
        } else if (parentId == R.id.caliber2_spinner) {
            // Same "Custom..." handling for the second caliber.
            str = parent.getItemAtPosition(pos).toString();
            // Show custom caliber name window
            if (str.equals("Custom...")) {
                // Return back to previous selection
                int idx = mListCalibers.indexOf(mCurrentCaliber2);
                // Marks the second spinner as the target for the dialog's result.
                mCaliberIdx = 2;
                if ((0 <= idx) && (idx < mListCalibers.size()))
                    mSpinCaliber2.setSelection(idx);
                else
                    mSpinCaliber2.setSelection(0);
                // Show caliber dialog
                prompt = getString(R.string.prompt_custom_caliber);
                // The second caliber always opens the dialog with the rifle flag set and the
                // handgun flag clear.
                Boolean bHandgun = false;
                Boolean bRifle = true;
                showEditDialog(prompt, bHandgun, bRifle);
            } else {
                // Everything ok with selection.
                mCurrentCaliber2 = parent.getItemAtPosition(pos).toString();
                // Adjust chamber list as appropriate based on caliber selection
                // Save current chamber selection
                String oldChamberSize = mSpinChamber2.getSelectedItem().toString();
                // The second chamber list is rebuilt for any second caliber, without checking the
                // gun type.
                boolean bChamberVisible = true;
                switch (mCurrentCaliber2) {
                    case "10 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_10ga_array)));
                        break;
                    case "12 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_12ga_array)));
                        break;
                    case "16 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_16ga_array)));
                        break;
                    case "20 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_20ga_array)));
                        break;
                    case "24 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_24ga_array)));
                        break;
                    case "28 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_28ga_array)));
                        break;
                    case "32 ga":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_32ga_array)));
                        break;
                    case ".410 Bore":
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                        break;
                    default:
                        mChamberSizeList2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                        bChamberVisible = false;
                        break;
                }
                // Same rebuild and fallback as the primary chamber, using mChamberSizeList2.
                ArrayAdapter<String> chamberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mChamberSizeList2);
                chamberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinChamber2.setAdapter(chamberAdapter);
                // Try to pick out an "appropriate" chamber size
                int chamberPosition;
                // Previous second chamber first, then 2.75", then the last item.
                if (0 <= (chamberPosition = mChamberSizeList2.indexOf(oldChamberSize))) {
                    // Selected chamber size matches option in new list
                    mSpinChamber2.setSelection(chamberPosition);
                } else if (0 <= (chamberPosition = mChamberSizeList2.indexOf(ImageUtil.shellLengthToAscii(this, "2.75\"")))) {
                    // Select chamber size of 2.75"
                    mSpinChamber2.setSelection(chamberPosition);
                } else if (0 <= (chamberPosition = mChamberSizeList2.size() - 1)) {
                    mSpinChamber2.setSelection(chamberPosition);
                } else {
                    mSpinChamber2.setSelection(0);
                }
                //
                // Make sure chamber visibility or not matches size list
                if (bChamberVisible) {
                    // A gauge shows the second chamber and choke; any other caliber hides them.
                    mTitleChamber2.setVisibility(View.VISIBLE);
                    mSpinChamber2.setVisibility(View.VISIBLE);
                    mTitleChoke2.setVisibility(View.VISIBLE);
                    mSpinChoke2.setVisibility(View.VISIBLE);
                } else {
                    mTitleChamber2.setVisibility(View.GONE);
                    mSpinChamber2.setVisibility(View.GONE);
                    mTitleChoke2.setVisibility(View.GONE);
                    mSpinChoke2.setVisibility(View.GONE);
                }
            }
        } else if (parentId == R.id.type_spinner) {
            // The current action and action type are read before their lists are rebuilt, so they
            // can be selected again afterwards.
            String actionText = mSpinAction.getSelectedItem().toString();
            String actionType = mSpinActionType.getSelectedItem().toString();

            // Due to Combination gun type, need to adjust appropriate radio button states
            mRadioRifle.setVisibility(View.GONE);
            // The rifle/handgun radios are hidden for every type except Combination, which shows
            // them again.
            mRadioHandgun.setVisibility(View.GONE);

            // Adjust shared editable gun data
            mTitleAction.setVisibility(View.VISIBLE);
            // Shared widgets are reset to their single-barrel state first; the type branches then
            // change only what differs.
            mSpinAction.setVisibility(View.VISIBLE);
            mTitleMagCapacity.setVisibility(View.VISIBLE);
            mTextMagCapacity.setVisibility(View.VISIBLE);
            mTitleMagCount.setVisibility(View.VISIBLE);
            mTextMagCount.setVisibility(View.VISIBLE);
            // Reset primary caliber string and hide the 2nd instance
            mTitleCaliber.setText("Caliber:  ");
            // The second caliber, chamber, choke and rifling are hidden and the primary titles
            // reset for every type.
            mTitleCaliber2.setVisibility(View.GONE);
            mSpinCaliber2.setVisibility(View.GONE);
            // Reset primary chamber string and hide the 2nd instance
            mTitleChamber.setText("Chamber size:  ");
            mTitleChamber2.setVisibility(View.GONE);
            mSpinChamber2.setVisibility(View.GONE);
            // Reset primary choke string and hide the 2nd instance
            mTitleChoke.setText("Choke:  ");
            mTitleChoke2.setVisibility(View.GONE);
            mSpinChoke2.setVisibility(View.GONE);
            // Reset primary rifling string and hide the 2nd instance
            mTitleRifling.setText("Rifling:  ");
            mTitleRifling2.setVisibility(View.GONE);
            mTextRifling2.setVisibility(View.GONE);
            // Populate the caliber list used correspondingly based on selected gun type
            switch (parent.getItemAtPosition(pos).toString()) {
                // Handgun uses the handgun list and always shows action type, plus width and
                // height.
                case "Handgun":
                    // Assign corresponding caliber list
                    mListCalibers = mListCalibersHandgun;
                    // Update action list to support Full-auto option
                    if (!mActionList.contains("Full-auto")) {
                        // "Full-auto" goes right after "Semi-auto"; if "Semi-auto" were absent,
                        // indexOf gives -1 and it goes first.
                        int p = mActionList.indexOf("Semi-auto");
                        mActionList.add(p + 1, "Full-auto");
                    }
                    // Update action list to support Muzzle-load option
                    if (!mActionList.contains("Muzzle-load"))
                        mActionList.add("Muzzle-load");
                    // Adjust widget visibility
                    mTitleWidth.setVisibility(View.VISIBLE);
                    // Width and height are shown only for handguns.
                    mTextWidth.setVisibility(View.VISIBLE);
                    mTitleHeight.setVisibility(View.VISIBLE);
                    mTextHeight.setVisibility(View.VISIBLE);
                    mSpinActionType.setVisibility(View.VISIBLE);
                    mTitleActionType.setVisibility(View.VISIBLE);
                    // Barrel, and config for "Double-barrel", follow the same rules as in onStart.
                    if (mSpinAction.getSelectedItem().toString().equals("Breech-load")) {
                        mSpinBarrel.setVisibility(View.VISIBLE);
                        mTitleBarrel.setVisibility(View.VISIBLE);
                        if (mSpinBarrel.getSelectedItem().toString().equals("Double-barrel")) {
                            mSpinBarrelConfig.setVisibility(View.VISIBLE);
                            mTitleBarrelConfig.setVisibility(View.VISIBLE);
                        } else {
                            mSpinBarrelConfig.setVisibility(View.GONE);
                            mTitleBarrelConfig.setVisibility(View.GONE);
                        }
                    } else {
                        mSpinBarrel.setVisibility(View.GONE);
                        mTitleBarrel.setVisibility(View.GONE);
                        mSpinBarrelConfig.setVisibility(View.GONE);
                        mTitleBarrelConfig.setVisibility(View.GONE);
                    }
                    mSpinChamber.setVisibility(View.GONE);
                    mTitleChamber.setVisibility(View.GONE);
                    mSpinChoke.setVisibility(View.GONE);
                    mTitleChoke.setVisibility(View.GONE);
                    break;
                // Combination uses the all list and hides action, magazine, barrel and size
                // fields, showing the second caliber and rifling instead.
                case "Combination":
                    // Caliber list is fixed for this gun type
                    mListCalibers = mListCalibersAll;
                    // Adjust widget visibility
                    mTitleBarrel.setVisibility(View.GONE);
                    mSpinBarrel.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleWidth.setVisibility(View.GONE);
                    mTextWidth.setVisibility(View.GONE);
                    mTitleHeight.setVisibility(View.GONE);
                    mTextHeight.setVisibility(View.GONE);
                    mTitleAction.setVisibility(View.GONE);
                    mSpinAction.setVisibility(View.GONE);
                    mSpinActionType.setVisibility(View.GONE);
                    mTitleActionType.setVisibility(View.GONE);
                    mTitleMagCapacity.setVisibility(View.GONE);
                    mTextMagCapacity.setVisibility(View.GONE);
                    mTitleMagCount.setVisibility(View.GONE);
                    mTextMagCount.setVisibility(View.GONE);
                    // Take care of Handgun / Rifle buttons
                    mRadioRifle.setVisibility(View.VISIBLE);
                    mRadioHandgun.setVisibility(View.VISIBLE);
                    // Update primary caliber string and enable 2nd instance
                    mTitleCaliber.setText("Primary caliber:  ");
                    mTitleCaliber2.setVisibility(View.VISIBLE);
                    mSpinCaliber2.setVisibility(View.VISIBLE);
                    // Update primary chamber string
                    mTitleChamber.setText("Primary chamber size:  ");
                    // Update primary choke string
                    mTitleChoke.setText("Primary choke:  ");
                    // Update primary rifling string and enable 2nd instance
                    mTitleRifling.setText("Primary rifling:  ");
                    mTitleRifling2.setVisibility(View.VISIBLE);
                    mTextRifling2.setVisibility(View.VISIBLE);
                    break;
                // Rifle and Takedown Rifle share the rifle list and the same action list changes
                // as Handgun.
                case "Rifle":
                case "Takedown Rifle":
                    // Assign corresponding caliber list
                    mListCalibers = mListCalibersRifle;
                    // Update action list to support Full-auto option
                    if (!mActionList.contains("Full-auto")) {
                        int p = mActionList.indexOf("Semi-auto");
                        mActionList.add(p + 1, "Full-auto");
                    }
                    // Update action list to support Muzzle-load option
                    if (!mActionList.contains("Muzzle-load"))
                        mActionList.add("Muzzle-load");
                    // Adjust widget visibility
                    mTitleWidth.setVisibility(View.GONE);
                    mTextWidth.setVisibility(View.GONE);
                    mTitleHeight.setVisibility(View.GONE);
                    mTextHeight.setVisibility(View.GONE);
                    // For a muzzle-loading rifle the action type list becomes the muzzle-load
                    // array; the adapter is rebuilt after the switch.
                    if (mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                        mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_muzzle_load_type_array)));
                        mSpinActionType.setVisibility(View.VISIBLE);
                        mTitleActionType.setVisibility(View.VISIBLE);
                    } else {
                        mSpinActionType.setVisibility(View.GONE);
                        mTitleActionType.setVisibility(View.GONE);
                    }
                    if (mSpinAction.getSelectedItem().toString().equals("Breech-load")) {
                        mSpinBarrel.setVisibility(View.VISIBLE);
                        mTitleBarrel.setVisibility(View.VISIBLE);
                        if (mSpinBarrel.getSelectedItem().toString().equals("Double-barrel")) {
                            mSpinBarrelConfig.setVisibility(View.VISIBLE);
                            mTitleBarrelConfig.setVisibility(View.VISIBLE);
                        } else {
                            mSpinBarrelConfig.setVisibility(View.GONE);
                            mTitleBarrelConfig.setVisibility(View.GONE);
                        }
                    } else {
                        mSpinBarrel.setVisibility(View.GONE);
                        mTitleBarrel.setVisibility(View.GONE);
                        mSpinBarrelConfig.setVisibility(View.GONE);
                        mTitleBarrelConfig.setVisibility(View.GONE);
                    }
                    mSpinChamber.setVisibility(View.GONE);
                    mTitleChamber.setVisibility(View.GONE);
                    mSpinChoke.setVisibility(View.GONE);
                    mTitleChoke.setVisibility(View.GONE);
                    break;
                // Shotgun uses the shotgun list and always shows chamber and choke.
                case "Shotgun":
                    // Assign corresponding caliber list
                    mListCalibers = mListCalibersShotgun;
                    // Shotguns support neither full-auto nor muzzle-load options
                    mActionList.remove("Full-auto");
                    // Both options are removed from mActionList in place; removing an absent item
                    // does nothing.
                    mActionList.remove("Muzzle-load");
                    // Adjust widget visibility
                    mTitleWidth.setVisibility(View.GONE);
                    mTextWidth.setVisibility(View.GONE);
                    mTitleHeight.setVisibility(View.GONE);
                    mTextHeight.setVisibility(View.GONE);
                    mSpinActionType.setVisibility(View.GONE);
                    mTitleActionType.setVisibility(View.GONE);
                    mSpinChamber.setVisibility(View.VISIBLE);
                    mTitleChamber.setVisibility(View.VISIBLE);
                    mSpinChoke.setVisibility(View.VISIBLE);
                    mTitleChoke.setVisibility(View.VISIBLE);
                    // actionText holds the action read before the list changed.
                    if (actionText.equals("Breech-load")) {
                        mSpinBarrel.setVisibility(View.VISIBLE);
                        mTitleBarrel.setVisibility(View.VISIBLE);
                        if (mSpinBarrel.getSelectedItem().toString().equals("Double-barrel")) {
                            mSpinBarrelConfig.setVisibility(View.VISIBLE);
                            mTitleBarrelConfig.setVisibility(View.VISIBLE);
                        } else {
                            mSpinBarrelConfig.setVisibility(View.GONE);
                            mTitleBarrelConfig.setVisibility(View.GONE);
                        }
                    } else {
                        mSpinBarrel.setVisibility(View.GONE);
                        mTitleBarrel.setVisibility(View.GONE);
                        mSpinBarrelConfig.setVisibility(View.GONE);
                        mTitleBarrelConfig.setVisibility(View.GONE);
                    }
                    break;
                // Any other type leaves the lists as they were but still gets the resets above.
                default:
                    break;
            }

            // Updated action list adapter
            ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionList);
            // The action adapter is rebuilt from the edited mActionList; the previous action is
            // selected again when still present, otherwise position 0.
            actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinAction.setAdapter(actionAdapter);
            int pos2;
            // Attempt to restore to current selection
            if (0 <= (pos2 = mActionList.indexOf(actionText))) {
                // A selection removed by the Shotgun branch, such as "Muzzle-load", falls to 0.
                mSpinAction.setSelection(pos2);
            } else {
                // Make sure there is a selection
                mSpinAction.setSelection(0);
            }

            // Updated action type list adapter
            ArrayAdapter<String> actionTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
            // The action type adapter uses whichever list is current, which only the Rifle
            // muzzle-load branch changed here.
            actionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinActionType.setAdapter(actionTypeAdapter);
            // Attempt to restore to current selection
            if (0 <= (pos2 = mActionTypeList.indexOf(actionType))) {
                mSpinActionType.setSelection(pos2);
            } else {
                // Make sure there is a selection
                mSpinActionType.setSelection(0);
            }

            // Updated primary caliber list adapter
            str = mSpinCaliber.getSelectedItem().toString();
            // Restore order for the primary caliber: the one shown before the type change, then
            // the loaded gun's caliber, then index 1 for the shotgun list and 0 for the others.
            ArrayAdapter<String> calAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListCalibers);
            calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinCaliber.setAdapter(calAdapter);
            // Attempt to restore current selection or to select initially present value
            if (!mListCalibers.contains(str) && (mGun != null))
                str = mGun.getCaliber();
            // mCurrentCaliber is set afterwards, so a later "Custom..." pick reverts to this
            // value.
            if (mListCalibers.contains(str))
                mSpinCaliber.setSelection(mListCalibers.indexOf(str));
            else if (mListCalibers.equals(mListCalibersShotgun))
                mSpinCaliber.setSelection(1);
            else
                mSpinCaliber.setSelection(0);
            // Update current primary caliber
            mCurrentCaliber = mSpinCaliber.getSelectedItem().toString();

            // Updated secondary caliber list adapter
            str = mSpinCaliber2.getSelectedItem().toString();
            // The second caliber gets its own adapter and the same restore order, falling back to
            // 0.
            calAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mListCalibers);
            calAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinCaliber2.setAdapter(calAdapter);
            // Attempt to restore current selection or to select initially present value
            if (!mListCalibers.contains(str) && (mGun != null))
                str = mGun.getCaliber2();
            // The loaded gun's second caliber is used when the shown one is not in the new list.
            if (mListCalibers.contains(str))
                mSpinCaliber2.setSelection(mListCalibers.indexOf(str));
            else
                mSpinCaliber2.setSelection(0);
            // Update current secondary caliber
            mCurrentCaliber2 = mSpinCaliber2.getSelectedItem().toString();
        } else if (parentId == R.id.barrel_spinner) {
            // Barrel choice drives barrel config and rifling visibility.
            switch (parent.getItemAtPosition(pos).toString()) {
                // "Double-barrel" shows the config spinner and selects the "Over-under" entry of
                // barrel_config_array.
                case "Double-barrel":
                    // Adjust barrel configuration as well
                    List configList = Arrays.asList(getResources().getStringArray(R.array.barrel_config_array));
                    // The config spinner's position is looked up in the resource array.
                    mSpinBarrelConfig.setVisibility(View.VISIBLE);
                    mTitleBarrelConfig.setVisibility(View.VISIBLE);
                    mSpinBarrelConfig.setSelection(configList.indexOf("Over-under"));
                    break;
                // "Smooth-bore" hides the rifling field; this branch does not change the config
                // spinner.
                case "Smooth-bore":
                    // Adjust rifling widget visibility
                    mTitleRifling.setVisibility(View.GONE);
                    mTextRifling.setVisibility(View.GONE);
                    break;
                // Any other barrel hides the config and resets it to position 0.
                default:
                    // Adjust barrel configuration as well
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    mSpinBarrelConfig.setSelection(0);
                    break;
            }
        } else if (parentId == R.id.action_spinner) {
            // barrelList starts as the standard array; Breech-load and Muzzle-load replace it with
            // the array they put on the spinner, so the final restore searches the list they show.
            List<String> barrelList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.barrel_array)));
            String barrelStr = mSpinBarrel.getSelectedItem().toString();
            // Barrel and action type text are read before any adapter changes, so they can be
            // selected again at the end.
            String typeStr = mSpinActionType.getSelectedItem().toString();
            // Each action sets the capacity title, the capacity and mag count visibility, and
            // which of action type, barrel, chamber and choke show.
            switch (parent.getItemAtPosition(pos).toString()) {
                // Breech-load hides the capacity fields and action type, and always shows the
                // barrel spinner with the standard list.
                case "Breech-load":
                    // Turn off capacity widgets
                    mTitleMagCapacity.setText("Shot capacity:  ");
                    mTitleMagCapacity.setVisibility(View.GONE);
                    mTextMagCapacity.setVisibility(View.GONE);
                    mTitleMagCount.setVisibility(View.GONE);
                    mTextMagCount.setVisibility(View.GONE);
                    // Adjust widget visibility
                    if ((mSpinGunType.getSelectedItem().toString()).equals("Shotgun")) {
                        mSpinChamber.setVisibility(View.VISIBLE);
                        mTitleChamber.setVisibility(View.VISIBLE);
                        mSpinChoke.setVisibility(View.VISIBLE);
                        mTitleChoke.setVisibility(View.VISIBLE);
                    } else {
                        mSpinChamber.setVisibility(View.GONE);
                        mTitleChamber.setVisibility(View.GONE);
                        mSpinChoke.setVisibility(View.GONE);
                        mTitleChoke.setVisibility(View.GONE);
                    }
                    // Populate barrel adapter
                    barrelList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.barrel_array)));
                    // A fresh standard barrel adapter is set even when it was already showing.
                    ArrayAdapter<String> barrelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, barrelList);
                    barrelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinBarrel.setAdapter(barrelAdapter);
                    // Attempt to restore to current selection
                    if (!barrelList.contains(barrelStr)) {
                        // When the previous barrel is not offered, the spinner's current item
                        // decides the double-barrel check.
                        barrelStr = mSpinBarrel.getSelectedItem().toString();
                    }
                    mSpinBarrel.setVisibility(View.VISIBLE);
                    mTitleBarrel.setVisibility(View.VISIBLE);
                    if (barrelStr.equals("Double-barrel")) {
                        // Adjust barrel configuration as well
                        mSpinBarrelConfig.setVisibility(View.VISIBLE);
                        mTitleBarrelConfig.setVisibility(View.VISIBLE);
                    } else {
                        // Adjust barrel configuration as well
                        mSpinBarrelConfig.setVisibility(View.GONE);
                        mTitleBarrelConfig.setVisibility(View.GONE);
                    }
                    // Action type does not apply to breech-load
                    mSpinActionType.setVisibility(View.GONE);
                    mTitleActionType.setVisibility(View.GONE);
                    break;
                // Semi-auto shows magazine capacity and count and hides the barrel fields.
                case "Semi-auto":
                    // Turn on capacity widgets
                    mTitleMagCapacity.setText("Magazine capacity:  ");
                    mTitleMagCapacity.setVisibility(View.VISIBLE);
                    mTextMagCapacity.setVisibility(View.VISIBLE);
                    mTitleMagCount.setVisibility(View.VISIBLE);
                    mTextMagCount.setVisibility(View.VISIBLE);
                    // Adjust action type widget visibility
                    if ((mSpinGunType.getSelectedItem().toString()).equals("Handgun")) {
                        // Handguns get the default action type list back.
                        mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_type_array)));
                        ArrayAdapter<String> trigAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
                        trigAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mSpinActionType.setAdapter(trigAdapter);
                        // Select the appropriate value if no existing gun, or maintain existing selection
                        if (mGun == null)
                            typeStr = mActionTypeList.get(0);
                        // With no loaded gun the first action type is chosen; an existing gun
                        // keeps its previous type when it is still listed.
                        mSpinActionType.setVisibility(View.VISIBLE);
                        mTitleActionType.setVisibility(View.VISIBLE);
                    } else if (!mSpinAction.getSelectedItem().toString().equals("Muzzle-load")) {
                        // Adjust action type widget visibility
                        mSpinActionType.setVisibility(View.GONE);
                        // Non-handguns hide the action type here.
                        mTitleActionType.setVisibility(View.GONE);
                    }
                    // Adjust barrel widget visibility
                    mSpinBarrel.setVisibility(View.GONE);
                    mTitleBarrel.setVisibility(View.GONE);
                    // Adjust barrel configuration as well
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    break;
                // Muzzle-load hides capacity, chamber and choke, shows action type and barrel, and
                // swaps in the muzzle-load lists for both.
                case "Muzzle-load":
                    // Turn off capacity widgets (no magazine or cylinder)
                    mTitleMagCapacity.setText("Shot capacity:  ");
                    mTitleMagCapacity.setVisibility(View.GONE);
                    mTextMagCapacity.setVisibility(View.GONE);
                    mTitleMagCount.setVisibility(View.GONE);
                    mTextMagCount.setVisibility(View.GONE);
                    mSpinActionType.setVisibility(View.VISIBLE);
                    mTitleActionType.setVisibility(View.VISIBLE);
                    // The muzzle-load type array replaces the action type list and adapter.
                    mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_muzzle_load_type_array)));
                    ArrayAdapter<String> actionTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
                    actionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinActionType.setAdapter(actionTypeAdapter);
                    // Populate barrel adapter for muzzle-load
                    barrelList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.barrel_muzzle_array)));
                    ArrayAdapter<String> muzzleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, barrelList);
                    muzzleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinBarrel.setAdapter(muzzleAdapter);
                    // Attempt to restore to current selection
                    if (!barrelList.contains(barrelStr)) {
                        barrelStr = mSpinBarrel.getSelectedItem().toString();
                    }
                    // Turn off specific configuration widgets (not mutually exclusive)
                    mSpinChamber.setVisibility(View.GONE);
                    mTitleChamber.setVisibility(View.GONE);
                    mSpinChoke.setVisibility(View.GONE);
                    mTitleChoke.setVisibility(View.GONE);
                    mSpinBarrel.setVisibility(View.VISIBLE);
                    mTitleBarrel.setVisibility(View.VISIBLE);
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    break;
                // Cylinder shows capacity with a cylinder title and the cylinder action types, and
                // hides every barrel and size widget.
                case "Cylinder":
                    // Turn on capacity widgets
                    mTitleMagCapacity.setText("Cylinder capacity:  ");
                    mTitleMagCapacity.setVisibility(View.VISIBLE);
                    mTextMagCapacity.setVisibility(View.VISIBLE);
                    mTitleMagCount.setVisibility(View.VISIBLE);
                    mTextMagCount.setVisibility(View.VISIBLE);
                    // The cylinder type array replaces the action type list and adapter.
                    mActionTypeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.action_cylinder_type_array)));
                    ArrayAdapter<String> cylinderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionTypeList);
                    cylinderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinActionType.setAdapter(cylinderAdapter);
                    // Select the appropriate value if no existing gun, or maintain existing selection
                    if (mGun == null)
                        typeStr = mActionTypeList.get(0);
                    // Turn off all incompatible configuration widgets
                    mSpinActionType.setVisibility(View.VISIBLE);
                    mTitleActionType.setVisibility(View.VISIBLE);
                    mSpinChamber.setVisibility(View.GONE);
                    mTitleChamber.setVisibility(View.GONE);
                    mSpinChoke.setVisibility(View.GONE);
                    mTitleChoke.setVisibility(View.GONE);
                    mSpinBarrel.setVisibility(View.GONE);
                    mTitleBarrel.setVisibility(View.GONE);
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    break;
                // Any other action, "Full-auto" among them, uses the magazine title and hides
                // action type and barrel.
                default:
                    // Turn on capacity widgets
                    mTitleMagCapacity.setText("Magazine capacity:  ");
                    mTitleMagCapacity.setVisibility(View.VISIBLE);
                    mTextMagCapacity.setVisibility(View.VISIBLE);
                    mTitleMagCount.setVisibility(View.VISIBLE);
                    mTextMagCount.setVisibility(View.VISIBLE);
                    // Turn off all incompatible configuration widgets
                    mSpinActionType.setVisibility(View.GONE);
                    mTitleActionType.setVisibility(View.GONE);
                    // Chamber and choke stay as they are for Shotgun and are hidden for other
                    // types.
                    if (!(mSpinGunType.getSelectedItem().toString()).equals("Shotgun")) {
                        mSpinChamber.setVisibility(View.GONE);
                        mTitleChamber.setVisibility(View.GONE);
                        mSpinChoke.setVisibility(View.GONE);
                        mTitleChoke.setVisibility(View.GONE);
                    }
                    mSpinBarrel.setVisibility(View.GONE);
                    mTitleBarrel.setVisibility(View.GONE);
                    mSpinBarrelConfig.setVisibility(View.GONE);
                    mTitleBarrelConfig.setVisibility(View.GONE);
                    break;
            }
            // Attempt to restore to current selection
            int pos2;
            // The earlier action type is selected again when the current list has it, otherwise
            // position 0.
            if (0 <= (pos2 = mActionTypeList.indexOf(typeStr))) {
                mSpinActionType.setSelection(pos2);
            } else {
                // Make sure there is a selection
                mSpinActionType.setSelection(0);
            }
            // Attempt to restore to current selection
            if (0 <= (pos2 = barrelList.indexOf(barrelStr))) {
                // The earlier barrel is selected again when barrelList has it, otherwise position
                // 0.
                mSpinBarrel.setSelection(pos2);
            } else {
                // Make sure there is a selection
                mSpinBarrel.setSelection(0);
            }
        }
    }

    /**
     * Nothing to do when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * TakePicture contract that adds FLAG_GRANT_WRITE_URI_PERMISSION to the stock intent, so the
     * camera app may write to the FileProvider Uri it is given.
     */
    static class MyActivityResultTakePicture extends ActivityResultContracts.TakePicture {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
            // The stock contract builds the capture intent for the given output Uri.
            Intent intent = super.createIntent(context, input);
            // The flag is added on top of whatever flags the stock intent already carries.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }

    /**
     * Callback for Handler to process messages received on the UI thread.
     */
    class MyCallback implements Handler.Callback {
        /**
         * Runs on the UI thread for messages sent from pool threads through mMsgHandler.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Branch based upon which message
            switch (msg.what) {
                // Short toast for success notices such as "<manufacturer> <model> Added!".
                case INFO_MSG:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                // Long toast for failures, so error text stays on screen longer.
                case ERROR_MSG:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;

                // Shows the bitmap updateImage left in mBitmap together with its leaf name.
                case UPDATE_IMAGE_MSG:
                    // Retrieve the filename
                    String filename = (String) msg.obj;
                    // Check for shared variable updated
                    if (mBitmap != null) {
                        // Check if bitmap is valid
                        if (!mBitmap.isRecycled()) {
                            // Replace with currently displayed bitmap
                            mImageGun.setImageBitmap(mBitmap);
                            // The name field takes the leaf name, which fillGun later turns into a
                            // path or keeps as typed.
                            mTextImageUrl.setText(filename);
                        } else {
                            // Recycled bitmap not null
                            mBitmap = null;
                            // A bitmap recycled before this message arrived clears the view and
                            // the name.
                            mImageGun.setImageBitmap(null);
                            mTextImageUrl.setText("");
                            filename = "";
                        }
                    } else {
                        // No bitmap: the view and the name field are cleared and the image name
                        // becomes "".
                        mImageGun.setImageBitmap(null);
                        mTextImageUrl.setText("");
                        filename = "";
                    }
                    // Set applicable field
                    if (mGun != null)
                        mGun.setImage(filename);
                    break;

            } // end switch
            // Returning false lets Handler.handleMessage run too; on a plain Handler it does
            // nothing.
            return false;
        } // handleMessage
    } // MyCallback()
}
