package com.ixvodor.unzip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.box.unzip.R;
import com.ixvodor.unzip.listener.MyClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds an archive listing like a SimpleAdapter. A selected row ("item_select") is drawn sky, and
 * each row's button reports the row's "item_path" to the handler through MyClickListener. A null
 * listing gives no rows.
 */
public class UnpackListAdapter extends SimpleAdapter {

	private List<HashMap<String, Object>> data;
	private Handler handler;

	public UnpackListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to, Handler handler) {
		super(context, data == null ? new ArrayList<Map<String, Object>>() : data, resource, from, to);
		this.data = data;
		this.handler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HashMap<String, Object> item = data.get(position);
		if ((Boolean) item.get("item_select")) {
			view.setBackgroundColor(view.getResources().getColor(R.color.sky));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		view.findViewById(R.id.item_unrarBtn).setOnClickListener(
				new MyClickListener((String) item.get("item_path"), handler));
		return view;
	}
}
