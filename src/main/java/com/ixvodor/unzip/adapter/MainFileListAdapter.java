/*
 * Binds each ZFile of a ZFileList to a row showing icon, name, time and a count or size. For
 * compressed files the row also shows an extract button. getCount, getItem and getView call
 * getzFiles() afresh on each call, and the first two report an empty list when it or the ZFileList
 * is null. Child views are cached in a ViewHolder kept as the row tag, so recycled rows skip
 * inflation. The Handler from the constructor is only stored and passed to each button's
 * MyClickListener, together with the file's absolute path.
 */
package com.ixvodor.unzip.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;
import com.ixvodor.unzip.listener.MyClickListener;
import com.ixvodor.unzip.service.AsynImageLoader;

public class MainFileListAdapter extends BaseAdapter {

	private int resource;
	private Context mContext;
	private ZFileList zFileList;
	private LayoutInflater mInflater;
	/**
	 * Supplied by the owner; each extract button's listener receives it.
	 */
	private Handler handler;
	private AsynImageLoader mImageAsynLoader;

	public MainFileListAdapter(Context context, ZFileList zFileList, int resouce, Handler handle) {
		this.mContext = context;
		this.resource = resouce;
		this.zFileList = zFileList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = handle;

		mImageAsynLoader = new AsynImageLoader();
	}

	@Override
	public int getCount() {
		if (zFileList != null && zFileList.getzFiles() != null){
			return zFileList.getzFiles().size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (zFileList != null && zFileList.getzFiles() != null){
			return zFileList.getzFiles().get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (zFileList != null && zFileList.getzFiles() != null) {
			ZFile aZFile = zFileList.getzFiles().get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);
				holder = new ViewHolder();
				holder.itemImg = (ImageView) convertView
						.findViewById(R.id.item_img);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.itemTime = (TextView) convertView
						.findViewById(R.id.item_time);
				// The size text comes from R.id.item_count, so the row layout needs that id, not
				// item_size.
				holder.itemSize = (TextView) convertView
						.findViewById(R.id.item_count);
				// Used without a null check in the compressed-file branch, so the layout must
				// contain item_unrarBtn.
				holder.unrarButton = (Button) convertView.findViewById(R.id.item_unrarBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Object aIcon = aZFile.getIcon(mContext);

			// The tag is set before the icon is chosen, so it already names this file when
			// loadBitmap receives the view.
			holder.itemImg.setTag(aZFile.getAbsolutePath());
			
			// A null icon, or one that is neither Integer nor Drawable, leaves a recycled row's
			// previous image in place.
			if (aIcon != null) {
				// An Integer icon is a drawable resource id: the jpg and avi ids go through the
				// loader as decoded bitmaps, and any other id is set directly.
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

			// Text is bound only when all three text views exist, because findViewById returns
			// null for an id the layout lacks.
			if (holder.itemName != null && holder.itemSize != null
					&& holder.itemTime != null) {

				holder.itemName.setText(aZFile.getFile().getName());
				holder.itemSize.setText(aZFile.getCountOrSize(mContext));
				holder.itemTime.setText(aZFile.getFormatTime());

				// Resource 0 clears a selection color left over from the row's previous file.
				if (aZFile.isSelected()) {
					convertView.setBackgroundColor(mContext.getResources()
							.getColor(R.color.sky));
				} else {
					convertView.setBackgroundResource(0);
				}
				
				// Both branches set the visibility of the button and of the size text, because a
				// recycled row may last have shown the other kind of file. The listener is
				// replaced on every bind, so the button always carries the current file's path.
				if (aZFile.isCompressedFile()) {
					holder.unrarButton.setVisibility(View.VISIBLE);
					holder.itemSize.setVisibility(View.GONE);
					holder.unrarButton.setOnClickListener(new MyClickListener(aZFile.getFile().getAbsolutePath(), handler));
				} else {
					holder.unrarButton.setVisibility(View.GONE);
					holder.itemSize.setVisibility(View.VISIBLE);
				}
				
			}
		} else {
			convertView = null;
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView itemImg;
		TextView itemName;
		TextView itemSize;
		TextView itemTime;
		Button unrarButton;
	}

}
