/*
 * Wraps the AmmoManufacturers table, passing each read, update, delete, table drop and bulk fill
 * to the DatabaseCustom helpers with that table name. A read with no sort order falls back to a
 * stored order, which setSortOrder can replace.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

class AmmoManufacturerDatabase extends DatabaseCustom {
    private static final String tableName = "AmmoManufacturers";
    private Context mContext;
    /**
     * Static, so a value set through one instance is seen by every instance.
     */
    private static String mSearchStr;
    /**
     * Static and shared by all instances, so a sort order set on one instance changes reads
     * through any other; it starts as "name".
     */
    private static String mSortOrder = "name";

    public AmmoManufacturerDatabase(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    Cursor getCustom(String selection, String[] selectionArgs, String sortOrder) {
        if (sortOrder == null) {
            sortOrder = mSortOrder;
        }

        return super.getSomeRecords(tableName, selection, selectionArgs, sortOrder);
    }

    @Override
    boolean UpdateCustom(ContentValues caseItem, long rowID) {
        return super.UpdateRecord(tableName, caseItem, rowID);
    }
    
    @Override
    boolean deleteCustom(long rowID) {
        return super.DeleteRecord(tableName, rowID);
    }
    
    void DeleteTable() {
        super.DeleteTable(tableName);
    }
    
    boolean genTable(List<ContentValues> listToPopulate) {
        return super.genTable(tableName, listToPopulate);
    }
    
    void setSearchStr(String searchStr) {
        mSearchStr = searchStr;
    }
    
    /**
     * A null argument leaves the order as it is, so passing null only reads the current order
     * back.
     */
    String setSortOrder(String sortOrder) {
        if (sortOrder != null) {
            mSortOrder = sortOrder;
        }
        
        return mSortOrder;
    }
}
