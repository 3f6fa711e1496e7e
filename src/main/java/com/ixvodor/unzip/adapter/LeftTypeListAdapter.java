/*
 * Shows one row per FileCategoryEntity, with a color swatch, the category name, an item count and
 * a total size. The count and size are fetched from MediaStoreTool each time a row is bound and
 * are not cached, so every scroll repeats the lookup.
 */
package com.ixvodor.unzip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.FileCategoryEntity;
import com.ixvodor.unzip.utils.MediaStoreTool;
import com.ixvodor.unzip.utils.Tools;

import java.util.List;

public class LeftTypeListAdapter extends BaseAdapter {

	private Context mContext;
	private int resource;
	private List<FileCategoryEntity> fileCategorys;

	public LeftTypeListAdapter(Context mContext,
                               List<FileCategoryEntity> fileCategorys, int resouce) {
		this.mContext = mContext;
		this.fileCategorys = fileCategorys;
		this.resource = resouce;
	}

	@Override
	public int getCount() {
		// The list is used as given, so a null list makes this throw a NullPointerException.
		return fileCategorys.size();
	}

	@Override
	public Object getItem(int position) {
		return fileCategorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileCategoryEntity aFileCategory = fileCategorys.get(position);

		// Only inflation is skipped for recycled rows; the four child views are looked up again on
		// every bind, since no holder is kept.
		if (convertView == null) {
			LayoutInflater inflator = LayoutInflater.from(mContext);
			convertView = inflator.inflate(resource, null);
		}

		View mColor = convertView.findViewById(R.id.item_color);
		TextView mTypeName = (TextView) convertView
				.findViewById(R.id.item_name);
		TextView mCount = (TextView) convertView.findViewById(R.id.item_count);
		TextView mSize = (TextView) convertView.findViewById(R.id.item_size);

		// Index 0 is shown as the count with a unit suffix, and index 1 is passed to
		// formatFileSize.
		long[] countAndSize = MediaStoreTool.getCountAndSizeByCategory(
				mContext, aFileCategory.getmCategory());

		Tools.getSdcardTotalAndUseSize();

		mColor.setBackgroundColor(aFileCategory.getmColor());
		mTypeName.setText(aFileCategory.getmName());
		mCount.setText(countAndSize[0] + "项");
		mSize.setText(Tools.formatFileSize(countAndSize[1]));
		return convertView;
	}

}
