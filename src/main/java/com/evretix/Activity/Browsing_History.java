/*
 * Lists goods the user has viewed, read once from the local database when the activity is created,
 * in a staggered grid. Each row comes from DatabaseHelper.CursorQuery and holds goods_name,
 * goods_price, goods_id and goods_img as raw image bytes. The adapter decodes those bytes through
 * ImageDispose for display, and a tap opens DetailActivity with that goods_id. The back button
 * finishes the activity; the search button opens SearchActivity and then finishes this one.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretix.View.StaggeredGridView;
import com.evretix.db.DatabaseHelper;
import com.evretix.shop.R;
import com.evretix.util.ImageDispose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Browsing_History extends BaseActivity {
	StaggeredGridView history_gridview;

	TextView title;
	List<HashMap<String, Object>> lists;
	/**
	 * Helper for the local database file EvreTix.db at schema version 1.
	 */
	DatabaseHelper datab = new DatabaseHelper(Browsing_History.this,
			"EvreTix.db", null, 1);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browsing_history);
		lists = new ArrayList<HashMap<String, Object>>();
		// Replaces the empty list just created. It must be assigned before setAdapter below, since
		// the adapter's getCount reads lists.
		lists = datab.CursorQuery();
		Log.d("listslistslists", lists.toString());
		initTitleBar(R.drawable.back, "浏览记录", 0, R.drawable.sousuot);
		ib_Left = (ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ib_Right_tow = (ImageButton) findViewById(R.id.tv_Right_tow);
		ib_Right_tow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Browsing_History.this,
						SearchActivity.class);
				startActivity(intent);
				// Finishing after starting the search means going back from search does not return
				// to this history screen.
				finish();
			}
		});
		history_gridview = (StaggeredGridView) findViewById(R.id.history_gridview);
		history_gridview.setAdapter(adapter);
		history_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(Browsing_History.this,
						DetailActivity.class);
				// goods_id is stored as an Object and converted to a String for the id extra.
				intent.putExtra("id", lists.get(position).get("goods_id").toString());
				startActivity(intent);
			}
		});

	}

	/**
	 * Built with the activity, before onCreate runs. It reads the field lists at call time, so it
	 * shows whatever list is assigned there.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A row is inflated only when no recycled view is offered; the ViewHolder stored as
			// the tag saves repeated findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(Browsing_History.this)
						.inflate(R.layout.browsing_history_item, null);
				vh = new ViewHolder();
				vh.history_img = (ImageView) convertView
						.findViewById(R.id.history_img);
				vh.history_text = (TextView) convertView
						.findViewById(R.id.history_text);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.name.setText(lists.get(position).get("goods_name").toString());
			vh.history_text.setText("¥ "
					+ lists.get(position).get("goods_price").toString());
			// goods_img holds raw image bytes, which are decoded into a new bitmap each time a row
			// is bound.
			Bitmap bitmap = ImageDispose.getPicFromBytes((byte[]) lists.get(
					position).get("goods_img"), null);
			vh.history_img.setImageBitmap(bitmap);

			return convertView;
		}

		class ViewHolder {
			ImageView history_img;
			private TextView history_text, name;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public int getCount() {
			return lists.size();
		}

	};
}
