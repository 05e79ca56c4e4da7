/*
 * Backs the report list with a ContentValues that maps each caliber to its count. Rows are built
 * from the keys, sorted with ImageUtil.compareCalibers, and each row shows the caliber and its
 * value. A row tap reports the caliber to the handler given at construction. swapCursor replaces
 * the data and refreshes the list.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AmmoReportAdapter extends RecyclerView.Adapter<AmmoReportAdapter.MyViewHolder> {
    private List<String> mCaliberList;
    private ContentValues mCv;
    private Context mContext;
    private final AmmoReportAdapterOnClickHandler mClickHandler;

    /**
     * Implemented by the hosting screen to receive the tapped caliber.
     */
    public interface AmmoReportAdapterOnClickHandler {
        void onClick(String caliber);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView caliber;
        TextView count;

        MyViewHolder(View view) {
            super(view);
            caliber = view.findViewById(R.id.caliber);
            count = view.findViewById(R.id.count);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != mCaliberList) {
                try {
                    // getBindingAdapterPosition can be NO_POSITION (-1) while the list changes,
                    // and the catch absorbs the out-of-range lookup this causes.
                    String caliber = mCaliberList.get(getBindingAdapterPosition());
                    mClickHandler.onClick(caliber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    AmmoReportAdapter(AmmoReportAdapterOnClickHandler clickHandler, Context context, ContentValues cv) {
        mClickHandler = clickHandler;
        mContext = context;
        mCv = cv;

        if (null != mCv) {
            mCaliberList = new ArrayList<>(mCv.keySet());
            mCaliberList.sort(ImageUtil::compareCalibers);
        } else {
            mCaliberList = null;
        }
    }

    @Override
    public AmmoReportAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.ammo_report_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AmmoReportAdapter.MyViewHolder holder, int position) {
        if (null != mCv && null != mCaliberList) {
            // Skips positions past the current key list, which can happen during a swap.
            if (position >= mCaliberList.size()) {
                return;
            }

            String caliber;
            try {
                caliber = mCaliberList.get(position);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            // Prints "null" if the key has no integer value.
            Integer count = mCv.getAsInteger(caliber);

            holder.caliber.setText(caliber);
            holder.count.setText(String.valueOf(count));

            holder.itemView.setTag(caliber);
        }
    }

    @Override
    public int getItemCount() {
        return (null != mCaliberList) ? mCaliberList.size() : 0;
    }

    /**
     * Clears the previous ContentValues in place, so any other holder of that object sees it
     * emptied. A null cv leaves the list empty without calling notifyDataSetChanged. Returns the
     * new cv.
     */
    public ContentValues swapCursor(ContentValues cv) {
        if (null != mCv) {
            mCv.clear();
        }
        if (null != mCaliberList) {
            mCaliberList.clear();
        }
        mCaliberList = null;

        mCv = cv;
        if (null != cv) {
            mCaliberList = new ArrayList<>(mCv.keySet());
            mCaliberList.sort(ImageUtil::compareCalibers);
            notifyDataSetChanged();
        }

        return mCv;
    }
}
