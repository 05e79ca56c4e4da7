/*
 * Drives the middle level of the nested range-bag list for one caliber. There is one row per
 * distinct projectile among the ammo of that caliber. Each row holds an inner
 * RangeBagProjectileAdapter built from that caliber and projectile. The projectile rows are
 * computed once in the constructor, so a changed ammo list needs a new adapter; the parent adapter
 * builds one on every bind. The count callback and the three flags are passed unchanged to each
 * inner adapter.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RangeBagCaliberAdapter extends RecyclerView.Adapter<RangeBagCaliberAdapter.MyViewHolder> {
	private Context mContext;
	private int mThemeId;
	private String mCaliber;
	private List<Ammo> mAmmoList;
	private List<Integer> mAmmoCountList;
	/**
	 * Distinct projectile names for mCaliber; its size is the row count.
	 */
	private List<String> mProjectileList;
	private RangeBagProjectileAdapter.RangeBagCallbackHandler mCallback;
	private boolean mIconFlag;
	private boolean mSeekBarFlag;
	private boolean mRangeDoneFlag;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		TextView projectileView;
		RecyclerView recyclerView;
		RangeBagProjectileAdapter adapter;

		MyViewHolder(View view) {
			super(view);

			projectileView = view.findViewById(R.id.projectile);
			recyclerView = view.findViewById(R.id.rangebag_projectile_recycler_view);
			LinearLayoutManager llManager = new LinearLayoutManager(mContext);
			recyclerView.setLayoutManager(llManager);
		}
	}

	RangeBagCaliberAdapter(RangeBagProjectileAdapter.RangeBagCallbackHandler cb, Context context, int theme, String caliber, List<Ammo> ammoList, List<Integer> ammoCount) {
		mContext = context;
		mThemeId = theme;
		mCaliber = caliber;
		mAmmoList = ammoList;
		mAmmoCountList = ammoCount;
		// projectileList reads mContext, so the context must be assigned before this call, as it
		// is above.
		mProjectileList = projectileList(caliber, ammoList);
		mCallback = cb;
		mIconFlag = true;
		mSeekBarFlag = true;
		mRangeDoneFlag = false;
	}

	@Override
	public RangeBagCaliberAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.rangebag_projectile_row, parent, false);

		return new RangeBagCaliberAdapter.MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RangeBagCaliberAdapter.MyViewHolder holder, int position) {
		if (position >= mProjectileList.size()) return;

		holder.projectileView.setText(mProjectileList.get(position));
		// Passes the full ammo and count lists along with the caliber and projectile that identify
		// this row.
		holder.adapter = new RangeBagProjectileAdapter(mCallback, mContext, mThemeId, mCaliber, mProjectileList.get(position), mAmmoList, mAmmoCountList);
		holder.adapter.setIconFlag(mIconFlag);
		holder.adapter.setSeekBarFlag(mSeekBarFlag);
		holder.adapter.setRangeDoneFlag(mRangeDoneFlag);
		holder.recyclerView.setAdapter(holder.adapter);
		holder.itemView.setTag(mProjectileList.get(position));
	}

	/**
	 * Scans in list order and keeps each projectile name once, only for ammo whose caliber equals
	 * the given one. Both arguments must be non-null. For example, for caliber 9mm the entries
	 * (9mm, FMJ), (.45, FMJ), (9mm, FMJ), (9mm, JHP) yield [FMJ, JHP].
	 */
	public List<String> projectileList(String caliber, List<Ammo> list) {
		List<String> pList = new ArrayList<String>();
		String caliberString, projectile;

		for (Ammo ammo : list) {
			projectile = ammo.getProjectile(mContext);
			caliberString = ammo.getCaliber();
			if (caliber.equals(caliberString) && !pList.contains(projectile)) {
				pList.add(projectile);
			}
		}
		return pList;
	}

	@Override
	public int getItemCount() {
		return mProjectileList.size();
	}

	public void setIconFlag(boolean flag) {
		mIconFlag = flag;
	}

	public void setRangeDoneFlag(boolean flag) {
		mRangeDoneFlag = flag;
	}

	public void setSeekBarFlag(boolean flag) {
		mSeekBarFlag = flag;
	}
}
