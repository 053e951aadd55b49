/*
 * Shows a pull-to-refresh staggered grid of VIP goods loaded from the server, and opens a detail
 * screen for a tapped item. getData sends a request on a worker thread and stores the raw reply in
 * the shared field back. It then posts a Message to mhandler, which runs on the main thread and
 * parses back again, so the reply must be written before the message is sent. The what code picks
 * the branch: 1 builds the goods list and the adapter, and 4 opens OrderPayment with the first
 * returned order id. The refresh listener and onCreate send the same "home/push" request, so a
 * refresh reloads the whole list.
 */
package com.evretix.Vip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.Activity.BaseActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.OrderPayment;
import com.evretix.Activity.SearchActivity;
import com.evretix.View.StaggeredGridView;
import com.evretix.common.OrderList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipMainActivity extends BaseActivity {

	/**
	 * back holds the latest raw reply; it is written by the worker in getData and read by
	 * mhandler. sid and uid come from the "user" preferences and fall back to "0" when absent.
	 */
	private String data, add_id, sid, uid, back;
	SharedPreferences.Editor ed;
	SharedPreferences shar;
	private SwipeRefreshLayout swipeLayout;// 下拉刷新
	int success;
	View footerview;
	ImageView Vip_maker;
	HomeAdapter ha;
	private StaggeredGridView gridview;
	private int scrolledX, scrolledY;
	List<HashMap<String, String>> lists;
	private String id;
	private PopupWindow popupWindow;
	int i = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushvip);
		initTitleBar(R.drawable.back, "VIP服务", 0, R.drawable.sousuot);
		initmain();
		SharedPreferences shar = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "0");
		uid = shar.getString("uid", "0");
		// ed is the editor that showDialog uses to save entered text under a caller-given key.
		ed = this.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
		// The footer is inflated once and hidden here; mhandler adds it to the grid after each
		// successful load.
		footerview = LayoutInflater.from(this).inflate(R.layout.sgv_footer,
				null);
		footerview.setPadding(0, 8, 0, 8);
		footerview.setVisibility(View.GONE);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new listener());
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		Vip_maker = (ImageView) findViewById(R.id.vip_maker);
		Vip_maker.setOnClickListener(this);

		gridview = (StaggeredGridView) findViewById(R.id.pushvip_gridview);
		// The first load uses action "home/push" with the session pair; its result reaches
		// mhandler with what 1.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "home/push");
		map.put("session[uid]", uid);
		map.put("session[sid]", sid);
		getData(map);
	}

	/**
	 * Adapts the list of string maps built in mhandler to grid cells. Each cell shows only
	 * shop_price and the image; promote_price is set but hidden.
	 */
	public class HomeAdapter extends BaseAdapter {
		private Context context;
		private List<HashMap<String, String>> goods;
		ImageView img;
		View rootview;

		public HomeAdapter(Context context,
				List<HashMap<String, String>> goods) {
			this.context = context;
			this.goods = goods;
		}

		@Override
		public int getCount() {
			return goods.size();
		}

		@Override
		public Object getItem(int position) {
			return goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click listener works from position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.index_item, null);
			TextView company_price = (TextView) view
					.findViewById(R.id.company_price);
			company_price.setText("￥"
					+ goods.get(position).get("promote_price"));
			company_price.setVisibility(View.GONE);
			TextView shop_price = (TextView) view
					.findViewById(R.id.shop_price);
			shop_price.setText("￥" + goods.get(position).get("shop_price"));

			img = (ImageView) view.findViewById(R.id.itemimage);
			// url already holds Constant.ServerURL joined directly to goods_img, with no separator
			// added, so goods_img "a.jpg" becomes ServerURL + "a.jpg".
			String imageurl = goods.get(position).get("url");
			ImageLoader.getInstance().displayImage(imageurl, img);
			return view;
		}
	}

	/**
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		// vip_maker opens the custom selection screen, the left title button closes this screen,
		// and the right title button opens search.
		switch (v.getId()) {
		case R.id.vip_maker:
			Intent intent = new Intent(this, CustomSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tv_Right_tow:
			Intent i = new Intent(this, SearchActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	
	
	public class listener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			// The Handler is created in the callback on the main thread, so after 1000 ms the
			// spinner is stopped and the reload starts there. The spinner is hidden before the new
			// data arrives.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("action", "home/push");
					map.put("session[uid]", uid);
					map.put("session[sid]", sid);
					getData(map);
				}
			}, 1000);
		}
	}

	Handler mhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 carries status.succeed as read in getData; only 1 counts as success.
				if (msg.arg1 == 1) {
					// Each successful load replaces the goods shown.
					lists = new ArrayList<HashMap<String, String>>();
					try {
						// getString throws JSONException when an item lacks any listed key. That
						// ends the loop and skips setting the adapter.
						JSONArray jarr = new JSONObject(back)
								.getJSONArray("data");
						for (int j = 0; j < jarr.length(); j++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("promote_price",
									jarr.getJSONObject(j).getString(
											"promote_price"));
							map.put("id",
									jarr.getJSONObject(j).getString("id"));
							map.put("name", jarr.getJSONObject(j).getString(
									"name"));
							map.put("brief", jarr.getJSONObject(j).getString(
									"brief"));
							map.put("brand_name",
									jarr.getJSONObject(j).getString(
											"brand_name"));
							map.put("goods_style_name",
									jarr.getJSONObject(j).getString(
											"goods_style_name"));
							map.put("short_name",
									jarr.getJSONObject(j).getString(
											"short_name"));
							map.put("short_style_name",
									jarr.getJSONObject(j).getString(
											"short_style_name"));
							map.put("market_price",
									jarr.getJSONObject(j).getString(
											"market_price"));
							map.put("shop_price",
									jarr.getJSONObject(j).getString(
											"shop_price"));
							map.put("is_custom",
									jarr.getJSONObject(j).getString(
											"is_custom"));
							map.put("url", Constant.ServerURL
									+ jarr.getJSONObject(j)
											.getString("goods_img"));
							lists.add(map);
						}
						gridview.addFooterView(footerview);
						ha = new HomeAdapter(VipMainActivity.this, lists);
						gridview.setAdapter(ha);
						gridview.scrollBy(scrolledX, scrolledY);
						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								Intent intent = new Intent(
										VipMainActivity.this,
										DetailActivity.class);
								// position is used directly as an index into lists. This holds because
								// the footer comes after all items.
								intent.putExtra("id", lists.get(position)
										.get("id"));
								intent.putExtra("is_custom", lists.get(position)
										.get("is_custom"));
								startActivity(intent);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On failure the server's status.error_desc is shown as a toast.
					try {
						String error_desc = new JSONObject(back)
								.getJSONObject("status").getString(
										"error_desc");
						Toast.makeText(VipMainActivity.this, error_desc,
								Toast.LENGTH_SHORT).show();
						footerview.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// what 4 is set in getData only for action "order/groupShop" with operation "start".
			// The reply's data.goods_list is parsed with fastjson into OrderList objects, and the
			// first order id is passed on with gou "tg".
			case 4:
				try {
					int success = new JSONObject(back).getJSONObject(
							"status").getInt("succeed");
					if (success == 1) {
						JSONObject json = new JSONObject(back)
								.getJSONObject("data");
						List<OrderList> list = new ArrayList<OrderList>();
						list = JSON.parseArray(
								json.getString("goods_list"),
								OrderList.class);
						Intent intent = new Intent(VipMainActivity.this,
								OrderPayment.class);
						intent.putExtra("order_id", list.get(0)
								.getOrder_id());
						Log.i("order_id", list.get(0).getOrder_id());
						intent.putExtra("gou", "tg");
						startActivity(intent);
					} else {
						String error_desc = new JSONObject(back)
								.getJSONObject("status").getString(
										"error_desc");
						Toast.makeText(VipMainActivity.this, error_desc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	/**
	 * Runs the request off the main thread. A network exception, or a status that cannot be
	 * parsed, prints a stack trace and sends no message. Any other action leaves what at 0, which
	 * mhandler ignores.
	 */
	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					back = new HttpUtils(VipMainActivity.this).lianJie(
							Constant.API, map, VipMainActivity.this);
					try {
						Message msg = new Message();
						if (map.get("action").equals("home/push")) {
							int success = new JSONObject(back)
									.getJSONObject("status").getInt(
											"succeed");
							// For example, the reply {"status":{"succeed":0,"error_desc":"..."}}
							// gives arg1 0, so mhandler shows error_desc instead of the list.
							msg.arg1 = success;
							msg.what = 1;
						} else if (map.get("action").equals(
								"order/groupShop"))
							if (map.get("operation").equals("start")) {
								msg.what = 4;
								msg.obj = back;
							}
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private TextView spinner1, textView6, textView7, textView8, textView9;
	private String prices;

	/**
	 * Only request code 1024 with result code 12 is handled. It stores the returned "addid" in
	 * add_id and shows "addname" in spinner1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1024 && resultCode == 12) {
			add_id = data.getStringExtra("addid");
			String add_name = data.getStringExtra("addname");
			spinner1.setText(add_name);
		}
	}

	/**
	 * Has no body; onCreate calls it before the preferences are read.
	 */
	public void initmain() {

	}

	/**
	 * 弹出输入框，将输入内容显示到textview并以id为键保存
	 * 
	 * @param name
	 *            对话框标题
	 * @param textview
	 *            显示输入内容的对象
	 * 
	 */
	private void showDialog(String name, final TextView textview,
			final String id) {
		final EditText edtext = new EditText(this);
		// setMaxEms caps the field's width in ems, not the number of characters typed.
		edtext.setMaxEms(11);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(name).setView(edtext)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = edtext.getText().toString();
						// Empty input leaves both the TextView and the stored preference
						// unchanged. commit writes the value synchronously before the dialog
						// closes.
						if (!text.equals("")) {
							textview.setText(text);
							ed.putString(id, text);
							ed.commit();
						}
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	
}
