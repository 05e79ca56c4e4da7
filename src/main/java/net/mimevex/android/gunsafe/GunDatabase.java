/*
 * Reads and writes the Firearms table on top of Database, turning rows into Handgun, Rifle,
 * Shotgun and Combination objects and back. Listing goes through getSomeGuns, which stacks a
 * wishlist clause, a gun-type clause and a search clause onto any caller clause before handing the
 * query to the inherited getSomeRecords. The search, type, sort and wishlist settings are static,
 * so every GunDatabase instance sees whatever any instance last set, while the wishlist-only flag
 * belongs to one instance. genGunTable and getGunData are the write and read halves of one row
 * layout, and both fill the magazine count text from the number the same way.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GunDatabase extends Database {
    private static final String TAG = "GunSafe:: GunDatabase";

    /**
     * Table name passed to every inherited record call below, so all queries, updates and deletes
     * in this class target this one table.
     */
    private static final String tableName = "Firearms";
    private Context mContext;

    /**
     * These four settings are static: a value set through one instance changes filtering and
     * sorting for all instances. A null search string turns the search layer in getSomeGuns off
     * entirely.
     */
    private static String mSearchStr;       // Search filter
    private static String mListType;        // Filter by type (Handgun, Rifle, Shotgun, Combination)
    /**
     * Used whenever a caller passes a null sort order, and it chooses the branch in sortList.
     */
    private static String mSortOrder = "manufacturer";  // Sort database table
    /**
     * False means getSomeGuns hides wishlist rows unless it is called with all set.
     */
    private static boolean mWishlist;       // Show wishlist as normal (guns to purchase)
    /**
     * Per instance, unlike the fields above; when true it wins over mWishlist and getSomeGuns
     * keeps only rows with wishlist = 1.
     */
    private boolean mWishlistOnly = false;  // Show only wishlist items


    /**
     * The context is kept for the preference read in getSomeGuns and for the toasts in
     * genGunTable.
     */
    GunDatabase(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Builds the per-gun image folder under the base folder from getImageDir(context): for inv 7
     * the result is <base>/firearms/gun0007, and an id wider than four digits, such as 12345,
     * prints in full as gun12345. Zero or a negative inv returns the base folder itself.
     */
    static File getImageDir(Context context, long inv) {
        File picDir = getImageDir(context);

        if (0 < inv)
            return new File(picDir
                    , String.format(Locale.US, "firearms%sgun%04d", File.separator, inv));

        return picDir;
    }

    Cursor getSomeGuns(@Nullable String where, @Nullable String[] whereArgs, @Nullable String sortOrder) {
        return getSomeGuns(where, whereArgs, sortOrder, false);
    }

    /**
     * Builds the WHERE clause in three layers, each wrapped as "(previous) AND (new)" so OR
     * clauses keep their meaning: wishlist, then gun type, then search. With caller clause x,
     * mWishlist false and type "Long gun", the text becomes ((x) AND (wishlist IS NULL OR wishlist
     * = 0)) AND (type = 'Rifle' OR type = 'Takedown Rifle' OR type = 'Shotgun'). Setting all skips
     * only the wishlist layer.
     */
    Cursor getSomeGuns(@Nullable String where, @Nullable String[] whereArgs, @Nullable String sortOrder, boolean all) {
        // Build query based on preferences
        if (sortOrder == null) sortOrder = mSortOrder;

        String wStr = null;
        String clause;

        // Filter wishlist from normal listing
        if (!all && (mWishlistOnly || !mWishlist)) {
            // Reached only when all is false and either only wishlist rows are wanted or wishlist
            // rows are hidden; with mWishlist true and mWishlistOnly false no wishlist clause is
            // added at all.
            if (mWishlistOnly) {
                // show only wishlist
                clause = "wishlist = 1";
            } else {
                // don't show wishlist
                clause = "wishlist IS NULL OR wishlist = 0";
            }
            if (where != null) {
                // append other filter
                clause = String.format(Locale.US, "(%s) AND (%s)", where, clause);
            }
            where = clause;
        }

        // Filter by type
        if (mListType != null) {
            // Set build query string
            if (mListType.equals("Long gun")) {
                // Handle "Long Gun" choice
                wStr = "type = 'Rifle' OR type = 'Takedown Rifle' OR type = 'Shotgun'";
            } else {
                // Append type to query string
                wStr = String.format("type = '%s'", mListType);
            }

            // The type value is written into the SQL text inside quotes rather than passed as an
            // argument, so whereArgs stay matched to the placeholders in the caller's own clause.
            if (where == null) {
                // No other filter so use this one
                where = wStr;
            } else {
                // Append list type selection criteria
                clause = String.format(Locale.US, "(%s) AND (%s)", where, wStr);
                where = clause;
            }
        }

        // Filter based on search string
        if (mSearchStr != null) {
            // Search runs in Java, not SQL: every row is loaded unfiltered through getEveryGun,
            // each gun's name and type are tested, and the ids that match become an _id IN list
            // joined to the clause built so far.
            wStr = null;
            String inStr = null;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // getGunList reads this cursor to the end and closes it, so the loaded rows are held
            // only in the returned list.
            List<Gun> allGuns = getGunList(mContext, getEveryGun(sortOrder));
            Pattern p;

            // An empty search becomes "*", which the wildcard step below turns into ".*".
            String search = mSearchStr;
            if (search == null || search.isEmpty())
                search = "*";

            // The default is a string resource compared with "true", so any other resource text
            // means the plain, non-regex matching below.
            boolean useRegex = sharedPref.getBoolean(mContext.getString(R.string.pref_regex_key), mContext.getString(R.string.pref_regex_default).equals("true"));
            if (useRegex) {
                // convert user search to regEx
                search = search.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0");
                // Both branches first put a backslash before regex metacharacters so only * and ?
                // act as wildcards; the '.' escape must run before '*' becomes '.*' and '?'
                // becomes '.?', or the dots those steps insert would be escaped too. For example,
                // "S&W 1.5*" becomes "S&W 1\.5.*".
                search = search.replaceAll("\\.", "\\\\.");  // escape '.' fix
                search = search.replaceAll("\\+", "\\\\+");  // escape '+' fix
                search = search.replaceAll("\\)", "\\\\)");  // escape ')' fix
                search = search.replaceAll("\\(", "\\\\(");  // escape '(' fix
                search = search.replaceAll("\\*", ".*");     // change '*' to '.*'
                search = search.replaceAll("\\?", ".?");     // change '?' to '.?'

                // With regex on, the pattern is case-insensitive and matcher.find() accepts a
                // match anywhere in the text, so "colt" alone matches the record text "Colt Python
                // Handgun".
                p = Pattern.compile(search, Pattern.CASE_INSENSITIVE);

                // inStr collects matching ids; wStr starts empty and becomes "," after the first
                // hit, so ids 3 and 5 give "3,5" with no leading comma.
                inStr = "";
                wStr = "";
                for (Gun gun : allGuns) {
                    CharSequence rec;

                    // Check for RegEx and SearchString match
                    rec = String.format(Locale.US, "%s %s", gun.getName(), gun.getType());
                    Matcher matcher = p.matcher(rec);

                    if (matcher.find()) {
                        inStr = String.format(Locale.US, "%s%s%s", inStr, wStr, String.valueOf(gun.getDbId()));
                        wStr = ",";
                    }
                }
            } else {
                // preform non-RegEx search
                search = search.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0");
                search = search.replaceAll("\\.", "\\\\.");  // escape '.' fix
                search = search.replaceAll("\\+", "\\\\+");  // escape '+' fix
                search = search.replaceAll("\\)", "\\\\)");  // escape ')' fix
                search = search.replaceAll("\\(", "\\\\(");  // escape '(' fix
                search = search.replaceAll("\\*", ".*");     // change '*' to '.*'
                search = search.replaceAll("\\?", ".?");     // change '?' to '.?'
                // Without regex the pattern is lowercased and tested with String.matches against
                // the lowercased record, which must match the whole text: "colt" fails on "colt
                // python handgun" while "colt*" passes.
                search = search.toLowerCase(Locale.US);

                inStr = "";
                wStr = "";
                for (Gun gun : allGuns) {
                    CharSequence rec;

                    // Check for SearchString match
                    rec = String.format(Locale.US, "%s %s", gun.getName(), gun.getType());

                    if (search.equals("*") || rec.toString().toLowerCase(Locale.US).matches(search)) {
                        inStr = String.format(Locale.US, "%s%s%s", inStr, wStr, String.valueOf(gun.getDbId()));
                        wStr = ",";
                    }
                }
            }

            // With ids 3 and 5 this gives "_id in (3,5)"; if nothing matched, inStr is still empty
            // and the clause is "_id in ()".
            wStr = String.format(Locale.US, "%s in (%s)", BaseColumns._ID, inStr);

            if (where == null) {
                // No other filter so use this one
                where = wStr;
            } else {
                // Append list type selection criteria
                clause = String.format(Locale.US, "(%s) AND (%s)", where, wStr);
                where = clause;
            }
        }

        // The finished clause, the caller's arguments and the sort order go to the inherited
        // getSomeRecords, whose cursor is returned as is.
        return getSomeRecords(tableName, where, whereArgs, sortOrder);
    }

    /**
     * Skips every filter, including the wishlist one, which is why the search step in getSomeGuns
     * uses it to test all rows.
     */
    Cursor getEveryGun(@Nullable String sortOrder) {
        // Get every record in the table regardless of any filter
        if (sortOrder == null) sortOrder = mSortOrder;

        return getSomeRecords(tableName, null, null, sortOrder);
    }

    /**
     * Passing no clause still goes through getSomeGuns, so the wishlist, type and search settings
     * still filter the rows.
     */
    Cursor getAllGuns(@Nullable String sortOrder) {
        if (sortOrder == null) sortOrder = mSortOrder;
        return getSomeGuns(null, null, sortOrder);
    }

    /**
     * Both branches end in getSomeGuns(null, null, sortOrder), so the result is filtered by the
     * current wishlist, type and search settings either way.
     */
    Cursor getGuns(@Nullable String sortOrder) {
        if (sortOrder == null) sortOrder = mSortOrder;
        Cursor cursor;

        if (mSearchStr == null && mListType == null) {
            cursor = getAllGuns(sortOrder);
        } else {
            cursor = getSomeGuns(null, null, sortOrder);
        }
        return cursor;
    }

    /**
     * These pass-throughs bind the inherited record calls to the Firearms table; inv is the row
     * id.
     */
    long UpdateGun(@NonNull ContentValues contentValues, long inv) {
        return UpdateRecord(tableName, contentValues, inv);
    }

    boolean DeleteGun(long inv) {
        return DeleteRecord(tableName, inv);
    }

    void DeleteTable() {
        DeleteTable(tableName);
    }

    /**
     * Hands prepared rows to the parent's genTable for this table and returns its success flag.
     */
    boolean genTable(List<ContentValues> list) {
        return super.genTable(tableName, list);
    }

    /**
     * Converts guns into rows and rebuilds the table from them, then shows a toast with the
     * outcome, so it must run on a thread that can show a Toast, normally the UI thread.
     */
    void genGunTable(List<Gun> guns) {
        String magCountTxt;

        List<ContentValues> valuesList = new ArrayList<>();
        for (Gun g : guns) {
            magCountTxt = g.getMagCountTxt();
            boolean wishlist = g.getWishlist();

            int wishlistVal = (wishlist ? 1 : 0);

            // Magazine count is stored both as a number and as text. Text wins: if present, the
            // gun's own magCount is set to -1, which changes the passed Gun object. Otherwise a
            // positive count such as 3 becomes the text "3", and a count of 0 or less leaves the
            // text as it was.
            if (magCountTxt != null && !magCountTxt.isEmpty()) {
                // Use magazine text
                g.setMagCount(-1);
            } else {
                // Use magazine number
                if (g.getMagCount() > 0) magCountTxt = String.valueOf(g.getMagCount());
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("type", g.getClassType());
            contentValues.put("manufacturer", g.getManufacturer());
            contentValues.put("model", g.getModel());
            contentValues.put("caliber", g.getCaliber());
            contentValues.put("gunAction", g.getAction());
            contentValues.put("gunTrigger", g.getTrigger());
            contentValues.put("chamber", g.getChamberSize());
            contentValues.put("choke", g.getChoke());
            contentValues.put("barrel", g.getBarrel());
            contentValues.put("config", g.getConfig());
            contentValues.put("twistRate", g.getRifling());
            contentValues.put("barrelLength", g.getBarrelLength());
            contentValues.put("weight", g.getWeight());
            contentValues.put("overallLength", g.getOverallLength());
            contentValues.put("width", g.getWidth());
            contentValues.put("height", g.getHeight());
            contentValues.put("magCapacity", g.getMagCapacity());
            contentValues.put("magCount", g.getMagCount());
            contentValues.put("magCountTxt", magCountTxt);
            contentValues.put("finish", g.getFinish());
            contentValues.put("lastFired", g.getLastFired());
            contentValues.put("lastCleaned", g.getLastCleaned());
            contentValues.put("serialNum", g.getSerialNum());
            contentValues.put("manufactureDate", g.getManufactureDate());
            contentValues.put("purchaseDate", g.getPurchaseDate());
            contentValues.put("purchasePrice", g.getPurchasePrice());
            contentValues.put("extraInfo", g.getExtraInfo());
            contentValues.put("optionInfo", g.getOptionInfo());
            contentValues.put("opticsCost", g.getOpticsCost());
            contentValues.put("image", g.getImage());
            // The remaining columns are NOT NULL, so they are written as GunEditActivity writes
            // them; a gun without a second barrel gets empty second-barrel columns.
            contentValues.put("roundsFired", g.getRoundsFired());
            contentValues.put("imageUri", "");
            // Stores the long-gun flag as 1 or 0; getGunData reads any non-zero value back as
            // true.
            contentValues.put("comboType", g.isLongGun() ? 1 : 0);
            // A gun counts as having a second barrel when caliber2 is non-null; otherwise the four
            // second-barrel columns get empty strings, the same value getGunData substitutes when
            // those columns are null.
            boolean hasBarrel2 = (null != g.getCaliber2());
            contentValues.put("caliber2", hasBarrel2 ? g.getCaliber2() : "");
            contentValues.put("chamber2", hasBarrel2 ? g.getChamberSize2() : "");
            contentValues.put("choke2", hasBarrel2 ? g.getChoke2() : "");
            contentValues.put("twistRate2", hasBarrel2 ? g.getRifling2() : "");
            // Stored as 1 or 0; getGunData treats only 1 as true.
            contentValues.put("wishlist", wishlistVal);

            valuesList.add(contentValues);
        }

        boolean ok = genTable(valuesList);
        if (ok) {
            Toast.makeText(mContext, "Gun database created!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "Gun database NOT created!!!", Toast.LENGTH_LONG).show();
        }

        // The list is local, so clearing it only drops its references to the rows before the
        // method returns.
        valuesList.clear();
    }

    /**
     * Reads from the cursor's current position to the end, one Gun per row, and closes the cursor,
     * so the caller must not use it afterwards. Rows whose type getGunData does not recognise come
     * back null and are left out; a null cursor gives an empty list.
     */
    public static List<Gun> getGunList(Context context, Cursor cursor) {
        List<Gun> allGuns = new ArrayList<>();
        Gun gun;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                gun = GunDatabase.getGunData(context, cursor);
                if (gun != null)
                    allGuns.add(gun);
            }
            cursor.close();
        }

        return allGuns;
    }

    /**
     * Builds one Gun from the cursor's current row without moving the cursor; the type column
     * picks the subclass, and any other type returns null. Values every subclass shares are set
     * after the switch.
     */
    public static Gun getGunData(Context context, Cursor cursor) {
        Gun aGun = null;
        String gunType;
        String imagePath;
        long inv;
        int roundsFired;
        boolean isWishlist;

        if (cursor != null) {
            gunType = cursor.getString(cursor.getColumnIndex("type"));
            imagePath = cursor.getString(cursor.getColumnIndex("image"));

            inv = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            roundsFired = cursor.getInt(cursor.getColumnIndex("roundsFired"));
            isWishlist = (1 == cursor.getInt(cursor.getColumnIndex("wishlist")));

            // Paths containing File.pathSeparatorChar followed by two separators, "://" on
            // Android, are kept exactly as stored; other non-empty paths are resolved to files.
            if (!imagePath.isEmpty()
                    && !imagePath.contains(String.format("%c%c%c", File.pathSeparatorChar
                    , File.separatorChar, File.separatorChar))) {
                File picFile = new File(imagePath);

                // Check for valid encoded path
                String parent = picFile.getParent();
                // A path with no folder part, such as "pic.jpg", is first looked for in the gun's
                // own folder, <base>/firearms/gun0007/pic.jpg for id 7, and if that file does not
                // exist falls back to <base>/pic.jpg, which is used without checking that it
                // exists.
                if (parent == null) {
                    // Under old format, try couple of variations
                    // Try DB ID
                    File picDir = getImageDir(context, inv);
                    picFile = new File(picDir, imagePath);

                    if (!picFile.exists()) {
                        picDir = getImageDir(context);
                        picFile = new File(picDir, imagePath);
                    }
                }

                // Paths that already had a folder part come back unchanged through getPath.
                imagePath = picFile.getPath();
            }

            switch (gunType) {
                case "Handgun":
                    aGun = new Handgun(cursor.getString(cursor.getColumnIndex("manufacturer"))
                            , cursor.getString(cursor.getColumnIndex("model"))
                            , cursor.getString(cursor.getColumnIndex("caliber"))
                            , cursor.getString(cursor.getColumnIndex("gunAction"))
                            , cursor.getString(cursor.getColumnIndex("gunTrigger"))
                            , cursor.getString(cursor.getColumnIndex("barrelLength"))
                            , cursor.getString(cursor.getColumnIndex("magCapacity"))
                            , cursor.getString(cursor.getColumnIndex("finish"))
                            , cursor.getInt(cursor.getColumnIndex("weight"))
                            , cursor.getFloat(cursor.getColumnIndex("overallLength"))
                            , cursor.getFloat(cursor.getColumnIndex("width"))
                            , cursor.getFloat(cursor.getColumnIndex("height"))
                            , cursor.getString(cursor.getColumnIndex("serialNum"))
                            , cursor.getString(cursor.getColumnIndex("lastFired"))
                            , cursor.getString(cursor.getColumnIndex("lastCleaned"))
                            , cursor.getString(cursor.getColumnIndex("purchaseDate"))
                            , cursor.getString(cursor.getColumnIndex("extraInfo"))
                            , cursor.getString(cursor.getColumnIndex("optionInfo"))
                            , imagePath);

                    // Handguns and rifles read the barrel column only for a "Muzzle-load" action;
                    // shotguns take it in the constructor.
                    if (aGun.getAction().equals("Muzzle-load")) {
                        aGun.setBarrel(cursor.getString(cursor.getColumnIndex("barrel")));
                    }

                    break;

                // Both labels build a Rifle from the same columns; the constructor receives no
                // type value.
                case "Rifle":
                case "Takedown Rifle":
                    aGun = new Rifle(cursor.getString(cursor.getColumnIndex("manufacturer"))
                            , cursor.getString(cursor.getColumnIndex("model"))
                            , cursor.getString(cursor.getColumnIndex("caliber"))
                            , cursor.getString(cursor.getColumnIndex("gunAction"))
                            , cursor.getString(cursor.getColumnIndex("gunTrigger"))
                            , cursor.getString(cursor.getColumnIndex("barrelLength"))
                            , cursor.getString(cursor.getColumnIndex("magCapacity"))
                            , cursor.getString(cursor.getColumnIndex("finish"))
                            , cursor.getInt(cursor.getColumnIndex("weight"))
                            , cursor.getFloat(cursor.getColumnIndex("overallLength"))
                            , cursor.getFloat(cursor.getColumnIndex("width"))
                            , cursor.getFloat(cursor.getColumnIndex("height"))
                            , cursor.getString(cursor.getColumnIndex("serialNum"))
                            , cursor.getString(cursor.getColumnIndex("lastFired"))
                            , cursor.getString(cursor.getColumnIndex("lastCleaned"))
                            , cursor.getString(cursor.getColumnIndex("purchaseDate"))
                            , cursor.getString(cursor.getColumnIndex("extraInfo"))
                            , cursor.getString(cursor.getColumnIndex("optionInfo"))
                            , imagePath);

                    if (aGun.getAction().equals("Muzzle-load")) {
                        aGun.setBarrel(cursor.getString(cursor.getColumnIndex("barrel")));
                    }

                    break;

                case "Shotgun":
                    aGun = new Shotgun(cursor.getString(cursor.getColumnIndex("manufacturer"))
                            , cursor.getString(cursor.getColumnIndex("model"))
                            , cursor.getString(cursor.getColumnIndex("caliber"))
                            , cursor.getString(cursor.getColumnIndex("gunAction"))
                            , cursor.getString(cursor.getColumnIndex("chamber"))
                            , cursor.getString(cursor.getColumnIndex("choke"))
                            , cursor.getString(cursor.getColumnIndex("barrel"))
                            , cursor.getString(cursor.getColumnIndex("config"))
                            , cursor.getString(cursor.getColumnIndex("barrelLength"))
                            , cursor.getString(cursor.getColumnIndex("magCapacity"))
                            , cursor.getString(cursor.getColumnIndex("finish"))
                            , cursor.getInt(cursor.getColumnIndex("weight"))
                            , cursor.getFloat(cursor.getColumnIndex("overallLength"))
                            , cursor.getFloat(cursor.getColumnIndex("width"))
                            , cursor.getFloat(cursor.getColumnIndex("height"))
                            , cursor.getString(cursor.getColumnIndex("serialNum"))
                            , cursor.getString(cursor.getColumnIndex("lastFired"))
                            , cursor.getString(cursor.getColumnIndex("lastCleaned"))
                            , cursor.getString(cursor.getColumnIndex("purchaseDate"))
                            , cursor.getString(cursor.getColumnIndex("extraInfo"))
                            , cursor.getString(cursor.getColumnIndex("optionInfo"))
                            , imagePath);

                    break;

                case "Combination":
                    String caliber2;
                    String chamber2;
                    String choke2;
                    String rifling2;
                    Combination comboGun;

                    // Null second-barrel columns become empty strings, so the endsWith tests below
                    // never see null.
                    caliber2 = Objects.toString(cursor.getString(cursor.getColumnIndex("caliber2")), "");
                    chamber2 = Objects.toString(cursor.getString(cursor.getColumnIndex("chamber2")), "");
                    choke2 = Objects.toString(cursor.getString(cursor.getColumnIndex("choke2")), "");
                    rifling2 = Objects.toString(cursor.getString(cursor.getColumnIndex("twistRate2")), "");

                    aGun = new Combination(cursor.getString(cursor.getColumnIndex("manufacturer"))
                            , cursor.getString(cursor.getColumnIndex("model"))
                            , cursor.getString(cursor.getColumnIndex("caliber"))
                            , cursor.getString(cursor.getColumnIndex("chamber"))
                            , cursor.getString(cursor.getColumnIndex("choke"))
                            , cursor.getString(cursor.getColumnIndex("barrelLength"))
                            , cursor.getString(cursor.getColumnIndex("finish"))
                            , cursor.getInt(cursor.getColumnIndex("weight"))
                            , cursor.getFloat(cursor.getColumnIndex("overallLength"))
                            , cursor.getFloat(cursor.getColumnIndex("width"))
                            , cursor.getFloat(cursor.getColumnIndex("height"))
                            , cursor.getString(cursor.getColumnIndex("serialNum"))
                            , cursor.getString(cursor.getColumnIndex("lastFired"))
                            , cursor.getString(cursor.getColumnIndex("lastCleaned"))
                            , cursor.getString(cursor.getColumnIndex("purchaseDate"))
                            , cursor.getString(cursor.getColumnIndex("extraInfo"))
                            , cursor.getString(cursor.getColumnIndex("optionInfo"))
                            , imagePath);

                    comboGun = (Combination) aGun;
                    // A second caliber ending in "ga" or "Bore", such as "12ga", adds a smoothbore
                    // barrel that keeps chamber, choke and rifling; any other value, such as ".22
                    // LR" or an empty string, adds a rifled barrel with only caliber and rifling.
                    if (caliber2.endsWith("ga") || caliber2.endsWith("Bore")) {
                        comboGun.addSmoothBoreBarrel(caliber2, chamber2, choke2, rifling2);
                    } else {
                        comboGun.addRifleBarrel(caliber2, rifling2);
                    }

                    break;
            }

            if (aGun != null) {
                // Set data common to all types
                aGun.setDbId(inv);
                aGun.setWishlist(isWishlist);
                aGun.setRoundsFired(roundsFired);

                // Read after the constructors so all four subclasses get the same handling;
                // magCount may be -1 when genGunTable stored text instead of a number.
                aGun.setMagCount(cursor.getInt(cursor.getColumnIndex("magCount")));
                aGun.setRifling(cursor.getString(cursor.getColumnIndex("twistRate")));
                aGun.setOpticsCost(cursor.getFloat(cursor.getColumnIndex("opticsCost")));
                aGun.setManufactureDate(cursor.getString(cursor.getColumnIndex("manufactureDate")));
                aGun.setPurchasePrice(cursor.getFloat(cursor.getColumnIndex("purchasePrice")));
                aGun.setIsLongGun(0 != cursor.getInt(cursor.getColumnIndex("comboType")));

                // Mirrors genGunTable: with no stored text, a positive count such as 4 becomes
                // "4"; otherwise the stored text, possibly null, is kept.
                String magTxt = cursor.getString(cursor.getColumnIndex("magCountTxt"));
                if ((magTxt == null || magTxt.isEmpty()) && aGun.getMagCount() > 0) {
                    magTxt = String.valueOf(aGun.getMagCount());
                }
                aGun.setMagCountTxt(magTxt);
            }
        }

        return aGun;
    }

    /**
     * Sorts the given list in place by the static sort order and returns the same list.
     * Collections.sort and List.sort are both stable, so the last sort sets the main order and
     * earlier ones only break its ties.
     */
    public static List<Gun> sortList(List<Gun> allGuns) {
        switch (mSortOrder) {
            // Main key is getName, ties go to Gun.compareTo and remaining ties to getType; the
            // name and type comparisons ignore case.
            case "manufacturer":
                // Use manufacturer, model
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getType().compareToIgnoreCase(gun2.getType());
                    }
                });
                allGuns.sort(Gun::compareTo);
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getName().compareToIgnoreCase(gun2.getName());
                    }
                });
                break;

            // Main key is model, then manufacturer, both ignoring case, then Gun.compareTo.
            case "model":
                // Use model, manufacturer
                allGuns.sort(Gun::compareTo);
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getManufacturer().compareToIgnoreCase(gun2.getManufacturer());
                    }
                });
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getModel().compareToIgnoreCase(gun2.getModel());
                    }
                });
                break;

            // Any other order value sorts mainly by Gun.compareTo, breaking ties by name and then
            // by type.
            default:
                // Type, then name, then natural order last
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getType().compareToIgnoreCase(gun2.getType());
                    }
                });
                Collections.sort(allGuns, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun gun1, Gun gun2) {
                        return gun1.getName().compareToIgnoreCase(gun2.getName());
                    }
                });
                allGuns.sort(Gun::compareTo);
                break;
        }

        return allGuns;
    }

    String getListType() {
        return mListType;
    }

    @Override
    String getSearchStr() {
        return mSearchStr;
    }

    String getSortOrder() {
        return mSortOrder;
    }

    boolean getWishlist() {
        return mWishlist;
    }

    boolean getWishlistOnly() {
        return mWishlistOnly;
    }

    /**
     * Null turns the type filter off, and "Long gun" expands to three types in getSomeGuns.
     */
    void setListType(String sType) {
        mListType = sType;
    }

    /**
     * Null disables the search layer; an empty string still runs it through the "*" fallback.
     */
    @Override
    void setSearchStr(String search) {
        mSearchStr = search;
    }

    /**
     * A null order restores "manufacturer"; since this is the only place mSortOrder is assigned
     * after its non-null start value, sortList's switch never gets null.
     */
    @Override
    String setSortOrder(String order) {
        if (order != null) {
            mSortOrder = order;
        } else {
            mSortOrder = "manufacturer";
        }

        return mSortOrder;
    }

    void setWishlist(boolean state) {
        mWishlist = state;
    }

    /**
     * Applies to this instance only, since the field is not static, and when true it overrides
     * setWishlist in getSomeGuns.
     */
    void setWishlistOnly(boolean state) {
        mWishlistOnly = state;
    }
}
