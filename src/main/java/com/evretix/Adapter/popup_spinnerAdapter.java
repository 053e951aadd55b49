/*
 * Lists address maps as rows that show the consignee and its default_add value side by side.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class popup_spinnerAdapter extends BaseAdapter{
	
	Context context;
	List<Map<String,String>> list3;
	
	public popup_spinnerAdapter(Context context,
			List<Map<String, String>> list3) {
		super();
		this.context = context;
		this.list3 = list3;
	}

	@Override
	public int getCount() {
		return list3.size();
	}

	@Override
	public Object getItem(int position) {
		return list3.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new horizontal layout on every call and ignores convertView, so no rows are
		// recycled.
		LinearLayout l2=new LinearLayout(context);
		l2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv2=new TextView(context);
		TextView tv3=new TextView(context);
		tv2.setPadding(0, 0, 20, 0);
		tv3.setGravity(Gravity.RIGHT);
		// Concatenating with "" turns a missing key into the text "null" instead of throwing.
		tv2.setText(""+list3.get(position).get("consignee"));
		tv3.setText(""+list3.get(position).get("default_add"));
		tv3.setSingleLine();
		l2.addView(tv2);
		l2.addView(tv3);

		return l2;
	}

}
