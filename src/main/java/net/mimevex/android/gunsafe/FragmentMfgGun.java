/*
 * Lists the user's own gun manufacturer names, meaning those that are not in the built-in resource
 * array, and marks which names are used by stored guns. onCreateView reads the custom manufacturer
 * table, deletes rows that repeat a built-in name, sorts the rest and hands them to the adapter.
 * It then scans every gun for its manufacturer to build the adapter's check list. The adapter
 * reports taps through onClick and onDelete, and both query mMfgDB. That database is created in
 * onCreateView and closed in onDestroyView, so these callbacks depend on the view being alive.
 */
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

public class FragmentMfgGun extends FragmentCustom
		implements CustomAdapter.OnClickHandler {
	
	private RecyclerView			mRecyclerView;
	private CustomAdapter			mAdapter;
	private ManufacturerDatabase	mMfgDB;

	private List<String>			mListGunMfg;
	
	static public FragmentMfgGun newInstance() {
		return new FragmentMfgGun();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built before any view exists and starts with a null list; onCreateView
		// fills it later.
		mAdapter = new CustomAdapter(mContext, this, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mfg_gun, container, false);
		// Row ids are only collected while the cursor is read and are deleted after it is closed,
		// so no rows are removed mid-iteration.
		List<Long> lstToDelete = new ArrayList<>();
		// A new database object is made for each view and closed again in onDestroyView.
		mMfgDB = new ManufacturerDatabase(mContext);

		List<String> defaultList = new ArrayList<>(
				Arrays.asList(getResources().getStringArray(R.array.manufacturer_gun_array)));

		mListGunMfg = new ArrayList<>();
		Cursor cursor = mMfgDB.getAllCustom(null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// A custom row whose name exactly matches a built-in entry is treated as redundant
				// and its _id is queued for deletion. contains is case-sensitive, so a row that
				// differs only in case is kept.
				if (!defaultList.contains(name)) {
					mListGunMfg.add(name);
				} else {
					lstToDelete.add(cursor.getLong(cursor.getColumnIndex("_id")));
				}
			}
			cursor.close();
		}
		for (Long manufacturer_id : lstToDelete) {
			mMfgDB.deleteCustom(manufacturer_id);
		}
		// The comparison ignores case, so "beretta" sorts before "Colt", which a plain compareTo
		// would not do.
		mListGunMfg.sort((String o1, String o2) -> o1.compareToIgnoreCase(o2));
		// The field is reassigned to whatever swapList returns.
		mListGunMfg = mAdapter.swapList(mListGunMfg);
		
		GunDatabase gunDB = new GunDatabase(mContext);
		// Each manufacturer is added once, because of the contains check. A linear search is done
		// for every gun row.
		List<String> chkList = new ArrayList<>();
		cursor = gunDB.getEveryGun(null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String manufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
				if (!chkList.contains(manufacturer)) {
					chkList.add(manufacturer);
				}
			}
			cursor.close();
		}
		// The gun database is needed only for this one scan, so it is closed right away.
		gunDB.close();
		mAdapter.setChkList(chkList);

		mRecyclerView = view.findViewById(R.id.frag_mfg_gun_recycler_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setAdapter(mAdapter);

		return view;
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
	public void onDestroy () {
		super.onDestroy();
	}	

	@Override
	void swapDataSet(List<String> newList, List<String> chkList) {
		// When no view or adapter exists yet, or any more, the call is ignored. Otherwise the
		// check list is set before the names are swapped in.
		if ( (mRecyclerView != null) && (mRecyclerView.getAdapter() != null)) {
			((CustomAdapter)mRecyclerView.getAdapter()).setChkList(chkList);
			((CustomAdapter)mRecyclerView.getAdapter()).swapList(newList);
		}	
	}

	@Override
	public void onClick(String mfg_name) {
		if (mfg_name != null) {
			// Double single quotes so the name stays inside the SQL literal
			String selection = String.format("%s='%s'", "name", mfg_name.replace("'", "''"));
			// Only the first matching row matters, because the loop breaks after showing the
			// dialog once.
			Cursor mfg_cursor = mMfgDB.getCustom(selection, null, null);
			if (mfg_cursor != null) {
				while (mfg_cursor.moveToNext()) {
					showEditNameDialog(String.format(Locale.US, "%s %s",
							getString(R.string.prompt_firearm), getString(R.string.prompt_custom_manufacturer)),
							mfg_name, false, false);
					break;
				}
				mfg_cursor.close();
			}
		}
	}

	@Override
	public void onDelete(String mfg_name) {
		// Quotes are doubled so the name stays inside the literal; for example O'Neil becomes
		// name='O''Neil'.
		String selection = String
				.format("%s='%s'", "name", mfg_name == null ? null : mfg_name.replace("'", "''"));
		Cursor mfg_cursor = mMfgDB.getCustom(selection, null, null);
		if (mfg_cursor != null) {
			while (mfg_cursor.moveToNext()) {
				long manufacturer_id = mfg_cursor.getLong(mfg_cursor.getColumnIndex("_id"));
				// The list is reloaded only after a successful delete. It is taken in table order,
				// without the sort and the built-in filtering that onCreateView applies.
				if (mMfgDB.deleteCustom(manufacturer_id)) {
					Cursor cursor = mMfgDB.getAllCustom(null);
					mListGunMfg = new ArrayList<>();
					if (cursor != null) {
						while (cursor.moveToNext()) {
							mListGunMfg.add(cursor.getString(cursor.getColumnIndex("name")));
						}
						cursor.close();
					}
					if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
						((CustomAdapter) mRecyclerView.getAdapter()).swapList(mListGunMfg);
					}
				}
				// The unconditional break means at most the first matching row is deleted.
				break;
			}
			mfg_cursor.close();
		}
	}
	
}
