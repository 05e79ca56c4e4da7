/*
 * Drives the settings screen under Robolectric and checks three things: the move of images to a
 * removable volume and back, the reset of that preference when the move fails, and the full
 * preference set with its defaults, dependents, notification work and theme switch. A shadow of
 * ContextImpl reports a second external files folder only while the static removable field is set.
 * mountRemovable sets that field, and setUp and tearDown clear it. Each test opens the settings
 * activity from the main screen's drawer, stops the main activity before clicking a preference,
 * then restarts it and waits for a new main instance. The settings helper must run before fragment
 * or click, because both read the static controller it stores.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.mimevex.android.gunsafe.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Settings (J35) and the move of the images to and from removable storage (J34). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.ShadowRemovableVolume.class)
public class SettingsJobsTest {

    /**
     * The host reports a second, removable volume: Robolectric's ContextImpl lists the primary
     * external files folder only.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowRemovableVolume extends ShadowContextImpl {
        /**
         * Root folder of the reported removable volume. While it is null, only the primary folder
         * is listed. It is static so that the shadow and the test helpers share it.
         */
        static File removable;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The primary entry comes from the single-folder lookup, so index 0 is always the
            // primary folder and index 1, when present, the removable one.
            File primary = getExternalFilesDir(type);
            if (removable == null)
                return new File[]{primary};
            // A null or empty type gives the volume root, and any other type becomes a subfolder:
            // type "Pictures" yields removable/Pictures. The subfolder is not created here.
            return new File[]{primary, type == null || type.isEmpty() ? removable : new File(removable, type)};
        }
    }

    @Before
    public void setUp() throws Exception {
        // Statics are reset, then any volume left mounted by an earlier test that failed before
        // tearDown is cleared.
        new DataJobsTest().resetStatics();
        ShadowRemovableVolume.removable = null;
    }

    @After
    public void tearDown() {
        ShadowRemovableVolume.removable = null;
    }

    static File mountRemovable() throws Exception {
        // The folder lives under Robolectric's per-test temp directory. mkdirs must return true,
        // so the folder must not exist yet.
        File dir = RuntimeEnvironment.getTempDirectory().create("sdcard").resolve("files").toFile();
        assertTrue(dir.mkdirs());
        // Environment's queries on this folder now report a removable, non-emulated, mounted
        // volume, and only after that does the shadow start listing it.
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        ShadowEnvironment.setExternalStorageEmulated(dir, false);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        ShadowRemovableVolume.removable = dir;
        return dir;
    }

    /**
     * Controller of the settings activity most recently opened by settings. fragment and click
     * read it.
     */
    static ActivityController<SettingsActivity> settingsScreen;

    static PreferenceFragmentCompat settings(Activity main) {
        DataJobsTest.drawer(main, R.id.action_settings);
        // The drawer item must have started the settings activity. Its intent is replayed into a
        // real controller so the screen goes through create, start and resume.
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Idling attaches the preference fragment before it is looked up in the R.id.settings
        // container.
        ShadowLooper.idleMainLooper();
        return fragment();
    }

    static PreferenceFragmentCompat fragment() {
        return (PreferenceFragmentCompat) settingsScreen.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static void click(PreferenceFragmentCompat fragment, int keyId) {
        // The preference is found by its key string resource. A missing key fails the assertion
        // instead of throwing on performClick.
        Preference p = fragment.findPreference(fragment.getString(keyId));
        assertNotNull(p);
        p.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The main screen is stopped while the settings show, then comes back to the front. */
    static void backToMain(ActivityController<? extends Activity> main, Activity old, File expect) throws Exception {
        // The wait passes once main.get() returns an instance other than old, meaning the activity
        // was recreated, and, if expect is non-null, once that file exists. A null expect waits on
        // the recreation alone.
        main.restart().resume();
        DataJobsTest.waitFor(() -> main.get() != old && (expect == null || expect.exists()));
    }

    static void waitForWork(String name, WorkInfo.State state) throws Exception {
        // For ENQUEUED, any entry that is enqueued or running is enough, so an empty list never
        // matches. For other states the list must be non-empty and every entry must be in that
        // state.
        DataJobsTest.waitFor(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(AppHarness.context()).getWorkInfosForUniqueWork(name).get();
                // Enqueued periodic work may already be running (the greedy scheduler starts it).
                return state == WorkInfo.State.ENQUEUED
                        ? infos.stream().anyMatch(i -> i.getState() == state || i.getState() == WorkInfo.State.RUNNING)
                        : !infos.isEmpty() && infos.stream().allMatch(i -> i.getState() == state);
            } catch (Exception e) {
                // The future's checked exceptions are rethrown unchecked because the lambda cannot
                // throw them.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void removableStorageMovesImagesThereAndBack() throws Exception {
        Context c = AppHarness.context();
        // The image for gun id 1 is written in its primary folder. The expected copy path puts it
        // under sd/Images/firearms/gun0001, with the id padded to four digits.
        File sd = mountRemovable();
        File primaryImage = new File(GunDatabase.getImageDir(c, 1), "front.jpg");
        assertTrue(primaryImage.getParentFile().mkdirs());
        Files.write(primaryImage.toPath(), new byte[]{7, 7});
        File sdImage = new File(sd, "Images/firearms/gun0001/front.jpg");

        ActivityController<? extends Activity> main = DataJobsTest.start();
        Activity first = main.get();
        PreferenceFragmentCompat fragment = settings(first);
        // The switch is enabled only because mountRemovable made a second volume visible. Without
        // it the switch is disabled, as the last test checks.
        assertTrue(fragment.findPreference(c.getString(R.string.pref_removable_storage_key)).isEnabled());
        // Main is paused and stopped, as when the settings screen covers it, before the click
        // starts the move.
        main.pause().stop();
        click(fragment, R.string.pref_removable_storage_key);
        // The wait needs main's recreation and the copy on the card. After it, the primary copy
        // must be gone and Database's image folder must be sd/Images.
        backToMain(main, first, sdImage);
        assertFalse(primaryImage.exists());
        assertEquals(new File(sd, "Images"), Database.getImageDir(c));

        Activity second = main.get();
        fragment = settings(second);
        main.pause().stop();
        click(fragment, R.string.pref_removable_storage_key);
        // The second click moves the image back, so the wait is now on the primary file
        // reappearing.
        backToMain(main, second, primaryImage);
        assertFalse(sdImage.exists());
        // Reading with a default of true makes a missing key fail too, so the check proves false
        // is stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.pref_removable_storage_key), true));
    }

    @Test
    public void failedMoveSetsRemovablePreferenceBack() throws Exception {
        Context c = AppHarness.context();
        mountRemovable();   // no Images folder to move: the copy fails
        ActivityController<? extends Activity> main = DataJobsTest.start();
        Activity first = main.get();
        PreferenceFragmentCompat fragment = settings(first);
        main.pause().stop();
        click(fragment, R.string.pref_removable_storage_key);
        // The preference is set back asynchronously, so it is polled rather than asserted once.
        // The default of true means only a stored false passes.
        backToMain(main, first, null);
        DataJobsTest.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean(c.getString(R.string.pref_removable_storage_key), true));
    }

    @Test
    public void settingsHoldEveryPreferenceWithDefaultsThemeNotificationsAndDependents() throws Exception {
        Context c = AppHarness.context();
        ActivityController<? extends Activity> main = DataJobsTest.start();
        Activity first = main.get();
        // Gun work must already be enqueued or running so that its later cancellation can be
        // observed.
        waitForWork(MainListActivity.GUN_WORK_NAME, WorkInfo.State.ENQUEUED);

        PreferenceFragmentCompat fragment = settings(first);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Each key the code reads, with the default the code reads it with.
        Object[][] expected = {{"pref_theme", "Light"}, {"pref_gun_sort_order", "manufacturer"},
                {"pref_ammo_sort_order", "caliber"}, {"pref_maintenance_highlight", true},
                {c.getString(R.string.pref_gun_clean_interval_key), "2"}, {"pref_notification", true},
                {"pref_gun_notify_interval", "7"}, {"pref_ammo_notify_interval", "7"},
                {"pref_authentication", false}, {"pref_removable_storage", false}, {"pref_regex", false},
                {"pref_disclaimer_ccw", false}};
        // Each key must exist in the fragment, and its stored value must equal the default
        // including its type, so the String "2" would not match an Integer 2. getAll holds only
        // written keys, so an unwritten default gives null and fails.
        for (Object[] e : expected) {
            assertNotNull((String) e[0], fragment.findPreference((String) e[0]));
            assertEquals((String) e[0], e[1], prefs.getAll().get(e[0]));
        }
        // With no removable volume mounted, the shadow reports one folder only.
        assertFalse(fragment.findPreference("pref_removable_storage").isEnabled());  // no removable volume

        main.pause().stop();
        // Turning notifications off disables both interval preferences and cancels both unique
        // works. The second click turns them back on, and the ammo work is enqueued again.
        click(fragment, R.string.pref_notification_key);
        assertFalse(fragment.findPreference("pref_gun_notify_interval").isEnabled());
        assertFalse(fragment.findPreference("pref_ammo_notify_interval").isEnabled());
        waitForWork(MainListActivity.GUN_WORK_NAME, WorkInfo.State.CANCELLED);
        waitForWork(MainListActivity.AMMO_WORK_NAME, WorkInfo.State.CANCELLED);
        click(fragment, R.string.pref_notification_key);
        assertTrue(fragment.findPreference("pref_gun_notify_interval").isEnabled());
        waitForWork(MainListActivity.AMMO_WORK_NAME, WorkInfo.State.ENQUEUED);
        // Turning the maintenance highlight off disables the clean interval preference that
        // depends on it.
        click(fragment, R.string.pref_maintenance_highlight_key);
        assertFalse(fragment.findPreference(c.getString(R.string.pref_gun_clean_interval_key)).isEnabled());

        Activity settingsActivity = settingsScreen.get();
        ((androidx.preference.ListPreference) fragment.findPreference("pref_theme")).setValue("Dark");
        // Changing the theme recreates the settings activity, which shows up as a new instance in
        // the controller. getThemeResId is called by reflection, and fragment() is read again
        // because the old fragment belonged to the destroyed instance.
        DataJobsTest.waitFor(() -> settingsScreen.get() != settingsActivity);
        assertEquals(R.style.AppThemeDark, (int) ReflectionHelpers.callInstanceMethod(settingsScreen.get(), "getThemeResId"));
        assertEquals("Dark", fragment().findPreference("pref_theme").getSummary());
        backToMain(main, first, null);
        // The recreated main screen uses the dark variant without an action bar.
        assertEquals(R.style.AppThemeDark_NoActionBar, (int) ReflectionHelpers.callInstanceMethod(main.get(), "getThemeResId"));
    }
}
