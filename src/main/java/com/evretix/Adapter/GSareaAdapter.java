/*
 * Binds each row of a shared list of string maps to a group-buy item view showing name, quantity,
 * address, price, distance, a product image and a countdown to the row's "end_time". getView
 * builds or reuses the view cached for that position and fills it from the row. It starts the
 * row's TimeTextView only when it is not already running. Images come from ImageDownLoader's cache
 * or an asynchronous load. The list field is static, so the last adapter constructed decides what
 * every instance shows.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretix.Activity.TGsearchToaddActivity;
import com.evretix.View.HKImageView;
import com.evretix.View.TimeTextView;
import com.evretix.shop.R;
import com.evretix.util.ImageDownLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GSareaAdapter extends BaseAdapter {
	Context context;
	ImageDownLoader imageloader;
	/**
	 * Static: assigning it in the constructor replaces the list seen by every GSareaAdapter
	 * instance and by any other class reading GSareaAdapter.list.
	 */
	public static ArrayList<HashMap<String, String>> list;
	/**
	 * Milliseconds left until the current row's end time. It is a field written on each getView
	 * call, so if parsing fails it keeps the value from the previously bound row.
	 */
	long recLen = 0;
	// item views are kept per position and never recycled, so each countdown keeps running
	private Map<Integer, View> viewCache = new HashMap<Integer, View>();
	int posi = 0;

	public GSareaAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		super();
		this.context = context;
		this.list = list;
		imageloader = new ImageDownLoader(context);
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
		posi = position;
		// convertView is ignored and the view comes from viewCache, so a position inflates a
		// layout only the first time it is shown.
		View view = viewCache.get(position);
		ViewHolder vh = null;
		if (view == null) {
			vh = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.gsarealist_item, null);
			view.setTag(vh);
			vh.gsimageview = (HKImageView) view.findViewById(R.id.gsimageview);
			vh.gsitem_1 = (TextView) view.findViewById(R.id.gsitem_1);
			vh.gsitem_2 = (TextView) view.findViewById(R.id.gsitem_2);
			vh.gsitem_4 = (TextView) view.findViewById(R.id.gsitem_4);
			vh.gsitem_7 = (TextView) view.findViewById(R.id.gsitem_7);
			vh.gsitem_8 = (TextView) view.findViewById(R.id.gsitem_8);
			vh.gototg = (TextView) view.findViewById(R.id.gototg);
			vh.timetextview = (TimeTextView) view.findViewById(R.id.timetextview);

		} else {
			vh = (ViewHolder) view.getTag();
		}
		vh.gsitem_1.setText(list.get(position).get("goods_name"));
		vh.gsitem_1.setMaxLines(1);
		vh.gsitem_2.setText("购买数量:" + list.get(position).get("goods_buy_cnt"));
		vh.gsitem_4.setText("收货地址:" + list.get(position).get("address"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String times_end = list.get(position).get("end_time");
		// This parse sits outside the try, so an "end_time" that is not an int makes getView
		// throw.
		Log.i("end_time", sdf.format(new Date((Integer.parseInt(times_end)))) + "");
		try {
			// end_time is in seconds, and multiplying by 1000L gives milliseconds before the Date
			// is built. Formatting and reparsing with a seconds pattern loses nothing because the
			// value is already a whole second. For an end_time 100 seconds ahead of now, recLen
			// comes out near 100000.
			Date d1 = sdf.parse(sdf.format(new Date(Integer.parseInt(times_end) * 1000L)));
			Date d2 = new Date(System.currentTimeMillis());
			recLen = d1.getTime() - d2.getTime();

			Log.i("Date" + position, d1 + "");
		} catch (Exception e) {

		}
		vh.gsitem_7.setText("￥" + list.get(position).get("goods_price"));
		final String url = list.get(position).get("goods_img");
		Log.i("url", url);

		vh.gsimageview.setTag(url);

		setImageView(vh.gsimageview, url);

		// The listener reads the list at click time, using the position captured for this bind.
		vh.gototg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TGsearchToaddActivity.class);
				intent.putExtra("url", list.get(position).get("goods_img"));
				intent.putExtra("goods_id", list.get(position).get("goods_id"));
				intent.putExtra("goods_name", list.get(position).get("goods_name"));
				intent.putExtra("goods_price", list.get(position).get("goods_price"));
				context.startActivity(intent);
			}
		});

		// Math.ceil rounds up to a whole kilometre, and concatenating the double prints one
		// decimal, so 2.3 is shown as "3.0".
		double distance = Double.parseDouble(list.get(position).get("group_distance"));
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.applyPattern("#0.00");
		distance = Math.ceil(distance);

		vh.gsitem_8.setText("距离您:" + distance + "公里");

		// A running countdown is left alone because the cached view survives rebinding. A row
		// whose end time has already passed shows zero.
		if (!(vh.timetextview.isRun())) {
			if (recLen > 0) {
				vh.timetextview.setTimes(recLen);
				vh.timetextview.start();
			} else {
				vh.timetextview.setTimes(0);
			}
		}
		viewCache.put(position, view);
		return view;
	}

	private class ViewHolder {
		HKImageView gsimageview;
		TextView gsitem_1, gsitem_2, gsitem_4, gsitem_7, gsitem_8, gototg;
		TimeTextView timetextview;
	}

	/**
	 * A cache hit sets the bitmap at once. A miss starts ImageDownLoader.loadImage and sets the
	 * bitmap in its callback.
	 */
	private void setImageView(final ImageView imageView, String url) {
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
}
