/*
 * Robolectric tests that drive the ammunition screens through their real activities and check what
 * gets stored, what the lists show, which toasts appear and which notifications are posted. Each
 * test starts from setUp, which gets the application context and clears what earlier tests stored.
 * A test then either stores entries directly and starts the main list on page 1, or opens the add
 * form from the floating button. Searches are sent as ACTION_SEARCH intents to the running
 * controller, and the main looper is idled so the lists update before they are read.
 */
package net.mimevex.android.gunsafe;

import static net.mimevex.android.gunsafe.AmmoJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules and error paths the ammunition jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AmmoRulesTest {

    /**
     * The application context shared by the test methods, for opening databases directly and for
     * getting system services.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = AppHarness.context();
        // Clearing first keeps counts such as allTypes().size() limited to what this test stored.
        AmmoJobsTest.reset();
    }

    /**
     * Opens the add form the way a user would: the main list on the ammo tab, a tap on the
     * floating button, then the activity that the tap starts.
     */
    private AmmoEditActivity openAdd() {
        MainListActivity main = startOnAmmoTab();
        main.findViewById(R.id.fab).performClick();
        return next(main, AmmoEditActivity.class);
    }

    /** The same maker and type saved again merges into the stored entry, counts added (shells here). */
    @Test
    public void addSameMakerAndTypeMergesCounts() {
        AmmoEditActivity edit = openAdd();
        // The loop saves three times: Federal with 25, Federal with 5 and Remington with 10, so
        // the two Federal saves must merge into one entry of 30 while Remington stays on its own.
        for (String[] entry : new String[][]{{"Federal", "25"}, {"Federal", "5"}, {"Remington", "10"}}) {
            fillForm(edit, "12 ga", entry[0], "", "00 Buck", entry[1]);
            select(edit.findViewById(R.id.length_spinner), "3\"");   // after the caliber, which resets it
            save(edit);
        }
        List<String> rows = new ArrayList<>();
        // Each row reads as maker, type text and count, for example "Federal 12 ga 3\" 00 Buck
        // 30".
        for (Ammo a : allAmmo()) rows.add(a.getManufacturer() + " " + a.getType(ctx) + " " + a.getCount());
        assertEquals(List.of("Federal 12 ga 3\" 00 Buck 30", "Remington 12 ga 3\" 00 Buck 10"), rows);
        // Both makers use the same caliber, length and projectile, so the three saves share a
        // single type.
        assertEquals(1, allTypes().size());
    }

    /** A search with brackets matches them as typed (no PatternSyntaxException, no character class). */
    @Test
    public void searchWithBracketsMatchesThemAsTyped() {
        // Only this maker contains brackets, so only its entry may match either query.
        storeAmmo("Federal [Match]", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        ActivityController<? extends Activity> mainCtl = StartJobsTest.startOnPage(1);
        // The first query has balanced brackets and the second has an unclosed one; both must
        // return the same single row, matching "[match]" against "[Match]" with letter case
        // ignored.
        for (String search : new String[]{"*[match]*", "*[match*"}) {
            mainCtl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search));
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("9mm Luger 115 gr FMJ | Federal [Match] | Brass Casing | 100"),
                    AppHarness.rows(ammoList(mainCtl.get())));
        }
        // Each stored entry made one type, and running the searches must leave that count at two.
        assertEquals("the search wrote no type rows", 2, allTypes().size());
    }

    /** Clearing the filters after a search on an empty list turns the list's items off again. */
    @Test
    public void clearFiltersAfterSearchOnEmptyList() {
        ActivityController<? extends Activity> mainCtl = StartJobsTest.startOnPage(1);
        Activity main = mainCtl.get();
        // The toolbar menu is read once here; after each refresh the same menu's items are checked
        // for being enabled.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        mainCtl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "federal*"));
        main.invalidateOptionsMenu();   // the menu is refreshed
        ShadowLooper.idleMainLooper();
        // After the search, the search item is enabled even though the list is empty.
        assertTrue(menu.findItem(R.id.action_search_ammo).isEnabled());
        shadowOf(main).clickMenuItem(R.id.action_clear_filters);
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(!menu.findItem(R.id.action_search_ammo).isEnabled());
    }

    /**
     * Deleting or editing a row while a search hides the type's other rows keeps the type (and its
     * minimum) for those rows.
     */
    @Test
    public void typeKeptForRowsTheSearchHides() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        // Keeping this row's id lets the detail screen be opened on it directly, without going
        // through the list.
        long f = storeAmmo("F", "9mm Luger", 115, "FMJ", 50);
        storeAmmo("Remington", "9mm Luger", 115, "FMJ", 20);
        // All three rows share one type, so the first type belongs to them; its id is checked
        // after the delete and again after the edit.
        long fmj = allTypes().get(0).getDbId();
        ActivityController<? extends Activity> mainCtl = StartJobsTest.startOnPage(1);
        MainListActivity main = (MainListActivity) mainCtl.get();

        // "? 9mm*" shows the type (its search text is " 9mm Luger 115 gr FMJ") and F's row only
        mainCtl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "? 9mm*"));
        ShadowLooper.idleMainLooper();
        // The detail screen is built from the row id, so the search's filtering does not affect
        // which row it shows.
        AmmoDetailActivity detail = org.robolectric.Robolectric.buildActivity(AmmoDetailActivity.class,
                new Intent(ctx, AmmoDetailActivity.class).putExtra("Ammo", f)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        // Confirms the delete dialog, which is tagged "ammoDelete".
        clickPositive(detail, "ammoDelete");
        // The Federal and Remington rows still use FMJ even though the search hid them, so the
        // type has to survive the delete.
        assertTrue(typeIds().contains(fmj));

        // This search shows only the Federal row, which leaves Remington's row hidden.
        mainCtl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "federal*"));
        ShadowLooper.idleMainLooper();
        AmmoDetailActivity federal = openDetail(main, 0, 0);
        shadowOf(federal).clickMenuItem(R.id.action_edit);
        AmmoEditActivity edit = next(federal, AmmoEditActivity.class);
        // Changing the projectile moves Federal to another type, but the hidden Remington row
        // still needs FMJ.
        type(edit, R.id.editBullet, "JHP");
        save(edit);
        assertTrue(typeIds().contains(fmj));
    }

    /**
     * Collects the database ids of all stored types so that tests can check whether a given type
     * is still present.
     */
    private static List<Long> typeIds() {
        List<Long> ids = new ArrayList<>();
        for (AmmoType t : allTypes()) ids.add(t.getDbId());
        return ids;
    }

    /** A type-screen row bound again to an entry without rounds drops the price per round it showed. */
    @Test
    public void costRowWithoutRoundsShowsNoPricePerRound() {
        long id = storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        ContentValues v = new ContentValues();
        // With a price of 12.5 for 50 rounds, each round costs 12.5 / 50 = 0.25, which the row
        // shows as "$0.25 per round".
        v.put("price", 12.5f);
        v.put("rounds", 50);
        AmmoDatabase db = new AmmoDatabase(ctx);
        // Writes the values straight to the stored row, without going through the edit form.
        db.UpdateAmmoRaw(v, id);
        MainListActivity main = startOnAmmoTab();
        clickRow(ammoList(main), 0);
        // Clicking the row started the type screen, and that activity is built here from the
        // intent it was started with.
        ActivityController<AmmoTypeActivity> typeCtl = org.robolectric.Robolectric.buildActivity(
                AmmoTypeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView rows = typeCtl.get().findViewById(R.id.ammo_type_recycler_view);
        assertTrue(AppHarness.rows(rows).toString(), AppHarness.rows(rows).get(0).contains("$0.25 per round"));

        // Pausing and stopping the screen, then restarting it, makes it bind its rows again to
        // data written in the meantime.
        typeCtl.pause().stop();
        // With zero rounds there is no price per round, so the row that is bound again must drop
        // the text it showed before.
        v.put("rounds", 0);
        db.UpdateAmmoRaw(v, id);
        db.close();
        typeCtl.restart().resume();
        // The same RecyclerView is read again after the restart.
        assertTrue(AppHarness.rows(rows).toString(), !AppHarness.rows(rows).get(0).contains("per round"));
    }

    /** No projectile: nothing is saved, the code's message is shown (then its "Update failed!"). */
    @Test
    public void addWithoutProjectileIsRefused() {
        AmmoEditActivity edit = openAdd();
        // The projectile, the fifth value, is left empty.
        fillForm(edit, ".45 ACP", "Federal", "230", "", "100");
        save(edit);
        assertTrue(ShadowToast.showedToast("Projectile not specified!!!"));
        assertTrue(allAmmo().isEmpty());
    }

    /** Back with unsaved changes asks through EditSaveDialog; Discard leaves without a row. */
    @Test
    public void backWithChangesAsksBeforeLeaving() {
        AmmoEditActivity edit = openAdd();
        edit.onUserInteraction();   // the user's first touch takes the form's baseline
        fillForm(edit, ".45 ACP", "Federal", "230", "FMJ", "100");
        // Back goes through the dispatcher, just as a system back press does.
        edit.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The unsaved-changes prompt is looked up by its tag "ammoEditSave".
        DialogFragment prompt = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ammoEditSave");
        assertNotNull(prompt);
        // The form stays open until the prompt is answered.
        assertTrue(!edit.isFinishing());
        // On this prompt the positive button is Discard, so the form closes without saving
        // anything.
        clickPositive(edit, "ammoEditSave");
        assertTrue(edit.isFinishing());
        assertTrue(allAmmo().isEmpty());
    }

    /** "Custom..." manufacturer and caliber go through EditNameDialogFragment into Custom.db. */
    @Test
    public void customManufacturerAndCaliberLandInCustomDb() {
        AmmoEditActivity edit = openAdd();
        // Each call picks "Custom..." on the spinner, types the name into the dialog, and the
        // spinner should then select the new name.
        customName(edit, R.id.manufacturer_spinner, "Acme Ammo");
        customName(edit, R.id.caliber_spinner, ".41 Long Colt");
        assertEquals("Acme Ammo", ((Spinner) edit.findViewById(R.id.manufacturer_spinner)).getSelectedItem());
        assertEquals(".41 Long Colt", ((Spinner) edit.findViewById(R.id.caliber_spinner)).getSelectedItem());
        // getAllCustom(null) returns only the names that were added as custom, so the built-in
        // names don't appear here.
        assertEquals(List.of("Acme Ammo"), names(new AmmoManufacturerDatabase(ctx).getAllCustom(null)));
        assertEquals(List.of(".41 Long Colt"), names(new CaliberDatabase(ctx).getAllCustom(null)));
    }

    /**
     * Picks "Custom..." on the given spinner, then types the name into the dialog that opens,
     * which is tagged "fragment_edit_name".
     */
    private static void customName(AmmoEditActivity edit, int spinner, String name) {
        select(edit.findViewById(spinner), "Custom...");
        AppHarness.typeIntoDialog(edit, "fragment_edit_name", name);
    }

    /**
     * Reads the "name" column from each row of the cursor, in cursor order, and closes the cursor
     * once it is done.
     */
    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return names;
    }

    /** Adjusting with no value changes nothing and says so. */
    @Test
    public void adjustWithoutValueSaysNoValue() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        AmmoDetailActivity detail = openDetail(startOnAmmoTab(), 0, 0);
        // The amount field is left empty before pressing plus.
        detail.findViewById(R.id.buttonAdjust).performClick();
        detail.findViewById(R.id.buttonPlus).performClick();
        assertEquals("No value specified!!!", ShadowToast.getTextOfLatestToast());
        // The count stays at its stored 100.
        assertEquals(100, ammo("Federal").getCount());
    }

    /** With no type under its minimum the worker posts nothing. */
    @Test
    public void noLowTypeNoNotification() throws Exception {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        // The count of 100 equals the minimum of 100, so the type is not under its minimum.
        setMinimum(StartJobsTest.startOnPage(1), "9mm Luger 115 gr FMJ", "100");   // equal is not under
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lets a day pass so the daily worker runs once before the notifications are checked.
        dayPasses();
        assertNull(shadowOf(nm).getNotification(2));
    }

}
