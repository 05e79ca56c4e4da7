/*
 * RecyclerView adapter that shows one image per file path, decoded by ImageUtil with the width and
 * height given at construction. Each view holder keeps the bitmap it displays, so that rebinding
 * or recycling the holder can detach that bitmap from its ImageView and recycle it. swapList
 * replaces the path list and rebinds every row.
 */
package net.mimevex.android.gunsafe;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GunImageAdapter extends RecyclerView.Adapter<GunImageAdapter.MyViewHolder>
{

    /**
     * Target size passed to ImageUtil for every decode.
     */
    private int mWidth;
    private int mHeight;
    private List<String> mImageList;

    GunImageAdapter(int width, int height, List<String> imageList)
    {
        mWidth = width;
        mHeight = height;
        mImageList = imageList;
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mImageView;
        /**
         * Bitmap currently shown by mImageView, kept so it can be recycled; null when none is
         * held.
         */
        Bitmap    mBitmap;

        public MyViewHolder(View view)
        {
            super(view);
            mImageView = view.findViewById(R.id.imageView);
            mBitmap = null;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gun_image_row,
                        parent,
                        false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder viewHolder, int position)
    {
        // A position outside the list leaves the holder unchanged.
        if(position < 0 || position >= getItemCount())
            return;

        // Release the previously bound image
        if(viewHolder.mBitmap != null && !viewHolder.mBitmap.isRecycled())
        {
            // Detaching first keeps the ImageView from drawing a recycled bitmap.
            viewHolder.mImageView.setImageBitmap(null);
            viewHolder.mBitmap.recycle();
            viewHolder.mBitmap = null;
        }
        try
        {
            Bitmap newBitmap = ImageUtil.decodeSampledBitmapFromFile(mImageList.get(position), mWidth, mHeight);
            viewHolder.mImageView.setImageBitmap(newBitmap);
            viewHolder.mBitmap = newBitmap;
        }
        catch(Exception exception)
        {
            // On a failed decode, mBitmap stays null and any earlier bitmap has already been
            // released above.
            exception.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(MyViewHolder viewHolder)
    {
        super.onViewRecycled(viewHolder);
        // Frees the decoded pixels of a holder that is going back to the pool.
        viewHolder.mImageView.setImageBitmap(null);
        if(viewHolder.mBitmap != null && !viewHolder.mBitmap.isRecycled())
            viewHolder.mBitmap.recycle();
        viewHolder.mBitmap = null;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return mImageList != null ? mImageList.size() : 0;
    }

    public List<String> swapList(List<String> newList)
    {
        mImageList = newList;
        // Rebinding frees each holder's old bitmap before it decodes a new one; the method returns
        // the list it was given.
        notifyDataSetChanged();
        return mImageList;
    }

}
