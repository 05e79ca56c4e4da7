package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

/**
 * This is a collection of all common and not-so-common calibers
 */
public class CaliberContract {

    /* Inner class that defines the table contents */
    public static final class CaliberEntry implements BaseColumns {

        /**
         * CustomDbHelper creates this table from these names.
         */
        public static final String TABLE_NAME = "Calibers";

        // columns in the database
        public static final String COLUMN_NAME = "name";
        /**
         * CustomDbHelper makes these three INTEGER NOT NULL, so every row must give all three.
         */
        public static final String COLUMN_HANDGUN = "handgun";
        public static final String COLUMN_RIFLE = "rifle";
        public static final String COLUMN_SHOTGUN = "shotgun";

    }

}
