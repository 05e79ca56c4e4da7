/*
 * Robolectric tests that drive the navigation drawer's data jobs from a started launcher. Data is
 * seeded through the app's own database, logger and image-directory classes. A drawer item is
 * fired, and the picker that the code starts for a result is answered with a file Uri in a temp
 * directory. Backup and restore finish on executor threads, so waitFor polls a condition while
 * idling the main looper until the expected toast or recreated activity shows. snapshot renders
 * every store as one string so that a restore can be compared with the state captured before the
 * backup. MainListActivity's static flags are reset before each test and the tab filters are
 * cleared after it, so no test starts with another's state.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Drawer jobs on the app's data: backup, restore, custom lists, carry laws, about, test import. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    @Before
    public void resetStatics() throws Exception {
        // Static fields outlive a single test's activities, so an unlocked or restore-pending
        // state from one test would otherwise change how the next start behaves.
        MainListActivity.mAuthenticated = false;
        for (String flag : new String[]{"mRestorePending", "mSettingsChanged", "mSettingsChangedStorage", "mPrefRemovableStorage"}) {
            // getDeclaredField throws NoSuchFieldException if a flag is renamed, which fails every
            // test here at setup rather than silently skipping the reset.
            java.lang.reflect.Field f = MainListActivity.class.getDeclaredField(flag);
            f.setAccessible(true);
            // The receiver is null because the flags are static; setAccessible is needed because
            // they are not visible to the test.
            f.setBoolean(null, false);
        }
    }

    static Context ctx() {
        // Every helper opens its databases on this one application context, so writes from the
        // test and from the activities share the same files.
        return AppHarness.context();
    }

    /** The launcher start with the permissions it asks for already granted. */
    static ActivityController<? extends Activity> start() {
        // Without these grants the launcher would stop at runtime permission requests instead of
        // reaching the lists and the drawer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS);
        return AppHarness.start();
    }

    static void drawer(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's executor threads finish and their posts run on the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 passes of 25 ms, about ten seconds; each pass gives worker threads time,
        // then runs whatever they posted to the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The check is repeated after the loop so that a timeout fails the test with a message
        // instead of letting it continue on stale state.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Answers the picker the code started for a result with the given Uri. */
    static void answerPicker(Activity activity, String action, Uri uri) {
        // Each call takes the oldest pending for-result request, so successive pickers are
        // answered in the order the code started them.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Guards that the drawer job asked for the expected kind of picker (create versus get
        // content) before it is answered.
        assertEquals(action, request.getAction());
        // Delivers RESULT_OK with the chosen Uri to the activity's result callback, which is what
        // starts the backup or restore work.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Guns, ammo, a range bag, a log and an image, entered through the app's database classes. */
    static long enterData() throws Exception {
        // Seeds one item in each store that backup copies: two guns, one ammo row, a finished
        // range bag, a log line, an image, a custom caliber and a preference.
        Context c = ctx();
        GunDatabase guns = new GunDatabase(c);
        // An id of -1 makes UpdateGun insert; the returned row id keys the range bag, the log file
        // and the image directory below.
        long gunId = guns.UpdateGun(GunDatabaseTest.gunValues("Handgun", "Glock", "19", "9mm Luger"), -1);
        guns.UpdateGun(GunDatabaseTest.gunValues("Rifle", "Ruger", "10/22", ".22 LR"), -1);
        guns.close();
        AmmoDatabase ammo = new AmmoDatabase(c);
        // The list is wrapped in a mutable ArrayList because genAmmoTable receives it as its input
        // list.
        ammo.genAmmoTable(new ArrayList<>(List.of(new Cartridge("Federal", "9mm Luger", 124, "FMJ", 250, false))));
        ammo.close();
        DatabaseRangeBag bags = new DatabaseRangeBag(c);
        ContentValues bag = new ContentValues();
        bag.put("firearms", String.valueOf(gunId));
        bag.put("rounds", "50");
        bag.put("ammo", "1");
        bag.put("counts", "50");
        bag.put("range", "North Range");
        bag.put("date", "3/14/26");
        bag.put("final", 1);
        // The -1 id again means a new record; UpdateRecord reports success as a boolean.
        assertTrue(bags.UpdateRecord(bag, -1));
        bags.close();
        // The entry is written to a per-gun file under the Firearms log directory, which backup
        // must carry as "files/Logs/Firearms/<id>.log".
        assertTrue(new EventLogger(c).logEvent("Firearms", gunId, "Cleaned"));
        File imageDir = GunDatabase.getImageDir(c, gunId);
        // mkdirs returns false if the directory already exists, so this also proves the image
        // directory started empty.
        assertTrue(imageDir.mkdirs());
        // Four known bytes let snapshot compare the restored image exactly; its text form is "[1,
        // 2, 3, 4]".
        Files.write(new File(imageDir, "front.jpg").toPath(), new byte[]{1, 2, 3, 4});
        ContentValues caliber = new ContentValues();
        caliber.put("name", "7mm Test");
        new CaliberDatabase(c).UpdateCustom(caliber, -1);
        // commit writes synchronously, so the preferences XML is on disk before backup copies
        // shared_prefs.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("pref_gun_sort_order", "model").commit();
        return gunId;
    }

    /** What the app holds, as text: rows of the three databases, the log, the image, the prefs. */
    static String snapshot(long gunId) throws Exception {
        Context c = ctx();
        StringBuilder sb = new StringBuilder();
        GunDatabase guns = new GunDatabase(c);
        // Rows are read in _id order so the text is stable across a restore that re-creates the
        // tables.
        for (Gun g : GunDatabase.getGunList(c, guns.getEveryGun("_id")))
            sb.append(g.getDbId()).append(' ').append(g.getManufacturer()).append(' ').append(g.getModel()).append('\n');
        guns.close();
        AmmoDatabase ammo = new AmmoDatabase(c);
        for (Ammo a : AmmoDatabase.getAmmoList(c, ammo.getAllAmmo(null)))
            sb.append(a.getActualManufacturer()).append(' ').append(a.getCaliber()).append(' ').append(a.getCount()).append('\n');
        ammo.close();
        // Custom calibers are included so a restore that drops Custom.db shows up as a difference.
        Cursor cursor = new CaliberDatabase(c).getAllCustom(null);
        while (cursor.moveToNext())
            sb.append(cursor.getString(cursor.getColumnIndex("name"))).append('\n');
        cursor.close();
        DatabaseRangeBag bags = new DatabaseRangeBag(c);
        cursor = bags.getSomeRecords(null, null, null);
        while (cursor.moveToNext())
            sb.append(cursor.getString(cursor.getColumnIndex("range"))).append('\n');
        cursor.close();
        bags.close();
        sb.append(new EventLogger(c).eventLog("Firearms", gunId));
        // The image bytes are appended as Arrays.toString output; a missing file throws here
        // instead of comparing unequal.
        sb.append(Arrays.toString(Files.readAllBytes(new File(GunDatabase.getImageDir(c, gunId), "front.jpg").toPath())));
        // The preferences as the file holds them (the restore writes the file, not the loaded copy).
        sb.append(new String(Files.readAllBytes(new File(c.getDataDir(), "shared_prefs/" + c.getPackageName() + "_preferences.xml").toPath())).contains("\"pref_gun_sort_order\">model<"));
        return sb.toString();
    }

    static File pickedFile(String name) throws Exception {
        // Each name gets its own temp directory so repeated names in one test do not collide; the
        // file itself is left to the code or the caller to create.
        return new File(RuntimeEnvironment.getTempDirectory().create("picked-" + name).toFile(), name);
    }

    static File backup(ActivityController<? extends Activity> controller) throws Exception {
        // backup's zip, dropped into the chosen folder; the toast text is the code's own success
        // message.
        File zip = pickedFile("GunSafe.dbz");
        drawer(controller.get(), R.id.action_backup);
        // ACTION_CREATE_DOCUMENT is answered with a plain file Uri, so the app writes straight to
        // the temp file.
        answerPicker(controller.get(), Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip));
        waitFor(() -> "Database Exported!".equals(ShadowToast.getTextOfLatestToast()));
        return zip;
    }

    static TreeSet<String> entries(InputStream in) throws Exception {
        // A TreeSet sorts the names, so toString gives a fixed order such as "[external_files.zip,
        // internal_data.zip]".
        TreeSet<String> names = new TreeSet<>();
        ZipInputStream zip = new ZipInputStream(in);
        // Only names are read; entry data is skipped by getNextEntry.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            names.add(e.getName());
        return names;
    }

    static TreeSet<String> innerEntries(File zip, String inner) throws Exception {
        // Walks the outer zip until the named entry is found, leaving the stream positioned on
        // that entry's data.
        ZipInputStream outer = new ZipInputStream(Files.newInputStream(zip.toPath()));
        for (ZipEntry e; (e = outer.getNextEntry()) != null; )
            if (e.getName().equals(inner))
                return entries(outer);
        return null;
    }

    @Test
    public void backupWritesZipOfDatabasesLogsPrefsAndImages() throws Exception {
        long gunId = enterData();
        File zip = backup(start());

        // The backup holds exactly two nested zips: app-private data and external files.
        assertEquals("[external_files.zip, internal_data.zip]", entries(Files.newInputStream(zip.toPath())).toString());
        TreeSet<String> internal = innerEntries(zip, "internal_data.zip");
        String prefs = ctx().getPackageName() + "_preferences.xml";
        // Log files are named by the gun id padded to six digits, so id 1 gives "000001.log".
        for (String name : new String[]{"databases/GunSafe.db", "databases/Custom.db", "databases/RangeBag.db",
                "files/Logs/Firearms/" + String.format("%06d.log", gunId), "shared_prefs/" + prefs})
            assertTrue(name + " in " + internal, internal.contains(name));
        TreeSet<String> external = innerEntries(zip, "external_files.zip");
        // The image must sit under the external Images tree under the seeded gun's directory name.
        assertTrue(external.toString(), external.contains("Images/firearms/gun0001/front.jpg"));
    }

    @Test
    public void restoreBringsBackedUpDataOnFreshInstallAndNonBackupChangesNothing() throws Exception {
        // The restore test: back up seeded data, wipe everything as a new install has it, restore,
        // and compare snapshots; then a non-backup file must change nothing.
        long gunId = enterData();
        ActivityController<? extends Activity> first = start();
        String original = snapshot(gunId);
        File zip = backup(first);
        // The first launcher is destroyed so that freshInstall's start is the only live activity.
        first.pause().stop().destroy();
        ActivityController<? extends Activity> controller = freshInstall();
        restore(controller, zip);
        // Without this guard the equality below could pass with the preference missing from both
        // snapshots.
        assertTrue(original, original.endsWith("true"));
        assertEquals(original, snapshot(gunId));
        // The recreated activity must show restored guns, not only hold them on disk.
        assertTrue(AppHarness.describe(controller.get()), AppHarness.describe(controller.get()).contains("Glock"));

        // A file that is no backup fails with the code's message and changes nothing.
        File text = pickedFile("notes.txt");
        Files.write(text.toPath(), "not a backup".getBytes());
        drawer(controller.get(), R.id.action_restore);
        answerPicker(controller.get(), Intent.ACTION_GET_CONTENT, Uri.fromFile(text));
        // The failure toast is awaited because the import runs off the main thread like a real
        // restore.
        waitFor(() -> "Database NOT Imported!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(original, snapshot(gunId));
    }

    /** Wipes the databases, files, preferences and images as a fresh install has them, then starts the app. */
    ActivityController<? extends Activity> freshInstall() throws Exception {
        // Deletes the app-private database, files and prefs directories and the external Images
        // tree, then starts a new launcher.
        Context c = ctx();
        for (String dir : new String[]{"databases", "files", "shared_prefs"})
            Database.deleteFile(new File(c.getDataDir(), dir));
        Database.deleteFile(new File(c.getExternalFilesDir(null), "Images"));
        // Clearing through the loaded SharedPreferences also empties its in-memory copy, which
        // deleting the file alone does not do.
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
        // Static flags are reset again because the seeding run may have changed them.
        resetStatics();
        ActivityController<? extends Activity> controller = start();
        // Proves the wipe worked before the restore is tried.
        assertEquals(0, GunDatabase.getGunList(c, new GunDatabase(c).getEveryGun(null)).size());
        return controller;
    }

    /** Picks the zip for the drawer's restore and waits for the recreated activity. */
    static void restore(ActivityController<? extends Activity> controller, File zip) throws Exception {
        // The activity is captured first because a successful restore recreates it; the wait needs
        // both the toast and a different instance.
        Activity before = controller.get();
        drawer(before, R.id.action_restore);
        answerPicker(before, Intent.ACTION_GET_CONTENT, Uri.fromFile(zip));
        waitFor(() -> "Database Imported!".equals(ShadowToast.getTextOfLatestToast()) && controller.get() != before);
    }

    /** A zip of name/bytes pairs; null bytes make a directory entry. */
    static byte[] zip(Object... namesAndBytes) throws Exception {
        // Arguments alternate name and bytes; an odd count runs past the array end.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                // A null skips the write, giving an empty entry; names ending in "/" then read
                // back as directories.
                if (namesAndBytes[i + 1] != null)
                    out.write((byte[]) namesAndBytes[i + 1]);
                out.closeEntry();
            }
        }
        // The bytes are taken only after try-with-resources closes the stream, which writes the
        // zip's central directory.
        return bytes.toByteArray();
    }

    @Test
    public void restoreReadsOlderLayoutOfDatabaseFilesImagesAndLogsZips() throws Exception {
        long gunId = enterData();
        start().pause().stop().destroy();
        Context c = ctx();
        File dbs = new File(c.getDataDir(), "databases");
        String log = String.format("%06d.log", gunId);
        // The log text is read from disk so the nested zip carries exactly what the logger wrote.
        byte[] logText = Files.readAllBytes(new File(EventLogger.getLogDir(c), "Firearms/" + log).toPath());
        File old = pickedFile("GunSafe.zip");
        // images.zip lists its directory entries before the file, as a tool zipping a folder tree
        // would.
        Files.write(old.toPath(), zip(
                "GunSafe.db", Files.readAllBytes(new File(dbs, "GunSafe.db").toPath()),
                "Custom.db", Files.readAllBytes(new File(dbs, "Custom.db").toPath()),
                "RangeBag.db", Files.readAllBytes(new File(dbs, "RangeBag.db").toPath()),
                "images.zip", zip("firearms/", null, "firearms/gun0001/", null, "firearms/gun0001/front.jpg", new byte[]{1, 2, 3, 4}),
                "Logs.zip", zip("Firearms.zip", zip(log, logText))));

        ActivityController<? extends Activity> controller = freshInstall();
        restore(controller, old);
        // In _id order, the first gun is the first one seeded.
        Gun gun = GunDatabase.getGunList(c, new GunDatabase(c).getEveryGun("_id")).get(0);
        assertEquals("Glock 19", gun.getManufacturer() + " " + gun.getModel());
        assertTrue(new EventLogger(c).eventLog("Firearms", gunId).contains("Cleaned"));
        assertEquals("[1, 2, 3, 4]", Arrays.toString(Files.readAllBytes(new File(GunDatabase.getImageDir(c, gunId), "front.jpg").toPath())));
        assertTrue(AppHarness.describe(controller.get()), AppHarness.describe(controller.get()).contains("Glock"));
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the next intent started from that activity and builds the named activity with it
        // through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static RecyclerView page(CustomActivity custom, int position, int listId) {
        ((ViewPager2) custom.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return custom.findViewById(listId);
    }

    /** Clicks the row (or its delete icon) that shows the name. */
    static void clickRow(RecyclerView list, String name, boolean delete) {
        // A row's index in AppHarness.rows is used as the RecyclerView child index, so the row
        // must be laid out on screen.
        List<String> rows = AppHarness.rows(list);
        assertTrue(name + " in " + rows, rows.contains(name));
        android.view.View row = list.getChildAt(rows.indexOf(name));
        (delete ? row.findViewById(R.id.custom_delete) : row).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customListsAddRenameAndDeleteReachGunsAndAmmo() throws Exception {
        Context c = ctx();
        ContentValues values = new ContentValues();
        values.put("name", "7mm Test");
        values.put("handgun", true);
        values.put("rifle", false);
        values.put("shotgun", false);
        new CaliberDatabase(c).UpdateCustom(values, -1);
        values = new ContentValues();
        values.put("name", "Acme Arms");
        new ManufacturerDatabase(c).UpdateCustom(values, -1);
        values.put("name", "Acme Ammo");
        new AmmoManufacturerDatabase(c).UpdateCustom(values, -1);
        // The handgun goes in directly and the rifle through StartJobsTest.addGun, so both write
        // paths carry the custom names.
        new GunDatabase(c).UpdateGun(GunDatabaseTest.gunValues("Handgun", "Acme Arms", "One", "7mm Test"), -1);
        StartJobsTest.addGun(c, "Rifle", "Acme Arms", "Two", "7mm Test", true);
        new AmmoDatabase(c).genAmmoTable(new ArrayList<>(List.of(new Cartridge("Acme Ammo", "7mm Test", 100, "FMJ", 20, false))));
        ActivityController<? extends Activity> mainCtl = start();
        Activity main = mainCtl.get();
        // the tabs filtered: Guns to handguns (the wish list hidden), Ammo searched for Creedmoor
        shadowOf(main).clickMenuItem(R.id.action_handguns);
        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The custom ammo row does not match this search, and the rifle is not a handgun, so some
        // renamed rows are hidden by the tab filters.
        mainCtl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "*Creedmoor*"));
        ShadowLooper.idleMainLooper();
        drawer(main, R.id.action_custom_edit);
        CustomActivity custom = next(main, CustomActivity.class);
        // The editor opens with the Calibers tab selected, as the bracketed tab shows.
        assertTrue(AppHarness.describe(custom), AppHarness.describe(custom).contains("Tabs: [Calibers] Firearm Brands Ammo Brands"));

        RecyclerView calibers = page(custom, CustomActivity.CALIBERS_POS, R.id.frag_caliber_recycler_view);
        // The FAB adds a new caliber through the name dialog; tapping a row then renames it.
        custom.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "6mm Spare");
        clickRow(calibers, "7mm Test", false);
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "7mm Renamed");
        // The delete icon removes the added caliber, leaving only the renamed one.
        clickRow(calibers, "6mm Spare", true);
        custom.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "7mm Renamed");
        // Adding a name that already exists is refused with the code's toast and adds no row.
        assertEquals("Caliber already exists - Update failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("7mm Renamed"), AppHarness.rows(calibers));

        clickRow(page(custom, CustomActivity.GUN_BRANDS_POS, R.id.frag_mfg_gun_recycler_view), "Acme Arms", false);
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "Acme Works");
        clickRow(page(custom, CustomActivity.AMMO_BRANDS_POS, R.id.frag_mfg_ammo_recycler_view), "Acme Ammo", false);
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "Acme Loads");

        // Every gun, including the rifle hidden by the handgun filter, must carry both the new
        // brand and the new caliber.
        for (Gun gun : GunDatabase.getGunList(c, new GunDatabase(c).getEveryGun(null)))
            assertEquals("Acme Works 7mm Renamed", gun.getManufacturer() + " " + gun.getCaliber());
        Ammo ammo = AmmoDatabase.getAmmoList(c, new AmmoDatabase(c).getAllAmmo(null)).get(0);
        assertEquals("Acme Loads 7mm Renamed", ammo.getActualManufacturer() + " " + ammo.getCaliber());
        // The ammo type table stores manufacturer and caliber text too, so it must be rewritten
        // with the ammo row.
        Cursor type = new AmmoTypeDatabase(c).getAllAmmo(null);
        assertTrue(type.moveToFirst());
        assertEquals("Acme Loads 7mm Renamed", type.getString(type.getColumnIndex("manufacturer"))
                + " " + type.getString(type.getColumnIndex("caliber")));
        type.close();
    }

    @Test
    public void customAmmoBrandRenameRewritesOnlyItsOwnElementOfTheTypeRow() throws Exception {
        Context c = ctx();
        ContentValues values = new ContentValues();
        values.put("name", "Acme (Ammo)");
        new AmmoManufacturerDatabase(c).UpdateCustom(values, -1);
        new AmmoDatabase(c).genAmmoTable(new ArrayList<>(List.of(new Cartridge("Acme (Ammo)", "7mm Test", 100, "FMJ", 30, false))));
        // the type row lists a brand that begins with the old name before the old name itself
        values.put("manufacturer", "Acme (Ammo) Co, Acme (Ammo)");
        // name is dropped so the update writes only the manufacturer column to type row 1.
        values.remove("name");
        new AmmoTypeDatabase(c).UpdateAmmoTypes(values, 1);
        Activity main = start().get();
        drawer(main, R.id.action_custom_edit);
        CustomActivity custom = next(main, CustomActivity.class);
        clickRow(page(custom, CustomActivity.AMMO_BRANDS_POS, R.id.frag_mfg_ammo_recycler_view), "Acme (Ammo)", false);
        // The old name holds regex brackets and the new name holds "$1", which a regex replacement
        // would read as a group reference; the expected text keeps both literal.
        AppHarness.typeIntoDialog(custom, "fragment_edit_name", "Acme $1 Loads");

        Cursor type = new AmmoTypeDatabase(c).getAllAmmo(null);
        assertTrue(type.moveToFirst());
        // The first element stays as it was and only the exact match is replaced.
        assertEquals("Acme (Ammo) Co, Acme $1 Loads", type.getString(type.getColumnIndex("manufacturer")));
        type.close();
    }

    /** A constraint violation (a null name or type) fails the update, and the next write is kept. */
    @Test
    public void failedUpdateEndsItsTransactionSoLaterWritesAreKept() {
        // Each store gets a good write, a write that breaks a column constraint, then another good
        // write; the last write must persist.
        Context c = ctx();
        ManufacturerDatabase brands = new ManufacturerDatabase(c);
        ContentValues values = new ContentValues();
        values.put("name", "Acme Arms");
        assertTrue(brands.UpdateCustom(values, -1));
        values.putNull("name");
        // A null name on row 1 makes UpdateCustom return false.
        assertFalse(brands.UpdateCustom(values, 1));
        values.put("name", "Later Arms");
        assertTrue(brands.UpdateCustom(values, -1));
        brands.close();
        Cursor names = new ManufacturerDatabase(c).getAllCustom(null);
        // Two names prove the write made after the failure was committed, not left in an open
        // transaction.
        assertEquals(2, names.getCount());
        names.close();

        GunDatabase guns = new GunDatabase(c);
        long id = guns.UpdateGun(GunDatabaseTest.gunValues("Handgun", "Glock", "19", "9mm Luger"), -1);
        values = new ContentValues();
        values.putNull("type");
        // For a failed update of an existing gun, UpdateGun returns -1.
        assertEquals(-1, guns.UpdateGun(values, id));
        guns.UpdateGun(GunDatabaseTest.gunValues("Rifle", "Ruger", "10/22", ".22 LR"), -1);
        guns.close();
        assertEquals(2, GunDatabase.getGunList(c, new GunDatabase(c).getEveryGun(null)).size());
    }

    @org.junit.After
    public void clearTabFilters() {
        StartJobsTest.clearGunFilters(ctx());
        AmmoJobsTest.reset();
    }

    @Test
    public void carryLawsAgreeThenStatePdfAndDirectOnceAgreed() {
        Activity main = start().get();
        drawer(main, R.id.action_cc_laws);
        DisclaimerCcwActivity disclaimer = next(main, DisclaimerCcwActivity.class);
        // Agreeing is what shows the "states" dialog on the disclaimer screen.
        disclaimer.findViewById(R.id.buttonAgree).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://www.handgunlaw.us/states/newyork.pdf", pickState(disclaimer, "New York"));

        drawer(main, R.id.action_cc_laws);
        // No new activity is started once agreed; the dialog is shown on the launcher itself.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("http://www.handgunlaw.us/states/dc.pdf", pickState((androidx.fragment.app.FragmentActivity) main, "District of Columbia"));
    }

    /** Picks a state in the "states" dialog and returns the address of the PDF the started VIEW intent shows. */
    static String pickState(androidx.fragment.app.FragmentActivity host, String state) {
        // The dialog is found by its fragment tag, so it must be shown by the host passed in.
        DialogFragment states = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("states");
        assertNotNull(states);
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) states.getDialog()).getListView();
        // The position comes from state_list_array, so the name must match an entry of that
        // resource exactly.
        int position = Arrays.asList(host.getResources().getStringArray(R.array.state_list_array)).indexOf(state);
        // The item view is made by the list's own adapter so the click goes through the dialog's
        // item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        // Read from the application's record of started activities rather than one activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A chooser wraps the VIEW intent, so the wrapped intent is unpacked before checking.
        if (Intent.ACTION_CHOOSER.equals(started.getAction()))
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        return started.getDataString();
    }

    @Test
    public void aboutShowsVersionAndPrivacyLoadsAssetPage() throws Exception {
        Activity main = start().get();
        drawer(main, R.id.action_about);
        AboutActivity about = next(main, AboutActivity.class);
        // The version label must equal the installed package's versionName.
        String version = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).versionName;
        assertEquals(version, ((android.widget.TextView) about.findViewById(R.id.textVersion)).getText().toString());
        about.findViewById(R.id.textPrivacyPolicy).performClick();
        PrivacyActivity privacy = next(about, PrivacyActivity.class);
        String url = shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webContent)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.html", url);
        // The page the WebView loads must exist among the assets and contain the policy heading.
        assertTrue(new String(ctx().getAssets().open("privacy.html").readAllBytes()).contains("Privacy policy"));
    }

    @Test
    public void testModeImportFillsEmptyAmmoList() throws Exception {
        Files.write(new File(ctx().getExternalFilesDir(null), "tester.me").toPath(), new byte[0]);
        Activity main = start().get();
        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_test_import).isVisible());

        shadowOf(main).clickMenuItem(R.id.action_test_import);
        ShadowLooper.idleMainLooper();
        List<String> rows = AppHarness.rows(main.findViewById(R.id.ammo_recycler_view));
        // The import fills the ammo list with more than ten rows, and the item is hidden
        // afterwards.
        assertTrue(rows.toString(), rows.size() > 10 && rows.toString().contains("9mm Luger"));
        assertFalse(menu.findItem(R.id.action_test_import).isVisible());
    }
}
