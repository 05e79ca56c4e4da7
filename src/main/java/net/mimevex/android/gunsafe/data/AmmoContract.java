/*
 * Holds the table name and column-name constants for the Ammo table, so schema and query code
 * share one spelling. AmmoEntry implements BaseColumns, which adds the _ID and _COUNT names to the
 * columns listed here.
 */
package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

public class AmmoContract {

    /* Inner class that defines the table contents */
    public static final class AmmoEntry implements BaseColumns {

        public static final String TABLE_NAME = "Ammo";

        // columns in the database
        public static final String COLUMN_CALIBER = "caliber";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_MANUFACTURER = "manufacturer";
        public static final String COLUMN_BULLET = "bullet";
        public static final String COLUMN_HANDLOAD = "handload";
        public static final String COLUMN_POWDER = "powder";
        /**
         * The stored names "powderAmount", "minThreshold" and "maxThreshold" are camel-cased, so
         * use the constants rather than names typed by hand in SQL.
         */
        public static final String COLUMN_POWDER_AMOUNT = "powderAmount";
        public static final String COLUMN_PRIMER = "primer";
        public static final String COLUMN_WEIGHT = "weight";
        public static final String COLUMN_VELOCITY = "velocity";
        public static final String COLUMN_LENGTH = "length";
        public static final String COLUMN_CASING = "casing";
        /**
         * This "count" column is separate from BaseColumns._COUNT, which is spelled "_count". Use
         * COLUMN_COUNT to reach this table column.
         */
        public static final String COLUMN_COUNT = "count";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_PRICE = "price";
        public static final String COLUMN_MERCHANT = "merchant";
        public static final String COLUMN_MIN_THRESHOLD = "minThreshold";
        public static final String COLUMN_MAX_THRESHOLD = "maxThreshold";
        public static final String COLUMN_HUNTING = "hunting";
        public static final String COLUMN_DEFENSE = "defense";
        public static final String COLUMN_ROUNDS = "rounds";

    }

}
