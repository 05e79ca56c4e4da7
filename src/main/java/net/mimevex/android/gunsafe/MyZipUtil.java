/*
 * Packs app data into one zip written to a content Uri, unpacks such an archive back into app
 * directories, and moves shared image files into per-record folders. Export first zips photo files
 * and internal files into nested archives inside a staging directory, then zips that directory's
 * files into the Uri and deletes them. Import does the reverse: it unzips the Uri into a temp
 * directory and routes each nested archive or database file by its name. Both directions share the
 * recursive deflate and inflate workers, and the image-move methods query the gun and ammo tables
 * for rows that name each file.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MyZipUtil {
    private static final int BUFFER_SIZE = 4096;
    private static final String LOG_ZIP = "Logs.zip";
    private static final String IMAGE_ZIP = "images.zip";

    /**
     * Returns true only when a file named tester.me exists in the app's external files directory;
     * nothing in this class creates it.
     */
    public static boolean isTestDebug(@NonNull Context context) {
        File marker = new File(context.getExternalFilesDir(null), "tester.me");
        return marker.exists();
    }

    /**
     * Returns false when the staging directory can't be created or a zip step returns false; I/O
     * exceptions propagate to the caller. A null or missing photoDir, or an empty internalFiles
     * array, just skips that nested archive.
     */
    static boolean exportDataFiles(ContentResolver cr, @NonNull Uri to, @NonNull File zipDir, @Nullable File photoDir, @Nullable File[] internalFiles) throws Exception {
        boolean ret = false;
        if (zipDir != null && (zipDir.exists() || zipDir.mkdirs())) {
            ret = true;
            if (photoDir != null && photoDir.exists())
                ret = zipFiles(new File(zipDir, "external_files.zip"), photoDir.listFiles());
            if (ret && internalFiles != null && internalFiles.length > 0)
                ret = zipFiles(new File(zipDir, "internal_data.zip"), internalFiles);
            if (ret) {
                // zipUri deletes every file it was given, which empties zipDir so the delete()
                // below can remove it; File.delete fails on a non-empty directory.
                ret = zipUri(cr, to, zipDir.listFiles());
                zipDir.delete();
            }
        }
        return ret;
    }

    /**
     * A null or empty list returns true without creating the target file, so having nothing to zip
     * counts as success.
     */
    private static boolean zipFiles(@NonNull File to, @Nullable File[] files) throws Exception {
        boolean ret = true;
        if (files != null && files.length > 0) {
            FileOutputStream outStream = new FileOutputStream(to);
            ZipOutputStream out = new ZipOutputStream(outStream);
            ret = deflate(files, "", out);
            out.close();
            outStream.close();
        }
        return ret;
    }

    /**
     * The finally block deletes every staged file even when opening the Uri or writing fails.
     */
    private static boolean zipUri(ContentResolver cr, @NonNull Uri to, File[] files) throws Exception {
        boolean ret = false;
        try (OutputStream outStream = cr.openOutputStream(to, "w")) {
            if (outStream != null) {
                ZipOutputStream out = new ZipOutputStream(outStream);
                ret = deflate(files, "", out);
                // The archive comment goes into the zip's end record, so it must be set before
                // finish() writes that record.
                out.setComment("Version 1");
                out.finish();
                out.close();
                outStream.flush();
                outStream.close();
            }
        } finally {
            for (File file : files)
                file.delete();
        }

        return ret;
    }

    /**
     * Each file becomes an entry named root plus its name, and a directory recurses with its own
     * entry name as the new root. For example, root "" and a directory photos holding a.jpg give
     * "photos/" then "photos/a.jpg" on Android's "/" separator. A directory entry always precedes
     * its contents, and inflate relies on this. Returns false only when out is null, because every
     * recursive call passes the same stream; I/O errors surface as exceptions.
     */
    private static boolean deflate(File[] files, @NonNull String root, @Nullable ZipOutputStream out) throws Exception {
        boolean ret = false;
        if (out != null) {
            ret = true;
            for (File file : files) {
                if (ret) {
                    if (!file.isDirectory()) {
                        ZipEntry entry = new ZipEntry(String.format(Locale.US, "%s%s", root, file.getName()));
                        entry.setLastModifiedTime(FileTime.fromMillis(file.lastModified()));
                        byte[] data = new byte[BUFFER_SIZE];
                        try (FileInputStream fi = new FileInputStream(file.getPath())) {
                            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                            out.putNextEntry(entry);
                            int bx;
                            // read returns -1 only at end of file, so each pass copies up to
                            // BUFFER_SIZE bytes until the whole file is in the entry.
                            while ((bx = origin.read(data, 0, BUFFER_SIZE)) >= 0)
                                out.write(data, 0, bx);
                            out.closeEntry();
                            origin.close();
                        }
                    } else {
                        ZipEntry entry = new ZipEntry(String.format(Locale.US, "%s%s%s", root, file.getName(), File.separator));
                        entry.setLastModifiedTime(FileTime.fromMillis(file.lastModified()));
                        out.putNextEntry(entry);
                        out.closeEntry();
                        ret = deflate(file.listFiles(), entry.getName(), out);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Unzips the Uri into tempDir, then dispatches on each top-level name. external_files.zip,
     * internal_data.zip and images.zip go to externalDir, internalDir and photoDir, Logs.zip goes
     * to logDir, and the three .db names go to the matching importDatabase with
     * internalDir/databases; any other name is ignored. Each case tests ret first, so after one
     * failure ret stays false, but the loop still deletes every extracted file.
     */
    static boolean importDataFiles(ContentResolver cr, Uri from, @NonNull File photoDir, @NonNull File logDir, @NonNull File tempDir, @NonNull File externalDir, @NonNull File internalDir) throws Exception {
        boolean ret = false;
        if (tempDir.exists() || tempDir.mkdirs()) {
            if (unzipUri(cr, from, tempDir) && tempDir.list() != null && tempDir.list().length > 0) {
                // The names are listed once into a copy, so deleting files inside the loop doesn't
                // change what is iterated.
                ArrayList<String> files = new ArrayList<>(Arrays.asList(tempDir.list()));
                ret = true;
                for (String s : files) {
                    File f = new File(tempDir, s);
                    switch (s) {
                        case "external_files.zip":
                            if (ret && unzipFile(f, externalDir))
                                ret = true;
                            else ret = false;
                            break;

                        case "internal_data.zip":
                            if (ret && unzipFile(f, internalDir))
                                ret = true;
                            else ret = false;
                            break;

                        case IMAGE_ZIP:
                            if (ret && unzipFile(f, photoDir))
                                ret = true;
                            else ret = false;
                            break;

                        case LOG_ZIP:
                            if (ret && unzipFile(f, logDir)) {
                                ret = true;
                            } else ret = false;
                            // Each .zip inside the unpacked logs is expanded into a folder named
                            // after it and then deleted, so logDir/run.zip becomes logDir/run/.
                            // These inner unzips don't affect ret.
                            if (ret) {
                                for (File log : logDir.listFiles()) {
                                    if (log.getName().endsWith(".zip")) {
                                        String dir = log.getName().substring(0, log.getName().indexOf(".zip"));
                                        File zipDir = new File(logDir, dir);
                                        if (zipDir.exists() || zipDir.mkdirs()) {
                                            unzipFile(log, zipDir);
                                        }
                                        log.delete();
                                    }
                                }
                            }
                            break;

                        case "Custom.db":
                        case "RangeBag.db":
                        case "GunSafe.db":
                            File dbDir = new File(internalDir, "databases");
                            switch (s) {
                                case "RangeBag.db":
                                    if (ret && DatabaseRangeBag.importDatabase(f, dbDir))
                                        ret = true;
                                    else ret = false;
                                    break;

                                case "Custom.db":
                                    if (ret && DatabaseCustom.importDatabase(f, dbDir))
                                        ret = true;
                                    else ret = false;
                                    break;

                                case "GunSafe.db":
                                    if (ret && Database.importDatabase(f, dbDir))
                                        ret = true;
                                    else ret = false;
                                    break;
                            }
                            break;
                    }
                    f.delete();
                }
            }
            // Removing tempDir only succeeds once everything extracted into it has been deleted.
            tempDir.delete();
        }
        return ret;
    }

    /**
     * The source is opened before the target directory is checked, so a missing source throws even
     * when the target can't be created.
     */
    private static boolean unzipFile(@NonNull File from, @NonNull File to) throws Exception {
        boolean ret = false;
        try (FileInputStream fis = new FileInputStream(from)) {
            if (to != null && (to.exists() || to.mkdirs())) {
                ZipInputStream zis = new ZipInputStream(fis);
                ret = inflate(zis, to);
                zis.close();
            }
        }
        return ret;
    }

    /**
     * Reads from a content Uri instead of a file; a null stream from the resolver yields false
     * rather than an exception.
     */
    private static boolean unzipUri(ContentResolver cr, Uri from, @NonNull File to) throws Exception {
        boolean ret = false;
        try (InputStream fis = cr.openInputStream(from)) {
            if (fis != null && to != null && (to.exists() || to.mkdirs())) {
                ZipInputStream zis = new ZipInputStream(fis);
                ret = inflate(zis, to);
                zis.close();
            }
        }
        return ret;
    }

    /**
     * Extracts entries from the current stream position into home and returns false only when a
     * directory can't be created. A directory entry makes the method recurse on the same stream,
     * so the recursive call consumes all remaining entries and the outer loop then sees
     * getNextEntry return null. FileOutputStream needs the parent folder to exist already, which
     * the directory-first order from deflate provides.
     */
    private static boolean inflate(@NonNull ZipInputStream in, @NonNull File home) throws Exception {
        boolean ret = true;
        ZipEntry entry = in.getNextEntry();
        while (ret && entry != null) {
            // build the path for the file on the file system.
            File file = new File(home, entry.getName());
            // Canonical paths make an entry such as ../x, which resolves to home's parent, fail
            // the prefix test, and the SecurityException then propagates out through
            // importDataFiles.
            String canonicalPath = file.getCanonicalPath();
            String homePath = home.getCanonicalPath();
            // reject entries that resolve outside of the target directory
            if (!canonicalPath.equals(homePath) && !canonicalPath.startsWith(homePath + File.separator))
                throw new SecurityException();

            if (!entry.isDirectory()) {
                try (FileOutputStream bos = new FileOutputStream(file)) {
                    byte[] data = new byte[BUFFER_SIZE];
                    int bx;
                    while ((bx = in.read(data, 0, BUFFER_SIZE)) >= 0)
                        bos.write(data, 0, bx);
                }
                // Restores the timestamp that deflate stored, so extracted files keep their
                // modification times.
                file.setLastModified(entry.getLastModifiedTime().toMillis());
            } else {
                // An existing directory is emptied rather than recreated, and the deleteAll result
                // is ignored; only a failed mkdirs stops extraction.
                if (file.exists()) {
                    deleteAll(file);
                } else {
                    ret = file.mkdirs();
                }
                if (ret)
                    ret = inflate(in, home);
            }
            in.closeEntry();
            entry = in.getNextEntry();
        }
        return ret;
    }

    /**
     * Deletes everything under dir but not dir itself, and returns false for null or a
     * non-directory. After a failure, files and deeper contents are still attempted, but child
     * directories are no longer removed.
     */
    private static boolean deleteAll(@Nullable File dir) {
        boolean ret = false;
        if (dir != null && dir.isDirectory()) {
            ret = true;
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    ret &= deleteAll(file);
                    if (ret)
                        ret = file.delete();
                } else
                    ret &= file.delete();
            }
        }
        return ret;
    }

    /**
     * For each regular file in the shared image directory, finds guns whose image column equals
     * the file name and copies the file into each gun's own image folder. Quotes are doubled to
     * form a SQL literal, so a'b.jpg is matched as 'a''b.jpg'.
     */
    public static void gunImageMove(Context context) {
        File directory = Database.getImageDir(context);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                GunDatabase database = new GunDatabase(context);
                for (File file : files) {
                    if (file.isFile()) {
                        Cursor gunCursor = database.getSomeGuns(String.format("%s='%s'", "image", file.getName().replace("'", "''")), null, null, true);
                        if (gunCursor != null) {
                            imageMove(context, file, database, gunCursor, "_id");
                            gunCursor.close();
                        }
                    }
                }
                database.close();
            }
        }
    }

    /**
     * Same steps against the ammo table. Both methods list the same shared directory, so a file
     * that one of them has already moved and deleted is not seen by the other.
     */
    public static void ammoImageMove(Context context) {
        File directory = Database.getImageDir(context);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                AmmoDatabase database = new AmmoDatabase(context);
                for (File file : files) {
                    if (file.isFile()) {
                        Cursor ammoCursor = database.getSomeAmmo(String.format("%s='%s'", "image", file.getName().replace("'", "''")), null, null);
                        if (ammoCursor != null) {
                            imageMove(context, file, database, ammoCursor, "_id");
                            ammoCursor.close();
                        }
                    }
                }
                database.close();
            }
        }
    }

    /**
     * Copies file into the image folder of every row in the cursor, and deletes the original only
     * if at least one copy has the same length. A database that is neither GunDatabase nor
     * AmmoDatabase leaves imageDir null, so the file stays.
     */
    private static void imageMove(Context context, File file, Database database, Cursor imageCursor, String idColName) {
        Path newImage = null;
        boolean success = false;
        while (imageCursor.moveToNext()) {
            long rowId = imageCursor.getLong(imageCursor.getColumnIndex(idColName));
            File imageDir = null;
            if (database instanceof GunDatabase)
                imageDir = GunDatabase.getImageDir(context, rowId);
            else if (database instanceof AmmoDatabase)
                imageDir = AmmoDatabase.getImageDir(context, rowId);
            if (imageDir != null && (imageDir.exists() || imageDir.mkdirs())) {
                File testFile = new File(imageDir, file.getName());
                // Files.copy without REPLACE_EXISTING throws when the target exists, so any older
                // copy is removed first.
                if (testFile.exists())
                    testFile.delete();
                try {
                    newImage = Files.copy(file.toPath(), imageDir.toPath().resolve(file.toPath().getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (newImage != null && newImage.toFile().length() == file.length())
                    success = true;
            }
        }
        if (success)
            file.delete();
    }
}
