/*
 * Lets the user set how many rounds of each ammo to take for the firearms whose ids arrive as a
 * comma-separated "GunList" intent extra. On each resume it reads the open range-bag record (final
 * = 0) and gathers the in-stock ammo for the selected guns. It then seeds each ammo's count from
 * that record and hands the lists to the nested RangeBagAdapter. Count edits come back through
 * onUpdateAmmoCount, and updateRangeBag writes the nonzero counts into the open record. The add
 * menu action saves, then closes the screen on success.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RangeBagAmmo extends AppCompatActivity implements RangeBagProjectileAdapter.RangeBagCallbackHandler {
	private Context mContext;
	private GunDatabase mGunDB;
	private AmmoDatabase mAmmoDB;
	private Cursor mCursor;
	/**
	 * Parallel to mAmmoIDarray: mAmmoCountList.get(i) is the round count for ammo id
	 * mAmmoIDarray.get(i).
	 */
	private List<Integer> mAmmoCountList;
	private List<Long> mAmmoIDarray;
	/**
	 * Comma-separated gun ids; onResume rewrites it to hold only the guns kept in the list.
	 */
	private String mGunSelStr;
	private RecyclerView mRecyclerView;
	private RangeBagAdapter mAdapter;
	private SharedPreferences mSharedPref;
	private int mThemeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;
		mContext = this;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		int bDrawable;
		String theme = mSharedPref.getString("pref_theme", "Light");

		switch (theme) {
			case "Black":
				mThemeId = R.style.AppThemeDark_Black;
				bDrawable = R.drawable.border_top_darker;
				break;
			case "Dark":
				mThemeId = R.style.AppThemeDark;
				bDrawable = R.drawable.border_top_dark;
				break;
			case "Alloy":
				mThemeId = R.style.AppThemeLight_Alloy;
				bDrawable = R.drawable.border_top_alloy;
				break;
			case "Light":
			default:
				mThemeId = R.style.AppThemeLight;
				bDrawable = R.drawable.border_top_light;
				break;
		}
		// The style must be set before super.onCreate and setContentView so the inflated views use
		// it; unknown theme names fall back to Light.
		setTheme(mThemeId);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rangebag_ammo);

		mGunSelStr = null;
		mGunDB = new GunDatabase(this);
		mAmmoDB = new AmmoDatabase(this);

		intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("GunList")) {
				mGunSelStr = intent.getStringExtra("GunList");
			}
		}

		mRecyclerView = findViewById(R.id.rangebag_ammo_recycler_view);
		LinearLayoutManager llManager = new LinearLayoutManager(getApplicationContext());
		mRecyclerView.setLayoutManager(llManager);
		// The adapter starts with no rows; onResume fills it.
		mAdapter = new RangeBagAdapter(this, this, mThemeId);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		String sqlSelection;
		int pos;

		List<Gun> gunList = null;
		List<Ammo> ammoList = null;
		List<List<String>> gunCaliberLists = null;
		List<String> list;
		List<String> sList;
		List<Integer> iList;
		List<Long> lList;

		// Both lists are rebuilt on every resume from the database. With no gun selection they
		// stay empty and the adapter is left as it was.
		mAmmoCountList = new ArrayList<Integer>();
		mAmmoIDarray = new ArrayList<Long>();

		if ((mGunSelStr == null) || mGunSelStr.isEmpty()) return;

		gunList = new ArrayList<Gun>();
		ammoList = new ArrayList<Ammo>();
		gunCaliberLists = new ArrayList<List<String>>();

		// Extract the current data from the Range Bag database
		sqlSelection = "final = 0";
		// Parses the first open record's comma-separated ammo ids and counts. For example, ammo
		// "12,15" and counts "40,0" give lList [12, 15] and iList [40, 0]. Both are null when no
		// open record exists.
		DatabaseRangeBag rangeBagDB = new DatabaseRangeBag(this);
		Cursor cursor = rangeBagDB.getSomeRecords(sqlSelection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String values = cursor.getString(cursor.getColumnIndex("ammo"));
				String counts = cursor.getString(cursor.getColumnIndex("counts"));
				int i;
				lList = new ArrayList<Long>();
				if ((values != null) && !values.isEmpty()) {
					sList = Arrays.asList(values.split(","));
					if (sList.size() > 0) {
						for (i = 0; i < sList.size(); i++) {
							lList.add(Long.valueOf(sList.get(i)));
						}
					}
				}

				iList = new ArrayList<Integer>();
				if ((counts != null) && !counts.isEmpty()) {
					sList = Arrays.asList(counts.split(","));
					if (sList.size() > 0) {
						for (i = 0; i < sList.size(); i++) {
							iList.add(Integer.valueOf(sList.get(i)));
						}
					}
				}
			} else {
				lList = null;
				iList = null;
			}

			cursor.close();
		} else {
			lList = null;
			iList = null;
		}
		rangeBagDB.close();

		// Get the selected guns, sorted by manufacturer
		sqlSelection = "_id IN (" + mGunSelStr + ")";
		cursor = mGunDB.getSomeGuns(sqlSelection, null, "manufacturer", true);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Gun gun = GunDatabase.getGunData(mContext, cursor);
				Cursor ammoCursor = mAmmoDB.getGunAmmo(gun, "caliber");

				pos = gunList.indexOf(gun);
				if ((pos >= 0) && (pos < gunCaliberLists.size())) {
					list = gunCaliberLists.get(pos);
				} else {
					list = null;
				}
				if (list == null)
					list = new ArrayList<String>();

				if ((ammoCursor != null) && (ammoCursor.getCount() > 0)) {
					while ((ammoCursor != null) && ammoCursor.moveToNext()) {
						Ammo ammo = AmmoDatabase.getAmmoData(mContext, ammoCursor);

						long id = ammo.getDbId();
						// Each in-stock ammo is listed once, even if several guns use it. Its
						// starting count is the stored count at the same index as its id in the
						// record, else 0. For example, with stored ids [12, 15] and counts [40,
						// 0], ammo 12 starts at 40 and an unstored ammo 20 starts at 0.
						if (!mAmmoIDarray.contains(id) && (ammo.getCount() > 0)) {
							mAmmoIDarray.add(id);
							if ((lList != null) && lList.contains(id)) {
								if (iList != null) {
									mAmmoCountList.add(iList.get(lList.indexOf(id)));
								} else {
									mAmmoCountList.add(0);
								}
							} else {
								mAmmoCountList.add(0);
							}
							ammoList.add(ammo);
						}

						// A gun is kept once it has at least one listed ammo. A gun with no ammo
						// rows at all is kept by the else branch below. A gun whose ammo is all
						// out of stock, and not already listed through another gun, is dropped.
						if (mAmmoIDarray.contains(id)) {
							if (!gunList.contains(gun)) {
								gunList.add(gun);
								pos = gunList.indexOf(gun);
							}
							if (!list.contains(ammo.getCaliber()))
								list.add(ammo.getCaliber());
						}
					}
				} else {
					if (!gunList.contains(gun)) {
						gunList.add(gun);
						pos = gunList.indexOf(gun);
					}
				}

				// When the gun was kept, its caliber list goes in at the gun's index, so
				// gunCaliberLists stays in step with gunList as RangeBagAdapter expects.
				if (pos >= 0) {
					gunCaliberLists.add(pos, list);
				}
				if (ammoCursor != null)
					ammoCursor.close();
			}
			cursor.close();
		}

		// Build a new mGunSelStr that has only the guns we want
		String text = "";
		String prefix = "";
		for (Gun gun : gunList) {
			text += prefix + Long.toString(gun.getDbId());
			prefix = ",";
		}
		mGunSelStr = text;

		// The adapter gets a copy of the counts, so its list and mAmmoCountList are separate
		// objects. Edits reach this activity only through onUpdateAmmoCount.
		List<Integer> countList = new ArrayList<Integer>(mAmmoCountList);
		mAdapter.setLists(ammoList, countList, gunList, gunCaliberLists);
		mAdapter.notifyDataSetChanged();

		// With no ammo in the database at all, an open record holding only the gun ids is written
		// and the screen closes.
		cursor = mAmmoDB.getAllAmmo(null);
		if (cursor != null) {
			if (cursor.getCount() <= 0) {
				// Make sure an item gets written when you have no ammo
				updateRangeBag();
				finish();
			}
			cursor.close();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mGunDB.close();
		mAmmoDB.close();
		super.onDestroy();
	}

	/**
	 * Builds matching comma-separated id and count strings from the entries whose count is above
	 * zero. For example, ids [12, 15, 20] with counts [40, 0, 5] give ammo "12,20" and counts
	 * "40,5". If there are counts but all are zero, nothing is saved and false is returned. With
	 * no ammo listed, a record with empty ammo and counts is still written.
	 */
	public boolean updateRangeBag() {
		ContentValues values;
		boolean ok = true;
		String ammoStr = "", rnStr = "";

		if (mAmmoCountList.size() > 0) {
			int i;
			String prefix;

			prefix = "";
			ok = false;
			for (i = 0; i < mAmmoIDarray.size(); i++) {
				if (i >= mAmmoCountList.size()) {
					ok = false;
					break;
				}
				if (mAmmoCountList.get(i) > 0) {
					ammoStr += prefix + mAmmoIDarray.get(i).toString();
					rnStr += prefix + mAmmoCountList.get(i).toString();
					prefix = ",";
					ok = true;
				}
			}
		} else {
			ok = true;
		}

		if (ok) {
			// save the open range bag to the database.
			values = new ContentValues();

			values.put("firearms", mGunSelStr);
			values.put("rounds", "");
			values.put("ammo", ammoStr);
			values.put("counts", rnStr);
			values.put("date", "");
			values.put("range", "");
			values.put("final", false);

			DatabaseRangeBag rangeBagDB = new DatabaseRangeBag(mContext);
			String sqlSelection = "final= 0";
			Cursor cursor = rangeBagDB.getSomeRecords(sqlSelection, null, null);
			long row = -1;

			// The first open record is overwritten and any further open records are deleted,
			// leaving one. With no open record, row stays -1 when UpdateRecord is called.
			if (cursor != null) {
				// there should be only one record with final = false but, just in case...
				if (cursor.moveToFirst()) {
					row = cursor.getLong(cursor.getColumnIndex("_id"));
					while (cursor.moveToNext()) {
						rangeBagDB.DeleteRecord(cursor.getLong(cursor.getColumnIndex("_id")));
					}
				}
				ok = rangeBagDB.UpdateRecord(values, row);
				cursor.close();
			}
			rangeBagDB.close();
			if (ok) {
				Toast.makeText(this, "Range data saved!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Error saving data!!!", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "No ammo counts changed!!!", Toast.LENGTH_LONG).show();
		}
		return ok;
	}

	@Override
	public void onUpdateAmmoCount(long id, int count) {
		// Negative ids and ids not in mAmmoIDarray are ignored; otherwise the count at the
		// matching index is replaced.
		int pos = (0 <= id) ? mAmmoIDarray.indexOf(id) : -1;

		if ((pos >= 0) && (pos < mAmmoCountList.size())) {
			mAmmoCountList.set(pos, count);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_range_bag, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Up navigation goes through the back dispatcher, behaving like the back button.
			getOnBackPressedDispatcher().onBackPressed();
		} else if (itemId == R.id.action_add_range_bag) {
			// Only a successful save closes the screen; the save result is returned as the handled
			// value.
			boolean ok = updateRangeBag();

			if (ok) {
				finish();
			}

			return ok;
		} else if (itemId == R.id.action_range_bag_help) {
			Intent helpIntent = new Intent(this,
					RangeOutingHelpActivity.class);
			startActivity(helpIntent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
