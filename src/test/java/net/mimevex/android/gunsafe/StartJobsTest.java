/*
 * Exercises the main screen's start and its three tabs under Robolectric. Helpers insert guns and
 * ammo straight through GunDatabase and AmmoDatabase, grant the permissions the start asks for,
 * and read the visible list rows out of the view pager. Each test seeds data, starts the launcher
 * through AppHarness, and asserts on rows, menu state, tabs, moved files or WorkManager jobs.
 * setUp resets the static authentication flag, the ammo query and the Guns filters, which would
 * otherwise carry over between tests in one process. Tests that expect rows call grantAll first,
 * because no data is shown until the permission request is answered.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** J1 to J4: the start and the three tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = AppHarness.context();
        // Without this reset, a success in an earlier test would let the next start skip the
        // biometric prompt.
        MainListActivity.mAuthenticated = false;
        FragmentListBase.mQuerySelAmmo = null;
        clearGunFilters(mContext);
    }

    /** The Guns tab's filters are statics that outlive a test. */
    static void clearGunFilters(Context context) {
        FragmentListBase.mQuerySelGun = null;
        // Search string, list type and both wish-list flags are cleared, and sort order returns to
        // manufacturer, which j2 relies on to show Benelli first. Each setter writes through the
        // open GunDatabase, which is then closed.
        GunDatabase db = new GunDatabase(context);
        db.setSearchStr(null);
        db.setListType(null);
        db.setWishlist(false);
        db.setWishlistOnly(false);
        db.setSortOrder("manufacturer");
        db.close();
    }

    static long addGun(Context context, String type, String manufacturer, String model, String caliber, boolean wish) {
        ContentValues values = GunDatabaseTest.gunValues(type, manufacturer, model, caliber);
        // The wish flag is stored as 1 or 0. UpdateGun with id -1 inserts a row, and its result is
        // returned as the new id.
        values.put("wishlist", wish ? 1 : 0);
        GunDatabase db = new GunDatabase(context);
        long id = db.UpdateGun(values, -1);
        db.close();
        return id;
    }

    private void grantAll() {
        // Granting on the application's shadow makes later permission checks succeed for both the
        // images and the notifications permission.
        shadowOf((android.app.Application) mContext).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static List<String> shownRows(Activity activity) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        List<String> rows = new ArrayList<>();
        // Only lists that are shown count, since the pager also holds lists of other pages. Blank
        // rows are dropped, so a list of empty rows yields nothing.
        for (RecyclerView list : AppHarness.find(pager, RecyclerView.class))
            if (list.isShown())
                for (String row : AppHarness.rows(list))
                    if (!row.isEmpty())
                        rows.add(row);
        return rows;
    }

    private static void select(Activity activity, int itemId) {
        // clickMenuItem must report the item as handled. Idling then lets the list reload before
        // rows are read.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j1StartAsksPermissionsMovesImagesAndEnqueuesWork() throws Exception {
        long id = addGun(mContext, "Handgun", "Glock", "19", "9mm", false);
        // The gun row names glock.png while the file sits loose in the top-level image folder, so
        // the start has to move it into the gun's own folder.
        ContentValues image = new ContentValues();
        image.put("image", "glock.png");
        new GunDatabase(mContext).UpdateGun(image, id);
        File loose = new File(Database.getImageDir(mContext), "glock.png");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(loose.getParentFile().mkdirs() || loose.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(loose)) {
            out.write(new byte[]{1, 2, 3});
        }

        Activity activity = AppHarness.start().get();
        // The permission request comes first, and no data is shown before it is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        assertTrue(shownRows(activity).isEmpty());

        grantAll();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        ShadowLooper.idleMainLooper();

        assertFalse(loose.exists());
        assertTrue(new File(GunDatabase.getImageDir(mContext, id), "glock.png").exists());
        WorkManager work = WorkManager.getInstance(mContext);
        // Exactly one entry under the gun work name shows that the start enqueued the unique work
        // once.
        assertEquals(1, work.getWorkInfosForUniqueWork(MainListActivity.GUN_WORK_NAME).get().size());
        assertEquals(WorkInfo.State.ENQUEUED,
                work.getWorkInfosForUniqueWork(MainListActivity.AMMO_WORK_NAME).get().get(0).getState());
    }

    @Test
    public void j1AuthenticationComesFirstAndOnlySuccessOpensTheLists() {
        addGun(mContext, "Handgun", "Glock", "19", "9mm", false);
        grantAll();
        // commit writes synchronously, so the flag is set before the activity starts. The
        // biometric shadow then reports that authentication is possible.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.pref_authentication_key), true).commit();
        ((ShadowBiometricManager) Shadow.extract(mContext.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        Activity activity = AppHarness.start().get();
        // Until the prompt succeeds, the flag stays false and no row is shown.
        assertFalse(MainListActivity.mAuthenticated);
        assertTrue(shownRows(activity).isEmpty());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(MainListActivity.mAuthenticated);
        // The only gun inserted is the Glock, and its row shows the type Handgun as Pistol.
        assertEquals(List.of("Glock 19 | 9mm  Pistol"), shownRows(activity));
    }

    /** The older start screen moves the old clean interval to its new key. */
    @Test
    public void olderStartScreenMigratesCleanInterval() {
        // Only MainActivity's create runs, with WRITE_EXTERNAL_STORAGE granted. That is enough for
        // the old clean interval key to be copied to the resource key and removed.
        shadowOf((android.app.Application) mContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putString("pref_gun_clean_interval", "4").commit();

        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("4", prefs.getString(mContext.getString(R.string.pref_gun_clean_interval_key), null));
        assertFalse(prefs.contains("pref_gun_clean_interval"));
    }

    @Test
    public void j2GunsTabFiltersSortsAndSearches() {
        addGun(mContext, "Handgun", "Ruger", "LCP", ".380 ACP", false);
        addGun(mContext, "Rifle", "Colt", "AR-15", "5.56 x 45mm", false);
        addGun(mContext, "Shotgun", "Benelli", "M2", "12 ga", false);
        addGun(mContext, "Rifle", "Weatherby", "Vanguard", ".300 Win Mag", true);
        grantAll();
        ActivityController<? extends Activity> controller = AppHarness.start();
        Activity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Firearms", tabs.getTabAt(0).getText());
        // The wish gun stays hidden by default, so three rows show, ordered by manufacturer.
        assertEquals(3, shownRows(activity).size());
        assertTrue(shownRows(activity).get(0).startsWith("Benelli M2"));

        select(activity, R.id.action_handguns);
        // The handgun filter leaves Ruger. The long-gun filter leaves the Colt rifle and the
        // Benelli shotgun, because the Weatherby is still hidden as a wish gun.
        assertEquals(1, shownRows(activity).size());
        assertTrue(shownRows(activity).get(0).startsWith("Ruger LCP"));
        select(activity, R.id.action_long_guns);
        assertEquals(2, shownRows(activity).size());
        select(activity, R.id.action_all);
        select(activity, R.id.action_sort_model);
        // Sorted by model, AR-15 comes before LCP and M2.
        assertTrue(shownRows(activity).get(0).startsWith("Colt AR-15"));
        select(activity, R.id.action_wishlist_toggle);
        // The wish-list toggle adds the Weatherby, making four rows.
        assertEquals(4, shownRows(activity).size());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "benelli*");
        // A search intent delivered to the running activity filters the list. Lowercase "benelli*"
        // matches the Benelli row.
        controller.newIntent(search);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shownRows(activity).size());
        // A search that matches nothing leaves the list empty.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Walther"));
        ShadowLooper.idleMainLooper();
        assertTrue(shownRows(activity).isEmpty());

        // Clearing the filters keeps the wish-list choice.
        select(activity, R.id.action_clear_filters);
        // Four rows after clearing show the wish-list toggle survived while the search was
        // dropped.
        assertEquals(4, shownRows(activity).size());
    }

    /** The Guns tab's toolbar: Search, Show, Sort and Export enabled, Maintenance list shown. */
    private static List<Boolean> gunMenu(Activity activity) {
        // The flags are read from the toolbar's menu, in the order Search, Show, Sort, Export and
        // Maintenance visibility.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return List.of(menu.findItem(R.id.action_search_gun).isEnabled(), menu.findItem(R.id.action_show_list).isEnabled(),
                menu.findItem(R.id.action_sort).isEnabled(), menu.findItem(R.id.action_pdf_export).isEnabled(),
                menu.findItem(R.id.action_maintenance_list).isVisible());
    }

    @Test
    public void j2GunsTabMenuFollowsTheFirstLoad() {
        grantAll();
        // With no guns, every item is disabled and the maintenance list is hidden. After one
        // insert, a fresh start turns all five true.
        assertEquals(List.of(false, false, false, false, false), gunMenu(AppHarness.start().get()));
        addGun(mContext, "Handgun", "Ruger", "LCP", ".380 ACP", false);
        assertEquals(List.of(true, true, true, true, true), gunMenu(AppHarness.start().get()));

        // the same once the biometric prompt is answered
        MainListActivity.mAuthenticated = false;
        // The flag was reset so this third start shows the prompt. The menu must still come out
        // all true once the prompt succeeds.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.pref_authentication_key), true).commit();
        ((ShadowBiometricManager) Shadow.extract(mContext.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Activity activity = AppHarness.start().get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true, true, true, true, true), gunMenu(activity));
    }

    /** Every Ammo column, as AmmoEditActivity writes a new entry. */
    static ContentValues ammoValues(String manufacturer, String caliber, int weight, String bullet, int count) {
        ContentValues values = new ContentValues();
        // Text columns get empty strings and numeric ones 0, before the fields that tell entries
        // apart are set.
        for (String column : new String[]{"merchant", "date", "image", "primer", "powder"})
            values.put(column, "");
        for (String column : new String[]{"length", "defense", "price", "rounds", "hunting", "minThreshold",
                "maxThreshold", "powderAmount", "handload", "velocity"})
            values.put(column, 0);
        values.put("type", "Cartridge");
        values.put("casing", "Brass");
        values.put("manufacturer", manufacturer);
        values.put("caliber", caliber);
        values.put("weight", weight);
        values.put("bullet", bullet);
        values.put("count", count);
        return values;
    }

    static long addAmmo(Context context, String manufacturer, String caliber, int weight, String bullet, int count) {
        AmmoDatabase db = new AmmoDatabase(context);
        // The id -1 makes UpdateAmmo insert a row, and its result is returned as the new id.
        long id = db.UpdateAmmo(ammoValues(manufacturer, caliber, weight, bullet, count), -1, null);
        db.close();
        return id;
    }

    static ActivityController<? extends Activity> startOnPage(int page) {
        ActivityController<? extends Activity> controller = AppHarness.start();
        ViewPager2 pager = controller.get().findViewById(R.id.view_pager);
        // Without smooth scrolling, the pager jumps straight to the page. Page 1 holds the Ammo
        // tab and page 2 the Wish List.
        pager.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void j3AmmoTabListsTypesSortsSearchesAndFiltersByCaliber() {
        grantAll();
        addAmmo(mContext, "Federal", "9mm Luger", 115, "FMJ", 50);
        addAmmo(mContext, "CCI", ".22 LR", 40, "LRN", 500);
        addAmmo(mContext, "Hornady", "9mm Luger", 124, "JHP", 20);
        ActivityController<? extends Activity> controller = startOnPage(1);
        Activity activity = controller.get();
        List<String> rows = shownRows(activity);
        assertEquals(3, rows.size());

        select(activity, R.id.action_sort_type);
        assertTrue(shownRows(activity).get(0).contains("FMJ"));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hornady*"));
        ShadowLooper.idleMainLooper();
        // Only the Hornady entry matches the search, and clearing the filters brings all three
        // back.
        assertEquals(1, shownRows(activity).size());
        select(activity, R.id.action_clear_filters);
        assertEquals(3, shownRows(activity).size());

        // The ammo report's rows come back with a caliber, which filters the Ammo tab.
        controller.newIntent(new Intent(mContext, MainListActivity.class).putExtra("Caliber", "9mm Luger"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, shownRows(activity).size());
    }

    @Test
    public void j4WishTabAppearsWithWishGunsAndListsOnlyThem() {
        grantAll();
        addGun(mContext, "Handgun", "Ruger", "LCP", ".380 ACP", false);
        Activity activity = AppHarness.start().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Without a wish gun, only two tabs exist. The activity is finished so that the next start
        // builds the tabs again.
        assertEquals(2, tabs.getTabCount());
        activity.finish();

        addGun(mContext, "Rifle", "Weatherby", "Vanguard", ".300 Win Mag", true);
        activity = startOnPage(2).get();
        tabs = activity.findViewById(R.id.tabs);
        // Once a wish gun exists, a third tab appears. Opening it lists only the Weatherby, not
        // the Ruger.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Wish List", tabs.getTabAt(2).getText());
        List<String> rows = shownRows(activity);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("Weatherby Vanguard"));
    }
}
