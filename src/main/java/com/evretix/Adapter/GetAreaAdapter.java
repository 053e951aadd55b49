/*
 * Spinner adapter for regions. Each row shows region_name in the platform's simple spinner item,
 * and getItem returns the whole map so the caller can read region_id from it.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * 地区下拉框: 每行显示region_name, getItem返回该行的HashMap(含region_id)
 */
public class GetAreaAdapter extends BaseAdapter {
	Context context;
	List<HashMap<String, String>> list;

	public GetAreaAdapter(Context context, List<HashMap<String, String>> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's map itself, so a selection listener can read any of its keys, such as
		// region_id.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_spinner_item is a TextView, which is why the convert view can be
			// cast directly.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		((TextView) convertView).setText(list.get(position).get("region_name"));
		return convertView;
	}
}
