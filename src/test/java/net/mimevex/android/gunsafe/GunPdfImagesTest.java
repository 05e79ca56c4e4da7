/*
 * Robolectric tests drive the app's screens to export guns as PDF files and to manage one gun's
 * images. setUp seeds the database with a Glock that has two PNGs, with g1 stored as its primary
 * image, a Ruger with no image, and a wish-listed Beretta with a red image. The tests start the
 * main list through AppHarness and open a gun with openGun. answer plays the document or image
 * picker, and awaitToast waits for work done on the executor. readPdf then checks the written file
 * with PDFBox. The static MainListActivity fields are shared state: setUp resets mAuthenticated,
 * and one test swaps mExecutorService and restores it.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** J13 one gun to PDF, J14 gun list / wish list to PDF, J10 gun images. */
@RunWith(RobolectricTestRunner.class)
public class GunPdfImagesTest {

    /**
     * Application context from AppHarness, used by the helpers for the database, the cache folder
     * and the image folders.
     */
    private Context context;
    /**
     * Id returned when the Glock is inserted; imageNames and primaryImage use it to find the
     * Glock's folder and row.
     */
    private long glockId;

    /** Writes a small one-colour PNG. */
    static File png(File dir, String name, int color) throws IOException {
        // One flat colour, so a rendered page can be searched for exact pixel values; readPdf
        // counts pure red this way.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Creates the gun's image folder if it does not exist yet, so the stream can open; the
        // result is ignored because an existing folder is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returned so callers can store getName() in the image column.
        return file;
    }

    @Before
    public void setUp() throws IOException {
        context = AppHarness.context();
        // Set before every test so each run starts from the same value of this static field,
        // whatever an earlier test left in it.
        MainListActivity.mAuthenticated = false;
        // The user has granted what the app asks for at start; the device has a camera.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        // The camera feature is turned on so the "Take picture" path has a device camera to ask
        // for.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        GunDatabase db = new GunDatabase(context);
        ContentValues glock = GunDatabaseTest.gunValues("Handgun", "Glock", "19", "9mm");
        glock.put("serialNum", "ABC123");
        glock.put("purchasePrice", 499.99);
        glock.put("extraInfo", "Night sights");
        glock.put("gunAction", "Semi-Auto");
        // Passing -1 inserts a new row and returns its id; passing an existing id, as done below,
        // updates that row.
        glockId = db.UpdateGun(glock, -1);
        // The image folder is derived from the id, so the gun must be inserted before its pictures
        // can be written.
        File glockImages = GunDatabase.getImageDir(context, glockId);
        ContentValues primary = new ContentValues();
        // Only the file name is stored as the primary image; g2 is written to the same folder but
        // not stored, so the viewer finds it only through the folder.
        primary.put("image", png(glockImages, "g1.png", Color.BLUE).getName());
        png(glockImages, "g2.png", Color.GREEN);
        db.UpdateGun(primary, glockId);
        ContentValues ruger = GunDatabaseTest.gunValues("Rifle", "Ruger", "10-22", ".22 LR");
        ruger.put("serialNum", "RG-2222");
        ruger.put("gunAction", "Semi-Auto");
        // No price and no image; it sorts after Glock and appears only in the list exports.
        db.UpdateGun(ruger, -1);
        ContentValues wish = GunDatabaseTest.gunValues("Shotgun", "Beretta", "A400", "12ga");
        // Marks the Beretta as wish-listed, which keeps it out of the main list export and puts it
        // in the wish list export.
        wish.put("wishlist", 1);
        wish.put("gunAction", "Semi-Auto");
        long wishId = db.UpdateGun(wish, -1);
        ContentValues image = new ContentValues();
        // A red image, so the wish list test can tell from the rendered page that the gun's
        // picture was drawn.
        image.put("image", png(GunDatabase.getImageDir(context, wishId), "a400.png", Color.RED).getName());
        db.UpdateGun(image, wishId);
        // Closed here so the activities under test work through their own connections.
        db.close();
    }

    /** Clicks row {@code index} of the shown gun list and opens the GunDetailActivity it starts. */
    private GunDetailActivity openGun(Activity main, int index) {
        // Keeps the last shown RecyclerView, because several lists can exist in the window and
        // only the visible one is clicked.
        RecyclerView list = null;
        for (RecyclerView r : AppHarness.find(main.getWindow().getDecorView(), RecyclerView.class))
            if (r.isShown())
                list = r;
        AppHarness.rows(list);
        list.getChildAt(index).performClick();
        // Under Robolectric the click only records the intent; the detail activity is built from
        // it here, and setup runs it up to resumed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GunDetailActivity.class, intent).setup().get();
    }

    /** Answers the activity's last activity-for-result request with {@code data}. */
    private static Intent answer(Activity activity, Uri data) {
        // Consumes the pending request; the toast record is cleared so that awaitToast sees only
        // toasts caused by this result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowToast.reset();
        // Delivers RESULT_OK with the Uri as data, as a document picker or image picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(data));
        // Returned so a caller can check the action and extras the app asked for.
        return request.intent;
    }

    /** Waits for work on MainListActivity's executor to post a toast. */
    private static String awaitToast() throws InterruptedException {
        // Polls up to 300 times with 50 ms sleeps, about 15 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            // Runs callbacks posted to the main thread, such as the toast the background task
            // posts when it finishes.
            ShadowLooper.idleMainLooper();
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null)
                return toast;
            Thread.sleep(50);
        }
        // After the timeout it returns whatever is latest, possibly null, so the caller's
        // assertEquals shows the actual value.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Page count, the text, and page 1 as PNG (for a look); counts its red pixels into {@code red}. */
    private static String readPdf(File pdf, int pages, File png, int[] red) throws Exception {
        // The document is closed by try-with-resources even when an assertion fails.
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(pages, document.getNumberOfPages());
            // Renders only page index 0, at 100 DPI; the PNG is written for a person to look at.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 100);
            ImageIO.write(image, "png", png);
            // Ink counts any non-white pixel, ignoring alpha through the 0xffffff mask. Red counts
            // only exact red, so a 0xFFFF0000 pixel counts as both ink and red, while a blended
            // edge counts only as ink.
            int ink = 0;
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        ink++;
                        if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
                            red[0]++;
                    }
            // More than 500 non-white pixels means page 1 carries real content.
            assertTrue("page 1 is blank", ink > 500);
            // Text of every page, not just the rendered one.
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void j13_oneGunToPdf() throws Exception {
        Activity main = AppHarness.start().get();
        // The first row is opened; the trailing comment relies on the list order.
        GunDetailActivity detail = openGun(main, 0);   // sorted by manufacturer: Glock first
        // The export item makes the app ask for a document to create; answer supplies a cache file
        // for the app to write into.
        shadowOf(detail).clickMenuItem(R.id.action_pdf_export);
        File pdf = new File(context.getCacheDir(), "glock.pdf");
        Intent request = answer(detail, Uri.fromFile(pdf));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The suggested title joins manufacturer and model.
        assertEquals("GunSafe-Glock 19.pdf", request.getStringExtra(Intent.EXTRA_TITLE));
        // The export runs off the main thread, so the success toast has to be awaited.
        assertEquals("PDF Export Succeeded!", awaitToast());

        // One gun fits on one page.
        String text = readPdf(pdf, 1, new File("target/j13-glock.png"), new int[1]);
        for (String expected : new String[]{"Glock 19", "9mm", "ABC123", "$499.99", "Night sights"})
            assertTrue(expected + " in:\n" + text, text.contains(expected));
        // Only the opened gun is exported.
        assertTrue(!text.contains("Ruger"));
    }

    /** From the list's menu through ExportPdfDialogFragment (detail or not, images or not). */
    private File exportList(Activity main, boolean detail, boolean images, String name) throws Exception {
        // Opens the export dialog fragment; idling lets the fragment transaction commit so the
        // view exists.
        shadowOf(main).clickMenuItem(R.id.action_pdf_export);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("fragment_export_pdf");
        View view = dialog.requireView();
        // The detail or summary choice is made before exporting; the image box is then set as
        // asked.
        view.findViewById(detail ? R.id.detailButton : R.id.summaryButton).performClick();
        ((CheckBox) view.findViewById(R.id.imageChkBox)).setChecked(images);
        view.findViewById(R.id.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        File pdf = new File(context.getCacheDir(), name);
        // Clicking export is what starts the create-document request answered here.
        answer(main, Uri.fromFile(pdf));
        assertEquals("PDF Export Succeeded!", awaitToast());
        return pdf;
    }

    @Test
    public void j14_listAndWishListToPdf() throws Exception {
        Activity main = AppHarness.start().get();
        File summary = exportList(main, false, false, "guns.pdf");
        String text = readPdf(summary, 1, new File("target/j14-guns.png"), new int[1]);
        for (String expected : new String[]{"GunSafe - Firearm List", "Glock 19", "S/N: ABC123",
                "Purchase Price: $499.99", "Ruger 10-22", "S/N: RG-2222"})
            assertTrue(expected + " in:\n" + text, text.replaceAll(" +", " ").contains(expected));
        // The wish-listed gun is left out of the main list.
        assertTrue(!text.contains("Beretta"));

        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        File wish = exportList(main, true, true, "wish.pdf");
        int[] red = new int[1];
        text = readPdf(wish, 1, new File("target/j14-wish.png"), red);
        for (String expected : new String[]{"Beretta A400", "12ga"})
            assertTrue(expected + " in:\n" + text, text.contains(expected));
        assertTrue(!text.contains("Glock"));
        // More than 1000 pure red pixels can only come from the gun's red image.
        assertTrue("the gun's image is on the page", red[0] > 1000);
    }

    /** Rotated while the dialog is open: export still reaches the list, with the type picked before. */
    @Test
    public void j14_exportDialogAfterRotation() throws Exception {
        // The controller is kept so the same activity can be recreated.
        org.robolectric.android.controller.ActivityController<? extends Activity> mainC = AppHarness.start();
        shadowOf(mainC.get()).clickMenuItem(R.id.action_pdf_export);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) ((AppCompatActivity) mainC.get()).getSupportFragmentManager()
                .findFragmentByTag("fragment_export_pdf")).requireView().findViewById(R.id.detailButton).performClick();
        // Recreation stands in for rotation; the fragment manager restores the dialog, so the
        // lookup below is made again on the new activity.
        mainC.recreate();
        ShadowLooper.idleMainLooper();
        Activity main = mainC.get();
        ((DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("fragment_export_pdf"))
                .requireView().findViewById(R.id.exportButton).performClick();
        ShadowLooper.idleMainLooper();
        File pdf = new File(context.getCacheDir(), "rotated.pdf");
        answer(main, Uri.fromFile(pdf));
        assertEquals("PDF Export Succeeded!", awaitToast());
        // Two non-wish-list guns, and detail mode puts one gun on each page, which gives two
        // pages.
        assertTrue(readPdf(pdf, 2, new File("target/j14-rotated.png"), new int[1]).contains("Glock 19"));   // detail: a page a gun
    }

    /** Where the viewer shows the image of this name. */
    private static int indexOf(GunDetailActivity detail, String name) {
        // Reads private fields by reflection; mImages holds paths, so only their file names are
        // compared.
        Object viewer = ReflectionHelpers.getField(detail, "mStfalconImageViewer");
        List<String> images = ReflectionHelpers.getField(viewer, "mImages");
        for (int i = 0; i < images.size(); i++)
            if (new File(images.get(i)).getName().equals(name))
                return i;
        // Fails with the list of names that were present.
        throw new AssertionError(name + " not in " + images);
    }

    private List<String> imageNames() {
        // Copied into an ArrayList because Arrays.asList is fixed-size; sorting gives a stable
        // order for comparisons such as [g1.png, g2.png].
        List<String> names = new ArrayList<>(Arrays.asList(
                GunDatabase.getImageDir(context, glockId).list()));
        Collections.sort(names);
        return names;
    }

    private String primaryImage() {
        // Scans the guns built from getEveryGun(null) for the Glock's id and strips any folder
        // from its image.
        GunDatabase db = new GunDatabase(context);
        for (Gun gun : GunDatabase.getGunList(context, db.getEveryGun(null)))
            if (gun.getDbId() == glockId)
                return new File(gun.getImage()).getName();
        // Null when no gun has the Glock's id.
        return null;
    }

    @Test
    public void j10_gunImages() throws Exception {
        Activity main = AppHarness.start().get();
        GunDetailActivity detail = openGun(main, 0);
        shadowOf(detail).clickMenuItem(R.id.action_view_images);
        ShadowLooper.idleMainLooper();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // Two pages in the viewer: g1 and g2.
        assertEquals(2, AppHarness.viewerPager(viewer).getAdapter().getItemCount());   // g1 (primary) and g2

        // Add one from a file: the picker hands back a content Uri of the file.
        File picked = png(context.getFilesDir(), "picked.png", Color.YELLOW);
        AppHarness.viewerButton(viewer, "Add image").performClick();
        // The same authority is asserted on the camera Uri below.
        answer(detail, FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", picked));
        assertEquals("Image added!", awaitToast());
        // The copy is done, so there are now three pages.
        assertEquals(3, AppHarness.viewerPager(viewer).getAdapter().getItemCount());

        // Take one with the camera: the camera writes the photo to the Uri it was given.
        AppHarness.viewerButton(viewer, "Take picture").performClick();
        // The camera request is only recorded, never run.
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app supplies the target Uri up front; the photo's file name is read from it later.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.mimevex.android.fileprovider", photo.getAuthority());
        // The test plays the camera by writing a 40x30 PNG into that Uri.
        try (OutputStream out = context.getContentResolver().openOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowToast.reset();
        // The result carries no data, because the photo is already in the file the app supplied.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Image added!", awaitToast());
        List<String> names = imageNames();
        // Four files: g1, g2, picked.png and the photo.
        assertEquals(4, names.size());
        String photoName = new File(photo.getPath()).getName();
        assertTrue(names + " holds " + photoName, names.containsAll(Arrays.asList("g1.png", "g2.png", "picked.png", photoName)));

        // Copy the one shown (the photo just added) to Downloads.
        ShadowToast.reset();
        // The photo just taken is the shown page; this result arrives after idling the main
        // looper, with no wait on the executor.
        AppHarness.viewerButton(viewer, "Download image").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Image downloaded!", ShadowToast.getTextOfLatestToast());
        // The copy in Downloads keeps the photo's file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photoName).isFile());

        // Delete the one picked from a file.
        AppHarness.viewerPager(viewer).setCurrentItem(indexOf(detail, "picked.png"), false);
        AppHarness.viewerButton(viewer, "Delete image").performClick();
        ShadowLooper.idleMainLooper();
        // Deleting asks for confirmation through a dialog fragment with this tag; the positive
        // button confirms.
        DeleteImageDialog delete = (DeleteImageDialog) detail.getSupportFragmentManager().findFragmentByTag("gunImageDelete");
        ((AlertDialog) delete.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, AppHarness.viewerPager(viewer).getAdapter().getItemCount());
        // The file is gone from the folder as well as from the viewer.
        assertTrue(imageNames().toString(), !imageNames().contains("picked.png"));

        // Make g2 the primary image.
        AppHarness.viewerPager(viewer).setCurrentItem(indexOf(detail, "g2.png"), false);
        // Making an image primary also closes the viewer, as the last assertion checks.
        AppHarness.viewerButton(viewer, "Make primary image").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("g2.png", primaryImage());
        assertTrue(!viewer.isShowing());
    }

    /** Closing the viewer while a picked image is still being copied keeps the app running. */
    @Test
    public void j10_viewerClosedWhileImageCopies() throws Exception {
        Activity main = AppHarness.start().get();
        GunDetailActivity detail = openGun(main, 0);
        shadowOf(detail).clickMenuItem(R.id.action_view_images);
        ShadowLooper.idleMainLooper();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The static executor is saved and restored in finally, so later tests get it back rather
        // than the shut-down one.
        java.util.concurrent.ExecutorService executor = MainListActivity.mExecutorService;
        java.util.concurrent.CountDownLatch copying = new java.util.concurrent.CountDownLatch(1);
        // A single-thread executor lets the blocking task hold its only thread, so the image copy
        // queues behind it.
        MainListActivity.mExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // Parks the thread until the latch is counted down, after the viewer is closed.
            MainListActivity.mExecutorService.execute(() -> {
                try {
                    copying.await();
                } catch (InterruptedException ignored) {
                }
            });
            File picked = png(context.getFilesDir(), "late.png", Color.YELLOW);
            AppHarness.viewerButton(viewer, "Add image").performClick();
            answer(detail, FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", picked));
            // The viewer is closed while the copy is still queued.
            viewer.dismiss();
            ShadowLooper.idleMainLooper();
            // Frees the thread so the queued copy runs.
            copying.countDown();
            assertEquals("Image added!", awaitToast());
            ShadowLooper.idleMainLooper();
            // The copy still lands in the gun's folder after the viewer is gone.
            assertTrue(imageNames().contains("late.png"));
        } finally {
            // Shutdown lets the finished queue end before the saved executor is put back.
            MainListActivity.mExecutorService.shutdown();
            MainListActivity.mExecutorService = executor;
        }
    }

    /**
     * A summary that does not fit one page goes on with a page-numbered page without the title;
     * closing the document picker without a file gives the failure toast.
     */
    @Test
    public void pdfSummaryPagesAndCancelledPicker() throws Exception {
        GunDatabase db = new GunDatabase(context);
        // Ten more guns make twelve outside the wish list, too many for one summary page.
        for (int i = 0; i < 10; i++) {
            ContentValues gun = GunDatabaseTest.gunValues("Rifle", "Savage", "M" + (10 + i), ".308 Win");
            gun.put("serialNum", "SV-" + i);
            db.UpdateGun(gun, -1);
        }
        db.close();
        Activity main = AppHarness.start().get();
        File pdf = exportList(main, false, false, "many.pdf");
        String text = readPdf(pdf, 2, new File("target/rules-many.png"), new int[1]);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of titles; one title gives two pieces, which counts as 1.
        assertEquals(1, text.split("GunSafe - Firearm List", -1).length - 1);
        assertTrue(text, text.contains("Page  2"));   // the footer, as formatted
        // The serials of the first and last seeded guns show that none were dropped across the
        // page break.
        for (String serial : new String[]{"ABC123", "RG-2222", "SV-0", "SV-9"})
            assertTrue(serial, text.contains(serial));

        // The same main activity is reused to open a gun's detail.
        GunDetailActivity detail = openGun(main, 0);
        shadowOf(detail).clickMenuItem(R.id.action_pdf_export);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data is what a picker returns when it is closed without a file;
        // the failure toast appears at once, with no wait.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("PDF Export Failed!!!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only image content is added; a second download of one image is refused; deleting the
     * primary image makes the next one primary.
     */
    @Test
    public void imageRules() throws Exception {
        Activity main = AppHarness.start().get();
        GunDetailActivity detail = openGun(main, 0);
        shadowOf(detail).clickMenuItem(R.id.action_view_images);
        ShadowLooper.idleMainLooper();
        Dialog viewer = ShadowDialog.getLatestDialog();

        // A text file that is not an image, served through the same FileProvider.
        File notes = new File(context.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "not an image".getBytes());
        AppHarness.viewerButton(viewer, "Add image").performClick();
        answer(detail, FileProvider.getUriForFile(context, "net.mimevex.android.fileprovider", notes));
        assertEquals("Image NOT added!!!", awaitToast());
        // The folder still holds only the two seeded images.
        assertEquals(Arrays.asList("g1.png", "g2.png"), imageNames());

        // The first download writes the file; the toast record is then cleared so only the second
        // click's toast is read.
        AppHarness.viewerButton(viewer, "Download image").performClick();
        ShadowToast.reset();
        AppHarness.viewerButton(viewer, "Download image").performClick();
        ShadowLooper.idleMainLooper();
        // The second download of the same name is refused.
        assertEquals("File already exists!!!", ShadowToast.getTextOfLatestToast());

        // The shown page starts on the primary image, so the delete below removes g1.
        assertEquals(0, AppHarness.viewerPager(viewer).getCurrentItem());   // the primary, g1, comes first
        AppHarness.viewerButton(viewer, "Delete image").performClick();
        ShadowLooper.idleMainLooper();
        DeleteImageDialog delete = (DeleteImageDialog) detail.getSupportFragmentManager().findFragmentByTag("gunImageDelete");
        ((AlertDialog) delete.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The Glock's folder now holds only g2.png.
        assertEquals(Collections.singletonList("g2.png"), imageNames());
        assertEquals("g2.png", primaryImage());
        // Checks the stored image column directly as well as through the gun list.
        assertEquals("g2.png", GunJobsTest.row(context, glockId).getAsString("image"));   // the name, as stored elsewhere
    }
}
