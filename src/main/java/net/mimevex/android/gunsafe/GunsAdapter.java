package net.mimevex.android.gunsafe;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GunsAdapter extends RecyclerView.Adapter<GunsAdapter.MyViewHolder> {

    private List<Gun> mGunList;
    private Context mContext;
    private int mRecyclerRowResource = R.layout.gun_list_row;
    private boolean mWishlist;
    private boolean mSelectable;
    private List<Long> mSelectedItems;  // This list of gun IDs is the Adapter's own internal check-off list
    private boolean mMaintenanceHighlight;
    private String mCleanInterval;
    private final GunsAdapterOnClickHandler mClickHandler;
    private int mTextColor;
    private int mHiliteColor;
    /**
     * This interface is used in overriding the onClick method to handle item clicks in the RecyclerView
     */
    public interface GunsAdapterOnClickHandler {
        void onClick(long gunid);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView name, type, wishlist, count, label; // NOSONAR
        CheckBox select;

        MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            type = view.findViewById(R.id.type);
            // Only gun_list_row has the wishlist and select views; any other layout uses count and
            // label. Fields for the other layout stay null.
            if (mRecyclerRowResource == R.layout.gun_list_row) {
                wishlist = view.findViewById(R.id.wishlist);
                select = view.findViewById(R.id.select);
                select.setOnClickListener(this);
                view.setOnClickListener(this);
            } else {
                count = view.findViewById(R.id.count);
                label = view.findViewById(R.id.label);
            }
        }

        /**
         * This gets called by the child views during a click.
         *
         * @param v The View that was clicked
         */
        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the holder is being removed or before layout, so the
            // click is dropped.
            int adapterPosition = getBindingAdapterPosition();
            if (RecyclerView.NO_POSITION == adapterPosition)
                return;

            // Guards a stale position after the list was swapped for a shorter one.
            if (adapterPosition >= getItemCount())
                return;

            if (mSelectable) {
                Long gunId = -1L;
                try {
                    gunId = mGunList.get(adapterPosition).getDbId();
                    // A tap on the row toggles the checkbox by hand. A tap on the checkbox has
                    // already toggled it before this listener runs.
                    if (R.id.select != v.getId())
                        select.setChecked(!select.isChecked());
                    if (select.isChecked()) {
                        // The contains check keeps each id in the selection at most once.
                        if (!mSelectedItems.contains(gunId))
                            mSelectedItems.add(gunId);
                    }
                    else {
                        // gunId is a boxed Long, so this calls remove(Object) and removes by
                        // value. With a primitive long it would call remove(int) and remove by
                        // index.
                        mSelectedItems.remove(gunId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Non-selectable adapters need a non-null click handler.
                mClickHandler.onClick(mGunList.get(adapterPosition).getDbId());
            }
        }
    }

    /**
     * Constructor for GunsAdapter that accepts a list of guns to display and the specification
     * for the ListItemClickListener.
     *
     * @param clickHandler The on-click handler for this adapter. This single handler is called
     *                     when an item is clicked.
     * @param listItems The gun list to display in the List
     * @param wishlist Is this a wishlist view?
     * @param selectable Are guns (rows) selectable?
     */

    GunsAdapter(GunsAdapterOnClickHandler clickHandler, Context listContext, List<Gun> listItems,
              boolean wishlist, boolean selectable) {
        mClickHandler = clickHandler;
        mContext = listContext;
        mGunList = listItems;
        mRecyclerRowResource = R.layout.gun_list_row;
        mWishlist = wishlist;
        mSelectable = selectable;
        mSelectedItems = new ArrayList<Long>();
        // "0" turns off the overdue-cleaning highlight until setGunCleanInterval is called.
        mCleanInterval = "0";
    }

    @NonNull
    @Override
    public GunsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(mRecyclerRowResource,parent,false);
        return new GunsAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Gun mCurrentGun;
        if (position >= getItemCount())
            return;
        try {
            mCurrentGun = mGunList.get(position);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            return;
        }

        holder.name.setText(mCurrentGun.getName());

        if (mRecyclerRowResource == R.layout.gun_list_row) {
            holder.type.setText(mCurrentGun.getType());

            if (mSelectable) {
                holder.select.setVisibility(View.VISIBLE);
                boolean checked = mSelectedItems.contains(mCurrentGun.getDbId());
                holder.select.setChecked(checked);
            }
            else
                holder.select.setVisibility(View.GONE);

            if (mCurrentGun.getWishlist() && !mWishlist)
                holder.wishlist.setVisibility(View.VISIBLE);
            else
                holder.wishlist.setVisibility(View.GONE);
        } else {
            holder.type.setVisibility(View.GONE);
        }

        Date lastFired = Database.strToDate(mCurrentGun.getLastFired());
        Date lastCleaned = Database.strToDate(mCurrentGun.getLastCleaned());

        Date nowDate= new Date();
        String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String currentDateStr = sdf.format(nowDate);

        try {
            // Formatting and then parsing with a date-only pattern drops the time of day, so "now"
            // becomes local midnight today.
            nowDate = sdf.parse(currentDateStr);
        } catch (Exception ignored) {}
        if(nowDate == null)
            nowDate = new Date();

        // This is the time long ago that we should not fire a gun without cleaning it
        Date cleanTime = new Date(nowDate.getTime() - TimeUnit.HOURS.toMillis(4380* Long.parseLong(mCleanInterval)));

        // Could be a red-flag for servicing this Gun
        if (mMaintenanceHighlight && ((null != lastFired && null == lastCleaned)
                || (null != lastFired && lastFired.after(lastCleaned)))) {
            holder.name.setTextColor(Color.RED);
        }
        else if (mMaintenanceHighlight && null != lastCleaned
                && 0 != Integer.parseInt(mCleanInterval) && lastCleaned.before(cleanTime)) {
            // Cleaning interval has passed
            holder.name.setTextColor(mHiliteColor);
        } else {
            holder.name.setTextColor(mTextColor);
        }

        // The row is tagged with the gun's database id.
        holder.itemView.setTag(mCurrentGun.getDbId());

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return null != mGunList ? mGunList.size() : 0;
    }

    public void clearSelecteditems() {
        mSelectedItems.clear();
    }

    /**
     * Swaps the gun list used by the GunsAdapter. This method is called by the
     * calling activity when its data changes (like a CursorAdapter).
     * It clears the old list before replacing it.
     *
     * @param newList the new list to be used
     * @return {@link List} returns the list now in use
     */
    public List<Gun> swapCursor(List<Gun> newList) {
        // Check if this list is the same as the previous list
        if (mGunList == null || !mGunList.equals(newList)) {
            // The old list is emptied in place, so any other reference to it sees it empty.
            // Passing the same instance, or an element-wise equal list, keeps the current list and
            // skips the clear and the notify.
            if (mGunList != null) {
                // If there is an existing list, clear it
                mGunList.clear();
            }
            mGunList = newList;
            notifyDataSetChanged();
        }
        return mGunList;
    }

    public List<Long> getSelecteditems() {
        // Returns the live selection list, not a copy, so changes by the caller change what is
        // checked.
        return mSelectedItems;
    }

    public void setGunCleanInterval(String cleanInterval) {
        mCleanInterval = cleanInterval;
    }

    public void setMaintenanceHighlight(boolean maintenance) { mMaintenanceHighlight = maintenance; }

    /**
     * Stores the given list itself; later clicks add to it and remove from it.
     */
    public void setSelectedItems(List<Long> selectedItems) { mSelectedItems = selectedItems; }

    public void setTextColor(int clr, int hclr) {mTextColor = clr; mHiliteColor = hclr;}

}
