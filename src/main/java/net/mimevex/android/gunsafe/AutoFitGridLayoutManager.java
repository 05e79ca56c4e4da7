package net.mimevex.android.gunsafe;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView LayoutManager that behaves much like a GridView except that the cell size is
 * a bit more flexible.  It can determine the number of columns (for vertical scrolling) rows
 * (for horizontal scrolling) based on the width/height of the RecyclerView.
 * In vertical orientation, make sure the RecyclerView does not have a layout_width of
 * "wrap_content"!  In horizontal orientation, there should be no layout_height of "wrap_content".
 */

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private int mMaxWidth;
    private int mMaxHeight;
    private boolean mCellSizeChanged;

    /**
     * Starts with one span. setCellSize marks the size changed, so the first layout computes the
     * real span count.
     */
    public AutoFitGridLayoutManager(Context context, final int maxWidth, final int maxHeight) {
        super(context, 1);
        setCellSize(maxWidth, maxHeight);
    }

    /**
     * set the size of the grid cell
     * @param maxWidth maximum width
     * @param maxHeight maximum height
     */
    public void setCellSize(final int maxWidth, final int maxHeight) {
        // Sizes of zero or less, or equal to the current one, are ignored and do not mark the span
        // count for recount.
        if (0 < maxWidth && maxWidth != mMaxWidth) {
            mMaxWidth = maxWidth;
            mCellSizeChanged = true;
        }
        if (0 < maxHeight && maxHeight != mMaxHeight) {
            mMaxHeight = maxHeight;
            mCellSizeChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mCellSizeChanged) {
            final int columnCount;
            if (VERTICAL == getOrientation()) {
                // Cells that fit in the padded width, never fewer than one: width 1080, padding 16
                // each side, maxWidth 300 gives 1048 / 300 = 3 columns.
                columnCount = Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / mMaxWidth);
            }
            else {
                columnCount = Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / mMaxHeight);
            }
            setSpanCount(columnCount);
        }

        super.onLayoutChildren(recycler, state);
    }

}
