/*
 * Shows one product's group-buy page, where the name, price, three discount tiers and image come
 * from the launching intent. A background request to the API fetches the product info, the user's
 * default address and the open groups for this product. The worker thread fills goodsinfo,
 * address, list and latLngSelect, then posts 1, 2 or 3 to handler, which on the main thread builds
 * HomeAdapter or reports the failure. Each row shows a group's leader, quantity, distance from
 * latLngSelect, remaining time and reached discount tier, and tapping a row passes the group and
 * address on to groupshopaddActivity. Picking another address through AddressActivity replaces the
 * address and redraws the rows.
 */
package com.evretix.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.evretix.View.HKImageView;
import com.evretix.View.TimeTextView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;
import com.evretix.util.MyApplication;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGsearchToaddActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Created only on message 1, after list is filled; onActivityResult calls notifyDataSetChanged
	 * on it, so it stays null until a load has succeeded.
	 */
	HomeAdapter adapter;
	// 以下控件均在group_jion.xml 布局中引用
	ImageView tg_address, tg_rule;
	ListView tg_goods_list;

	TextView tg_goodsname, tg_goodsprice, tex1, tex2, tex3;
	List<HashMap<String, String>> list;
	/**
	 * Both are filled by getData from the response's goodsinfo and address objects; the item click
	 * and onActivityResult read them, so they stay null until a successful load.
	 */
	HashMap<String, String> goodsinfo,address;
	/**
	 * back holds the raw response text; it is written on the worker thread and parsed again by
	 * handler for case 2.
	 */
	String id, url, back, uid, sid;
	/**
	 * The point that distances are measured from. It starts as MyApplication.LocalLatlng, is
	 * replaced by the default address's coordinates on a successful load, and again by an address
	 * picked in AddressActivity.
	 */
	public LatLng latLngSelect;
	ImageDownLoader imageloader;
	HKImageView tg_image;
	View clickstart;
	// android提供的一个消息处理机制，我们传递一个整数类型msg，看是传递失败还是成功
	Handler handler = new Handler() {
		// The no-argument Handler constructor binds to the looper of the thread that builds the
		// activity, so views can be changed here although the messages come from getData's worker
		// thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 成功
				adapter = new HomeAdapter();
				tg_goods_list.setAdapter(adapter); // 通过适配器设置到列表中
				break;
			case 2: // 失败
				try {
					// Case 2 means status.succeed was not 1; the same response is parsed again for
					// the error code and text, and the text is toasted on both branches below.
					int error_code = new JSONObject(back).getJSONObject(
							"status").getInt("error_code");
					String error_desc = new JSONObject(back).getJSONObject(
							"status").getString("error_desc");
					// 10010 opens the dialog that offers to go to address management.
					if (error_code == 10010) {
						Dialog();
					} else{
						// Any other error reveals clickstart and stops the address picker. It lets
						// the user start a new group through groupshopshareActivity with the
						// intent's own goods data, closing this page.
						clickstart.setVisibility(View.VISIBLE);
					    tg_address.setClickable(false);
						TextView textview=(TextView) findViewById(R.id.textview1);
						TextView Click_start=(TextView) findViewById(R.id.Click_start);
						textview.setText(Html.fromHtml("折扣最高:"+"<font color='#ffffff'>93折</font> "));
						Click_start.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent=new Intent(TGsearchToaddActivity.this,groupshopshareActivity.class);
								intent.putExtra("url", url);
								intent.putExtra("goods_id", id);
								intent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
								intent.putExtra("goods_price", getIntent().getStringExtra("goods_price"));
								startActivity(intent);
								finish();
							}
						});
					}					
					Toast.makeText(TGsearchToaddActivity.this, error_desc,
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3: // 请求或解析失败
				Toast.makeText(TGsearchToaddActivity.this, "请求错误，请检查网络连接", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除自带的标题
		setContentView(R.layout.group_jion);

		initTitleBar(R.drawable.back, "参与团购", 0, R.drawable.sousuot);
		init(); // 初始化
	}

	private void init() {		
		// sid and uid fall back to empty strings when the "user" preferences hold none, and are
		// sent as the session fields of the request below.
		SharedPreferences shar = getSharedPreferences("user",Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		imageloader=new ImageDownLoader(this);
		id = getIntent().getStringExtra("goods_id");
		url = getIntent().getStringExtra("url");
		// 初始化并注册监听事件
		ib_Left = (ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(this);
		ib_Right_tow = (ImageButton) findViewById(R.id.tv_Right_tow);
		ib_Right_tow.setOnClickListener(this);

		latLngSelect = MyApplication.LocalLatlng;
		tg_image = (HKImageView) findViewById(R.id.tg_image);
		tg_goodsname = (TextView) findViewById(R.id.tg_goodsname);
		tg_goodsprice = (TextView) findViewById(R.id.tg_goodsprice);
		tex1 = (TextView) findViewById(R.id.tex1);
		tex2 = (TextView) findViewById(R.id.tex2);
		tex3 = (TextView) findViewById(R.id.tex3);
		
		tg_address = (ImageView) findViewById(R.id.tg_address);
		tg_address.setOnClickListener(this);
		tg_rule = (ImageView) findViewById(R.id.tg_rule);
		clickstart=findViewById(R.id.clickstart);
		tg_rule.setOnClickListener(this);
		tg_goods_list = (ListView) findViewById(R.id.tg_goods_list);
		// setting depends only on intent extras, so the header is shown while the list is still
		// loading.
		setting();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "order/goodsGroupList");
		map.put("goods_id", id);
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		// getData returns at once; the list appears later, when handler receives message 1.
		getData(map);
		Log.i("map", map.toString());
		// Needs goodsinfo and address from a successful load. position indexes list directly because
		// the adapter shows list in the same order.
		tg_goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				Intent intent = new Intent(TGsearchToaddActivity.this,
						groupshopaddActivity.class);
				intent.putExtra("url", goodsinfo.get("goods_thumb"));
				intent.putExtra("goods_id", id);
				intent.putExtra("goods_name", goodsinfo.get("goods_name"));
				intent.putExtra("goods_price", goodsinfo.get("goods_price"));
				intent.putExtra("address_id", address.get("address_id"));
				intent.putExtra("group_id", list.get(position).get("group_buy_id"));
				intent.putExtra("address", address.get("defaultaddress"));
				// A non-empty tel wins over mobile. onActivityResult writes the picked address's
				// mobile into tel, so after a pick that number is the one sent.
				if(!address.get("tel").equals("")){
					intent.putExtra("mobile", address.get("tel"));
				}else {
					intent.putExtra("mobile", address.get("mobile"));
				}
				intent.putExtra("consignee", address.get("consignee"));
				startActivity(intent);
				Log.i("address", address.get("defaultaddress"));
				Log.i("consignee", address.get("consignee"));
				Log.i("mobile", address.get("tel"));
				Log.i("address_id", address.get("address_id"));
				finish();
			}
		});
	}

	// 显示商品名称、价格、团购折扣价和图片
	private void setting() {

		tg_goodsname.setText(getIntent().getStringExtra("goods_name"));
		tg_goodsprice.setText("￥"+getIntent().getStringExtra("goods_price"));
		// The goods_price extra must parse as a number, or parseDouble throws here.
		double price = Double.parseDouble(getIntent().getStringExtra(
				"goods_price"));
		DecimalFormat df = new DecimalFormat("######0.00");
		// Math.ceil rounds each tier price up to a whole amount, shown as a double. For example,
		// price 10.5 gives 0.97 × 10.5 = 10.185, shown as "11.0".
		tex1.setText("团  97折" + ":￥" + Math.ceil(0.97 * price) + "满7个单位数量");
		tex2.setText("团  95折" + ":￥" + Math.ceil(0.95 * price) + "满14个单位数量");
		tex3.setText("团  93折" + ":￥" + Math.ceil(0.93 * price) + "满21个单位数量");
		setImageView(tg_image, url);
	}

	// 去读取后台数据操作
	private void getData(final HashMap<String, String> map) {

		// The request runs on a new thread so the main thread is not blocked; results reach the UI
		// only through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					back = new HttpUtils(TGsearchToaddActivity.this).lianJie(
							Constant.API, map, TGsearchToaddActivity.this);
					try {
						// Any missing key or a malformed response throws JSONException, which
						// sends 3 just like a network error, so one bad group entry discards the
						// whole result.
						int succeed = new JSONObject(back).getJSONObject(
								"status").getInt("succeed");
						if (succeed == 1) { // 解析成功
							JSONObject good = new JSONObject(back).getJSONObject(
									"data").getJSONObject("goodsinfo");					
							 goodsinfo = new HashMap<String, String>();
							 goodsinfo.put("goods_sn", good.getString("goods_sn"));
							 goodsinfo.put("goods_name", good.getString("goods_name"));
							 goodsinfo.put("goods_number", good.getString("goods_number"));
							 goodsinfo.put("market_price", good.getString("market_price"));
							 goodsinfo.put("goods_price", good.getString("goods_price"));
							 goodsinfo.put("goods_thumb", good.getString("goods_thumb"));
							 
							 JSONObject addr = new JSONObject(back).getJSONObject("data").getJSONObject("address");

							 address = new HashMap<String, String>();
							 address.put("address_id", addr.getString("address_id"));
							 address.put("consignee", addr.getString("consignee"));
							 address.put("country", addr.getString("country"));
							 address.put("province", addr.getString("province"));
							 address.put("city", addr.getString("city"));
							 address.put("district", addr.getString("district"));
							 address.put("address", addr.getString("address"));
							 address.put("tel", addr.getString("tel"));
							 address.put("mobile", addr.getString("mobile"));
							 address.put("z_lng", addr.getString("z_lng"));
							 address.put("z_lat", addr.getString("z_lat"));
							 address.put("defaultaddress", addr.getString("province")+addr.getString("city")
									 +addr.getString("district")+addr.getString("address"));
							 double z_lng=Double.parseDouble(addr.getString("z_lng"));
							 double z_lat=Double.parseDouble(addr.getString("z_lat"));
							 // LatLng takes latitude first, so the order is the reverse of the
							 // lng/lat pair read above.
							 latLngSelect = new LatLng(z_lat,z_lng);
							JSONArray datas = new JSONObject(back).getJSONObject(
									"data").getJSONArray("datas");
							// A fresh list replaces any previous one; an empty datas array gives
							// an empty list and an empty ListView.
							list = new ArrayList<HashMap<String, String>>();
							for (int i = 0; i < datas.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("group_buy_id", datas.getJSONObject(i)
										.getString("group_buy_id"));
								map.put("g_uid", datas.getJSONObject(i)
										.getString("g_uid"));
								map.put("user_alias", datas.getJSONObject(i)
										.getString("user_alias"));
								map.put("goods_id", datas.getJSONObject(i)
										.getString("goods_id"));
								map.put("goods_buy_cnt", datas.getJSONObject(i)
										.getString("goods_buy_cnt"));
								map.put("end_time", datas.getJSONObject(i)
										.getString("end_time"));
								map.put("z_lng", datas.getJSONObject(i)
										.getString("z_lng"));
								map.put("z_lat", datas.getJSONObject(i)
										.getString("z_lat"));
								map.put("z_name", datas.getJSONObject(i)
										.getString("z_name"));
								map.put("province", datas.getJSONObject(i)
										.getString("province"));
								map.put("city", datas.getJSONObject(i)
										.getString("city"));
								map.put("district", datas.getJSONObject(i)
										.getString("district"));
								map.put("address", datas.getJSONObject(i)
										.getString("address"));
								list.add(map);
							}
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}

		}).start();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tv_Right_tow:
			Intent intent2 = new Intent(TGsearchToaddActivity.this,
					SearchActivity.class);
			startActivity(intent2);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.tg_address:
			Intent intents = new Intent(this, AddressActivity.class);
			intents.putExtra("tt", "gs");// 当前页面
			// Request code 145. onActivityResult checks the result code instead, so the pick
			// applies only when AddressActivity returns 145 as its result code.
			startActivityForResult(intents, 145);
			break;
		case R.id.tg_rule:
			Intent intent = new Intent(TGsearchToaddActivity.this,
					TG_ruleActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public class HomeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// list is assigned before message 1 creates this adapter, so it is non-null whenever
			// the adapter exists.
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// 如果convertView为空使用inflater去引入我们的itemView布局
			if (view == null) {
				holder = new ViewHolder();
				// 自定义Adapter中（extends BaseAdapter）的getView方法中的inflater.inflate的用法
				view = LayoutInflater.from(TGsearchToaddActivity.this)
						.inflate(R.layout.tg_goodsadd_item, null);
				holder.tg_number = (TextView) view.findViewById(R.id.tg_number);
				holder.tg_distance = (TextView) view
						.findViewById(R.id.tg_distance);
				holder.tg_leader = (TextView) view.findViewById(R.id.tg_leader);
				holder.discount = (TextView) view.findViewById(R.id.discount);
				holder.positionid = (TextView) view
						.findViewById(R.id.positionid);
				holder.address = (TextView) view.findViewById(R.id.address);
				holder.timetextview = (TimeTextView) view
						.findViewById(R.id.timetextview);
				holder.getitem = view.findViewById(R.id.getitem);

				// 通过setTag将convertview和viewhode联系在一起
				view.setTag(holder);
			}

			else {
				// 通过getTag将convertview和viewhode联系在一起
				holder = (ViewHolder) view.getTag();
			}
			// Rows are numbered from 1, e.g. position 0 shows "1.".
			holder.positionid.setText((position + 1) + ".");
			String address = "收货地址:" + list.get(position).get("province")
					+ list.get(position).get("city")
					+ list.get(position).get("district")
					+ list.get(position).get("address");

			holder.address.setText(address);
			// goods_buy_cnt must be an integer string; num also selects the discount label further
			// down.
			int num = Integer.parseInt(list.get(position)
					.get("goods_buy_cnt"));
			holder.tg_number.setText("数量:" + num);
			holder.tg_leader.setText("团长:" + list.get(position)
					.get("user_alias"));
			double z_lng = Double.parseDouble(list.get(position).get("z_lng"));
			double z_lat = Double.parseDouble(list.get(position).get("z_lat"));
			LatLng latLng = new LatLng(z_lat, z_lng);
			// DistanceUtil returns metres. Dividing by 1000 and formatting with "#0.00" gives
			// kilometres to two places, e.g. 5234.6 m becomes "5.23", and that string is parsed
			// back to a double, so the format keeps a point whatever the device locale.
			double distance = DistanceUtil
					.getDistance(latLng, latLngSelect);
            DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			df.applyPattern("#0.00");
			distance = new Double(df.format(distance / 1000));
			holder.tg_distance.setText("距离您:" + distance + "公里");
			// The check uses the rounded value, so 5.004 km becomes 5.0 and counts as within 5 km.
			// A clickable row takes the tap itself, so only rows within 5 km reach the item click.
			if (distance > 5) {
				view.setClickable(true);
			} else {
				view.setClickable(false);
			}
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long recLen = 0;
			String times_end =list.get(position).get(
					"end_time");// 时间戳
			try {
				Date d1 = sdf.parse(sdf.format(new Date(Integer
						.parseInt(times_end) * 1000L)));
				Date d2 = new Date(System.currentTimeMillis());

				recLen = d1.getTime() - d2.getTime();

			} catch (Exception e) {

			}
			// Every bind sets this row's remaining time, also on a recycled row whose countdown
			// runs (start leaves a running one as it is). An end time already passed shows 0.
			if (recLen > 0) {
				holder.timetextview.setTimes(recLen);
				holder.timetextview.start();
			} else {
				holder.timetextview.setTimes(0);
			}

			// The tiers match setting(): 1–6 units show the original price, 7–13 show 97折, 14–20
			// show 95折 and 21 or more show 93折; for example, num 15 shows 95折.
			if (num > 0 && num < 7) {
				holder.discount.setText("原价");
			} else if (num >=7 && num <14) {
				holder.discount.setText("97折");
			} else if (num >= 14 && num <21) {
				holder.discount.setText("95折");
			} else if (num >= 21) {
				holder.discount.setText("93折");
			}

			return view;

		}

		// 存放控件
		class ViewHolder {
			/**
			 * Found once per inflated row and reused through the view's tag, so recycled rows skip
			 * the findViewById calls.
			 */
			TextView tg_number, tg_distance, tg_leader, address, discount,
					positionid;
			TimeTextView timetextview;

			View getitem;
		}
	}

	/**
	 * Shown for error code 10010. Confirm opens AddressActivity without waiting for a result and
	 * closes this page; cancel only closes it.
	 */
	protected void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否跳转地址管理,新增收货地址");
		builder.setTitle("默认地址缺失");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(TGsearchToaddActivity.this,
						AddressActivity.class);
				intent.putExtra("tt", "gs");
				startActivity(intent);
				finish();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.create().show();
	}

	// 设置图片
		private void setImageView(final ImageView imageView, String url) {

			// A cached bitmap is shown at once; otherwise ImageDownLoader fetches it, and the
			// listener sets it on the view when it arrives.
			Bitmap bitmap = imageloader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageloader.loadImage(url,
						new ImageDownLoader.AsyncImageLoaderListener() {

							@Override
							public void onImageLoader(Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
							}
						});
			}

		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// 数据是使用Intent返回
			if (resultCode == 145) {
				// Result code 145 carries the picked address. Its mobile is stored under tel so
				// the item click sends it, and the redraw recomputes each row's distance and
				// clickability against the new point. address and adapter must already exist from
				// a successful load.
				Double Z_lat=new Double(data.getStringExtra("z_lat"));
				Double Z_lng=new Double(data.getStringExtra("z_lng"));
				latLngSelect = new LatLng(Z_lat,Z_lng);
				address.put("address_id", data.getStringExtra("id"));
				address.put("consignee", data.getStringExtra("consignee"));
                address.put("tel", data.getStringExtra("mobile"));
                address.put("defaultaddress", data.getStringExtra("defaultaddress"));
                adapter.notifyDataSetChanged();
			}
		}
}
