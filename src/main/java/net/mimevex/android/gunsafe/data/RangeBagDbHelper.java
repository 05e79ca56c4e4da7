/*
 * Creates and upgrades the RangeBag SQLite database through SQLiteOpenHelper, building its one
 * table from the RangeBagContract column names. Android runs onCreate when the database file is
 * first opened and has no tables, and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package net.mimevex.android.gunsafe.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** A helper class for stashing and fetching Android SQLite
 * database entries for the range bag.
 */
public class RangeBagDbHelper extends SQLiteOpenHelper {
    /* Versions below 3:
        新增 ALTER TABLE RangeBag ADD COLUMN rounds TEXT;
    */
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "RangeBag.db";

    public RangeBagDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** The range bag table create statement
     */
    private static final String SQL_CREATE_RANGEBAG_TABLE =
            "CREATE TABLE " + RangeBagContract.RangeBagEntry.TABLE_NAME + " (" +
                RangeBagContract.RangeBagEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RangeBagContract.RangeBagEntry.COLUMN_GUN_LIST + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_ROUNDS_FIRED_LIST + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_AMMO_LIST + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_AMMO_COUNT_LIST + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_RANGE_NAME + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_DATE + " TEXT NOT NULL, " +
                RangeBagContract.RangeBagEntry.COLUMN_FINAL + " BOOLEAN NOT NULL " +
                "); ";

    /**
     * The added column lacks NOT NULL because SQLite refuses to add a NOT NULL column without a
     * non-null default, so upgraded rows hold null in rounds.
     */
    private static final String SQL_ALTER_RANGEBAG_1 =
            "ALTER TABLE " + RangeBagContract.RangeBagEntry.TABLE_NAME + " ADD COLUMN " +
                    RangeBagContract.RangeBagEntry.COLUMN_ROUNDS_FIRED_LIST + " TEXT;";


    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_RANGEBAG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A stored version of 1 or 2 both add the column once; a table made by onCreate at version
        // 3 already has it and never reaches this branch.
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(SQL_ALTER_RANGEBAG_1);
        }
    }
}
