/*
 * Shows one ammunition record, chosen by the database id passed in the launching intent, and lets
 * the user change its inventory count, record purchase details and manage a folder of images for
 * it. onStart reloads the whole list from the database, sorts it when the sort order is "caliber",
 * and picks the entry whose id equals mDbId; onResume closes the screen if none matched. Images
 * from the camera or a content picker go through putImage, which copies them on a shared executor
 * and reports back through mMsgHandler, so toasts and thumbnail refreshes run on the main thread.
 * The image viewer overlay, the two delete dialogs and the fling detector all act on the current
 * record and its image directory. A horizontal fling replaces this screen with a new one for the
 * neighbouring record, wrapping at both ends.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Implements two dialog listener interfaces whose methods share names, so Java picks the
 * onDialogPositiveClick or onDialogNegativeClick overload by the dialog type the dialog passes in.
 */
public class AmmoDetailActivity extends AppCompatActivity implements DeleteDialog.DeleteDialogListener, DeleteImageDialog.DeleteDialogListener {
    private final static String TAG = "GunSafe:: AmmoDetailActivity";

    /**
     * Message codes handled by MyCallback: INFO_MSG shows a short toast, ERROR_MSG a long toast,
     * and UPDATE_IMAGE_MSG redraws the thumbnail from mAmmo's primary image.
     */
    private final static int INFO_MSG = 1000;
    private final static int ERROR_MSG = 1001;
    private final static int UPDATE_IMAGE_MSG = 1002;

    /**
     * Built in onCreate on the main thread, so messages sent from executor code are handled on the
     * main thread, where toasts and view changes must happen.
     */
    private Handler mMsgHandler;

    /**
     * Static, so one value is shared by every instance of this screen and outlives each one;
     * onCreate overwrites it only when the intent carries the "Ammo" extra, and -1 means no
     * record, which putImage refuses.
     */
    private static long mDbId = -1;

    private TextView mDisplayTitleLabel;
    private TextView mTextManufacturer;
    private TextView mTextCasing;
    private TextView mTextVelocity;
    private TextView mTextInventory;
    private EditText mEditInventory;
    private TextView mTitleMerchant;
    private TextView mTitlePrice;
    private TextView mTitleQuantity;
    private TextView mTitleRounds;
    private TextView mTextRounds;
    private TextView mTitlePricePerRound;
    private TextView mTextPricePerRound;
    private EditText mEditMerchant;
    private EditText mEditPrice;
    private EditText mEditQuantity;
    private TextView mTextMerchant;
    private TextView mTextPrice;
    private TextView mTitleDate;
    private TextView mTextDate;
    private EditText mEditDate;
    private ImageView mImageView;
    /**
     * Background colour of the image viewer, set from the chosen theme in onCreate.
     */
    private int mBgColor;
    /**
     * Content URI handed to the camera; putImage's executor task compares the imported URI with it
     * to know when a temporary camera file must be removed afterwards.
     */
    private Uri mUri;
    /**
     * Cached thumbnail and the image path it was decoded from; updateImage decodes again only when
     * the path changes or the bitmap is missing.
     */
    private Bitmap mBitmap;
    private String mImageUri;
    private Button mButtonAdjust;
    private ImageButton mButtonPlus;
    private ImageButton mButtonMinus;
    private GestureDetector mDetector;
    private Context mContext;
    /**
     * Non-null only while the image viewer is open; putImage refuses to import without it, and the
     * dismiss listener sets it back to null.
     */
    private StfalconImageViewer<String> mStfalconImageViewer;
    /**
     * True while the adjustment editors are showing; onStart then skips displayDetail so that
     * typed values are not overwritten when the screen comes back from the background.
     */
    private boolean mAdjustment;
    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can show or hide the view-images item
     * later.
     */
    private Menu mMenu;

    /**
     * Current record; stays null when no entry in mAmmoList has id mDbId, and onResume then
     * finishes the screen.
     */
    private Ammo mAmmo;
    /**
     * The list in display order; the swipe handlers find the neighbour of mAmmo here.
     */
    private List<Ammo> mAmmoList;
    /**
     * Closed in onStop and opened again in onRestart, so it is only used between onStart and
     * onStop.
     */
    private AmmoDatabase mAmmoDB;

    /**
     * The camera writes its photo to mUri; only a successful capture is imported, with putImage
     * copying it into the record's image directory.
     */
    private final ActivityResultLauncher<Uri> mTakePicture = registerForActivityResult(new MyActivityResultTakePicture(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isSuccess) {
            Log.d(TAG, String.format(Locale.US, "TakePicture: onActivityResult"));

            if(isSuccess && mUri != null) {
                putImage(mUri);
            }
        }
    });

    /**
     * The picker hands back null when the user cancels; putImage then sends its "Image NOT
     * added!!!" error.
     */
    private final ActivityResultLauncher<String> mGetImage = registerForActivityResult(new MyActivityResultGetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            Log.d(TAG, String.format(Locale.US, "GetContent: onActivityResult"));
            putImage(uri);
        }
    });

    /**
     * Photo-picker result, imported through the same putImage path as the other sources.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> mPickVisualImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            Log.d(TAG, String.format(Locale.US, "PickVisualMedia: onActivityResult"));

            putImage(uri);
        }
    });

    /**
     * Checks its preconditions, reads the image's display name from the content resolver and hands
     * the copy to the executor. The error message is made first so every rejected path sends the
     * same text. An import needs an open viewer, a loaded record, a URI and a non-negative id;
     * without one of them nothing is copied.
     */
    private void putImage(Uri uri) {
        Message msg = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");
        if ((mStfalconImageViewer != null) && (mAmmo != null) && (uri != null) && (0 <= mDbId)) {
            String fname = null;
            ContentResolver contentResolver = getContentResolver();
            String mtype = contentResolver.getType(uri);

            // Only URIs whose MIME type has the major type "image" are accepted: "image/jpeg"
            // gives "image" and passes, "video/mp4" gives "video" and is rejected.
            if ((mtype != null) && (!mtype.isEmpty()) && (mtype.substring(0, mtype.indexOf('/')).equalsIgnoreCase("image"))) {
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The provider's display name becomes the file name inside the image
                        // directory, so two images with the same name replace each other.
                        int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                        fname = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }

            // An empty or missing display name leaves nothing to name the copy with, so the error
            // is sent at once.
            if ((fname != null) && (!fname.isEmpty())) {
                try {
                    final String finalFname = fname;
                    // The copy runs on MainListActivity's shared executor; its result message,
                    // error or info, is posted back through mMsgHandler when the task ends.
                    MainListActivity.mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");
                            try {
                                msg = addImage(contentResolver, uri, finalFname);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A camera photo was written to getFilesDir only to be copied here.
                            if (uri.equals(mUri)) {
                                new File(getFilesDir(), finalFname).delete();
                            }

                            // Sent through the handler rather than shown here, because the toast
                            // must be raised on the main thread.
                            mMsgHandler.sendMessage(msg);
                        }
                    });
                }
                catch(Exception e) {
                    e.printStackTrace();
                    mMsgHandler.sendMessage(msg);
                }
            }
            else {
                mMsgHandler.sendMessage(msg);
            }
        }
        else {
            mMsgHandler.sendMessage(msg);
        }

        return;
    }

    /**
     * Executor-side copy of the content at uri into the record's image directory, creating the
     * directory first if needed. Only streams that are FileInputStream instances are copied,
     * through FileChannel.transferFrom; any other stream returns the error message unchanged. On
     * success it refreshes the open viewer on the UI thread and returns an INFO_MSG, which
     * putImage's task then sends.
     */
    private Message addImage(ContentResolver contentResolver, Uri uri, String fname) throws IOException {
        Message msg = mMsgHandler.obtainMessage(ERROR_MSG, "Image NOT added!!!");
        if ((contentResolver != null) && (uri != null) && (fname != null) && (!fname.isEmpty())) {
            File imageDir = AmmoDatabase.getImageDir(getApplicationContext(), mDbId);
            boolean dirPresent = imageDir.exists();
            // Reached when the directory already exists or mkdirs just created it; if creation
            // fails, the error message is returned.
            if ((dirPresent) || ((!dirPresent) && imageDir.mkdirs())) {
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (inputStream != null) {
                    final File newPathFile;
                    FileChannel inputChannel = (inputStream instanceof FileInputStream) ? ((FileInputStream)inputStream).getChannel() : null;

                    if (inputChannel != null) {
                        newPathFile = new File(imageDir, fname);
                        // Canonical paths resolve parts such as "..", so a display name like
                        // "../x.jpg" would land outside imageDir; the copy is then abandoned and
                        // the error message returned.
                        if (!isInsideDir(imageDir, newPathFile)) {
                            inputChannel.close();
                            inputStream.close();
                            return msg;
                        }
                        // A file with the same name is deleted first so the new content replaces
                        // it rather than mixing with old bytes.
                        if (newPathFile.exists()) {
                            newPathFile.delete();
                        }

                        FileOutputStream outputStream = new FileOutputStream(newPathFile);
                        FileChannel outputChannel = outputStream.getChannel();
                        if (outputChannel != null) {
                            // Copies the whole source starting at offset 0; the import counts as
                            // done only when the bytes copied equal the source size, so a short
                            // transfer keeps the error message.
                            long bytesCopied = outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                            outputChannel.close();

                            if (bytesCopied == inputChannel.size()) {
                                // View changes must happen on the UI thread. This reloads the
                                // directory list, shows it in the viewer and moves to the new
                                // file, falling back to the primary image and then to index 0.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The viewer may have been closed while the copy ran.
                                        if (mStfalconImageViewer == null) {
                                            return;
                                        }
                                        List<String> imageList = getImageList(AmmoDatabase.getImageDir(getApplicationContext(), mDbId));
                                        int cpos = imageList.indexOf(newPathFile.getPath());

                                        mStfalconImageViewer.updateImages(imageList);
                                        if (cpos < 0) {
                                            cpos = imageList.indexOf(mAmmo.getImage());
                                        }
                                        if (cpos < 0) {
                                            cpos = 0;
                                        }
                                        // An empty list has no valid position, so the viewer is
                                        // closed and its field cleared instead of being pointed at
                                        // index 0.
                                        if (cpos < imageList.size()) {
                                            mStfalconImageViewer.setCurrentPosition(cpos);
                                        } else {
                                            mStfalconImageViewer.close();
                                            mStfalconImageViewer = null;
                                        }
                                    }
                                });

                                // Returned to the caller, which sends it; the viewer refresh above
                                // may run before or after the toast.
                                msg = mMsgHandler.obtainMessage(INFO_MSG, "Image added!");
                            }
                        }

                        inputChannel.close();
                    }

                    inputStream.close();
                }
            }
        }

        return msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; a missing or unknown "pref_theme" value falls back to the light theme.
        int aTheme;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String themeKey = prefs.getString("pref_theme", "Light");

        switch (themeKey) {
            case "Light":
                aTheme = R.style.AppThemeLight;
                getColor(R.color.textLightTheme);
                mBgColor = getColor(R.color.backgroundLightTheme);
                break;
            case "Dark":
                aTheme = R.style.AppThemeDark;
                getColor(R.color.textDarkTheme);
                mBgColor = getColor(R.color.backgroundDarkTheme);
                break;
            case "Alloy":
                aTheme = R.style.AppThemeLight_Alloy;
                getColor(R.color.textAlloyTheme);
                mBgColor = getColor(R.color.backgroundAlloyTheme);
                break;
            case "Black":
                aTheme = R.style.AppThemeDark_Black;
                getColor(R.color.textDarkTheme);
                mBgColor = getColor(R.color.colorBlack);
                break;
            default:
                aTheme = R.style.AppThemeLight;
                getColor(R.color.textLightTheme);
                mBgColor = getColor(R.color.backgroundLightTheme);
        }

        this.setTheme(aTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ammo_detail);

        MyCallback mHandlerCallback = new MyCallback();
        // The handler takes the looper of the thread that builds it, here the main thread, so
        // MyCallback always runs on the UI thread.
        mMsgHandler = new Handler(mHandlerCallback);
        mContext = this;
        mAdjustment = false;
        mImageUri = null;
        mBitmap = null;

        mDisplayTitleLabel = findViewById(R.id.tv_display_title);
        mTitleMerchant = findViewById(R.id.titleMerchant);
        mTitlePrice = findViewById(R.id.titlePrice);
        mTitleDate = findViewById(R.id.titleDate);
        mTitleQuantity = findViewById(R.id.titleQuantity);
        mTitleRounds = findViewById(R.id.titleRounds);
        mTitlePricePerRound = findViewById(R.id.titlePricePerRound);
        mEditMerchant = findViewById(R.id.editMerchant);
        mEditPrice = findViewById(R.id.editPrice);
        mEditQuantity = findViewById(R.id.editQuantity);
        mEditDate = findViewById(R.id.editDate);
        mTextMerchant = findViewById(R.id.textMerchant);
        mTextPrice = findViewById(R.id.textPrice);
        mTextRounds = findViewById(R.id.textRounds);
        mTextPricePerRound = findViewById(R.id.textPricePerRound);
        mTextDate = findViewById(R.id.textDate);

        mTextManufacturer = findViewById(R.id.textAmmoManufacturer);
        mTextCasing = findViewById(R.id.textAmmoCasing);
        mTextVelocity = findViewById(R.id.textAmmoVelocity);
        mTextInventory = findViewById(R.id.textInventory);
        mEditInventory = findViewById(R.id.editInventory);
        mImageView = findViewById(R.id.ammo_image);
        mButtonAdjust = findViewById(R.id.buttonAdjust);
        mButtonPlus = findViewById(R.id.buttonPlus);
        mButtonMinus = findViewById(R.id.buttonMinus);

        // Tapping the thumbnail opens the same image viewer as the view-images menu item.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages();
            }
        });

        // Switches into adjustment mode: read-only rows are hidden and the inventory editor and
        // +/- buttons are shown. Handloads skip merchant, price and quantity, since buttonClick
        // records purchase details only when a price is typed. The date editor is filled with
        // today in MM/dd/yyyy, the format buttonClick parses.
        mButtonAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonAdjust.setVisibility(View.GONE);
                mTextMerchant.setVisibility(View.GONE);
                mTextPrice.setVisibility(View.GONE);
                mTitleRounds.setVisibility(View.GONE);
                mTextRounds.setVisibility(View.GONE);
                mTitlePricePerRound.setVisibility(View.GONE);
                mTextPricePerRound.setVisibility(View.GONE);
                mTextDate.setVisibility(View.GONE);
                mEditInventory.setVisibility(View.VISIBLE);
                mButtonPlus.setVisibility(View.VISIBLE);
                mButtonMinus.setVisibility(View.VISIBLE);
                if (mAmmo.isHandload()) {
                    mTitleMerchant.setVisibility(View.GONE);
                    mEditMerchant.setVisibility(View.GONE);
                    mTitlePrice.setVisibility(View.GONE);
                    mEditPrice.setVisibility(View.GONE);
                    mTitleQuantity.setVisibility(View.GONE);
                    mEditQuantity.setVisibility(View.GONE);
                } else {
                    mTitleMerchant.setVisibility(View.VISIBLE);
                    mEditMerchant.setVisibility(View.VISIBLE);
                    mTitlePrice.setVisibility(View.VISIBLE);
                    mEditPrice.setVisibility(View.VISIBLE);
                    mTitleQuantity.setVisibility(View.VISIBLE);
                    mEditQuantity.setVisibility(View.VISIBLE);
                    // Cleared so a plain count change leaves the price empty, which makes
                    // buttonClick save only the count and write no log entry.
                    mEditPrice.setText("");
                    mEditQuantity.setText("");
                }
                mTitleDate.setVisibility(View.VISIBLE);
                mEditDate.setVisibility(View.VISIBLE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                mEditDate.setText(simpleDateFormat.format(new Date()));
                mAdjustment = true;
            }
        });

        // Both buttons call buttonClick, which tells plus from minus by the view id.
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(v);
            }
        });

        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick(v);
            }
        });

        // Fed from dispatchTouchEvent, so flings are seen before the child views handle the touch.
        mDetector = new GestureDetector(this, new MyGestureListener());

        mAmmoDB = new AmmoDatabase(this);

        // retrieve extras
        Intent intent = getIntent();
        // The extra holds the record's database id; without it the static mDbId keeps its earlier
        // value.
        if( (intent != null) && intent.hasExtra("Ammo") ) {
            mDbId = intent.getLongExtra("Ammo", 0);
        }

        return;
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when a stopped screen comes back, so this reopens the database that
        // onStop closed; the first start does not pass through here.
        super.onRestart();

        mAmmoDB.open();

        return;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The list is rebuilt on every start so changes made in AmmoEditActivity or elsewhere show
        // when the user returns. The record is matched by id; if none matches, mAmmo stays null
        // and onResume finishes the screen.
        mAmmo = null;
        mAmmoList = AmmoDatabase.getAmmoList(mContext, mAmmoDB.getAmmo(null));
        // Only the "caliber" order is re-sorted here with Ammo's natural order; other orders keep
        // the order getAmmoList returns.
        if (mAmmoDB.getSortOrder().equals("caliber")) {
            mAmmoList.sort(Ammo::compareTo);
        }
        for (Ammo a : mAmmoList) {
            if (mDbId != a.getDbId()) {
                continue;
            }

            mAmmo = a;
            if(!mAdjustment) {
                displayDetail();
            }
            break;
        }

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume always follows onStart, so a record removed from the database, leaving no
        // match, closes this screen instead of showing stale data.
        if(mAmmo == null) {
            finish();
        }

        return;
    }

    @Override
    protected void onPause() {
        super.onPause();

        return;
    }

    @Override
    protected void onStop() {
        // Closed before super.onStop; onRestart reopens it if the screen comes back.
        mAmmoDB.close();
        super.onStop();

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        return;
    }

    /**
     * Shows the view-images menu item only when the record's image directory holds at least one
     * file; it does nothing until the menu has been created and mMenu is set.
     */
    protected void updateMenuItems() {
        if (mMenu != null) {
            MenuItem viewImagesItem;
            File imageDir = AmmoDatabase.getImageDir(this, mDbId);

            if (imageDir != null) {
                List<String> imageList = getImageList(imageDir);
                viewImagesItem = mMenu.findItem(R.id.action_view_images);
                viewImagesItem.setVisible(imageList.size() > 0);
            }
        }

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_ammo_detail, menu);

        // Sets the initial visibility of the view-images item from the files on disk.
        updateMenuItems();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // The home arrow goes through the back-press dispatcher, so it acts like the system back
        // button.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (itemId == R.id.action_edit) {
            // The edit screen gets the same "Ammo" id extra this screen reads; a negative id is
            // not passed on.
            Intent intent = new Intent(mContext, AmmoEditActivity.class);

            if (0 <= mDbId) {
                intent.putExtra("Ammo", mDbId);
            }

            startActivity(intent);
        } else if (itemId == R.id.action_view_images) {
            viewImages();
        } else if (itemId == R.id.action_delete) {
            DialogFragment deleteDialog = new DeleteDialog();
            deleteDialog.show(getSupportFragmentManager(), "ammoDelete");
        } else if (itemId == R.id.action_view_log) {
            // The log screen is opened for the "Ammunition" log with this record's id as "DbId".
            Intent intent = new Intent(mContext, LogViewActivity.class);
            intent.putExtra("Log", "Ammunition");
            intent.putExtra("DbId", mDbId);

            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Applies the number typed in the inventory editor. Plus adds it to the count and gathers
     * purchase details; minus subtracts it. Text that is not a number leaves the adjustment at 0,
     * so the count is saved unchanged. The count and any purchase details are written through a
     * separate AmmoDatabase, and only after that write succeeds are mAmmo's count and the display
     * updated and the editors hidden. Example: count 100, "50" and plus gives 150; minus gives 50.
     */
    public void buttonClick(View view) {
        String dateText = "";
        String merchantText = "";
        String priceText = "";
        String countText = mEditInventory.getText().toString();
        int adjustment = 0;
        int quantity = 0;

        if (!countText.isEmpty()) {
            int count = mAmmo.getCount();

            try {
                adjustment = Integer.parseInt(countText);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (adjustment > 0) {
                int buttonId = view.getId();
                if (buttonId == R.id.buttonPlus) {
                    count += adjustment;
                    dateText = mEditDate.getText().toString();
                    String qtext = mEditQuantity.getText().toString();
                    // An empty quantity means one unit, so a typed price is treated as the price
                    // of the whole amount added.
                    if (!qtext.isEmpty()) {
                        try {
                            quantity = Integer.parseInt(qtext);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        quantity = 1;
                    }
                    merchantText = mEditMerchant.getText().toString();
                    priceText = mEditPrice.getText().toString();
                    // The trimmed date is parsed and formatted again, so a date typed without
                    // leading zeros is stored padded in MM/dd/yyyy form.
                    String dateStr = dateText.trim();
                    dateText = dateStr;
                    if (!dateStr.isEmpty()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                        ParsePosition parsePosition = new ParsePosition(0);
                        try {
                            // Parsing with a ParsePosition returns null instead of throwing;
                            // requireNonNull turns that into an exception, and the catch then
                            // stores an empty date.
                            dateText = sdf.format(Objects.requireNonNull(sdf.parse(dateStr, parsePosition)));
                        } catch (Exception e) {
                            dateText = "";
                            e.printStackTrace();
                        }
                    }
                } else if (buttonId == R.id.buttonMinus) {
                    count = mAmmo.getCount() - adjustment;
                }
            }

            // Starts from the stored price so that a minus press, which never fills priceText,
            // still shows the old price afterwards.
            float unitPrice = mAmmo.getPrice();
            int totalRounds = 0;

            ContentValues values = new ContentValues();
            values.put("count", count);

            // Purchase details are saved only on a plus press with a typed price; a price that is
            // not a number is stored as 0. Rounds per unit use integer division: 100 rounds in 2
            // units gives 50, and 101 in 2 also gives 50.
            if (!priceText.isEmpty()) {
                try {
                    unitPrice = Float.parseFloat(priceText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    unitPrice = 0.0f;
                }

                mAmmo.setMerchant(merchantText);
                mAmmo.setPrice(unitPrice);
                if (quantity > 0) {
                    mAmmo.setRounds(adjustment / quantity);
                } else {
                    mAmmo.setRounds(adjustment);
                }
                mAmmo.setDate(dateText);

                values.put("merchant", mAmmo.getMerchant());
                values.put("price", mAmmo.getPrice());
                values.put("rounds", mAmmo.getRounds());
                values.put("date", mAmmo.getDate());
            }

            // A separate database object is opened for this update and closed at the end, apart
            // from mAmmoDB; a non-negative result counts as success and is passed to the event
            // log.
            AmmoDatabase ammoDatabase = new AmmoDatabase(mContext);

            long result = ammoDatabase.UpdateAmmo(values, mDbId, mAmmo);

            if (0 <= result) {

                // A log entry is written only for purchases with a price and at least one unit.
                // The per-round price divides the price of all units by the rounds added, so $25.00
                // a unit of 50 rounds is logged as $0.50/round.
                if ((!priceText.isEmpty()) && (quantity > 0)) {
                    String plural = (1 < quantity) ? "units" : "unit";
                    // An empty date is logged as "**No Date** ".
                    String dstr = (!dateText.isEmpty()) ? Database.convertDate(dateText) : "**No Date** ";

                    EventLogger eventLogger = new EventLogger(AmmoDetailActivity.this);
                    String logEvent = String.format(Locale.US, "%s %s\n             %d (%d round) %s\n             $%04.2f/unit ($%04.2f/round)",
                            dstr, merchantText, quantity, mAmmo.getRounds(), plural, unitPrice, (unitPrice * quantity / adjustment));
                    eventLogger.logEvent("Ammunition", result, logEvent);
                }

                // The in-memory count changes only after the database accepted the update, so a
                // failed write leaves the screen and mAmmo showing the old count.
                mAmmo.setCount(count);
                Toast.makeText(mContext, "Count updated!", Toast.LENGTH_SHORT).show();

                mTextMerchant.setText(mAmmo.getMerchant());
                mTextPrice.setText(String.format(Locale.US, "$%.2f", unitPrice));
                mTextDate.setText(Database.convertDate(mAmmo.getDate()));
                totalRounds = mAmmo.getRounds();
                if (totalRounds > 0) {
                    if (0.0f != unitPrice) {
                        // The display divides the unit price by rounds per unit: $25.00 with 50
                        // rounds shows $0.50; with a zero price the per-round row keeps its
                        // previous visibility.
                        mTextPricePerRound.setText(String.format(Locale.US, "$%.2f", (unitPrice / totalRounds)));
                        mTextPricePerRound.setVisibility(View.VISIBLE);
                        mTitlePricePerRound.setVisibility(View.VISIBLE);
                    }
                    mTextRounds.setText(String.valueOf(totalRounds));
                    mTextRounds.setVisibility(View.VISIBLE);
                    mTitleRounds.setVisibility(View.VISIBLE);
                }

                mTextInventory.setText(String.valueOf(mAmmo.getCount()));
                mEditInventory.setText("");
                mAdjustment = false;
                mButtonAdjust.setVisibility(View.VISIBLE);

                // With no merchant, no date and a zero price there is nothing to show, so the
                // whole purchase block is hidden.
                if (mAmmo.getMerchant().isEmpty() && mAmmo.getDate().isEmpty() && 0.0f == unitPrice) {
                    mTitleMerchant.setVisibility(View.GONE);
                    mTitlePrice.setVisibility(View.GONE);
                    mTitleDate.setVisibility(View.GONE);
                    mTextMerchant.setVisibility(View.GONE);
                    mTextPrice.setVisibility(View.GONE);
                    mTextDate.setVisibility(View.GONE);
                } else {
                    mTitleMerchant.setVisibility(View.VISIBLE);
                    mTitlePrice.setVisibility(View.VISIBLE);
                    mTitleDate.setVisibility(View.VISIBLE);
                    mTextMerchant.setVisibility(View.VISIBLE);
                    mTextPrice.setVisibility(View.VISIBLE);
                    mTextDate.setVisibility(View.VISIBLE);
                }

                // Returns to display mode; these editors are hidden on every successful update,
                // whichever fields were visible.
                mEditInventory.setVisibility(View.GONE);
                mButtonPlus.setVisibility(View.GONE);
                mButtonMinus.setVisibility(View.GONE);
                mEditMerchant.setVisibility(View.GONE);
                mEditPrice.setVisibility(View.GONE);
                mTitleQuantity.setVisibility(View.GONE);
                mEditQuantity.setVisibility(View.GONE);
                mEditDate.setVisibility(View.GONE);
            } else {
                Toast.makeText(mContext, "Count NOT updated!!!", Toast.LENGTH_LONG).show();
            }

            ammoDatabase.close();
        } else {
            Toast.makeText(mContext, "No value specified!!!", Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Fills the display from mAmmo and sets which rows show. The title is the type text, plus "*"
     * for defensive loads. Casing is hidden when empty, "Other" or "None (Muzzleload)", and
     * velocity when not positive. Handloads show no purchase rows, and their date only when one is
     * stored. For bought ammunition a price of 30.00 with 20 rounds shows $1.50 per round.
     */
    public void displayDetail() {
        String casing = mAmmo.getCasing();
        float unitPrice = 0;
        String defense = mAmmo.getDefense() ? "*" : "";
        int velocity = mAmmo.getVelocity();

        String title = mAmmo.getType(mContext) + defense;
        mDisplayTitleLabel.setText(title);
        mTextManufacturer.setText(mAmmo.getManufacturer());

        // Refreshes the thumbnail first; it decodes again only if the primary image path changed.
        updateImage();

        if (!casing.isEmpty() && !casing.equals("Other") && !casing.equals("None (Muzzleload)")) {
            mTextCasing.setText(String.format(Locale.US, "%s Casing", casing));
            mTextCasing.setVisibility(View.VISIBLE);
        } else {
            mTextCasing.setVisibility(View.GONE);
        }

        if (velocity > 0) {
            mTextVelocity.setText(String.format(Locale.US, "Velocity:  %d fps", velocity));
            mTextVelocity.setVisibility(View.VISIBLE);
        } else {
            mTextVelocity.setVisibility(View.GONE);
        }
        mTextInventory.setText(String.valueOf(mAmmo.getCount()));
        mTitleDate.setVisibility(View.VISIBLE);
        mTextDate.setVisibility(View.VISIBLE);

        if (mAmmo.isHandload()) {
            mTitleMerchant.setVisibility(View.GONE);
            mTitlePrice.setVisibility(View.GONE);
            mTextMerchant.setVisibility(View.GONE);
            mTextPrice.setVisibility(View.GONE);
            mTitleRounds.setVisibility(View.GONE);
            mTextRounds.setVisibility(View.GONE);
            mTitlePricePerRound.setVisibility(View.GONE);
            mTextPricePerRound.setVisibility(View.GONE);
            if (mAmmo.getDate().isEmpty()) {
                mTitleDate.setVisibility(View.GONE);
                mTextDate.setVisibility(View.GONE);
            }
        } else {
            mTitleMerchant.setVisibility(View.VISIBLE);
            mTitlePrice.setVisibility(View.VISIBLE);
            mTextMerchant.setVisibility(View.VISIBLE);
            mTextPrice.setVisibility(View.VISIBLE);
            mTextMerchant.setText(mAmmo.getMerchant());
            mEditMerchant.setText(mAmmo.getMerchant());
            // A zero price hides the rounds and per-round rows.
            unitPrice = mAmmo.getPrice();

            // Rows are shown with rounds and per-round price only when the price is non-zero and
            // rounds are positive, which also avoids dividing by zero.
            if (0.0f != unitPrice) {
                int totalRounds = mAmmo.getRounds();

                if (totalRounds > 0) {
                    mTextRounds.setText(String.valueOf(totalRounds));
                    mTextPricePerRound.setText(String.format(Locale.US, "$%.2f", (unitPrice / (float) totalRounds)));
                    mTitleRounds.setVisibility(View.VISIBLE);
                    mTextRounds.setVisibility(View.VISIBLE);
                    mTitlePricePerRound.setVisibility(View.VISIBLE);
                    mTextPricePerRound.setVisibility(View.VISIBLE);
                } else {
                    mTitleRounds.setVisibility(View.GONE);
                    mTextRounds.setVisibility(View.GONE);
                    mTitlePricePerRound.setVisibility(View.GONE);
                    mTextPricePerRound.setVisibility(View.GONE);
                }
                mTextPrice.setText(String.format(Locale.US, "$%.2f", unitPrice));
                mEditPrice.setText(String.format(Locale.US, "%.2f", unitPrice));
                mTitleMerchant.setVisibility(View.VISIBLE);
                mTitlePrice.setVisibility(View.VISIBLE);
                mTitleDate.setVisibility(View.VISIBLE);
                mTextMerchant.setVisibility(View.VISIBLE);
                mTextPrice.setVisibility(View.VISIBLE);
                mTextDate.setVisibility(View.VISIBLE);
            } else {
                mTextPrice.setText("");
                mEditPrice.setText("");
                mTitleRounds.setVisibility(View.GONE);
                mTextRounds.setVisibility(View.GONE);
                mTitlePricePerRound.setVisibility(View.GONE);
                mTextPricePerRound.setVisibility(View.GONE);
                // With no price, the merchant, price and date rows hide only when merchant and
                // date are both empty.
                if (mAmmo.getMerchant().isEmpty() && mAmmo.getDate().isEmpty()) {
                    mTitleMerchant.setVisibility(View.GONE);
                    mTitlePrice.setVisibility(View.GONE);
                    mTitleDate.setVisibility(View.GONE);
                    mTextMerchant.setVisibility(View.GONE);
                    mTextPrice.setVisibility(View.GONE);
                    mTextDate.setVisibility(View.GONE);
                }
            }
        }

        // The date row shows Database.convertDate's form of the stored text, while the editor
        // keeps the raw MM/dd/yyyy string buttonClick parses.
        mTextDate.setText(Database.convertDate(mAmmo.getDate()));
        mEditDate.setText(mAmmo.getDate());

        return;
    }

    /**
     * Lists the plain files of the directory, skipping subdirectories, then rotates the list so
     * the primary image comes first while keeping the cyclic order. Example: [a, b, c, d] with
     * primary c at index 2 becomes [c, d, a, b]. A primary path that matches no listed full path
     * leaves the order as listFiles gave it, and a directory that cannot be listed gives an empty
     * list. mAmmo must be set before this is called.
     */
    private List<String> getImageList(File imageDir) {
        File[] files = imageDir.listFiles();
        List<String> imageList = new ArrayList<String>();

        if(files != null) {
            String primaryImage = mAmmo.getImage();
            int pimage = -1;

            for (File f : files) {
                if (f.isDirectory()) {
                    continue;
                }

                imageList.add(f.getPath());
            }

            if (primaryImage != null && !primaryImage.isEmpty()) {
                pimage = imageList.indexOf(primaryImage);
                // Each turn moves the head to the tail, so pimage turns of the loop bring the
                // primary image to index 0.
                while (pimage > 0) {
                    imageList.add(imageList.remove(0));
                    pimage--;
                }
            }
        }

        return imageList;
    }

    /**
     * Shows mAmmo's primary image in the thumbnail, decoded at two thirds of the smaller display
     * dimension in each axis: a smaller dimension of 1080 gives a 720 by 720 target. An empty path
     * leaves the bitmap null, which clears the view. Clearing mImageUri forces a fresh decode on
     * the next call.
     */
    public void updateImage() {
        String ammoImage = mAmmo.getImage();

        if ((mImageUri == null) || (!mImageUri.equals(ammoImage)) || ((null == mBitmap))) {
            // The old bitmap is recycled before being replaced so its memory is freed at once; it
            // is never reused after this.
            if(mBitmap != null) {
                if(!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }

            if(!ammoImage.isEmpty()) {
                mBitmap = ImageUtil.decodeSampledBitmapFromFile(ammoImage, ImageUtil.getMinDisplayDimension(this) * 2 / 3, ImageUtil.getMinDisplayDimension(this) * 2 / 3);
            }

            mImageUri = ammoImage;
        }

        mImageView.setImageBitmap(mBitmap);

        return;
    }

    /**
     * Copies a content URI into the image directory on the calling thread and returns the display
     * name used, or null if any step failed. Unlike the executor version it deletes the new file
     * when the byte count falls short, and it shows a toast on success, so it must be called on
     * the main thread.
     */
    public String addImage(Uri uri) throws IOException {
        String imageName = null;
        boolean success = false;

        if (uri != null) {
            File imageDir = AmmoDatabase.getImageDir(this, mDbId);
            boolean dirPresent = imageDir.exists();
            if ((dirPresent) || ((!dirPresent) && imageDir.mkdirs())) {
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                        imageName = cursor.getString(columnIndex);

                    }
                    cursor.close();
                }

                if ((imageName != null) && (!imageName.isEmpty())) {

                    InputStream inputStream = resolver.openInputStream(uri);
                    if (inputStream != null) {
                        FileChannel inputChannel = (inputStream instanceof FileInputStream) ? ((FileInputStream) inputStream).getChannel() : null;

                        if (inputChannel != null) {
                            File newPathFile = new File(imageDir, imageName);
                            if (!isInsideDir(imageDir, newPathFile)) {
                                inputChannel.close();
                                inputStream.close();
                                return null;
                            }
                            if (newPathFile.exists()) {
                                newPathFile.delete();
                            }

                            FileOutputStream outputStream = new FileOutputStream(newPathFile);
                            FileChannel outputChannel = outputStream.getChannel();
                            long bytesCopied = outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                            outputChannel.close();
                            if (bytesCopied == inputChannel.size()) {
                                success = true;
                                Toast.makeText(this, "Image updated!", Toast.LENGTH_SHORT).show();
                            } else {
                                newPathFile.delete();
                            }
                            inputChannel.close();
                        }

                        inputStream.close();
                    }
                }
            }
        }

        return success ? imageName : null;
    }

    /**
     * Canonical paths resolve "." and ".." parts and symbolic links. The separator is appended so
     * that a sibling directory sharing the prefix does not pass: a file in "images2" fails against
     * base "images/".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Opens the full-screen viewer over the record's images with an overlay of action buttons:
     * make primary (bottom centre), take picture (bottom start, shown only with a camera and
     * granted permission), add (bottom end), and small delete and download buttons above add and
     * camera. Buttons that act on "the current image" read the viewer's current position and look
     * it up in a freshly built directory list.
     */
    void viewImages() {
        List<String> imageList = getImageList(AmmoDatabase.getImageDir(this, mDbId));

        RelativeLayout overlay = new RelativeLayout(AmmoDetailActivity.this);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        RelativeLayout.LayoutParams primaryParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        FloatingActionButton primaryButton = new FloatingActionButton(this);
        FloatingActionButton cameraButton = new FloatingActionButton(this);
        FloatingActionButton addButton = new FloatingActionButton(this);
        FloatingActionButton deleteButton = new FloatingActionButton(this);

        int cpos = imageList.indexOf(mAmmo.getImage());

        overlay.setLayoutParams(overlayParams);

        primaryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        primaryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        primaryButton.setId(View.generateViewId());
        primaryButton.setBackgroundColor(getColor(R.color.colorAccent));
        primaryButton.setSize(FloatingActionButton.SIZE_NORMAL);
        primaryButton.setImageResource(R.drawable.done_48px);
        // Makes the shown image the primary one: mAmmo keeps the full path, while the database
        // gets only the file name. Choosing the current primary writes nothing; the viewer is
        // dismissed in every case.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> imageList = getImageList(AmmoDatabase.getImageDir(getApplicationContext(), mDbId));
                int position = mStfalconImageViewer.currentPosition();
                String imgPath = (position >= 0) && (position < imageList.size()) ? imageList.get(position) : "";

                if ((imgPath != null) && (!imgPath.equals(mAmmo.getImage()))) {
                    ContentValues values = new ContentValues();

                    File file = new File(imgPath);
                    mAmmo.setImage(imgPath);
                    values.put("image", file.getName());
                    long result = mAmmoDB.UpdateAmmoRaw(values, mDbId);
                    if (0 <= result) {
                        updateImage();
                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to update image!!!", Toast.LENGTH_LONG).show();
                    }
                }

                mStfalconImageViewer.dismiss();
            }
        });

        cameraParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        cameraParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cameraButton.setId(View.generateViewId());
        cameraButton.setBackgroundColor(getColor(R.color.colorAccent));
        cameraButton.setSize(FloatingActionButton.SIZE_NORMAL);
        cameraButton.setImageResource(R.drawable.add_a_photo_48px);
        // Each photo gets a random UUID name with "_" in place of "-" and ".jpg" added, inside
        // getFilesDir, exposed through FileProvider. mUri is saved so the callback imports it and
        // putImage's task deletes the temporary file after copying.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                File filesDir = getFilesDir();
                String fname = String.format(Locale.US, "%s.jpg", UUID.randomUUID().toString().replaceAll("-", "_"));
                File imageFile = new File(filesDir, fname);

                if(filesDir.exists()) {
                    mUri = FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", imageFile);
                    mTakePicture.launch(mUri);
                }
            }
        });

        addParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addButton.setId(View.generateViewId());
        addButton.setBackgroundColor(getColor(R.color.colorAccent));
        addButton.setSize(FloatingActionButton.SIZE_NORMAL);
        addButton.setImageResource(R.drawable.add_photo_alternate_48px);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGetImage.launch("image/*");
            }
        });

        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        deleteParams.addRule(RelativeLayout.ABOVE, addButton.getId());
        deleteButton.setId(View.generateViewId());
        deleteButton.setBackgroundColor(getColor(R.color.colorAccent));
        deleteButton.setSize(FloatingActionButton.SIZE_MINI);
        deleteButton.setImageResource(R.drawable.delete_48px);
        // Only asks for confirmation; the deletion runs in
        // onDialogPositiveClick(DeleteImageDialog).
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment deleteDialog = new DeleteImageDialog();
                deleteDialog.show(getSupportFragmentManager(), "gunImageDelete");
            }
        });

        FloatingActionButton downloadButton = new FloatingActionButton(this);
        RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        downloadParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        downloadParams.addRule(RelativeLayout.ABOVE, cameraButton.getId());
        downloadButton.setId(View.generateViewId());
        downloadButton.setBackgroundColor(getColor(R.color.colorAccent));
        downloadButton.setSize(FloatingActionButton.SIZE_MINI);
        downloadButton.setImageResource(R.drawable.download_48px);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener already runs on the UI thread, so runOnUiThread runs this at
                // once, before onClick returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        List<String> imageList = getImageList(AmmoDatabase.getImageDir(context, mDbId));
                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        int position = mStfalconImageViewer.currentPosition();
                        String fname = (position >= 0) && (position < imageList.size()) ? imageList.get(position) : "";
                        String msg = "Image download failed!!!";

                        // Copies the shown image into the public Downloads directory under its own
                        // file name; the copy needs a current image and a Downloads directory that
                        // exists or can be created.
                        if( (downloadDir != null) && (!fname.isEmpty()) && (downloadDir.exists() || downloadDir.mkdirs()) ) {
                            Path from = Paths.get(fname);
                            Path base = null;
                            File newPathFile = new File(downloadDir, from.toFile().getName());

                            try {
                                // No REPLACE_EXISTING option is given, so an existing file of that
                                // name makes Files.copy throw FileAlreadyExistsException and a
                                // specific message is shown; base stays null on either failure.
                                base = Files.copy(from, newPathFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                            }
                            catch(FileAlreadyExistsException e) {
                                e.printStackTrace();
                                msg = "File already exists!!!";
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (base != null) {
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(INFO_MSG, "Image downloaded!"));
                            } else {
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, msg));
                            }
                        }
                        else {
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(ERROR_MSG, "Image download failed!!!"));
                        }

                        return;
                    }
                });

                return;
            }
        });

        // Margins are raw pixels; the small buttons get different insets from the normal ones and
        // sit above their neighbours through the ABOVE rules.
        primaryParams.setMargins(80, 32, 80, 80);
        cameraParams.setMargins(80, 32, 80, 80);
        addParams.setMargins(80, 32, 80, 80);
        deleteParams.setMargins(104, 80, 104, 32);
        downloadParams.setMargins(104, 80, 104, 32);
        primaryButton.setLayoutParams(primaryParams);
        cameraButton.setLayoutParams(cameraParams);
        addButton.setLayoutParams(addParams);
        deleteButton.setLayoutParams(deleteParams);
        downloadButton.setLayoutParams(downloadParams);
        overlay.addView(primaryButton);
        overlay.addView(cameraButton);
        overlay.addView(addButton);
        overlay.addView(deleteButton);
        overlay.addView(downloadButton);

        primaryButton.setTooltipText("Make primary image");
        cameraButton.setTooltipText("Take picture");
        // Hidden by default and shown only when the device reports a camera and CAMERA permission
        // is already granted; no permission is requested here.
        cameraButton.setVisibility(View.GONE);
        if( (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ) {
            cameraButton.setVisibility(View.VISIBLE);
        }
        addButton.setTooltipText("Add image");
        deleteButton.setTooltipText("Delete image");
        downloadButton.setTooltipText("Download image");

        cpos = (cpos >= 0) ? cpos : 0;
        // Each path is loaded with Glide. Swipe-to-dismiss and zoom are enabled, and the start
        // position is the primary image. On dismiss the menu item is refreshed only when no images
        // remain, and the field is cleared so putImage and addImage see the viewer as closed.
        mStfalconImageViewer =
                new StfalconImageViewer.Builder<>(this, imageList, new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Glide.with(getApplicationContext()).load(image).into(imageView);
                        return;
                    }
                }).withImageMarginPixels(16).withOverlayView(overlay).withStartPosition(cpos).withBackgroundColor(mBgColor).allowSwipeToDismiss(true).allowZooming(true).withDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        List<String> imageList = getImageList(AmmoDatabase.getImageDir(getApplicationContext(), mDbId));

                        if (imageList.size() <= 0) {
                            updateMenuItems();
                        }

                        mStfalconImageViewer.close();
                        mStfalconImageViewer = null;
                    }
                }).show();

            return;
    }

    @Override
    public void onDialogPositiveClick(DeleteDialog dialog) {
        // The name is built before deletion so the toast can still name the record afterwards.
        String itemName = mAmmo.getManufacturer() + " " + mAmmo.getType(mContext);

        // After the record is deleted, its log entries, every file getImageList returns and then
        // the directory itself are removed. File.delete removes a directory only when it is empty,
        // so a subdirectory left inside keeps it. The screen then finishes.
        if( mAmmoDB.DeleteAmmo(mDbId, mAmmo, true) ) {
            File imageDir = AmmoDatabase.getImageDir(this, mDbId);
            List<String> imageList = getImageList(imageDir);
            EventLogger eventLogger = new EventLogger(this);
            eventLogger.deleteLog("Ammunition", mDbId);
            for (String f : imageList) {
                File file = new File(f);
                file.delete();
            }

            imageDir.delete();  // Delete directory

            Toast.makeText(this, "'" + itemName + "' deleted!", Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            Toast.makeText(this, "'" + itemName + "' NOT deleted!", Toast.LENGTH_LONG).show();
        }

        return;
    }

    @Override
    public void onDialogNegativeClick(DeleteDialog dialog) {
        return;
    }

    /**
     * Deletes the image at the viewer's current position. The database is updated first, then the
     * file is removed, and the database is rolled back if the file deletion fails. Removing the
     * last entry moves to the one before: with three images, deleting index 2 leaves position 1.
     * Deleting index 0, the primary after rotation, makes the next image primary; deleting the
     * only image clears the primary. A position past the list's end does nothing.
     */
    @Override
    public void onDialogPositiveClick(DeleteImageDialog dialog) {
        List<String> imageList = getImageList(AmmoDatabase.getImageDir(getApplicationContext(), mDbId));
        File imageFile;
        int position = mStfalconImageViewer.currentPosition();

        // delete appropriate image file
        if(position < imageList.size()) {
            imageFile = new File(imageList.get(position));

            if( (mAmmo != null) ) {
                imageList.remove(position);
                position = (position >= imageList.size()) ? position - 1 : position;
                if (imageList.size() > 0) {
                    mStfalconImageViewer.updateImages(imageList);
                    if (position >= 0) {
                        mStfalconImageViewer.setCurrentPosition(position);
                    } else {
                        return;
                    }

                    // Example: [a, b, c] with a deleted leaves position 0 and makes b primary;
                    // deleting b leaves position 1 and keeps a, whose name is written back
                    // unchanged.
                    if (position == 0) {
                        mAmmo.setImage(imageList.get(0));
                    }
                } else {
                    mAmmo.setImage("");
                }

                long result = -1;

                ContentValues values = new ContentValues();
                // The database holds only the file name, as the primary-image button stores it.
                values.put("image", new File(mAmmo.getImage()).getName());
                result = mAmmoDB.UpdateAmmoRaw(values, mAmmo.getDbId());

                if(0 <= result) {
                    if(imageFile.delete()) {
                        mImageUri = null; // This forces imageView update
                        mImageView.setImageBitmap(null);
                        if(mAmmo.getImage().isEmpty()) {
                            mStfalconImageViewer.dismiss();
                        }
                    }
                    else {
                        // restore image setting
                        imageList.add(position, imageFile.getPath());
                        mAmmo.setImage(imageList.get(position));
                        values.clear();
                        values.put("image", new File(mAmmo.getImage()).getName());
                        result = mAmmoDB.UpdateAmmoRaw(values, mAmmo.getDbId());
                        if(0 > result) {
                            Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
                            mStfalconImageViewer.dismiss();
                        }
                    }

                    // The thumbnail is redrawn through the handler after this method returns;
                    // mImageUri was cleared so updateImage decodes again instead of trusting its
                    // cache.
                    mMsgHandler.sendEmptyMessage(UPDATE_IMAGE_MSG);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
                    mStfalconImageViewer.dismiss();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Failed to delete image!!!", Toast.LENGTH_LONG).show();
            }
        }

        return;
    }

    @Override
    public void onDialogNegativeClick(DeleteImageDialog dialog) {
        return;
    }

    /**
     * Moves to the previous record in display order, wrapping from the first to the last: with
     * five records index 0 goes to 4. A different record is opened as a new screen and this one
     * finishes with a left-to-right slide; a single-record list stays put. Nothing happens if
     * mAmmo is not in the list.
     */
    public void onSwipeRight() {
        int position = mAmmoList.indexOf(mAmmo) - 1;

        if( 0 <= mAmmoList.indexOf(mAmmo) ) {
            if (position < 0) {
                position = mAmmoList.size() - 1;
            }

            try {
                mAmmo = mAmmoList.get(position);
                if (mDbId != mAmmo.getDbId()) {
                    Intent intent = new Intent(AmmoDetailActivity.this, AmmoDetailActivity.class);
                    intent.putExtra("Ammo", mAmmo.getDbId());
                    startActivity(intent);
                    finish();
                    AmmoDetailActivity.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Moves to the next record, wrapping from the last to the first: with five records index 4
     * goes to 0. The new screen slides in from the right and this one finishes.
     */
    public void onSwipeLeft() {
        int position = mAmmoList.indexOf(mAmmo) + 1;

        if( 0 <= mAmmoList.indexOf(mAmmo) ) {
            if (position >= mAmmoList.size()) {
                position = 0;
            }

            try {
                mAmmo = mAmmoList.get(position);
                if (mDbId != mAmmo.getDbId()) {
                    Intent intent = new Intent(AmmoDetailActivity.this, AmmoDetailActivity.class);
                    intent.putExtra("Ammo", mAmmo.getDbId());
                    startActivity(intent);
                    finish();
                    AmmoDetailActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before the child views; only a recognised fling is
        // consumed, because onDown returns false and the press still reaches buttons and the
        // thumbnail.
        if ((mDetector != null) && mDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives touches no child view handled; mDetector is set in onCreate before any touch
        // can arrive.
        return mDetector.onTouchEvent(event);
    }

    /**
     * Runs on the main thread because mMsgHandler was built there; returning false lets Handler
     * fall through to its own handleMessage, which does nothing for a plain Handler.
     */
    class MyCallback implements Handler.Callback {
        public boolean handleMessage(Message msg){
            int msgId = msg.what;
            String msgStr;

            switch (msgId) {
                case INFO_MSG:
                    msgStr = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_MSG:
                    msgStr = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
                    break;
                case UPDATE_IMAGE_MSG:
                    updateImage();
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * A fling counts as a swipe when it is mostly horizontal, travels more than 100 pixels and
     * moves faster than 100 pixels per second horizontally. Example: dx -150, dy 40 and vx -800
     * calls onSwipeLeft, the next record; a rightward fling goes to the previous one.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        public boolean onDown(MotionEvent e) { return false; }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = moveEvent.getY() - downEvent.getY();
                float diffX = moveEvent.getX() - downEvent.getX();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Adds the write-grant flag so the camera app may write the photo into the FileProvider URI
     * passed as input.
     */
    static class MyActivityResultTakePicture extends ActivityResultContracts.TakePicture {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
            Intent intent = super.createIntent(context, input);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }

    static class MyActivityResultGetContent extends  ActivityResultContracts.GetContent {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String input) {
            Intent intent = super.createIntent(context, input);
            intent.setType("image/*");
            return intent;
        }
    }
}
