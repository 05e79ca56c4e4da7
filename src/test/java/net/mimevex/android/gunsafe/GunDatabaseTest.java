/*
 * Robolectric tests of GunDatabase without any screen: a gun inserted with UpdateGun is read back
 * through getGunList, a search holding square brackets and braces matches only the literal text,
 * and genGunTable rebuilds the table from Gun objects. gunValues builds a complete new-gun row and
 * is reused by the other test classes whenever they seed guns.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GunDatabaseTest {

    /** Every Firearms column, text ones empty and numbers 0, as GunEditActivity writes a new gun. */
    static ContentValues gunValues(String type, String manufacturer, String model, String caliber) {
        // Text columns get empty strings and number columns 0, then the four identifying columns
        // are set last; callers may put further columns afterwards, as the serial number test
        // does.
        ContentValues values = new ContentValues();
        for (String column : new String[]{"gunAction", "gunTrigger", "chamber", "barrel", "config",
                "barrelLength", "magCapacity", "finish", "serialNum", "purchaseDate", "extraInfo",
                "optionInfo", "image", "choke", "lastFired", "lastCleaned", "imageUri", "twistRate",
                "caliber2", "chamber2", "choke2", "twistRate2", "magCountTxt", "manufactureDate"})
            values.put(column, "");
        for (String column : new String[]{"weight", "height", "width", "overallLength", "wishlist",
                "roundsFired", "purchasePrice", "opticsCost", "magCount", "comboType"})
            values.put(column, 0);
        values.put("type", type);
        values.put("manufacturer", manufacturer);
        values.put("model", model);
        values.put("caliber", caliber);
        return values;
    }

    @Test
    public void gunWrittenByGunDatabaseIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        GunDatabase db = new GunDatabase(context);
        ContentValues values = gunValues("Handgun", "Glock", "19", "9mm");
        values.put("serialNum", "ABC123");
        // -1 inserts; the returned id must equal the Gun's getDbId.
        long id = db.UpdateGun(values, -1);

        List<Gun> guns = GunDatabase.getGunList(context, db.getEveryGun(null));
        assertEquals(1, guns.size());
        Gun read = guns.get(0);
        assertEquals(id, read.getDbId());
        assertEquals("Handgun", read.getClassType());
        assertEquals("Glock", read.getManufacturer());
        assertEquals("19", read.getModel());
        assertEquals("9mm", read.getCaliber());
        assertEquals("ABC123", read.getSerialNum());
    }

    /** Square brackets and braces in a search are taken as plain characters. */
    @Test
    public void searchWithBracketsMatchesPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        GunDatabase db = new GunDatabase(context);
        db.UpdateGun(gunValues("Rifle", "Acme", "M[1]{2}", ".308 Win"), -1);
        db.UpdateGun(gunValues("Rifle", "Acme", "M2", ".308 Win"), -1);
        // Only "M[1]{2}" and "M2" are stored, so each pattern must match exactly one gun; a
        // bracket read as a character class would give zero or two matches.
        db.setSearchStr("*M[1]{2*");
        assertEquals(1, GunDatabase.getGunList(context, db.getGuns(null)).size());
        // An unclosed bracket must also match literally.
        db.setSearchStr("*M[1*");
        assertEquals(1, GunDatabase.getGunList(context, db.getGuns(null)).size());
        db.setSearchStr(null);
        db.close();
    }

    /** A regenerated table keeps a numeric magazine count and reads a Combination back. */
    @Test
    public void genGunTableKeepsMagazineCountAndCombination() {
        Context context = RuntimeEnvironment.getApplication();
        GunDatabase db = new GunDatabase(context);
        Gun glock = new Handgun("Glock", "19", "9mm", "Striker", "Semi-Auto", "Black", "ABC123", "",
                "", "", "", "");
        // The count is set as a number and must read back both as the number 3 and as the text
        // "3".
        glock.setMagCount(3);
        Combination combo = new Combination("Savage", "24", ".22 LR", "12ga", "", "", "Blue", 0, 0f,
                0f, 0f, "", "", "", "", "", "", "");
        // A combination with a smooth-bore barrel added reads back with a type built from both
        // calibers, ".22 LR/12ga Combination Pistol".
        combo.addSmoothBoreBarrel("12ga", "3", "Full", "");
        db.genGunTable(new java.util.ArrayList<>(List.of(glock, combo)));

        // _id order puts the handgun, inserted first, at index 0.
        List<Gun> guns = GunDatabase.getGunList(context, db.getEveryGun("_id"));
        assertEquals(2, guns.size());
        assertEquals(3, guns.get(0).getMagCount());
        assertEquals("3", guns.get(0).getMagCountTxt());
        assertEquals(".22 LR/12ga Combination Pistol", guns.get(1).getType());
        db.close();
    }
}
