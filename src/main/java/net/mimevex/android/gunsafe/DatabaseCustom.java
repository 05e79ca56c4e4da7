/*
 * Wraps a writable SQLite database opened through CustomDbHelper, with guarded helpers to query,
 * insert or update, delete and rebuild tables. Subclasses supply getCustom, UpdateCustom and
 * deleteCustom for their own data. Each record helper returns null, false or -1 when the handle is
 * closed. Static helpers copy plain files and export or import the database together with files
 * that share its name prefix.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import net.mimevex.android.gunsafe.data.CustomDbHelper;

public abstract class DatabaseCustom  implements FilenameFilter {
    private Context mContext;

    /**
     * Null until open() succeeds and again after close(); isOpen() guards each record helper.
     */
    private SQLiteDatabase mDb;

    private CustomDbHelper mDbHelper;

    public DatabaseCustom(Context context) {
        mContext = context;
        mDb = null;
        mDbHelper = null;
        this.open();
    }

    // open or create the database
    protected void open() {
        // Releases any earlier handle and helper first, so a new CustomDbHelper is made on each
        // call; if opening throws SQLiteException, mDb stays null and the guarded helpers return
        // their empty results.
        this.close();
        if (null == mDbHelper)
            mDbHelper = new CustomDbHelper(mContext);

        try {
            mDb = mDbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    protected void close() {
        if (this.isOpen())
            mDb.close();
        mDb = null;
        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    protected boolean isOpen() {
        return !(null == mDb || !mDb.isOpen());
    }

    /**
     * Abstract operations each subclass implements; getAllCustom is the only method here that
     * calls one of them.
     */
    abstract Cursor getCustom(String whereClause, String[] whereArgs, String sortOrder);

    /**
     * Passes order in the sortOrder position and applies no filter.
     */
    @SuppressWarnings("unused")
    Cursor getAllCustom(String order) { return getCustom(null, null, order); }

    protected Cursor getSomeRecords(String tableName, String whereClause,
                                    String[] whereArgs, String orderBy) {
        Cursor cur = null;
        if (this.isOpen()) {
            cur = mDb.query(tableName, null, whereClause, whereArgs, null, null, orderBy);
        }

        return cur;
    }

    abstract boolean UpdateCustom(ContentValues values, long rowId);

    /**
     * Inserts when rowId is negative, otherwise updates the row with that _ID. Returns true only
     * if the insert produced an id or at least one row was updated. SQLExceptions are swallowed,
     * and the finally block ends the transaction, which commits only when it was marked
     * successful.
     */
    protected boolean  UpdateRecord(String tableName, ContentValues values, long rowId) {
        boolean bRet = false;
        if (this.isOpen()) {
            try {
                mDb.beginTransaction();
                if (0 > rowId) {
                    rowId = mDb.insert(tableName, null, values);
                    if (0 <= rowId)
                    {
                        bRet = true;
                        mDb.setTransactionSuccessful();
                    }
                }
                else {
                    if (mDb.update(tableName, values, "_ID=" + rowId, null) > 0) {
                        bRet = true;
                        mDb.setTransactionSuccessful();
                    }
                }
            }
            catch (SQLException ignored) {

            }
            finally {
                mDb.endTransaction();
            }
        }
        return bRet;
    }

    @SuppressWarnings("unused")
    protected int DeleteTable(String tableName) {
        int nDeleted = -1;
        if (this.isOpen())
            nDeleted = mDb.delete(tableName, null, null);
        return nDeleted;
    }

    abstract boolean deleteCustom(long rowId);

    protected boolean DeleteRecord(String tableName, long rowId) {
        boolean isDeleted = false;
        if (this.isOpen()) {
            try {
                mDb.beginTransaction();
                // True only when a row with this _id was removed; otherwise the transaction ends
                // unmarked and rolls back.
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
     * Copies into DestFile every file in the database's folder whose name starts with the database
     * file name, so files sharing that prefix are exported with it. Stops and returns false at the
     * first failed copy, and also returns false when nothing matches.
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
                        if (filename.startsWith(dbLocFile.getName())) {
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
     * Copies file into DestFolder, and only if that worked deletes the files listed beforehand
     * whose names start with the imported name but differ from it, for example x.db-journal when
     * importing x.db.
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
                        if (filename.startsWith(file.getName()) && !filename.equals(file.getName())) {
                            //noinspection ResultOfMethodCallIgnored
                            toDelete.delete();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Copies one file's bytes with FileChannel.transferFrom. Returns true only when the
     * transferred count equals the source size and the output closes without error; a missing
     * source or any exception gives false.
     */
    static boolean copyFile(File in, File out)  {
        boolean ret = false;
        if (null != in && null != out) {
            try (FileChannel inChannel = new FileInputStream(in).getChannel()) {
                assert inChannel != null;
                FileChannel outChannel = new FileOutputStream(out).getChannel();
                assert outChannel != null;
                try {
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
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Deletes all rows without a transaction, then inserts each entry in order and stops at the
     * first failure. Returns the result of the last insert, so an empty list or a closed database
     * gives false, and rows inserted before a failure remain.
     */
    protected boolean genTable(String dbTableName, List<ContentValues> contentValuesList) {
        boolean bRet = false;
        if (this.isOpen()) {
            bRet = false;
            mDb.delete(dbTableName, null, null);
            for (ContentValues cv : contentValuesList) {
                bRet = UpdateRecord(dbTableName, cv, -1);
                if (!bRet)
                    break;
            }
        }

        return bRet;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Keeps files whose names contain the open database's file name; the path comes from the
        // current handle, so the database must be open.
        String dbFile = new File(this.getDB().getPath()).getName();
        return filename.contains(dbFile);
    }

    protected SQLiteDatabase getDB() {
        return mDb;
    }
}
