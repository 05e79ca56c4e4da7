/*
 * Builds the preference screen from XML and keeps it in step with the stored values. Each list
 * setting shows its chosen entry as its summary. Dependent settings are enabled, disabled or
 * hidden according to switch values, biometric availability, the build type and mounted removable
 * storage. onCreatePreferences does a first pass from the default SharedPreferences, and
 * onSharedPreferenceChanged repeats the summary and enable updates for later edits. The fragment
 * listens for changes only between onResume and onPause.
 */
package net.mimevex.android.gunsafe.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import androidx.biometric.BiometricManager;
import androidx.preference.DropDownPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;

import net.mimevex.android.gunsafe.MyZipUtil;
import net.mimevex.android.gunsafe.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		Context context = getContext();

		// The fragment can be detached here, and returning leaves the screen without preferences.
		if (context == null) {
			return;
		}

		setPreferencesFromResource(R.xml.preferences, rootKey);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Show the authentication option only if biometric or device credential authentication is available
		BiometricManager biometricManager = BiometricManager.from(context);
		// The combined flags let a strong biometric, a weak biometric or a device PIN, pattern or
		// password each count as available.
		int canAuthFlags = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
		// Any other result, such as no hardware or nothing enrolled, hides the authentication
		// option.
		boolean canAuth = biometricManager.canAuthenticate(canAuthFlags) == BiometricManager.BIOMETRIC_SUCCESS;
		findPreference(getString(R.string.pref_authentication_key)).setVisible(canAuth);

		// Add current value to summary for theme setting
		Preference p = findPreference("pref_theme");
		ListPreference listPref = (ListPreference) p;
		CharSequence[] entries  = listPref.getEntries();
		// findIndexOfValue gives the position of the stored value among the entry values, and the
		// entry at that same index is its display label. An unset value ("") or one not in the
		// list gives -1, so the XML summary is left as is.
		int index = listPref.findIndexOfValue(pref.getString("pref_theme", ""));
		if (index >= 0) {
			p.setSummary(entries[index]);
		}

		// Add current value to summary for gun sort setting
		p = findPreference("pref_gun_sort_order");
		listPref = (ListPreference) p;
		entries  = listPref.getEntries();
		index = listPref.findIndexOfValue(pref.getString("pref_gun_sort_order", ""));
		if (index >= 0) {
			p.setSummary(entries[index]);
		}

		// Add current value to summary for ammo sort setting
		p = findPreference("pref_ammo_sort_order");
		listPref = (ListPreference) p;
		entries  = listPref.getEntries();
		index = listPref.findIndexOfValue(pref.getString("pref_ammo_sort_order", ""));
		if (index >= 0) {
			p.setSummary(entries[index]);
		}

		// Add current value to summary for cleaning interval setting
		String key = getString(R.string.pref_gun_clean_interval_key);
		listPref = findPreference(key);
		entries  = listPref.getEntries();
		// Unlike the theme and sort keys, this falls back to the resource default, so a value that
		// was never set still gets a summary.
		index = listPref.findIndexOfValue(pref.getString(key, getString(R.string.pref_gun_clean_interval_default)));
		if (index >= 0) {
			listPref.setSummary(entries[index]);
		}

		// Add current value to summary for gun notify interval setting
		key = getString(R.string.pref_gun_notify_interval_key);
		String defaultValue = getString(R.string.pref_gun_notify_interval_default);
		listPref = findPreference(key);
		entries  = listPref.getEntries();
		index = listPref.findIndexOfValue(pref.getString(key, defaultValue));
		if (index >= 0) {
			listPref.setSummary(entries[index]);
		}

		// Add current value to summary for ammo notify interval setting
		key = getString(R.string.pref_ammo_notify_interval_key);
		defaultValue = getString(R.string.pref_ammo_notify_interval_default);
		listPref = findPreference(key);
		entries  = listPref.getEntries();
		index = listPref.findIndexOfValue(pref.getString(key, defaultValue));
		if (index >= 0) {
			listPref.setSummary(entries[index]);
		}

		// Notify interval settings are only enabled while notifications are on
		key = getString(R.string.pref_notification_key);
		defaultValue = getString(R.string.pref_notification_default);
		// The default is stored as a string resource, so comparing it with "true" turns it into a
		// boolean.
		boolean entry = pref.getBoolean(key, defaultValue.equals("true"));
		if (entry) {
			findPreference(getString(R.string.pref_gun_notify_interval_key)).setEnabled(true);
			findPreference(getString(R.string.pref_ammo_notify_interval_key)).setEnabled(true);
		} else {
			findPreference(getString(R.string.pref_gun_notify_interval_key)).setEnabled(false);
			findPreference(getString(R.string.pref_ammo_notify_interval_key)).setEnabled(false);
		}

		// Cleaning interval setting is only enabled while maintenance highlighting is on
		key = getString(R.string.pref_maintenance_highlight_key);
		defaultValue = getString(R.string.pref_maintenance_highlight_default);
		entry = pref.getBoolean(key, defaultValue.equals("true"));
		findPreference(getString(R.string.pref_gun_clean_interval_key)).setEnabled(entry);

		// Show the disclaimer and regex settings only in TEST and DEBUG versions of this program
		if (MyZipUtil.isTestDebug(context.getApplicationContext())) {
			findPreference(getString(R.string.pref_regex_key)).setVisible(true);
			findPreference(getString(R.string.pref_disclaimer_ccw_key)).setVisible(true);
		} else {
			findPreference(getString(R.string.pref_regex_key)).setVisible(false);
			findPreference(getString(R.string.pref_disclaimer_ccw_key)).setVisible(false);
		}

		// Enable the removable storage setting only if a mounted, non-emulated removable volume is available
		File[] mExternalFilesDirs = getContext().getExternalFilesDirs("");
		boolean stickyRemovablePresent = false;
		// Only a volume that is removable, not emulated and MEDIA_MOUNTED sets the flag. A
		// removable but emulated volume resets it to false, and non-removable volumes leave it
		// unchanged. For example, with [emulated internal, mounted SD card], the internal volume
		// is passed over, the SD card sets true and the loop stops.
		for (File externalFilesDir : mExternalFilesDirs) {
			// getExternalFilesDirs can return null entries for unavailable volumes
			if (externalFilesDir == null) {

				continue;

			}
			if (Environment.isExternalStorageRemovable(externalFilesDir)) {

				if (!Environment.isExternalStorageEmulated(externalFilesDir)) {
					if (Environment.getExternalStorageState(externalFilesDir).equals(Environment.MEDIA_MOUNTED)) {

						stickyRemovablePresent = true;

					}

				} else {

					stickyRemovablePresent = false;

				}

			}

			// Stopping at the first match keeps later volumes from clearing the flag.
			if (stickyRemovablePresent) {

				break;

			}

		}
		findPreference(getString(R.string.pref_removable_storage_key)).setEnabled(stickyRemovablePresent);

	}

	/**
	 * Runs for each key written while registered, and chooses the update by the type of the
	 * preference bound to that key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference p = findPreference(key);

		// DropDownPreference is a subclass of ListPreference, so it is tested first. Both branches
		// then show the label of the stored value.
		if (p instanceof DropDownPreference ) {
			DropDownPreference dropDownPreference = (DropDownPreference) p;
			CharSequence[] entries  = dropDownPreference.getEntries();
			int index = dropDownPreference.findIndexOfValue(prefs.getString(key, ""));
			if (index >= 0) {
				p.setSummary(entries[index]);
			}

		} else if (p instanceof ListPreference ) {

			// Set summary to be the userFriendly name of the Preference
			ListPreference listPreference = (ListPreference) p;
			CharSequence[] entries  = listPreference.getEntries();
			int index = listPreference.findIndexOfValue(prefs.getString(key, ""));
			if (index >= 0) {
				p.setSummary(entries[index]);
			}

		} else if ( ! (p instanceof SwitchPreferenceCompat)) {

			// Other non-switch preferences, such as text fields, show the raw stored string as
			// their summary.
			p.setSummary(prefs.getString(key, ""));

		} else if (p.getKey().equals(getString(R.string.pref_maintenance_highlight_key))) {

			// This mirrors the initial pass: the cleaning interval is enabled exactly when
			// highlighting is on.
			findPreference(getString(R.string.pref_gun_clean_interval_key)).setEnabled(prefs.getBoolean(getString(R.string.pref_maintenance_highlight_key), getString(R.string.pref_maintenance_highlight_default).equals("true")));

		} else if (p.getKey().equals(getString(R.string.pref_notification_key))) {

			// This reads through the preference's own SharedPreferences with the same
			// string-to-boolean default as the initial pass.
			boolean notificationsEnabled = p.getSharedPreferences().getBoolean(getString(R.string.pref_notification_key), getString(R.string.pref_notification_default).equals("true")) ;
			if (notificationsEnabled) {

				findPreference(getString(R.string.pref_gun_notify_interval_key)).setEnabled(true);
				findPreference(getString(R.string.pref_ammo_notify_interval_key)).setEnabled(true);

			} else {

				findPreference(getString(R.string.pref_gun_notify_interval_key)).setEnabled(false);
				findPreference(getString(R.string.pref_ammo_notify_interval_key)).setEnabled(false);

			}

		}

	}

	@Override
	public void onResume() {
		// Registering here and unregistering in onPause means change callbacks arrive only while
		// the screen is in the foreground.
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister the listener while paused
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
