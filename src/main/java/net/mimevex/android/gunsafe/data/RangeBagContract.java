package net.mimevex.android.gunsafe.data;

import android.provider.BaseColumns;

/** Defines table and column names for the range bag database.
 */
public class RangeBagContract {

    /**
     * These values are the column names stored on disk. Changing one alters new create statements
     * but not existing databases, whose columns keep their old names.
     */
    public static final class RangeBagEntry implements BaseColumns {

        //以下是表格名字和字段的定义

        /** Name of database table */
        public static final String TABLE_NAME = "RangeBag";

        // field for firearm list
        public static final String COLUMN_GUN_LIST = "firearms";

        // field for list of rounds fired
        public static final String COLUMN_ROUNDS_FIRED_LIST = "rounds";

        // field for ammo list
        public static final String COLUMN_AMMO_LIST = "ammo";

        // Definition of the list of ammocount field
        public static final String COLUMN_AMMO_COUNT_LIST = "counts";

        // field for location
        public static final String COLUMN_RANGE_NAME = "range";

        // field for date/time range activity happened
        public static final String COLUMN_DATE = "date";

        // field to determine if this activity is complete or not
        public static final String COLUMN_FINAL = "final";
    }

}
