package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

/**
 * Gun and ammo manufacturers are kept in separate tables that both have a "name" column, and
 * CustomDbHelper creates both.
 */
public class ManufacturerContract {

    /* Inner class that defines the table contents */
    public static final class AmmoManufacturerEntry implements BaseColumns {

        public static final String TABLE_NAME = "AmmoManufacturers";

        // columns in the database
        public static final String COLUMN_NAME = "name";

    }

    public static final class ManufacturerEntry implements BaseColumns {

        public static final String TABLE_NAME = "Manufacturers";

        // columns in the database
        public static final String COLUMN_NAME = "name";

    }

}
