package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row per range bag, showing its name and date. A click reports the bag's database id.
 */
public class RangeLogAdapter extends RecyclerView.Adapter<RangeLogAdapter.MyViewHolder> {

    public interface RangeLogAdapterOnClickHandler {
        void onClick(long id);
    }

    private final RangeLogAdapterOnClickHandler mClickHandler;
    private Context mContext;
    private List<RangeBag> mRangeBagList;

    // Provide a reference to the views for each data item
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView rangeName;
        TextView rangeDate;

        MyViewHolder(View v) {
            super(v);
            rangeName = v.findViewById(R.id.tv_range);
            rangeDate = v.findViewById(R.id.tv_date);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // When the holder is unbound, the position is -1, which passes this check. get then
            // throws, the exception is caught, and the click is ignored.
            if (this.getBindingAdapterPosition() >= RangeLogAdapter.this.getItemCount()) return;
            try {
                long id = mRangeBagList.get(this.getBindingAdapterPosition()).getDbId();
                mClickHandler.onClick(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    RangeLogAdapter(RangeLogAdapterOnClickHandler clickHandler, Context context, List<RangeBag> rangeBagList) {
        mClickHandler = clickHandler;
        mContext = context;
        mRangeBagList = rangeBagList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.range_log_row, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Guards against a position past the current list.
        if (position >= getItemCount()) return;
        try {
            RangeBag rangeBag = mRangeBagList.get(position);
            holder.rangeName.setText(rangeBag.getRangeName());
            holder.rangeDate.setText(DatabaseRangeBag.convertDate(rangeBag.getDate()));
            // The row's tag holds the bag's database id.
            holder.itemView.setTag(rangeBag.getDbId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mRangeBagList.size();
    }

    /**
     * Swap in a new list, returning the list now in use.
     * @param newList The new list to be used; ignored if null.
     */
    public List<RangeBag> swapCursor(List<RangeBag> newList) {
        // A null list keeps the current one. The whole list is redrawn because no per-item changes
        // are known.
        if( newList != null ) {
            mRangeBagList = newList;
            notifyDataSetChanged();
        }
        return mRangeBagList;
    }
}
