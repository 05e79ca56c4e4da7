/*
 * Binds the generic record operations of DatabaseCustom to the "Manufacturers" table. Each method
 * passes tableName to the matching superclass call. The sort order is static, defaults to "name"
 * and is shared by every instance.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

class ManufacturerDatabase extends DatabaseCustom {
    private Context mContext;
    private static String mSearchStr;            // current search string
    private static String mSortOrder = "name";

    private static final String tableName = "Manufacturers";

    public ManufacturerDatabase(Context context) {
        super(context);
        mContext = context;
    }

    Cursor getCustom(String selectStr, String[] selectionArgs, String sortOrderOverride) {
        // A null override falls back to the stored sort order.
        return super.getSomeRecords(tableName, selectStr, selectionArgs, (sortOrderOverride == null ? mSortOrder : sortOrderOverride));
    }

    boolean UpdateCustom(ContentValues args, long rowID) {
        return super.UpdateRecord(tableName, args, rowID);
    }

    boolean deleteCustom(long rowID) {
        return super.DeleteRecord(tableName, rowID);
    }

    void DeleteTable() {
        super.DeleteTable(tableName);
    }

    boolean genTable(List<ContentValues> listCV) {
        return super.genTable(tableName, listCV);
    }

    void setSearchStr(String str) {
        mSearchStr = str;
    }

    /**
     * A null argument leaves the order unchanged. The current value is returned either way, and
     * because the field is static, the change applies to every instance.
     */
    String setSortOrder(String str) {
        if (str != null) mSortOrder = str;
        return mSortOrder;
    }
}
