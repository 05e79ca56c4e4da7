/*
 * Picks a theme from the saved "pref_theme" preference, shows the About layout, and opens
 * PrivacyActivity when the privacy policy text is tapped.
 */
package net.mimevex.android.gunsafe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Display About information
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as "Light", and any unrecognised value also falls through to
        // the light theme.
        String theme = prefs.getString("pref_theme", "Light");
        switch (theme) {
            case "Dark": setTheme(R.style.AppThemeDark); break;
            case "Black": setTheme(R.style.AppThemeDark_Black); break;
            case "Light": setTheme(R.style.AppThemeLight); break;
            case "Alloy": setTheme(R.style.AppThemeLight_Alloy); break;
            default: setTheme(R.style.AppThemeLight); break;
        }

        // setTheme runs before super.onCreate and setContentView so that the chosen theme is
        // already active when the layout's views are inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tv_priv = findViewById(R.id.textPrivacyPolicy);
        tv_priv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tap starts a new PrivacyActivity; the View argument is ignored because only one
        // view has this listener.
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }
}
