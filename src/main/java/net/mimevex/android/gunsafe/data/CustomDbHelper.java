/*
 * Opens the Custom.db SQLite file and, when the file is first created, builds three tables: ammo
 * manufacturers, manufacturers and calibers. The CREATE statements are assembled from the contract
 * constants, so their table and column names match the code that queries them.
 */
package net.mimevex.android.gunsafe.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB to hold custom data like:
 * - manufacturers and models
 * - calibers and cartridges
 */
public class CustomDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Custom.db";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. The name column rejects
     * nulls.
     */
    private static final String
            SQL_CREATE_AMMO_MANUFACTURER_TABLE = "CREATE TABLE " + ManufacturerContract.AmmoManufacturerEntry.TABLE_NAME + " (" +
            ManufacturerContract.AmmoManufacturerEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ManufacturerContract.AmmoManufacturerEntry.COLUMN_NAME + " TEXT NOT NULL" +
            " ); ";

    private static final String
            SQL_CREATE_MANUFACTURER_TABLE = "CREATE TABLE " + ManufacturerContract.ManufacturerEntry.TABLE_NAME + " (" +
            ManufacturerContract.ManufacturerEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ManufacturerContract.ManufacturerEntry.COLUMN_NAME + " TEXT NOT NULL" +
            " ); ";

    /**
     * The handgun, rifle and shotgun columns are INTEGER NOT NULL, so every insert into Calibers
     * must supply all three values.
     */
    private static final String
            SQL_CREATE_CALIBER_TABLE = "CREATE TABLE " + CaliberContract.CaliberEntry.TABLE_NAME + " (" + // Table to create
            CaliberContract.CaliberEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + // Define a primary key
            CaliberContract.CaliberEntry.COLUMN_NAME + " TEXT NOT NULL, " +
            CaliberContract.CaliberEntry.COLUMN_HANDGUN + " INTEGER NOT NULL, " +
            CaliberContract.CaliberEntry.COLUMN_RIFLE + " INTEGER NOT NULL, " +
            CaliberContract.CaliberEntry.COLUMN_SHOTGUN + " INTEGER NOT NULL" +
            " ); ";

    public CustomDbHelper(Context context) {
        // Passing null as the cursor factory selects the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the custom manufacturer and caliber tables
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate runs only when Custom.db does not exist yet. None of these tables references
        // another, so the creation order does not matter.
        sqLiteDatabase.execSQL(SQL_CREATE_AMMO_MANUFACTURER_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_MANUFACTURER_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_CALIBER_TABLE);
    }

    /**
     * Runs only when DATABASE_VERSION is higher than the version stored in the file. With an empty
     * body, such a bump changes the stored number but no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}
