/*
 * Runs the app's main screen: a ViewPager2 of list fragments with a navigation drawer and an add
 * button, behind an optional biometric or device-credential prompt and a runtime-permission round.
 * onCreate applies the saved theme and picks the storage directory, then either shows the prompt
 * or goes straight to checkPermissions. When storage access is held, both routes reach
 * storagePermissionGranted, which marks the session authenticated and asks for the first fragment
 * refresh. Backup, restore and image relocation run on a shared static thread pool and report back
 * through a Handler, whose MyCallback switch shows toasts, hides the progress bar and recreates
 * the activity. Static flags carry authentication, pending-restore and settings-change state
 * across recreate(), and onStart and onNewIntent act on the changes the preference listener
 * records.
 */
package net.mimevex.android.gunsafe;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.mimevex.android.gunsafe.settings.SettingsActivity;

/**
 * Acts as its own fragment-attach listener, as the FragmentListBase.FragmentListener that supplies
 * the shared executor through getExecutorService, and as the preference listener that is
 * registered in onCreate and removed in onDestroy.
 */
public class MainListActivity extends AppCompatActivity implements FragmentOnAttachListener,
        FragmentListBase.FragmentListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag used by every Log.d call in this class.
     */
    private static final String TAG = "GunSafe:: MainListActivity";

    /**
     * Unique work names for the two daily notification jobs; they are the keys used to enqueue the
     * jobs and to cancel them.
     */
    public static final String GUN_WORK_NAME = "GunNotification";
    public static final String AMMO_WORK_NAME = "AmmoNotification";

    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int INITIAL_POOL_SIZE = Math.min(4, NUMBER_OF_CORES);
    /**
     * The pool is sized by MAX_POOL_SIZE: on an 8-core device INITIAL_POOL_SIZE is min(4, 8) = 4
     * and MAX_POOL_SIZE is max(2, 4) = 4; on a single-core device they are 1 and 2, so the pool
     * always has at least two threads.
     */
    private static final int MAX_POOL_SIZE = Math.max(2, INITIAL_POOL_SIZE);

    /**
     * Static, so it is shared by every instance: onCreate replaces it with a new fixed pool, and
     * onDestroy shuts it down and sets it back to null, which getExecutorService then returns.
     */
    static ExecutorService mExecutorService = null;

    /**
     * Set at the start of onCreate; the splash screen condition measures the sleep time from this
     * moment.
     */
    public static long mStartTime = 0L;
    /**
     * Static, so a recreate() in the same process skips the prompt in onCreate. Only
     * storagePermissionGranted sets it to true, and fragment refreshes in onRestart and MyCallback
     * are skipped while it is false.
     */
    public static boolean mAuthenticated = false;

    /**
     * Set by onImportComplete after a successful restore; onDestroy then moves the restored images
     * and clears it.
     */
    private static boolean mRestorePending = false;
    /**
     * Raised by the preference listener for any change except the CCW disclaimer key, and consumed
     * by whichever of onStart or onNewIntent runs first.
     */
    private static boolean mSettingsChanged = false;
    /**
     * True only when the removable-storage preference now differs from the cached
     * mPrefRemovableStorage; it selects RELOCATE_DATA over a plain recreate.
     */
    private static boolean mSettingsChangedStorage = false;
    /**
     * Cached removable-storage choice, read in onCreate and refreshed by RELOCATE_DATA, so the
     * listener can tell a real storage change from a rewrite of the same value.
     */
    private static boolean mPrefRemovableStorage = false;

    private Context mContext;
    private Handler mHandler;
    private File mInternalDataDir;
    private File mExternalFileDir;
    private File mImageFileDir;
    private ViewPager2 mViewPager;
    private DrawerLayout mDrawerLayout;
    private FloatingActionButton mFab;
    private ProgressBar mProgressBar;
    /**
     * Kept in a field so onRestart can register the same callback on a rebuilt pager.
     */
    private ViewPager2.OnPageChangeCallback mPageChangeListener;

    /**
     * Handler message codes dispatched by MyCallback: the three in this group start work (fragment
     * refresh, data relocation, recreate), and the next three only touch the progress bar or show
     * a toast.
     */
    private static final int REFRESH_FRAGMENT_DATA = 1003;
    private static final int RELOCATE_DATA = 1008;
    private static final int RECREATE = 1009;

    private static final int CANCEL_PROGRESS_BAR = 1000;
    private static final int INFO_MSG = 1001;
    private static final int ERROR_MSG = 1002;

    /**
     * Ids of the last periodic requests built here; they only act as non-null markers that work
     * was enqueued by this instance before it is cancelled by name.
     */
    private UUID mGunWorkRequestId = null;
    private UUID mAmmoWorkRequestId = null;

    /**
     * Runs on every preference write, including writes made by the settings screen and by the
     * relocation worker. It only records the change in the static flags and acts on the
     * notification setting at once; recreating the activity is left to onStart or onNewIntent.
     */
    @Override
    public void
    onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Implementation of OnSharedPreferenceChangeListener Interface
        if (null != key) {
            // Changing the CCW disclaimer preference, which the drawer reads each time the CCW
            // laws item is tapped, does not mark settings as changed, so it causes no recreate.
            if (!(key.equals(getString(R.string.pref_disclaimer_ccw_key)))) {
                mSettingsChanged = true;
                // Example: with the cached value false and the new value true, the storage flag
                // becomes true; if the user switches back to false before returning, the next
                // write sets the flag to false again, and only a plain recreate follows.
                if (key.equals(getString(R.string.pref_removable_storage_key)))
                    mSettingsChangedStorage =
                            mPrefRemovableStorage != sharedPreferences.getBoolean(key, getString(R.string.pref_removable_storage_default).equals("true"));
                else if (key.equals(getString(R.string.pref_notification_key))) {
                    boolean notificationsEnabled =
                            sharedPreferences.getBoolean(key, getString(R.string.pref_notification_default).equals("true"));
                    // Disabling notifications cancels both unique jobs right away instead of
                    // waiting for a recreate.
                    if (!notificationsEnabled) {
                        WorkManager w = WorkManager.getInstance(mContext);
                        // Only work this instance enqueued is cancelled, by its unique name: an
                        // UPDATE re-enqueue keeps the first request's id. A null id cancels nothing.
                        if (mAmmoWorkRequestId != null)
                            w.cancelUniqueWork(AMMO_WORK_NAME);
                        if (mGunWorkRequestId != null)
                            w.cancelUniqueWork(GUN_WORK_NAME);
                    } else {
                        // Enabling notifications re-enqueues both daily jobs; the UPDATE policy
                        // means an already scheduled job is updated rather than duplicated.
                        enqueueGunWorkRequest();
                        enqueueAmmoWorkRequest();
                    }
                }
            }
        }
    }

    /**
     * Restore flow: the content picker returns a Uri, the import runs on the pool, and
     * notifyImportResult brings the outcome back to the UI thread, where onImportComplete
     * recreates the activity.
     */
    private final ActivityResultLauncher<String> mRestoreData =
        registerForActivityResult(new MyActivityResultGetContent(),
            new ActivityResultCallback<>() {
                @Override
                public void onActivityResult(Uri result) {
                    // The picker returns null when the user cancels, and then nothing happens.
                    if (result != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        try {
                            // execute can throw, for example on a pool that has been shut down;
                            // the catch hides the progress bar and shows the error, because no
                            // completion callback will come.
                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    boolean status = false;
                                    try {
                                        // Any exception from the import is only printed, and the
                                        // status stays false, so notifyImportResult is called
                                        // exactly once on every path through this runnable.
                                        status = dataImport(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    notifyImportResult(status);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mProgressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(),
                                    String.format(Locale.US, "Database Restore Failed: %s!", ex.toString()),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

    /**
     * Backup flow, the mirror of restore: the create-document picker returns the target Uri, and
     * dataExport writes the archive on the pool before notifyExportResult reports back.
     */
    private final ActivityResultLauncher<String> mBackupData =
        registerForActivityResult(new MyActivityResultCreateDocument("application/octet-stream"),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        if (result != null) {
                            // The progress bar stays visible until onExportComplete posts
                            // CANCEL_PROGRESS_BAR, or until the catch below hides it when execute
                            // throws.
                            mProgressBar.setVisibility(View.VISIBLE);
                            try {
                                mExecutorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean status = false;
                                        try {
                                            status = dataExport(result);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Reached whether or not dataExport threw, so the UI
                                        // always gets one result and hides the progress bar.
                                        notifyExportResult(status);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(getApplicationContext(),
                                        String.format(Locale.US, "Database Backup Failed: %s!", ex.toString()),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

    /**
     * Continues checkPermissions after the system dialog. For each storage permission it takes the
     * grant from the result map if that permission was asked for, and otherwise uses the current
     * grant state, so permissions granted earlier still count.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
                boolean readExternalStorage;
                boolean writeExternalStorage;
                // true when a storage permission was part of this request
                boolean storageRequested;
                // storageRequested records whether a storage permission was in this request; it is
                // later passed to storagePermissionGranted to choose between a recreate and a
                // first-time unlock.
                if (grantResults.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    readExternalStorage = Boolean.TRUE.equals(grantResults.get(Manifest.permission.READ_EXTERNAL_STORAGE));
                    storageRequested = true;
                } else {
                    readExternalStorage = (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    storageRequested = false;
                }
                if (grantResults.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    writeExternalStorage = Boolean.TRUE.equals(grantResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    storageRequested = true;
                } else
                    writeExternalStorage = (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                // Example on API 33 with only CAMERA requested and READ_MEDIA_IMAGES already
                // granted: both flags become true and storageRequested is false, so
                // storagePermissionGranted(false) performs the first-time unlock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 on, READ_MEDIA_IMAGES stands for both read and write, as in
                    // checkPermissions.
                    readExternalStorage = writeExternalStorage = (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
                    storageRequested = grantResults.containsKey(Manifest.permission.READ_MEDIA_IMAGES);
                }

                // Notifications are scheduled when POST_NOTIFICATIONS was granted in this request
                // or is already held; enqueueNotifications still checks the user preference.
                if ((grantResults.containsKey(Manifest.permission.POST_NOTIFICATIONS) && Boolean.TRUE.equals(grantResults.get(Manifest.permission.POST_NOTIFICATIONS))) ||
                    ((ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.POST_NOTIFICATIONS)) == PackageManager.PERMISSION_GRANTED)) {
                    enqueueNotifications();
                }
                // When storage is still missing, storagePermissionGranted is not called, so
                // mAuthenticated stays false and the refresh paths that check it do nothing.
                if (readExternalStorage && writeExternalStorage)
                    storagePermissionGranted(storageRequested);
            });

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate; the condition below keeps
        // it up until the configured sleep time has passed since mStartTime.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        mStartTime = new Date().getTime();
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                // Example: with a sleep time of 1500 ms, a check 400 ms after start gives diff =
                // 1100, so the splash stays; at 1600 ms diff is -100 and the splash is dismissed.
                long diff = mStartTime + (long)MainListActivity.this.getResources().getInteger(R.integer.splash_sleep_time) - (new Date().getTime());
                return (0 < diff);
            }
        });
        super.onCreate(savedInstanceState);
        Log.d(TAG, String.format(Locale.US, "onCreate"));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // This listener registration is undone in onDestroy; it is what feeds mSettingsChanged
        // while the settings activity is open on top.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // The cached value must be read before any preference write, because the listener compares
        // new writes against it.
        mPrefRemovableStorage = sharedPref.getBoolean(getString(R.string.pref_removable_storage_key),
                                                      getString(R.string.pref_removable_storage_default).equals("true"));
        mInternalDataDir = getDataDir();
        // By default the primary external files directory is used; the loop below replaces it only
        // when a removable storage directory that is not emulated is found, taking the first such
        // entry.
        mExternalFileDir = getExternalFilesDir("");
        if (mPrefRemovableStorage) {
            // if the user wants to use the external SD card, find it
            File[] externalFileDir = getExternalFilesDirs("");
            for (File dir : externalFileDir) {
                if (Environment.isExternalStorageRemovable(dir) &&
                        !Environment.isExternalStorageEmulated(dir)) {
                    mExternalFileDir = dir;
                    break;
                }
            }
        }

        // Unknown theme names fall through to the Light case, so any stored value yields a valid
        // theme and colour set.
        String appTheme = sharedPref.getString("pref_theme", "Light");
        int textColor;
        int backgroundColor;
        int backgroundHighLightColor;
        int popupTheme;
        int theme;
        switch (appTheme) {
            case "Alloy":
                theme = R.style.AppThemeLight_Alloy_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textAlloyTheme);
                backgroundColor = getColor(R.color.backgroundAlloyTheme);
                backgroundHighLightColor = Color.BLUE;
                break;
            case "Dark":
                theme = R.style.AppThemeDark_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Dark;
                textColor = getColor(R.color.textDarkTheme);
                backgroundColor = getColor(R.color.backgroundDarkTheme);
                backgroundHighLightColor = Color.MAGENTA;
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Black;
                textColor = getColor(R.color.textDarkTheme);
                backgroundColor = getColor(R.color.colorBlack);
                backgroundHighLightColor = Color.MAGENTA;
                break;
            case "Light":   // Light theme
            default:
                theme = R.style.AppThemeLight_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textLightTheme);
                backgroundColor = getColor(R.color.backgroundLightTheme);
                backgroundHighLightColor = Color.BLUE;
                break;
        }
        // setTheme is called before setContentView, so the inflated views use the chosen style.
        setTheme(theme);

        BiometricManager biometricManager = BiometricManager.from(this);
        // canAuthenticate returns BIOMETRIC_SUCCESS only when one of the listed authenticators is
        // available and enrolled; otherwise the prompt is skipped and checkPermissions runs
        // directly.
        int authResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        boolean bioAuthPref = sharedPref.getBoolean(getString(R.string.pref_authentication_key),
                                                     getString(R.string.pref_authentication_key).equals("true"));
        // The prompt is shown once per process: after a successful unlock, mAuthenticated is true
        // and a recreate goes straight to checkPermissions.
        if (!mAuthenticated && (BiometricManager.BIOMETRIC_SUCCESS == authResult) && bioAuthPref) {
            Log.d(TAG, "App can authenticate using biometrics.");

            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(MainListActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    // no biometric hardware present
                    if (BiometricPrompt.ERROR_HW_NOT_PRESENT == errorCode) {
                        checkPermissions();
                    } else {
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_LONG).show();
                        // Any other error, including the user dismissing the prompt, closes the
                        // activity.
                        finish();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // A successful unlock continues with the same permission check as the
                    // no-prompt path; mAuthenticated is set later, in storagePermissionGranted.
                    checkPermissions();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            // No negative button is set, which the builder requires when DEVICE_CREDENTIAL is
            // among the allowed authenticators.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("GunSafe Authentication")
                    .setSubtitle("Sign-in")
                    .setDescription("Provide authentication credential")
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();

            // authenticate returns at once and the callbacks arrive later on the main executor, so
            // the views below are built before the outcome is known.
            biometricPrompt.authenticate(promptInfo);
        } else {
            // In this path checkPermissions runs before mHandler and mViewPager exist; if no
            // permission is missing, storagePermissionGranted sees a null pager and only sets
            // mAuthenticated.
            checkPermissions();
        }

        setContentView(R.layout.activity_main_list);
        getWindow().getDecorView().setBackgroundColor(backgroundColor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        // add home button
        ActionBar actionbar = getSupportActionBar();
        if (null != actionbar) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        // Registers the attach listener so onAttachFragment logs each fragment as the pager
        // creates it.
        getSupportFragmentManager().addFragmentOnAttachListener(this);

        // Locate the DrawerLayout view
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Setup the drawer navigation view
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Setup click events on the Navigation View Items.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // close drawer when item is tapped
                        mDrawerLayout.closeDrawers();

                        Intent intent = null;
                        Context ctxt = mContext;

                        int id = menuItem.getItemId();

                        // The range-log item opens RangeBagContent when at least one record with
                        // final = 0 exists, and RangeLogActivity otherwise; if the query returns
                        // null, nothing is opened.
                        if (id == R.id.action_range_log) {
                            DatabaseRangeBag database = new DatabaseRangeBag(mContext);
                            Cursor cursorRangeBag =  database.getSomeRecords("final = 0", null, null);
                            if (null != cursorRangeBag) {
                                if (cursorRangeBag.moveToFirst()) {
                                    intent = new Intent(ctxt, RangeBagContent.class);
                                } else {
                                    // Intent to the Range Log Activity
                                    intent = new Intent(ctxt, RangeLogActivity.class);
                                }
                                // The cursor is only used to choose the target activity, so it is
                                // closed right after startActivity.
                                startActivity(intent);
                                cursorRangeBag.close();
                            }
                            database.close();
                        } else if (id == R.id.action_restore) {
                            // The picker accepts any application MIME type; the chosen file is
                            // handled by the mRestoreData callback.
                            mRestoreData.launch("application/*");
                        } else if (id == R.id.action_backup) {
                            // The suggested backup name is the app name with a .dbz extension, for
                            // example "GunSafe.dbz" when the app name is "GunSafe".
                            String defaultFileName =
                                    String.format("%s.dbz", getString(R.string.app_name));
                            mBackupData.launch(defaultFileName);
                        } else if (id == R.id.action_cc_laws) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean disclaimerEnabled =
                                    sharedPref.getBoolean(getString(R.string.pref_disclaimer_ccw_key),
                                                          getString(R.string.pref_disclaimer_ccw_default).equals("true"));
                            // The state list is shown only while the disclaimer preference is
                            // true; otherwise the disclaimer activity is opened instead.
                            if (disclaimerEnabled) {
                                // Show the state list dialog
                                StateListDialog dialog = new StateListDialog();
                                dialog.show(getSupportFragmentManager(), "states");
                            } else {
                                intent = new Intent(ctxt, DisclaimerCcwActivity.class);
                                startActivity(intent);
                            }
                        } else if (id == R.id.action_custom_edit) {
                            intent = new Intent(ctxt, CustomActivity.class);
                            startActivity(intent);
                        } else if (id == R.id.action_settings) {
                            // Intent to the Settings Activity
                            intent = new Intent(ctxt, SettingsActivity.class);
                            startActivity(intent);
                        } else if (id == R.id.action_about) {
                            // Intent to the About Activity
                            intent = new Intent(ctxt, AboutActivity.class);
                            startActivity(intent);
                        }
                        // Every item is reported as handled, including ids that match no branch.
                        return true;
                    }
                }
        );

        mProgressBar = findViewById(R.id.progressBar1);
        // Indeterminate, because import, export and relocation report no progress, only
        // completion.
        mProgressBar.setIndeterminate(true);

        // mContext, mHandler and the pool are created only after the prompt or permission request
        // has been started; the callbacks that use them run after onCreate returns.
        mContext = this;
        MyCallback myCallback = new MyCallback();
        // The Handler is bound to the main looper, so worker threads post messages here to touch
        // views or call recreate.
        mHandler = new Handler(myCallback);
        // Each onCreate replaces the static pool; onDestroy shuts down whichever pool the field
        // holds at that time.
        mExecutorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        Log.d(TAG, String.format(Locale.US, "Cores: %d, Thread Pool: %d", NUMBER_OF_CORES, MAX_POOL_SIZE));

        // Back first closes an open drawer. Otherwise the callback disables itself and dispatches
        // back again, so the default handling finishes the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (mDrawerLayout != null) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START, true);
                    } else {
                        // Disable the back button to close the activity
                        this.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } else {
                    // Disable the back button to close the activity
                    this.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // On each page change, the title is taken from the selected fragment and the add button
        // switches between the ammunition and gun icons.
        mPageChangeListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // requireNonNull throws if the pager has no adapter; the adapter is set in
                // onCreate before this callback is registered.
                SectionStatePageAdapter adapter = (SectionStatePageAdapter) Objects.requireNonNull(mViewPager.getAdapter());
                FragmentListBase fragmentListBase = (FragmentListBase) adapter.getFragment(position);
                updateTitle(fragmentListBase);
                if (SectionStatePageAdapter.AMMUNITION_POS != position)
                    mFab.setImageIcon(Icon.createWithResource(mContext, R.mipmap.gun_bg2));
                else
                    mFab.setImageIcon(Icon.createWithResource(mContext, R.mipmap.ammo_bg2));
            }
        };

        // note: fragments are lazy loaded, so nothing actually gets created here
        SectionStatePageAdapter adapter = new SectionStatePageAdapter(this, this);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(adapter);
        mViewPager.registerOnPageChangeCallback(mPageChangeListener);
        // Gives the list fragments the text and highlight colours of the chosen theme; these
        // static values are set before any fragment is created lazily.
        FragmentListBase.setAdapterParms(textColor, backgroundHighLightColor);

        mFab = findViewById(R.id.fab);
        // Sets the initial icon, since onPageSelected may not have fired yet for the starting
        // page.
        if (SectionStatePageAdapter.AMMUNITION_POS == mViewPager.getCurrentItem())
            mFab.setImageIcon(Icon.createWithResource(this, R.mipmap.ammo_bg2));
        else
            mFab.setImageIcon(Icon.createWithResource(this, R.mipmap.gun_bg2));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button opens the editor that matches the visible page: the ammunition
                // list opens AmmoEditActivity, and every other page opens GunEditActivity.
                SectionStatePageAdapter adapter = (SectionStatePageAdapter) mViewPager.getAdapter();
                if (adapter != null) {
                    Context context = getApplicationContext();
                    Fragment fragment = adapter.getFragment(mViewPager.getCurrentItem());
                    Intent intent = null;
                    if (fragment instanceof FragmentListAmmo) {
                        intent = new Intent(context, AmmoEditActivity.class);
                    } else {
                        intent = new Intent(context, GunEditActivity.class);
                        // Only the wish-list page passes WishListOnly as true, so a gun added from
                        // that page starts as a wish-list entry.
                        boolean wishListOnly = (fragment instanceof FragmentListWish);
                        intent.putExtra("WishListOnly", wishListOnly);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, String.format(Locale.US, "onRestart"));
        // Rebuilds the pager if it is missing, reusing the stored page callback so titles and
        // icons keep updating.
        if (null == mViewPager) {
            SectionStatePageAdapter adapter = new SectionStatePageAdapter(this, this);
            mViewPager = findViewById(R.id.view_pager);
            mViewPager.setAdapter(adapter);
            mViewPager.registerOnPageChangeCallback(mPageChangeListener);
        }
        // Only an authenticated session refreshes the visible fragment when returning from another
        // activity; notifyItemChanged then rebinds that page.
        if (mAuthenticated && (mViewPager != null)) {
            SectionStatePageAdapter adapter = (SectionStatePageAdapter) mViewPager.getAdapter();
            FragmentListBase fragmentListBase = null;
            if (adapter != null)
                fragmentListBase = (FragmentListBase) adapter.getFragment(mViewPager.getCurrentItem());
            if (fragmentListBase != null) {
                fragmentListBase.refresh();
                adapter.notifyItemChanged(mViewPager.getCurrentItem());
            }
        }
    }

    @Override
    protected void
    onStart() {
        Log.d(TAG, String.format(Locale.US, "onStart"));
        super.onStart();
        // A settings change made while this activity was stopped is handled here: a storage change
        // goes through RELOCATE_DATA, which recreates the activity after the move, and any other
        // change recreates it at once.
        if (mSettingsChanged) {
            mSettingsChanged = false;
            // The drawer is closed without animation, since the activity is about to be recreated.
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START, false);
            }
            if (mSettingsChangedStorage) {
                mSettingsChangedStorage = false;
                mHandler.sendEmptyMessage(RELOCATE_DATA);
            } else {
                recreate();
            }
        } else {
            // The gun query runs with the database's wish-list-only flag forced to true, and the
            // earlier value is restored right after, so the count decides whether the wish-list
            // page is shown.
            GunDatabase gunDatabase = new GunDatabase(this);
            boolean wishlistOnly = gunDatabase.getWishlistOnly();
            gunDatabase.setWishlistOnly(true);
            Cursor cursor = gunDatabase.getAllGuns(null);
            gunDatabase.setWishlistOnly(wishlistOnly);
            if (null != cursor) {
                // When the activity is started, set the current state used by the fragments to display the guns or wishlist
                // based on the number of guns and wishlist in list.
                SectionStatePageAdapter adapter = (SectionStatePageAdapter) mViewPager.getAdapter();
                if (adapter != null) {
                    // One or more matching rows enable the wish-list page.
                    if (cursor.getCount() > 0) {
                        adapter.enableWishList(true);
                    } else {
                        // With an active search, an empty result does not hide the wish-list page;
                        // it is hidden only when there is no search string.
                        if(gunDatabase.getSearchStr() == null) {
                            adapter.enableWishList(false);
                            // Example: if the pager was on page index 2 and disabling the wish
                            // list leaves 2 pages, 2 >= 2, so the pager moves back to page 0.
                            if(mViewPager.getCurrentItem() >= (mViewPager.getAdapter().getItemCount())) {
                                mViewPager.setCurrentItem(0);
                            }
                        }
                    }
                }
                cursor.close();
            }
            gunDatabase.close();
            // Refreshes the cached image directory on each start, since a storage move can change
            // it.
            mImageFileDir = Database.getImageDir(this);
        }
    }

    @Override
    protected void
    onStop() {
        super.onStop();
        Log.d(TAG, String.format(Locale.US, "onStop"));
    }

    @Override
    protected void
    onDestroy() {
        super.onDestroy();
        Log.d(TAG, String.format(Locale.US, "onDestroy"));
        // Removes the listener registered in onCreate, so a destroyed instance no longer changes
        // the static flags.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // A successful import sets this flag and then calls recreate, so the restored images are
        // moved here as the old instance goes away.
        if (mRestorePending) {
            MyZipUtil.gunImageMove(mContext);
            MyZipUtil.ammoImageMove(mContext);
            mRestorePending = false;
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        // Shuts down the shared pool and clears the static field; tasks already queued still
        // finish after shutdown.
        if (null != mExecutorService) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    @Override
    public void
    onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        Log.d(TAG, String.format(Locale.US, "onAttachFragment: %s", fragment));
    }

    /**
     * Called by a list fragment when its contents change; the title is updated only when that
     * fragment is the page currently shown.
     */
    public void
    fragmentListChanged(FragmentListBase fragment) {
        SectionStatePageAdapter adapter = (SectionStatePageAdapter) mViewPager.getAdapter();
        if ((adapter != null) && (adapter.getFragmentPosition(fragment) == mViewPager.getCurrentItem()))
            updateTitle(fragment);
    }

    /**
     * Hiding uses GONE here, while the other paths in this class use INVISIBLE.
     */
    public void
    showProgressBar(boolean show) {
        if (show)
            mProgressBar.setVisibility(View.VISIBLE);
        else
            mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void
    onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, String.format(Locale.US, "onNewIntent: %s", intent.toString()));

        // With no pending settings change, the intent goes to a fragment: an intent with a Caliber
        // extra goes to the ammunition page, and any other intent goes to the current page.
        if(!mSettingsChanged) {
            if (mViewPager != null) {
                SectionStatePageAdapter adapter = (SectionStatePageAdapter) mViewPager.getAdapter();
                Fragment fragment = null;
                if (adapter != null) {
                    if (intent.hasExtra("Caliber"))
                        fragment = adapter.getFragment(SectionStatePageAdapter.AMMUNITION_POS);
                    else
                        fragment = adapter.getFragment(mViewPager.getCurrentItem());
                }
                if (null != fragment)
                    ((FragmentListBase)fragment).handleIntent(intent);
            }
        } else {
            // A pending settings change takes priority over the intent. RELOCATE_DATA is only
            // posted, so it runs after this recreate() has been requested.
            mSettingsChanged = false;
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START, false);
            }
            if (mSettingsChangedStorage) {
                mSettingsChangedStorage = false;
                mHandler.sendEmptyMessage(RELOCATE_DATA);
            }
            recreate();
        }
    }

    /**
     * Runs on the UI thread through notifyExportResult; it hides the progress bar and shows a
     * short success toast or a long failure toast.
     */
    public void
    onExportComplete(boolean result) {
        mHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
        if (true == result)
            mHandler.sendMessage(mHandler.obtainMessage(INFO_MSG,"Database Exported!"));
        else
            mHandler.sendMessage(mHandler.obtainMessage(ERROR_MSG,"Database NOT Exported!!!"));
    }

    public void
    onImportComplete(boolean result) {
        // After a successful import, every posted notification and both scheduled jobs are
        // cancelled, because they were based on the data that was replaced.
        if (result) {
            WorkManager w = WorkManager.getInstance(mContext);
            NotificationManagerCompat.from(mContext).cancelAll();
            if(mAmmoWorkRequestId != null) {
                w.cancelUniqueWork(AMMO_WORK_NAME);
            }
            if(mGunWorkRequestId != null) {
                w.cancelUniqueWork(GUN_WORK_NAME);
            }
            mHandler.sendMessage(mHandler.obtainMessage(INFO_MSG, "Database Imported!"));
            // Static, so it survives the recreate below, whose onDestroy moves the restored images
            // into place.
            mRestorePending = true;
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(ERROR_MSG, "Database NOT Imported!!!"));
        }
        // Recreates on success and on failure; the recreate also rebuilds the views, which hides
        // the progress bar that was left visible during the import.
        recreate();
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
       // Returning false means no options menu is shown; the home button is still handled in
       // onOptionsItemSelected.
       return false;
    }

    @Override
    public boolean
    onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result = false;
        // The home button opens the drawer; without a drawer it acts like back.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            } else {
                getOnBackPressedDispatcher().onBackPressed();
            }
            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The fragment builds its title from the app name; with no fragment, the app name alone is
     * shown.
     */
    public void
    updateTitle(FragmentListBase fragmentListBase) {
        if (fragmentListBase != null)
            setTitle(fragmentListBase.updateTitle(getString(R.string.app_name)));
        else
            setTitle(getString(R.string.app_name));
    }

    /**
     * Passes the MIME type string through unchanged to the standard GetContent intent.
     */
    static class MyActivityResultGetContent extends ActivityResultContracts.GetContent{
        @NonNull
        @Override
        public Intent
        createIntent(@NonNull Context context, @NonNull String input) {
            return super.createIntent(context, input);
        }
    }

    /**
     * CreateDocument variant whose intent type is overwritten with the stored MIME type and which
     * adds a write grant on the returned Uri.
     */
    static class MyActivityResultCreateDocument extends ActivityResultContracts.CreateDocument {
        private final String mMimeType;

        MyActivityResultCreateDocument() {
            super("application/octet-stream");
            mMimeType = "application/*";
        }

        /**
         * Used by mBackupData with "application/octet-stream", so the base contract and the intent
         * carry the same type.
         */
        MyActivityResultCreateDocument(String mimeType) {
            super(mimeType);
            mMimeType = mimeType;
        }

        @NonNull
        @Override
        public Intent
        createIntent(@NonNull Context context, @NonNull String input) {
            Intent intent = super.createIntent(context, input);
            // setType replaces the type the base contract put on the intent, so mMimeType decides
            // which documents the picker offers.
            intent.setType(mMimeType);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }

    /**
     * Runs every posted message on the main thread; it is the only place worker results reach
     * views or call recreate.
     */
    class MyCallback implements Handler.Callback {

        @Override
        public boolean
        handleMessage(@NonNull Message msg) {
            int msgType = msg.what;
            switch(msgType) {
                case REFRESH_FRAGMENT_DATA: //1003
                    // A refresh is dropped when the session is not authenticated or no fragment
                    // was attached to the message.
                    if (mAuthenticated) {
                        if (msg.obj != null) {
                            FragmentListBase fragmentListBase = (FragmentListBase) msg.obj;
                            fragmentListBase.refresh();
                        }
                    }
                    break;
                // Moves the Images directory between primary and removable storage in the
                // direction given by the current preference. Both directories must exist and
                // differ; otherwise the activity is simply recreated.
                case RELOCATE_DATA:   //1008
                    {
                        Context ctxt = getApplicationContext();
                        File primaryFileDir = Database.getPrimaryDir(ctxt);
                        File removableFileDir = Database.getRemovableDir(ctxt);
                        // no point in proceeding if we are not able to find both internal and external locations
                        if ((primaryFileDir != null) && (removableFileDir != null)) {
                            File primaryCanonicalDir;
                            try {
                                // Canonical paths are compared so that two different paths to the
                                // same directory count as equal; if canonicalisation fails, the
                                // raw path is used.
                                primaryCanonicalDir = primaryFileDir.getCanonicalFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                primaryCanonicalDir = primaryFileDir;
                            }
                            File removableCanonicalDir;
                            try {
                                removableCanonicalDir = removableFileDir.getCanonicalFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                removableCanonicalDir = removableFileDir;
                            }
                            // no point in proceeding if both paths are the same
                            if (!removableCanonicalDir.equals(primaryCanonicalDir)) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
                                // The progress bar stays up until the worker posts
                                // CANCEL_PROGRESS_BAR.
                                mProgressBar.setVisibility(View.VISIBLE);
                                // A preference of true moves Images from primary to removable
                                // storage; false moves it back the other way.
                                if (sharedPref.getBoolean(getString(R.string.pref_removable_storage_key),
                                        getString(R.string.pref_removable_storage_default).equals("true"))) {
                                    // move all data into removable storage
                                    mExecutorService.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            File fileOut = new File(primaryFileDir, "Images");
                                            File fileIn = new File(removableFileDir, "Images");
                                            // When the move fails and the image directory that
                                            // Database now reports does not exist, the preference
                                            // is turned back to internal storage, so the app keeps
                                            // a usable location.
                                            if (!Database.moveFile(fileOut, fileIn)) {
                                                // if we couldn't move the data, but the storage location is not valid, switch back to internal
                                                File checkFile = Database.getImageDir(getApplicationContext());
                                                if (!checkFile.exists()) {     // the storage location is not valid
                                                    mPrefRemovableStorage = false;
                                                    sharedPref.edit().putBoolean(getString(R.string.pref_removable_storage_key), false).apply();
                                                }
                                            }
                                            // The progress bar is hidden first, then RECREATE is
                                            // posted, so the rebuilt activity reads whichever
                                            // storage choice is now stored.
                                            mHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
                                            mHandler.sendEmptyMessage(RECREATE);
                                        }
                                    });
                                } else {
                                    // move all data into internal storage
                                    mExecutorService.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            File fileOut = new File(removableFileDir, "Images");
                                            File fileIn = new File(primaryFileDir, "Images");
                                            // Same fallback in the opposite direction: a failed
                                            // move to internal storage with a missing image
                                            // directory switches the preference back to removable.
                                            if (!Database.moveFile(fileOut, fileIn)) {
                                                // if we couldn't move the data, but the storage location is not valid, switch back to removable
                                                File checkFile = Database.getImageDir(getApplicationContext());
                                                if (!checkFile.exists()) {     // the storage location is not valid
                                                    mPrefRemovableStorage = true;
                                                    sharedPref.edit().putBoolean(getString(R.string.pref_removable_storage_key), true).apply();
                                                }
                                            }
                                            mHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
                                            mHandler.sendEmptyMessage(RECREATE);
                                        }
                                    });
                                }
                                // This caches the new storage choice on the UI thread as soon as
                                // the move is queued. A worker that reverts the preference caches
                                // the reverted value first, so the revert is not taken for another
                                // storage change.
                                mPrefRemovableStorage = sharedPref.getBoolean(getString(R.string.pref_removable_storage_key),
                                        getString(R.string.pref_removable_storage_default).equals("true"));
                            } else {
                                // Both locations resolve to the same directory, so there is
                                // nothing to move and the activity is just recreated.
                                recreate();
                            }
                        } else {
                            recreate();
                        }
                    }
                    break;
                case RECREATE:  //1009
                    // Posted by the relocation worker and by storagePermissionGranted; recreate()
                    // has to run on the main thread.
                    recreate();
                    break;
                case CANCEL_PROGRESS_BAR:   //1000
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case INFO_MSG:              //1001
                    // msg.obj has to be a String; onExportComplete and onImportComplete post their
                    // texts this way.
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_MSG:             //1002
                    Toast.makeText(getApplicationContext(),
                            (String) msg.obj,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            // Every message is reported as handled, including unknown codes.
            return true;
        }
    }

    @Override
    public ExecutorService
    getExecutorService() {
        // Returns the static pool, which is null after onDestroy; callers have to expect that.
        return mExecutorService;
    }

    /**
     * Runs on a pool thread and returns false when the import directory under the cache cannot be
     * created. Otherwise MyZipUtil does the unpacking into the image, log, external and internal
     * directories, and its result is returned; exceptions reach the caller.
     */
    public boolean
    dataImport(Uri uri) throws Exception {
        boolean result = false;
        File cacheDir = mContext.getCacheDir();
        File importDir = new File(cacheDir, "import");
        if (importDir.exists() || importDir.mkdir()) {
            Context ctxt = getApplicationContext();
            File imageDir = Database.getImageDir(ctxt);
            File logDir = EventLogger.getLogDir(ctxt);
            result = MyZipUtil.importDataFiles(ctxt.getContentResolver(), uri,
                    imageDir, logDir, importDir, mExternalFileDir, mInternalDataDir);
            // The delete result is ignored and the method returns the import result either way.
            importDir.delete();
        }
        return result;
    }

    /**
     * Moves the import result to the UI thread, because onImportComplete posts toasts and calls
     * recreate.
     */
    void
    notifyImportResult(final boolean result) {
        final MainListActivity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onImportComplete(result);
            }
        });
    }

    /**
     * Archives the databases, files and shared_prefs directories under the app data directory,
     * together with the external files directory, into the given Uri, using the export directory
     * under the cache as a work area. A null Uri or a work directory that cannot be made gives
     * false.
     */
    public boolean
    dataExport(Uri uri) throws Exception {
        boolean result = false;
        if (uri != null) {
            File cacheDir = getApplicationContext().getCacheDir();
            File zipDir = new File(cacheDir, "export");
            if (zipDir.exists() || zipDir.mkdir()) {
                File[] dirList = new File[3];
                String[] dirNames = {"databases", "files", "shared_prefs"};
                for (int i = 0; i < dirList.length; i++) {
                    dirList[i] = new File(mInternalDataDir, dirNames[i]);
                }
                result = MyZipUtil.exportDataFiles(getApplicationContext().getContentResolver(), uri,
                        zipDir, mExternalFileDir, dirList);
                zipDir.delete();
            }
        }
        return result;
    }

    /**
     * Moves the export result to the UI thread for onExportComplete.
     */
    void
    notifyExportResult(final boolean result) {
        final MainListActivity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onExportComplete(result);
            }
        });
    }

    /**
     * Schedules both daily jobs when the notification preference is on; when it is off, only the
     * stored ids are cleared and nothing is cancelled here.
     */
    void
    enqueueNotifications() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationsEnabled =
            sharedPref.getBoolean(getString(R.string.pref_notification_key),
                                  getString(R.string.pref_notification_default).equals("true"));
        if (notificationsEnabled) {
            enqueueGunWorkRequest();
            enqueueAmmoWorkRequest();
        } else {
            mGunWorkRequestId = null;
            mAmmoWorkRequestId = null;
        }
    }

    /**
     * Enqueues the gun job to run once a day without needing charging or a network. The id is
     * stored before enqueueing, and the UPDATE policy keeps one job per name.
     */
    void
    enqueueGunWorkRequest() {
        Constraints constraints = new Constraints.Builder()
                                                 .setRequiresCharging(false)
                                                 .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                                                 .build();

        WorkManager w = WorkManager.getInstance(getApplicationContext());
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(NotifyGunWork.class, 1, TimeUnit.DAYS)
                                                               .setConstraints(constraints)
                                                               .build();
        mGunWorkRequestId = workRequest.getId();
        w.enqueueUniquePeriodicWork(GUN_WORK_NAME,
                                    ExistingPeriodicWorkPolicy.UPDATE, workRequest);
    }

    /**
     * Same schedule and constraints as the gun job, for the ammunition worker under its own unique
     * name.
     */
    void
    enqueueAmmoWorkRequest() {
        // Create a Constraints object that defines when the task should run
        Constraints constraints = new Constraints.Builder()
                                                 .setRequiresCharging(false)
                                                 .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                                                 .build();

        WorkManager w = WorkManager.getInstance(getApplicationContext());

        // Create a PeriodicWorkRequest that runs the task every 24 hours:
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(NotifyAmmoWork.class, 1, TimeUnit.DAYS)
                                                               .setConstraints(constraints)
                                                               .build();
        mAmmoWorkRequestId = workRequest.getId();
        w.enqueueUniquePeriodicWork(AMMO_WORK_NAME,
                                    ExistingPeriodicWorkPolicy.UPDATE, workRequest);
    }

    /**
     * Builds the list of missing runtime permissions for this API level. If nothing is missing, it
     * schedules notifications and, when storage is held, unlocks the session directly; otherwise
     * the request is launched and requestPermissionLauncher continues.
     */
    void
    checkPermissions() {
        List<String> permissions = new ArrayList<String>();
        boolean readExternalStorage = false;
        boolean writeExternalStorage = false;

        // Up to API 32, READ_EXTERNAL_STORAGE is checked. WRITE_EXTERNAL_STORAGE is checked only
        // up to API 28, and above that write access is counted as held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {    // 32 Android 12L
            // Check Permissions Now
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                // Example on API 30 with read missing: READ_EXTERNAL_STORAGE is added and write is
                // marked true, so the result callback decides based on the read grant alone.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {   // 28 Android 9
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else {
                        writeExternalStorage = true;
                    }
                } else {
                    writeExternalStorage = true;
                }
            } else {
                readExternalStorage = true;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {   // 28 Android 9.0
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else {
                        writeExternalStorage = true;
                    }
                } else {
                    writeExternalStorage = true;
                }
            }
        } else {    // SDK 33 (Tiramisu) and later
            // From API 33 on, READ_MEDIA_IMAGES stands for both read and write, the same rule the
            // result callback applies.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            } else {
                readExternalStorage = true;
                writeExternalStorage = true;
           }
        }

        // The camera permission is asked for only on devices that report a camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.CAMERA)) {
                    permissions.add(Manifest.permission.CAMERA);
                } else {
                    permissions.add(Manifest.permission.CAMERA);
                }
            }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }

        // A non-empty list launches the system dialog, and the rest of this method is skipped; the
        // result callback then schedules notifications and calls storagePermissionGranted itself.
        if (!permissions.isEmpty()) {
            String[] perms = permissions.toArray(new String[0]);
            requestPermissionLauncher.launch(perms);
        } else {
            enqueueNotifications();
            if (readExternalStorage && writeExternalStorage) {
                // false marks this as the no-request path, so storagePermissionGranted unlocks the
                // session instead of recreating.
                storagePermissionGranted(false);
            }
        }
    }

    /**
     * Moves gun and ammunition images into place each time storage access is confirmed. granted is
     * true only when storage was just granted through the dialog: that case recreates the
     * activity, whose new onCreate reaches this method again through checkPermissions, now with
     * granted false, to unlock.
     */
    void
    storagePermissionGranted(boolean granted) {
        MyZipUtil.gunImageMove(MainListActivity.this);
        MyZipUtil.ammoImageMove(MainListActivity.this);
        if (granted) {
            mHandler.sendEmptyMessage(RECREATE);
        } else {
            // The first unlock in the process sets mAuthenticated and asks for a refresh of the
            // visible fragment; later calls change nothing.
            if (!mAuthenticated) {
                mAuthenticated = true;
                if (mViewPager != null) {
                    int currentItem = mViewPager.getCurrentItem();
                    // A negative page index is reset to 0 before the fragment is looked up.
                    if (currentItem < 0) {
                        currentItem = 0;
                        mViewPager.setCurrentItem(0);
                    }
                    SectionStatePageAdapter adapter = (SectionStatePageAdapter) Objects.requireNonNull(mViewPager.getAdapter());
                    FragmentListBase fragmentListBase = (FragmentListBase) adapter.getFragment(currentItem);
                    // The refresh is posted rather than called directly, so it runs through
                    // MyCallback after the current step and only if the fragment already exists.
                    if (fragmentListBase != null)
                        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_FRAGMENT_DATA, fragmentListBase));
                }
            }
        }
    }
}
