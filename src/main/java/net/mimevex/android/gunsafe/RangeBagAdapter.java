/*
 * Drives the top level of a three-level nested list. There is one row per distinct caliber in the
 * ammo list. Each row shows the firearms that take that caliber and holds an inner
 * RangeBagCaliberAdapter for the ammo of that caliber. Until setLists supplies the ammo, count,
 * gun and per-gun caliber lists, the item count is zero and binding does nothing. The callback and
 * the icon, seek-bar and range-done flags are handed to each inner adapter at bind time, so a flag
 * change only reaches rows bound afterwards.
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

public class RangeBagAdapter extends RecyclerView.Adapter<RangeBagAdapter.MyViewHolder> {

	private Context mContext;
	private List<Ammo> mAmmoList;
	private List<Integer> mAmmoCountList;
	private List<Gun> mGunList;
	private List<List<String>> mGunCaliberLists;
	/**
	 * Distinct calibers in first-seen order; its size is the row count.
	 */
	private List<String> mCaliberList;
	private int mThemeId;
	private RangeBagProjectileAdapter.RangeBagCallbackHandler mCallback;
	private boolean mIconFlag;
	private boolean mSeekBarFlag;
	private boolean mRangeDoneFlag;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		TextView caliberView;
		TextView firearmView;
		RecyclerView recyclerView;
		RangeBagCaliberAdapter adapter;

		MyViewHolder(View view) {
			super(view);

			caliberView = view.findViewById(R.id.caliber);
			firearmView = view.findViewById(R.id.firearms);
			recyclerView = view.findViewById(R.id.rangebag_caliber_recycler_view);
			LinearLayoutManager llManager = new LinearLayoutManager(mContext);
			recyclerView.setLayoutManager(llManager);
		}
	}

	RangeBagAdapter(RangeBagProjectileAdapter.RangeBagCallbackHandler cb, Context context, int theme) {
		mContext = context;
		mAmmoList = null;
		mAmmoCountList = null;
		mGunList = null;
		mGunCaliberLists = null;
		// Passing null yields an empty list, so getItemCount returns 0 before setLists runs.
		mCaliberList = caliberList(null);
		mThemeId = theme;
		mCallback = cb;
		mIconFlag = true;
		mSeekBarFlag = true;
		mRangeDoneFlag = false;
	}

	@Override
	public RangeBagAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.rangebag_caliber_row, parent, false);

		return new RangeBagAdapter.MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RangeBagAdapter.MyViewHolder holder, int position) {
		String text;
		String prefix;
		int i;

		if ((mGunList == null) || (mAmmoList == null) || (mGunCaliberLists == null))
			return;

		if (position >= mCaliberList.size()) return;

		holder.caliberView.setText(mCaliberList.get(position));
		text = "";
		prefix = "";
		// mGunCaliberLists runs parallel to mGunList: entry i holds the calibers gun i uses. The names
		// of the matching guns are joined one per line.
		for (Gun gun : mGunList) {
			i = mGunList.indexOf(gun);
			if (mGunCaliberLists.get(i).contains(mCaliberList.get(position))) {
				text += prefix + gun.getName();
				prefix = "\n";
			}
		}
		holder.firearmView.setText(text);
		// A fresh inner adapter is built on every bind and given the same ammo and count list
		// objects this adapter holds, not copies.
		holder.adapter = new RangeBagCaliberAdapter(mCallback, mContext, mThemeId, mCaliberList.get(position), mAmmoList, mAmmoCountList);
		holder.adapter.setIconFlag(mIconFlag);
		holder.adapter.setSeekBarFlag(mSeekBarFlag);
		holder.adapter.setRangeDoneFlag(mRangeDoneFlag);
		holder.recyclerView.setAdapter(holder.adapter);
		// Tags the row view with its caliber string.
		holder.itemView.setTag(mCaliberList.get(position));
	}

	/**
	 * Keeps each caliber once, in the order it first appears. For example, ammo with calibers 9mm,
	 * .45, 9mm yields [9mm, .45]. A null list yields an empty list.
	 */
	public List<String> caliberList(List<Ammo> ammoList) {
		List<String> list = new ArrayList<String>();
		String caliber;

		if (ammoList != null) {
			for (Ammo ammo : ammoList) {
				caliber = ammo.getCaliber();
				if (!list.contains(caliber)) {
					list.add(caliber);
				}
			}
		}
		return list;
	}

	@Override
	public int getItemCount() {
		return mCaliberList.size();
	}

	/**
	 * Stores all four lists by reference and rebuilds the caliber rows. It does not notify the
	 * view, so the caller follows with notifyDataSetChanged.
	 */
	public void setLists(List<Ammo> ammoList, List<Integer> countList, List<Gun> gunList, List<List<String>> gunCaliberLists) {
		mAmmoList = ammoList;
		mAmmoCountList = countList;
		mGunList = gunList;
		mGunCaliberLists = gunCaliberLists;
		mCaliberList = caliberList(ammoList);
	}

	/**
	 * Clears the old ammo and caliber lists in place before replacing them, which also empties
	 * them for any other holder of those list objects. With a null argument the caliber list stays
	 * empty and no refresh is signalled.
	 */
	public List<Ammo> swapAmmoList(List<Ammo> newAmmo) {
		if (mAmmoList != null) {
			mAmmoList.clear();
		}
		if (mCaliberList != null) {
			mCaliberList.clear();
		}
		mAmmoList = newAmmo;
		if (mAmmoList != null) {
			mCaliberList = caliberList(mAmmoList);
			notifyDataSetChanged();
		}
		return mAmmoList;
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
