/*
 * Shows promotional goods from a list of string maps: each row gets a name, price, thumbnail and
 * promotion start and end times, and a tap opens DetailActivity with the row's goods_id. getData
 * sends a request on a background thread. Depending on the map's "act", it then posts a message
 * that mHandler uses to mark the row ("update") or remove it ("delete") on the adapter's thread.
 * The row is captured before the thread starts, so later list edits do not change which row the
 * reply acts on.
 */
package com.evretix.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evretix.Activity.DetailActivity;
import com.evretix.View.HKImageView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("SimpleDateFormat")
public class NotegoodsAdapter extends BaseAdapter {
	Boolean set = false;
	Context context;
	ArrayList<HashMap<String, String>> list;
	ImageDownLoader imageloader;
	SharedPreferences sh;
	HashMap<String, String> map;
	String back;
	HashMap<String, String> map1;
	private LayoutInflater mInflater;

	/**
	 * Handler() binds to the looper of the thread that builds the adapter, so it must be built on
	 * the main thread for the list edits and notifyDataSetChanged to run there. what 1 sets "i" to
	 * "2"; what 2 removes the row. The row (obj) is the one at the request's position when it started.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				((HashMap<String, String>) msg.obj).put("i", "2");
				notifyDataSetChanged();
				break;
			case 2:
				// List.remove(Object) matches by equals, and HashMap equality compares contents,
				// so when two rows hold identical entries the first of them is removed.
				list.remove(msg.obj);
				notifyDataSetChanged();
				break;
			}
		};
	};

	public NotegoodsAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		super();
		this.context = context;
		this.list = list;
		sh = context.getSharedPreferences("user", context.MODE_PRIVATE);
		imageloader = new ImageDownLoader(context);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled convertView carries its holder in the tag, so only newly inflated views pay
		// for findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.note_goodslist_item, null);
			holder.tg_goodsprice = (TextView) convertView.findViewById(R.id.tg_goodsprice);
			holder.promote_start = (TextView) convertView.findViewById(R.id.promote_start);
			holder.promote_end = (TextView) convertView.findViewById(R.id.promote_end);
			holder.tg_goodsname = (TextView) convertView.findViewById(R.id.tg_goodsname);
			holder.tg_image = (HKImageView) convertView.findViewById(R.id.tg_image);
			holder.note_item = (LinearLayout) convertView.findViewById(R.id.note_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tg_goodsname.setText(list.get(position).get("goods_name"));
		holder.tg_goodsprice.setText("价格:" + list.get(position).get("shop_price"));
		setImageView(holder.tg_image, list.get(position).get("goods_thumb"));
		String starttimes = list.get(position).get("promote_start_date");
		String endtimes = list.get(position).get("promote_end_date");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Promotion dates are stored as seconds, so "60" becomes 60000 ms. Integer.parseInt throws
		// on non-numeric text or on values above 2147483647, which fails the whole getView.
		starttimes = sdf.format(new Date(Integer.parseInt(starttimes) * 1000L));
		endtimes = sdf.format(new Date(Integer.parseInt(endtimes) * 1000L));
		Log.i("time", starttimes + ";;;;" + endtimes+"");
		String starts = "促销开始 " + starttimes;
		String ends = "促销结束 " + endtimes;
		holder.promote_start.setText(starts);
		holder.promote_end.setText(ends);
		// The listener is set again on every bind, so a recycled view opens the goods at its
		// current position.
		holder.note_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("id", list.get(position).get("goods_id"));
				context.startActivity(intent);

			}

		});
		return convertView;
	}

	/**
	 * A cache hit sets the bitmap immediately. Otherwise the bitmap is set from the asynchronous
	 * loader's callback on the ImageView passed in.
	 */
	private void setImageView(final ImageView imageView, String url) {
		Log.i("pictures", url);
		Bitmap bitmap = imageloader.getBitmapCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageloader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {

				@Override
				public void onImageLoader(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}

	class ViewHolder {
		View note_item;
		HKImageView tg_image;
		private TextView promote_end, promote_start, tg_goodsname, tg_goodsprice;
	}

	protected void getData(final HashMap<String, String> map, final int position) {
		// The row is read on the calling thread so the message carries the row present at call
		// time, even if the list changes while the request runs.
		final HashMap<String, String> row = list.get(position);
		new Thread(new Runnable() {
			public void run() {
				try {
					Message msg = new Message();
					// The request runs here on the worker thread, and its reply is kept in back.
					back = new HttpUtils(context).lianJie(Constant.API, map, context);
					// An "act" other than "update" or "delete" leaves what at 0, which mHandler
					// ignores. A missing "act" throws a NullPointerException on this thread.
					if (map.get("act").equals("update")) {
						msg.what = 1;
						msg.obj = row;
					} else if (map.get("act").equals("delete")) {
						msg.what = 2;
						msg.obj = row;
					}
					mHandler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
