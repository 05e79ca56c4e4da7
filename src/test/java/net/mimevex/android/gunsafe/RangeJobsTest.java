/*
 * Robolectric tests that drive the range-bag flow through the app's screens: open the range, pack
 * a bag of guns and ammo, log the outing, split rounds per gun, and edit, delete, browse and get
 * help. setUp clears the gun selection and list filters, then seeds three guns and two ammo lots
 * and keeps their ids. Each step follows the intent the last screen started. packBag, logOuting
 * and splitRounds are the three stages, and each expects the one before it to have run. bagRow,
 * gun, ammoCount and log read the database back so the tests can check rows, stock, rounds fired,
 * event text, toasts and finishing state.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Range jobs J26..J31: open the range, pack a bag, log the outing, edit/delete, history, help. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class RangeJobsTest {

    private Context context;
    /**
     * Ids returned when the rows were inserted. Tests join them into expected comma lists such as
     * glock + "," + ruger, and use them to read rows back. The Savage id is not kept because that
     * gun is only picked and then cleared.
     */
    private long glock, ruger, federal, cci;

    @Before
    public void setUp() throws Exception {
        context = AppHarness.context();
        MainListActivity.mAuthenticated = false;
        // The gun selection is a private static field, so reflection sets it to null to stop a
        // selection from carrying over between tests.
        Field sel = GunSelActivity.class.getDeclaredField("mGunSelStr");
        sel.setAccessible(true);
        sel.set(null, null);
        GunDatabase guns = new GunDatabase(context);
        // The search, list type, wishlist and sort settings are cleared so the gun lists the tests
        // search start unfiltered.
        guns.setSearchStr(null);
        guns.setListType(null);
        guns.setWishlist(false);
        guns.setWishlistOnly(false);
        guns.setSortOrder(null);
        // Passing -1 inserts a new row and returns its id. Passing a real id updates that row
        // instead, as openBagMarksGunsDueForCleaning does. The ammo lots are seeded with 100
        // Federal and 500 CCI, which the stock checks below start from.
        glock = guns.UpdateGun(GunDatabaseTest.gunValues("Handgun", "Glock", "19", "9mm"), -1);
        ruger = guns.UpdateGun(GunDatabaseTest.gunValues("Rifle", "Ruger", "10/22", ".22 LR"), -1);
        guns.UpdateGun(GunDatabaseTest.gunValues("Rifle", "Savage", "110", ".308 Win"), -1);
        guns.close();
        AmmoDatabase ammo = new AmmoDatabase(context);
        ammo.setSearchStr(null);
        federal = ammo.UpdateAmmo(StartJobsTest.ammoValues("Federal", "9mm", 115, "FMJ", 100), -1, null);
        cci = ammo.UpdateAmmo(StartJobsTest.ammoValues("CCI", ".22 LR", 40, "LRN", 500), -1, null);
        ammo.close();
    }

    // ---- steps through the app ----

    /** Starts the app and picks the drawer's range item; returns the screen it opens. */
    private Activity openRange() {
        Activity main = AppHarness.start().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.action_range_log, 0);
        return next(main);
    }

    private static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call moves one step along
        // the screens.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The started activity is built with the same intent and taken through setup, so it
            // sees the extras the previous screen passed. Idling the looper then runs any work it
            // posted.
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every view of a type, nested lists included, after laying the screen out. */
    private static <T extends View> List<T> all(Activity a, Class<T> type) {
        View root = a.getWindow().getDecorView();
        // Lays out at 1080 px wide and up to 20000 px tall so every row can bind, not only those
        // on a phone screen. The tall screen qualifier on the class serves the same end.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Walks depth first, taking each parent before its children, so the list follows on-screen
     * order. splitRounds relies on that order to pair fields with guns.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** The ammo row (rangebag_manufacturer_row) of a maker. */
    private static View ammoRow(Activity a, String maker) {
        for (TextView t : all(a, TextView.class))
            if (t.getId() == R.id.manufacturer && maker.contentEquals(t.getText()))
                return (View) t.getParent().getParent();
        throw new AssertionError("no ammo row " + maker);
    }

    private static View gunRow(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.gun_list_recycler_view);
        // Row texts and child views are matched by the same index, which only holds while every
        // row is laid out as a child.
        for (int i = 0; i < AppHarness.rows(list).size(); i++)
            if (AppHarness.rows(list).get(i).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no gun row " + text);
    }

    /** J27: range log FAB -> gun selection -> ammo per caliber -> save. Returns the range log. */
    private Activity packBag(Activity rangeLog) {
        // The floating button starts gun selection.
        rangeLog.findViewById(R.id.range_log_fab).performClick();
        Activity gunSel = next(rangeLog);
        gunRow(gunSel, "Savage").performClick();
        // Savage is picked and then the selection is cleared, so only Ruger and Glock end up in
        // the bag.
        shadowOf(gunSel).clickMenuItem(R.id.action_clear_selection);
        gunRow(gunSel, "Ruger").performClick();
        // search narrows the list (device search key -> ACTION_SEARCH to the singleTop screen);
        // the gun picked before it stays picked
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "glock*");
        ((GunSelActivity) gunSel).onNewIntent(search);
        // The search leaves one row, yet Ruger, picked before it, is still packed: the bag stores
        // both ids.
        assertEquals(1, AppHarness.rows(gunSel.<RecyclerView>findViewById(R.id.gun_list_recycler_view)).size());
        gunRow(gunSel, "Glock").performClick();
        shadowOf(gunSel).clickMenuItem(R.id.action_select);
        Activity bagAmmo = next(gunSel);

        View nine = ammoRow(bagAmmo, "Federal");
        for (int i = 0; i < 3; i++)
            nine.findViewById(R.id.imageButtonPlusX).performClick();   // 30
        nine.findViewById(R.id.imageButtonMinus).performClick();       // 29
        nine.findViewById(R.id.imageButtonPlus).performClick();        // 30
        ((SeekBar) ammoRow(bagAmmo, "CCI").findViewById(R.id.rangeBar)).setProgress(100);
        shadowOf(bagAmmo).clickMenuItem(R.id.action_add_range_bag);
        // A save that succeeds finishes the ammo screen.
        assertTrue(bagAmmo.isFinishing());
        return bagAmmo;
    }

    private ContentValues bagRow(String where) {
        DatabaseRangeBag db = new DatabaseRangeBag(context);
        // Rows come back ordered by _id, so the last one is the newest that matches. The method
        // returns null when nothing matches.
        Cursor c = db.getSomeRecords(where, null, "_id");
        ContentValues row = null;
        if (c.moveToLast()) {
            row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        c.close();
        db.close();
        return row;
    }

    /** J28 up to the rounds screen: returned rounds, log the outing with a range name and date. */
    private Activity logOuting(Activity content, int nineBack, int rimBack, String range, String date) {
        ((SeekBar) ammoRow(content, "Federal").findViewById(R.id.rangeBar)).setProgress(nineBack);
        ((SeekBar) ammoRow(content, "CCI").findViewById(R.id.rangeBar)).setProgress(rimBack);
        // Saving opens the range-name dialog as a fragment. Idling the looper commits it so the
        // tag lookup finds it.
        shadowOf(content).clickMenuItem(R.id.action_add_range_bag);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) ((RangeBagContent) content).getSupportFragmentManager()
                .findFragmentByTag("fragment_range_bag");
        View v = dialog.getDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.range_name)).setText(range);
        EditText dateField = v.findViewById(R.id.range_date);
        dateField.setText(date);
        // The Done action on the date field submits the dialog. With 30 Federal packed and 10
        // back, 20 rounds count as used; with 100 CCI and 50 back, 50 are used.
        dateField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        return content;
    }

    private static void enter(EditText field, String text) {
        field.setText(text);
        // setText alone does not run the field's focus-loss listener, so it is called here as if
        // the user had left the field.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private Gun gun(long id) {
        GunDatabase db = new GunDatabase(context);
        // The query matches one id, so the first gun in the list is that gun.
        Gun g = GunDatabase.getGunList(context, db.getSomeGuns("_id = " + id, null, null, true)).get(0);
        db.close();
        return g;
    }

    private int ammoCount(long id) {
        AmmoDatabase db = new AmmoDatabase(context);
        Cursor c = db.getSomeAmmo("_id = " + id, null, null);
        c.moveToFirst();
        int n = AmmoDatabase.getAmmoData(context, c).getCount();
        c.close();
        db.close();
        return n;
    }

    private String log(long gunId) {
        return new EventLogger(context).eventLog("Firearms", gunId);
    }

    /** J28 to the end: rounds per gun entered on the rounds screen and saved. */
    private void splitRounds(Activity rounds, String... perGun) {
        List<EditText> fields = all(rounds, EditText.class);   // a field per used caliber and gun
        // There is one field for each gun whose caliber was used. In j30's second outing all the
        // CCI came back, so only the Glock's field appears.
        assertEquals(perGun.length, fields.size());
        for (int i = 0; i < perGun.length; i++)
            enter(fields.get(i), perGun[i]);
        shadowOf(rounds).clickMenuItem(R.id.action_update_gun_rounds);
    }

    @Test
    public void j26DrawerOpensRangeLogOrTheOpenBag() {
        Activity first = openRange();
        // With no open bag, the drawer leads to the range log. Once a bag is packed, it leads to
        // the bag's returned-ammo screen.
        assertEquals(RangeLogActivity.class, first.getClass());
        packBag(first);
        Activity second = openRange();
        assertEquals(RangeBagContent.class, second.getClass());
        assertEquals("Specify Ammo Returned:", second.getTitle().toString());
    }

    @Test
    public void j27PackRangeBagStoresOpenBag() {
        packBag(openRange());
        ContentValues bag = bagRow("final = 0");
        // Ids and counts are stored as comma-joined text, in the same order for firearms, ammo and
        // counts.
        assertEquals(glock + "," + ruger, bag.getAsString("firearms"));
        assertEquals(federal + "," + cci, bag.getAsString("ammo"));
        assertEquals("30,100", bag.getAsString("counts"));
        assertEquals("Range data saved!", ShadowToast.getTextOfLatestToast());
    }

    /** Back from help, the rows show the counts that onResume read again (and a save stores). */
    @Test
    public void bagAmmoRowsFollowTheCountsAfterHelp() {
        Activity rangeLog = openRange();
        rangeLog.findViewById(R.id.range_log_fab).performClick();
        Activity gunSel = next(rangeLog);
        gunRow(gunSel, "Glock").performClick();
        shadowOf(gunSel).clickMenuItem(R.id.action_select);
        // The activity is built by hand rather than through next, so its lifecycle can be stepped
        // below.
        ActivityController<RangeBagAmmo> bag = Robolectric.buildActivity(RangeBagAmmo.class,
                shadowOf(gunSel).getNextStartedActivity()).setup();
        ammoRow(bag.get(), "Federal").findViewById(R.id.imageButtonPlusX).performClick();   // 10, not saved
        shadowOf(bag.get()).clickMenuItem(R.id.action_range_bag_help);
        // Takes the screen away and back as leaving for help and returning would. The unsaved 10
        // drops back to the stored 0.
        bag.pause().stop().restart().start().resume();
        assertEquals("0", ((TextView) ammoRow(bag.get(), "Federal").findViewById(R.id.rangeCount)).getText().toString());
    }

    @Test
    public void failedBagUpdateEndsItsTransaction() {
        packBag(openRange());
        DatabaseRangeBag db = new DatabaseRangeBag(context);
        ContentValues values = new ContentValues();
        values.putNull("range");                                  // a NOT NULL column
        // The update fails and returns false, and the transaction it opened must not stay open.
        assertFalse(db.UpdateRecord(values, bagRow("final = 0").getAsLong("_id")));
        assertFalse(db.getDB().inTransaction());
        db.close();
    }

    @Test
    public void j28BackFromRangeDeductsAmmoAndAddsRoundsPerGun() {
        packBag(openRange());
        Activity content = logOuting(openRange(), 10, 50, "Eagle Range", "06/01/2026");
        // Stock drops only when the outing is logged: 100 - (30 - 10) = 80 Federal and 500 - (100
        // - 50) = 450 CCI. The counts column now holds the rounds used.
        assertEquals(80, ammoCount(federal));
        assertEquals(450, ammoCount(cci));
        ContentValues bag = bagRow("final = 1");
        assertEquals("20,50", bag.getAsString("counts"));
        assertEquals("Eagle Range", bag.getAsString("range"));
        // The date is entered as 06/01/2026 but stored in the form "Jun 01, 2026".
        assertEquals("Jun 01, 2026", bag.getAsString("date"));
        assertNull(bagRow("final = 0"));

        Activity rounds = next(content);
        assertEquals(RangeBagGunRounds.class, rounds.getClass());
        // Of the 20 rounds of 9mm used, 15 go to the Glock; the 50 rounds of .22 go to the Ruger.
        splitRounds(rounds, "15", "50");
        assertTrue(rounds.isFinishing());
        assertEquals(15, gun(glock).getRoundsFired());
        assertEquals(50, gun(ruger).getRoundsFired());
        // Last fired keeps the date in the form it was entered.
        assertEquals("06/01/2026", gun(glock).getLastFired());
        assertEquals("06/01/2026", gun(ruger).getLastFired());
        assertEquals("15,50", bagRow("final = 1").getAsString("rounds"));
        assertEquals("Jun 01, 2026 Eagle Range\n             Fired 15 Rounds\n", log(glock));
        assertTrue(log(ruger).contains("Fired 50 Rounds"));
    }

    @Test
    public void j29EditAndDeleteOpenBag() {
        packBag(openRange());
        Activity content = openRange();
        // Editing finishes the bag screen and reopens gun selection with the bag's guns already
        // picked.
        shadowOf(content).clickMenuItem(R.id.action_edit_range_bag);
        assertTrue(content.isFinishing());
        Activity gunSel = next(content);
        assertEquals(GunSelActivity.class, gunSel.getClass());
        // Clicking a picked gun removes it from the selection.
        gunRow(gunSel, "Ruger").performClick();                 // drop the rifle, keep the Glock
        shadowOf(gunSel).clickMenuItem(R.id.action_select);
        Activity bagAmmo = next(gunSel);
        // The ammo screen starts from the bag's stored count for Federal.
        assertEquals("30", ((TextView) ammoRow(bagAmmo, "Federal").findViewById(R.id.rangeCount)).getText().toString());
        shadowOf(bagAmmo).clickMenuItem(R.id.action_add_range_bag);
        ContentValues bag = bagRow("final = 0");
        assertEquals(String.valueOf(glock), bag.getAsString("firearms"));
        assertEquals(federal + "", bag.getAsString("ammo"));
        assertEquals("30", bag.getAsString("counts"));

        content = openRange();
        shadowOf(content).clickMenuItem(R.id.action_delete_range_bag);
        assertEquals("Range data deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(content.isFinishing());
        // The condition matches every row, so null means the bag table is empty.
        assertNull(bagRow("_id >= 0"));
        // Stock is still the seeded 100, because packing deducts nothing and the bag was deleted
        // before any logging.
        assertEquals(100, ammoCount(federal));
    }

    @Test
    public void j30RangeLogListsClosedBagsReadOnly() {
        packBag(openRange());
        splitRounds(next(logOuting(openRange(), 10, 50, "Eagle Range", "06/01/2026")), "15", "50");
        packBag(openRange());
        // Second outing: 30 Federal packed and none back, so all 30 are used; all 100 CCI come
        // back, so none are used. The Glock reaches 15 + 30 = 45, Federal stock goes 80 - 30 = 50,
        // and the Ruger keeps its first date.
        splitRounds(next(logOuting(openRange(), 0, 100, "Creek Range", "07/04/2026")), "30");  // no .22 used
        assertEquals(45, gun(glock).getRoundsFired());
        assertEquals(50, gun(ruger).getRoundsFired());
        assertEquals("07/04/2026", gun(glock).getLastFired());
        assertEquals("06/01/2026", gun(ruger).getLastFired());
        assertEquals(50, ammoCount(federal));
        assertEquals("30,0", bagRow("final = 1").getAsString("rounds"));

        Activity log = openRange();
        assertEquals(RangeLogActivity.class, log.getClass());
        RecyclerView list = log.findViewById(R.id.range_log_recycler_view);
        // Closed outings are listed newest first, so child 1 is the Eagle Range outing.
        assertEquals(List.of("Creek Range | Jul 04, 2026", "Eagle Range | Jun 01, 2026"), AppHarness.rows(list));
        list.getChildAt(1).performClick();
        Activity old = next(log);
        assertEquals(RangeBagContent.class, old.getClass());
        assertEquals("Eagle Range", ((TextView) old.findViewById(R.id.range_name)).getText().toString());
        assertTrue(old.findViewById(R.id.range_name).isShown());
        // An old outing opens read-only: its bars are hidden and the menu has no add or edit item.
        for (SeekBar bar : all(old, SeekBar.class))
            assertFalse(bar.isShown());
        // The menu is built into a fake menu so its items can be checked.
        RoboMenu menu = new RoboMenu(old);
        old.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_add_range_bag));
        assertNull(menu.findItem(R.id.action_edit_range_bag));
        assertTrue(AppHarness.describe(old).contains("Glock 19 | 9mm  Pistol | Rounds:  | 15"));
    }

    @Test
    public void openBagMarksGunsDueForCleaning() {
        ContentValues cleaned = new ContentValues();
        cleaned.put("lastCleaned", "01/15/2020");                // the default interval is a year
        GunDatabase guns = new GunDatabase(context);
        guns.UpdateGun(cleaned, glock);
        guns.close();
        packBag(openRange());
        Activity content = openRange();
        RecyclerView list = content.findViewById(R.id.rangebag_gun_recycler_view);
        assertEquals(2, AppHarness.rows(list).size());
        assertEquals("Glock 19", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // A last cleaning in 2020 marks the Glock as due, shown in magenta; the Ruger is not
        // marked.
        assertEquals(Color.MAGENTA, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
        assertFalse(Color.MAGENTA == ((TextView) list.getChildAt(1).findViewById(R.id.name)).getCurrentTextColor());
    }

    @Test
    public void j31RangeHelpShowsHelpPage() {
        Activity log = openRange();
        shadowOf(log).clickMenuItem(R.id.action_range_bag_help);
        Activity help = next(log);
        assertEquals(RangeOutingHelpActivity.class, help.getClass());
        WebView web = help.findViewById(R.id.html_text);
        // The help screen loads the range_outing_help string as its page data.
        assertEquals(help.getString(R.string.range_outing_help), shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void loggingWithoutRangeNameIsRefused() {
        packBag(openRange());
        Activity content = logOuting(openRange(), 10, 50, "", "06/01/2026");
        // An empty range name is refused. The screen stays open, the bag keeps its packed counts,
        // and no stock is deducted.
        assertEquals("No range name specified!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(content.isFinishing());
        assertEquals("30,100", bagRow("final = 0").getAsString("counts"));
        assertEquals(100, ammoCount(federal));
    }

    @Test
    public void packingNoRoundsIsRefused() {
        Activity rangeLog = openRange();
        rangeLog.findViewById(R.id.range_log_fab).performClick();
        Activity gunSel = next(rangeLog);
        gunRow(gunSel, "Glock").performClick();
        shadowOf(gunSel).clickMenuItem(R.id.action_select);
        Activity bagAmmo = next(gunSel);
        // Saving with every count left at zero is refused, and no bag row is written.
        shadowOf(bagAmmo).clickMenuItem(R.id.action_add_range_bag);
        assertEquals("No ammo counts changed!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(bagAmmo.isFinishing());
        assertNull(bagRow("_id >= 0"));
    }

    @Test
    public void roundsScreenRefusesOverCountAndAsksBeforeLeaving() {
        packBag(openRange());
        Activity rounds = next(logOuting(openRange(), 10, 50, "Eagle Range", "06/01/2026"));
        splitRounds(rounds, "25", "50");                      // 25 > 20 rounds of 9mm used
        assertEquals("Error: check count values!", ShadowToast.getTextOfLatestToast());
        assertFalse(rounds.isFinishing());
        // The over-count is refused before any rounds are applied.
        assertEquals(0, gun(glock).getRoundsFired());

        ((androidx.activity.ComponentActivity) rounds).getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        DialogFragment ask = (DialogFragment) ((RangeBagGunRounds) rounds).getSupportFragmentManager()
                .findFragmentByTag("gunRoundsUpdate");
        assertTrue(ask instanceof EditSaveDialog);
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rounds.isFinishing());
        assertEquals(0, gun(glock).getRoundsFired());
        assertEquals("Jun 01, 2026 Eagle Range\n", log(glock));
    }

    @Test
    public void roundsScreenChecksTheFieldStillFocusedOnUpdate() {
        packBag(openRange());
        Activity rounds = next(logOuting(openRange(), 10, 50, "Eagle Range", "06/01/2026"));
        List<EditText> fields = all(rounds, EditText.class);
        // The second field is entered normally. The first keeps focus and gets its text without
        // losing focus, so the update must read the focused field itself to catch the over-count.
        enter(fields.get(1), "50");
        assertTrue(fields.get(0).requestFocus());
        fields.get(0).setText("25");                          // 25 > 20 rounds of 9mm used
        shadowOf(rounds).clickMenuItem(R.id.action_update_gun_rounds);
        assertEquals("Error: check count values!", ShadowToast.getTextOfLatestToast());
        assertFalse(rounds.isFinishing());
        assertEquals(0, gun(glock).getRoundsFired());
    }
}
