/*
 * Shows one row per gun from a cursor, with name, type, an optional rounds-fired count taken from
 * a map keyed by gun id, and a name color that flags cleaning status. The owner passes in the
 * cursor, and the adapter keeps it until swapCursor replaces it or closeCursor closes it. The
 * owner should call setTextColor before rows are bound, because both colors stay 0 until then.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RangeBagContentAdapter extends RecyclerView.Adapter<RangeBagContentAdapter.MyViewHolder> {

    private Context mContext;
    private Cursor mCursor;
    private String mCleanInterval;
    /**
     * Gun id to rounds fired, as passed in by the owner; the map is read here and never changed.
     */
    private HashMap<Long, Integer> mRoundsMap;
    private int mTextColor;
    private int mHiliteColor;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView type;
        TextView count;
        TextView label;

        MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            type= view.findViewById(R.id.type);
            count = view.findViewById(R.id.count);
            label = view.findViewById(R.id.label);
        }
    }

    RangeBagContentAdapter(Context context, Cursor cursor, HashMap<Long, Integer> rounds) {
        mContext = context;
        mCursor = cursor;
        mRoundsMap = rounds;
        // The cleaning interval preference, as the gun list reads it; "0" turns the check off.
        mCleanInterval = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_gun_clean_interval_key), context.getString(R.string.pref_gun_clean_interval_default));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.range_bag_gun_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (null != mCursor) {
            if (mCursor.moveToPosition(position)) {

                long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

                Gun gun = GunDatabase.getGunData(mContext, mCursor);
                holder.name.setText(gun.getName());

                holder.type.setText(gun.getType());
                holder.type.setVisibility(View.VISIBLE);

                // The count shows only when the map has exactly one entry per cursor row and this
                // gun's value is positive; otherwise the count and its label are hidden.
                if ((null != mRoundsMap) && (mCursor.getCount() == mRoundsMap.size()) && (0 < mRoundsMap.get(id))) {
                    holder.count.setText(String.valueOf(mRoundsMap.get(id)));
                    holder.count.setVisibility(View.VISIBLE);
                    holder.label.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                    holder.label.setVisibility(View.GONE);
                }

                Date lastFired = Database.strToDate(gun.getLastFired());
                Date lastCleaned = Database.strToDate(gun.getLastCleaned());

                Date now = new Date();
                Date today = null;
                Date cleanCutoff = null;

                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

                // Formatting and then parsing today's date drops the time of day, so the cutoff
                // starts at local midnight.
                String todayStr = formatter.format(now);
                try {
                    today = formatter.parse(todayStr);
                } catch (ParseException pe) {
                    today = now;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    Date startDate = null != today ? today : now;
                    // Each interval unit is 4380 hours, which is 182.5 days. For example, an
                    // interval of "2" puts the cutoff 8760 hours before today. A non-numeric
                    // interval leaves the cutoff null.
                    cleanCutoff = new Date(startDate.getTime() - TimeUnit.HOURS.toMillis(4380 * Long.parseLong(mCleanInterval)));
                } catch (NumberFormatException ex0) {
                    ex0.printStackTrace();
                }

                //  Default text color...
                holder.name.setTextColor(mTextColor);

                try {
                    // Red means the gun was fired and then never cleaned, or fired after its last
                    // cleaning. Otherwise the highlight color means it was last cleaned before the
                    // cutoff, and a zero or non-numeric interval skips that check.
                    if (((null != lastFired) && (null == lastCleaned))
                            || ((null != lastFired) && (lastFired.after(lastCleaned)))) {
                        holder.name.setTextColor(Color.RED);
                    } else if ((null != lastCleaned) && (0 != Integer.parseInt(mCleanInterval))) {
                        if (lastCleaned.before(cleanCutoff)) {
                            holder.name.setTextColor(mHiliteColor);
                        }
                    }
                } catch (NumberFormatException ex1) {
                    ex1.printStackTrace();
                }

                // Each row's tag holds the gun's database id.
                holder.itemView.setTag(id);

            }
        }
    }

    @Override
    public int getItemCount() {
        return (null != mCursor) ? mCursor.getCount() : 0;
    }


    /**
     * A null cursor is ignored and the current one is returned; otherwise the old cursor is closed
     * before the new one is shown.
     */
    public Cursor swapCursor(Cursor cursor) {

        if (null != cursor) {

            if (null != mCursor) {
                mCursor.close();
            }
            mCursor = cursor;
            mCursor.moveToFirst();
            notifyDataSetChanged();
        }

        return mCursor;
    }

    /**
     * Closes the held cursor if there is one, and always returns null.
     */
    public Cursor closeCursor() {
        if (null != mCursor) {
            mCursor.close();
            mCursor = null;
        }

        return mCursor;
    }

    public void setTextColor(int color, int hilite) {
        mTextColor = color;
        mHiliteColor = hilite;
    }
}
