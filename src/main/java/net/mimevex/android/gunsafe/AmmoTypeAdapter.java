package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Adapter to provide ammunition type list views. A row shows the type (caliber and projectile),
 * the manufacturers in stock, the casing and the total count. A count under the type's minimum
 * is drawn in the highlight color.
 */
public class AmmoTypeAdapter extends RecyclerView.Adapter<AmmoTypeAdapter.MyViewHolder> {

    private static final String TAG = "GunSafe:: AmmoTypeAdapter";

    private final AmmoTypeAdapterOnClickHandler mClickHandler;
    private Context mContext;
    private List<AmmoType> mAmmoTypeList;
    private int mTextColor;
    private int mHiliteColor;

    /**
     * onClick(long) gets the AmmoType row id. A type that has no row id yet (-1, a type
     * genAmmoTypeList built from the inventory) is passed by its type string instead.
     */
    public interface AmmoTypeAdapterOnClickHandler {
        void onClick(long id);
        void onClick(String s);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, misc, count;
        TextView casing;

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
            // NO_POSITION comes back while the holder is being removed or before layout.
            int adapterPosition = getBindingAdapterPosition();
            if (null == mClickHandler || RecyclerView.NO_POSITION == adapterPosition
                    || adapterPosition >= getItemCount()) {
                return;
            }

            try {
                AmmoType ammoType = mAmmoTypeList.get(adapterPosition);
                if (0 <= ammoType.getDbId()) {
                    mClickHandler.onClick(ammoType.getDbId());
                } else {
                    mClickHandler.onClick(ammoType.getType(mContext));
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The color is used for the count text, and also as the highlight until setTextColor is
     * called.
     */
    AmmoTypeAdapter(AmmoTypeAdapterOnClickHandler clickHandler, Context context, List<AmmoType> ammoTypeList, int color) {
        mClickHandler = clickHandler;
        mContext = context;
        mAmmoTypeList = ammoTypeList;
        mTextColor = color;
        mHiliteColor = color;
    }

    // Inflate the view based on the layout
    @NonNull
    @Override
    public AmmoTypeAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ammo_list_row, parent, false);
        return new AmmoTypeAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AmmoTypeAdapter.MyViewHolder holder, int position) {
        // Should never happen but just to make sure
        if (position >= getItemCount()) {
            return;
        }

        AmmoType ammoType;
        try {
            ammoType = mAmmoTypeList.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }

        holder.name.setText(ammoType.getType(mContext));
        // genAmmoTypeList sets the manufacturer to the comma list of those in stock
        holder.misc.setText(ammoType.getManufacturer());

        // Same rule as AmmoAdapter: empty, "Other" and "None (Muzzleload)" casings are hidden.
        // Rows are recycled, so the GONE branch hides a casing left over from an earlier row.
        String casing = ammoType.getCasing();
        if (!casing.isEmpty() && !casing.equals("Other") && !casing.equals("None (Muzzleload)")) {
            holder.casing.setText(String.format(Locale.US, "%s Casing", casing));
            holder.casing.setVisibility(View.VISIBLE);
        } else {
            holder.casing.setVisibility(View.GONE);
        }

        holder.count.setText(String.valueOf(ammoType.getCount()));
        // Strictly below the minimum, the same test NotifyAmmoWork uses for low inventory
        if (ammoType.getCount() < ammoType.getMinThreshold()) {
            holder.count.setTextColor(mHiliteColor);
        } else {
            holder.count.setTextColor(mTextColor);
        }

        // Store the dbId in the view
        holder.itemView.setTag(ammoType.getDbId());
    }

    // total number of elements in list
    @Override
    public int getItemCount() {
        return null != mAmmoTypeList ? mAmmoTypeList.size() : 0;
    }

    /**
     * Replaces the data behind the view and returns the list now in use. The old list is cleared
     * before it is replaced, so a caller must not keep using a list it passed in earlier. An equal
     * list causes no clear and no refresh.
     */
    public List<AmmoType> swapCursor(List<AmmoType> ammoTypeList) {
        if (null == mAmmoTypeList || !mAmmoTypeList.equals(ammoTypeList)) {
            if (null != mAmmoTypeList) {
                mAmmoTypeList.clear();
            }
            mAmmoTypeList = ammoTypeList;
            notifyDataSetChanged();
        }

        return mAmmoTypeList;
    }

    public void setTextColor(int clr, int hclr) {
        mTextColor = clr;
        mHiliteColor = hclr;
    }
}
