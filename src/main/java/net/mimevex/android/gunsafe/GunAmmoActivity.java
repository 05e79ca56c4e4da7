/*
 * Shows one gun's picture and name and the ammunition linked to it, and opens AmmoDetailActivity
 * when an entry is tapped. onCreate applies the theme from preferences before super.onCreate,
 * builds the list and reads the gun's row id from the "Gun" extra. onStart loads that gun and
 * fills the adapter through displayDetail, and the activity finishes itself when the gun has no
 * ammunition. onStop empties the adapter and closes both databases, and onRestart reopens them
 * before the next onStart queries them. The decoded bitmap is recycled when it is replaced and in
 * onDestroy.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GunAmmoActivity extends AppCompatActivity
		implements AmmoAdapter.AmmoAdapterOnClickHandler {

	private AmmoAdapter  	mAdapter;
	private Context			mContext;	
	private GunDatabase		mGunDB;	
	private AmmoDatabase 	mAmmoDB;
	private List<Ammo>		mAmmoList;
	private Bitmap			mBitmap;
	private ImageView		mImageView;
	private TextView		displayTitleLabel;
	private long			mDbId;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;

		// Get preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The sort preference is later passed to mAmmoDB.setSortOrder and decides the order the
		// ammunition rows are read in.
		String sortby = sharedPrefs.getString("pref_ammo_sort_order",
				getString(R.string.pref_ammo_sort_order_default));
		String pref_theme = sharedPrefs.getString("pref_theme", "Light");
		int backgroundId;
		int textColor;
		int themeId;
		// Any unknown theme name falls to the Light branch, so themeId, backgroundId and textColor
		// are always assigned.
		switch (pref_theme) {
			case "Light":
			default:
				themeId = R.style.AppThemeLight;
				backgroundId = R.drawable.border_top_light;
				textColor = this.getColor(R.color.textLightTheme);
				break;
			case "Dark":
				themeId = R.style.AppThemeDark;
				backgroundId = R.drawable.border_top_dark;
				textColor = this.getColor(R.color.textDarkTheme);
				break;
			case "Alloy":
				themeId = R.style.AppThemeLight_Alloy;
				backgroundId = R.drawable.border_top_alloy;
				textColor = this.getColor(R.color.textAlloyTheme);
				break;
			case "Black":
				themeId = R.style.AppThemeDark_Black;
				backgroundId = R.drawable.border_top_darker;
				textColor = this.getColor(R.color.textDarkTheme);
				break;
		}
		// The theme must be set before super.onCreate and setContentView, so the inflated views
		// pick it up.
		setTheme(themeId);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gun_ammo);
		displayTitleLabel = findViewById(R.id.tv_display_title);
		mImageView = findViewById(R.id.gun_image);
		mBitmap = null;
		// -1 means no gun; onStart skips loading while the id is negative.
		mDbId = -1;

		RelativeLayout gunAmmoLayout = findViewById(R.id.gun_ammo_layout_view);
		gunAmmoLayout.setBackground(ContextCompat.getDrawable(mContext, backgroundId));
		RecyclerView mRecyclerView = findViewById(R.id.gun_ammo_recycler_view);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		mGunDB = new GunDatabase(this);
		mAmmoDB = new AmmoDatabase(this);
		mAmmoDB.setSortOrder(sortby);
		mAmmoList = null;
		mAdapter = new AmmoAdapter(this, this, mAmmoList, AmmoAdapter.TYPE_BULLET, textColor);
		mRecyclerView.setAdapter(mAdapter);

		Intent mainIntent = getIntent();
		if (mainIntent != null) {
			if (mainIntent.hasExtra("Gun")){
				// A missing or unreadable extra leaves -1, and the screen then shows no gun.
				mDbId = mainIntent.getLongExtra("Gun", -1);
			}
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Needed for list of Ammunition
		mGunDB.open();
		mAmmoDB.open();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (0 <= mDbId) {
			// For example, id 12 gives "_id=12"; Locale.US keeps the digits ASCII.
			String selection = String.format(Locale.US, "%s=%d", "_id", mDbId);
			Cursor cursor = mGunDB.getSomeGuns(selection, null, null, true);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					displayDetail(GunDatabase.getGunData(mContext, cursor));
					// displayDetail sets mAmmoList. When it is null or empty, nothing is shown and
					// the activity closes.
					if ((mAmmoList == null) || (mAmmoList.size() <= 0)) {
						finish();
					}
					break;
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Swapping in null clears the list while the activity is hidden; the returned value
		// replaces mAmmoList.
		mAmmoList = mAdapter.swapCursor(null);
		if (mAmmoDB != null) {
			mAmmoDB.close();
		}
		if (mGunDB != null) {
			mGunDB.close();
		}
	}
    
   	@Override
	protected void onDestroy() {
		// The bitmap's pixel memory is freed explicitly rather than waiting for garbage
		// collection.
		if ((mBitmap != null) && (!mBitmap.isRecycled())) {
			mBitmap.recycle();
		}
		mBitmap = null;
		super.onDestroy();
	}

	//====================================================================
	//
	// Display data on the UI
	//
	//====================================================================
	protected void displayDetail(Gun gun) {
		if (gun != null) {
			String imagePath = gun.getImage();
			Bitmap gunImage = null;
			
			if (!imagePath.isEmpty()) {
				if (imagePath.contains(
						String.format("%c%c%c", File.pathSeparatorChar, File.separatorChar, File.separatorChar))) {
					gunImage = ImageUtil
							.decodeSampledBitmapFromStream(this.getContentResolver(), Uri.parse(imagePath),
									ImageUtil.getMinDisplayDimension(this) * 2 /3,
									ImageUtil.getMinDisplayDimension(this) * 2 / 3);
				} else {
					gunImage = ImageUtil
							.decodeSampledBitmapFromFile(imagePath, ImageUtil.getMinDisplayDimension(this) * 2/3,
									ImageUtil.getMinDisplayDimension(this) * 2 /3);
				}
			}

			// The previous bitmap is recycled before the new one is kept, so only one decoded
			// image is held at a time.
			if (mBitmap != null) {
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
				mBitmap = null;
			}
			if (gunImage != null){
				mBitmap = gunImage;
				mImageView.setImageBitmap(gunImage);
			}
			displayTitleLabel.setText(gun.getName());
			// The gun's ammunition rows are turned into a list, sorted, and swapped into the
			// adapter.
			Cursor gunAmmo = mAmmoDB.getGunAmmo(gun);
			mAmmoList = mAdapter.swapCursor(
						AmmoDatabase.sortList(mContext, AmmoDatabase.getAmmoList(mContext, gunAmmo)));
		} else {
			// A null gun clears the list, which makes onStart finish the activity.
			mAmmoList = null;
		}
	}

	//====================================================================
	//
	// Call when user click on displayed ammunition item
	//
	//====================================================================
	@Override
	public void onClick(long ammoId) {
		// The tapped item's id travels under the "Ammo" extra for the detail screen.
		Intent mainIntent = new Intent(this, AmmoDetailActivity.class);
		mainIntent.putExtra("Ammo", ammoId);

		startActivity(mainIntent);
	}

}
