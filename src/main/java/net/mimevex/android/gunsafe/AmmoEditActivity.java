/*
 * Lets the user add or edit one ammunition row. onCreate builds the manufacturer and caliber
 * spinner lists from resource arrays plus custom database rows, and takes the row id from the
 * "Ammo" intent extra. onStart then copies that row into the widgets, or prepares an empty form
 * with today's date when the id is -1. The first user interaction snapshots the form through
 * fillAmmo into mOrigAmmo, and the back handler compares a fresh fillAmmo result against it before
 * leaving. Image picks and saves run on mExecutorService and report back through mMsgHandler. A
 * save calls updateAmmoData, which merges duplicate rows, then updateImage, which copies the
 * pending mImageUri into the record's image directory.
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
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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
import androidx.annotation.CallSuper;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display for editing a data row in the ammunition database.
 *
 * @see AmmoDatabase
 */
@SuppressWarnings("unused")
public class AmmoEditActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        EditSaveDialog.EditSaveDialogListener, EditNameDialogFragment.EditNameDialogListener {

    private static final String TAG = "GunSafe:: AmmoEditActivity";

    /**
     * Message codes posted to mMsgHandler and handled by MyCallback on the main thread: INFO_MSG
     * shows a short toast, ERROR_MSG a long toast, and UPDATE_IMAGE_MSG puts mBitmap in the view
     * with the picked file name from message.obj.
     */
    private static final int INFO_MSG = 1000;
    private static final int ERROR_MSG = 1001;
    private static final int UPDATE_IMAGE_MSG = 1002;

    /**
     * INITIAL_POOL_SIZE is at most 4, so MAX_POOL_SIZE = max(4, INITIAL_POOL_SIZE) is 4 on every
     * device: with 8 cores it is max(4, 4) = 4, and with 2 cores it is max(4, 2) = 4. onCreate
     * sizes the fixed thread pool with MAX_POOL_SIZE.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int INITIAL_POOL_SIZE = Math.min(4, NUMBER_OF_CORES);
    private static final int MAX_POOL_SIZE = Math.max(4, INITIAL_POOL_SIZE);

    /**
     * Created in onCreate, then shut down and set to null in onDestroy. It runs the image lookups
     * and decodes for all three picker callbacks and the save in onOptionsItemSelected, so none of
     * that work blocks the UI thread.
     */
    public ExecutorService mExecutorService = null;
    private AppCompatActivity mActivity;
    /**
     * Built in onCreate on the main thread, so messages sent from executor threads are handled on
     * the UI thread, where toasts and view changes belong.
     */
    private Handler mMsgHandler;
    private AmmoDatabase mAmmoDB;
    /**
     * Row id being edited, or -1 for a new record. updateAmmoData can switch it to the id of a
     * duplicate row during a save, and the save runnable then sets it back to the value it had
     * before the save.
     */
    private long mDbId;
    // Set while a save runs, so a second tap on save does not start another one.
    private boolean mSaving = false;
    /**
     * The record as loaded from the database in onStart or as last written by updateAmmoData.
     * While it is non-null, onStart does not reload the row, so edits survive a trip to the image
     * picker. A successful save sets it back to null.
     */
    private Ammo mAmmo;
    /**
     * Baseline the back handler compares against: set by the first user interaction, replaced
     * after a save, and, for an existing row, re-read from the database when back is pressed.
     */
    private Ammo mOrigAmmo;
    /**
     * Sorted manufacturer names with "Custom..." kept as the last entry; onItemSelected tests for
     * that text, and onFinishEditDialog inserts new names just before it.
     */
    private List<String> mListManufacturers;
    /**
     * Last real manufacturer chosen; onItemSelected moves the spinner back to it when "Custom..."
     * is picked.
     */
    private String mCurrentManufacturer;
    /**
     * Caliber names merged from the handgun, rifle, shotgun and custom sources without duplicates,
     * sorted by ImageUtil.compareCalibers, with "Custom..." kept last.
     */
    private List<String> mListCalibers;
    /**
     * Last real caliber chosen; it also decides which shell lengths the length spinner offers.
     */
    private String mCurrentCaliber;
    /**
     * False after each onStart, so the next onUserInteraction takes a fresh mOrigAmmo snapshot
     * once the widgets are filled.
     */
    private boolean mActivityReady;

    private ImageView mImageAmmo;
    private RadioButton mRadioManufactured;
    private RadioButton mRadioHandload;
    private Spinner mSpinManufacturer;
    private Spinner mSpinCaliber;
    private Spinner mSpinLength;
    private Spinner mSpinCasing;
    private CheckBox mCheckBoxDefense;
    private CheckBox mCheckBoxHunting;
    private EditText mTextPowderWeight;
    private EditText mTextPowderType;
    private EditText mTextBulletType;
    private EditText mTextVelocity;
    private EditText mTextWeight;
    private EditText mTextInventory;
    private TextView mTitleMerchant;
    private TextView mTitleQuantity;
    private TextView mTitlePrice;
    private TextView mTitleDate;
    private EditText mEditMerchant;
    private EditText mEditPrice;
    private EditText mEditQuantity;
    private EditText mEditDate;
    /**
     * Holds either the bare image file name or a full path. fillAmmo and updateAmmoData convert
     * between the two using the record's image directory.
     */
    private TextView mTextImageUrl;
    private TextView mTitleManufacturer;
    private TextView mTitlePowderWeight;
    private TextView mTitlePowderType;
    private TextView mTitleWeight;
    private TextView mTitleLength;

    /**
     * URI of an image that was picked or captured but not yet copied into the record's directory.
     * The save copies it and then clears it, and a discard clears it too. Being static, its value
     * belongs to the class rather than to one activity instance.
     */
    private static Uri mImageUri = null;

    /**
     * Bitmap shown in mImageAmmo. Whenever it is replaced, the previous one is recycled, and
     * onDestroy recycles the last one.
     */
    private Bitmap mBitmap = null;

    // Register the take photo intent
    private final ActivityResultLauncher<Uri> mTakePicture = registerForActivityResult(
            new GunEditActivity.MyActivityResultTakePicture(),
            new ActivityResultCallback<Boolean>() {
                // Receives the camera result for the file URI that onOptionsItemSelected stored in
                // mImageUri before launching. The callback reads mImageUri again to find the
                // picture.
                @Override
                public void onActivityResult(Boolean isSuccess) {
                    // Only a reported success with a target URI leads to a decode. The view is
                    // cleared first, so it does not show the bitmap that updateImage recycles when
                    // it replaces mBitmap.
                    if (isSuccess && (mImageUri != null)) {
                        mImageAmmo.setImageBitmap(null);
                        try {
                            // The worker takes the MIME type and display name from the content
                            // resolver, and decodes only when the type is an image and a name was
                            // found.
                            mExecutorService.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ContentResolver contentResolver = getContentResolver();
                                            String mimeType = contentResolver.getType(mImageUri);
                                            String imageName = null;

                                            if ((mimeType != null) && (!mimeType.isEmpty())) {
                                                // The major type is the text before the slash, e.g.
                                                // "image/jpeg" gives "image".
                                                String mimeMajorType =
                                                        mimeType.substring(0, mimeType.indexOf('/'));
                                                if (mimeMajorType.equalsIgnoreCase("image")) {
                                                    // A null projection returns every column, and the
                                                    // display name is read from the first row only.
                                                    Cursor cursor = contentResolver.query(mImageUri,
                                                            null, null, null, null);
                                                    if (cursor != null) {
                                                        if (cursor.moveToFirst()) {
                                                            imageName = cursor.getString(
                                                                    cursor.getColumnIndex(
                                                                            OpenableColumns.DISPLAY_NAME));
                                                        }
                                                        cursor.close();
                                                    }
                                                }
                                            }

                                            // Without a name the decode is skipped, so the view
                                            // stays empty and mImageUri keeps the capture URI.
                                            if (imageName != null) {
                                                updateImage(contentResolver, mImageUri, imageName);
                                            } // image good
                                        } // run
                                    }); // mExecutorService
                        } catch (RejectedExecutionException exception) {
                            // execute throws this once the executor has been shut down; the user
                            // sees the failure as a long toast.
                            exception.printStackTrace();
                            mMsgHandler.sendMessage(
                                    mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    } else {
                        // No picture was written, so the capture file is not kept for saving.
                        mImageUri = null;
                    } // mImageUri not null
                } // onActivityResult
            });

    // Register the get image
    private final ActivityResultLauncher<String> mGetImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(final Uri uri) {
                    // A null URI means the picker was cancelled, so nothing changes. Otherwise the
                    // view is cleared first, as onStart may have shown the bitmap updateImage
                    // recycles.
                    if (uri != null) {
                        mImageAmmo.setImageBitmap(null);
                        try {
                            mExecutorService.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ContentResolver contentResolver = getContentResolver();

                                            String mimeType = contentResolver.getType(uri);
                                            String imageName = null;

                                            if ((mimeType != null) && (!mimeType.isEmpty())) {
                                                // Only MIME types whose major part is "image" are
                                                // accepted, e.g. "image/png" passes and "video/mp4"
                                                // does not.
                                                String mimeMajorType =
                                                        mimeType.substring(0, mimeType.indexOf('/'));
                                                if (mimeMajorType.equalsIgnoreCase("image")) {
                                                    Cursor cursor = contentResolver.query(uri, null,
                                                            null, null, null);
                                                    if (cursor != null) {
                                                        if (cursor.moveToFirst()) {
                                                            imageName = cursor.getString(
                                                                    cursor.getColumnIndex(
                                                                            OpenableColumns.DISPLAY_NAME));
                                                        }
                                                        cursor.close();
                                                    }
                                                }
                                            }

                                            if (imageName != null) {
                                                updateImage(contentResolver, uri, imageName);
                                            } // image good
                                        } // run
                                    }); // mExecutorService
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            mMsgHandler.sendMessage(
                                    mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    } // Uri not null
                } // onActivityResult
            });

    // Register the get image (alternate)
    private final ActivityResultLauncher<PickVisualMediaRequest> mPickVisualImage = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            new ActivityResultCallback<Uri>() {
                // Callback for the PickVisualMedia contract. Unlike the other two callbacks it
                // does no MIME check; any URI whose first row gives a display name is decoded.
                @Override
                public void onActivityResult(final Uri uri) {
                    Log.d(TAG, String.format(Locale.US, "PickVisualMedia: onActivityResult"));
                    if (uri != null) {
                        mImageAmmo.setImageBitmap(null);
                        try {
                            mExecutorService.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ContentResolver contentResolver = getContentResolver();
                                            String imageName = null;

                                            // The display name is the only thing needed here, and
                                            // it is read from the first row of the query.
                                            Cursor cursor = contentResolver.query(uri, null,
                                                    null, null, null);
                                            if (cursor != null) {
                                                if (cursor.moveToFirst()) {
                                                    imageName = cursor.getString(
                                                            cursor.getColumnIndex(
                                                                    OpenableColumns.DISPLAY_NAME));
                                                }
                                                cursor.close();
                                            }

                                            if (imageName != null) {
                                                updateImage(contentResolver, uri, imageName);
                                            } // image good
                                        } // run
                                    }); // mExecutorService
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            mMsgHandler.sendMessage(
                                    mMsgHandler.obtainMessage(ERROR_MSG, "Thread Rejection!"));
                        }
                    } // Uri not null
                } // onActivityResult
            });

    /**
     * Runs on an executor thread. It decodes the image scaled for a target of two thirds of the
     * smaller display dimension, e.g. 1080 gives 720 by 720. On success it records the URI in
     * mImageUri for the later copy, recycles the old bitmap, stores the new one and posts
     * UPDATE_IMAGE_MSG. If decoding fails or throws, nothing is changed.
     */
    private void updateImage(ContentResolver contentResolver, Uri uri, String imageName) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtil.decodeSampledBitmapFromFileDescriptor(
                    contentResolver, uri,
                    (2 * ImageUtil.getMinDisplayDimension(mActivity)) / 3,
                    (2 * ImageUtil.getMinDisplayDimension(mActivity)) / 3);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        if (bitmap != null) {
            mImageUri = uri;     // Save for later storing
            if ((mBitmap != null) && (!mBitmap.isRecycled())) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mBitmap = bitmap;
            // getName keeps only the last path part of the display name, e.g. "a/b.jpg" is shown
            // as "b.jpg".
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(UPDATE_IMAGE_MSG,
                    new File(imageName).getName()));
        } // bitmap got it
    } // updateImage

    /**
     * Sets up the theme, views, spinner lists and back handling, and reads the target row id. No
     * widget is filled with record data here; onStart does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, String.format(Locale.US, "onCreate"));

        // setTheme comes before super.onCreate and setContentView, so the inflated views use the
        // chosen theme. An unknown "pref_theme" value keeps AppThemeLight.
        int themeId = R.style.AppThemeLight;
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("pref_theme", "Light");
        switch (theme) {
            case "Alloy":
                themeId = R.style.AppThemeLight_Alloy;
                break;
            case "Black":
                themeId = R.style.AppThemeDark_Black;
                break;
            case "Light":
                themeId = R.style.AppThemeLight;
                break;
            case "Dark":
                themeId = R.style.AppThemeDark;
                break;
        } // switch (theme)
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammo_edit);

        mActivity = AmmoEditActivity.this;

        // The Handler is created on the main thread, so MyCallback runs there for every message
        // sent from the workers.
        Handler.Callback callback = new MyCallback();
        mExecutorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        mMsgHandler = new Handler(callback);

        // Back press reads the current form. For an existing row it reloads the stored row into
        // mOrigAmmo, so the comparison is made against the database rather than the first
        // snapshot. For a new record, mOrigAmmo is still the onUserInteraction snapshot, or null
        // if there has been none.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Ammo ammo = fillAmmo();

                if (0 <= mDbId) {
                    Cursor cursor = mAmmoDB.getSomeAmmo(
                            "_id = " + String.valueOf(mDbId),
                            null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            mOrigAmmo = AmmoDatabase.getAmmoData(getApplicationContext(), cursor);
                        }
                        cursor.close();
                    }
                }

                // Any difference opens EditSaveDialog. Its positive button drops the pending image
                // and finishes, and its negative button keeps the editor open.
                if ((null != ammo) && (null != mOrigAmmo) && (!ammo.equals(mOrigAmmo))) {
                    EditSaveDialog prompt = new EditSaveDialog();
                    prompt.show(getSupportFragmentManager(), "ammoEditSave");
                } else {
                    // The callback disables itself before re-dispatching, so the dispatcher falls
                    // through to the default back behaviour instead of calling this callback
                    // again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        mImageAmmo = findViewById(R.id.editImage);
        mRadioManufactured = findViewById(R.id.radioManufactured);
        mRadioHandload = findViewById(R.id.radioHandload);
        mSpinManufacturer = findViewById(R.id.manufacturer_spinner);
        mSpinCaliber = findViewById(R.id.caliber_spinner);
        mSpinLength = findViewById(R.id.length_spinner);
        mSpinCasing = findViewById(R.id.casing_spinner);
        mCheckBoxDefense = findViewById(R.id.defenseBox);
        mCheckBoxHunting = findViewById(R.id.huntingBox);
        mTextBulletType = findViewById(R.id.editBullet);
        mTextWeight = findViewById(R.id.editWeight);
        mTextVelocity = findViewById(R.id.editVelocity);
        mTextPowderWeight = findViewById(R.id.editPowderWeight);
        mTextPowderType = findViewById(R.id.editPowderType);
        mTextInventory = findViewById(R.id.editInventory);
        mTitleMerchant = findViewById(R.id.titleMerchant);
        mTitleQuantity = findViewById(R.id.titleQuantity);
        mTitlePrice = findViewById(R.id.titlePrice);
        mTitleDate = findViewById(R.id.titleDate);
        mEditMerchant = findViewById(R.id.editMerchant);
        mEditPrice = findViewById(R.id.editPrice);
        mEditQuantity = findViewById(R.id.editQuantity);
        mEditDate = findViewById(R.id.editDate);
        mTextImageUrl = findViewById(R.id.editImageUrl);
        mTitleManufacturer = findViewById(R.id.titleManufacturer);
        mTitlePowderWeight = findViewById(R.id.titlePowderWeight);
        mTitlePowderType = findViewById(R.id.titlePowderType);
        mTitleWeight = findViewById(R.id.titleWeight);
        mTitleLength = findViewById(R.id.titleLength);

        // Both spinners report to onItemSelected, and the radio buttons and the image report to
        // onClick.
        mSpinManufacturer.setOnItemSelectedListener(this);
        mSpinCaliber.setOnItemSelectedListener(this);

        mRadioManufactured.setOnClickListener(this);
        mRadioHandload.setOnClickListener(this);

        // Custom manufacturers from AmmoManufacturerDatabase are added only when not already
        // present. The list is sorted before "Custom..." is appended, so that entry stays at the
        // end.
        mListManufacturers =
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.manufacturer_ammo_array)));
        AmmoManufacturerDatabase ammoManufacturerDB = new AmmoManufacturerDatabase(this);
        Cursor cursor = ammoManufacturerDB.getAllCustom(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (!mListManufacturers.contains(name)) {
                    mListManufacturers.add(name);
                }
            }
            cursor.close();
        }
        ammoManufacturerDB.close();

        Collections.sort(mListManufacturers);
        mListManufacturers.add("Custom...");

        ArrayAdapter<String> mManufacturerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, mListManufacturers);
        mManufacturerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinManufacturer.setAdapter(mManufacturerAdapter);

        // Rifle and shotgun entries are skipped when an earlier array already holds them, so a
        // caliber listed in two arrays appears once.
        mListCalibers = new ArrayList<>();
        List<String> tempList =
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.handgun_caliber_array)));
        mListCalibers.addAll(tempList);
        tempList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.rifle_caliber_array)));
        for (String caliber : tempList) {
            if (!mListCalibers.contains(caliber)) {
                mListCalibers.add(caliber);
            }
        }
        tempList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shotgun_caliber_array)));
        for (String caliber : tempList) {
            if (!mListCalibers.contains(caliber)) {
                mListCalibers.add(caliber);
            }
        }
        CaliberDatabase caliberDB = new CaliberDatabase(this);
        cursor = caliberDB.getAllCustom(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String caliber = cursor.getString(cursor.getColumnIndex("name"));
                // Turns leading blanks, a period and the blanks after it into a single period,
                // e.g. " . 45" becomes ".45". The match needs at least one blank after the period,
                // so ".45" is left unchanged.
                Pattern p = Pattern.compile("^\\s*\\.\\s+");   // preceding blanks & period
                Matcher m = p.matcher(caliber);
                caliber = m.replaceFirst(".");
                if (!mListCalibers.contains(caliber)) {
                    mListCalibers.add(caliber);
                }
            }
            cursor.close();
        }
        caliberDB.close();

        // "Custom..." is appended after sorting so the comparator never places it among the
        // calibers.
        mListCalibers.sort(ImageUtil::compareCalibers);
        mListCalibers.add("Custom...");

        ArrayAdapter<String> mCaliberAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, mListCalibers);
        mCaliberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinCaliber.setAdapter(mCaliberAdapter);

        mImageAmmo.setOnClickListener(this);

        mAmmoDB = new AmmoDatabase(this);

        // mAmmo starts null so onStart loads the row. A missing extra leaves mDbId at -1, which
        // selects the new-record path.
        mAmmo = null;
        mDbId = -1;
        Intent intent = getIntent();
        if ((intent != null) && intent.hasExtra("Ammo")) {
            mDbId = intent.getLongExtra("Ammo", -1);
        }
    }

    /**
     * Reopens mAmmoDB, which onStop closed, before onStart queries it again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, String.format(Locale.US, "onRestart"));
        mAmmoDB.open();
    }

    /**
     * Fills the form, but only loads the row while mAmmo is null. A return from a picker or the
     * camera therefore keeps the user's edits and reuses the still-valid mBitmap.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, String.format(Locale.US, "onStart"));
        Bitmap bitmap = null;
        // A recycled bitmap cannot be drawn, so it is dropped and the stored image or the default
        // background is decoded instead.
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                bitmap = mBitmap;
            } else {
                mBitmap = null;
            }
        }

        if (0 <= mDbId) {    // Operating on database element
            if (mAmmo == null) {
                Cursor cursor = mAmmoDB.getSomeAmmo(
                        "_id=" + String.valueOf(mDbId),
                        null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        mAmmo = AmmoDatabase.getAmmoData(this, cursor);

                        // Unknown calibers and manufacturers fall back to the first spinner entry
                        // instead of being added to the lists.
                        if (mListCalibers.contains(mAmmo.getCaliber())) {
                            mSpinCaliber.setSelection(mListCalibers.indexOf(mAmmo.getCaliber()));
                        } else {
                            mSpinCaliber.setSelection(0);
                        }

                        String powderWeight;
                        // A handload shows the powder fields and hides the manufacturer, the same
                        // split onClick makes for the radio buttons.
                        if (mAmmo.isHandload()) {
                            float weight = mAmmo.getPowderWeight();
                            if (0 != weight) {
                                // "%f" prints six decimals, e.g. 4.5 becomes "4.500000". A weight
                                // of 0 leaves the field empty.
                                powderWeight = String.format(Locale.US, "%f", weight);
                                mTextPowderWeight.setText(powderWeight);
                            } else {
                                mTextPowderWeight.setText("");
                            }
                            mTextPowderType.setText(mAmmo.getPowderType());
                            mSpinManufacturer.setVisibility(View.GONE);
                            mTitleManufacturer.setVisibility(View.GONE);
                            mTitlePowderType.setVisibility(View.VISIBLE);
                            mTextPowderType.setVisibility(View.VISIBLE);
                            mTitlePowderWeight.setVisibility(View.VISIBLE);
                            mTextPowderWeight.setVisibility(View.VISIBLE);
                        } else {
                            mSpinManufacturer.setVisibility(View.VISIBLE);
                            mTitleManufacturer.setVisibility(View.VISIBLE);
                            mTitlePowderType.setVisibility(View.GONE);
                            mTextPowderType.setVisibility(View.GONE);
                            mTitlePowderWeight.setVisibility(View.GONE);
                            mTextPowderWeight.setVisibility(View.GONE);
                        }
                        mRadioManufactured.setChecked(!mAmmo.isHandload());
                        mRadioHandload.setChecked(mAmmo.isHandload());
                        mTextBulletType.setText(mAmmo.getBullet());
                        // A velocity of 0 or below leaves the field as the layout set it.
                        if (0 < mAmmo.getVelocity()) {
                            mTextVelocity.setText(String.valueOf(mAmmo.getVelocity()));
                        }

                        mCheckBoxDefense.setChecked(mAmmo.getDefense());
                        mCheckBoxHunting.setChecked(mAmmo.getHunting());

                        // Shot shells use the length spinner and cartridges use the bullet weight
                        // field. Any other class type leaves both as they are.
                        switch (mAmmo.getClassType()) {
                            case "ShotShell":
                                mTitleWeight.setVisibility(View.GONE);
                                mTextWeight.setVisibility(View.GONE);
                                mTitleLength.setVisibility(View.VISIBLE);
                                mSpinLength.setVisibility(View.VISIBLE);
                                break;

                            case "Cartridge":
                                mTextWeight.setText(String.valueOf(mAmmo.getWeight()));
                                mTitleLength.setVisibility(View.GONE);
                                mSpinLength.setVisibility(View.GONE);
                                mTitleWeight.setVisibility(View.VISIBLE);
                                mTextWeight.setVisibility(View.VISIBLE);
                                break;

                            default:
                                break;
                        } // case (class type)

                        if (mListManufacturers.contains(mAmmo.getManufacturer())) {
                            mSpinManufacturer.setSelection(mListManufacturers.indexOf(mAmmo.getManufacturer()));
                        } else {
                            mSpinManufacturer.setSelection(0);
                        }

                        // Casing is matched by position in the resource array that the casing
                        // spinner is assumed to show; an unknown value selects the first entry.
                        List<String> casingList = Arrays.asList(getResources().getStringArray(R.array.ammo_casing_type_array));
                        if (casingList.contains(mAmmo.getCasing())) {
                            mSpinCasing.setSelection(casingList.indexOf(mAmmo.getCasing()));
                        } else {
                            mSpinCasing.setSelection(0);
                        }

                        mTextInventory.setText(String.valueOf(mAmmo.getCount()));

                        mEditMerchant.setText(mAmmo.getMerchant());
                        float price = mAmmo.getPrice();
                        if (0 != price) {
                            mEditPrice.setText(String.format(Locale.US, "%.2f", price));
                        } else {
                            mEditPrice.setText("");
                        }
                        mEditDate.setText(mAmmo.getDate());
                        // The quantity appears only when a merchant or a price exists. These
                        // purchase fields are then hidden for existing rows below.
                        if (!mAmmo.getMerchant().isEmpty() || (0 != price)) {
                            mEditQuantity.setText(String.valueOf(mAmmo.getRounds()));
                        } else {
                            mEditQuantity.setText("");
                        }

                        // When the stored file sits directly in this record's image directory,
                        // only its name is shown. Any other path is shown in full, and fillAmmo
                        // turns a bare name back into a path.
                        String imagePath = mAmmo.getImage();
                        if (!imagePath.isEmpty()) {
                            bitmap = ImageUtil.decodeSampledBitmapFromFile(imagePath,
                                    (2 * ImageUtil.getMinDisplayDimension(this)) / 3,
                                    (2 * ImageUtil.getMinDisplayDimension(this)) / 3);
                            File file = new File(imagePath);
                            String dirPath = file.getParent();
                            String name;
                            if ((dirPath != null) &&
                                    dirPath.equals(AmmoDatabase.getImageDir(this, mDbId).getPath())) {
                                name = file.getName();
                            } else {
                                name = imagePath;
                            }
                            mTextImageUrl.setText(name);
                        } // image path not empty
                    } // cursor not empty
                    cursor.close();
                } // cursor not null
            } // mAmmo null

            // Purchase details are entered only for a new record. updateAmmoData logs them once at
            // that time, so existing rows hide them.
            mTitleMerchant.setVisibility(View.GONE);
            mTitleQuantity.setVisibility(View.GONE);
            mTitlePrice.setVisibility(View.GONE);
            mTitleDate.setVisibility(View.GONE);
            mEditMerchant.setVisibility(View.GONE);
            mEditPrice.setVisibility(View.GONE);
            mEditQuantity.setVisibility(View.GONE);
            mEditDate.setVisibility(View.GONE);
        } else {
            // new record - not in database
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date date = new Date();
            mEditDate.setText(dateFormat.format(date));
        } // add

        // The default background is used when no image was loaded. The image name is cleared only
        // while the bullet field is still empty.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ammo_bg);
            if (mTextBulletType.getText().toString().isEmpty()) {
                mTextImageUrl.setText("");
            }
        }
        // The shown bitmap is kept in mBitmap, so later replacements and onDestroy can recycle it.
        if ((bitmap != null) && !bitmap.isRecycled()) {
            mImageAmmo.setImageBitmap(bitmap);
            mBitmap = bitmap;
        }

        // Records the starting selections that onItemSelected restores when "Custom..." is picked.
        // Item 0 is used when nothing is selected.
        if (mSpinManufacturer.getSelectedItem() != null) {
            mCurrentManufacturer = mSpinManufacturer.getSelectedItem().toString();
        } else {
            mCurrentManufacturer = mSpinManufacturer.getItemAtPosition(0).toString();
        }
        if (mSpinCaliber.getSelectedItem() != null) {
            mCurrentCaliber = mSpinCaliber.getSelectedItem().toString();
        } else {
            mCurrentCaliber = mSpinCaliber.getItemAtPosition(0).toString();
        }
        List<String> newList;
        // ".410 Bore" uses its own length array. Other calibers keep the sizes no longer than a
        // limit: 3.5 for 10 and 12 ga, 3.0 for 20 ga, and 2.75 otherwise. The last character of
        // the converted length is dropped before parsing, e.g. "3.5\"" gives 3.5. A length equal
        // to the limit is kept, so 3.0 stays for 20 ga while 3.5 is dropped.
        if (mCurrentCaliber.equals(".410 Bore")) {
            newList =
                    new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
        } else {
            String[] chamberSizes = getResources().getStringArray(R.array.shell_size_array);
            newList = new ArrayList<>();
            float maxLength = 2.75f;
            if (mCurrentCaliber.equals("10 ga") || mCurrentCaliber.equals("12 ga")) {
                maxLength = 3.5f;
            } else if (mCurrentCaliber.equals("20 ga")) {
                maxLength = 3.0f;
            }
            String shellLength;
            float length;
            for (String size : chamberSizes) {
                shellLength = ImageUtil.asciiToShellLength(this, size);
                length = Float.parseFloat(shellLength.substring(0, shellLength.length() - 1));
                if (!(length > maxLength)) {
                    newList.add(size);
                }
            }
        }
        ArrayAdapter<String> newAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, newList);
        newAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinLength.setAdapter(newAdapter);

        // The loaded record's length is selected, or 2.75" for a new record; a value missing from
        // the list selects the first entry.
        String chamber;
        if (mAmmo != null) {
            chamber = ImageUtil.shellLengthToAscii(this, mAmmo.getLength());
        } else {
            chamber = ImageUtil.shellLengthToAscii(this, "2.75\"");
        }
        if (newList.contains(chamber)) {
            mSpinLength.setSelection(newList.indexOf(chamber));
        } else {
            mSpinLength.setSelection(0);
        }

        // Re-arms onUserInteraction so the baseline is taken from the form as just filled.
        mActivityReady = false;
    }

    /**
     * Clearing the view means a bitmap recycled while stopped is not drawn, and onStart sets the
     * image again. The database closed here is reopened in onRestart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, String.format(Locale.US, "onStop"));
        mImageAmmo.setImageBitmap(null);
        if (null != mAmmoDB) {
            mAmmoDB.close();
        }
    }

    /**
     * shutdown refuses new tasks but lets queued ones finish. mBitmap is recycled here because
     * nothing will draw it again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, String.format(Locale.US, "onDestroy"));
        mExecutorService.shutdown();
        mExecutorService = null;
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * The first interaction after onStart snapshots the filled form into mOrigAmmo. The back
     * handler uses it to tell whether there are unsaved changes.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!mActivityReady) {
            // called after onStart when user session begins
            mOrigAmmo = fillAmmo();
            mActivityReady = true;
        }
    }

    /**
     * Discarding edits drops the pending image URI so no copy is made later, then closes the
     * editor.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        mImageUri = null;
        finish();
    }

    /**
     * Choosing not to discard does nothing, which leaves the editor open with its edits.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ammo_edit, menu);
        // The camera item's visibility is set each time the menu is created, based on permission
        // and hardware.
        updateMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home goes through the back dispatcher, so it gets the same unsaved-change prompt as the
        // back button.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.action_ammo_camera) {
            // The capture goes to a new file in the app files directory, named from a random UUID
            // with dashes turned into underscores plus ".jpg". The FileProvider URI is stored in
            // mImageUri before launch so the result callback can find the file.
            Context context = getApplicationContext();
            String uniqueID = UUID.randomUUID().toString().replaceAll("-", "_");
            File file = new File(getFilesDir(),
                    String.format(Locale.US, "%s.jpg", uniqueID));
            if (getFilesDir().exists()) {
                mImageAmmo.setImageBitmap(null);
                mImageUri = FileProvider.getUriForFile(context,
                        "net.mimevex.android.fileprovider", file);
                mTakePicture.launch(mImageUri);
            }
        } else if (id == R.id.action_ammo_image) {
            // The view is cleared before the picker opens, so it does not show the bitmap the
            // picker path may recycle.
            mImageAmmo.setImageBitmap(null);
            mGetImage.launch("image/*");
        } else if (id == R.id.action_ammo_save) {
            // A save already in progress makes this tap do nothing. mSaving is cleared on the UI
            // thread at the end of the runnable.
            if (mSaving) {
                return true;
            }
            mSaving = true;
            mExecutorService.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // updateAmmoData may move mDbId to a merged duplicate's id, so the
                            // original id is kept here. It decides between the "Updated!" and
                            // "Added!" outcomes and is restored at the end.
                            long origDbId = mDbId;
                            long dbId = updateAmmoData();
                            // A negative id means nothing was written. The image is copied only
                            // for a positive id and a pending URI, so a row id of 0 skips the
                            // copy.
                            if (0 <= dbId) {
                                boolean image_done = true;
                                if ((0 < dbId) && (mImageUri != null)) {
                                    image_done = updateImage(mImageUri, dbId);
                                    if (!image_done) {
                                        mMsgHandler.sendMessage(
                                                mMsgHandler.obtainMessage(
                                                        ERROR_MSG, "Image NOT updated!!!"));
                                    }
                                }

                                // A failed copy keeps mImageUri and the form, so the user can try
                                // the save again.
                                if (image_done) {
                                    mImageUri = null;
                                    // An existing record reports the update and closes. mAmmo here
                                    // is the record that updateAmmoData just stored.
                                    if (0 <= origDbId) {
                                        mMsgHandler.sendMessage(
                                                mMsgHandler.obtainMessage(
                                                        INFO_MSG, String.format(Locale.US, "%s %s %s Updated!",
                                                                mAmmo.getManufacturer(), mAmmo.getCaliber(),
                                                                mAmmo.getBullet())));
                                        finish();
                                    } else {
                                        // This runs on the executor thread. The default
                                        // background is decoded at 200x200; the old bitmap is
                                        // recycled on the UI thread once the view no longer shows it.
                                        final Bitmap oldBitmap = mBitmap;
                                        // The decode runs on the executor thread. Only the view
                                        // changes and the recycle of the old bitmap are posted to
                                        // the UI thread.
                                        mBitmap = ImageUtil.decodeSampledBitmapFromResource(
                                                getResources(), R.mipmap.ammo_bg, 200, 200);
                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mSpinCasing.setSelection(0);
                                                        mSpinCaliber.setSelection(0);
                                                        mTextBulletType.setText("");
                                                        mTextWeight.setText("");
                                                        mSpinManufacturer.setSelection(0);
                                                        mTextPowderWeight.setText("");
                                                        mTextInventory.setText("");
                                                        mCheckBoxDefense.setChecked(false);
                                                        mCheckBoxHunting.setChecked(false);
                                                        mEditMerchant.setText("");
                                                        mEditPrice.setText("");
                                                        mEditQuantity.setText("");

                                                        // After an add, the length spinner is refilled from
                                                        // chamber_array rather than the per-gauge filtered
                                                        // list onStart builds.
                                                        List<String> list =
                                                                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_array)));
                                                        ArrayAdapter<String> newAdapter = new ArrayAdapter<>(
                                                                getApplicationContext(), android.R.layout.simple_spinner_item, list);
                                                        newAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                        mSpinLength.setAdapter(newAdapter);
                                                        String chamber;
                                                        if (mAmmo != null) {
                                                            chamber = ImageUtil.shellLengthToAscii(getApplicationContext(), mAmmo.getLength());
                                                        } else {
                                                            chamber = ImageUtil.shellLengthToAscii(getApplicationContext(), "2.75\"");
                                                        }
                                                        if (list.contains(chamber)) {
                                                            mSpinLength.setSelection(list.indexOf(chamber));
                                                        } else {
                                                            mSpinLength.setSelection(0);
                                                        }

                                                        SimpleDateFormat dateFormat =
                                                                new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                                        Date date = new Date();
                                                        mEditDate.setText(dateFormat.format(date));

                                                        mTextImageUrl.setText("");
                                                        if ((mBitmap != null) && !mBitmap.isRecycled()) {
                                                            mImageAmmo.setImageBitmap(mBitmap);
                                                        } else {
                                                            mBitmap = null;
                                                            mImageAmmo.setImageBitmap(null);
                                                        }
                                                        // The old bitmap is recycled only after the view
                                                        // shows the new one, and never when it is the same
                                                        // object.
                                                        if ((oldBitmap != null) && (oldBitmap != mBitmap)) {
                                                            oldBitmap.recycle();
                                                        }
                                                    } // run
                                                }); // runOnUiThread
                                        mMsgHandler.sendMessage(
                                                mMsgHandler.obtainMessage(
                                                        INFO_MSG, String.format(Locale.US, "%s %s %s Added!",
                                                                mAmmo.getManufacturer(), mAmmo.getCaliber(),
                                                                mAmmo.getBullet())));
                                    } // not from database

                                    // mAmmo is cleared after a save. The second posted runnable
                                    // runs after the reset posted above, so mOrigAmmo is taken
                                    // from the cleared form for a new record.
                                    mAmmo = null;
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    mOrigAmmo = fillAmmo();
                                                } // run
                                            }); // runOnUiThread
                                } // image done
                            } else {
                                // A negative id also follows the "Projectile not specified!!!"
                                // message when the bullet field was empty, so both errors are
                                // shown.
                                mMsgHandler.sendMessage(
                                        mMsgHandler.obtainMessage(
                                                ERROR_MSG, "Update failed!  Data not saved!!!"));
                            }

                            // Restoring the pre-save id keeps a new-record editor on the add path
                            // for the next entry, even when the save merged into an existing row.
                            mDbId = origDbId;
                            // Cleared on the UI thread after the form reset posted above.
                            runOnUiThread(() -> mSaving = false);
                        } // run
                    }); // mExecutorService
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The camera item is shown only when the CAMERA permission is granted and the device reports a
     * camera feature; otherwise it is hidden.
     */
    protected void updateMenuItems(@NonNull Menu menu) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            menu.findItem(R.id.action_ammo_camera).setVisible(hasCamera);
        } else {
            menu.findItem(R.id.action_ammo_camera).setVisible(false);
        }
    }

    /**
     * Builds a new Ammo from the widgets without touching the database. The result is a ShotShell
     * for calibers in the shotgun array and a Cartridge otherwise. It serves as the unsaved-change
     * baseline, as the comparison value on back and as the source of the saved values.
     */
    Ammo fillAmmo() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        ParsePosition pos = new ParsePosition(0);

        // The first adapter entry is the fallback manufacturer, replaced below by the selection
        // when there is one.
        String manufacturer = mSpinManufacturer.getAdapter().getItem(0).toString();
        String caliber = mSpinCaliber.getSelectedItem().toString();
        String purDate = mEditDate.getText().toString();
        String merchant = mEditMerchant.getText().toString();
        String powderWeightText = mTextPowderWeight.getText().toString();
        String price = mEditPrice.getText().toString();
        String quantity = mEditQuantity.getText().toString();
        String velocity = mTextVelocity.getText().toString();
        boolean defense = mCheckBoxDefense.isChecked();
        boolean hunting = mCheckBoxHunting.isChecked();
        boolean handload = mRadioHandload.isChecked();
        // The date is kept only when a merchant, quantity or price is entered, and is otherwise
        // cleared. A parsable date is rewritten in "MM/dd/yyyy", so a one-digit month gains a
        // leading zero. Text that cannot be parsed is kept as typed.
        if (!purDate.isEmpty()) {
            if (!merchant.isEmpty() || !quantity.isEmpty() || !price.isEmpty()) {
                Date date = dateFormat.parse(purDate, pos);
                if (date != null) {
                    purDate = dateFormat.format(date);
                }
            } else {
                purDate = "";
            }
        }
        // Each number falls back to 0 when its text does not parse, e.g. "12a" gives 0 and logs
        // the exception. Inventory is parsed even when empty, so an empty field also yields 0.
        int inventory = 0;
        try {
            inventory = Integer.parseInt(mTextInventory.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int rounds = 0;
        if (!quantity.isEmpty()) {
            try {
                rounds = Integer.parseInt(quantity);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        float unitPrice = 0;
        if (!price.isEmpty()) {
            try {
                unitPrice = Float.parseFloat(price);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        float powder_weight = 0;
        if (!powderWeightText.isEmpty()) {
            try {
                powder_weight = Float.parseFloat(powderWeightText);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int speed = 0;
        if (!velocity.isEmpty()) {
            try {
                speed = Integer.parseInt(velocity);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // On Android, pathSeparatorChar is ':' and separatorChar is '/', so dirSpec is "://" and
        // text containing it is kept as a URI. A bare name on an existing record is resolved
        // inside that record's image directory; any other text is kept as a plain path.
        String imagePath = mTextImageUrl.getText().toString();
        if (!imagePath.isEmpty()) {
            String dirSpec = String.format("%c%c%c",
                    File.pathSeparatorChar, File.separatorChar, File.separatorChar);
            if (!imagePath.contains(dirSpec)) {
                File file = new File(imagePath);
                if ((file.getParent() == null) && (0 <= mDbId)) {
                    File dbFile = new File(AmmoDatabase.getImageDir(this, mDbId), imagePath);
                    imagePath = dbFile.getPath();
                } else {
                    imagePath = file.getPath();
                }
            }
        }

        String mfct = manufacturer;
        if (mSpinManufacturer.getSelectedItem() != null) {
            mfct = mSpinManufacturer.getSelectedItem().toString();
        }

        Ammo ammo;
        // Shotgun calibers take their length from the spinner through asciiToShellLength. Every
        // other caliber takes an integer bullet weight, which is 0 when empty or unparsable.
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.shotgun_caliber_array));
        if (list.contains(caliber)) {
            String length = ImageUtil.asciiToShellLength(
                    this, mSpinLength.getSelectedItem().toString());
            ammo = new ShotShell(mfct, caliber, length,
                    mTextBulletType.getText().toString(),
                    mTextPowderType.getText().toString(), powder_weight,
                    inventory, 0, -1,
                    defense, hunting, merchant, unitPrice, rounds, purDate);
        } else {
            String bullet_weight = mTextWeight.getText().toString();
            int weight = 0;
            if (!bullet_weight.isEmpty()) {
                try {
                    weight = Integer.parseInt(bullet_weight);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            ammo = new Cartridge(mfct, caliber, weight,
                    mTextBulletType.getText().toString(),
                    mTextPowderType.getText().toString(), powder_weight,
                    inventory, 0, -1,
                    defense, hunting, merchant, unitPrice, rounds, purDate);
        }
        // Velocity, handload, casing and image path are not constructor arguments, so they are set
        // after the object is built.
        ammo.setVelocity(speed);
        ammo.setHandload(handload);
        ammo.setCasing(mSpinCasing.getSelectedItem().toString());
        ammo.setImage(imagePath);

        return ammo;
    }

    /**
     * Runs on the save thread. It requires a bullet entry; without one it posts an error and
     * returns -1. Otherwise it merges duplicates into one row, writes the values through
     * AmmoDatabase.UpdateAmmo and returns its result, a negative value meaning failure. On success
     * mAmmo becomes the saved record.
     */
    long updateAmmoData() {
        long dbId = -1;

        String bullet = mTextBulletType.getText().toString();
        if (!bullet.isEmpty()) {
            ContentValues values = new ContentValues();
            // orgId remembers whether this was a new record; only new records get a purchase event
            // logged below.
            long orgId = mDbId;
            // Every stored row is loaded so the loop below can look for records of the same kind.
            List<Ammo> ammoList = AmmoDatabase.getAmmoList(this, mAmmoDB.getAllAmmo(null));
            Ammo ammo = fillAmmo();
            String path = ammo.getImage();
            int count = ammo.getCount();
            values.put("type", ammo.getClassType());
            values.put("handload", (ammo.isHandload() ? 1 : 0));
            values.put("manufacturer", ammo.getActualManufacturer());
            values.put("caliber", ammo.getCaliber());
            values.put("casing", ammo.getCasing());
            values.put("primer", "");
            values.put("powder", ammo.getPowderType());
            values.put("powderAmount", ammo.getPowderWeight());
            values.put("velocity", ammo.getVelocity());
            values.put("weight", ammo.getWeight());
            values.put("length", ammo.getLength());
            values.put("bullet", ammo.getBullet());
            values.put("minThreshold", 0);
            values.put("maxThreshold", -1);
            values.put("defense", (ammo.getDefense() ? 1 : 0));
            values.put("hunting", (ammo.getHunting() ? 1 : 0));
            values.put("merchant", ammo.getMerchant());
            values.put("price", ammo.getPrice());
            values.put("rounds", ammo.getRounds());
            values.put("date", ammo.getDate());

            long cmpId = mDbId;
            // A duplicate is another row with the same class type, getType result and
            // manufacturer. Its count is added, and its image is adopted when none is set. When
            // editing an existing row, that row is deleted and its event log moved to the
            // duplicate. E.g. editing row 7 with 20 rounds that matches row 3 with 50 deletes row
            // 7 and writes 70 to row 3. With several matches, each later match deletes the row
            // chosen before it, so all collapse into the last.
            for (Ammo item : ammoList) {
                if ((cmpId != item.getDbId()) &&
                        (item.getClassType().equals(ammo.getClassType())) &&
                        (item.getType(this).equals(ammo.getType(this))) &&
                        (item.getManufacturer().equals(ammo.getManufacturer()))) {
                    // duplicate
                    count += item.getCount();
                    if (path.trim().isEmpty()) {
                        path = item.getImage();
                    }
                    if (0 <= mDbId) {
                        EventLogger eventLogger = new EventLogger(this);
                        String log = eventLogger.eventLog("Ammunition", mDbId);
                        // The log is read before the delete so it can be re-attached to the
                        // duplicate. The old log is removed only when that re-attach succeeds.
                        mAmmoDB.DeleteAmmo(mDbId, ammo, true);
                        if ((log != null) &&
                                (eventLogger.logEvent("Ammunition", item.getDbId(), log))) {
                            eventLogger.deleteLog("Ammunition", mDbId);
                        } // logEvent
                    } // DbId zero or more
                    mDbId = item.getDbId();
                } // duplicate found
            } // for duplicate check

            String dirSpec = String.format("%c%c%c",
                    File.pathSeparatorChar, File.separatorChar, File.separatorChar);
            // A path under this record's image directory is stored as just the file name. onStart
            // and fillAmmo rebuild the full path from it. A "://" URI or an empty path is stored
            // unchanged.
            if (!(path.trim().isEmpty()) && !(path.contains(dirSpec))) {
                File file = new File(path);
                String parent = file.getParent();
                if ((parent != null) &&
                        (0 <= mDbId) &&
                        AmmoDatabase.getImageDir(this, mDbId).getPath().startsWith(parent)) {
                    path = file.getName();
                }
            }
            values.put("image", path);
            values.put("count", count);
            // mDbId is -1 for a new record that matched nothing, or the id of the row being edited
            // or merged into.
            dbId = mAmmoDB.UpdateAmmo(values, mDbId, mAmmo);
            if (0 <= dbId) {
                // A purchase event is logged only for a new record with a merchant and a positive
                // number of rounds, so the division below never divides by zero. Units are the
                // count divided by rounds when it divides evenly, and 1 otherwise: 100 rounds in
                // boxes of 50 gives 2 units, 120 gives 1. The per-round price is the price over
                // rounds, e.g. 25.00 / 50 is printed as "0.50".
                if ((0 > orgId) && !(ammo.getMerchant().isEmpty()) && !(0 >= ammo.getRounds())) {
                    String date = ammo.getDate();
                    int ammoCount = ammo.getCount();
                    int rounds = ammo.getRounds();
                    int units = 1;
                    if (0 == (ammoCount % rounds)) {
                        units = (ammoCount / rounds);
                    }

                    String sUnits = "unit";
                    if (1 < units) {
                        sUnits = "units";
                    }

                    // Without a date the event text uses a "**No Date** " placeholder instead of
                    // Database.convertDate.
                    String sDate = "**No Date** ";
                    if (!date.isEmpty()) {
                        sDate = Database.convertDate(date);
                    }
                    EventLogger eventLogger = new EventLogger(this);
                    eventLogger.logEvent("Ammunition", dbId,
                            String.format(Locale.US,
                                    "%s %s\n             %d (%d round) %s\n             $%04.2f/unit ($%04.2f/round)",
                                    sDate, ammo.getMerchant(),
                                    units, rounds, sUnits, ammo.getPrice(), (ammo.getPrice() / rounds)));
                }
                mAmmo = ammo;
            } // update was good
        } else {
            mMsgHandler.sendMessage(
                    mMsgHandler.obtainMessage(ERROR_MSG, "Projectile not specified!!!"));
        }

        return dbId;
    } // updateAmmoData

    /**
     * Copies the content at the URI into the record's image directory, creating the directory if
     * needed, under the display name. It returns true only when every byte was transferred. Only a
     * FileInputStream provides the channel used for the copy, so any other stream type from the
     * provider gives false.
     */
    public boolean updateImage(final Uri uri, final long dbId) {
        boolean image_done = false;

        if (uri != null) {
            File imageDir = AmmoDatabase.getImageDir(this, dbId);
            boolean dirReady = imageDir.exists();
            if (!dirReady) {
                // A directory that neither exists nor can be created gives false without opening
                // the URI.
                dirReady = imageDir.mkdirs();
            }

            if (dirReady) {
                ContentResolver contentResolver = getContentResolver();

                InputStream inputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (inputStream != null) {
                    FileChannel inChannel = null;
                    if (inputStream instanceof FileInputStream) {
                        inChannel = ((FileInputStream) inputStream).getChannel();
                    }

                    if (inChannel != null) {
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(uri, null, null, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String imageName = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                imageName = cursor.getString(index);
                            }
                            cursor.close();
                        }

                        if (imageName != null) {
                            // getName keeps only the last path part, e.g. "a/b.jpg" becomes
                            // "b.jpg", so the copy is written directly inside imageDir.
                            imageName = new File(imageName).getName();
                        }

                        // An empty name, "." or ".." is not used as a file name, and the method
                        // returns false.
                        if (imageName != null && !imageName.isEmpty() &&
                                !imageName.equals(".") && !imageName.equals("..")) {
                            File assetFile = new File(imageDir, imageName);
                            // A file with the same name in the record's directory is deleted
                            // first, so the new image replaces it.
                            if (assetFile.exists()) {
                                assetFile.delete();
                            }
                            FileChannel outChannel = null;
                            try {
                                outChannel = new FileOutputStream(assetFile).getChannel();

                                // transferFrom can copy fewer bytes than asked for. Only a count
                                // equal to the input size marks the copy as done.
                                long transferred = outChannel.transferFrom(inChannel, 0, inChannel.size());
                                if (transferred == inChannel.size()) {
                                    image_done = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (outChannel != null) {
                                try {
                                    outChannel.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } // image name good

                        // The input channel and then the stream are closed whether or not the copy
                        // succeeded.
                        try {
                            inChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } // inChannel good

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } // inputStream good
            } // image directory ready
        }

        return image_done;
    } // updateImage

    /**
     * Receives the text from EditNameDialogFragment and uses the title to tell whether it is a
     * manufacturer or a caliber. Empty text after trimming and names already in the list are
     * ignored. A new name is stored with id -1 in its custom database and inserted just before
     * "Custom...". The new entry is not re-sorted until the next onCreate.
     */
    @Override
    public void onFinishEditDialog(String title, String oldText, String inputText,
                                   Boolean handgun, Boolean rifle) {
        if (null != inputText) {
            inputText = inputText.trim();
            if (!inputText.isEmpty()) {
                if (title.contains(getString(R.string.prompt_custom_manufacturer))) {
                    if (!mListManufacturers.contains(inputText)) {
                        ContentValues values = new ContentValues();
                        String name = inputText;
                        AmmoManufacturerDatabase manfDB = new AmmoManufacturerDatabase(this);
                        values.put("name", name);
                        manfDB.UpdateCustom(values, -1);
                        manfDB.close();

                        // Inserting at size - 1 keeps "Custom..." last. The adapter is rebuilt so
                        // the spinner shows the new entry.
                        mListManufacturers.add(mListManufacturers.size() - 1, name);
                        ArrayAdapter<String> mManufacturerAdapter = new ArrayAdapter<>(
                                this, android.R.layout.simple_spinner_item, mListManufacturers);
                        mManufacturerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mSpinManufacturer.setAdapter(mManufacturerAdapter);

                        // The name was just added, so it is selected. That selection fires
                        // onItemSelected, which records it as mCurrentManufacturer.
                        if (mListManufacturers.contains(inputText)) {
                            mSpinManufacturer.setSelection(mListManufacturers.indexOf(inputText));
                        } else {
                            mSpinManufacturer.setSelection(0);
                        }
                    } // no duplicate
                } else if (title.contains(getString(R.string.prompt_custom_caliber))) {
                    // Applies the same period clean-up used in onCreate before the duplicate
                    // check, so " . 45" and ".45" count as one caliber.
                    Pattern p = Pattern.compile("^\\s*\\.\\s+");   // preceding blanks & period
                    Matcher m = p.matcher(inputText);
                    String caliber = m.replaceFirst(".");
                    if (!mListCalibers.contains(caliber)) {
                        ContentValues values = new ContentValues();
                        CaliberDatabase caliberDB = new CaliberDatabase(this);
                        values.put("name", caliber);
                        // The handgun and rifle flags come from the dialog, and shotgun is always
                        // stored as false.
                        values.put("handgun", handgun);
                        values.put("rifle", rifle);
                        values.put("shotgun", false);
                        caliberDB.UpdateCustom(values, -1);
                        caliberDB.close();

                        mListCalibers.add(mListCalibers.size() - 1, caliber);
                        ArrayAdapter<String> mCaliberAdapter = new ArrayAdapter<>(
                                this, android.R.layout.simple_spinner_item, mListCalibers);
                        mCaliberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mSpinCaliber.setAdapter(mCaliberAdapter);

                        if (mListCalibers.contains(caliber)) {
                            mSpinCaliber.setSelection(mListCalibers.indexOf(caliber));
                        } else {
                            mSpinCaliber.setSelection(0);
                        }
                    } // no duplicate
                } // caliber
            } // name changed
        } // inputText not null
    } // onFinishEditDialog

    /**
     * The dialog's result comes back through onFinishEditDialog, which tests the title to decide
     * where the text goes.
     */
    private void showEditDialog(String title, Boolean handgun, Boolean rifle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditNameDialogFragment fragment =
                EditNameDialogFragment.newInstance(title, handgun, rifle);
        fragment.show(fragmentManager, "fragment_edit_name");
    }

    /**
     * Choosing "Custom..." moves the spinner back to the previous real choice, so the placeholder
     * never stays selected, then opens the name dialog. Any other pick becomes the current choice.
     * Resetting the selection fires this method again with that earlier item.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.manufacturer_spinner) {
            String selection = parent.getItemAtPosition(position).toString();
            if (selection.equals("Custom...")) {
                if (mListManufacturers.contains(mCurrentManufacturer)) {
                    mSpinManufacturer.setSelection(mListManufacturers.indexOf(mCurrentManufacturer));
                } else {
                    mSpinManufacturer.setSelection(0);
                }
                // The manufacturer title contains prompt_custom_manufacturer, which is how
                // onFinishEditDialog recognises it.
                String title = String.format(Locale.US, "%s %s",
                        getString(R.string.prompt_ammo),
                        getString(R.string.prompt_custom_manufacturer));
                showEditDialog(title, false, false);
            } else {
                mCurrentManufacturer = parent.getItemAtPosition(position).toString();
            }
        } else if (parent.getId() == R.id.caliber_spinner) {
            String selection = parent.getItemAtPosition(position).toString();
            if (selection.equals("Custom...")) {
                if (mListCalibers.contains(mCurrentCaliber)) {
                    mSpinCaliber.setSelection(mListCalibers.indexOf(mCurrentCaliber));
                } else {
                    mSpinCaliber.setSelection(0);
                }
                showEditDialog(getString(R.string.prompt_custom_caliber), true, true);
                // A custom caliber is treated as a cartridge while the dialog is open, so the
                // weight field replaces the length spinner.
                mTitleLength.setVisibility(View.GONE);
                mSpinLength.setVisibility(View.GONE);
                mTitleWeight.setVisibility(View.VISIBLE);
                mTextWeight.setVisibility(View.VISIBLE);
            } else {
                mCurrentCaliber = parent.getItemAtPosition(position).toString();
                List<String> list =
                        Arrays.asList(getResources().getStringArray(R.array.shotgun_caliber_array));
                // Shotgun calibers rebuild the length list with the same per-gauge limits as
                // onStart and show the length spinner. Other calibers show the bullet weight
                // field.
                if (list.contains(mCurrentCaliber)) {
                    List<String> newList;
                    if (mCurrentCaliber.equals(".410 Bore")) {
                        newList =
                                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.chamber_410_array)));
                    } else {
                        String[] chamberSizes = getResources().getStringArray(R.array.shell_size_array);
                        newList = new ArrayList<>();
                        float maxLength = 2.75f;
                        if (mCurrentCaliber.equals("10 ga") || mCurrentCaliber.equals("12 ga")) {
                            maxLength = 3.5f;
                        } else if (mCurrentCaliber.equals("20 ga")) {
                            maxLength = 3.0f;
                        }
                        String shellLength;
                        float length;
                        for (String size : chamberSizes) {
                            shellLength = ImageUtil.asciiToShellLength(this, size);
                            length = Float.parseFloat(shellLength.substring(0, shellLength.length() - 1));
                            if (!(length > maxLength)) {
                                newList.add(size);
                            }
                        }
                    }
                    ArrayAdapter<String> newAdapter = new ArrayAdapter<>(
                            this, android.R.layout.simple_spinner_item, newList);
                    newAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinLength.setAdapter(newAdapter);

                    String chamber;
                    if (mAmmo != null) {
                        chamber = ImageUtil.shellLengthToAscii(this, mAmmo.getLength());
                    } else {
                        chamber = ImageUtil.shellLengthToAscii(this, "2.75\"");
                    }
                    if (newList.contains(chamber)) {
                        mSpinLength.setSelection(newList.indexOf(chamber));
                    } else {
                        mSpinLength.setSelection(0);
                    }

                    mTitleWeight.setVisibility(View.GONE);
                    mTextWeight.setVisibility(View.GONE);
                    mTitleLength.setVisibility(View.VISIBLE);
                    mSpinLength.setVisibility(View.VISIBLE);
                } else {
                    mTitleLength.setVisibility(View.GONE);
                    mSpinLength.setVisibility(View.GONE);
                    mTitleWeight.setVisibility(View.VISIBLE);
                    mTextWeight.setVisibility(View.VISIBLE);
                }
            }
        }
    } // onItemSelected

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The radio buttons switch between the manufacturer spinner and the powder fields, matching
     * what onStart shows for a loaded record. A tap on the image opens the same picker as the
     * menu.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.radioManufactured) {
            mRadioManufactured.setChecked(true);
            mRadioHandload.setChecked(false);
            mSpinManufacturer.setVisibility(View.VISIBLE);
            mTitleManufacturer.setVisibility(View.VISIBLE);
            mTitlePowderType.setVisibility(View.GONE);
            mTextPowderType.setVisibility(View.GONE);
            mTitlePowderWeight.setVisibility(View.GONE);
            mTextPowderWeight.setVisibility(View.GONE);
        } else if (view.getId() == R.id.radioHandload) {
            mRadioManufactured.setChecked(false);
            mRadioHandload.setChecked(true);
            mSpinManufacturer.setVisibility(View.GONE);
            mTitleManufacturer.setVisibility(View.GONE);
            mTitlePowderType.setVisibility(View.VISIBLE);
            mTextPowderType.setVisibility(View.VISIBLE);
            mTitlePowderWeight.setVisibility(View.VISIBLE);
            mTextPowderWeight.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.editImage) {
            mImageAmmo.setImageBitmap(null);
            mGetImage.launch("image/*");
        }
    } // onClick

    /**
     * Runs on the main thread for messages sent from the executor workers. Returning false lets
     * the Handler also run its own handleMessage.
     */
    class MyCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            //noinspection SwitchIntDef
            switch (message.what) {
                // show the user a short message
                case INFO_MSG:
                    Toast.makeText(AmmoEditActivity.this.getApplicationContext(),
                            (String) (message.obj), Toast.LENGTH_SHORT).show();
                    break;

                case ERROR_MSG:
                    Toast.makeText(AmmoEditActivity.this.getApplicationContext(),
                            (String) (message.obj), Toast.LENGTH_LONG).show();
                    break;

                // The picked name is shown only with a bitmap that can still be drawn. Otherwise
                // the view and the name are both cleared.
                case UPDATE_IMAGE_MSG:
                    if ((mBitmap != null) && !mBitmap.isRecycled()) {
                        mImageAmmo.setImageBitmap(mBitmap);
                        mTextImageUrl.setText((String) (message.obj));
                    } else {
                        mBitmap = null;
                        mImageAmmo.setImageBitmap(null);
                        mTextImageUrl.setText("");
                    }
                    break;
            }
            return false;
        } // handleMessage
    } // MyCallback

    // required for file provider to grant access to ACTION_IMAGE_CAPTURE
    static class MyActivityResultTakePicture extends ActivityResultContracts.TakePicture {

        /**
         * Keeps the intent that TakePicture builds and only adds the write grant for the output
         * URI.
         */
        @Override
        @CallSuper
        @NonNull
        public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
            final Intent intent = super.createIntent(context, input);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    } // MyActivityResultTakePicture
} // AmmoEditActivity
