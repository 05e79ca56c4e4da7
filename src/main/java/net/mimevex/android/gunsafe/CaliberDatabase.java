/*
 * Thin wrapper over DatabaseCustom for the Calibers table: each query, update, delete, table wipe
 * and bulk generation passes the fixed table name to the inherited helper and returns its result.
 * A null sortOrder in getCustom falls back to a static order, default name, which setSortOrder
 * changes for every instance at once and leaves as is when given null.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.List;

class CaliberDatabase extends DatabaseCustom {
    private static final String tableName = "Calibers";
    /**
     * Static, so it is shared by all CaliberDatabase objects.
     */
    private static String mSortOrder = "name";
    private static String mSearchStr;
    private Context mContext;

    // Constructor
    public CaliberDatabase(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    Cursor getCustom(@Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String tempSort = "";
        if (sortOrder == null) {
            tempSort = mSortOrder;
        } else {
            tempSort = sortOrder;
        }
        return super.getSomeRecords(tableName, selection, selectionArgs, tempSort);
    }

    @Override
    boolean UpdateCustom(ContentValues values, long ID) {
        return super.UpdateRecord(tableName, values, ID);
    }

    @Override
    boolean deleteCustom(long ID) {
        return super.DeleteRecord(tableName, ID);
    }

    void DeleteTable() {
        super.DeleteTable(tableName);
    }

    boolean genTable(List<ContentValues> list) {
        return super.genTable(tableName, list);
    }

    void setSearchStr(String searchStr) {
        mSearchStr = searchStr;
    }

    String setSortOrder(String sortOrder) {
        if (sortOrder != null) {
            mSortOrder = sortOrder;
        }

        return mSortOrder;
    }
}
