/*
 * Drives the ammunition screens the way a user would, starting from the app's launch, under
 * Robolectric. Each test stores entries through AmmoDatabase or the edit form, starts
 * MainListActivity through AppHarness and turns to the Ammunition tab. It then follows each screen
 * change by popping the started intent and building that activity by hand. It checks rendered
 * rows, toasts, database rows, image files, PDFs and the EventLogger text. Static state shared by
 * the screens is cleared by reset() before every test. waitFor idles the main looper while waiting
 * for pool-thread work; waitOffMain waits without idling it.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The ammunition jobs (J17..J25), each run from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class AmmoJobsTest {

    /**
     * The application context from AppHarness, used for type strings, image directories and
     * EventLogger lookups in assertions.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = AppHarness.context();
        // Runs before each test, so search strings, sort orders or a pending image left by an
        // earlier test cannot change this test's rows or saves.
        reset();
    }

    /** Resets the static state the ammo screens share and grants what the start asks for. */
    static void reset() {
        // Static fields live as long as the JVM, not as long as an activity, so each one the ammo
        // screens share is set back here.
        Context c = AppHarness.context();
        MainListActivity.mAuthenticated = false;
        FragmentListBase.mQuerySelAmmo = null;
        // The search string and sort order are written through short-lived database objects that
        // are closed again. The expected row orders in the tests assume the "caliber" order set
        // here.
        AmmoDatabase ammoDb = new AmmoDatabase(c);
        ammoDb.setSearchStr(null);
        ammoDb.setSortOrder("caliber");
        ammoDb.close();
        AmmoTypeDatabase typeDb = new AmmoTypeDatabase(c);
        typeDb.setSearchStr(null);
        typeDb.setSortOrder("caliber");
        typeDb.close();
        // mImageUri is a private static field, hence reflection. A value left over from a camera
        // or picker test would otherwise carry into the next add form.
        ReflectionHelpers.setStaticField(AmmoEditActivity.class, "mImageUri", null);
        // The user grants the permissions the start asks for, so the first unlock loads the lists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds. A timeout does not fail
        // here, so callers assert on the condition or on what follows.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle after the wait runs whatever the finished background work posted back to
        // the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app and turns to the Ammunition tab. */
    static MainListActivity startOnAmmoTab() {
        // AppHarness.start() brings the launcher screen up. Index 1 of the pager is the Ammunition
        // tab, set without smooth scrolling so no animation is pending.
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1, false);
        // Idling lets the tab's fragment create and fill its RecyclerView before a caller reads
        // it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    static RecyclerView ammoList(Activity main) {
        return main.findViewById(R.id.ammo_recycler_view);
    }

    /** Opens the activity the screen started last, with the intent it used. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started intent can be
        // followed only once. A second call returns the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the screen's own intent. The calling activity
        // stays in whatever lifecycle state the caller left it.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** A stored ammo entry, written through the app's own database class. */
    static long storeAmmo(String manufacturer, String caliber, int weight, String bullet, int count) {
        // Every column the entry uses is filled, so the row looks like one saved from the form. A
        // minimum of 0 keeps the entry out of the low-inventory list unless a test raises it.
        ContentValues v = new ContentValues();
        v.put("type", "Cartridge");
        v.put("handload", 0);
        v.put("manufacturer", manufacturer);
        v.put("caliber", caliber);
        v.put("casing", "Brass");
        v.put("primer", "");
        v.put("powder", "");
        v.put("powderAmount", 0f);
        v.put("velocity", 0);
        v.put("weight", weight);
        v.put("length", "");
        v.put("bullet", bullet);
        v.put("minThreshold", 0);
        v.put("maxThreshold", -1);
        v.put("defense", 0);
        v.put("hunting", 0);
        v.put("merchant", "");
        v.put("price", 0f);
        v.put("rounds", 0);
        v.put("date", "");
        v.put("image", "");
        v.put("count", count);
        AmmoDatabase db = new AmmoDatabase(AppHarness.context());
        // Called with -1 and null. The return value is used by the tests as the new row's id, for
        // image directories, event logs and detail intents.
        long id = db.UpdateAmmo(v, -1, null);
        db.close();
        return id;
    }

    static List<Ammo> allAmmo() {
        AmmoDatabase db = new AmmoDatabase(AppHarness.context());
        List<Ammo> list = AmmoDatabase.getAmmoList(AppHarness.context(), db.getAllAmmo(null));
        db.close();
        return list;
    }

    /**
     * Returns the first entry whose manufacturer matches exactly, or null when none does.
     */
    static Ammo ammo(String manufacturer) {
        for (Ammo a : allAmmo())
            if (a.getManufacturer().equals(manufacturer))
                return a;
        return null;
    }

    static List<AmmoType> allTypes() {
        AmmoTypeDatabase db = new AmmoTypeDatabase(AppHarness.context());
        // Types are rebuilt from the type database's rows. Each distinct caliber, weight and
        // bullet combination gives one AmmoType.
        List<AmmoType> list = AmmoTypeDatabase.getAmmoTypeList(db.getAllAmmo(null));
        db.close();
        return list;
    }

    /**
     * Matches the spinner's items by their toString text. It idles so the selection listener runs
     * before the next field is typed, and throws an AssertionError when the text is not offered.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError(item + " not in spinner");
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A small real PNG in the app's files, offered through the app's FileProvider. */
    static Uri pickableImage(String name) throws Exception {
        // ImageIO runs on the host JVM, so the file is a real 40 by 30 PNG that the app can
        // decode.
        Context c = AppHarness.context();
        File f = new File(c.getFilesDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "net.mimevex.android.fileprovider";
        info.grantUriPermissions = true;
        // The provider is built and given this authority by hand, because Robolectric does not
        // install the manifest's providers on its own. The returned content uri is what a picker
        // result carries back to the app.
        Robolectric.buildContentProvider(MyFileProvider.class).create(info);
        return Uri.parse("content://net.mimevex.android.fileprovider/files/" + name);
    }

    /** Lays the list out and clicks its row i. */
    static void clickRow(RecyclerView list, int i) {
        // rows(list) is called first so the RecyclerView is measured and laid out; without it
        // getChildAt(i) could be null. The index counts laid-out children only.
        AppHarness.rows(list);
        list.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the add/edit form of AmmoEditActivity. */
    static void fillForm(AmmoEditActivity edit, String caliber, String maker, String weight, String bullet, String count) {
        // The spinners are chosen by their visible text and the number fields are typed as
        // strings, the same as keyboard input.
        select(edit.findViewById(R.id.caliber_spinner), caliber);
        select(edit.findViewById(R.id.manufacturer_spinner), maker);
        type(edit, R.id.editWeight, weight);
        type(edit, R.id.editBullet, bullet);
        type(edit, R.id.editInventory, count);
    }

    /** Saves the form and waits for the save's toast. */
    static String save(AmmoEditActivity edit) {
        // The toast shadow is reset first, so the wait ends on this save's toast and not on one
        // shown earlier.
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.action_ammo_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- jobs ----

    @Test
    public void j17_ammoTypeRowListsItsEntries() {
        // Two 9mm entries with the same weight and bullet fall into one type: counts 100 + 50 give
        // the row total 150 and the makers "Federal, Remington". The .45 ACP entry keeps its own
        // row with 20.
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Remington", "9mm Luger", 115, "FMJ", 50);
        long hollow = storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        MainListActivity main = startOnAmmoTab();
        assertEquals(List.of("9mm Luger 115 gr FMJ | Federal, Remington | Brass Casing | 150",
                        ".45 ACP 230 gr JHP | Speer | Brass Casing | 20"),
                AppHarness.rows(ammoList(main)));

        // Row 0 is the 9mm type. Its screen lists the type's two entries, and its row 1, Remington
        // with 50, opens that entry's detail.
        clickRow(ammoList(main), 0);
        AmmoTypeActivity typeScreen = next(main, AmmoTypeActivity.class);
        assertEquals("9mm Luger 115 gr FMJ", typeScreen.getTitle().toString());
        assertEquals("Total:  150", text(typeScreen, R.id.ammo_type_total));
        List<String> rows = AppHarness.rows(typeScreen.findViewById(R.id.ammo_type_recycler_view));
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Federal") && rows.get(0).contains("100"));
        assertTrue(rows.toString(), rows.get(1).contains("Remington") && rows.get(1).contains("50"));

        clickRow(typeScreen.findViewById(R.id.ammo_type_recycler_view), 1);
        AmmoDetailActivity detail = next(typeScreen, AmmoDetailActivity.class);
        assertEquals("Remington", text(detail, R.id.textAmmoManufacturer));
        assertEquals("50", text(detail, R.id.textInventory));
        assertTrue(hollow > 0);
    }

    @Test
    public void j18_addAmmoFromTheAmmoTab() throws Exception {
        // The controller is kept so main can be stopped while the form covers it and restarted
        // after Back, as Android would do.
        ActivityController<? extends Activity> mainCtl = AppHarness.start();
        MainListActivity main = (MainListActivity) mainCtl.get();
        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        AmmoEditActivity edit = next(main, AmmoEditActivity.class);
        // Pausing and stopping main mirrors the form coming to the front. The restart later
        // triggers the list reload that the final assertion reads.
        mainCtl.pause().stop();

        fillForm(edit, "9mm Luger", "Federal", "115", "FMJ", "500");
        type(edit, R.id.editMerchant, "Range Shop");
        type(edit, R.id.editQuantity, "50");
        type(edit, R.id.editPrice, "25.00");
        type(edit, R.id.editDate, "03/14/2026");
        Uri uri = pickableImage("box.png");
        // The image menu item starts a picker for a result. Its request intent is answered with
        // the FileProvider uri, and the form copies the file and shows its name.
        shadowOf(edit).clickMenuItem(R.id.action_ammo_image);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> "box.png".equals(text(edit, R.id.editImageUrl)));

        // An add keeps the form open with its toast, unlike an edit, which finishes. The Back
        // press further down closes it.
        assertEquals("Federal 9mm Luger FMJ Added!", save(edit));

        List<Ammo> ammo = allAmmo();
        assertEquals(1, ammo.size());
        Ammo a = ammo.get(0);
        // The fields are joined into one string, so a single mismatch shows every value at once.
        assertEquals("Federal 9mm Luger 115 gr FMJ 500 Range Shop 25.0 50 03/14/2026",
                a.getManufacturer() + " " + a.getType(ctx) + " " + a.getCount() + " " + a.getMerchant()
                        + " " + a.getPrice() + " " + a.getRounds() + " " + a.getDate());
        // The picked file is copied into the entry's own image directory, and the stored image
        // value is that full path, not the uri.
        File image = new File(AmmoDatabase.getImageDir(ctx, a.getDbId()), "box.png");
        assertEquals(image.getPath(), a.getImage());
        assertTrue(image.length() > 0);
        List<AmmoType> types = allTypes();
        assertEquals(1, types.size());
        assertEquals("9mm Luger 115 gr FMJ", types.get(0).getType(ctx));
        // The log entry is derived from the form: 500 rounds in units of 50 rounds gives 10 units,
        // and $25.00 per unit over 50 rounds gives $0.50 per round.
        assertEquals("Mar 14, 2026 Range Shop\n             10 (50 round) units\n             $25.00/unit ($0.50/round)\n",
                new EventLogger(ctx).eventLog("Ammunition", a.getDbId()));

        // the form stays open for the next entry; Back returns to the tab, which shows the new row
        edit.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(edit.isFinishing());
        // Main is brought back through restart and resume, so its Ammo tab reloads and shows the
        // newly added type.
        mainCtl.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("9mm Luger 115 gr FMJ | Federal | Brass Casing | 500"), AppHarness.rows(ammoList(main)));
    }


    /** The add form's controller, opened from the Ammo tab's FAB. */
    static ActivityController<AmmoEditActivity> openAddForm() {
        // Returns the controller rather than the activity, so a test can drive the form's
        // lifecycle itself.
        MainListActivity main = startOnAmmoTab();
        main.findViewById(R.id.fab).performClick();
        ActivityController<AmmoEditActivity> c = Robolectric.buildActivity(AmmoEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Waits, without running the main looper, until a pool thread has done its part. */
    static void waitOffMain(BooleanSupplier done) {
        // The main looper is not idled here, so UI work the pool thread posts stays queued. A test
        // can then check the state between the background step and its main-thread follow-up.
        // Unlike waitFor, a timeout fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("pool thread did not finish", done.getAsBoolean());
    }

    /** The image view shows nothing or a bitmap that is not recycled. */
    static void assertShownBitmapUsable(Activity a) {
        // Only a BitmapDrawable exposes a bitmap. Any other drawable, or none, counts as showing
        // nothing.
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) a.findViewById(R.id.editImage)).getDrawable();
        android.graphics.Bitmap shown = d instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
        assertTrue("the view shows a recycled bitmap", shown == null || !shown.isRecycled());
    }

    /**
     * The picker covers the form, whose onStart shows its kept bitmap again; the picked image and a
     * save in add mode then replace the bitmap without the view ever showing a recycled one.
     */
    @Test
    public void editImageSwapsNeverShowARecycledBitmap() throws Exception {
        // The picker request is taken before the lifecycle cycle, which stands in for the picker
        // covering the form. The form's onStart then shows its kept bitmap again.
        ActivityController<AmmoEditActivity> editCtl = openAddForm();
        AmmoEditActivity edit = editCtl.get();
        Uri uri = pickableImage("box.png");
        shadowOf(edit).clickMenuItem(R.id.action_ammo_image);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        editCtl.pause().stop().restart().start().resume();
        // The bitmap field is read by reflection, so the wait can tell when a pool thread has
        // assigned a new one.
        Object shown = ReflectionHelpers.getField(edit, "mBitmap");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Waiting off the main looper checks the view at the moment the field changes, before any
        // posted main-thread update runs.
        waitOffMain(() -> ReflectionHelpers.getField(edit, "mBitmap") != shown);
        assertShownBitmapUsable(edit);
        waitFor(() -> "box.png".equals(text(edit, R.id.editImageUrl)));

        fillForm(edit, "9mm Luger", "Federal", "115", "FMJ", "500");
        // Captured again before saving, because a save in add mode also replaces the bitmap on a
        // pool thread.
        Object picked = ReflectionHelpers.getField(edit, "mBitmap");
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.action_ammo_save);
        waitOffMain(() -> ReflectionHelpers.getField(edit, "mBitmap") != picked);
        assertShownBitmapUsable(edit);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Federal 9mm Luger FMJ Added!", ShadowToast.getTextOfLatestToast());
    }

    /** A cancelled camera leaves no pending image, so the next save stores the entry. */
    @Test
    public void cancelledCameraThenSaveAdds() {
        // A cancelled result comes with a null intent, as a camera app returns when the user backs
        // out.
        AmmoEditActivity edit = openAddForm().get();
        shadowOf(edit).clickMenuItem(R.id.action_ammo_camera);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(camera, Activity.RESULT_CANCELED, null);
        fillForm(edit, "9mm Luger", "Federal", "115", "FMJ", "100");
        // The save must add the entry normally, with no leftover camera state taking over.
        assertEquals("Federal 9mm Luger FMJ Added!", save(edit));
        assertEquals(1, allAmmo().size());
    }

    /** Start -> Ammo tab -> the type's row -> its entry row i -> AmmoDetailActivity. */
    static AmmoDetailActivity openDetail(MainListActivity main, int typeRow, int entryRow) {
        // Both rows are indexes into laid-out rows: typeRow on the Ammo tab, then entryRow on that
        // type's screen.
        clickRow(ammoList(main), typeRow);
        AmmoTypeActivity typeScreen = next(main, AmmoTypeActivity.class);
        clickRow(typeScreen.findViewById(R.id.ammo_type_recycler_view), entryRow);
        return next(typeScreen, AmmoDetailActivity.class);
    }

    /** The index of the list's row that starts with the text. */
    static int rowOf(RecyclerView list, String start) {
        // Matches by prefix, because rows carry makers, casing and count after the type string.
        // The first match wins.
        List<String> rows = AppHarness.rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(start))
                return i;
        throw new AssertionError(start + " not in " + rows);
    }

    /**
     * Ammo tab -> the type's row -> its screen's "Minimum inventory" item: the number typed and
     * Done, then back to the tab, which comes to the front again.
     */
    static void setMinimum(ActivityController<? extends Activity> mainCtl, String typeStr, String minimum) {
        MainListActivity main = (MainListActivity) mainCtl.get();
        // Rows are found by text, not by position, since lowering a count or setting a minimum can
        // change what a test expects to see.
        clickRow(ammoList(main), rowOf(ammoList(main), typeStr));
        AmmoTypeActivity typeScreen = next(main, AmmoTypeActivity.class);
        // Main is stopped while the type screen covers it and restarted after Back, so its onStart
        // reloads the list with the new minimum.
        mainCtl.pause().stop();
        androidx.appcompat.widget.Toolbar bar = typeScreen.findViewById(R.id.toolbar);
        // The menu action is triggered through the toolbar's menu, which the type screen uses as
        // its action bar.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_min_threshold, 0));
        // "Min_Threshold" is the dialog's fragment tag. AppHarness types the number and presses
        // Done.
        AppHarness.typeIntoDialog(typeScreen, "Min_Threshold", minimum);
        typeScreen.getOnBackPressedDispatcher().onBackPressed();
        mainCtl.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j19_editAmmoFromItsDetailScreen() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        MainListActivity main = startOnAmmoTab();
        // Type row 0 and its entry row 0 are the Federal 9mm entry, following the caliber sort set
        // in reset.
        AmmoDetailActivity detail = openDetail(main, 0, 0);
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        AmmoEditActivity edit = next(detail, AmmoEditActivity.class);
        assertEquals("FMJ", text(edit, R.id.editBullet));
        assertEquals("100", text(edit, R.id.editInventory));

        type(edit, R.id.editBullet, "JHP");
        type(edit, R.id.editInventory, "75");
        type(edit, R.id.editVelocity, "1150");
        // An update finishes the form, unlike an add, which stays open for the next entry.
        assertEquals("Federal 9mm Luger JHP Updated!", save(edit));
        assertTrue(edit.isFinishing());

        Ammo a = ammo("Federal");
        assertEquals("Federal 9mm Luger 115 gr JHP 75 1150",
                a.getManufacturer() + " " + a.getType(ctx) + " " + a.getCount() + " " + a.getVelocity());
        // Changing the bullet from FMJ to JHP moves the Federal entry into a new type. Two types
        // remain, in the order the type database returns them.
        List<String> types = new java.util.ArrayList<>();
        for (AmmoType t : allTypes()) types.add(t.getType(ctx));
        assertEquals(List.of(".45 ACP 230 gr JHP", "9mm Luger 115 gr JHP"), types);
    }

    @Test
    public void j20_detailAdjustCountAndFling() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        long other = storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        MainListActivity main = startOnAmmoTab();
        AmmoDetailActivity detail = openDetail(main, 0, 0);
        assertEquals("9mm Luger 115 gr FMJ", text(detail, R.id.tv_display_title));
        assertEquals("Federal", text(detail, R.id.textAmmoManufacturer));
        assertEquals("Brass Casing", text(detail, R.id.textAmmoCasing));
        assertEquals("100", text(detail, R.id.textInventory));

        // The adjust button opens the purchase fields. The plus and minus buttons then apply the
        // typed inventory.
        detail.findViewById(R.id.buttonAdjust).performClick();
        type(detail, R.id.editInventory, "50");
        type(detail, R.id.editMerchant, "Range Shop");
        type(detail, R.id.editPrice, "12.50");
        type(detail, R.id.editQuantity, "2");
        type(detail, R.id.editDate, "03/14/2026");
        detail.findViewById(R.id.buttonPlus).performClick();
        // 100 + 50 = 150. Two units for 50 rounds gives 25 rounds a unit, and $12.50 per unit over
        // 25 rounds gives $0.50 per round.
        assertEquals("150", text(detail, R.id.textInventory));
        assertEquals("$12.50", text(detail, R.id.textPrice));
        assertEquals("25", text(detail, R.id.textRounds));
        assertEquals("$0.50", text(detail, R.id.textPricePerRound));

        detail.findViewById(R.id.buttonAdjust).performClick();
        type(detail, R.id.editInventory, "30");
        detail.findViewById(R.id.buttonMinus).performClick();
        // The minus button removes 30 and records no purchase, so the merchant, price and rounds
        // from the plus stay as stored.
        assertEquals("120", text(detail, R.id.textInventory));

        Ammo a = ammo("Federal");
        assertEquals("120 Range Shop 12.5 25 03/14/2026",
                a.getCount() + " " + a.getMerchant() + " " + a.getPrice() + " " + a.getRounds() + " " + a.getDate());
        assertEquals("Mar 14, 2026 Range Shop\n             2 (25 round) units\n             $12.50/unit ($0.50/round)\n",
                new EventLogger(ctx).eventLog("Ammunition", a.getDbId()));

        // A fling to the left opens the next entry (the list runs by caliber: 9mm, then .45 ACP).
        fling(detail, 900, 100);
        Intent nextIntent = shadowOf(detail).getNextStartedActivity();
        // The next detail screen is told which entry to show by its "Ammo" long extra, checked
        // here against the stored id.
        assertEquals(other, nextIntent.getLongExtra("Ammo", -1));
        assertTrue(detail.isFinishing());
        // and from there a fling to the right goes back to the previous one
        AmmoDetailActivity second = Robolectric.buildActivity(AmmoDetailActivity.class, nextIntent).setup().get();
        assertEquals("Speer", text(second, R.id.textAmmoManufacturer));
        // From x = 100 to x = 900 is the rightward swipe. It targets the first entry again.
        fling(second, 100, 900);
        assertEquals(a.getDbId(), shadowOf(second).getNextStartedActivity().getLongExtra("Ammo", -1));
    }

    static void fling(Activity a, float fromX, float toX) {
        // Down, move and up share one down time and are 20 ms apart at y = 500. The move sits
        // halfway, so the gesture detector sees a quick horizontal stroke.
        long t = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 500, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, toX, 500, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j21_deleteAmmoWithItsImagesAndLog() throws Exception {
        long id = storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        MainListActivity main = startOnAmmoTab();
        AmmoDetailActivity detail = openDetail(main, 0, 0);

        // three images through the viewer's "Add image" button
        detail.findViewById(R.id.ammo_image).performClick();
        android.app.Dialog viewerDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Each loop builds a fresh file and provider uri. It presses "Add image", answers the
        // picker and waits for the success toast before the next one.
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            Uri uri = pickableImage(name);
            AppHarness.viewerButton(viewerDialog, "Add image").performClick();
            Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
            ShadowToast.reset();
            shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Image added!", ShadowToast.getTextOfLatestToast());
        }
        File dir = AmmoDatabase.getImageDir(ctx, id);
        assertEquals(3, dir.list().length);
        // the viewer turned to the image at position 2, and that one deleted
        Object viewer = ReflectionHelpers.getField(detail, "mStfalconImageViewer");
        // The viewer's own list is copied before deleting, so the expected list is that copy minus
        // index 2.
        List<String> left = new java.util.ArrayList<>(ReflectionHelpers.<List<String>>getField(viewer, "mImages"));
        AppHarness.viewerPager(viewerDialog).setCurrentItem(2, false);
        AppHarness.viewerButton(viewerDialog, "Delete image").performClick();
        ShadowLooper.idleMainLooper();
        // "gunImageDelete" is the confirmation dialog's tag. Only the positive button deletes the
        // file.
        clickPositive(detail, "gunImageDelete");
        left.remove(2);
        assertEquals(left, ReflectionHelpers.getField(viewer, "mImages"));
        java.util.TreeSet<String> files = new java.util.TreeSet<>();
        // Only file names are compared, as a set, so the check does not depend on the order of
        // dir.list().
        for (String image : left) files.add(new File(image).getName());
        assertEquals(files, new java.util.TreeSet<>(List.of(dir.list())));

        // the log after a purchase
        detail.findViewById(R.id.buttonAdjust).performClick();
        type(detail, R.id.editInventory, "50");
        type(detail, R.id.editMerchant, "Range Shop");
        // With no quantity typed, the purchase is logged as one unit of 50 rounds, as the log
        // check below shows.
        type(detail, R.id.editPrice, "10");
        detail.findViewById(R.id.buttonPlus).performClick();
        shadowOf(detail).clickMenuItem(R.id.action_view_log);
        // The log screen is opened from the detail menu with the "Log" and "DbId" extras, so its
        // title names the Ammunition log.
        LogViewActivity log = next(detail, LogViewActivity.class);
        assertEquals("Ammunition Log", log.getTitle().toString());
        assertTrue(text(log, R.id.log_text), text(log, R.id.log_text).contains("Range Shop\n             1 (50 round) unit"));

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        // "ammoDelete" is the delete dialog's tag. Confirming removes the row, its image directory
        // and its event log, which are all checked below.
        clickPositive(detail, "ammoDelete");
        assertEquals("'Federal 9mm Luger 115 gr FMJ' deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals(1, allAmmo().size());
        // The Speer .45 ACP entry remains, so one type is left.
        assertEquals(1, allTypes().size());
        assertTrue(!dir.exists());
        assertEquals(null, new EventLogger(ctx).eventLog("Ammunition", id));
    }

    static void clickPositive(androidx.fragment.app.FragmentActivity a, String tag) {
        // Fails with the tag as the message when no dialog with that tag is showing.
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        ((androidx.appcompat.app.AlertDialog) f.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j22_reportByCaliberFiltersTheAmmoTab() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", "9mm Luger", 124, "JHP", 50);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        ActivityController<? extends Activity> mainCtl = AppHarness.start();
        MainListActivity main = (MainListActivity) mainCtl.get();
        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.action_report);
        AmmoReportActivity report = next(main, AmmoReportActivity.class);
        // The total is 100 + 50 + 20 = 170. Per caliber this gives 150 for 9mm Luger and 20 for
        // .45 ACP, one report row each.
        assertEquals("Total:  170", text(report, R.id.ammo_total));
        RecyclerView rows = report.findViewById(R.id.ammo_recycler_view);
        assertEquals(List.of("9mm Luger | 150", ".45 ACP | 20"), AppHarness.rows(rows));

        // Row 1 is .45 ACP. Clicking it sends an intent back to MainListActivity that filters the
        // Ammo tab to that caliber.
        clickRow(rows, 1);
        Intent back = shadowOf(report).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), back.getComponent().getClassName());
        // Robolectric keeps no task, so Android's routing is done here: the report is on top, and
        // only CLEAR_TOP hands the intent to the main screen under it (SINGLE_TOP: onNewIntent);
        // otherwise a new main screen starts on its Firearms tab.
        Activity shown = main;
        if ((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            report.finish();
            mainCtl.newIntent(back);
        } else {
            shown = Robolectric.buildActivity(MainListActivity.class, back).setup().get();
        }
        ShadowLooper.idleMainLooper();
        // describe() reports the title, the selected tab in brackets and the tab's rows. The star
        // marks a filtered list, which holds one item.
        assertEquals("Title: GunSafe (1 item*)\nTabs: Firearms [Ammunition]\n  .45 ACP 230 gr JHP | Speer | Brass Casing | 20\n",
                AppHarness.describe(shown));
        // Clear filters is pressed on the first main screen, and all three entries return.
        shadowOf(main).clickMenuItem(R.id.action_clear_filters);
        ShadowLooper.idleMainLooper();
        assertEquals(3, AppHarness.rows(ammoList(main)).size());
    }

    @Test
    public void j23_minimumFromTheTypeScreenHighlightsAndListsOnlyTypesUnderIt() {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 25);
        storeAmmo("Speer", ".38 Special", 125, "JHP", 50);
        ActivityController<? extends Activity> mainCtl = StartJobsTest.startOnPage(1);
        MainListActivity main = (MainListActivity) mainCtl.get();
        // Each call goes from the Ammo tab to the type screen and back. The values typed are
        // traced in the trailing comments.
        setMinimum(mainCtl, ".45 ACP 230 gr JHP", "50");      // 25 < 50: low
        setMinimum(mainCtl, ".38 Special 125 gr JHP", "50");  // 50, not under: not low
        setMinimum(mainCtl, ".45 ACP 230 gr JHP", "");        // an empty entry keeps 50
        RecyclerView list = ammoList(main);
        // A type under its minimum shows its count in the shared highlight color, and the others
        // do not.
        assertEquals(FragmentListBase.mHiliteColor, countColor(list, ".45 ACP 230 gr JHP"));
        assertTrue(FragmentListBase.mHiliteColor != countColor(list, ".38 Special 125 gr JHP"));

        shadowOf(main).clickMenuItem(R.id.action_low_inventory);
        LowInventoryActivity low = next(main, LowInventoryActivity.class);
        assertEquals("Low Inventory", low.getTitle().toString());
        // Only the .45 ACP type qualifies: 25 < 50. The .38 Special's 50 is not under its minimum
        // of 50.
        assertEquals(List.of(".45 ACP 230 gr JHP | Speer | Brass Casing | 25"),
                AppHarness.rows(low.findViewById(R.id.low_inventory_recycler_view)));
        clickRow(low.findViewById(R.id.low_inventory_recycler_view), 0);
        // A row here opens the same type screen as on the Ammo tab, titled with the type string.
        assertEquals(".45 ACP 230 gr JHP", next(low, AmmoTypeActivity.class).getTitle().toString());
    }

    /** When the periodic ammo work runs next: a period (a day) on after each run. */
    static long nextRun() {
        try {
            // Returns the schedule time of the first ENQUEUED info, or 0 when none is enqueued.
            // Any failure of the lookup is rethrown unchecked.
            for (androidx.work.WorkInfo w : androidx.work.WorkManager.getInstance(AppHarness.context())
                    .getWorkInfosForUniqueWork(MainListActivity.AMMO_WORK_NAME).get())
                if (w.getState() == androidx.work.WorkInfo.State.ENQUEUED)
                    return w.getNextScheduleTimeMillis();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    /**
     * A day passes for the daily ammo work, and it runs. WorkManager keeps the real clock, so once
     * the start's run is done its last run is set a day back, and WorkManager's schedulers start it
     * as due, as they do a day on.
     */
    static void dayPasses() throws Exception {
        // Waiting until the next run is over an hour (3,600,000 ms) ahead shows the run from the
        // start has finished and the next period is enqueued.
        waitFor(() -> nextRun() > System.currentTimeMillis() + 3600_000L);
        long next = nextRun();
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance(AppHarness.context());
        String id = wm.getWorkInfosForUniqueWork(MainListActivity.AMMO_WORK_NAME).get().get(0).getId().toString();
        // Run on a separate thread, because Room, which WorkManager's database uses, rejects
        // queries on the main thread by default. get() blocks until it is done.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            // Setting the last enqueue time 86,400,000 ms (24 hours) back makes the schedulers
            // treat the periodic work as due now.
            wm.getWorkDatabase().workSpecDao().setLastEnqueueTime(id, System.currentTimeMillis() - 86_400_000L);
            androidx.work.impl.Schedulers.schedule(wm.getConfiguration(), wm.getWorkDatabase(), wm.getSchedulers());
        }).get();
        // The next run moving past the earlier value shows the work ran and was enqueued for the
        // following period.
        waitFor(() -> nextRun() > next);
        assertTrue("the work ran", nextRun() > next);
    }

    static int countColor(RecyclerView list, String typeStr) {
        // Reads the count TextView of the row that starts with the type string, as it is laid out
        // now.
        return ((TextView) list.getChildAt(rowOf(list, typeStr)).findViewById(R.id.count)).getCurrentTextColor();
    }

    @Test
    public void j24_lowAmmoNotificationOpensLowInventory() throws Exception {
        storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 25);
        ActivityController<? extends Activity> mainCtl = StartJobsTest.startOnPage(1);
        // The .45 ACP type gets a minimum of 50 while its count is 25. The 9mm type keeps its
        // minimum of 0.
        setMinimum(mainCtl, ".45 ACP 230 gr JHP", "50");
        dayPasses();
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ammo work posts its notification under id 2. The wait idles the looper until it
        // appears.
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        android.app.Notification n = shadowOf(nm).getNotification(2);
        assertNotNull("no ammo notification", n);
        assertEquals("Ammunition inventory getting low", shadowOf(n).getContentTitle().toString());
        // The big text lists the low types, here only the .45 ACP type.
        assertEquals(".45 ACP 230 gr JHP", shadowOf(n).getBigText().toString());

        // Sending the content intent stands in for a tap on the notification.
        n.contentIntent.send();   // the tap
        ShadowLooper.idleMainLooper();
        Intent open = null;
        // Every started intent is drained, because the start and the tap can start other
        // activities too. The last LowInventoryActivity intent is kept.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
            if (LowInventoryActivity.class.getName().equals(i.getComponent().getClassName()))
                open = i;
        assertNotNull("the tap opens LowInventoryActivity", open);
        LowInventoryActivity low = Robolectric.buildActivity(LowInventoryActivity.class, open).setup().get();
        assertEquals(1, AppHarness.rows(low.findViewById(R.id.low_inventory_recycler_view)).size());
    }

    @Test
    public void j25_ammoListToPdf() throws Exception {
        long id = storeAmmo("Federal", "9mm Luger", 115, "FMJ", 100);
        storeAmmo("Speer", ".45 ACP", 230, "JHP", 20);
        AmmoDatabase db = new AmmoDatabase(ctx);
        // The image directory is created by hand, because the entry is stored through the database
        // and not through the form.
        File dir = AmmoDatabase.getImageDir(ctx, id);
        dir.mkdirs();
        BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        // Every pixel is set to 0xff0000, so the rendered page can be searched for that exact
        // color.
        for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) red.setRGB(x, y, 0xff0000);
        ImageIO.write(red, "png", new File(dir, "box.png"));
        ContentValues v = new ContentValues();
        v.put("image", "box.png");
        v.put("merchant", "Range Shop");
        v.put("price", 25f);
        v.put("rounds", 50);
        v.put("date", "03/14/2026");
        // Raw update of the image name and purchase fields. The image is stored as a bare file
        // name, unlike the full path the form stores.
        db.UpdateAmmoRaw(v, id);
        db.close();

        MainListActivity main = startOnAmmoTab();
        shadowOf(main).clickMenuItem(R.id.action_pdf_export);
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("frag_export_ammo_pdf");
        android.view.View view = dialog.requireView();
        ((android.widget.CheckBox) view.findViewById(R.id.imageChkBox)).setChecked(true);
        view.findViewById(R.id.exportButton).performClick();
        ShadowLooper.idleMainLooper();

        File pdf = new File(ctx.getCacheDir(), "ammo.pdf");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("GunSafe-Ammunition.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        ShadowToast.reset();
        // Answering the save request with a file uri in the cache directory writes the PDF to a
        // file the test can read back.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF Export Succeeded!", ShadowToast.getTextOfLatestToast());

        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImageWithDPI(0, 100);
            // The rendered page is saved under target for inspection by eye. It is not checked.
            ImageIO.write(page, "png", new File("target/j25-ammo.png"));
            int redPixels = 0;
            for (int x = 0; x < page.getWidth(); x++)
                for (int y = 0; y < page.getHeight(); y++)
                    if ((page.getRGB(x, y) & 0xffffff) == 0xff0000) redPixels++;
            assertTrue("the entry's image is on the page", redPixels > 500);
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
            System.out.println("J25 " + text);
            for (String expected : new String[]{"GunSafe - Ammunition List", "9mm Luger 115 gr FMJ", "Federal",
                    "Last purchased: Mar 14, 2026 from Range Shop", "Cost: $25.00 / 50 count ($0.50 per round)",
                    ".45 ACP 230 gr JHP", "Speer"})
                assertTrue(expected + " in:\n" + text, text.contains(expected));
        }
    }

    /** One type whose entries need more than a page still gives a finished document. */
    @Test
    public void ammoPdfWithATypeTallerThanAPage() throws Exception {
        // Forty entries with the same caliber, weight and bullet form one type whose entry list is
        // taller than a page.
        for (int i = 0; i < 40; i++)
            storeAmmo("Maker " + i, "9mm Luger", 115, "FMJ", 10);
        MainListActivity main = startOnAmmoTab();
        shadowOf(main).clickMenuItem(R.id.action_pdf_export);
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("frag_export_ammo_pdf");
        dialog.requireView().findViewById(R.id.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        File pdf = new File(ctx.getCacheDir(), "tall.pdf");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowToast.reset();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF Export Succeeded!", ShadowToast.getTextOfLatestToast());
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
            // The export finishes and reports success, and the document has a single page.
            assertEquals(1, doc.getNumberOfPages());
        }
    }
}
