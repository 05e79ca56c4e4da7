/*
 * Wraps a SQLite table named RangeBag. The constructor opens a writable database through
 * RangeBagDbHelper, and the instance methods query, insert, update and delete rows on that handle,
 * so open() must have succeeded before any of them runs; close() leaves the handle null. Static
 * helpers turn cursor rows back into RangeBag objects by splitting comma-separated id and count
 * columns. Others copy, move and delete database files for backup and restore, and parse loosely
 * formatted date strings with SimpleDateFormat. As a FilenameFilter, an instance accepts file
 * names that contain the open database's file name.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.mimevex.android.gunsafe.data.RangeBagDbHelper;

public class DatabaseRangeBag implements FilenameFilter
{
    /**
     * Every query, insert, update and delete below targets this table name.
     */
    private String mTableName = "RangeBag";
    private Context mContext = null;
    private SQLiteDatabase mDb = null;
    private RangeBagDbHelper mDbHelper = null;

    protected SQLiteDatabase getDB() { return mDb; }

    /**
     * Opens the database at once, so a new instance is ready for queries. Both handles are nulled
     * first so that the close() call inside open() finds nothing to release.
     */
    DatabaseRangeBag(Context context)
    {
        mContext = context;
        mDb = null;
        mDbHelper = null;
        open();
    }

    /**
     * Passing null as the column list returns every column. selection and selectionArgs form the
     * WHERE clause, order_by is the ORDER BY, and there is no grouping.
     */
    @SuppressWarnings("SameParameterValue")
    protected Cursor getSomeRecords(String selection, String[] selectionArgs, String order_by)
    {
        return mDb.query(mTableName, null, selection, selectionArgs, null, null, order_by);
    }

    /**
     * A negative rowId inserts fieldValues as a new row; any other value updates the row whose id
     * matches. The write runs in a transaction that is marked successful only when the insert
     * returns a row id of zero or more, or the update touches at least one row, so a failed write
     * is rolled back. A SQLException is swallowed and reported as false.
     */
    protected boolean UpdateRecord( ContentValues fieldValues, long rowId )
    {
        boolean update_successful = false;

        try
        {
            mDb.beginTransaction();

            if ( rowId < 0)
            {
                if( 0 <= mDb.insert(mTableName, null, fieldValues))
                {
                    update_successful = true;
                }
            }
            else
            {
                // SQLite matches column names without regard to case, so _ID here is the same
                // column as _id elsewhere in this class.
                if( 0 < mDb.update(mTableName, fieldValues, "_ID="+String.valueOf(rowId), null))
                {
                    update_successful = true;
                }
            }
            if( update_successful )
            {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLException e)
        {
        } finally
        {
            // endTransaction runs on every path and commits only if setTransactionSuccessful was
            // reached.
            mDb.endTransaction();
        }

        return update_successful;
    }

    /**
     * Walks the cursor from its last row back to its first, so the list comes out in reverse of
     * the cursor's order: rows A, B, C give C, B, A. A null or empty cursor gives an empty list.
     */
    public static List<RangeBag> getRangeBagList(Cursor c)
    {
        List<RangeBag> theList = new ArrayList<>();

        if(null != c)
        {
            // moveToLast returns false on an empty cursor, which ends the loop before any row is
            // read.
            for(boolean success = c.moveToLast(); (success && !c.isBeforeFirst()); success = c.moveToPrevious() )
            {
                theList.add(getRangeBagData(c));
            }
        }
        return theList;
    }

    /**
     * Builds a RangeBag from the cursor's current row, so the caller must position the cursor
     * first. The firearms and ammo columns hold comma-separated ids and counts holds
     * comma-separated integers; for example "3,7" becomes [3, 7]. A null or empty column gives an
     * empty list, and a non-numeric piece throws NumberFormatException. A null cursor returns
     * null.
     */
    public static RangeBag getRangeBagData(Cursor c)
    {
        RangeBag bag = null;

        if(null != c)
        {
            List<Long> firearmsList = new ArrayList<>();
            List<Long> ammoList = new ArrayList<>();
            List<Integer> countList = new ArrayList<>();

            String firearms = c.getString(c.getColumnIndex("firearms"));
            String ammo = c.getString(c.getColumnIndex("ammo"));
            String counts = c.getString(c.getColumnIndex("counts"));

            if((null != firearms) && !firearms.isEmpty())
            {
                for (String next : firearms.split(","))
                {
                    firearmsList.add(Long.valueOf(next));
                }
            }
            if((null != ammo) && !ammo.isEmpty())
            {
                for (String next : ammo.split(","))
                {
                    ammoList.add(Long.valueOf(next));
                }
            }

            if((null != counts) && !counts.isEmpty())
            {
                for (String next : counts.split(","))
                {
                    countList.add(Integer.valueOf(next));
                }
            }

            // range and date pass through as raw strings, and the row's _id is stored on the bag
            // so it can be matched back to its row.
            bag = new RangeBag( firearmsList,
                                ammoList,
                                countList,
                                c.getString(c.getColumnIndex("range")),
                                c.getString(c.getColumnIndex("date")) );
            bag.setDbId(c.getLong(c.getColumnIndex("_id")));
        }
        return bag;
    }

    /**
     * Removes every row, because the WHERE clause is null, and returns how many went. It runs
     * without a transaction, and the table itself remains.
     */
    protected int DeleteTable()
    {
        return mDb.delete(mTableName, null, null);
    }

    /**
     * Deletes the row whose _id equals id inside a transaction that commits only when at least one
     * row was removed. An unknown id or any exception leaves the result false and rolls back.
     */
    protected boolean DeleteRecord( long id )
    {
        boolean deleted = false;
        try
        {
            mDb.beginTransaction();

            if (0 < mDb.delete(mTableName, "_id=" + String.valueOf(id), null))
            {
                mDb.setTransactionSuccessful();

                deleted = true;
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
        finally
        {
            mDb.endTransaction();
        }

        return deleted;
    }

    /**
     * Releases any existing handle first, so calling open again reopens the database instead of
     * holding two handles. Because close() also nulls mDbHelper, a fresh helper is always created
     * here.
     */
    protected void open()
    {
        close();

        if( null == mDbHelper)
        {
            mDbHelper = new RangeBagDbHelper(mContext);
        }
        // If getWritableDatabase throws, mDb stays null from the close() above.
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Can be called when already closed: both handles are checked for null and are left null
     * afterwards.
     */
    protected void close()
    {
        if((null != mDb) && mDb.isOpen())
        {
            mDb.close();
        }
        mDb = null;

        if( null != mDbHelper)
        {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * Copies into backUpDir every file in the database's folder whose name starts with the
     * database file name, so files such as x.db-journal go along with x.db. The result is that of
     * the last copy made. The loop stops at the first failed copy, and the result is false if no
     * file matched or if an argument was null or empty.
     */
    static boolean exportDatabase( final File backUpDir, String db_path)
    {
        boolean file_copied = false;

        if((null != backUpDir) && (null != db_path) && !db_path.isEmpty())
        {
            File current_db_file = new File(db_path);
            File db_dir = current_db_file.getParentFile();
            if(null != db_dir)
            {
                // listFiles returns null when the folder cannot be listed, which leaves the result
                // false.
                final File[] backup_list = db_dir.listFiles();

                if(null != backup_list)
                {
                    for (final File next : backup_list)
                    {
                        if (next.getName().startsWith(current_db_file.getName()))
                        {
                            File backup_file = new File(backUpDir, next.getName());
                            file_copied = copyFile( next, backup_file );
                            if( !file_copied )
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return file_copied;
    }

    /**
     * Copies input_file into destDir under its own name. Only if that copy succeeds are the
     * other destDir files sharing its name prefix deleted. input_file must exist and have a
     * parent directory.
     */
    static boolean importDatabase(File input_file, File destDir)
    {
        boolean file_copied = false;

        if ((null != input_file) && (null != destDir) && input_file.exists() && destDir.exists())
        {
            File current_db_file = input_file;
            File db_dir = current_db_file.getParentFile();
            if (null != db_dir)
            {
                // The listing is taken before the copy. A file with the same name as input_file
                // may be in it and gets overwritten by the copy, so the equals test below keeps
                // that file from being deleted.
                final File[] db_list = destDir.listFiles();

                File new_db_file = new File(destDir, current_db_file.getName());
                file_copied = copyFile(current_db_file, new_db_file);

                if(file_copied)
                {
                    // With input x.db, entries such as x.db-journal in destDir are removed, while
                    // x.db itself stays.
                    for (final File next : db_list)
                    {
                        if (next.getName().startsWith(current_db_file.getName()) &&
                            !next.getName().equals(current_db_file.getName()) )
                        {
                            next.delete();
                        }
                    }
                }
            }
        }

        return file_copied;
    }

    /**
     * Copies a file, or a directory recursively, and returns true only when everything copied. For
     * a directory, an existing destination must itself be a directory or nothing is copied.
     * Children are copied one at a time and the copy stops at the first failure; the destination's
     * direct entries and the directory itself are then deleted. An empty source directory counts
     * as copied once the destination directory exists.
     */
    static boolean copyFile(File src_file, File dst_file)
    {
        boolean file_copied = false;

        if(null != dst_file && null != src_file && src_file.exists())
        {
            if (src_file.isDirectory()) // deep copy
            {
                boolean subdir_added = false;
                if( dst_file.exists())
                {
                    subdir_added = dst_file.isDirectory();
                }
                else
                {
                    subdir_added = dst_file.mkdirs();
                }

                if(subdir_added)
                {
                    file_copied = true;
                    for (String next : src_file.list())
                    {
                        file_copied = copyFile(new File(src_file, next), new File(dst_file, next));
                        if (!file_copied) break;
                    }

                    if (!file_copied) // clean-up destination
                    {
                        for (String next : dst_file.list())
                        {
                            new File(dst_file, next).delete();
                        }
                        dst_file.delete();
                    }
                }
            }
            else    // shallow copy
            {
                // The source channel is closed both explicitly below and by this
                // try-with-resources. Closing a channel that is already closed returns at once.
                try (@SuppressWarnings("deprecation") FileChannel src = new FileInputStream(src_file).getChannel())
                {
                    @SuppressWarnings("deprecation")
                    FileChannel dst = new FileOutputStream(dst_file).getChannel();
                    boolean transferred = false;
                    try
                    {
                        // transferFrom may move fewer bytes than asked, so the copy counts only
                        // when the byte count equals the source size. An empty file gives 0 == 0
                        // and counts as copied.
                        transferred = (dst.transferFrom(src, 0, src.size()) == src.size());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        dst.close();
                        // the copy only counts once the destination is closed
                        file_copied = transferred;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        src.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return file_copied;
    }

    /**
     * Deletes the source only after a successful copy, so a failed copy leaves it in place. The
     * result reflects the copy, not the delete. Equal src and dst return false without touching
     * either.
     */
    public static boolean moveFile( File src, File dst )
    {
        boolean result = false;

        if((null != src) && (null != dst) && !dst.equals(src))
        {
            result = copyFile( src, dst);
            if( result )
            {
                deleteFile(src);
            }
        }

        return result;
    }

    /**
     * Empties a directory depth first before deleting it, because File.delete removes only empty
     * directories. The result comes from the final delete, so a child that could not be removed
     * makes the parent report false.
     */
    static boolean deleteFile( File file )
    {
        boolean deleted = false;

        if(null != file)
        {
            if (file.isDirectory())
            {
                for (String next : file.list())
                {
                    deleteFile(new File(file, next));
                }
            }

            deleted = file.delete();
        }

        return deleted;
    }

    /**
     * Replaces the table's contents. Every row is deleted, then each ContentValues is inserted
     * through UpdateRecord with rowId -1, each in its own transaction. The loop stops at the first
     * failed insert and keeps the rows inserted so far. An empty list returns false.
     */
    protected boolean genTable( List<ContentValues> fieldValues_list )
    {
        boolean update_successful = false;

        // delete the table
        mDb.delete(mTableName, null, null);

        for( ContentValues next : fieldValues_list )
        {
            update_successful = UpdateRecord( next, -1 );
            if( !update_successful )
            {
                break;
            }
        }

        return update_successful;
    }

    /**
     * Picks a SimpleDateFormat pattern from the string's shape and parses from position 0. It
     * returns null when parsing fails or the input is null or empty. '/' is preferred as the
     * delimiter, then '-'. Two delimiters give M/d/yy, one gives M/yy, and none gives a bare year.
     * After a two-delimiter date, a space and then one colon adds H:m, and two colons add H:m:s,
     * so "3/14/2021 9:05:30" is parsed with "M/d/yy H:m:s".
     */
    public static Date strToDate(String date)
    {
        Date date_value = null;

        if((null != date) && !date.isEmpty())
        {
            int index = date.indexOf('/');
            String format;
            char delim;

            // look for / or - as delimiters
            if (-1 >= index)
            {
                delim = '-';
                index = date.indexOf(delim);
            }
            else
            {
                delim = '/';
            }

            if (-1 >= index)
            {
                format = "yy";
            }
            else
            {
                if (index < date.indexOf(delim, index + 1))
                {
                    format = String.format("M%cd%cyy", delim, delim);

                    index = date.indexOf(' ', index + 1);

                    if (index > 0)
                    {
                        index = date.indexOf(':', index + 1);

                        if (index > 0)
                        {
                            if (index < date.indexOf(':', index + 1))
                            {
                                format = String.format("%s H:m:s", format);
                            }
                            else
                            {
                                format = String.format("%s H:m", format);
                            }
                        }
                    }
                }
                else
                {
                    format = String.format("M%cyy", delim);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            date_value = sdf.parse(date, new ParsePosition(0));
        }

        return date_value;
    }

    /**
     * Reformats a date string for display and returns the input unchanged when it is null, empty
     * or cannot be parsed. In an English locale, "3/14/2021" becomes "Mar 14, 2021" and "3/2021"
     * becomes "Mar 2021". Text already in "Mar 4, 2021" style is rewritten with a two-digit day,
     * and anything else is read as a year and written with four digits.
     */
    public static String convertDate(String date)
    {
        if ((null != date) && !date.isEmpty())
        {
            int index = date.indexOf('/');
            String format;
            String out_format = "MMM dd, yyyy";
            char delim;

            // look for / or - as delimiters
            if (-1 >= index)
            {
                delim = '-';
                index = date.indexOf(delim);
            }
            else
            {
                delim = '/';
            }

            if (-1 >= index)
            {
                index = date.indexOf(", ");
                if (0 <= index)
                {
                    // With a three-letter month, the comma sits at index 5 for a one-digit day
                    // ("Mar 4, 2021") and at index 6 for two digits, so the pattern matches the
                    // day's width.
                    if( 6 > index )
                    {
                        format = "MMM d, yyyy";
                    }
                    else
                    {
                        format = "MMM dd, yyyy";
                    }
                }
                else
                {
                    format = "yy";
                    out_format = "yyyy";
                }
            }
            else
            {
                if (index < date.indexOf(delim, index + 1))
                {
                    format = String.format("M%cd%cyy", delim, delim);
                }
                else
                {
                    format = String.format("M%cyy", delim);
                    out_format = "MMM yyyy";
                }
            }

            SimpleDateFormat sdf1 = new SimpleDateFormat(format, Locale.getDefault());
            Date dt = sdf1.parse(date, new ParsePosition(0));

            if ( null != dt)
            {
                date = (new SimpleDateFormat(out_format, Locale.getDefault())).format(dt);
            }
        }

        return date;
    }

    /**
     * Matches by substring, not by prefix. The database must be open, since getDB() is used
     * without a null check.
     */
    @Override
    public boolean accept(File dir, String name)
    {
        // return true for any files named similar to the current database
        return ( name.contains( (new File(getDB().getPath())).getName() ) );
    }
}
