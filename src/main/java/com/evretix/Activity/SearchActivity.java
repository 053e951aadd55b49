/*
 * Searches goods by name and lists the results; tapping a row opens DetailActivity. Each search
 * runs on a worker thread that stores the raw reply in back and sends handler the succeed flag,
 * and handler rebuilds lists from back on the main thread. The inline adapter draws lists, loading
 * images through ImageDownLoader and its cache.
 */
package com.evretix.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.View.HKImageView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品搜索: 按名称搜索, 点一行进入商品详情
 */
public class SearchActivity extends BaseActivity {
	ListView list_item;
	EditText searchframe;
	/**
	 * back holds the latest raw search reply and is read by handler after the worker sends its
	 * message.
	 */
	String sid, uid, back;
	/**
	 * One map per result, holding string values under the keys handler copies from the reply.
	 */
	List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	ImageDownLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchactivity);
		initTitleBar(R.drawable.back, "搜索");
		SharedPreferences shar = getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		loader = new ImageDownLoader(this);
		// 这个布局与附近团购共用, 搜索不要地址栏
		findViewById(R.id.tg_address).setVisibility(View.GONE);
		findViewById(R.id.search).setOnClickListener(this);
		searchframe = findView(R.id.searchframe);
		// Every editor action, including the keyboard's search or enter key, runs a search.
		// Returning true marks the event as handled.
		searchframe.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});
		list_item = findView(R.id.list_item);
		list_item.setAdapter(adapter);
		list_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent(SearchActivity.this, DetailActivity.class);
				// is_custom is passed on so that DetailActivity shows the custom-order block only
				// for "1".
				intent.putExtra("id", lists.get(position).get("id"));
				intent.putExtra("is_custom", lists.get(position).get("is_custom"));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.search:
			search();
			break;
		}
	}

	private void search() {
		final HashMap<String, String> map = new HashMap<String, String>();
		// The text is sent as typed, with no trimming or empty check.
		map.put("goods_name", searchframe.getText().toString());
		map.put("operation", "search_goods");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		map.put("action", "order/custom");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// back is assigned before the message is built; a network or JSON failure
					// sends no message, and the list keeps its previous results.
					back = new HttpUtils(SearchActivity.this).lianJie(Constant.API, map, SearchActivity.this);
					Message msg = new Message();
					// arg1 carries the succeed flag; handler parses back again for the rows or the
					// error text.
					msg.arg1 = new JSONObject(back).getJSONObject("status").getInt("succeed");
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** 每次搜索的结果替换列表; 没有结果时提示服务器的 error_desc */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing first means a failed search shows an empty list. If a row is missing a key,
			// getString throws and only the rows parsed before it remain.
			lists.clear();
			try {
				JSONObject jobj = new JSONObject(back);
				if (msg.arg1 == 1) {
					JSONArray jarr = jobj.getJSONArray("data");
					String[] keys = { "id", "name", "shop_price", "goods_img", "is_custom", "goods_grade",
							"comment_number", "sales_count" };
					for (int j = 0; j < jarr.length(); j++) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (String k : keys)
							map.put(k, jarr.getJSONObject(j).getString(k));
						lists.add(map);
					}
				} else {
					Toast.makeText(SearchActivity.this, jobj.getJSONObject("status").getString("error_desc"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs on both success and failure, so the list always reflects the cleared or rebuilt
			// data.
			adapter.notifyDataSetChanged();
		}
	};

	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_item, null);
			HashMap<String, String> g = lists.get(position);
			((TextView) convertView.findViewById(R.id.goods_name)).setText(g.get("name"));
			((RatingBar) convertView.findViewById(R.id.ratingBar1)).setRating(Float.parseFloat(g.get("goods_grade")));
			((TextView) convertView.findViewById(R.id.shopcar_look)).setText("(" + g.get("comment_number") + ")");
			((TextView) convertView.findViewById(R.id.shopcar_buy)).setText("(" + g.get("sales_count") + ")人已经购买");
			((TextView) convertView.findViewById(R.id.shopcar_price)).setText("￥" + g.get("shop_price"));
			// The tag records which URL this row expects, because recycled rows can receive a
			// callback for an earlier URL.
			final HKImageView image = (HKImageView) convertView.findViewById(R.id.shopcar_image);
			final String url = g.get("goods_img");
			image.setTag(url);
			// A cache miss gives null here, which also clears any image left over from a recycled
			// row.
			image.setImageBitmap(loader.getBitmapCache(url));
			// A download starts only on a cache miss; a cached bitmap has already been set above.
			if (loader.getBitmapCache(url) == null)
				loader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap) {
						// 行被复用后不再显示旧图
						if (url.equals(image.getTag()))
							image.setImageBitmap(bitmap);
					}
				});
			return convertView;
		}
	};
}
