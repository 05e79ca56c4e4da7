/*
 * Wraps a writable SQLite database opened through MyDbHelper and gives subclasses guarded query,
 * insert-or-update, delete and table-rebuild helpers. Each helper does nothing and returns null,
 * -1 or false when the handle is closed or failed to open. The constructor opens the database, and
 * open() and close() both release any earlier handle and helper first, so they can be called
 * repeatedly. Static helpers pick the image folder on primary or removable storage, copy, move and
 * delete files and folders, export and import the database file, and parse loosely formatted date
 * strings.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.mimevex.android.gunsafe.data.MyDbHelper;

public abstract class Database implements FilenameFilter {
    private static final String TAG = "GunSafe:: Database";
    private Context mContext;
    /**
     * Abstract sort-order and search-text hooks each subclass implements; no method in this class
     * calls them.
     */
    @SuppressWarnings("EmptyMethod")
    abstract String setSortOrder(String sOrder);
    @SuppressWarnings("EmptyMethod")
    abstract String getSearchStr();
    @SuppressWarnings({"EmptyMethod", "SameParameterValue"})
    abstract void setSearchStr(String search);

    /**
     * Null until open() succeeds and again after close(); isOpen() checks it before each record
     * operation.
     */
    private SQLiteDatabase mDb;

    private MyDbHelper mDbHelper;

    public static final String IMAGE_PATH = "Images";

    Database(Context context) {
        mContext = context;
        mDb = null;
        mDbHelper = null;
        open();
    }

    // open or create the database
    protected void open() {
        // Releases any earlier handle and helper so a repeated open() starts clean; because
        // close() nulls the helper, a fresh MyDbHelper is built on each call.
        close();
        Log.d(TAG, String.format(Locale.US, "open: %s", this.toString()));
        Log.d(TAG, String.format(Locale.US, "open: %s", mContext.toString()));
        if (null == mDbHelper)
            mDbHelper = new MyDbHelper(mContext);

        try {
            // getWritableDatabase creates or upgrades the file as needed; if it throws
            // SQLiteException the error is only logged, mDb stays null and every guarded helper
            // returns its empty result.
            mDb = mDbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            Log.d(TAG, String.format(Locale.US, "Error: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    protected void close() {
        if (isOpen()) {
            Log.d(TAG, String.format(Locale.US, "close: %s", this.toString()));
            mDb.close();
        }
        mDb = null;
        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    protected boolean isOpen() {
        // True only for a non-null handle that SQLite still reports as open.
        return !(null == mDb || !mDb.isOpen());
    }

    static File getPrimaryDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    static File getRemovableDir(Context context) {
        // getExternalFilesDirs can yield null entries for storage that is not available, so those
        // are skipped. The first entry that is both removable and mounted wins, and a failure
        // querying one entry is logged before the loop moves on to the next.
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for (File file : externalFilesDirs) {
            if (null == file)
                continue;
            try {
                if (!Environment.isExternalStorageRemovable(file))
                    continue;
                String state = Environment.getExternalStorageState(file);
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    return file;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Resolves the image folder as the Images subfolder of the app's external files area. It moves
     * to a mounted removable volume only when the preference asks for it and such a volume exists.
     * The preference default comes from a string resource, and only the exact text "true" turns it
     * on.
     */
    static File getImageDir(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        File Loc = getPrimaryDir(context);
        boolean useExtSD = prefs.getBoolean(context.getString(R.string.pref_removable_storage_key), context.getString(R.string.pref_removable_storage_default).equals("true"));
        if (useExtSD) {
            context.getExternalFilesDirs("");
            if (null != getRemovableDir(context))
                Loc = getRemovableDir(context);
        }
        return new File(Loc, Database.IMAGE_PATH);
    }

    protected Cursor getSomeRecords(String tableName, String whereClause,
                                    String[] whereArgs, String orderBy) {
        Cursor cur = null;
        if (isOpen()) {
            // Null columns select all columns; the returned cursor belongs to the caller and is
            // null when the database is closed.
            cur = mDb.query(tableName, null, whereClause, whereArgs, null, null, orderBy);
        }

        return cur;
    }

    /**
     * Inserts when rowId is negative, otherwise updates the row with that _ID, all inside one
     * transaction. Returns the new id after an insert, the same rowId when exactly one row
     * changed, and 0 when several changed. Returns -1 when nothing matched, the insert failed, an
     * SQLException occurred or the database is closed. For example, an update of rowId 7 that
     * touches one row returns 7.
     */
    protected long UpdateRecord(String tableName, ContentValues values, long rowId) {
        long ret = -1;
        if (isOpen()) {
            boolean inserted = false;
            try {
                mDb.beginTransaction();
                if (0 > rowId) {
                    // insert reports failure as -1, which keeps the transaction from being marked
                    // successful below, so nothing is committed.
                    rowId = mDb.insert(tableName, null, values);
                    inserted = true;
                }
                else {
                    int nUpdated = mDb.update(tableName, values, "_ID=" + rowId, null);
                    if (nUpdated > 0) {
                        // The update path marks success here; the insert path waits until after
                        // the try because its outcome is only known from the returned id.
                        mDb.setTransactionSuccessful();
                        // more than one row was changed
                        if (1 != nUpdated) rowId = 0;
                    }
                    else
                        rowId = -1;
                }
            }
            catch (SQLException ex) {
                // The transaction is ended before returning -1 so the connection is not left
                // inside an open transaction.
                mDb.endTransaction();
                return ret;
            }
            try {
                if (inserted && 0 <= rowId)
                    mDb.setTransactionSuccessful();
                mDb.endTransaction();
            }
            catch (SQLException ignored) {
            }
            ret = rowId;
        }
        return ret;
    }

    /**
     * Removes every row of the table in a transaction and returns the number deleted, or -1 when
     * the database is closed.
     */
    protected int DeleteTable(String tableName) {
        int nDeleted = -1;
        if (isOpen()) {
            mDb.beginTransaction();
            nDeleted = mDb.delete(tableName, null, null);
            if (nDeleted >= 0)
                mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        return nDeleted;
    }

    protected boolean DeleteRecord(String tableName, long rowId) {
        boolean isDeleted = false;
        if (isOpen()) {
            try {
                mDb.beginTransaction();
                // Success is reported only when at least one row with this _id was removed;
                // endTransaction in finally commits that or rolls back otherwise.
                if (mDb.delete(tableName, "_id=" + rowId, null) > 0) {
                    mDb.setTransactionSuccessful();
                    isDeleted = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mDb.endTransaction();
            }
        }
        return isDeleted;
    }

    /**
     * Copies into the DestFile folder only the file in the database's folder whose name equals the
     * database file name, so files with longer names are not exported. Returns false when an
     * argument is null or empty, the folder cannot be listed, or no file matches.
     */
    static boolean exportDatabase(File DestFile, String dbLocation) {
        boolean ret = false;
        if (null != DestFile && null != dbLocation && !dbLocation.isEmpty()) {
            File dbLocFile = new File(dbLocation);
            File dbFolder = dbLocFile.getParentFile();
            if (null != dbFolder) {
                File[] files = dbFolder.listFiles();
                if (null != files) {
                    for (File file : files) {
                        String filename = file.getName();
                        if (filename.equals(dbLocFile.getName())) {
                            ret = copyFile(file, new File(DestFile, file.getName()));
                            if (!ret)
                                break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Copies file into DestFolder under the same name, then deletes the folder's other files whose
     * names start with that name, for example x.db-wal when importing x.db. The listing is taken
     * before the copy, and deletion happens only when the copy succeeded.
     */
    static boolean importDatabase(File file, File DestFolder) {
        boolean ret = false;
        if (null != file && null != DestFolder && file.exists() && DestFolder.exists()) {
            File parentDir = file.getParentFile();
            if (null != parentDir) {
                File[] files = DestFolder.listFiles();
                ret = copyFile(file, new File(DestFolder, file.getName()));
                if (ret) {
                    assert files != null;
                    for (File toDelete : files) {
                        String filename = toDelete.getName();
                        if (filename.startsWith(file.getName()) && !filename.equals(file.getName()))
                            toDelete.delete();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Copies a file, or a folder recursively, and returns true only if everything was copied. A
     * folder copy reuses an existing destination folder or creates one, and stops at the first
     * child that fails. After a failure it deletes the destination's direct entries and then the
     * folder itself.
     */
    static boolean copyFile(File src, File dst) {
        boolean ret = false;
        if (null != dst && null != src && src.exists()) {
            if (src.isDirectory()) {
                if (dst.exists()) {
                    ret = dst.isDirectory();
                }
                else {
                    ret = dst.mkdirs();
                }
                if (ret) {
                    String[] children = src.list();
                    for (String child : children) {
                        ret = copyFile(new File(src, child), new File(dst, child));
                        if (!ret)
                            break;
                    }
                    if (!ret) {
                        children = dst.list();
                        for (String child : children) {
                            File deleteFile = new File(dst, child);
                            deleteFile.delete();
                        }
                        dst.delete();
                    }
                }
            }
            else {
                try (FileChannel inChannel = new FileInputStream(src).getChannel()) {
                    assert inChannel != null;
                    FileChannel outChannel = new FileOutputStream(dst).getChannel();
                    assert outChannel != null;
                    try {
                        // transferFrom may move fewer bytes than asked, so success requires the
                        // count to equal the source size; a 0-byte file counts as copied.
                        ret = inChannel.size() == outChannel.transferFrom(inChannel, 0, inChannel.size());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ret = false;
                    }
                    finally {
                        try {
                            outChannel.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // A failed close of the output also counts as a failed copy.
                            ret = false;
                        }
                        finally {
                            try {
                                inChannel.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public static boolean moveFile(File from, File to) {
        // Rejects null arguments and moving a file onto itself.
        boolean ret = null != from && null != to && !to.equals(from);
        if (ret) {
            // Moves by copying and then deleting the source; if the copy fails, any partial
            // destination is removed and the source is left in place.
            ret = copyFile(from, to);
            if (ret)
                deleteFile(from);
            else {
                if (to.exists())
                    deleteFile(to);
            }
        }

        return ret;
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; the result reflects only
     * whether delFile itself was removed.
     */
    static boolean deleteFile(File delFile) {
        boolean ret = false;
        if (null != delFile) {
            if (delFile.isDirectory()) {
                String[] children = delFile.list();
                for (String child : children) {
                    deleteFile(new File(delFile, child));

                }
            }
            ret = delFile.delete();
        }

        return ret;
    }

    /**
     * Replaces the table contents by deleting all rows in their own committed transaction, then
     * inserting each ContentValues in order and stopping at the first failed insert. Rows already
     * deleted or inserted stay that way after a failure. Returns true only if the last attempted
     * insert succeeded, so an empty list or a closed database gives false because ret stays -1.
     */
    protected boolean genTable(String dbTableName, List<ContentValues> contentValuesList) {
        long ret = -1;
        if (isOpen()) {
            mDb.beginTransaction();
            if (mDb.delete(dbTableName, null, null) >= 0)
                mDb.setTransactionSuccessful();
            mDb.endTransaction();

            for (ContentValues cv : contentValuesList) {
                ret = UpdateRecord(dbTableName, cv, -1);
                if (0 > ret)
                    break;
            }
        }

        return 0 <= ret;
    }

    /**
     * Builds a SimpleDateFormat pattern from the separators found and parses from the start of
     * value, returning null when parsing fails. Slash is tried first, and dash only when there is
     * no slash. Traced: "3/15/21" has two slashes and uses M/d/yy; "3/15/21 14:05" adds a space
     * and one colon, giving M/d/yy H:m; "3-21" has one dash, giving M-yy; "21" has neither, giving
     * yy.
     */
    public static Date strToDate(String value) {
        Date myDate = null;
        if (null != value && !value.isEmpty()) {
            SimpleDateFormat simpleDateFormat;
            String sForm = "yy";

            int slash = value.indexOf('/');
            boolean isSlash = true;
            if (-1 >= slash) {
                slash = value.indexOf('-');
                if (-1 >= slash) {
                    simpleDateFormat = new SimpleDateFormat(sForm, Locale.getDefault());
                    myDate = simpleDateFormat.parse(value, new ParsePosition(0));
                    return myDate;
                }
                isSlash = false;
            }
            // The second separator is searched for after the first; finding one means a day field
            // is present.
            int slash2 = value.indexOf((isSlash ? '/' : '-'), slash + 1);
            if (slash < slash2) {
                sForm = String.format("M%cd%cyy", (isSlash ? '/' : '-'), (isSlash ? '/' : '-'));
                // A time part is recognised only after a space that follows the first separator; a
                // second colon adds seconds.
                int space = value.indexOf(' ', slash + 1);
                if (slash < space) {
                    int colon = value.indexOf(':', space + 1);
                    if (space < colon) {
                        int colon2 = value.indexOf(':', colon + 1);
                        if (colon < colon2)
                            sForm = String.format("%s H:m:s", sForm);
                        else
                            sForm = String.format("%s H:m", sForm);
                    }
                }
            }
            else {
                sForm = String.format("M%cyy", (isSlash ? '/' : '-'));
            }

            simpleDateFormat = new SimpleDateFormat(sForm, Locale.getDefault());
            myDate = simpleDateFormat.parse(value, new ParsePosition(0));
        }
        return myDate;
    }

    /**
     * Reformats a date string for display using the same separator rules as strToDate but without
     * time fields. M/d/yy becomes MMM d, yyyy, M/yy becomes MMM yyyy and a bare year becomes yyyy,
     * so "3/15/21" gives "Mar 15, 2021" in an English locale. Input that fails to parse, and null
     * or empty input, come back unchanged.
     */
    public static String convertDate(String value) {
        if (null != value && !value.isEmpty()) {
            String sRet = value;
            SimpleDateFormat simpleDateFormat;
            String sForm = "yy";
            String sRetForm = "yyyy";

            int slash = value.indexOf('/');
            boolean isSlash = true;
            if (-1 >= slash) {
                slash = value.indexOf('-');
                if (-1 >= slash) {
                    simpleDateFormat = new SimpleDateFormat(sForm, Locale.getDefault());
                    Date myDate = simpleDateFormat.parse(value, new ParsePosition(0));
                    if (null != myDate) {
                        simpleDateFormat = new SimpleDateFormat(sRetForm, Locale.getDefault());
                        sRet = simpleDateFormat.format(myDate);
                    }
                    return sRet;
                }
                isSlash = false;
            }
            int slash2 = value.indexOf((isSlash ? '/' : '-'), slash + 1);
            if (slash < slash2) {
                sForm = String.format("M%cd%cyy", (isSlash ? '/' : '-'), (isSlash ? '/' : '-'));
                sRetForm = "MMM d, yyyy";
            }
            else {
                sForm = String.format("M%cyy", (isSlash ? '/' : '-'));
                sRetForm = "MMM yyyy";
            }
            simpleDateFormat = new SimpleDateFormat(sForm, Locale.getDefault());
            Date myDate = simpleDateFormat.parse(value, new ParsePosition(0));
            if (null != myDate) {
                simpleDateFormat = new SimpleDateFormat(sRetForm, Locale.getDefault());
                sRet = simpleDateFormat.format(myDate);
            }

            return sRet;
        }
        return value;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Keeps files whose names contain the open database's file name, which includes files
        // whose names extend it. The path is read from the current handle, so the database must be
        // open.
        String dbFile = new File(getDB().getPath()).getName();
        return filename.contains(dbFile);
    }

    protected SQLiteDatabase getDB() {
        return mDb;
    }
}
