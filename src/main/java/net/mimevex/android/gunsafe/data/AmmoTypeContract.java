/*
 * Defines the AmmoType table name and its column names, and AmmoTypeEntry gets _ID and _COUNT from
 * BaseColumns. Each column shared with the Ammo contract uses the same string, such as
 * "minThreshold". Handload, powder, primer, velocity, price and the other Ammo-only columns have
 * no counterpart here.
 */
package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

/**
 * This is a collection of this person's ammo types
 */
public class AmmoTypeContract {

    /* Inner class that defines the table contents */
    public static final class AmmoTypeEntry implements BaseColumns {

        public static final String TABLE_NAME = "AmmoType";

        // columns in the database
        public static final String COLUMN_CALIBER = "caliber";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_MANUFACTURER = "manufacturer";
        public static final String COLUMN_BULLET = "bullet";
        public static final String COLUMN_WEIGHT = "weight";
        public static final String COLUMN_LENGTH = "length";
        public static final String COLUMN_CASING = "casing";
        public static final String COLUMN_COUNT = "count";
        public static final String COLUMN_MIN_THRESHOLD = "minThreshold";
        public static final String COLUMN_MAX_THRESHOLD = "maxThreshold";
        public static final String COLUMN_HUNTING = "hunting";
        public static final String COLUMN_DEFENSE = "defense";

    }

}
