/*
 * Names the Firearms table and its columns for the code that reads and writes firearm records.
 * GunlistEntry implements BaseColumns, so rows also have the _ID name, and each column is reached
 * through a COLUMN_ constant rather than a literal.
 */
package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

public class GunContract {

    /* Inner class that defines the table contents */
    public static final class GunlistEntry implements BaseColumns {

        /**
         * The table is called "Firearms", although the entry class is GunlistEntry.
         */
        public static final String TABLE_NAME = "Firearms";

        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_MANUFACTURER = "manufacturer";
        public static final String COLUMN_MODEL = "model";
        public static final String COLUMN_SERIAL_NUM = "serialNum";
        public static final String COLUMN_MAG_CAPACITY = "magCapacity";
        /**
         * There are two magazine-count columns, "magCount" and "magCountTxt". Which one a query
         * reads depends on the constant it names.
         */
        public static final String COLUMN_MAG_COUNT = "magCount";
        public static final String COLUMN_MAG_COUNT_TXT = "magCountTxt";
        public static final String COLUMN_WEIGHT = "weight";
        public static final String COLUMN_HEIGHT = "height";
        public static final String COLUMN_WIDTH = "width";
        public static final String COLUMN_CALIBER = "caliber";
        /**
         * Several stored names differ from their constants: COLUMN_CHAMBER_SIZE is "chamber",
         * COLUMN_BARREL_RIFLING is "twistRate", COLUMN_ACTION is "gunAction" and COLUMN_TRIGGER is
         * "gunTrigger". A literal built from the constant's name would miss the column.
         */
        public static final String COLUMN_CHAMBER_SIZE = "chamber";
        public static final String COLUMN_BARREL_LEN = "barrelLength";
        public static final String COLUMN_BARREL_RIFLING = "twistRate";
        public static final String COLUMN_ACTION = "gunAction";
        public static final String COLUMN_FINISH = "finish";
        public static final String COLUMN_TRIGGER = "gunTrigger";
        public static final String COLUMN_CONFIG = "config";
        public static final String COLUMN_CHOKE = "choke";
        public static final String COLUMN_BARREL = "barrel";
        public static final String COLUMN_EXTRA_INFO = "extraInfo";
        public static final String COLUMN_PURCHASE_DATE = "purchaseDate";
        public static final String COLUMN_MANUFACTURE_DATE = "manufactureDate";
        public static final String COLUMN_PURCHASE_PRICE = "purchasePrice";
        public static final String COLUMN_LAST_CLEANED = "lastCleaned";
        public static final String COLUMN_LAST_FIRED = "lastFired";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_OPTICS_COST = "opticsCost";
        public static final String COLUMN_OPTION_INFO = "optionInfo";

        /**
         * A second set of caliber, chamber, choke and twist-rate columns follows, each with a
         * trailing 2, beside the comboType column.
         */
        public static final String COLUMN_COMBO_TYPE = "comboType";
        public static final String COLUMN_BARREL_RIFLING2 = "twistRate2";
        public static final String COLUMN_CALIBER2 = "caliber2";
        public static final String COLUMN_CHAMBER_SIZE2 = "chamber2";
        public static final String COLUMN_CHOKE2 = "choke2";
        public static final String COLUMN_IMAGE_URI = "imageUri";
        public static final String COLUMN_ROUNDS_FIRED = "roundsFired";
        public static final String COLUMN_WISHLIST = "wishlist";
        public static final String COLUMN_OVERALL_LENGTH = "overallLength";

    }

}
