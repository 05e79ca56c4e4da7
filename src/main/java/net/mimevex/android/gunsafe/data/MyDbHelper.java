package net.mimevex.android.gunsafe.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** A helper class for stashing and fetching Android SQLite database entries
 */
public class MyDbHelper extends SQLiteOpenHelper {

    /* 版本 18:
            新增 Firearms table
        	新增 Ammo table
            新增 AmmoType table

           版本 1->2;
            新增 ALTER TABLE Firearms ADD COLUMN choke TEXT;

           版本 2->3;
            新增 ALTER TABLE Ammo ADD COLUMN merchant TEXT;
            新增 ALTER TABLE Ammo ADD COLUMN price REAL;
            新增 ALTER TABLE Ammo ADD COLUMN rounds INTEGER;
            新增 ALTER TABLE Ammo ADD COLUMN date TEXT;

           版本 3->4;
            新增 ALTER TABLE Firearms ADD COLUMN weight INTEGER;
            新增 ALTER TABLE Firearms ADD COLUMN height REAL;
            新增 ALTER TABLE Firearms ADD COLUMN width REAL;
            新增 ALTER TABLE Firearms ADD COLUMN overallLength REAL;
            新增 ALTER TABLE Firearms ADD COLUMN lastFired TEXT;
            新增 ALTER TABLE Firearms ADD COLUMN lastCleaned TEXT;
            新增 ALTER TABLE Ammo ADD COLUMN hunting INTEGER;
            新增 ALTER TABLE Ammo ADD COLUMN minThreshold INTEGER;
            新增 ALTER TABLE Ammo ADD COLUMN maxThreshold INTEGER;

           版本 4->5;
            CREATE TABLE AmmoType ...

            版本 5->6;
            新增 ALTER TABLE Firearms ADD COLUMN *wishlist INTEGER;*

            版本 6->7;
            新增 ALTER TABLE Firearms ADD COLUMN *roundsFired INTEGER;*
            新增 ALTER TABLE Firearms ADD COLUMN *imageUri TEXT;*

           版本 7->8;
            新增 ALTER TABLE Firearms ADD COLUMN *purchasePrice REAL;*

           版本 8->9;
            新增 ALTER TABLE Firearms ADD COLUMN *opticsCost REAL;*

            版本 9->10;
            新增 ALTER TABLE Firearms ADD COLUMN *twistRate TEXT;*

           版本 10->11;
            新增 ALTER TABLE Ammo ADD COLUMN *image TEXT;*

          版本 11->12;
            新增 ALTER TABLE Firearms ADD COLUMN *magCount INTEGER;*

          版本 12->13;
            新增 ALTER TABLE Ammo ADD COLUMN *casing TEXT;*

          版本 13->14;
            新增 ALTER TABLE AmmoType ADD COLUMN *casing TEXT;*

         版本 14->15;
            新增 ALTER TABLE Firearms ADD COLUMN *caliber2 TEXT;*
            新增 ALTER TABLE Firearms ADD COLUMN *chamber2 TEXT;*
            新增 ALTER TABLE Firearms ADD COLUMN *choke2 TEXT;*
            新增 ALTER TABLE Firearms ADD COLUMN *twistRate2 TEXT;*
            新增 ALTER TABLE Firearms ADD COLUMN *comboType INTEGER;*

         版本 15->16;
            新增 ALTER TABLE Ammo ADD COLUMN primer TEXT;
            新增 ALTER TABLE Ammo ADD COLUMN powder TEXT;
            新增 ALTER TABLE Ammo ADD COLUMN powderAmount REAL;
            新增 ALTER TABLE Ammo ADD COLUMN handload INTEGER;

         版本16->17;
             新增 ALTER TABLE Ammo ADD COLUMN velocity INTEGER;

         版本17->18;
            新增 ALTER TABLE Firearms ADD COLUMN magCountTxt TEXT;
            新增 ALTER TABLE Firearms ADD COLUMN manufactureDate TEXT;

        */
    private static final int DATABASE_VERSION = 18;
    // Database Name
    private static final String DATABASE_NAME = "GunSafe.db";

    /**
     * SQLiteOpenHelper compares the stored version with DATABASE_VERSION on first open and calls
     * onCreate or onUpgrade. Lowering DATABASE_VERSION makes the default downgrade handling throw
     * on devices already at 18.
     */
    public MyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /** The guns table create statement
     */
    private static final String SQL_CREATE_GUNLIST_TABLE =
            "CREATE TABLE Firearms (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "type TEXT NOT NULL, " +
                    "manufacturer TEXT NOT NULL, " +
                    "model TEXT NOT NULL, " +
                    "caliber TEXT NOT NULL, " +
                    "gunAction TEXT NOT NULL, " +
                    "gunTrigger TEXT NOT NULL, " +
                    "chamber TEXT NOT NULL, " +
                    "barrel TEXT NOT NULL, " +
                    "config TEXT NOT NULL, " +
                    "barrelLength TEXT NOT NULL, " +
                    "magCapacity TEXT NOT NULL, " +
                    "finish TEXT NOT NULL, " +
                    "serialNum TEXT NOT NULL, " +
                    "purchaseDate TEXT NOT NULL, " +
                    "extraInfo TEXT NOT NULL, " +
                    "optionInfo TEXT NOT NULL, " +
                    "image TEXT NOT NULL, " +
                    "choke TEXT NOT NULL, " +
                    "weight INTEGER NOT NULL, " +
                    "height REAL NOT NULL, " +
                    "width REAL NOT NULL, " +
                    "overallLength REAL NOT NULL, " +
                    "lastFired TEXT NOT NULL, " +
                    "lastCleaned TEXT NOT NULL, " +
                    "wishlist INTEGER NOT NULL, " +
                    "roundsFired INTEGER NOT NULL, " +
                    "imageUri TEXT NOT NULL, " +
                    "purchasePrice REAL NOT NULL, " +
                    "opticsCost REAL NOT NULL, " +
                    "twistRate TEXT NOT NULL, " +
                    "magCount INTEGER NOT NULL, " +
                    "caliber2 TEXT NOT NULL, " +
                    "chamber2 TEXT NOT NULL, " +
                    "choke2 TEXT NOT NULL, " +
                    "twistRate2 TEXT NOT NULL, " +
                    "comboType INTEGER NOT NULL, " +
                    "magCountTxt TEXT NOT NULL, " +
                    "manufactureDate TEXT NOT NULL); ";


    /**
     * Like the Firearms statement, this must list every column that the ALTER steps add, so a
     * fresh install and an upgraded one end with the same column set.
     */
    private static final String SQL_CREATE_AMMOLIST_TABLE =
            "CREATE TABLE Ammo (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type TEXT NOT NULL, " +
                    "manufacturer TEXT NOT NULL, " +
                    "caliber TEXT NOT NULL, " +
                    "weight INTEGER NOT NULL, " +
                    "length REAL NOT NULL, " +
                    "bullet TEXT NOT NULL, " +
                    "count INTEGER NOT NULL, " +
                    "defense INTEGER NOT NULL, " +
                    "merchant TEXT NOT NULL, " +
                    "price REAL NOT NULL, " +
                    "rounds INTEGER NOT NULL, " +
                    "date TEXT NOT NULL, " +
                    "hunting INTEGER NOT NULL, " +
                    "minThreshold INTEGER NOT NULL, " +
                    "maxThreshold INTEGER NOT NULL, " +
                    "image TEXT NOT NULL, " +
                    "casing TEXT NOT NULL, " +
                    "primer TEXT NOT NULL, " +
                    "powder TEXT NOT NULL, " +
                    "powderAmount REAL NOT NULL, " +
                    "handload INTEGER NOT NULL, " +
                    "velocity INTEGER NOT NULL " +
                    "); ";

    /**
     * This already includes casing, which onUpgrade relies on. A database below version 5 gets
     * this table with casing and must skip the version 14 ALTER, or adding the duplicate column
     * would fail.
     */
    private static final String SQL_CREATE_AMMOTYPE_TABLE =
            "CREATE TABLE AmmoType (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type TEXT NOT NULL, " +
                    "caliber TEXT NOT NULL, " +
                    "weight INTEGER NOT NULL, " +
                    "length REAL NOT NULL, " +
                    "bullet TEXT NOT NULL, " +
                    "defense INTEGER NOT NULL, " +
                    "hunting INTEGER NOT NULL, " +
                    "count INTEGER NOT NULL, " +
                    "manufacturer TEXT NOT NULL, " +
                    "minThreshold INTEGER NOT NULL, " +
                    "maxThreshold INTEGER NOT NULL, " +
                    "casing TEXT NOT NULL" +
                    "); ";

    /**
     * Columns added by ALTER are nullable while the create statements declare them NOT NULL, since
     * SQLite rejects ADD COLUMN with NOT NULL and no default. Rows that existed before an upgrade
     * therefore read NULL in these columns, unlike rows on a fresh install.
     */
    private static final String SQL_ALTER_GUNLIST_1 =
            "ALTER TABLE Firearms ADD COLUMN choke TEXT;";

    private static final String SQL_ALTER_GUNLIST_2 =
            "ALTER TABLE Firearms ADD COLUMN weight INTEGER;";
    private static final String SQL_ALTER_GUNLIST_2a =
            "ALTER TABLE Firearms ADD COLUMN height REAL;";
    private static final String SQL_ALTER_GUNLIST_2b =
            "ALTER TABLE Firearms ADD COLUMN width REAL;";
    private static final String SQL_ALTER_GUNLIST_2c =
            "ALTER TABLE Firearms ADD COLUMN overallLength REAL;";
    private static final String SQL_ALTER_GUNLIST_2d =
            "ALTER TABLE Firearms ADD COLUMN lastFired TEXT;";
    private static final String SQL_ALTER_GUNLIST_2e =
            "ALTER TABLE Firearms ADD COLUMN lastCleaned TEXT;";

    private static final String SQL_ALTER_GUNLIST_3 =
            "ALTER TABLE Firearms ADD COLUMN wishlist INTEGER;";

    private static final String SQL_ALTER_GUNLIST_4 =
            "ALTER TABLE Firearms ADD COLUMN roundsFired INTEGER;";
    private static final String SQL_ALTER_GUNLIST_4a =
            "ALTER TABLE Firearms ADD COLUMN imageUri TEXT;";

    private static final String SQL_ALTER_GUNLIST_5 =
            "ALTER TABLE Firearms ADD COLUMN purchasePrice REAL;";

    private static final String SQL_ALTER_GUNLIST_6 =
            "ALTER TABLE Firearms ADD COLUMN opticsCost REAL;";

    private static final String SQL_ALTER_GUNLIST_7 =
            "ALTER TABLE Firearms ADD COLUMN twistRate TEXT;";

    private static final String SQL_ALTER_AMMOLIST_1 =
            "ALTER TABLE Ammo ADD COLUMN merchant TEXT;";
    private static final String SQL_ALTER_AMMOLIST_1a =
            "ALTER TABLE Ammo ADD COLUMN price REAL;";
    private static final String SQL_ALTER_AMMOLIST_1b =
            "ALTER TABLE Ammo ADD COLUMN rounds INTEGER;";
    private static final String SQL_ALTER_AMMOLIST_1c =
            "ALTER TABLE Ammo ADD COLUMN date TEXT;";

    private static final String SQL_ALTER_AMMOLIST_2 =
            "ALTER TABLE Ammo ADD COLUMN hunting INTEGER;";
    private static final String SQL_ALTER_AMMOLIST_2a =
            "ALTER TABLE Ammo ADD COLUMN minThreshold INTEGER;";
    private static final String SQL_ALTER_AMMOLIST_2b =
            "ALTER TABLE Ammo ADD COLUMN maxThreshold INTEGER;";

    private static final String SQL_ALTER_AMMOLIST_3 =
            "ALTER TABLE Ammo ADD COLUMN image TEXT;";

    private static final String SQL_ALTER_GUNLIST_8 =
            "ALTER TABLE Firearms ADD COLUMN magCount INTEGER;";

    private static final String SQL_ALTER_AMMOLIST_4 =
            "ALTER TABLE Ammo ADD COLUMN casing TEXT;";

    private static final String SQL_ALTER_AMMOTYPELIST_1 =
            "ALTER TABLE AmmoType ADD COLUMN casing TEXT;";

    private static final String SQL_ALTER_GUNLIST_9 =
            "ALTER TABLE Firearms ADD COLUMN caliber2 TEXT;";
    private static final String SQL_ALTER_GUNLIST_9a =
            "ALTER TABLE Firearms ADD COLUMN chamber2 TEXT;";
    private static final String SQL_ALTER_GUNLIST_9b =
            "ALTER TABLE Firearms ADD COLUMN choke2 TEXT;";
    private static final String SQL_ALTER_GUNLIST_9c =
            "ALTER TABLE Firearms ADD COLUMN twistRate2 TEXT;";
    private static final String SQL_ALTER_GUNLIST_9d =
            "ALTER TABLE Firearms ADD COLUMN comboType INTEGER;";
    private static final String SQL_ALTER_AMMOLIST_5 =
            "ALTER TABLE Ammo ADD COLUMN primer TEXT;";
    private static final String SQL_ALTER_AMMOLIST_5a =
            "ALTER TABLE Ammo ADD COLUMN powder TEXT;";
    private static final String SQL_ALTER_AMMOLIST_5b =
            "ALTER TABLE Ammo ADD COLUMN powderAmount REAL;";
    private static final String SQL_ALTER_AMMOLIST_5c =
            "ALTER TABLE Ammo ADD COLUMN handload INTEGER;";

    private static final String SQL_ALTER_AMMOLIST_6 =
            "ALTER TABLE Ammo ADD COLUMN velocity INTEGER;";

    private static final String SQL_ALTER_GUNLIST_10 =
            "ALTER TABLE Firearms ADD COLUMN magCountTxt TEXT;";
    private static final String SQL_ALTER_GUNLIST_10a =
            "ALTER TABLE Firearms ADD COLUMN manufactureDate TEXT;";

    /**
     * Runs only when no database file exists; a fresh install starts at version 18 here and
     * onUpgrade never runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_GUNLIST_TABLE);
        db.execSQL(SQL_CREATE_AMMOLIST_TABLE);
        db.execSQL(SQL_CREATE_AMMOTYPE_TABLE);
    }

    /**
     * Each block keys only on oldVersion, so every step from oldVersion up to 18 runs in ascending
     * order, and newVersion is unused. For example, oldVersion 13 runs the steps for 14, 15, 16,
     * 17 and 18, while oldVersion 1 runs all of them. SQLiteOpenHelper wraps this in a
     * transaction, so a failing statement leaves the stored version unchanged. To add a column,
     * add it to the create statement, add a new block here and raise DATABASE_VERSION by one.
     */
    @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_1);
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_1);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_1a);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_1b);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_1c);
        }
        if (oldVersion < 4) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2a);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2b);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2c);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2d);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_2e);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_2);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_2a);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_2b);
        }
        // Databases older than 5 have no AmmoType table. Creating it here with the current
        // statement gives it every AmmoType column at once, so any later AmmoType ALTER must be
        // guarded to skip these databases.
        if (oldVersion < 5) {
            sqLiteDatabase.execSQL(SQL_CREATE_AMMOTYPE_TABLE);
        }
        if (oldVersion < 6) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_3);
        }
        if (oldVersion < 7) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_4);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_4a);
        }
        if (oldVersion < 8) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_5);
        }
        if (oldVersion < 9) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_6);
        }
        if (oldVersion < 10) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_7);
        }
        if (oldVersion < 11) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_3);
        }
        if (oldVersion < 12) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_8);
        }
        if (oldVersion < 13) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_4);
        }
        // an AmmoType table created just above already has the casing column
        if (oldVersion >= 5 && oldVersion < 14) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOTYPELIST_1);
        }
        if (oldVersion < 15) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_9);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_9a);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_9b);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_9c);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_9d);
        }
        if (oldVersion < 16) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_5);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_5a);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_5b);
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_5c);
        }
        if (oldVersion < 17) {
            sqLiteDatabase.execSQL(SQL_ALTER_AMMOLIST_6);
        }
        // New versions add their block after this one so that steps keep running oldest first.
        if (oldVersion < 18) {
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_10);
            sqLiteDatabase.execSQL(SQL_ALTER_GUNLIST_10a);
        }
    }
}
