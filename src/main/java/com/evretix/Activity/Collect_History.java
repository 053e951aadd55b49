/*
 * Lists the user's saved goods from the server in a staggered grid, and lets each item be opened
 * or deleted. init reads sid and uid from the "user" preferences, wires the title-bar buttons and
 * grid clicks, then calls getData with a "list" request. getData posts requests on a background
 * thread, reads status.succeed from the reply, and passes it to mhandler as what 1 for list or 3
 * for delete, with arg1 as the flag. Case 1 reparses the stored raw reply into lists and sets a
 * fresh HomeAdapter. lists is shared by the adapter, the click listeners and the handler, and
 * stays null until a list reply succeeds.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.evretix.View.StaggeredGridView;
import com.evretix.db.DatabaseHelper;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collect_History extends BaseActivity {
	StaggeredGridView history_gridview;
	DatabaseHelper datab = new DatabaseHelper(this, "EvreTix.db", null, 1);
	List<HashMap<String, String>> lists;
	ImageDownLoader imageloader;
	TextView title;
	String uid,sid;//从本地拿到的uid,sid;
	String back;//返回的数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browsing_history);
		initTitleBar(R.drawable.back, "我的收藏", 0, R.drawable.sousuot);

		// init calls findViewById, so it must run after setContentView.
		init();

	}

	public void init() {
		SharedPreferences shar  = getSharedPreferences("user", MODE_PRIVATE);
		// With no stored session, both values fall back to "0" and are sent to the server as they
		// are.
		sid = shar.getString("sid", "0");
		uid = shar.getString("uid", "0");
		
		
		imageloader = new ImageDownLoader(this);
		title = (TextView) findViewById(R.id.title);
		// ib_Left and ib_Right_tow are not declared here, so they are fields inherited from
		// BaseActivity.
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
				Intent intent = new Intent(Collect_History.this,
						SearchActivity.class);
				startActivity(intent);
				// The search button also finishes this screen, so going back from search does not
				// return here.
				finish();
			}
		});

		history_gridview = (StaggeredGridView) findViewById(R.id.history_gridview);
		history_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(Collect_History.this,
						DetailActivity.class);
				// position indexes lists directly, and the item's goods_id is passed to the detail
				// screen as the "id" extra.
				intent.putExtra("id", lists.get(position).get("goods_id").toString());
				startActivity(intent);

			}
		});
		
		//获取数据
		HashMap<String, String> map = new HashMap<String, String>();
		// The "operation" value decides which handler case the reply is routed to in getData.
		map.put("operation", "list");
		map.put("action", "user/collect");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		Log.i("map", map.get("action") + " " + map.get("operation"));
		getData(map);
	}
	//先获取数据,然后再处理数据
	private void getData(final HashMap<String, String> map){
		// The request runs off the main thread because Android forbids network calls there; the UI
		// changes only through mhandler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The raw reply is kept in the field because case 1 of the handler parses it
					// again on the main thread; this thread reads its own copy, as deletes run at once.
					String back = Collect_History.this.back = new HttpUtils(Collect_History.this).lianJie(Constant.API, map, Collect_History.this);
					//分析数据拿到成功还是失败数据
					try {
						// For an operation other than list or delete, msg.what stays 0 and the
						// handler matches no case.
						Message msg = new Message();
						//如果是列表;
						if (map.get("operation").equals("list")) {
								// If the reply has no status object or succeed field, a
								// JSONException skips sendMessage, so the screen is left
								// unchanged.
								int success = new JSONObject(back).getJSONObject("status").getInt("succeed");
								msg.what = 1;
								msg.arg1 = success;
						//如果是delete
						} else if(map.get("operation").equals("delete")){
							//成功为1;失败为0,1为成功;0为失败~
							int success = new JSONObject(back).getJSONObject("status").getInt("succeed");
							msg.what = 3;
							msg.arg1 = success;
								
						}
							// mhandler was built on the main thread, so the message is handled
							// there.
							mhandler.sendMessage(msg);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					// Network failures are only logged, and the user gets no message.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	// 内部类实现Adapter
	public class HomeAdapter extends BaseAdapter {

		public Object getItem(int position) {

			return lists.get(position);
		}

		public long getItemId(int position) {
			// The row's position doubles as its id.
			return position;
		}

		public int getCount() {
			return lists.size();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh = null;
			// A view is inflated only when there is none to recycle; its ViewHolder is stored as
			// the tag and reused later.
			if (convertView == null) {
				convertView = LayoutInflater.from(Collect_History.this).inflate(
						R.layout.browsing_history_item, null);
				vh = new ViewHolder();
				vh.history_img = (ImageView) convertView
						.findViewById(R.id.history_img);
				vh.history_text = (TextView) convertView
						.findViewById(R.id.history_text);
				vh.delete = (TextView) convertView.findViewById(R.id.delete);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Recycled views are rebound, so the delete button is made visible on every bind.
			vh.delete.setVisibility(View.VISIBLE);
			// 设置值
			vh.name.setText(lists.get(position).get("name"));
			vh.history_text.setText("¥ " +  lists.get(position).get("shop_price"));
			setImageView(vh.history_img, lists.get(position).get("url"));
			// A new listener is set on each bind so that it captures this row's current position.
			vh.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("operation", "delete");
					map.put("action", "user/collect");
					map.put("session[sid]", sid);
					map.put("session[uid]", uid);
					// rec_id identifies the saved record on the server, while goods_id is what the
					// detail screen uses.
					map.put("rec_id", lists.get(position).get("rec_id"));
					Log.i("map", map.get("action") + " " + map.get("operation"));
					getData(map);
					// The row is removed at once, without waiting for the server. Deleting
					// position 2 of 5 leaves 4 rows, and the row that was at 3 moves to 2.
					lists.remove(position);
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		// 列表项的控件
		class ViewHolder {
			ImageView history_img;
			TextView history_text, delete,name;
		}

		// 获取图片
		private void setImageView(final ImageView imageView, final String url) {
			// A cache hit is set synchronously. Otherwise the bitmap is applied later from the
			// loader callback, unless the recycled view has since been bound to another url.
			imageView.setTag(url);
			Bitmap bitmap = imageloader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageloader.loadImage(url,
						new ImageDownLoader.AsyncImageLoaderListener() {

							@Override
							public void onImageLoader(Bitmap bitmap) {
								if (url.equals(imageView.getTag()))
									imageView.setImageBitmap(bitmap);
							}
						});
			}
		}
	}
	/**
	 * Created as a field initializer, so it binds to the looper of the thread that builds the
	 * activity.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
				// 获取普通数据
				case 1:
					if (msg.arg1 == 1) {
						// Each successful list reply builds a new list and adapter, so there is no
						// merge with earlier data.
						lists = new ArrayList<HashMap<String, String>>();
						try {
							JSONArray jarr = new JSONObject(back)
									.getJSONArray("data");
							for (int j = 0; j < jarr.length(); j++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("goods_id", jarr.getJSONObject(j)
										.getString("goods_id"));
								map.put("name", jarr.getJSONObject(j)
										.getString("name"));
								map.put("market_price", jarr.getJSONObject(j)
										.getString("market_price"));
								map.put("shop_price", jarr.getJSONObject(j)
										.getString("shop_price"));
								map.put("promote_price", jarr.getJSONObject(j)
										.getString("promote_price"));
								// The image url sits inside a nested "img" object.
								map.put("url", jarr.getJSONObject(j).getJSONObject("img").getString("url"));
								map.put("rec_id", jarr.getJSONObject(j).getString("rec_id"));
								lists.add(map);
							}
							HomeAdapter adapter = new HomeAdapter();
							history_gridview.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Any succeed value other than 1 keeps the current grid and only shows a
						// toast.
						Toast.makeText(Collect_History.this, "没有数据啦~", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					// Only a toast is shown here, because the row was already removed when delete
					// was clicked.
					if (msg.arg1 == 1) {
						Toast.makeText(Collect_History.this, "删除收藏成功~", Toast.LENGTH_SHORT).show();
						
						
					} else {
						Toast.makeText(Collect_History.this, "失败了", Toast.LENGTH_SHORT).show();
					}
					break;
			
			}
		}
	};
}
