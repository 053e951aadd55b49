/*
 * Shows the user's VIP custom orders in a list and lets each row be paid, cancelled or opened in
 * detail. onCreate reads sid and uid from the "user" preferences and requests unpaid orders
 * (pay_status 0). gs1 requests pay_status 2, and gs2 repeats the unpaid request. getData sends
 * each request on a background thread and parses the JSON reply; for order_list it posts the
 * parsed rows to mHandler, which stores them in the lists field and binds a fresh HomeAdapter on
 * the main thread. HomeAdapter reads lists for every row, and its buttons start payment, send an
 * apply_cancel request through getData, or open the order detail screen.
 */
package com.evretix.Vip;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Activity.DetailActivity;
import com.evretix.View.HKImageView;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIPorderActivity extends Activity {
	public ListView listview;
	Button gs1, gs2;
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> lists;
	HashMap<String, String> hash;
	/**
	 * Raw reply text of the latest request. It is written by every getData thread, so each thread
	 * reads it right after assigning it.
	 */
	String back;
	ImageDownLoader imageloader;
	String sid;
	String uid;
	/**
	 * Created on the main thread, so getData's worker threads hand results here instead of
	 * touching views. what 1 carries the row list, and what 2 reports a successful cancellation.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A new adapter is bound every time to the new list that getData built and sent.
				lists = (ArrayList<HashMap<String, String>>) msg.obj;
				HomeAdapter adapter = new HomeAdapter();
				Log.i("lists", lists.toString());
				listview.setAdapter(adapter);
				break;
			// Only a successful apply_cancel reply sends this. The list is not reloaded, so rows
			// keep their old state until gs1 or gs2 is tapped.
			case 2:
				Toast.makeText(
						VIPorderActivity.this,
						"退订申请成功，请耐心等待管理员处理退款！如需要进行提现请到月牙白钱包进行申请提现！",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	TextView tv;
	View gs3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.groupshoping);
		// A missing sid or uid defaults to "0" and is sent as is in session[sid] and session[uid].
		SharedPreferences sh = this.getSharedPreferences("user", MODE_PRIVATE);
		sid = sh.getString("sid", "0");
		uid = sh.getString("uid", "0");
		imageloader = new ImageDownLoader(this);

		View lin1 = findViewById(R.id.lin1);
		lin1.setVisibility(View.VISIBLE);
		ImageView backoff = (ImageView) this.findViewById(R.id.back);
		backoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VIPorderActivity.this.finish();

			}
		});

		listview = (ListView) this.findViewById(R.id.listview);
		gs1 = (Button) this.findViewById(R.id.gs1);
		gs2 = (Button) this.findViewById(R.id.gs2);
		// map is reused by gs1 and refilled on each tap, while map2 keeps the unpaid-order query
		// for the first load and for gs2.
		map = new HashMap<String, String>();
		// Default list: unpaid orders (pay_status 0)
		map2 = new HashMap<String, String>();
		map2.put("action", "order/custom");
		map2.put("operation", "order_list");
		map2.put("session[uid]", uid);
		map2.put("session[sid]", sid);
		map2.put("pay_status", "0");
		getData(map2);
		gs1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.put("action", "order/custom");
				map.put("operation", "order_list");
				map.put("session[uid]", uid);
				map.put("session[sid]", sid);
				// This tab asks the server for orders with pay_status 2 instead of 0.
				map.put("pay_status", "2");
				getData(map);

			}
		});
		gs2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getData(map2);
			}
		});

	}

	HashMap<String, String> map2;

	/**
	 * Sends map to Constant.API on a new thread and branches on its operation value, so map must
	 * hold an operation entry. Network and JSON errors are only printed; nothing is posted, and
	 * the screen keeps its current list.
	 */
	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			public void run() {
				try {
					Log.i("map", map.toString());
					back = new HttpUtils(VIPorderActivity.this).lianJie(
							Constant.API, map, VIPorderActivity.this);
					if (back != null) {
						try {
							Log.i("thread", "start");
							if (map.get("operation").equals("order_list")) {
								// Built before "succeed" is checked, so a reply without success
								// still posts message 1 and shows an empty list. The handler puts it
								// in place of the shown list on the main thread.
								ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
								int success = new JSONObject(back)
										.getJSONObject("status").getInt(
												"succeed");
								if (success == 1) {
									JSONArray jsonarr = new JSONObject(back)
											.getJSONArray("data");
									// Each array element becomes one map with eleven string
									// fields. getString throws on a missing key, which drops the
									// whole reply through the JSONException catch before message 1
									// is sent.
									for (int i = 0; i < jsonarr.length(); i++) {
										hash = new HashMap<String, String>();
										hash.put("order_id", jsonarr
												.getJSONObject(i).getString(
														"order_id"));
										hash.put("custom_cmp_name",
												jsonarr.getJSONObject(i)
														.getString(
																"custom_cmp_name"));
										hash.put("user_message", jsonarr
												.getJSONObject(i).getString(
														"user_message"));
										hash.put("pay_status", jsonarr
												.getJSONObject(i).getString(
														"pay_status"));
										hash.put("order_status", jsonarr
												.getJSONObject(i).getString(
														"order_status"));
										hash.put("buy_time", jsonarr
												.getJSONObject(i).getString(
														"buy_time"));
										hash.put("order_sn", jsonarr
												.getJSONObject(i).getString(
														"order_sn"));
										hash.put("category_name",
												jsonarr.getJSONObject(i)
														.getString(
																"category_name"));
										hash.put("order_flow",
												jsonarr.getJSONObject(i)
														.getString("order_flow"));
										hash.put("goods_img", jsonarr
												.getJSONObject(i).getString("goods_img"));
										hash.put("goods_id", jsonarr
												.getJSONObject(i).getString("goods_id"));
										lists.add(hash);
									}
								}
								mHandler.obtainMessage(1, lists).sendToTarget();
							} else if (map.get("operation")
									.equals("apply_cancel")) {
								int success = new JSONObject(back)
										.getJSONObject("status").getInt(
												"succeed");
								Log.i("退订返回", success + "");
								// A failed cancellation shows nothing to the user.
								if (success == 1) {
									mHandler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Only created in mHandler after lists has been assigned, so getCount always has a list to
	 * read.
	 */
	public class HomeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lists.size();
		}

		public Object getItem(int position) {
			return lists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			final ViewHolder viewHolder;
			// A new row inflates its layout and caches its child views in a ViewHolder. A recycled
			// convertView already carries its holder in its tag, so lookups are skipped.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(VIPorderActivity.this).inflate(
						R.layout.groupshopingitem, null);
				viewHolder.gsimageview = (HKImageView) view
						.findViewById(R.id.gsimageview);
				viewHolder.gs_buff = (ImageView) view
						.findViewById(R.id.gs_buff);
				viewHolder.gsbtn1 = (TextView) view.findViewById(R.id.gsbtn1);
				viewHolder.gsbtn2 = (TextView) view.findViewById(R.id.gsbtn2);
				viewHolder.gsitem_0 = (TextView) view
						.findViewById(R.id.gsitem_0);
				viewHolder.gsitem_1 = (TextView) view
						.findViewById(R.id.gsitem_1);
				viewHolder.gsitem_2 = (TextView) view
						.findViewById(R.id.gsitem_2);
				viewHolder.gsitem_3 = (TextView) view
						.findViewById(R.id.gsitem_3);
				viewHolder.gsitem_4 = (TextView) view
						.findViewById(R.id.gsitem_4);
				viewHolder.gsitem_5 = (TextView) view
						.findViewById(R.id.gsitem_5);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			Log.i("adapter", "item");
			// gsitem_0 and gsitem_2 are hidden on every row. The other four text views show
			// labelled order fields.
			viewHolder.gsitem_0.setVisibility(View.GONE);
			viewHolder.gsitem_1.setText("订单号:"
					+ lists.get(position).get("order_sn"));
			viewHolder.gsitem_2.setVisibility(View.GONE);
			viewHolder.gsitem_3.setText("发起时间:"
					+ lists.get(position).get("buy_time"));
			viewHolder.gsitem_4.setText("定制类别:"
					+ lists.get(position).get("category_name"));
			viewHolder.gsitem_5.setText("定制商家:"
					+ lists.get(position).get("custom_cmp_name"));
			// The image is loaded only when a URL is present, and the URL is stored as the view's
			// tag first.
			if (lists.get(position).get("goods_img") != null) {
				String url = lists.get(position).get("goods_img");
				Log.i("url", url);
				viewHolder.gsimageview.setTag(url);
				setImageView(viewHolder.gsimageview, url);
			}

			// pay_status "0" makes gsbtn1 the pay button; any other value makes it the cancel
			// button. The click handler below repeats the same test.
			if (lists.get(position).get("pay_status").equals("0")) {

				viewHolder.gsbtn1.setText("立即支付");
				viewHolder.gsbtn2.setText("订单详情");
			} else {
				viewHolder.gsbtn1.setText("申请退订");
				viewHolder.gsbtn2.setText("订单详情");
			}
			// Only statuses 0, 1, 2 and 7 set a badge. For any other value, gs_buff keeps whatever
			// background it already had.
			String group_status = lists.get(position).get("order_status");
			if (group_status.equals("0")) {

				viewHolder.gs_buff.setBackgroundResource(R.drawable.vip_status0);
			} else if (group_status.equals("1")) {

				viewHolder.gs_buff.setBackgroundResource(R.drawable.vip_status1);
			} else if (group_status.equals("2")) {

				viewHolder.gs_buff.setBackgroundResource(R.drawable.vip_status2);
			} else if (group_status.equals("7")) {

				viewHolder.gs_buff.setBackgroundResource(R.drawable.vip_status7);
			}

			// Listeners are created again on every bind, so each one captures the current
			// position, not the one the recycled view first showed.
			viewHolder.gsimageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VIPorderActivity.this,
							DetailActivity.class);
					intent.putExtra("id", lists.get(position).get("goods_id"));
					startActivity(intent);
				}
			});
			viewHolder.gsbtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (lists.get(position).get("pay_status").equals("0")) {
						Intent intent = new Intent(VIPorderActivity.this,
								PayMethodActivity.class);
						intent.putExtra("order_id",
								lists.get(position).get("order_id"));
						// The amount passed to payment is always the string "10000.0", not a value
						// taken from the order.
						intent.putExtra("order_amount", 10000.0 + "");
						intent.putExtra("gou", "vip");
						VIPorderActivity.this.startActivity(intent);
					} else {
						Log.i("退订", "点击");
						// order_flow is parsed as an int. For example, "3" shows the refusal
						// toast, while "2" or lower sends apply_cancel for this order_id.
						if (Integer.parseInt(lists.get(position).get(
								"order_flow")) > 2) {
							Toast.makeText(VIPorderActivity.this,
									"无法进行退订申请,请联系客服", Toast.LENGTH_SHORT).show();
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("action", "order/custom");
							map.put("session[sid]", sid);
							map.put("session[uid]", uid);
							map.put("operation", "apply_cancel");
							map.put("order_id",
									lists.get(position).get("order_id"));
							getData(map);
						}

					}
				}
			});
			viewHolder.gsbtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VIPorderActivity.this,
							VipOrderDetailActivity.class);
					intent.putExtra("order_id", lists.get(position).get(
							"order_id"));
					startActivity(intent);

				}
			});

			return view;
		}

		/**
		 * Uses the cached bitmap when one exists. Otherwise the listener sets the image on this
		 * same view object once the download finishes.
		 */
		private void setImageView(final ImageView imageView, String url) {
			Bitmap bitmap = imageloader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageloader
						.loadImage(
								url,
								new ImageDownLoader.AsyncImageLoaderListener() {
									@Override
									public void onImageLoader(Bitmap bitmap) {
										imageView.setImageBitmap(bitmap);
									}

								});
			}
		}

		class ViewHolder {
			private TextView gsitem_1;
			private TextView gsitem_2;

			private TextView gsitem_3;
			private TextView gsitem_0;

			private TextView gsitem_4;
			private TextView gsitem_5;
			private ImageView gs_buff;

			TextView gsbtn1;
			TextView gsbtn2;
			HKImageView gsimageview;
		}

	}
}
