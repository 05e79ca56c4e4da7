/*
 * Lists one row per manufacturer for the ammunition whose caliber and type string matches, and
 * lets the user set a round count with a seek bar and four step buttons. The constructor builds
 * the manufacturer list once from the ammo list. getItemCount and onBindViewHolder index into that
 * list, and binding looks up the matching Ammo again to fill in its counts. Every progress change
 * in a row is mapped back to an Ammo database id and sent to the RangeBagCallbackHandler. The
 * flags are read when rows are created or bound, so their setters must be called before rows are
 * built.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RangeBagProjectileAdapter extends RecyclerView.Adapter<RangeBagProjectileAdapter.MyViewHolder> {

    /**
     * Caliber and type joined by a space, so "9mm" and "FMJ" give "9mm FMJ". Rows match only Ammo
     * whose getType(mContext) equals this string exactly.
     */
    private String mType;
    private List<Ammo> mAmmoList;
    /**
     * Distinct manufacturers in first-seen order, one row per entry, so a row position indexes
     * this list.
     */
    private List<String> mMfgList;
    /**
     * Preset range counts, parallel to mAmmoList by index rather than by row. Binding checks it
     * for null.
     */
    private List<Integer> mAmmoCountList;
    private Context mContext;
    private final RangeBagCallbackHandler mCallbackHandler;
    /**
     * When this is false, or when mSeekBarFlag is false, the four step buttons are hidden and get
     * no listeners.
     */
    private boolean mIconFlag;
    /**
     * Chooses between the editable seek-bar layout and a read-only fired-count layout.
     */
    private boolean mSeekBarFlag;
    /**
     * When true, binding starts each seek bar at the full count instead of the preset from
     * mAmmoCountList.
     */
    private boolean mRangeDoneFlag;
    private int mThemeId;

    /**
     * Receives the chosen count for an Ammo database id each time a row's seek bar progress
     * changes.
     */
    public interface RangeBagCallbackHandler {
        void onUpdateAmmoCount(long dbId, int count);
    }

    // Provide a reference to the views for each data item
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mfgView;
        TextView count;
        TextView firedCount;
        TextView label;
        ImageButton buttonPlus;
        ImageButton buttonMinus;
        ImageButton buttonPlusX;
        ImageButton buttonMinusX;
        TextView rangeCount;
        SeekBar rangeBar;

        /**
         * Reads the adapter's flags and theme when the holder is created, so a holder built before
         * a flag changes keeps its old button and visibility setup.
         */
        MyViewHolder(View v) {
            super(v);
            mfgView = v.findViewById(R.id.manufacturer);
            count = v.findViewById(R.id.count);
            firedCount = v.findViewById(R.id.firedCount);
            label = v.findViewById(R.id.label);
            buttonPlus = v.findViewById(R.id.imageButtonPlus);
            buttonMinus = v.findViewById(R.id.imageButtonMinus);
            buttonPlusX = v.findViewById(R.id.imageButtonPlusX);
            buttonMinusX = v.findViewById(R.id.imageButtonMinusX);
            rangeCount = v.findViewById(R.id.rangeCount);
            rangeBar = v.findViewById(R.id.rangeBar);

            // Only the two dark themes give the step buttons an explicit background color.
            if((R.style.AppThemeDark == mThemeId) || (R.style.AppThemeDark_Black == mThemeId)){
                buttonPlus.setBackgroundColor(mContext.getColor(R.color.colorButtonBackground));
                buttonMinus.setBackgroundColor(mContext.getColor(R.color.colorButtonBackground));
                buttonPlusX.setBackgroundColor(mContext.getColor(R.color.colorButtonBackground));
                buttonMinusX.setBackgroundColor(mContext.getColor(R.color.colorButtonBackground));
            }
            if(mIconFlag && mSeekBarFlag) {
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The seek bar progress is the source of truth. The button updates the
                        // text and the progress, and the progress listener then forwards the new
                        // count.
                        int curCount = rangeBar.getProgress();
                        if (curCount < rangeBar.getMax()) {
                            rangeCount.setText(String.valueOf(++curCount));
                            rangeBar.setProgress(curCount);
                        }
                    }
                });

                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int curCount = rangeBar.getProgress();
                        if (curCount > 0) {
                            rangeCount.setText(String.valueOf(--curCount));
                            rangeBar.setProgress(curCount);
                        }
                    }
                });

                buttonPlusX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int curCount = rangeBar.getProgress();
                        if (curCount < rangeBar.getMax()) {
                            // Steps up by ten and clamps at the maximum: progress 95 with max 100
                            // becomes 100, not 105.
                            if ((curCount += 10) > rangeBar.getMax()) {
                                curCount = rangeBar.getMax();
                            }
                            rangeCount.setText(String.valueOf(curCount));
                            rangeBar.setProgress(curCount);
                        }
                    }
                });

                buttonMinusX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int curCount = rangeBar.getProgress();
                        if (curCount > 0) {
                            // Steps down by ten and clamps at zero: progress 4 becomes 0, not -6.
                            if ((curCount -= 10) < 0) {
                                curCount = 0;
                            }
                            rangeCount.setText(String.valueOf(curCount));
                            rangeBar.setProgress(curCount);
                        }
                    }
                });
            } else {
                buttonPlus.setVisibility(View.GONE);
                buttonPlusX.setVisibility(View.GONE);
                buttonMinus.setVisibility(View.GONE);
                buttonMinusX.setVisibility(View.GONE);
            }

            // Read-only mode shows the fired count and its label, and hides every range-count
            // widget.
            if(!mSeekBarFlag){
                firedCount.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                rangeCount.setVisibility(View.GONE);
                count.setVisibility(View.GONE);
                rangeBar.setVisibility(View.GONE);
            } else {
                rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progressCount = 0;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressCount = progress;
                        rangeCount.setText(String.valueOf(progressCount));
                        rangeBagCallback(seekBar, progressCount);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
            }
        }

        /**
         * Finds the database id by matching the row's manufacturer and mType against every Ammo,
         * and the last match wins. With no match the id stays -1 and nothing is sent.
         */
        void rangeBagCallback(View view, int progress) {
            long id = -1;
            for (Ammo ammo : mAmmoList) {
                try {
                    if (mMfgList.get(this.getBindingAdapterPosition()).equals(ammo.getManufacturer()) &&
                            mType.equals(ammo.getType(mContext))) {
                        id = ammo.getDbId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ( 0 <= id) {
                mCallbackHandler.onUpdateAmmoCount(id, progress);
            }
        }
    }

    // Provide a suitable constructor
    RangeBagProjectileAdapter(RangeBagCallbackHandler handler, Context context, int theme, String caliber, String type,
                              List<Ammo> ammoList, List<Integer> countList) {
        // mContext must be set before mfgList runs, because matching calls getType(mContext).
        mContext = context;
        mThemeId = theme;
        mType = caliber + " " + type;
        mAmmoList = ammoList;
        mAmmoCountList = countList;
        mMfgList = mfgList(mType, mAmmoList);
        mCallbackHandler = handler;
        // The defaults give the editable seek-bar layout with step buttons, and presets taken from
        // the count list.
        mIconFlag = true;
        mSeekBarFlag = true;
        mRangeDoneFlag = false;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(mContext).inflate(R.layout.rangebag_manufacturer_row, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Positions past the manufacturer list are left unbound.
        if (position >= mMfgList.size()) {
            return;
        }
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        for (Ammo ammo : mAmmoList) {
            try {
                if (mMfgList.get(position).equals(ammo.getManufacturer()) &&
                        mType.equals(ammo.getType(mContext))) {
                    holder.mfgView.setText(mMfgList.get(position));
                    if (!mSeekBarFlag) {
                        holder.firedCount.setText(String.valueOf(ammo.getCount()));
                    } else {
                        holder.count.setText(String.valueOf(ammo.getCount()));
                        // The max is set before the progress, so the seek bar caps the progress at
                        // the rounds on hand.
                        holder.rangeBar.setMax(ammo.getCount());
                        int rangeCount = 0;
                        if(mRangeDoneFlag) {
                            rangeCount = ammo.getCount();
                        } else {
                            // indexOf relies on Ammo equality. The count list is read at that
                            // index only when the list exists and is long enough; otherwise the
                            // row starts at 0.
                            int idx = mAmmoList.indexOf(ammo);
                            if (0 <= idx && null != mAmmoCountList && idx < mAmmoCountList.size()) {
                                rangeCount = mAmmoCountList.get(idx);
                            }
                        }
                        holder.rangeCount.setText(String.valueOf(rangeCount));
                        holder.rangeBar.setProgress(rangeCount);
                    }
                    holder.itemView.setTag(mMfgList.get(position));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects each manufacturer once, in first-seen order, from Ammo whose type string equals
     * type. For example, matching entries from X, Y, X yield [X, Y].
     */
    public List<String> mfgList(String type, List<Ammo> ammoList) {
        List<String> mfgList = new ArrayList<>();
        String mfgName;
        for(Ammo ammo : ammoList) {
            mfgName = ammo.getManufacturer();
            if((type.equals(ammo.getType(mContext))) && !mfgList.contains(mfgName)) {
                mfgList.add(mfgName);
            }
        }
        return mfgList;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mMfgList.size();
    }

    /**
     * These setters only store the flag. Rows already created or bound keep their state until they
     * are rebuilt or rebound.
     */
    public void setIconFlag(boolean yesno) { mIconFlag = yesno; }

    public void setRangeDoneFlag(boolean yesno) { mRangeDoneFlag = yesno; }

    public void setSeekBarFlag(boolean yesno) { mSeekBarFlag = yesno; }
}
