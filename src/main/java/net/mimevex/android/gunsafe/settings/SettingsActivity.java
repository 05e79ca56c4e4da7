/*
 * Hosts the settings screen. It reads the stored theme and applies the matching style before the
 * activity builds its views, then places a SettingsFragment into the settings container. A
 * preference listener recreates the activity whenever pref_theme changes, so a new theme shows at
 * once. The listener is registered in onCreate and removed in onDestroy.
 */
package net.mimevex.android.gunsafe.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import net.mimevex.android.gunsafe.R;

// Settings
public class SettingsActivity extends AppCompatActivity {

	/**
	 * Kept so onDestroy can unregister the same listener instance that onCreate registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
	private String mThemePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Grab theme setting
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mThemePref = prefs.getString("pref_theme","Light");

		// Register theme change listener so we can modify theme on the fly in settings
		prefs.registerOnSharedPreferenceChangeListener(mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals("pref_theme")) {
					// Recreating runs onCreate again, which re-reads pref_theme and applies the
					// newly chosen style.
					recreate();
				}
			}
		});

		// Apply theme setting
		switch (mThemePref) {
			case "Dark":  setTheme(R.style.AppThemeDark); break;
			case  "Alloy": setTheme(R.style.AppThemeLight_Alloy); break;
			case "Black": setTheme(R.style.AppThemeDark_Black); break;
			case "Light": setTheme(R.style.AppThemeLight); break;
			// Unknown stored values, such as "Blue", fall back to the same light style as "Light".
			default: setTheme(R.style.AppThemeLight);
		}

		// The theme is set before super.onCreate and setContentView so that every view inflated
		// afterwards uses it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		getSupportFragmentManager()
				.beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();

		// Enable back button on settings screen
		ActionBar actionBar = getSupportActionBar();

		// This is null when the applied theme provides no action bar.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPrefListener);
	}

}
