/*
 * Shows the CCW disclaimer screen in the theme chosen in preferences. Pressing agree records
 * acceptance in the default shared preferences and opens the state selection dialog. The activity
 * finishes itself whenever it is restarted after being stopped.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class DisclaimerCcwActivity extends AppCompatActivity
{
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set theme based upon preference
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it. Unknown values fall back to the light theme.
        String pref_theme = sharedPref.getString("pref_theme", "Light");
        switch (pref_theme)
        {
            case "Dark":
                setTheme(R.style.AppThemeDark);
                break;

            case "Black":
                setTheme(R.style.AppThemeDark_Black);
                break;

            case "Light":
                setTheme(R.style.AppThemeLight);
                break;

            case "Alloy":
                setTheme(R.style.AppThemeLight_Alloy);
                break;

            default:
                setTheme(R.style.AppThemeLight);
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer_ccw);

        // Kept for the click listener, where this refers to the listener rather than the activity.
        mContext = this;

        final Button agree = findViewById(R.id.buttonAgree);

        agree.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (R.id.buttonAgree == view.getId())
                {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // apply writes to disk in the background, but the in-memory preferences see
                    // the flag at once.
                    editor.putBoolean(getString(R.string.pref_disclaimer_ccw_key), true);
                    editor.apply();

                    // get user selection on state for CCW info
                    StateListDialog dialog = new StateListDialog();
                    dialog.show(getSupportFragmentManager(), "states");
                }
            }
        });
    }

    /**
     * onRestart runs when the stopped activity comes back to the foreground, so the disclaimer
     * closes instead of showing again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
