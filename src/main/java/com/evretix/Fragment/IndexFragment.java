/*
 * Builds the home screen: a staggered product grid with a horizontally scrolling banner row as its
 * header, pull-to-refresh, and a floating back-to-top button. initView starts two background
 * requests through getData, one for banners ("home/advance") and one for promoted goods
 * ("home/data"). Each worker thread parses its reply into the shared fields lists or data and
 * posts a message to mhandler, which builds the adapters on the main thread. Pull-to-refresh
 * reruns only the goods request. Tapping a banner or a product opens another screen, passing the
 * id read from the list behind the tapped row.
 */
package com.evretix.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.Activity.BrandActivity;
import com.evretix.Activity.DetailActivity;
import com.evretix.Adapter.GalleryAdapter;
import com.evretix.View.HKImageView;
import com.evretix.View.HorizontalListView;
import com.evretix.View.RotateTextView;
import com.evretix.View.StaggeredGridView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ObjectAnimatorUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the grid's scroll listener to fade the back-to-top button, and as the swipe
 * layout's refresh listener to reload goods.
 */
public class IndexFragment extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	View rootview;
	SwipeRefreshLayout swipeLayout;
	SharedPreferences shar;
	SharedPreferences.Editor ed;
	StaggeredGridView gridview;
	String back;
	/**
	 * Raw promote_goods JSON text, written by the worker thread before it posts message 1;
	 * handleMessage parses it on the main thread.
	 */
	String data;
	JSONArray goodslist;
	/**
	 * Product rows behind HomeAdapter, rebuilt on every goods reply; company_price and
	 * personal_price are present only when rank_prices holds a matching entry.
	 */
	ArrayList<HashMap<String, String>> goods;
	ImageButton suspend_upbutton;// 悬浮返回到顶部
	HorizontalListView brand_adv;
	LinearLayout li1;
	DisplayMetrics DM;

	int success;
	int totalCount;
	HomeAdapter ha;

	@Override
	public int onLayoutId() {
		return R.layout.index_fragment;
	}

	/**
	 * First visible position seen by the previous onScroll call; comparing against it tells the
	 * scroll direction.
	 */
	private int mListViewFirstItem = 0;// 设置悬浮的Item
	private String id;
	private Button button1;
	private String goods_name;
	private String prices;
	private String add_id;
	private TextView spinner1;
	private PopupWindow popupWindow;
	private TextView textView6;
	private TextView textView7;
	private TextView textView8;
	private int scrolledX;
	private int scrolledY;
	@Override
	public void initView() {
		gridview = (StaggeredGridView) findView(R.id.Staggeredgridview);
		gridview.setOnScrollListener(this);

		suspend_upbutton = (ImageButton) findView(R.id.suspend_upbutton);
		suspend_upbutton.setOnClickListener(this);

		LayoutInflater lif = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The throwaway RelativeLayout parent lets the inflater resolve the layout params without
		// attaching the view, because it is attached as a grid header on the next line.
		brand_adv = (HorizontalListView) lif.inflate(R.layout.horizontallistview, new RelativeLayout(getActivity()), false);
		gridview.addHeaderView(brand_adv);
		DM = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(DM);
		// The same "user" preferences file that LeftFragment reads; ed writes the address and
		// dialog values into it.
		shar = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		ed = shar.edit();

		swipeLayout = (SwipeRefreshLayout) findView(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		final ViewTreeObserver vto = swipeLayout.getViewTreeObserver();
		// The trigger distance depends on the parent's height, which is known only after layout.
		// For example, a 1000 px parent at density 2 gives min(600, 1000) = 600 px.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				Float mDistanceToTriggerSync = Math.min(((View) swipeLayout.getParent()).getHeight() * 0.6f, 500 * metrics.density);
				try {
					// Sets SwipeRefreshLayout's private field by name. If that field is absent,
					// the exception is caught and the default distance stays.
					Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
					field.setAccessible(true);
					field.setFloat(swipeLayout, mDistanceToTriggerSync);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewTreeObserver obs = swipeLayout.getViewTreeObserver();
				// Removing the listener makes the adjustment run once rather than on every layout
				// pass.
				obs.removeOnGlobalLayoutListener(this);
			}
		});

		// 轮播广告图
		HashMap<String, String> map = new HashMap<>();
		// The two requests run on separate threads, so either reply may reach mhandler first.
		map.put("action", "home/advance");
		getData(map);

		// 供应读取
		HashMap<String, String> map2 = new HashMap<>();
		map2.put("action", "home/data");
		getData(map2);

		brand_adv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
				Intent intent = new Intent(getActivity(), BrandActivity.class);
				// Looks up the tapped banner in lists, which message 2 sorted by position_id
				// before the gallery adapter was built.
				intent.putExtra("brand_id", lists.get((int) id).get("brand_id"));
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.suspend_upbutton:
			// Jumps to position 0, which includes the banner header.
			gridview.setSelection(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it.
	 * getData's workers post here so that view updates run on that thread.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// A missing key in any item throws JSONException, which skips the adapter and
					// click-listener setup below.
					goodslist = new JSONArray(data);
					goods = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < goodslist.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// Round-trips through Integer to normalise the id, so "007" becomes "7".
						map.put("id", String.valueOf(Integer.valueOf(goodslist.getJSONObject(i).getString("id"))));
						map.put("market_price", goodslist.getJSONObject(i).getString("market_price"));
						map.put("shop_price", goodslist.getJSONObject(i).getString("shop_price"));
						map.put("brief", goodslist.getJSONObject(i).getString("brief"));
						map.put("promote_price", goodslist.getJSONObject(i).getString("promote_price"));
						map.put("name", goodslist.getJSONObject(i).getString("name"));
						map.put("url", goodslist.getJSONObject(i).getJSONObject("img").getString("url"));
						map.put("sell_price", goodslist.getJSONObject(i).getString("sell_price"));
						map.put("is_defective", goodslist.getJSONObject(i).getString("is_defective"));
						map.put("is_group_goods", goodslist.getJSONObject(i).getString("is_group_goods"));

						// Scans the per-rank prices. A later entry with the same rank name
						// overwrites an earlier one.
						for (int j = 0; j < goodslist.getJSONObject(i).getJSONArray("rank_prices").length(); j++) {
							if (goodslist.getJSONObject(i).getJSONArray("rank_prices").getJSONObject(j).getString("rank_name").equals("企业会员")) {
								map.put("company_price", goodslist.getJSONObject(i).getJSONArray("rank_prices").getJSONObject(j).getString("price"));
							}
							if (goodslist.getJSONObject(i).getJSONArray("rank_prices").getJSONObject(j).getString("rank_name").equals("个人会员")) {
								map.put("personal_price", goodslist.getJSONObject(i).getJSONArray("rank_prices").getJSONObject(j).getString("price"));
							}
						}
						goods.add(map);
					}

					// Each goods reply, including a refresh, installs a fresh adapter and re-binds
					// the click listener.
					ha = new HomeAdapter();
					gridview.setAdapter(ha);
					gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
							Intent intent = new Intent(getActivity(), DetailActivity.class);
							// id is the row's position in goods, because HomeAdapter.getItemId
							// returns the position.
							intent.putExtra("id", goods.get((int) id).get("id"));// 传商品信息
							startActivity(intent);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				Log.i("lists", lists.toString());
				// Sorting before the adapter is built makes the banners appear in ascending
				// position_id order.
				sort(lists, "position_id");

				GalleryAdapter ga = new GalleryAdapter(getActivity(), lists, brand_adv);
				brand_adv.setAdapter(ga);
				break;
			}

		}
	};

	List<HashMap<String, String>> lists;

	/**
	 * Runs the request on a new thread and picks the parsing by the action value. A null reply or
	 * a JSON error posts nothing. Any other action posts a message with what = 0, which the
	 * handler ignores.
	 */
	private void getData(final HashMap<String, String> map) {

		new Thread(new Runnable() {

			public void run() {
				// only the banner request refills the banner list, so refreshing goods keeps it intact
				if (map.get("action").equals("home/advance") || lists == null) {
					lists = new ArrayList<HashMap<String, String>>();
				}
				try {
					HttpUtils http = new HttpUtils(getActivity());
					String back = http.lianJie(Constant.API, map, getActivity());

					if (back != null) {
						try {
							Log.i("getdata", "index188");
							Message msg = new Message();
							JSONObject obj1 = new JSONObject(back);
							// status is read as a string and reparsed, which works whether the
							// server sends it as an object or as JSON-encoded text.
							success = new JSONObject(obj1.getString("status")).getInt("succeed");
							if (map.get("action").equals("home/data")) {
								// The goods list sits two levels deep: data, then promote_goods.
								// Only its text is kept here.
								back = obj1.getString("data");
								JSONObject obj = new JSONObject(back);
								data = obj.getString("promote_goods");
								msg.what = 1;
							} else if (map.get("action").equals("home/advance")) {
								JSONObject obj2 = new JSONObject(back);
								JSONArray arr = obj2.getJSONArray("data");
								for (int i = 0; i < arr.length(); i++) {
									HashMap<String, String> h = new HashMap<String, String>();
									h.put("brand_id", arr.getJSONObject(i).getString("brand_id"));
									h.put("img", arr.getJSONObject(i).getString("img"));
									h.put("ad_code", arr.getJSONObject(i).getString("ad_code"));
									h.put("ad_id", arr.getJSONObject(i).getString("ad_id"));
									h.put("position_id", arr.getJSONObject(i).getString("position_id"));
									lists.add(h);
								}
								msg.what = 2;
							}
							mhandler.sendMessage(msg);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Saves the returned addid and addname under gs_addid and gs_add so they persist, then
		// shows the name in spinner1.
		if (requestCode == 1024 && resultCode == 12) {
			add_id = data.getStringExtra("addid");
			String add_name = data.getStringExtra("addname");
			ed.putString("gs_add", data.getStringExtra("addname"));
			ed.putString("gs_addid", data.getStringExtra("addid"));
			ed.commit();
			spinner1.setText(add_name);
		}
	}

	/**
	 * Prompts for text and, if it is non-empty, shows it in textview and saves it under the key
	 * id. Empty input leaves both the view and the stored value unchanged.
	 */
	private void showDialog(String name, final TextView textview, final String id) {
		final EditText edtext = new EditText(getActivity());
		AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
		inputDialog.setTitle(name).setView(edtext);
		inputDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = edtext.getText().toString();
				if (name.equals("")) {

				} else {
					textview.setText(name);
					ed.putString(id, name);
					ed.commit();
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 根据List 属性排序
	 * 
	 * @param list
	 * @param key
	 */
	public void sort(List<HashMap<String, String>> list, final String key) {
		// Compares the key as a number, so "10" sorts after "9", where string order would put it
		// first. A missing or non-numeric value throws NumberFormatException.
		Collections.sort(list, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> arg0, HashMap<String, String> arg1) {
				Double fir = new Double(Double.parseDouble(arg0.get(key)));
				Double sir = new Double(Double.parseDouble(arg1.get(key)));
				return fir.compareTo(sir);
			}
		});
	}

	int count = 0;
	int count2 = 0;
	List<String> urls = new ArrayList<String>();
	List<Map<String, String>> list3 = new ArrayList<Map<String, String>>();

	// 首页供应商品的显示
	public class HomeAdapter extends BaseAdapter {

		View rootview;
		ImageView img;
		RotateTextView discount_text;

		@Override
		public int getCount() {
			Log.i("size", goods.size() + "");
			return goods.size();
		}

		@Override
		public Object getItem(int position) {
			return goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootview = LayoutInflater.from(getActivity()).inflate(R.layout.index_item, null);

			TextView company_price = (TextView) rootview.findViewById(R.id.company_price);
			// Shows the enterprise-member price taken from rank_prices.
			String s = "企业会员:￥" + goods.get(position).get("company_price");
			discount_text = (RotateTextView) rootview.findViewById(R.id.discount_text);
			company_price.setText(s);
			// The group badge is made visible only when is_group_goods is exactly "1".
			if (goods.get(position).get("is_group_goods").equals("1")) {
				discount_text.setVisibility(View.VISIBLE);
			}
			TextView shop_price = (TextView) rootview.findViewById(R.id.shop_price);
			shop_price.setText("个人会员:￥" + goods.get(position).get("personal_price"));

			img = (HKImageView) rootview.findViewById(R.id.itemimage);
			String url = goods.get(position).get("url");
			// ImageLoader fetches the picture asynchronously and puts it into img.
			ImageLoader.getInstance().displayImage(url, img);
			return rootview;
		}
	}

	int i = 2;

	@Override
	public void onRefresh() {
		// After a one-second delay on the main thread, the spinner is hidden before the reload
		// starts, so it does not wait for the network reply.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				swipeLayout.setRefreshing(false);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "home/data");
				getData(map);
			}
		}, 1000);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Does nothing until the grid has children. Scrolling down past position 0 shows the
		// button, and returning to position 0 hides it. For example, 0→3 sets alpha 1, 3→0 sets
		// alpha 0, and 5→2 changes nothing.
		if (gridview.getChildCount() > 0) {
			if (firstVisibleItem != mListViewFirstItem) {
				if (firstVisibleItem > mListViewFirstItem) {
					if (firstVisibleItem >= 1) {
						ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 1F);
					}
				} else if (firstVisibleItem < 1) {
					ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 0F);
				}
				mListViewFirstItem = firstVisibleItem;
			}
		}
	}
}
