/*
 * Sets the theme from the stored preference, reads the log name and row id from the launching
 * intent, and on every start asks EventLogger for that item's log and shows it. A log name other
 * than the two accepted ones leaves mLogName null, so no lookup runs and the placeholder text is
 * shown under the default title.
 */
package net.mimevex.android.gunsafe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Shows the event log of one firearm or one ammunition entry. The "Log" extra names the log
 * ("Firearms" or "Ammunition") and the "DbId" extra is the item's row id.
 */
public class LogViewActivity extends AppCompatActivity {

    private static final String TAG = "GunSafe:: LogViewActivity";

    private TextView mLogView;
    /**
     * Null is the signal onStart uses to skip both the title change and the log lookup.
     */
    private String mLogName = null;
    private long mDbId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int theme, popupTheme;

        // A missing or unrecognized preference value falls through to the default branch and gives
        // the Light theme.
        String prefTheme = sharedPref.getString("pref_theme", "Light");
        switch (prefTheme) {
            case "Alloy":
                theme = R.style.AppThemeLight_Alloy_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                break;
            case "Dark":
                theme = R.style.AppThemeDark_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Dark;
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Black;
                break;
            case "Light":
            default:
                theme = R.style.AppThemeLight_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                break;
        }
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // and toolbar use it.
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mLogView = findViewById(R.id.log_text);

        Intent intent = getIntent();
        if (null != intent) {
            // Only the two log folders EventLogger writes are accepted.
            String logName = intent.getStringExtra("Log");
            if ("Firearms".equals(logName) || "Ammunition".equals(logName)) {
                mLogName = logName;
            }
            // Without the extra the id is -1, and it is passed to eventLog unchanged.
            mDbId = intent.getLongExtra("DbId", -1L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        String log = null;
        if (null != mLogName) {
            // Gives titles such as "Firearms Log" or "Ammunition Log".
            setTitle(String.format(Locale.US, "%s Log", mLogName));
            // Null for an unknown item or a missing log file. The file holds the newest entry
            // first.
            log = new EventLogger(this).eventLog(mLogName, mDbId);
        }

        // An empty log file is treated like a missing one.
        if ((null == log) || log.isEmpty()) {
            mLogView.setText("No log entries");
        } else {
            mLogView.setText(log);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow behaves like Back, returning to the screen that opened this one.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }
}
