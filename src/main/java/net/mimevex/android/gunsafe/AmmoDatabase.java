/*
 * Stores ammunition records in the "Ammo" table and keeps the ammo-type table, through
 * AmmoTypeDatabase, matched to them. Reads go through getSomeAmmo, which applies a search string
 * held in static state shared by every instance. getAmmoData then turns each row into a Cartridge
 * or ShotShell. UpdateAmmo and DeleteAmmo first adjust the type table, creating a type row for a
 * new combination or deleting one when its last inventory row leaves, and UpdateAmmo writes the
 * ammo row only after that succeeds. getGunAmmo builds a caliber and shell-length filter from a
 * gun, widened by the interchangeable rounds listed in the helper switches, and sortList orders
 * lists by the static sort key.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * mSearchStr and mSortOrder are static, so all instances share them. mContext belongs to each
 * instance and supplies preferences, strings and the AmmoTypeDatabase connections.
 */
class AmmoDatabase extends Database {
    private static final String TAG = "GunSafe:: AmmoDatabase";
    private static final String tableName = "Ammo";
    private Context mContext;
    /**
     * Static, so a search set through one instance filters getAmmo and getSomeAmmo on every
     * instance; null means no search.
     */
    private static String mSearchStr;
    /**
     * Default ORDER BY used when a caller passes null, and also the key that sortList switches on.
     */
    private static String mSortOrder = "caliber";

    /**
     * Per-record image folder: id 7 gives ammunition/ammo0007 under the shared image directory. An
     * id of 0 or less returns the shared directory itself.
     */
    static File getImageDir(Context c, long id) {
        File fd = Database.getImageDir(c);
        if (0 < id) {
            fd = new File(fd, String.format(Locale.US, "ammunition%sammo%04d", File.separator, id));
        }
        return fd;
    }

    AmmoDatabase(Context c) {
        super(c);

        mContext = c;
    }

    /**
     * Returns the rows that match where and search. When a search string is set, it also keeps
     * only ids whose "manufacturer type casing" text matches that string. The search runs in Java
     * over every row, and the result is handed to SQL as an _id IN list.
     */
    Cursor getSomeAmmo(String where, String[] search, String orderBy) {
        if (orderBy == null) {
            orderBy = mSortOrder;
        }
        if (mSearchStr != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Loads all rows regardless of where, so the id list comes from the whole table and is
            // then combined with the caller's filter.
            List<Ammo> ammoList = getAmmoList(mContext, getSomeRecords(tableName, null, null, mSortOrder));

            String pattern = mSearchStr;
            String ids = "";
            String delim = "";

            // An empty search becomes "*", which the wildcard translation turns into .*, matching
            // everything.
            if (null == pattern || pattern.isEmpty()) {
                pattern = "*";
            }

            // With the preference on, the translated pattern is searched anywhere in the text,
            // ignoring case. Otherwise the lowercased text must match it as a whole.
            if (preferences.getBoolean(mContext.getString(R.string.pref_regex_key), (mContext.getString(R.string.pref_regex_default)).equals("true"))) {
                // Escapes regex metacharacters, including dots, plus signs and parentheses, then
                // maps the wildcards: * to .* and ? to .?. For example, "Fed*9mm" becomes
                // Fed.*9mm.
                Pattern p = Pattern.compile(pattern.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0").replaceAll("\\.", "\\\\.").replaceAll("\\+", "\\\\+").replaceAll("\\)", "\\\\)").replaceAll("\\(", "\\\\(").replaceAll("\\*", ".*").replaceAll("\\?", ".?"), Pattern.CASE_INSENSITIVE);

                for (Ammo ammo : ammoList) {
                    if (p.matcher(String.format(Locale.US, "%s %s %s", ammo.getManufacturer(), ammo.getType(mContext), ammo.getCasing())).find()) {
                        // Builds a comma list such as 3,8,12; delim is empty only before the first
                        // id.
                        ids = String.format(Locale.US, "%s%s%s", ids, delim, String.valueOf(ammo.getDbId()));
                        delim = ",";
                    }
                }
            } else {
                // Same translation, lowercased so it compares with the lowercased text below.
                pattern = pattern.replaceAll("[\\\\\\[\\]{}|^$]", "\\\\$0").replaceAll("\\.", "\\\\.").replaceAll("\\+", "\\\\+").replaceAll("\\)", "\\\\)").replaceAll("\\(", "\\\\(").replaceAll("\\*", ".*").replaceAll("\\?", ".?").toLowerCase(Locale.US);

                for (Ammo ammo : ammoList) {
                    String ammoStr = String.format(Locale.US, "%s %s %s", ammo.getManufacturer(), ammo.getType(mContext), ammo.getCasing());

                    // matches needs the whole text to fit, so "fed*" matches "federal ..." but
                    // "9mm" alone does not match a longer entry.
                    if (pattern.equals("*") || ammoStr.toLowerCase(Locale.US).matches(pattern)) {
                        ids = String.format(Locale.US, "%s%s%s", ids, delim, String.valueOf(ammo.getDbId()));
                        delim = ",";
                    }
                }
            }

            // Joins the caller's where and the id filter with AND, each in parentheses, so an OR
            // inside where, as getGunAmmo builds for combination guns, stays grouped.
            String idQuery = String.format(Locale.US, "%s in (%s)", "_id", ids);
            if (where != null) {
                where = String.format(Locale.US, "(%s) AND (%s)", where, idQuery);
            } else {
                where = idQuery;
            }
        }

        return getSomeRecords(tableName, where, search, orderBy);
    }

    /**
     * Every row, ignoring the search string; a null orderBy falls back to mSortOrder.
     */
    Cursor getAllAmmo(String orderBy) {
        if (orderBy == null) {
            orderBy = mSortOrder;
        }
        return getSomeRecords(tableName, null, null, orderBy);
    }

    /**
     * Listing entry point: the search pass is skipped entirely when no search string is set.
     */
    Cursor getAmmo(String orderBy) {
        if (orderBy == null) {
            orderBy = mSortOrder;
        }
        return (null == mSearchStr) ? getAllAmmo(orderBy) : getSomeAmmo(null, null, orderBy);
    }

    /**
     * Writes the row directly, without the type-table work that UpdateAmmo does.
     */
    long UpdateAmmoRaw(ContentValues cv, long id) {
        return UpdateRecord(tableName, cv, id);
    }

    /**
     * Saves an ammo row after making sure a matching ammo type exists. Returns -1 when the type
     * lookup gives no cursor or the type work fails; otherwise returns the result of UpdateRecord.
     * oldAmmo may be null, and then no old type is looked up or removed.
     */
    long UpdateAmmo(ContentValues cv, long id, Ammo oldAmmo) {
        long result = -1;
        AmmoTypeDatabase db = new AmmoTypeDatabase(mContext);
        // Type matching the new values in cv; an empty cursor means this combination has no type
        // yet.
        Cursor cursor = db.GetMatchingAmmoType(cv, oldAmmo);

        if (null != cursor) {
            boolean success = true;
            ContentValues tcv = new ContentValues();
            Cursor cur = null;
            long oldTypeId = -1;
            long typeId;
            AmmoType oldAmmoType = null;

            if (null != oldAmmo) {
                // The type the record belonged to before the edit, needed to drop that type if
                // this was its last record.
                cur = db.GetMatchingAmmoType(null, oldAmmo);
            }
            if (null != cur) {
                if (cur.moveToFirst()) {
                    oldTypeId = cur.getLong(cur.getColumnIndex("_id"));
                    oldAmmoType = AmmoTypeDatabase.getAmmoData(cur);
                }
                cur.close();
            }

            if (cursor.moveToFirst()) {
                typeId = cursor.getLong(cursor.getColumnIndex("_id"));

                // Moving to a different existing type: DeleteAmmo with all=false leaves the ammo
                // row alone and deletes the old type only if this was its one inventory record.
                if (0 <= oldTypeId && typeId != oldTypeId) {
                    success = DeleteAmmo(id, oldAmmo, false);
                }
            } else {
                // No type matches the new values, so the old type may be left unused. The code
                // counts the stored rows that still describe it and deletes it when at most one
                // does.
                if (null != oldAmmoType) {
                    String type = oldAmmoType.getClassType();
                    String msr;
                    boolean hasMsr = true;

                    // Cartridge types are keyed by bullet weight and shot shells by shell length;
                    // any other class falls back to weight.
                    switch (type) {
                        case "Cartridge":
                            msr = String.valueOf(oldAmmoType.getWeight());
                            break;
                        case "ShotShell":
                            msr = oldAmmoType.getLength();
                            break;
                        default:
                            hasMsr = false;
                            msr = String.valueOf(oldAmmoType.getWeight());
                            break;
                    }

                    String casing = oldAmmoType.getCasing();

                    // Empty casing counts as Brass throughout, so a Brass query also accepts
                    // casing stored as empty or NULL.
                    if (casing.isEmpty()) {
                        casing = "Brass";
                    }

                    String qryStr = "type = ? AND caliber = ? AND " + (hasMsr ? ("Cartridge".equals(type)) ? "weight" : "length" : "weight") + " = ? AND bullet = ? AND " + (casing.equals("Brass") ? "(casing = ? OR casing = ? OR casing IS NULL)" : "casing = ?");
                    // Brass needs two bind values, Brass and empty, to fill the extra placeholder
                    // in its OR clause; other casings need one.
                    String[] search = !casing.equals("Brass") ? new String[]{type, oldAmmoType.getCaliber(), msr, oldAmmoType.getBullet(), casing} : new String[]{type, oldAmmoType.getCaliber(), msr, oldAmmoType.getBullet(), casing, ""};
                    // The count covers every row, whatever the active search string hides.
                    Cursor oldRecords = getSomeRecords(tableName, qryStr, search, null);

                    if (null != oldRecords) {
                        // A count of 1 is taken to be this record, which is moving to a new type.
                        if (1 >= oldRecords.getCount()) {
                            db.DeleteAmmoTypes(oldAmmoType.getDbId());
                        }
                        oldRecords.close();
                    }
                }

                // Builds a new type row from the ammo values with zero stock and thresholds of 0
                // and -1. The typeId of -1 is what UpdateAmmoTypes receives as the id.
                tcv.put("type", cv.getAsString("type"));
                tcv.put("caliber", cv.getAsString("caliber"));
                tcv.put("casing", cv.getAsString("casing"));
                tcv.put("weight", cv.getAsString("weight"));
                tcv.put("length", cv.getAsString("length"));
                tcv.put("bullet", cv.getAsString("bullet"));
                tcv.put("manufacturer", cv.getAsString("manufacturer"));
                tcv.put("minThreshold", 0);
                tcv.put("maxThreshold", -1);
                tcv.put("count", 0);
                tcv.put("defense", 0);
                tcv.put("hunting", 0);
                typeId = -1;
            }

            // tcv is filled only in the new-type branch, so an existing type row is never
            // rewritten here.
            if (success && 0 < tcv.size()) {
                success = 0 <= db.UpdateAmmoTypes(tcv, typeId);
            }

            cursor.close();

            // The ammo row is written last, only after the type table was updated without error.
            if (success) {
                result = UpdateRecord(tableName, cv, id);
            }
        }
        db.close();

        return result;
    }

    /**
     * Removes the ammo row when all is true, then deletes oldAmmo's type if no other inventory row
     * shares its type text and casing. With all false, only the type check runs; UpdateAmmo uses
     * this when a record moves between types. oldAmmo must be non-null.
     */
    boolean DeleteAmmo(long id, Ammo oldAmmo, boolean all) {
        AmmoTypeDatabase ammoTypeDatabase = new AmmoTypeDatabase(mContext);
        // Both lists are read before the delete, so the inventory still contains this record. A
        // count of 1 therefore means it was the last one. Both lists ignore the active search
        // string, so rows it hides are counted too.
        List<Ammo> inventory = getAmmoList(mContext, getAllAmmo(null));
        // genAmmoTypeList may also write type rows for inventory that has none, before the check
        // below runs.
        List<AmmoType> types = genAmmoTypeList(mContext, ammoTypeDatabase.getAllAmmo(null), getAllAmmo(null));
        String oldCasing = oldAmmo.getCasing();
        boolean success = true;

        if (all) {
            success = DeleteRecord(tableName, id);
        }

        if (oldCasing.isEmpty()) {
            oldCasing = "Brass";
        }

        // Only the first type with the same type text and casing is checked, then the loop stops.
        for (AmmoType type : types) {
            String tCasing = type.getCasing();
            int c = 0;

            if (tCasing.isEmpty()) {
                tCasing = "Brass";

            }
            if (type.getType(mContext).equals(oldAmmo.getType(mContext)) && tCasing.equals(oldCasing)) {
                for (Ammo ammo : inventory) {
                    String aCasing = ammo.getCasing();
                    if (aCasing.isEmpty()) {
                        aCasing = "Brass";
                    }
                    if (ammo.getType(mContext).equals(type.getType(mContext)) && aCasing.equals(tCasing)) {
                        c++;
                    }
                }
                // If deleting the row failed, the type is kept.
                if (success && 1 >= c) {
                    ammoTypeDatabase.DeleteAmmoTypes(type.getDbId());
                }
                break;
            }
        }

        ammoTypeDatabase.close();

        return success;
    }

    void DeleteTable() {
        DeleteTable(tableName);
    }

    /**
     * Bulk write of prepared rows through the base class.
     */
    boolean genTable(List<ContentValues> ammo) {
        return super.genTable(tableName, ammo);
    }

    /**
     * Rebuilds the inventory from Ammo objects with one UpdateAmmo call each, using id -1, so type
     * rows are created alongside. The loop stops at the first failure. Both the AmmoType and Ammo
     * tables are then dropped and a failure toast is shown.
     */
    void genAmmoTable(List<Ammo> ammo) {
        boolean success = true;

        for (Iterator<Ammo> iter = ammo.iterator(); success && iter.hasNext(); ) {
            Ammo am = iter.next();
            int defense = am.getDefense() ? 1 : 0;
            int hunting = am.getHunting() ? 1 : 0;
            ContentValues values = new ContentValues();

            values.put("type", am.getClassType());

            values.put("handload", am.isHandload() ? 1 : 0);
            values.put("manufacturer", am.getActualManufacturer());
            values.put("caliber", am.getCaliber());
            values.put("casing", am.getCasing());
            // primer is always stored empty here.
            values.put("primer", "");
            values.put("powder", am.getPowderType());
            values.put("powderAmount", am.getPowderWeight());
            values.put("weight", am.getWeight());
            values.put("velocity", am.getVelocity());
            values.put("length", am.getLength());
            values.put("bullet", am.getBullet());
            values.put("count", am.getCount());
            values.put("minThreshold", am.getMinThreshold());
            values.put("maxThreshold", am.getMaxThreshold());
            values.put("defense", defense);
            values.put("hunting", hunting);
            values.put("merchant", am.getMerchant());
            values.put("price", am.getPrice());
            values.put("rounds", am.getRounds());
            values.put("date", am.getDate());
            values.put("image", am.getImage());

            // Passing am as oldAmmo lets UpdateAmmo look up its type before writing.
            if (0 > UpdateAmmo(values, -1, am)) {
                success = false;
            }
        }

        if (success) {
            // FIXME: localize this
            Toast.makeText(mContext, "Ammo database created!", Toast.LENGTH_SHORT).show();
        } else {
            DeleteTable("AmmoType");
            DeleteTable();
            // FIXME: localize this
            Toast.makeText(mContext, "Ammo database NOT created!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads every row from the first onward and closes the cursor, so the caller cannot reuse it;
     * a null cursor gives an empty list.
     */
    public static List<Ammo> getAmmoList(Context c, Cursor cursor) {
        List<Ammo> ammoList = new ArrayList<>();

        if (cursor != null) {
            for (boolean cont = cursor.moveToFirst(); cont && !cursor.isAfterLast(); cont = cursor.moveToNext()) {
                ammoList.add(getAmmoData(c, cursor));
            }

            cursor.close();
        }

        return ammoList;
    }

    /**
     * Builds one object from the cursor's current row without moving the cursor; a null cursor
     * returns null.
     */
    public static Ammo getAmmoData(Context c, Cursor cursor) {
        Ammo data = null;

        if (cursor != null) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String casing = cursor.getString(cursor.getColumnIndex("casing"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            int defense = cursor.getInt(cursor.getColumnIndex("defense"));
            int hunting = cursor.getInt(cursor.getColumnIndex("hunting"));

            if (image == null) {
                image = "";
            }

            // A bare file name is looked up in the record's own image folder, falling back to the
            // shared image folder when it is not found there. A path that includes a directory is
            // kept as stored.
            if (!image.isEmpty()) {
                File ip = new File(image);
                if (ip.getParent() == null) {
                    ip = new File(getImageDir(c, id), image);

                    if (!ip.exists()) {
                        ip = new File(getImageDir(c), image);
                    }
                }

                image = ip.getPath();
            }

            if (casing == null) {
                casing = "";
            }

            boolean d = defense > 0;

            boolean h = hunting > 0;

            // Only "Cartridge" gives a Cartridge, which reads weight. Any other type value builds
            // a ShotShell, which reads length.
            if (type.equals("Cartridge")) {
                data = new Cartridge(cursor.getString(cursor.getColumnIndex("manufacturer")), cursor.getString(cursor.getColumnIndex("caliber")), cursor.getInt(cursor.getColumnIndex("weight")), cursor.getString(cursor.getColumnIndex("bullet")), cursor.getString(cursor.getColumnIndex("powder")), cursor.getFloat(cursor.getColumnIndex("powderAmount")), cursor.getInt(cursor.getColumnIndex("count")), cursor.getInt(cursor.getColumnIndex("minThreshold")), cursor.getInt(cursor.getColumnIndex("maxThreshold")), d, h, cursor.getString(cursor.getColumnIndex("merchant")), cursor.getFloat(cursor.getColumnIndex("price")), cursor.getInt(cursor.getColumnIndex("rounds")), cursor.getString(cursor.getColumnIndex("date")));
            } else {
                data = new ShotShell(cursor.getString(cursor.getColumnIndex("manufacturer")), cursor.getString(cursor.getColumnIndex("caliber")), cursor.getString(cursor.getColumnIndex("length")), cursor.getString(cursor.getColumnIndex("bullet")), cursor.getString(cursor.getColumnIndex("powder")), cursor.getFloat(cursor.getColumnIndex("powderAmount")), cursor.getInt(cursor.getColumnIndex("count")), cursor.getInt(cursor.getColumnIndex("minThreshold")), cursor.getInt(cursor.getColumnIndex("maxThreshold")), d, h, cursor.getString(cursor.getColumnIndex("merchant")), cursor.getFloat(cursor.getColumnIndex("price")), cursor.getInt(cursor.getColumnIndex("rounds")), cursor.getString(cursor.getColumnIndex("date")));
            }

            // Fields the constructors don't take are set afterwards, including velocity and
            // handload.
            data.setCasing(casing);
            data.setImage(image);
            data.setVelocity(cursor.getInt(cursor.getColumnIndex("velocity")));
            data.setHandload(cursor.getInt(cursor.getColumnIndex("handload")) != 0);
            data.setDbId(id);
        }

        return data;
    }

    /**
     * Groups inventory by type name. Each type's manufacturer becomes a comma list of those in
     * stock and its count becomes the sum of their counts. Inventory with no stored type gets a
     * new type row written, so tCur holds every stored type (a search narrows iCur alone). Closes
     * both cursors when both are non-null. Types with no inventory are left out of the result.
     */
    public static List<AmmoType> genAmmoTypeList(Context context, Cursor tCur, Cursor iCur) {
        List<AmmoType> types = new ArrayList<>();

        if (null == tCur || null == iCur) {
            return types;
        }

        List<AmmoType> typeList = AmmoTypeDatabase.getAmmoTypeList(tCur);
        List<Ammo> ammoList = getAmmoList(context, iCur);
        boolean update = false;

        // Manufacturer lists are rebuilt from stock, so each type's stored manufacturer is cleared
        // first.
        for (AmmoType t : typeList) {
            t.setManufacturer("");
        }

        for (Ammo a : ammoList) {
            AmmoType tt = null;
            AmmoType t;

            // The first type whose type text equals the ammo's is used.
            for (Iterator<AmmoType> iter = typeList.iterator(); null == tt && iter.hasNext(); ) {
                t = iter.next();
                if (t.getType(context).equals(a.getType(context))) {
                    tt = t;
                }
            }

            // No stored type exists, so one is created from this ammo with id -1. It is added to
            // typeList, so later ammo of the same type adds to it instead of creating another.
            if (null == tt) {
                if (a.getClassType().equals("Cartridge")) {
                    tt = new CartridgeType();
                } else if (a.getClassType().equals("ShotShell")) {
                    tt = new ShotShellType();
                }

                if (null != tt) {
                    tt.setCaliber(a.getCaliber());
                    tt.setCasing(a.getCasing());
                    tt.setBullet(a.getBullet());
                    tt.setWeight(a.getWeight());
                    tt.setLength(a.getLength());
                    tt.setManufacturer(a.getManufacturer());
                    tt.setCount(a.getCount());
                    tt.setMinThreshold(0);
                    tt.setDbId(-1);

                    typeList.add(tt);

                    update = true;
                }
            } else {
                // Appends the manufacturer unless the current list already holds this name. For
                // example, "Federal" plus "Hornady" gives "Federal, Hornady".
                if (!Pattern.compile(String.format("(^|, )%s(, |$)", Pattern.quote(a.getManufacturer()))).matcher(tt.getManufacturer()).find()) {
                    if (tt.getManufacturer().isEmpty()) {
                        tt.setManufacturer(a.getManufacturer());
                    } else {
                        tt.setManufacturer(String.format(Locale.US, "%s, %s", tt.getManufacturer(), a.getManufacturer()));
                    }
                }
                tt.setCount(tt.getCount() + a.getCount());
            }
            // Keeps each type once, in the order its first ammo appears.
            if (!types.contains(tt)) {
                types.add(tt);
            }
        }

        // Only types created above have a negative id; each is written through its own
        // AmmoTypeDatabase with id -1.
        if (update) {
            for (AmmoType tt : types) {
                if (0 > tt.getDbId()) {
                    ContentValues values = new ContentValues();

                    values.put("type", tt.getClassType());
                    values.put("caliber", tt.getCaliber());
                    values.put("casing", tt.getCasing());
                    values.put("bullet", tt.getBullet());
                    values.put("weight", tt.getWeight());
                    values.put("length", tt.getLength());
                    values.put("minThreshold", tt.getMinThreshold());
                    values.put("manufacturer", tt.getManufacturer());
                    values.put("count", tt.getCount());
                    values.put("defense", 0);
                    values.put("hunting", 0);
                    values.put("maxThreshold", 0);

                    AmmoTypeDatabase db = new AmmoTypeDatabase(context);

                    db.UpdateAmmoTypes(values, tt.getDbId());
                    db.close();
                }
            }
        }

        iCur.close();
        tCur.close();

        return types;
    }

    /**
     * A null sort order lets getSomeAmmo use mSortOrder.
     */
    protected Cursor getGunAmmo(Gun gun) {
        return getGunAmmo(gun, null);
    }

    /**
     * Collects the calibers a gun can fire, plus shell lengths for shotgun barrels, as bind values
     * and builds a matching where clause. The query runs through getSomeAmmo, so the search string
     * still applies. The number of placeholders in queryStr must equal the number of values added,
     * in the same order.
     */
    protected Cursor getGunAmmo(Gun gun, String sortOrder) {
        List<String> ammo = new ArrayList<>();
        String queryStr, action = gun.getAction(), caliber = gun.getCaliber();

        switch (gun.getClassType()) {
            // Shotgun example: 12ga with a 3" chamber gives 12ga, 3", 2.875", 2.75", 2.5", 2.25",
            // 2", 1.75", so the length list takes seven placeholders.
            case "Shotgun":
                ammo.add(caliber);
                addChamberSizes(ammo, gun.getChamberSize());
                queryStr = "caliber IN (?) AND length IN (" + placeholders(ammo.size() - 1) + ")";
                break;

            // Two barrels give (first barrel) OR (second barrel). A barrel whose caliber ends in
            // ga or Bore becomes a caliber plus a length list; any other becomes a caliber list.
            // Both barrels use the gun's one chamber size, and start marks where the second
            // barrel's values begin so only they are counted for its placeholders.
            case "Combination": {
                int start;

                if (caliber.endsWith("ga") || caliber.endsWith("Bore")) {
                    ammo.add(caliber);
                    addChamberSizes(ammo, gun.getChamberSize());
                    queryStr = "caliber IN (?) AND length IN (" + placeholders(ammo.size() - 1);
                } else {
                    addComboCalibers(ammo, caliber);
                    queryStr = "caliber IN (" + placeholders(ammo.size());
                }

                queryStr += ") OR (caliber IN (";

                String caliber2 = gun.getCaliber2();

                if (caliber2.endsWith("ga") || caliber2.endsWith("Bore")) {
                    ammo.add(caliber2);
                    start = ammo.size();
                    addChamberSizes(ammo, gun.getChamberSize());
                    queryStr += "?) AND length IN (" + placeholders(ammo.size() - start);
                } else {
                    start = ammo.size();
                    addComboCalibers(ammo, caliber2);
                    queryStr += placeholders(ammo.size() - start);
                }

                queryStr += "))";
                break;
            }

            default:
                // Non-revolvers also accept the paired rifle rounds and the .380 ACP/9mm Kurz
                // pair. .308 Win falls through to add 7.62 x 51mm NATO, but the NATO round alone
                // adds only itself.
                if (!action.equals("Cylinder")) {
                    switch (caliber) {
                        case ".308 Win":
                            ammo.add(caliber);
                            caliber = "7.62 x 51mm NATO";
                        case "7.62 x 51mm NATO":
                            ammo.add(caliber);
                            break;

                        case "5.56 x 45mm NATO":
                            ammo.add(caliber);
                            caliber = ".223 Rem";
                        case ".223 Rem":
                            ammo.add(caliber);
                            break;

                        case ".380 ACP":
                            ammo.add(caliber);
                            ammo.add("9mm Kurz");
                            break;

                        case "9mm Kurz":
                            ammo.add(caliber);
                            ammo.add(".380 ACP");
                            break;

                        default:
                            ammo.add(caliber);
                            break;
                    }
                } else if (caliber.equals(".410 Bore")) {
                    ammo.add(caliber);
                    ammo.add(".45 LC");
                } else {
                    addCalibers(ammo, caliber);
                }

                queryStr = "caliber IN (" + placeholders(ammo.size()) + ")";
                break;
        }

        return getSomeAmmo(queryStr, ammo.toArray(new String[ammo.size()]), sortOrder);
    }

    // Rifle calibers with their interchangeable rounds; anything else is handled as a pistol/revolver caliber.
    private static void addComboCalibers(List<String> ammo, String caliber) {
        switch (caliber) {
            case ".308 Win":
                ammo.add(caliber);
                caliber = "7.62 x 51mm NATO";
            case "7.62 x 51mm NATO":
                ammo.add(caliber);
                break;

            // 5.56 x 45mm NATO adds itself, then falls through to add .223 Rem; .223 Rem alone
            // adds only itself.
            case "5.56 x 45mm NATO":
                ammo.add(caliber);
                caliber = ".223 Rem";
            case ".223 Rem":
                ammo.add(caliber);
                break;

            default:
                addCalibers(ammo, caliber);
                break;
        }
    }

    // Adds the caliber followed by the weaker rounds the same chamber also accepts.
    private static void addCalibers(List<String> ammo, String caliber) {
        switch (caliber) {
            // 9mm Luger falls into the .380 ACP case, giving 9mm Luger, .380 ACP, 9mm Kurz.
            case "9mm Luger":
                ammo.add(caliber);
                caliber = ".380 ACP";
            case ".380 ACP":
                ammo.add(caliber);
                ammo.add("9mm Kurz");
                break;

            case "9mm Kurz":
                ammo.add(caliber);
                ammo.add(".380 ACP");
                break;

            // .357 Mag falls through twice, giving .357 Mag, .38 +P, .38 Special.
            case ".357 Mag":
                ammo.add(caliber);
                caliber = ".38 +P";
            case ".38 +P":
                ammo.add(caliber);
                caliber = ".38 Special";
            case ".38 Special":
                ammo.add(caliber);
                break;

            case "10mm Auto":
                ammo.add(caliber);
                caliber = ".40 S&W";
            case ".40 S&W":
                ammo.add(caliber);
                break;

            case ".44 Mag":
                ammo.add(caliber);
                caliber = ".44 Special";
            case ".44 Special":
                ammo.add(caliber);
                break;

            case ".454 Casull":
                ammo.add(caliber);
                caliber = ".45 LC";
            case ".45 LC":
                ammo.add(caliber);
                break;

            // .22 LR gives .22 LR, .22 Long, .22 Short.
            case ".22 LR":
                ammo.add(caliber);
                caliber = ".22 Long";
            case ".22 Long":
                ammo.add(caliber);
                caliber = ".22 Short";
            case ".22 Short":
                ammo.add(caliber);
                break;

            default:
                ammo.add(caliber);
                break;
        }
    }

    // Adds the chamber length followed by the shorter shell lengths accepted for it; an empty size means 2.75".
    private static void addChamberSizes(List<String> ammo, String chamberSize) {
        if (chamberSize.isEmpty()) {
            chamberSize = "2.75\"";
        }

        // Each case adds the current size, sets the next shorter one and falls through. The
        // default adds whatever size is left, so an unlisted size adds only itself and each listed
        // chain ends with 1.75".
        switch (chamberSize) {
            case "3.5\"":
                ammo.add(chamberSize);
                chamberSize = "3\"";
            case "3\"":
                ammo.add(chamberSize);
                chamberSize = "2.875\"";
            case "2.875\"":
                ammo.add(chamberSize);
                chamberSize = "2.75\"";
            case "2.75\"":
                ammo.add(chamberSize);
                chamberSize = "2.5\"";
            // 2.5625" shares the 2.5" branch: it adds itself, then continues down from 2.25".
            case "2.5625\"":
            case "2.5\"":
                ammo.add(chamberSize);
                chamberSize = "2.25\"";
            case "2.25\"":
                ammo.add(chamberSize);
                chamberSize = "2\"";
            case "2\"":
                ammo.add(chamberSize);
                chamberSize = "1.75\"";
            default:
                ammo.add(chamberSize);
                break;
        }
    }

    // "?, ?, ..." with one placeholder per argument.
    private static String placeholders(int count) {
        // For 3 this gives "?, ?, ?"; 0 gives an empty string.
        return TextUtils.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Sorts in place and returns the same list. Each sort is stable, so the last sort is the main
     * key and the earlier ones break ties. "manufacturer" sorts by manufacturer, then
     * Ammo.compareTo, then type. "bullet" sorts by projectile, then compareTo, then type, then
     * manufacturer. Any other value sorts like "caliber": compareTo, then type, then manufacturer.
     */
    public static List<Ammo> sortList(final Context context, List<Ammo> ammoList) {
        // Switches on the static mSortOrder, so it follows a key set through any instance.
        switch (mSortOrder) {
            case "manufacturer":
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }
                });
                ammoList.sort(Ammo::compareTo);
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }
                });
                break;

            case "bullet":
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }
                });
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }
                });
                ammoList.sort(Ammo::compareTo);
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getProjectile(context).compareToIgnoreCase(ammo2.getProjectile(context));
                    }
                });
                break;

            default:
            case "caliber":
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getManufacturer().compareToIgnoreCase(ammo2.getManufacturer());
                    }
                });
                Collections.sort(ammoList, new Comparator<Ammo>() {
                    @Override
                    public int compare(Ammo ammo1, Ammo ammo2) {
                        return ammo1.getType(context).compareToIgnoreCase(ammo2.getType(context));
                    }
                });
                ammoList.sort(Ammo::compareTo);

                break;
        }

        return ammoList;
    }

    @Override
    String getSearchStr() {
        return mSearchStr;
    }

    String getSortOrder() {
        return mSortOrder;
    }

    @Override
    void setSearchStr(String str) {
        mSearchStr = str;
    }

    @Override
    String setSortOrder(String str) {
        // A null argument keeps the current order; the return value is the order now in effect.
        if (str != null) {
            mSortOrder = str;
        }

        return mSortOrder;
    }
}
