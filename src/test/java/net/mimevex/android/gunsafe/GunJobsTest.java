/*
 * Robolectric tests that drive the gun screens the way a user does. The launcher is started
 * through AppHarness, and the Guns-tab FAB or a tapped row starts the edit, detail, log, ammo and
 * maintenance screens, each built from its started intent by next. Guns and ammo are seeded
 * straight into the databases, and results are read back by id with row, so checks compare stored
 * column values where they can. Image loads, saves and the notification worker end on other
 * threads, so waitFor polls while idling the main looper. Native graphics mode gives real bitmaps,
 * which the PNG helpers encode and the screens decode.
 */
package net.mimevex.android.gunsafe;

import static net.mimevex.android.gunsafe.AmmoJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Gun jobs J5..J9, J11, J12, J15, J16 from the launcher start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GunJobsTest {

    /**
     * The application context, set in setUp and used by every database helper.
     */
    private Context context;

    @Before
    public void setUp() {
        context = AppHarness.context();
        // Cleared so no test inherits an unlocked state from an earlier one.
        MainListActivity.mAuthenticated = false;
        // The user has granted what the start asks, so the start goes on to unlock the lists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier done) {
        // At most 800 passes of 25 ms, about twenty seconds; the looper is idled before each sleep
        // and once after the loop, so the last posted result runs before the final check.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            // InterruptedException becomes an AssertionError so callers and lambdas need no throws
            // clause.
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** What Activity.dispatchTouchEvent/dispatchKeyEvent report first when the user touches the screen. */
    static void touch(Activity activity) {
        // Tests call this before changing a form, so the screen sees the same signal a real touch
        // would give first.
        activity.onUserInteraction();
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // The controller is returned rather than the activity so tests can recreate it or drive
        // its lifecycle.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static List<Long> gunIds(Context context) {
        // Reads ids in the database's default order; callers take index 0 only when a single gun
        // exists.
        GunDatabase db = new GunDatabase(context);
        Cursor c = db.getEveryGun(null);
        List<Long> ids = new java.util.ArrayList<>();
        while (c.moveToNext())
            ids.add(c.getLong(c.getColumnIndex("_id")));
        c.close();
        db.close();
        return ids;
    }

    static int gunCount(Context context) {
        return gunIds(context).size();
    }

    /** The Guns-tab FAB opens the add screen. */
    static ActivityController<GunEditActivity> openAddGun(MainListActivity main) {
        // The FAB is on the Guns tab, which is the launcher's first page.
        main.findViewById(R.id.fab).performClick();
        return next(main, GunEditActivity.class);
    }

    static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    // ---- J5 ----

    @Test
    public void j5_addGunWithCustomMakerDateAndImage() throws Exception {
        // Adds a handgun through every input path the form offers: a custom manufacturer, a picked
        // date and a picked image file, then checks the stored row and the back-press guard.
        ActivityController<? extends Activity> mainC = AppHarness.start();
        MainListActivity main = (MainListActivity) mainC.get();
        GunEditActivity edit = openAddGun(main).get();
        touch(edit);

        select(edit.findViewById(R.id.type_spinner), "Handgun");
        // Custom manufacturer through EditNameDialogFragment
        select(edit.findViewById(R.id.manufacturer_spinner), "Custom...");
        AppHarness.typeIntoDialog(edit, "fragment_edit_name", "Acme Arms");
        Spinner mfg = edit.findViewById(R.id.manufacturer_spinner);
        assertEquals("Acme Arms", mfg.getSelectedItem().toString());
        Cursor custom = new ManufacturerDatabase(context).getAllCustom(null);
        assertTrue(custom.moveToFirst());
        assertEquals("Acme Arms", custom.getString(custom.getColumnIndex("name")));
        custom.close();

        setText(edit, R.id.editModel, "M1");
        setText(edit, R.id.editSerialNum, "SN42");
        select(edit.findViewById(R.id.caliber_spinner), "9mm Luger");
        // Date through DatePickerFragment
        edit.findViewById(R.id.calPurchaseDate).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerFragment picker = (DatePickerFragment)
                edit.getSupportFragmentManager().findFragmentByTag("PurchaseDate");
        DatePickerDialog dateDialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months count from zero, so month 4 is stored as "05".
        dateDialog.updateDate(2020, 4, 17);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Image from a file: GetContent answered with a content Uri of a small PNG
        Uri png = pngUri(context, "front.png");
        edit.findViewById(R.id.editImage).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(png));
        // The image loads off the main thread, so the wait ends when its file name appears in the
        // form.
        waitFor(() -> "front.png".equals(((TextView) edit.findViewById(R.id.editImageUrl)).getText().toString()));

        shadowOf(edit).clickMenuItem(R.id.action_gun_save);
        waitFor(() -> gunCount(context) == 1);
        // In add mode the screen stays open and clears the form after saving, so an empty model
        // shows the save finished.
        waitFor(() -> ((TextView) edit.findViewById(R.id.editModel)).getText().length() == 0);

        long id = gunIds(context).get(0);
        ContentValues v = row(context, id);
        assertEquals("Handgun", v.getAsString("type"));
        assertEquals("Acme Arms", v.getAsString("manufacturer"));
        assertEquals("M1", v.getAsString("model"));
        assertEquals("9mm Luger", v.getAsString("caliber"));
        assertEquals("SN42", v.getAsString("serialNum"));
        assertEquals("05/17/2020", v.getAsString("purchaseDate"));
        assertEquals("front.png", v.getAsString("image"));
        // The picked image is copied into the gun's image directory under its own name.
        assertTrue(new File(GunDatabase.getImageDir(context, id), "front.png").isFile());

        // Back with unsaved changes asks: cancel stays, discard leaves and stores nothing
        touch(edit);
        setText(edit, R.id.editModel, "Unsaved");
        // With an unsaved change, back asks first: the negative button stays on the form and the
        // positive one leaves without saving.
        edit.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        clickDialog(edit, "gunEditSave", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        edit.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        clickDialog(edit, "gunEditSave", DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // Still one gun, so discarding stored nothing.
        assertEquals(1, gunCount(context));

        // Back to the list: it shows the gun
        mainC.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHarness.describe(main), AppHarness.describe(main).contains("M1"));
    }

    @Test
    public void j5_datePickedAfterRotationReachesTheField() {
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        ActivityController<GunEditActivity> editC = openAddGun(main);
        // The field's date seeds the picker; month 03 shows as picker month 2, since months count
        // from zero.
        setText(editC.get(), R.id.editPurchaseDate, "03/04/2019");
        editC.get().findViewById(R.id.calPurchaseDate).performClick();
        ShadowLooper.idleMainLooper();
        // Recreation stands in for a rotation; the picker fragment survives, and its result must
        // reach the field of the new activity.
        editC.recreate();
        ShadowLooper.idleMainLooper();
        GunEditActivity edit = editC.get();
        DatePickerFragment picker = (DatePickerFragment)
                edit.getSupportFragmentManager().findFragmentByTag("PurchaseDate");
        DatePickerDialog dateDialog = (DatePickerDialog) picker.getDialog();
        assertEquals(2019, dateDialog.getDatePicker().getYear());
        assertEquals(2, dateDialog.getDatePicker().getMonth());
        dateDialog.updateDate(2020, 4, 17);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("05/17/2020", ((TextView) edit.findViewById(R.id.editPurchaseDate)).getText().toString());
    }

    @Test
    public void j5_customCaliberAndCameraImage() throws Exception {
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunEditActivity edit = openAddGun(main).get();
        touch(edit);
        select(edit.findViewById(R.id.type_spinner), "Handgun");
        setText(edit, R.id.editModel, "Cam");
        // A custom caliber goes through the same name dialog and is stored in CaliberDatabase.
        select(edit.findViewById(R.id.caliber_spinner), "Custom...");
        AppHarness.typeIntoDialog(edit, "fragment_edit_name", "7.62 Test");
        assertEquals("7.62 Test", ((Spinner) edit.findViewById(R.id.caliber_spinner)).getSelectedItem().toString());
        Cursor custom = new CaliberDatabase(context).getAllCustom(null);
        assertTrue(custom.moveToFirst());
        assertEquals("7.62 Test", custom.getString(custom.getColumnIndex("name")));
        custom.close();

        // The camera writes its photo to the FileProvider Uri it was handed
        shadowOf(edit).clickMenuItem(R.id.action_gun_camera);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("net.mimevex.android.fileprovider", photo.getAuthority());
        String photoName = new File(photo.getPath()).getName();
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera returns an empty result intent when it has written to EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> photoName.equals(((TextView) edit.findViewById(R.id.editImageUrl)).getText().toString()));

        shadowOf(edit).clickMenuItem(R.id.action_gun_save);
        waitFor(() -> gunCount(context) == 1);
        long id = gunIds(context).get(0);
        // The image file is copied after the row is written, so it is waited for on its own.
        waitFor(() -> new File(GunDatabase.getImageDir(context, id), photoName).isFile());
        ContentValues v = row(context, id);
        assertEquals("7.62 Test", v.getAsString("caliber"));
        assertEquals(photoName, v.getAsString("image"));
    }

    /** A picked image after the form was stopped, and a save in add mode, never leave a recycled bitmap on view. */
    @Test
    public void j5_imageSwapsNeverShowARecycledBitmap() throws Exception {
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        ActivityController<GunEditActivity> editC = openAddGun(main);
        GunEditActivity edit = editC.get();
        Uri png = pngUri(context, "front.png");
        edit.findViewById(R.id.editImage).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker covered the form, so the form goes through stop and restart before the result
        // arrives.
        editC.pause().stop().restart().start().resume();   // the picker covered the form
        // The bitmap on view is captured so the wait can detect the swap to the picked image.
        Object shown = ReflectionHelpers.getField(edit, "mBitmap");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png));
        // After each swap the bitmap still on view must not be recycled.
        AmmoJobsTest.waitOffMain(() -> ReflectionHelpers.getField(edit, "mBitmap") != shown);
        AmmoJobsTest.assertShownBitmapUsable(edit);
        waitFor(() -> "front.png".equals(((TextView) edit.findViewById(R.id.editImageUrl)).getText().toString()));

        setText(edit, R.id.editModel, "M1");
        // Saving in add mode clears the form and swaps the bitmap again.
        Object picked = ReflectionHelpers.getField(edit, "mBitmap");
        shadowOf(edit).clickMenuItem(R.id.action_gun_save);
        AmmoJobsTest.waitOffMain(() -> ReflectionHelpers.getField(edit, "mBitmap") != picked);
        AmmoJobsTest.assertShownBitmapUsable(edit);
        waitFor(() -> gunCount(context) == 1);
    }

    /** A small PNG in files/, shared through the app's FileProvider. */
    static Uri pngUri(Context context, String name) throws Exception {
        // Registers MyFileProvider under the app's authority so the content resolver can open the
        // Uri this returns.
        ProviderInfo info = new ProviderInfo();
        info.authority = "net.mimevex.android.fileprovider";
        info.grantUriPermissions = true;
        info.exported = false;
        Robolectric.buildContentProvider(MyFileProvider.class).create(info);
        // The PNG lives in files/, which the provider must map for getUriForFile to succeed.
        File file = writePng(new File(context.getFilesDir(), name));
        return FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", file);
    }

    static File writePng(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 image; the detail test picks out the gun image by that width.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void clickDialog(FragmentActivity a, String tag, int button) {
        // Finds the dialog by fragment tag and clicks one of its buttons; a dialog that was not
        // shown fails with the tag in the message.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static long seedGun(Context context, String type, String mfg, String model, String caliber,
                        String lastFired, String lastCleaned) {
        // Starts from the full empty row of gunValues and adds action, trigger and the two dates
        // that the maintenance checks read.
        ContentValues v = GunDatabaseTest.gunValues(type, mfg, model, caliber);
        v.put("gunAction", "Semi-auto");
        v.put("gunTrigger", "Striker");
        v.put("lastFired", lastFired);
        v.put("lastCleaned", lastCleaned);
        v.put("comboType", 1);   // the edit screen stores 1 for every gun but a handgun-combination
        return updateGun(context, v, -1);
    }

    static long updateGun(Context context, ContentValues v, long id) {
        GunDatabase db = new GunDatabase(context);
        // -1 inserts and returns the new id; with an existing id only the given columns are
        // passed, as the image update in the detail test does.
        long result = db.UpdateGun(v, id);
        db.close();
        return result;
    }

    static RecyclerView gunList(Activity a) {
        return a.findViewById(R.id.gun_list_recycler_view);
    }

    /** Taps the row that shows text and returns the started screen. */
    static <T extends Activity> ActivityController<T> tapRow(Activity a, RecyclerView list, String text, Class<T> cls) {
        // The first row whose text contains the given string is tapped, so the string must not
        // also appear in an earlier row.
        List<String> rows = AppHarness.rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return next(a, cls);
            }
        // Fails with the rows shown when nothing matches.
        throw new AssertionError(text + " not in " + rows);
    }

    static ContentValues row(Context context, long id) {
        GunDatabase db = new GunDatabase(context);
        // Scans every row and copies the one with the id into ContentValues, keeping the last
        // match; null means no such row.
        Cursor c = db.getEveryGun(null);
        ContentValues v = null;
        while (c.moveToNext())
            if (c.getLong(c.getColumnIndex("_id")) == id) {
                v = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            }
        c.close();
        db.close();
        return v;
    }

    static GunDetailActivity openDetail(MainListActivity main, String model) {
        return tapRow(main, gunList(main), model, GunDetailActivity.class).get();
    }

    @Test
    public void saveWithoutModelStoresNothing() {
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunEditActivity edit = openAddGun(main).get();
        setText(edit, R.id.editSerialNum, "SN1");
        shadowOf(edit).clickMenuItem(R.id.action_gun_save);
        waitFor(() -> ShadowToast.showedToast("No Model specified!!!"));
        assertEquals(0, gunCount(context));
        assertFalse(edit.isFinishing());
    }

    // ---- J6 ----

    @Test
    public void j6_editGunFromDetailChangesOnlyThatRow() {
        long id = seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        long other = seedGun(context, "Rifle", "Ruger", "10/22", ".22 LR", "", "");
        // Full rows are copied first so the checks cover every column, not only the edited ones.
        ContentValues before = row(context, id), otherBefore = row(context, other);
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        GunEditActivity edit = next(detail, GunEditActivity.class).get();
        assertEquals("19", ((TextView) edit.findViewById(R.id.editModel)).getText().toString());
        touch(edit);
        setText(edit, R.id.editModel, "19X");
        setText(edit, R.id.editSerialNum, "SN-9");
        shadowOf(edit).clickMenuItem(R.id.action_gun_save);
        // Unlike add mode, saving an edit of an existing gun finishes the screen.
        waitFor(edit::isFinishing);

        ContentValues after = row(context, id);
        before.put("model", "19X");
        before.put("serialNum", "SN-9");
        // The before row, with the two edits applied, must equal the stored row exactly.
        assertEquals(before, after);
        assertEquals(otherBefore, row(context, other));
        assertEquals(2, gunCount(context));
    }

    // ---- J7 ----

    @Test
    public void j7_detailShowsValuesAndImageAndFlingsToNeighbours() throws Exception {
        long a = seedGun(context, "Handgun", "Colt", "Python", ".357 Mag", "", "");
        ContentValues primary = new ContentValues();
        primary.put("image", "python.png");
        // Only the image column is written for the first gun.
        updateGun(context, primary, a);
        seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        seedGun(context, "Handgun", "Ruger", "LCR", ".38 Special", "", "");
        File dir = GunDatabase.getImageDir(context, a);
        assertTrue(dir.mkdirs());
        writePng(new File(dir, "python.png"));
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");
        String shown = texts(detail);
        assertTrue(shown, shown.contains("Glock") && shown.contains("19") && shown.contains("9mm Luger"));

        // A leftward fling opens the next gun and finishes the current screen; a rightward one
        // opens the previous.
        fling(detail, -400);   // leftward: next
        GunDetailActivity nextGun = next(detail, GunDetailActivity.class).get();
        assertTrue(detail.isFinishing());
        assertTrue(texts(nextGun).contains("LCR"));
        fling(nextGun, 400);   // rightward: previous
        GunDetailActivity prev = next(nextGun, GunDetailActivity.class).get();
        assertTrue(texts(prev).contains("19"));
        // Two rightward flings from the last gun reach the first, the one with the image.
        fling(prev, 400);
        GunDetailActivity python = next(prev, GunDetailActivity.class).get();
        String p = texts(python);
        assertTrue(p, p.contains("Python") && p.contains(".357 Mag"));
        boolean image = false;
        // Any ImageView holding an 8-pixel-wide bitmap proves the seeded PNG was decoded and
        // shown.
        for (android.widget.ImageView v : AppHarness.find(python.getWindow().getDecorView(), android.widget.ImageView.class))
            image |= v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap() != null
                    && ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 8;
        assertTrue("gun image not shown", image);
    }

    static String texts(Activity a) {
        // Collects the text of every visible TextView, separated by " | ", for contains checks.
        StringBuilder sb = new StringBuilder();
        for (TextView t : AppHarness.find(a.getWindow().getDecorView(), TextView.class))
            if (t.isShown()) sb.append(t.getText()).append(" | ");
        return sb.toString();
    }

    static void fling(Activity a, float dx) {
        // Down at (540, 600), four moves 10 ms apart each adding a fifth of dx, then up at x0 + dx
        // after 50 ms; for dx = -400 the moves fall at x = 460, 380, 300 and 220 and the up at
        // 140.
        long t = SystemClock.uptimeMillis();
        float x0 = 540, y = 600;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + dx * i / 5, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x0 + dx, y, 0));
        ShadowLooper.idleMainLooper();
    }

    // ---- J8 ----

    @Test
    public void j8_deleteGunRemovesRowLogAndImagesOnlyOnYes() throws Exception {
        long id = seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        File dir = GunDatabase.getImageDir(context, id);
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "a.jpg").createNewFile());
        new EventLogger(context).logEvent("Firearms", id, "bought");
        // The log path follows the logger's layout: the table folder, then the id padded to six
        // digits.
        File log = new File(new File(EventLogger.getLogDir(context), "Firearms"), String.format("%06d.log", id));
        assertTrue(log.isFile());
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        clickDialog(detail, "gunDelete", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, gunCount(context));
        assertTrue(log.isFile() && dir.isDirectory());

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        clickDialog(detail, "gunDelete", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, gunCount(context));
        assertFalse(log.exists());
        assertFalse(dir.exists());
        assertTrue(detail.isFinishing());
    }

    // ---- J9 ----

    @Test
    public void j9_markFiredAndCleanedUpdatesDatesAndLog() {
        // Both dates are seeded so the test can see each mark replace them.
        long id = seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "01/02/2020", "01/03/2020");
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");

        shadowOf(detail).clickMenuItem(R.id.action_fired);
        // Fired and Cleaned share one date dialog tag; each typed date is stored in its column and
        // logged.
        AppHarness.typeIntoDialog(detail, "Mark_Fired_Cleaned_Date", "03/04/2024");
        shadowOf(detail).clickMenuItem(R.id.action_cleaned);
        AppHarness.typeIntoDialog(detail, "Mark_Fired_Cleaned_Date", "03/05/2024");

        ContentValues v = row(context, id);
        assertEquals("03/04/2024", v.getAsString("lastFired"));
        assertEquals("03/05/2024", v.getAsString("lastCleaned"));
        String log = new EventLogger(context).eventLog("Firearms", id);
        assertTrue(log, log.contains("Fired") && log.contains("Cleaned"));
    }

    @Test
    public void firedTodayKeepsTheTimeOfDay() {
        // With today's date, the stored value gets a space and a two-digit hour, minute and second
        // appended.
        long id = seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");
        shadowOf(detail).clickMenuItem(R.id.action_fired);
        String today = new java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).format(new java.util.Date());
        AppHarness.typeIntoDialog(detail, "Mark_Fired_Cleaned_Date", today);
        assertTrue(row(context, id).getAsString("lastFired").matches(today + " \\d\\d:\\d\\d:\\d\\d"));
    }


    // ---- J11 ----

    @Test
    public void j11_gunLogShowsThatGunsEntries() {
        // Logs for two guns are written; the log screen opened from one gun's detail must show
        // only that gun's line.
        long id = seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        long other = seedGun(context, "Rifle", "Ruger", "10/22", ".22 LR", "", "");
        new EventLogger(context).logEvent("Firearms", id, "01/02/2024 Fired");
        new EventLogger(context).logEvent("Firearms", other, "01/03/2024 Other");
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");
        shadowOf(detail).clickMenuItem(R.id.action_view_log);
        LogViewActivity log = next(detail, LogViewActivity.class).get();
        String shown = ((TextView) log.findViewById(R.id.log_text)).getText().toString();
        assertTrue(shown, shown.contains("01/02/2024 Fired"));
        assertFalse(shown.contains("Other"));
    }

    // ---- J12 ----

    static long seedAmmo(Context context, String mfg, String caliber, int count) {
        // Fills every ammo column so the row is complete, then sets the type, brand, caliber,
        // weight and count.
        ContentValues v = new ContentValues();
        for (String col : new String[]{"type", "bullet", "merchant", "date", "image", "casing", "primer", "powder"})
            v.put(col, "");
        for (String col : new String[]{"weight", "length", "defense", "price", "rounds", "hunting", "minThreshold",
                "maxThreshold", "powderAmount", "handload", "velocity"})
            v.put(col, 0);
        v.put("type", "FMJ");
        v.put("manufacturer", mfg);
        v.put("caliber", caliber);
        v.put("weight", 115);
        v.put("count", count);
        AmmoDatabase db = new AmmoDatabase(context);
        // -1 inserts and returns the new row id.
        long id = db.UpdateAmmoRaw(v, -1);
        db.close();
        return id;
    }

    /**
     * Two ammo rows in different calibers; the gun's ammo screen must list only the row matching
     * the gun's caliber.
     */
    @Test
    public void j12_gunAmmoListsItsCaliberAndOpensAmmoDetail() {
        seedGun(context, "Handgun", "Glock", "19", "9mm Luger", "", "");
        long ammo = seedAmmo(context, "Federal", "9mm Luger", 50);
        seedAmmo(context, "CCI", ".22 LR", 100);
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunDetailActivity detail = openDetail(main, "19");
        shadowOf(detail).clickMenuItem(R.id.action_my_ammo);
        GunAmmoActivity gunAmmo = next(detail, GunAmmoActivity.class).get();
        RecyclerView list = gunAmmo.findViewById(R.id.gun_ammo_recycler_view);
        List<String> rows = AppHarness.rows(list);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Federal"));
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(gunAmmo).getNextStartedActivity();
        assertEquals(AmmoDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping the row opens ammo detail with the row id in the "Ammo" extra.
        assertEquals(ammo, intent.getLongExtra("Ammo", -1));
        AmmoDetailActivity ammoDetail = Robolectric.buildActivity(AmmoDetailActivity.class, intent).setup().get();
        assertTrue(texts(ammoDetail).contains("Federal"));
    }

    // ---- J15 ----

    @Test
    public void j15_maintenanceListShowsOnlyGunsDue() {
        // Two guns are due, one fired after it was last cleaned and one cleaned long ago; one
        // cleaned today and one never fired or cleaned are not, so exactly the first two must be
        // listed.
        seedGun(context, "Handgun", "Glock", "FiredSinceCleaning", "9mm Luger", "01/05/2025", "01/02/2025");
        seedGun(context, "Handgun", "Colt", "LongAgoCleaned", ".45 ACP", "", "01/02/2015");
        seedGun(context, "Handgun", "Ruger", "CleanedRecently", ".22 LR", "01/01/2025", new java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).format(new java.util.Date()));
        seedGun(context, "Handgun", "Beretta", "NeverFired", "9mm Luger", "", "");
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        shadowOf(main).clickMenuItem(R.id.action_maintenance_list);
        MaintListActivity maint = next(main, MaintListActivity.class).get();
        String rows = AppHarness.rows(gunList(maint)).toString();
        assertEquals(rows, 2, AppHarness.rows(gunList(maint)).size());
        assertTrue(rows, rows.contains("FiredSinceCleaning") && rows.contains("LongAgoCleaned"));
    }

    // ---- J16 ----

    @Test
    public void j16_cleaningNotificationPostedWhenDueAndOpensMaintList() throws Exception {
        // Two phases: the worker run directly with no gun due, then the launcher's scheduled work
        // with one gun due.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No gun due: the work posts nothing
        seedGun(context, "Handgun", "Beretta", "NeverFired", "9mm Luger", "", "");
        // With no gun due, doWork still returns success and posts nothing.
        assertEquals(androidx.work.ListenableWorker.Result.success(), notifyGunWork().doWork());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // A gun fired since cleaning: the start enqueues the periodic work, and WorkManager runs it
        seedGun(context, "Handgun", "Glock", "FiredSinceCleaning", "9mm Luger", "01/05/2025", "01/02/2025");
        // The launcher start enqueues the periodic work, and the wait covers WorkManager running
        // it.
        AppHarness.start();
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The big text names the due gun, and the content intent opens the maintenance list with
        // it.
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("FiredSinceCleaning"));
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MaintListActivity.class.getName(), opened.getComponent().getClassName());
        MaintListActivity maint = Robolectric.buildActivity(MaintListActivity.class, opened).setup().get();
        assertTrue(AppHarness.rows(gunList(maint)).toString().contains("FiredSinceCleaning"));
    }

    /** The worker as WorkManager's default factory builds it. */
    static NotifyGunWork notifyGunWork() {
        Context c = AppHarness.context();
        // A direct executor runs the work on the calling thread, so doWork can be called and
        // checked in sequence.
        java.util.concurrent.Executor direct = Runnable::run;
        androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(),
                androidx.work.Data.EMPTY, java.util.Collections.emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(),
                0, 0, direct, new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(direct),
                androidx.work.WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory builds the worker from its class name, as WorkManager itself would.
        return (NotifyGunWork) androidx.work.WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(c, NotifyGunWork.class.getName(), params);
    }
}
