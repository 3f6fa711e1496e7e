/*
 * Binds each ZFile of a ZFileList to a list row that shows an icon, the file name, a formatted
 * time and a count or size. getCount, getItem and getView call zFileList.getzFiles() on each call
 * instead of keeping their own copy, and the first two report an empty list when either the
 * ZFileList or its file list is null. Each row keeps its child views in a ViewHolder stored as the
 * row's tag, so inflation and view lookups happen only when the ListView has no recycled row to
 * offer.
 */
package com.ixvodor.unzip.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;
import com.ixvodor.unzip.service.AsynImageLoader;

public class CategoryListAdapter extends BaseAdapter {

    private int resource;
    private Context mContext;
    private ZFileList zFileList;
    private LayoutInflater mInflater;
    /**
     * One loader per adapter, shared by every row this adapter binds.
     */
    private AsynImageLoader mImageAsynLoader;

    public CategoryListAdapter(Context context, ZFileList zFileList,
                               int resouce) {
        this.mContext = context;
        this.resource = resouce;
        this.zFileList = zFileList;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageAsynLoader = new AsynImageLoader();
    }

    @Override
    public int getCount() {
        if (zFileList != null && zFileList.getzFiles() != null) {
            return zFileList.getzFiles().size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (zFileList != null && zFileList.getzFiles() != null) {
            return zFileList.getzFiles().get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row slot rather than the file shown in
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (zFileList != null && zFileList.getzFiles() != null) {
            ZFile aZFile = zFileList.getzFiles().get(position);
            ViewHolder holder;

            // No recycled row: inflate with a null parent, look up the four child views once and
            // keep them in the tag for later binds.
            if (convertView == null) {
                convertView = mInflater.inflate(resource, null);
                holder = new ViewHolder();
                holder.itemImg = (ImageView) convertView
                        .findViewById(R.id.item_img);
                holder.itemName = (TextView) convertView
                        .findViewById(R.id.item_name);
                holder.itemTime = (TextView) convertView
                        .findViewById(R.id.item_time);
                holder.itemSize = (TextView) convertView
                        .findViewById(R.id.item_size);
                convertView.setTag(holder);
            } else {
                // A recycled row still carries the holder set when it was first inflated, so its
                // views are reused and rebound below.
                holder = (ViewHolder) convertView.getTag();
            }

            Object aIcon = aZFile.getIcon(mContext);

            // The tag is set before the icon is chosen, so it already names this file when
            // loadBitmap receives the view.
            holder.itemImg.setTag(aZFile.getAbsolutePath());

            // A null icon skips this block, so a recycled row keeps whatever image it showed
            // before.
            if (aIcon != null) {
                // An Integer icon is a drawable resource id: the jpg and avi ids are decoded to a
                // Bitmap here and handed to the loader, and any other id is set directly.
                if (aIcon instanceof Integer) {
                    if (((Integer) aIcon).intValue() == R.drawable.jpg) {
                        mImageAsynLoader.loadBitmap(holder.itemImg, BitmapFactory
                                .decodeResource(mContext.getResources(),
                                        R.drawable.jpg));
                    } else if (((Integer) aIcon).intValue() == R.drawable.avi) {
                        mImageAsynLoader.loadBitmap(holder.itemImg, BitmapFactory
                                .decodeResource(mContext.getResources(),
                                        R.drawable.avi));

                    } else {

                        holder.itemImg.setImageResource(((Integer) aIcon)
                                .intValue());
                    }

                } else if (aIcon instanceof Drawable) {
                    holder.itemImg.setImageDrawable((Drawable) aIcon);
                }

            }

            // Text is bound only when the layout passed as resource has all three text views,
            // because findViewById returns null for an id the layout lacks.
            if (holder.itemName != null && holder.itemSize != null
                    && holder.itemTime != null) {

                holder.itemName.setText(aZFile.getFile().getName());
                holder.itemSize.setText(aZFile.getCountOrSize(mContext));
                holder.itemTime.setText(aZFile.getFormatTime());

                // Resource 0 clears the background, which a recycled row needs when it was last
                // bound to a selected file.
                if (aZFile.isSelected()) {
                    convertView.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.sky));
                } else {
                    convertView.setBackgroundResource(0);
                }
            }
        } else {
            convertView = null;
        }
        return convertView;
    }

    /**
     * Caches a row's child views; being static, it holds no reference to the adapter.
     */
    static class ViewHolder {
        ImageView itemImg;
        TextView itemName;
        TextView itemSize;
        TextView itemTime;
    }

}
