package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Adapter to provide ammunition list views
 */
public class AmmoAdapter extends RecyclerView.Adapter<AmmoAdapter.MyViewHolder> {

    public static final int TYPE_BULLET = 0;
    public static final int TYPE_COST = 1;

    private final AmmoAdapterOnClickHandler mClickHandler;
    private Context mContext;
    private List<Ammo> mAmmoList;
    private int mType;
    private int mTextColor;

    public interface AmmoAdapterOnClickHandler {
        void onClick(long id);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, misc, count;
        TextView casing;
        SeekBar rangeBar;
        TextView rangeCount;

        MyViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.name);
            misc = view.findViewById(R.id.misc);
            count = view.findViewById(R.id.count);
            casing = view.findViewById(R.id.casing);

            view.setOnClickListener(this);
        }

        // handle a click and pass up the chain
        @Override
        public void onClick(View view) {
            // The position can be -1 while the layout is changing. Only the upper bound is checked
            // here, so list.get throws for -1 and the catch below absorbs it.
            int adapterPosition = getBindingAdapterPosition();
            if(null == mClickHandler || adapterPosition >= getItemCount()) {
                return;
            }

            try {
                mClickHandler.onClick(mAmmoList.get(adapterPosition).getDbId());
            }
            catch(IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The type is TYPE_BULLET or TYPE_COST. Any value other than TYPE_COST shows the bullet
     * layout. The color is only applied to the count text.
     */
    AmmoAdapter(AmmoAdapterOnClickHandler clickHandler, Context context, List<Ammo> ammoList, int type, int color) {
        mClickHandler = clickHandler;
        mContext = context;
        mAmmoList = ammoList;
        mType = type;
        mTextColor = color;
    }

    // Inflate the view based on the layout
    @Override
    public AmmoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ammo_list_row, parent, false);
        return new AmmoAdapter.MyViewHolder(view);
    }

    // Bullets vs cost info
    @Override
    public void onBindViewHolder(AmmoAdapter.MyViewHolder holder, int position) {
        // Should never happen but just to make sure
        if(position >= getItemCount()) {
            return;
        }

        Ammo ammo = null;
        try {
            ammo = mAmmoList.get(position);
        }
        catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        holder.name.setText(ammo.getManufacturer());
        if(TYPE_COST == mType) {
            String casing = ammo.getCasing();

            // The price per round is shown only when rounds is positive, which avoids dividing by
            // zero. For example, a price of 12.50 over 50 rounds shows "$0.25 per round". Rows are
            // recycled, so otherwise the text is cleared.
            if(ammo.getRounds() > 0) {
                holder.misc.setText(String.format(Locale.US, "$%.2f per round", ammo.getPrice() / ammo.getRounds()));
            }
            else {
                holder.misc.setText("");
            }

            // Empty, "Other" and "None (Muzzleload)" casings are hidden. Rows are recycled, so the
            // GONE branch is needed to hide a casing left over from an earlier row.
            if(!casing.isEmpty() && !casing.equals("Other") && !casing.equals("None (Muzzleload)")) {
                holder.casing.setText(String.format(Locale.US, "%s Casing", ammo.getCasing()));
                holder.casing.setVisibility(View.VISIBLE);
            }
            else {
                holder.casing.setVisibility(View.GONE);
            }
        }
        else {
            holder.misc.setText(ammo.getType(mContext));
            holder.casing.setVisibility(View.GONE);
        }
        holder.count.setText(String.valueOf(ammo.getCount()));
        holder.count.setTextColor(mTextColor);

        // Store the dbId in the view
        holder.itemView.setTag(ammo.getDbId());
    }

    // total number of elements in list
    @Override
    public int getItemCount() {
        return null != mAmmoList ? mAmmoList.size() : 0;
    }

    // Replace the data behind the view
    public List<Ammo> swapCursor(List<Ammo> ammoList) {
        // The old list is cleared before it is replaced, so a caller must not keep using a list it
        // passed in earlier. An equal list causes no clear and no refresh.
        if(null == mAmmoList || !mAmmoList.equals(ammoList)) {
            if(null != mAmmoList) {
                mAmmoList.clear();
            }
            mAmmoList = ammoList;
            notifyDataSetChanged();
        }

        return mAmmoList;
    }
}
