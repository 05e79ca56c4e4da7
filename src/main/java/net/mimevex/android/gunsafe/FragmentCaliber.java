/*
 * Page that lists the user's custom calibers and lets them be edited or deleted. Building the view
 * merges the built-in handgun, rifle and shotgun arrays into one list, loads the stored custom
 * calibers, and deletes any whose name is now built-in. The rest are sorted with
 * ImageUtil.compareCalibers and handed to the adapter. It also gathers every caliber used by a gun
 * or ammo record so the adapter can mark custom entries in use. The caliber database is opened in
 * onCreateView and closed in onDestroyView, so onClick and onDelete rely on a live view.
 */
package net.mimevex.android.gunsafe;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FragmentCaliber extends FragmentCustom implements Comparator<String>, CustomAdapter.OnClickHandler {

    /**
     * Sorted custom caliber names on display; holds what swapList returns and is rebuilt after a
     * delete.
     */
    private List<String> mListCalibers;
    /**
     * Opened for each view in onCreateView and closed in onDestroyView.
     */
    private CaliberDatabase mCaliberDB;
    private RecyclerView mRecyclerView;
    private CustomAdapter mAdapter;

    public FragmentCaliber() {
        // Required empty public constructor
    }

    public static FragmentCaliber newInstance() {
        return new FragmentCaliber();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is filled in by FragmentCustom.onCreate, so the super call must come first.
        mAdapter = new CustomAdapter(mContext, this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_caliber, container, false);

        // Remove any custom calibers that are now built-in
        List<Long> lstToDelete = new ArrayList<>();
        List<String> lstFullCalibers = new ArrayList<>();

        List<String> lstShotgun = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shotgun_caliber_array)));
        List<String> lstHandgun = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.handgun_caliber_array)));
        List<String> lstRifle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.rifle_caliber_array)));
        // Make a list of the built-in calibers
        lstFullCalibers.addAll(lstHandgun);
        // Handgun names go in first, then only rifle and shotgun names not already present, so a
        // caliber in two arrays appears once.
        for (String rifle : lstRifle) {
            if (!lstFullCalibers.contains(rifle)) {
                lstFullCalibers.add(rifle);
            }
        }
        for (String shotgun : lstShotgun) {
            if (!lstFullCalibers.contains(shotgun)) {
                lstFullCalibers.add(shotgun);
            }
        }

        // Fetch the custom calibers (if any). Eliminate any custom calibers that are now built-in.
        mCaliberDB = new CaliberDatabase(mContext);
        // Only custom names that are not built-in are shown.
        mListCalibers = new ArrayList<>();
        Cursor cursor = mCaliberDB.getAllCustom(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String caliber = cursor.getString(cursor.getColumnIndex("name"));
                if (!lstFullCalibers.contains(caliber)) {
                    mListCalibers.add(caliber);
                }
                else {
                    // The ids are collected now and deleted only after the cursor is closed, so
                    // rows don't change while being read.
                    lstToDelete.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
            cursor.close();
        }
        // Delete any custom calibers that are now built-in
        for (Long rowId : lstToDelete) {
            mCaliberDB.deleteCustom(rowId);
        }

        // Order the list of custom calibers
        mListCalibers.sort(this::compare);
        // The sort uses this::compare, the same ImageUtil.compareCalibers order applied after a
        // delete.
        mListCalibers = mAdapter.swapList(mListCalibers);

        // Make a list of all the calibers that are in use
        GunDatabase gundb = new GunDatabase(mContext);
        // Distinct caliber names across all gun and ammo records; a name found in both is added
        // once.
        List<String> lstChkCalibers = new ArrayList<>();
        cursor = gundb.getEveryGun(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String caliber = cursor.getString(cursor.getColumnIndex("caliber"));
                if (!lstChkCalibers.contains(caliber)) {
                    lstChkCalibers.add(caliber);
                }
            }
            cursor.close();
        }
        gundb.close();
        // Also include calibers that are in use in any ammo records
        AmmoDatabase ammodb = new AmmoDatabase(mContext);
        cursor = ammodb.getAllAmmo(null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String caliber = cursor.getString(cursor.getColumnIndex("caliber"));
                if (!lstChkCalibers.contains(caliber)) {
                    lstChkCalibers.add(caliber);
                }
            }
            cursor.close();
        }
        ammodb.close();
        // Give the list to mAdapter so that it can set/clear 'in use' chkBox for custom caliber records
        mAdapter.setChkList(lstChkCalibers);

        // Find the recycler view, create and set a layout manager
        mRecyclerView = v.findViewById(R.id.frag_caliber_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Use the default item animator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the database lifetime begun in onCreateView.
        mCaliberDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing until onCreateView has made the recycler view and attached the adapter; the
     * in-use list is handed over before the names.
     */
    @Override
    void swapDataSet(List<String> lstData, List<String> lstChkData) {
        RecyclerView rcv = mRecyclerView;
        if (rcv != null && rcv.getAdapter() != null) {
            ((CustomAdapter) rcv.getAdapter()).setChkList(lstChkData);
            ((CustomAdapter) rcv.getAdapter()).swapList(lstData);
        }
    }

    @Override
    public void onClick(String name) {
        if (name != null) {
            // Quotes in the name are doubled to keep the SQL literal intact
            String filter = String.format("%s='%s'", "name", name.replace("'", "''"));
            Cursor cursor = mCaliberDB.getCustom(filter, null, null);
            if (cursor != null) {
                // Only the first matching row is used; a name missing from the custom table opens
                // no dialog.
                if (cursor.moveToNext()) {
                    boolean isHandgun = (cursor.getInt(cursor.getColumnIndex("handgun")) != 0);
                    boolean isRifle = (cursor.getInt(cursor.getColumnIndex("rifle")) != 0);
                    String title = getString(R.string.prompt_custom_caliber);
                    // The host activity shows the dialog, reached through FragmentCustom.
                    showEditNameDialog(title, name, isHandgun, isRifle);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onDelete(String name) {
        // Quotes in the name are doubled to keep the SQL literal intact
        String filter = String.format("%s='%s'", "name", String.valueOf(name).replace("'", "''"));
        // String.valueOf in the filter turns a null name into the text "null" rather than
        // throwing.
        Cursor cursor = mCaliberDB.getCustom(filter, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                // The list is reloaded only when the delete succeeds; otherwise the display is
                // left as is.
                if (mCaliberDB.deleteCustom(rowId)) {
                    Cursor allCursor = mCaliberDB.getAllCustom(null);
                    // Rebuilt from every stored custom row and resorted, not by removing one name
                    // from the old list.
                    mListCalibers = new ArrayList<>();
                    if (allCursor != null) {
                        while (allCursor.moveToNext()) {
                            mListCalibers.add(allCursor.getString(allCursor.getColumnIndex("name")));
                        }
                        allCursor.close();
                    }

                    // Order the list of custom calibers
                    mListCalibers.sort(this::compare);

                    RecyclerView rcv = mRecyclerView;
                    if (rcv != null && rcv.getAdapter() != null) {
                        ((CustomAdapter) rcv.getAdapter()).swapList(mListCalibers);
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public int compare(String o1, String o2) {
        // One ordering shared by both sort calls.
        return ImageUtil.compareCalibers(o1, o2);
    }
}
