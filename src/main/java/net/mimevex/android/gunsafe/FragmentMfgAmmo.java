package net.mimevex.android.gunsafe;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the user's custom ammo manufacturers. Entries that duplicate a built-in manufacturer name
 * are deleted from the custom table as the list is built.
 */
public class FragmentMfgAmmo extends FragmentCustom implements CustomAdapter.OnClickHandler {

    public static FragmentMfgAmmo newInstance() {
        return new FragmentMfgAmmo();
    }

    private AmmoManufacturerDatabase mMfgDB;
    private CustomAdapter mAdapter;
    private List<String> mListAmmoMfg;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new CustomAdapter(mContext, this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mfg_ammo, container, false);

        // Duplicate ids are collected here and deleted only after the cursor is closed.
        List<Long> refList = new ArrayList<Long>();

        // Need the DB to get the list of ammo manufacturers
        mMfgDB = new AmmoManufacturerDatabase(mContext);
        // Need a list of the pre-loaded ammo manufacturers
        List<String> ammoMfgList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.manufacturer_ammo_array)));
        // This list will track the custom manufacturers
        mListAmmoMfg = new ArrayList<String>();

        // Build the list of custom manufactures, might need to prune
        // anything in the DB that matches the static list
        Cursor cursor = mMfgDB.getAllCustom(null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String manufacturer = cursor.getString(cursor.getColumnIndex("name"));
                // contains() is an exact, case-sensitive match, so a custom name differing from a
                // built-in one only in case is kept.
                if (!ammoMfgList.contains(manufacturer)) {
                    // Add the custom manufacturer to the mfg list
                    mListAmmoMfg.add(manufacturer);
                } else {
                    // Clean up the database if the manufacturer matches anything in the static list
                    Long refID = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Can't do anything to the db here because we're already using the cursor
                    // Add the reference ID to the list of duplicates
                    refList.add(refID);
                }
            }
            cursor.close();
        }
        // Now clean up any custom manufactures that matched the static list
        for (Long refID : refList) {
            mMfgDB.deleteCustom(refID);
        }
        // Make sure the list is sorted
        mListAmmoMfg.sort((s1, s2) -> s1.compareToIgnoreCase(s2));
        // And fill the adapter with a sorted list
        mListAmmoMfg = mAdapter.swapList(mListAmmoMfg);

        // What's the point of browsing if there's no ammo in the database for the manufacturer?
        List<String> chkList = new ArrayList<String>();
        // Need the ammo database to get the list of ammo types
        AmmoDatabase ammoDB = new AmmoDatabase(mContext);
        cursor = ammoDB.getAllAmmo(null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String manufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
                // Build a list of the manufacturers that have ammo entries.
                if (!chkList.contains(manufacturer)) {
                    chkList.add(manufacturer);
                }
            }
            cursor.close();
        }
        // The ammo database is needed only for this scan. mMfgDB stays open for onClick and
        // onDelete until onDestroyView.
        ammoDB.close();
        mAdapter.setChkList(chkList);

        // Setup recycler view
        mRecyclerView = rootView.findViewById(R.id.frag_mfg_ammo_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMfgDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    void swapDataSet(List<String> dataSet, List<String> chkList) {
        // Is the recycler view set?
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            // Set the list for the adapter to draw
            ((CustomAdapter) mRecyclerView.getAdapter()).setChkList(chkList);
            // Swap the data set
            ((CustomAdapter) mRecyclerView.getAdapter()).swapList(dataSet);
        }
    }

    //
    // OnClickHandler methods
    //
    @Override
    public void onClick(String itemName) {
        if (itemName != null) {
            // Search for the item by name exactly, quotes escaped for SQL
            String sel = String.format("%s='%s'", "name", itemName.replace("'", "''"));
            Cursor cursor = mMfgDB.getCustom(sel, null, null);
            if (null != cursor) {
                // Set if the search returned something
                if (cursor.moveToNext()) {
                    // i18n, eliminate these string constants
                    String prompt = String.format(Locale.US, "%s %s", getString(R.string.prompt_ammo), getString(R.string.prompt_custom_manufacturer));
                    showEditNameDialog(prompt, itemName, false, false);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onDelete(String itemName) {
        // Search for the item by name exactly, quotes escaped for SQL
        String sel = String.format("%s='%s'", "name", itemName == null ? null : itemName.replace("'", "''"));
        Cursor cursor = mMfgDB.getCustom(sel, null, null);
        if (null != cursor) {
            // Set if the search returned something
            if (cursor.moveToNext()) {
                long refID = cursor.getLong(cursor.getColumnIndex("_id"));
                // Try to delete the manufacturer from the DB
                if (mMfgDB.deleteCustom(refID)) {
                    // If delete was success repopulate the list.
                    Cursor allCursor = mMfgDB.getAllCustom(null);
                    mListAmmoMfg = new ArrayList<String>();
                    if (null != allCursor) {
                        while (allCursor.moveToNext()) {
                            mListAmmoMfg.add(allCursor.getString(allCursor.getColumnIndex("name")));
                        }
                        allCursor.close();
                    }
                    // Now get the recycler view to redraw the list
                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                        ((CustomAdapter) mRecyclerView.getAdapter()).swapList(mListAmmoMfg);
                    }
                }
            }
            // Close the cursor to release its resources
            cursor.close();
        }
    }
}
