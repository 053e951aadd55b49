/*
 * Adapter for the horizontal banner list. Each row inflates one image item and asks the Universal
 * Image Loader singleton to display that row's "img" URL into it, reusing recycled rows.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evretix.View.HorizontalListView;
import com.evretix.shop.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 首页横向广告条: 每行显示一张广告图(img, 完整地址)
 */
public class GalleryAdapter extends BaseAdapter {
	Context context;
	List<HashMap<String, String>> list;
	/**
	 * Used only as the parent when inflating rows, so the item's layout parameters are resolved
	 * against the list.
	 */
	HorizontalListView listView;

	public GalleryAdapter(Context context, List<HashMap<String, String>> list, HorizontalListView listView) {
		super();
		this.context = context;
		this.list = list;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	// 点击事件用id取list里的广告, 所以id就是位置
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the list adds the returned row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.horizontal_list_item, listView, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.imageview1);
		ImageLoader.getInstance().displayImage(list.get(position).get("img"), image);
		return convertView;
	}
}
