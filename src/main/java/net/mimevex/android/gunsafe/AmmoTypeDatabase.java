/*
 * Queries the AmmoType table through the inherited Database helpers and turns result rows into
 * CartridgeType or ShotShellType objects. GetMatchingAmmoType builds a parameterized WHERE clause
 * from a ContentValues set, using an Ammo's fields for missing keys, to find the type rows an ammo
 * record belongs to. Search string and sort order live in static fields shared by every instance
 * and by the static sortList, so setting them on one instance changes what all others return. When
 * a search string is set, getAmmo loads every row, filters it in Java by pattern and then
 * requeries by the matching _id values.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AmmoTypeDatabase extends Database {
    private final static String TAG = "GunSafe:: AmmoTypeDatabase";
    private static final String tableName = "AmmoType";
    /**
     * Static, so a search set through any instance filters getAmmo results for all of them until
     * it is set back to null.
     */
    private static String mSearchStr;
    /**
     * Static shared order, defaulting to caliber; it drives every query here that gets no explicit
     * order and the branch chosen in sortList.
     */
    private static String mSortOrder = "caliber";
    private Context mContext;

    // Constructor
    AmmoTypeDatabase(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Get a AmmoType from the Database that matches the settings passed
     *
     * @param typeValues The data passed in
     * @param ammo       The ammo used for values missing from typeValues
     * @return a Cursor representing the matching records
     */
    Cursor GetMatchingAmmoType(ContentValues typeValues, Ammo ammo) {
        String where = "";
        if (typeValues == null) {
            typeValues = new ContentValues();
        }

        // Weight starts from the ammo only when it is positive; a zero weight leaves it empty,
        // which later selects the looser clause that also accepts a stored '0'.
        String weight = "";
        if ((ammo != null) && (ammo.getWeight() > 0)) {
            weight = String.valueOf(ammo.getWeight());
        }

        String type;
        if (typeValues.containsKey("type")) {
            type = typeValues.getAsString("type");
        } else {
            // When typeValues has no "type" key, ammo must be non-null; the same holds for casing,
            // caliber and bullet below whenever those keys are missing.
            type = ammo.getClassType();
        }

        String actualWeightColumn;
        // Shot shells match on the length column instead, taken from typeValues or else
        // ammo.getLength(), replacing the weight found above; Cartridge and any other type keep
        // the weight column and override it only with a "weight" key.
        switch (type) {
            case "Cartridge":
                actualWeightColumn = "weight";
                if (typeValues.containsKey("weight")) {
                    weight = typeValues.getAsString("weight");
                }
                break;
            case "ShotShell":
                actualWeightColumn = "length";
                if (typeValues.containsKey("length")) {
                    weight = typeValues.getAsString("length");
                } else {
                    weight = String.valueOf(ammo.getLength());
                }
                break;
            default:
                actualWeightColumn = "weight";
                if (typeValues.containsKey("weight")) {
                    weight = typeValues.getAsString("weight");
                }
                break;
        }

        String casing;
        if (typeValues.containsKey("casing")) {
            casing = typeValues.getAsString("casing");
        } else {
            casing = ammo.getCasing();
        }

        // Set a default if casing is not set
        if (casing.isEmpty()) {
            // An empty casing counts as Brass, so it also gets the wider Brass selection below.
            casing = "Brass";
        }

        String casingSelection;
        // If using brass then ignore a NULL too
        if (casing.equals("Brass")) {
            // Brass matches a stored 'Brass', an empty string or NULL; that takes two
            // placeholders, so the Brass branch below supplies six arguments instead of five.
            casingSelection = "(" + "casing" + " = ? OR " + "casing" + " = ? OR " + "casing" + " IS NULL)";
        } else {
            casingSelection = "casing" + " = ?";
        }

        // if matching on weight without a weight, also check for ammo with no weight set (weight = '0')
        if (actualWeightColumn.equals("weight") && weight.isEmpty()) {
            where = "type" + " = ? AND " + "caliber" + " = ? AND (" + actualWeightColumn + " = ? OR " + actualWeightColumn
                    + " = '0') AND " + "bullet" + " = ? AND " + casingSelection;
        } else {
            where = "type" + " = ? AND " + "caliber" + " = ? AND " + actualWeightColumn + " = ? AND "
                    + "bullet" + " = ? AND " + casingSelection;
        }

        // Arguments follow placeholder order: type, caliber, weight or length, bullet, casing.
        // Example: a Cartridge with caliber 9mm, weight 0, bullet FMJ and empty casing gives args
        // [Cartridge, 9mm, "", FMJ, Brass, ""], matching rows whose weight is '' or '0' and casing
        // is Brass, '' or NULL.
        String[] selectionArgs;
        if (casing.equals("Brass")) {
            selectionArgs = new String[6];
            selectionArgs[0] = type;
            selectionArgs[1] = typeValues.containsKey("caliber") ? typeValues.getAsString("caliber") : ammo.getCaliber();
            selectionArgs[2] = weight;
            selectionArgs[3] = typeValues.containsKey("bullet") ? typeValues.getAsString("bullet") : ammo.getBullet();
            selectionArgs[4] = casing;
            selectionArgs[5] = "";  // NULL won't work in where string, thus just pass an empty string
        } else {
            selectionArgs = new String[5];
            selectionArgs[0] = type;
            selectionArgs[1] = typeValues.containsKey("caliber") ? typeValues.getAsString("caliber") : ammo.getCaliber();
            selectionArgs[2] = weight;
            selectionArgs[3] = typeValues.containsKey("bullet") ? typeValues.getAsString("bullet") : ammo.getBullet();
            selectionArgs[4] = casing;
        }

        // Results come back in the shared static sort order, not one chosen by the caller.
        return getSomeRecords(tableName, where, selectionArgs, mSortOrder);
    }

    Cursor getSomeAmmo(@Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor allAmmo;
        String tempSort = "";
        // A null sortOrder falls back to the shared static order; getAllAmmo applies the same
        // rule.
        if (sortOrder == null) {
            tempSort = mSortOrder;
        } else {
            tempSort = sortOrder;
        }

        if (mSearchStr != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            StringBuilder idList = new StringBuilder();
            // The filter pass reads every row; getAmmoTypeList closes this cursor after converting
            // it.
            allAmmo = getSomeRecords(tableName, null, null, mSortOrder);
            List<AmmoType> ammoTypeList = AmmoTypeDatabase.getAmmoTypeList(allAmmo);

            String tempString = mSearchStr;
            if (tempString == null || tempString.isEmpty()) {
                tempString = "*";
            }

            // The preference only chooses between substring matching with find and whole-string
            // matching with matches; both branches escape the same characters first.
            boolean realRegex = settings.getBoolean(mContext.getString(R.string.pref_regex_key), mContext.getString(R.string.pref_regex_default).equals("true"));
            boolean firstId = true;
            if (realRegex) {
                // Backslash, brackets, braces, pipe, caret and dollar, then dot, plus and
                // parentheses, are escaped to match literally; then * becomes .* and ? becomes .?,
                // giving a simple wildcard syntax.
                tempString = tempString.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0");
                tempString = tempString.replaceAll("\\.", "\\\\.");
                tempString = tempString.replaceAll("\\+", "\\\\+");
                tempString = tempString.replaceAll("\\)", "\\\\)");
                tempString = tempString.replaceAll("\\(", "\\\\(");
                tempString = tempString.replaceAll("\\*", ".*");
                tempString = tempString.replaceAll("\\?", ".?");

                Pattern pattern = Pattern.compile(tempString, Pattern.CASE_INSENSITIVE);
                Matcher matcher;
                for (AmmoType ammoType : ammoTypeList) {
                    matcher = pattern.matcher(String.format(Locale.US, "%s %s", ammoType.getName(), ammoType.getType(mContext)));
                    // find accepts a match anywhere in the name-plus-type text, ignoring case, so
                    // a search of 9mm with no wildcards hits any entry containing 9mm.
                    if (matcher.find()) {
                        if (firstId) {
                            firstId = false;
                        } else {
                            idList.append(",");
                        }
                        // Ids are joined with commas to form the IN list built below.
                        idList.append(String.format(Locale.US, "%s", ammoType.getDbId()));
                    }
                }
            } else {
                tempString = tempString.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0");
                tempString = tempString.replaceAll("\\.", "\\\\.");
                tempString = tempString.replaceAll("\\+", "\\\\+");
                tempString = tempString.replaceAll("\\)", "\\\\)");
                tempString = tempString.replaceAll("\\(", "\\\\(");
                tempString = tempString.replaceAll("\\*", ".*");
                tempString = tempString.replaceAll("\\?", ".?");
                // Both pattern and candidate are lowercased and matches must cover the whole text,
                // so 9mm alone only hits an entry whose full text is 9mm, while *9mm* (turned into
                // .*9mm.*) hits any containing it.
                tempString = tempString.toLowerCase(Locale.US);

                String matchString;
                for (AmmoType ammoType : ammoTypeList) {
                    matchString = String.format(Locale.US, "%s %s", ammoType.getName(), ammoType.getType(mContext));
                    if (tempString.equals("*") || matchString.toLowerCase(Locale.US).matches(tempString)) {
                        if (firstId) {
                            firstId = false;
                        } else {
                            idList.append(",");
                        }
                        idList.append(String.format(Locale.US, "%s", ammoType.getDbId()));
                    }
                }
            }

            // The id filter is ANDed with any caller selection, so the search narrows that
            // selection rather than replacing it.
            tempString = String.format(Locale.US, "%s in (%s)", "_id", idList.toString());
            selection = (selection == null) ? tempString : String.format(Locale.US, "(%s) AND (%s)", selection, tempString);
        }

        return getSomeRecords(tableName, selection, selectionArgs, tempSort);
    }

    Cursor getAllAmmo(@Nullable String sortOrder) {
        String tempSort = "";
        if (sortOrder == null) {
            tempSort = mSortOrder;
        } else {
            tempSort = sortOrder;
        }
        return getSomeRecords(tableName, null, null, tempSort);
    }

    Cursor getAmmo(@Nullable String sortOrder) {
        // With no search string this returns every row; otherwise the search filter in getSomeAmmo
        // applies.
        return ((mSearchStr == null) ? getAllAmmo(sortOrder) : getSomeAmmo(null, null, sortOrder));
    }

    long UpdateAmmoTypes(ContentValues values, long ID) {
        return UpdateRecord(tableName, values, ID);
    }

    boolean DeleteAmmoTypes(long ID) {
        return DeleteRecord(tableName, ID);
    }

    void DeleteTable() {
        DeleteTable(tableName);
    }

    @Override
    String getSearchStr() {
        return mSearchStr;
    }

    String getSortOrder() {
        return mSortOrder;
    }

    @Override
    void setSearchStr(String searchStr) {
        mSearchStr = searchStr;
    }

    @Override
    String setSortOrder(String sortOrder) {
        // A null argument leaves the order unchanged; the current order is returned either way.
        if (sortOrder != null) {
            mSortOrder = sortOrder;
        }

        return mSortOrder;
    }

    /**
     * Convert a cursor to an AmmoType List
     *
     * @param cursor Cursor to get data from
     * @return The List from the cursor
     */
    public static List<AmmoType> getAmmoTypeList(Cursor cursor) {
        List<AmmoType> ammoTypeList = new ArrayList<>();
        if (cursor != null) {
            // Walks from the first row and closes the cursor at the end, so callers cannot use it
            // afterwards.
            boolean result = cursor.moveToFirst();
            while (result && !cursor.isAfterLast()) {
                AmmoType ammoData = AmmoTypeDatabase.getAmmoData(cursor);
                // Each entry has its manufacturer blanked and count set to zero, whatever the row
                // holds.
                ammoData.setManufacturer("");
                ammoData.setCount(0);
                ammoTypeList.add(ammoData);
                result = cursor.moveToNext();
            }
            cursor.close();
        }
        return ammoTypeList;
    }

    /**
     * Get AmmoType data from a cursor
     *
     * @param data Cursor to get data from
     * @return The ammo type from the cursor
     */
    public static AmmoType getAmmoData(@Nullable Cursor data) {
        AmmoType ammo = null;

        if (data != null) {
            // The cursor must already sit on a row; only that row is read and the cursor is not
            // moved.
            long id = data.getLong(data.getColumnIndex("_id"));

            // common info
            String type = data.getString(data.getColumnIndex("type"));
            String casing = data.getString(data.getColumnIndex("casing"));
            int defense = data.getInt(data.getColumnIndex("defense"));
            int hunting = data.getInt(data.getColumnIndex("hunting"));

            if (casing == null)
                casing = "";

            // Flags are stored as integers; any positive value reads as true.
            boolean bDefense = (defense > 0);
            boolean bHunting = (hunting > 0);

            // Only the type Cartridge builds a CartridgeType, reading weight as an int; every
            // other type becomes a ShotShellType that reads length as a string.
            if (type.equals("Cartridge")) {
                ammo = new CartridgeType(data.getString(data.getColumnIndex("manufacturer")),
                        data.getString(data.getColumnIndex("caliber")),
                        data.getInt(data.getColumnIndex("weight")),
                        data.getString(data.getColumnIndex("bullet")),
                        data.getInt(data.getColumnIndex("count")),
                        data.getInt(data.getColumnIndex("minThreshold")),
                        data.getInt(data.getColumnIndex("maxThreshold")), bDefense, bHunting);
            } else {
                ammo = new ShotShellType(data.getString(data.getColumnIndex("manufacturer")),
                        data.getString(data.getColumnIndex("caliber")),
                        data.getString(data.getColumnIndex("length")),
                        data.getString(data.getColumnIndex("bullet")),
                        data.getInt(data.getColumnIndex("count")),
                        data.getInt(data.getColumnIndex("minThreshold")),
                        data.getInt(data.getColumnIndex("maxThreshold")), bDefense, bHunting);
            }

            ammo.setCasing(casing);
            ammo.setDbId(id);
        }

        return ammo;
    }

    /**
     * Sort the list as needed
     * @param context Context used to build type and projectile strings
     * @param list List to sort
     * @return The sorted list
     */
    public static List<AmmoType> sortList(final Context context, List<AmmoType> list) {
        // Uses chained stable sorts: each pass keeps the earlier order among equal keys, so the
        // last comparator is the primary key and earlier ones break ties. The branch comes from
        // the static mSortOrder, not an argument.
        switch (mSortOrder) {
            case "manufacturer":
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }

                });
                list.sort(AmmoType::compareTo);
                // Manufacturer, ignoring case, is primary; ties keep the AmmoType.compareTo order,
                // then the type order.
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }

                });
                break;
            case "bullet":
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }

                });
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }

                });
                list.sort(AmmoType::compareTo);
                // Projectile text is primary here, with compareTo, type and manufacturer breaking
                // ties in that order.
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getProjectile(context).compareToIgnoreCase(ammo2.getProjectile(context));
                    }

                });
                break;
            default:
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }

                });
                Collections.sort(list, new Comparator<AmmoType>() {
                    @Override
                    public int compare(AmmoType ammo1, AmmoType ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }

                });
                // The default, which includes caliber, sorts primarily by AmmoType.compareTo, then
                // type, then manufacturer.
                list.sort(AmmoType::compareTo);
                break;
        }

        return list;
    }
}
