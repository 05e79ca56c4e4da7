/*
 * Acts as the launch screen. It migrates a renamed preference key, optionally asks for biometric
 * or device-credential sign-in, makes sure storage permission has been requested, moves image
 * files through MyZipUtil, and then opens MainListActivity. Control flows from onCreate, through
 * the prompt callbacks, into checkPermissions. From there it goes either straight to
 * permissionGranted or through the permission request to onRequestPermissionsResult and then
 * permissionGranted. mStartTime is set at the start of onCreate and read in permissionGranted, so
 * time spent on the prompt and the permission dialog counts toward the splash delay.
 */
package net.mimevex.android.gunsafe;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Date;
import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity {
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 2;

    private static final String TAG = "GunSafe:: MainActivity";

    private Executor mExecutor;
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mPromptInfo;

    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is taken before any other work, so the splash wait later covers layout, preference
        // migration, sign-in and the permission dialog.
        mStartTime = new Date().getTime();
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        BiometricManager biometricManager = BiometricManager.from(this);
        // The same three authenticator types are passed to the prompt below. Any result other than
        // BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, skips sign-in entirely.
        int canAuthenticate = biometricManager.canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
        String authenticationKey = getString(R.string.pref_authentication_key);
        String authenticationDefault = getString(R.string.pref_authentication_key);
        boolean useAuthentication = sharedPref.getBoolean(authenticationKey, authenticationDefault.equals("true"));

        // Delete old gun pref key if needed
        String oldKey = "pref_gun_clean_interval";
        // The old key is always removed. Its value is copied to the new key only when the new key
        // does not exist yet.
        if (sharedPref.contains(oldKey)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            String newKey = getString(R.string.pref_gun_clean_interval_key);
            if (!sharedPref.contains(newKey)) {
                String defaultValue = getString(R.string.pref_gun_clean_interval_default);
                String value = sharedPref.getString(oldKey, defaultValue);
                editor.putString(newKey, value);
            }
            editor.remove(oldKey);
            editor.apply();
        }

        // Sign-in is shown only when the device can authenticate and the user's authentication
        // preference is on. Otherwise the app goes directly to the permission check.
        if (BIOMETRIC_SUCCESS == canAuthenticate && useAuthentication) {
            Log.d(TAG, "App can authenticate using biometrics.");
            // The main executor makes the callbacks run on the UI thread, where they show toasts,
            // finish the activity or start the next one.
            mExecutor = ContextCompat.getMainExecutor(this);
            mBiometricPrompt = new BiometricPrompt(MainActivity.this,
                    mExecutor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Missing hardware is treated like a success and the app continues. Every
                    // other error code, including the user dismissing the prompt, shows the
                    // message and closes the activity.
                    if (BiometricPrompt.ERROR_HW_NOT_PRESENT == errorCode) {
                        checkPermissions();
                    } else {
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    checkPermissions();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A single rejected attempt, such as an unrecognised fingerprint, ends the
                    // activity rather than letting the user retry.
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            // No negative button text is set, because the biometric library does not allow one
            // when DEVICE_CREDENTIAL is among the allowed authenticators.
            mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("GunSafe Authentication")
                    .setSubtitle("Sign in using your login credential")
                    .setDescription("Provide biometric credential")
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
                    .build();

            // The prompt runs asynchronously. onCreate returns here, and the flow continues in one
            // of the callbacks above.
            mBiometricPrompt.authenticate(mPromptInfo);
        } else {
            checkPermissions();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // Callback for permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // The app makes only one request code, and it continues to permissionGranted whatever
            // the grant results hold, including empty arrays.
            case MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE:
                permissionGranted();
                break;
        }
    }

    void checkPermissions() {
        // Only write access is checked, but read and write are requested together. The answer
        // arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);

                // MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            permissionGranted();
        }
    }

    void permissionGranted() {
        // Both moves finish before currentTime is read below, so their duration shortens the
        // remaining splash wait.
        MyZipUtil.gunImageMove(this);

        MyZipUtil.ammoImageMove(this);

        Intent intent = new Intent(MainActivity.this, MainListActivity.class);

        // Don't end splash screen too soon
        long currentTime = new Date().getTime();
        // Remaining splash time. For example, with splash_sleep_time 2000 and 500 ms already
        // elapsed, the list opens 1500 ms later. A negative result means no wait. The wait is
        // posted, so the main thread stays free to draw the splash meanwhile.
        long diffTime = (long)getResources().getInteger(R.integer.splash_sleep_time) - (currentTime - mStartTime);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // finish follows startActivity, so pressing back from the list does not return to the
            // splash screen.
            startActivity(intent);
            finish();
        }, diffTime);
    }
}
