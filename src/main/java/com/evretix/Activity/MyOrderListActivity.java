/*
 * Shows the signed-in user's orders in a list that is fetched from the shop API on a background
 * thread and handed to the UI through a Handler. onCreate reads sid and uid from the "user"
 * preferences and starts a MyThread with an order/list request. That thread parses the JSON into
 * Order objects in the shared lists field and posts message 1, which wires the header date labels
 * and installs a HistoryAdapter. Each order row nests a HomeAdapter for its goods, and its buttons
 * open payment, open a comment dialog or send an order/deleteOrder request, whose success message
 * 2 removes the row. Every request goes through getData, so each network reply is handled in
 * MyThread.run according to its action key.
 */
package com.evretix.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.alipay.PayMethodActivity;
import com.evretix.common.Order;
import com.evretix.common.goods_Item;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderListActivity extends BaseActivity{

	private String back;
	private View headerview;

	/**
	 * Start-date label in the header view; it is assigned only when message 1 arrives, so butttext
	 * cannot write to it before a list has loaded.
	 */
	private TextView startdate;

	private TextView endtime;

	/**
	 * Tells butttext which label to fill: "0" means startdate and "1" means endtime. The label's
	 * click handler sets it just before showDialog(0).
	 */
	private String timet;

	private HistoryAdapter ha;

	/**
	 * Last picked date as text, formatted year-MM-dd with month and day zero-padded.
	 */
	private String nyr;

	private int mYear;

	/**
	 * Holds the 1-based month, unlike the 0-based value the DatePicker reports.
	 */
	private int mMonth;

	private int mDay;

	private View commentdialog;

	/**
	 * Row index of the most recently tapped delete; the row that is actually removed is found by
	 * the order id carried in the reply.
	 */
	private int delete_order;

	/**
	 * Session id and user id from the "user" preferences, both defaulting to "0", sent as
	 * session[sid] and session[uid] with every request.
	 */
	private String sid;

	private String uid;

	private ListView historylistview;

	/**
	 * Scratch list that is reassigned for each order during parsing, so every Order keeps its own
	 * goods list instance.
	 */
	private List<goods_Item> goods_list;

	/**
	 * Orders from the last order/list reply; the thread replaces it wholesale, and every position
	 * used by the adapters and listeners indexes into it.
	 */
	private ArrayList<Order> lists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.shophistory);
		SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
		sid = share.getString("sid", "0");
		uid = share.getString("uid", "0");
		historylistview = (ListView) findViewById(R.id.historylistview);
		// Inflated without a parent; the date labels and search icon inside it are looked up only
		// when message 1 arrives.
		headerview = LayoutInflater.from(this).inflate(R.layout.shophistory_header, null);
		initTitleBar(R.drawable.back, "我的订单", 0, R.drawable.sousuot);
		ib_Left = (ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Opens search and finishes this screen, so going back from search does not return here.
		ib_Right_tow = (ImageButton) findViewById(R.id.tv_Right_tow);
		ib_Right_tow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderListActivity.this, SearchActivity.class);
				MyOrderListActivity.this.startActivity(intent);
				finish();
			}
		});
		//获取订单列表
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("operation", "show");
		map.put("action","order/list");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		// Returns at once; rows appear only after the thread posts message 1.
		this.getData(map);
		Log.i("map", map.toString());
		historylistview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("historylistview","setonItemClick");
				
				Intent intent = new Intent(MyOrderListActivity.this,OrderDetailActivity.class);
				// The tapped position indexes lists directly to find the order id.
				intent.putExtra("order_id", lists.get(position).getOrder_id());
				MyOrderListActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Reads the chosen date straight from the picker and passes it on; the month is still 0-based
	 * at this point.
	 */
	private OnDateSetListener mDateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar d = Calendar.getInstance(Locale.CHINA);
			Date myDate = new Date();
			d.setTime(myDate);
			
			butttext(view.getYear(), view.getMonth(), view.getDayOfMonth());
		}
	};

	/**
	 * A single dialog id is used, so every showDialog call gets a date picker that starts at
	 * today's date. The Activity keeps the managed dialog after it is first created, so later
	 * opens reuse it.
	 */
	protected Dialog onCreateDialog(int id) {
		Calendar d = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		d.setTime(myDate);
		return new DatePickerDialog(this, mDateSetListener, d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Turns a 0-based month into a 1-based, zero-padded string and pads the day. For example,
	 * month 2 and day 5 give mMonth 3 and "03"/"05", while month 9 gives "10" without padding.
	 */
	public void butttext(int year,int month,int day){
		mYear = year;
		String mm;
		if (month < 9) {
			mm="0"+ (mMonth = month + 1);
			
		}else {
			mm = String.valueOf(mMonth = month + 1);
		}
		String dd;
		if (day <= 9) {
			dd="0"+ (mDay = day);
		}else {
			dd=String.valueOf(mDay = day);
		}
		mDay = day;
		nyr=String.valueOf(mYear)+"-"+mm+"-"+dd;
		// timet is always set before this runs, because only the two label clicks open the dialog.
		if (timet.equals("0")) {
			startdate.setText(nyr);
		}else if(timet.equals("1")){
			endtime.setText(nyr);
		}
	}

	/**
	 * Created on the UI thread, so handleMessage runs there. what 1 means the list has loaded, and
	 * what 2 means a delete succeeded, with the order id in obj.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				startdate = (TextView) headerview.findViewById(R.id.startdate);
				endtime = (TextView) headerview.findViewById(R.id.endtime);
				ImageView view = (ImageView) headerview.findViewById(R.id.historysearch);
				startdate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						timet = "0";
						showDialog(0);
					}
				});
				endtime.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						timet = "1";
						showDialog(0);
					}
				});
				// A new adapter is built on each load so that it reads the freshly assigned lists.
				ha = new HistoryAdapter();
				historylistview.setAdapter(ha);
				break;
			case 2:
				Toast.makeText(MyOrderListActivity.this, "删除订单成功", Toast.LENGTH_SHORT).show();
				// The success reply names its order (msg.obj), so two deletes in flight each remove
				// their own row.
				for (int i = 0; i < lists.size(); i++)
					if (lists.get(i).getOrder_id().equals(msg.obj)) lists.remove(i);
				// ha already exists here, because a delete button can only come from a row that ha
				// has bound.
				ha.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Each call starts its own thread; concurrent requests are neither ordered nor cancelled
	 * against each other.
	 */
	private void getData(HashMap<String, String> map) {
		
		MyThread myth = new MyThread(map);
		myth.start();
		
	}
	/**
	 * Binds one row per order in lists, each row holding a nested list of that order's goods.
	 */
	public class HistoryAdapter extends BaseAdapter{
		private boolean isFirstEnter = true;
		private int firstVisibleItem, visibleItemCount;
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

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Holder pattern: lookups happen once per inflated row, and recycled rows reuse the
			// cached views.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView=LayoutInflater.from(MyOrderListActivity.this).inflate(R.layout.orderhistory, null);
				vh.seller = (TextView) convertView.findViewById(R.id.seller);
				vh.order_dsc = (TextView) convertView.findViewById(R.id.order_dsc);
				vh.orderhistory_item = (ListView) convertView.findViewById(R.id.orderhistory_item);
				vh.pinlun = (Button) convertView.findViewById(R.id.pinglun);
				vh.order_delete = (Button) convertView.findViewById(R.id.order_delete);
				vh.order_total = (TextView) convertView.findViewById(R.id.order_total);
				vh.add_time = (TextView) convertView.findViewById(R.id.add_time);
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder)convertView.getTag();
			}
			// pay_status "0" shows the unpaid state with a pay button; "2" shows payment success
			// with a comment button.
			if (lists.get(position).getPay_status().equals("0")) {
				vh.order_dsc.setText("未支付");
				vh.pinlun.setText("去付款");
			}else if (lists.get(position).getPay_status().equals("2")) {
				vh.order_dsc.setText("支付成功");
				vh.pinlun.setText("评论");
			}
			// Adds up goods_number for every item, parsing each as a double and truncating to int
			// at each step; "2" and "3" give 5. A non-numeric count throws NumberFormatException.
			int total = 0;
			for (int i = 0; i < lists.get(position).getGoods_list().size(); i++) {
				Double goodsNumber = new Double(lists.get(position).getGoods_list().get(i).getGoods_number());
				total = (int) (total + goodsNumber);
			}
			vh.order_total.setText("共"+total+"件商品 合计:￥"+lists.get(position).getTotal_fee()+"(含运费￥ 0.00)");
			String times = lists.get(position).getAdd_time();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// add_time is in Unix seconds; multiplying by 1000L makes the millisecond product a
			// long, so it does not overflow int.
			times = sdf.format(new Date(Integer.parseInt(times)*1000L));
			vh.add_time.setText(times);
			// A fresh HomeAdapter for this order's goods on every bind.
			HomeAdapter ba2=new HomeAdapter(lists.get(position).getGoods_list());
			vh.orderhistory_item.setAdapter(ba2);
			// A ListView nested in a row would otherwise show only about one item, so its height
			// is fixed to fit every goods row.
			setListViewHeightBasedOnChildren(vh.orderhistory_item);
			// Repeats the outer row's action, because the inner list receives taps on its goods
			// rows itself.
			vh.orderhistory_item.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					Log.i("historylistview","setonItemClick");
					
					Intent intent = new Intent(MyOrderListActivity.this,OrderDetailActivity.class);
					intent.putExtra("order_id", lists.get(position).getOrder_id());
					MyOrderListActivity.this.startActivity(intent);
				}
			});
			// The action is chosen from pay_status at click time: "2" opens the comment dialog and
			// "0" opens payment for this order.
			vh.pinlun.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (lists.get(position).getPay_status().equals("2")) {
						adbDialog(position);
					}else if (lists.get(position).getPay_status().equals("0")) {
						Intent intent = new Intent(MyOrderListActivity.this, PayMethodActivity.class);
						intent.putExtra("order_id", lists.get(position).getOrder_id());
						intent.putExtra("order_amount", lists.get(position).getTotal_fee());
						intent.putExtra("gou","ol");
						MyOrderListActivity.this.startActivity(intent);
						// This screen closes, so after payment the user does not come back to the
						// outdated list.
						MyOrderListActivity.this.finish();
					}
				}
			});
			// Only sends the request; the row disappears only when the server reports success
			// through message 2.
			vh.order_delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String,String>();
					delete_order = position;
					map.put("action", "order/deleteOrder");
					map.put("order_id", lists.get(position).getOrder_id());
					map.put("session[sid]", sid);
					map.put("session[uid]", uid);
					MyOrderListActivity.this.getData(map);
					
				}
			});
			return convertView;
		}
		

		class ViewHolder
		{
			private Button order_delete;

			private ListView orderhistory_item;

			private TextView seller;

			private TextView order_dsc;

			private Button pinlun;

			private TextView order_total;

			private TextView add_time;

		}
		/**
		 * Formats Unix seconds as a date without time.
		 */
		public String getstrTime(int i) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(new Date(i*1000L));
		}
	}
	/**
	 * Measures every adapter row with an unspecified size and adds a divider between each pair.
	 * For example, 3 rows of 100px with 2px dividers give 300 + 2×2 = 304.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter  
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// A null convertView makes the adapter inflate a fresh view for measuring.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Shows the goods of one order. Inside this class the lists field refers to that order's
	 * goods, not to the activity's orders, and each instance owns its own ImageDownLoader.
	 */
	public class HomeAdapter extends BaseAdapter{

		List<goods_Item> lists;
		Context context;
		ImageDownLoader imageloader;
		private boolean isFirstEnter = true;
		private int firstVisibleItem, visibleItemCount;
		
		public HomeAdapter(List<goods_Item> goods_list) {
			this.lists = goods_list;
			imageloader = new ImageDownLoader(MyOrderListActivity.this);
		}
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView=LayoutInflater.from(MyOrderListActivity.this).inflate(R.layout.orderhistory_item, null);
				holder.image213 = (ImageView) convertView.findViewById(R.id.image213);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.name.setText(lists.get(position).getName());
			holder.number.setText("X"+lists.get(position).getGoods_number());
			holder.price.setText("￥"+lists.get(position).getFormated_shop_price());
			// Uses the "url" entry of the img map that was built while parsing.
			setImageView(holder.image213,lists.get(position).getImg().get("url"));
			return convertView;
		}

		class ViewHolder
		{

			private TextView name;

			private ImageView image213;

			private TextView number;

			private TextView price;

		}
		
		/**
		 * 加载屏幕中图片数
		 * 
		 * @param start
		 * @param end
		 */
		private void loadImage(int start, int end) {
			String url = "";
			for (int i = start; i < start + end; i++) {
				final ImageView imageView = (ImageView) historylistview.findViewWithTag(url);
				Bitmap bitmap = imageloader.getBitmapCache(url);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
				else if (!imageloader.getTaskCollection().containsKey(url)) {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
					imageloader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
						
						@Override
						public void onImageLoader(Bitmap bitmap) {
							if (imageView != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		}

		public void onScrollStateChanged(ListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadImage(firstVisibleItem, visibleItemCount);
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			if (isFirstEnter && visibleItemCount > 0) {
				loadImage(firstVisibleItem, visibleItemCount);
				isFirstEnter = false;
			}
		}

		public void cancelTasks() {
			imageloader.cancelTasks();
		}

		
		/**
		 * A cached bitmap is shown at once; otherwise the image is downloaded and set from the
		 * loader's callback.
		 */
		private void setImageView(final ImageView imageView, String imageUrl) {
			Log.i("pictures", imageUrl);
			final Bitmap bitmap = imageloader.getBitmapCache(imageUrl);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			else {
				imageloader.loadImage(imageUrl, new ImageDownLoader.AsyncImageLoaderListener() {
					
					@Override
					public void onImageLoader(Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}
	}
	
	/**
	 * Runs one API request per thread and dispatches the reply on map's "action" value.
	 */
	public class MyThread extends Thread{

		HashMap<String , String> map;

		public MyThread(HashMap<String, String> map) {
			this.map = map;
		}

		@Override
		public void interrupt() {
			super.interrupt();
		}

		@Override
		public synchronized void start() {
			super.start();
		}

		@Override
		public void run() {
			super.run();
			// The request map is posted to Constant.API. Protocol and I/O failures are printed and
			// produce no message.
			HttpUtils hu_ht = new HttpUtils(MyOrderListActivity.this);
			try {
				String back = hu_ht.lianJie(Constant.API, map, MyOrderListActivity.this); // 每个线程自己的回复
				// A null reply produces no message, so the UI keeps its current state.
				if (back != null) {
					try {
						if (map.get("action").equals("order/list")) {
							// A fresh list is started for this reply, replacing the orders the
							// adapters were reading.
							lists = new ArrayList<Order>();
							if (lists != null) {
								lists.clear();
							}
							JSONObject jsonobj = new JSONObject(back);
							JSONObject status = jsonobj.getJSONObject("status");
							int succeed = status.getInt("succeed");
							// When succeed is not 1, no message is sent and the list is never
							// shown.
							if (succeed == 1) {
								JSONArray jsonarr = new JSONObject(back).getJSONArray("data");
								for (int i = 0; i < jsonarr.length(); i++) {
									Order order = new Order();
									order.setOrder_id(jsonarr.getJSONObject(i).getString("order_id"));
									order.setOrder_sn(jsonarr.getJSONObject(i).getString("order_sn"));
									order.setOrder_status(jsonarr.getJSONObject(i).getString("order_status"));
									order.setShipping_status(jsonarr.getJSONObject(i).getString("shipping_status"));
									order.setPay_status(jsonarr.getJSONObject(i).getString("pay_status"));
									order.setAdd_time(jsonarr.getJSONObject(i).getString("add_time"));
									order.setOrder_time(jsonarr.getJSONObject(i).getString("order_time"));
									order.setTotal_fee(jsonarr.getJSONObject(i).getString("total_fee"));
									order.setFormated_bonus(jsonarr.getJSONObject(i).getString("formated_bonus"));
									order.setFormated_integral_money(jsonarr.getJSONObject(i).getString("formated_integral_money"));
									order.setFormated_shipping_fee(jsonarr.getJSONObject(i).getString("formated_shipping_fee"));
									// Payment details per order, taken from the nested order_info
									// object.
									HashMap<String, String> map2 = new HashMap<String,String>();
									map2.put("pay_code", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("pay_code"));
									map2.put("order_amount", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("order_amount"));
									map2.put("order_id", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("order_id"));
									map2.put("subject", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("subject"));
									map2.put("desc", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("desc"));
									map2.put("order_sn", jsonarr.getJSONObject(i).getJSONObject("order_info").getString("order_sn"));
									order.setOrder_info(map2);
									goods_list = new ArrayList<goods_Item>();
									JSONArray goods_lists = jsonarr.getJSONObject(i).getJSONArray("goods_list");
									for (int j = 0; j < goods_lists.length(); j++) {
										goods_Item goods_item = new goods_Item();
										goods_item.setGoods_id(goods_lists.getJSONObject(j).getString("goods_id"));
										goods_item.setName(goods_lists.getJSONObject(j).getString("name"));
										goods_item.setGoods_number(goods_lists.getJSONObject(j).getString("goods_number"));
										goods_item.setSubtotal(goods_lists.getJSONObject(j).getString("subtotal"));
										goods_item.setFormated_shop_price(goods_lists.getJSONObject(j).getString("formated_shop_price"));
										// Keeps the small, thumb and url image variants; only url
										// is displayed.
										HashMap<String, String> map3 = new HashMap<String, String>();
										map3.put("small", goods_lists.getJSONObject(j).getJSONObject("img").getString("small"));
										map3.put("thumb", goods_lists.getJSONObject(j).getJSONObject("img").getString("thumb"));
										map3.put("url", goods_lists.getJSONObject(j).getJSONObject("img").getString("url"));
										goods_item.setImg(map3);
										goods_list.add(goods_item);
									}
									order.setGoods_list(goods_list);
									lists.add(order);
								}
								// Posted only after every order has been parsed.
								mHandler.sendEmptyMessage(1);
							}
						}else if (map.get("action").equals("order/deleteOrder")) {
							JSONObject jsonobj = new JSONObject(back);
							JSONObject status = jsonobj.getJSONObject("status");
							int succeed = status.getInt("succeed");
							if (succeed == 1) {
								// The order id travels as msg.obj so the handler removes the
								// matching row.
								mHandler.obtainMessage(2, map.get("order_id")).sendToTarget();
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

	}
	/**
	 * Comment dialog for a paid order, with free text and a star rating.
	 */
	public void adbDialog(final int position){
		commentdialog = LayoutInflater.from(this).inflate(R.layout.commentdialog, null);
		final EditText et = (EditText) commentdialog.findViewById(R.id.comment_edit);
		final RatingBar rb = (RatingBar) commentdialog.findViewById(R.id.comment_ratingbar);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setIcon(0);
		adb.setTitle("发表评论");
		adb.setView(commentdialog);
		adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		adb.setPositiveButton("发送", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> map = new HashMap<String,String>();
				String content = et.getText().toString().trim();
				float rating = rb.getRating();
				Log.i("start", String.valueOf(rating));
				// Blank text after trimming shows a toast and sends nothing.
				if (content != null && !content.isEmpty()) {
					map.put("action", "goodsInfo/comment");
					map.put("text", content);
					// The rating is sent as float text, such as "4.0".
					map.put("rank", String.valueOf(rating));
					// The comment is attached to the order's first goods item only.
					map.put("goods", lists.get(position).getGoods_list().get(0).getGoods_id());
					map.put("session[sid]", sid);
					map.put("session[uid]", uid);
					map.put("order_id",lists.get(position).getOrder_id());
					// The reply to goodsInfo/comment matches neither parsed action, so it posts no
					// UI message.
					MyOrderListActivity.this.getData(map);
				}else {
					Toast.makeText(MyOrderListActivity.this, "请写评论", Toast.LENGTH_SHORT).show();
				}
			}
		});
		adb.create();
		adb.show();
	}
}
