/*
 * Binds a list of names to rows that each have a label and a delete icon, and forwards row taps
 * and icon taps to an OnClickHandler by name. An optional check list hides the delete icon for the
 * names it contains. swapList replaces the names and refreshes only when the new list differs.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

    private List<String> mListText;
    /**
     * Names whose delete icon is hidden; while null, each icon keeps the visibility it was
     * inflated with.
     */
    private List<String> mChkList;
    private Context mContext;
    private OnClickHandler mClickHandler;

    interface OnClickHandler {
        void onClick(String name);
        void onDelete(String name);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvText;
        private ImageView ivDelete;

        public MyViewHolder(View view) {
            super(view);
            tvText = view.findViewById(R.id.custom_text);
            ivDelete = view.findViewById(R.id.custom_delete);
            ivDelete.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * The row and the icon share this listener and are told apart by view id. A position of
         * NO_POSITION (-1) makes get throw; the exception is printed instead of being passed to
         * the handler.
         */
        @Override
        public void onClick(View view) {
            try {
                if (view.getId() == R.id.custom_delete) {
                    mClickHandler.onDelete(mListText.get(getBindingAdapterPosition()));
                } else {
                    mClickHandler.onClick(mListText.get(getBindingAdapterPosition()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CustomAdapter(Context context, OnClickHandler handler, List<String> list) {
        mContext = context;
        mClickHandler = handler;
        mListText = list;
        mChkList = null;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.custom_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (position >= 0 && position < mListText.size()) {
            try {
                String data = mListText.get(position);
                // Blank names show as "*NO BRAND*", and the check against mChkList then uses that
                // label.
                if (data.trim().isEmpty()) {
                    data = "*NO BRAND*";
                }
                holder.tvText.setText(data);
                if (mChkList != null) {
                    if (mChkList.contains(data)) {
                        holder.ivDelete.setVisibility(View.GONE);
                    } else {
                        holder.ivDelete.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mListText != null ? mListText.size() : 0;
    }

    /**
     * List.equals compares elements, so an equal new list keeps the old reference and triggers no
     * refresh, while null clears the list and refreshes. Returns the list now held.
     */
    List<String> swapList(List<String> data) {
        // check if this is a new list
        if (data == null || !data.equals(mListText)) {
            mListText = data;
            this.notifyDataSetChanged();
        }
        return mListText;
    }

    /**
     * Stores the list without notifying, so it applies when rows are next bound.
     */
    void setChkList(List<String> list) {
        this.mChkList = list;
    }

}
