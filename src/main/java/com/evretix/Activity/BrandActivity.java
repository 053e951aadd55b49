/*
 * Shows the goods of one brand, whose id arrives as the intent extra brand_id, in a staggered grid
 * with pull-to-refresh and a floating back-to-top button. Each load, whether at start, on
 * pull-to-refresh or when an idle scroll reaches the end, goes through getData. getData sends the
 * request on a worker thread, stores the raw reply in the field back and posts a message to
 * mhandler. On the main thread mhandler parses back into the field lists, sets a fresh HomeAdapter
 * and restores the saved scroll position. onScroll fades the back-to-top button in and out as the
 * first visible row crosses index 3.
 */
package com.evretix.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evretix.View.StaggeredGridView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ObjectAnimatorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandActivity extends BaseActivity implements
		AbsListView.OnScrollListener {
     /**
      * First visible row (savedPosition) and its top (savedTop), saved each time scrolling comes to
      * rest. They are reapplied after every reload so that the newly set adapter keeps the same
      * view position.
      */
     private  int savedPosition;
    private  int savedTop;
	/**
	 * Raw reply text of the latest request. The worker thread in getData writes it and mhandler
	 * reads it, so the handler parses whichever reply was stored last.
	 */
	String back;
	/**
	 * Goods rows of the latest successful reply. Each is a map with keys id, market_price,
	 * shop_price, promote_price, name, url and brand_name, plus company_price and personal_price
	 * when the matching rank appears in rank_prices. The whole list is replaced on each load, not
	 * appended to.
	 */
	List<HashMap<String, String>> lists;
	Context context;
	HomeAdapter ha;
	View footerview;
	String cat_id;
	StaggeredGridView sgv;
	private PopupWindow popupWindow;
	private SwipeRefreshLayout swipeLayout;
	private String add_id;
	/**
	 * Read from the "user" preferences in onCreate; each is "0" when no value is stored.
	 */
	private String sid, uid;
	private TextView spinner1, textView6;
	private String prices;
	/**
	 * Read only by the item click listener: the detail intent carries the extra dg only when this
	 * equals 1. It starts at 2.
	 */
	int i = 2;

	ImageButton suspend_upbutton;
	/**
	 * First visible position from the last onScroll call that changed it. It starts at 0 and lets
	 * onScroll tell scrolling down from scrolling up.
	 */
	private int mListViewFirstItem = 0;
	List<Map<String, String>> list3 = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		initTitleBar(R.drawable.back, "品牌专场", 0, R.drawable.sousuot);
		SharedPreferences shar = getSharedPreferences("user", MODE_PRIVATE);
		sid = shar.getString("sid", "0");
		uid = shar.getString("uid", "0");
		suspend_upbutton = (ImageButton) findView(R.id.suspend_upbutton);
		suspend_upbutton.setOnClickListener(BrandActivity.this);
		sgv = (StaggeredGridView) findViewById(R.id.Staggeredgridview_frag);
		// The anonymous listener set at the end of onCreate replaces this one, and that listener
		// forwards onScroll back to the activity.
		sgv.setOnScrollListener(this);
		footerview = LayoutInflater.from(this)
				.inflate(R.layout.sgv_footer, null);
		footerview.setPadding(0, 8, 0, 8);
		// Stays hidden until a scroll reaches the end; mhandler hides it again after each reply it
		// handles.
		footerview.setVisibility(View.GONE);
		sgv.addFooterView(footerview);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new listener());
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// First load. Later loads build the same two-key map.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("brand_id", getIntent().getStringExtra("brand_id"));
		map.put("action", "home/brandgoods");
		getData(map);
		sgv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Save the position, and if the last position is visible, request
				// again. The request carries only brand_id and action, the same as the first load.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					 savedPosition = sgv.getFirstVisiblePosition();
				      // The first child's top is its pixel offset inside the grid; when no child
				      // is laid out yet, the offset falls back to 0.
				      savedTop = sgv.getChildAt(0) == null ? 0 : sgv.getChildAt(0).getTop();
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						footerview.setVisibility(View.VISIBLE);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("brand_id", getIntent().getStringExtra("brand_id"));
						map.put("action", "home/brandgoods");
						getData(map);
					}
				}

				// Only the footer is shown here; the request waits
				// until scrolling comes to rest.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						footerview.setVisibility(View.VISIBLE);
					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This listener replaced the activity's own, so it hands scrolling on to it.
				BrandActivity.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	/**
	 * super.onClick runs first, so the base class handling also sees the click. The search id
	 * opens SearchActivity, the back id finishes, and the floating button jumps to position 0.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_Right_tow:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_Left:
			finish();
			break;
		case R.id.suspend_upbutton:
			sgv.setSelection(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the HTTP call off the main thread. Only the action home/brandgoods produces a message
	 * with what 1 and arg1 set to status.succeed; any other action sends an empty message, which
	 * mhandler ignores. A JSONException or I/O error is printed and no message is sent, so the
	 * footer keeps its current visibility.
	 */
	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.i("map", map.toString());
					// The reply goes into the shared field rather than into the message, so
					// mhandler must read it from there.
					back = new HttpUtils(BrandActivity.this).lianJie(
							Constant.API, map, BrandActivity.this);
					try {
						Message msg = new Message();
						if (map.get("action").equals("home/brandgoods")) {
							JSONObject json = new JSONObject(back);
							int succeed = json.getJSONObject("status").getInt(
									"succeed");
							msg.what = 1;
							msg.arg1 = succeed;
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

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	Handler mhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 holds status.succeed. A value of 1 means goods came back; any other value
				// shows the no-data toast and hides the footer.
				if (msg.arg1 == 1) {
					lists = new ArrayList<HashMap<String, String>>();
					try {
						JSONArray jarr = new JSONObject(back)
								.getJSONArray("data");
							for (int j = 0; j < jarr.length(); j++){
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jarr.getJSONObject(j)
										.getString("goods_id"));
								map.put("market_price", jarr.getJSONObject(j)
										.getString("market_price"));
								map.put("shop_price", jarr.getJSONObject(j)
										.getString("shop_price"));
								map.put("promote_price", jarr.getJSONObject(j)
										.getString("promote_price"));
								map.put("name", jarr.getJSONObject(j)
										.getString("goods_name"));
								map.put("url", jarr.getJSONObject(j)
										.getString("goods_img"));
								map.put("brand_name", jarr.getJSONObject(j)
										.getString("brand_name"));
								// Scans rank_prices for the two member ranks by name. A rank
								// listed twice keeps its last price, and a missing rank leaves its
								// key out of the map.
								for (int i = 0; i < jarr.getJSONObject(j).getJSONArray("rank_prices").length(); i++)
								    {
								     if(jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("rank_name").equals("企业会员"))
								    	 
								    	 {
								    	map.put("company_price",
																jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("price"));
								    	}
								     if(jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("rank_name").equals("个人会员"))
								    	 {
								    
								    	map.put("personal_price",
																jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("price"));
								    	}
								    }
								lists.add(map);
							}
							// The title takes the brand_name of the first item; an empty data
							// array leaves the title as it was.
							if (lists.size() > 0)
								tv_Title.setText(lists.get(0).get("brand_name")+"品牌专场");
							// A new adapter is set on every successful load, so rows from earlier
							// loads are dropped.
							ha = new HomeAdapter(BrandActivity.this, lists);
							sgv.setAdapter(ha);
							 // Restores the position saved at the last idle scroll. A new adapter
							 // would otherwise start from the top.
							 sgv.setSelectionFromTop(savedPosition, savedTop);
							// The listener reads the field lists when clicked, so position always
							// indexes the list from the latest load.
							sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int position, long arg3) {
										Intent intent = new Intent(
												BrandActivity.this,
												DetailActivity.class);
										if (i == 1) {
											intent.putExtra("dg", "dg");

										}
										intent.putExtra("id", lists.get(position)
												.get("id"));
										startActivity(intent);

									}
								});
								// Runs only when parsing succeeded; a JSONException jumps past it
								// and leaves the footer visible.
								footerview.setVisibility(View.GONE);

							} catch (JSONException e) {
								e.printStackTrace();
						}
				}else{
					Toast.makeText(BrandActivity.this, "没有数据啦~",
							Toast.LENGTH_SHORT).show();
					footerview.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};

	};
  /**
   * Pull-to-refresh handler. It waits one second on the main thread, stops the spinner and then
   * sends the same request as the first load.
   */
  public class listener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("brand_id", getIntent().getStringExtra("brand_id"));
					map.put("action", "home/brandgoods");
					getData(map);
				}
			}, 1000);

		}

	}

	/**
	 * Binds each goods map to an index_item row: the two member prices as text and the goods image
	 * loaded by URL through ImageLoader.
	 */
	public class HomeAdapter extends BaseAdapter {
		private Context context;
		private List<HashMap<String, String>> goods;
		ImageView img;
		View rootview;
		DisplayImageOptions options;

		public HomeAdapter(Context context,
				List<HashMap<String, String>> itemslist) {
			this.context = context;
			this.goods = itemslist;
			// The stub, empty-URI and error drawables are shown while an image loads, when it has
			// no URI, or when loading fails. Images are cached in memory and on disk and decoded
			// as RGB_565, at two bytes per pixel.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_stub)
					// resource or drawable
					.showImageForEmptyUri(R.drawable.ic_empty)
					// resource or drawable
					.showImageOnFail(R.drawable.ic_error)
					// resource or drawable
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

		}

		public int getCount() {
			return goods.size();
		}

		public Object getItem(int position) {
			return goods.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; the click listener goes by position instead.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.index_item, null);
			TextView company_price = (TextView) view
					.findViewById(R.id.company_price);
			TextView shop_price = (TextView) view
					.findViewById(R.id.shop_price);
			// If an item had no matching rank, the text ends in null, because concatenating a
			// missing map value gives "null". The personal price is shown in the shop_price view.
			company_price.setText("企业会员:￥"
					+ goods.get(position).get("company_price"));
			shop_price.setText("个人会员:￥"
					+ goods.get(position).get("personal_price"));

			img = (ImageView) view.findViewById(R.id.itemimage);
			final String imageurl = goods.get(position).get("url");
			Log.d("wwwwwwwwww", imageurl);
			ImageLoader.getInstance().displayImage(imageurl, img, options,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							((ImageView) view).setImageBitmap(loadedImage);

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							Log.d("ddddd", goods.size() + "取消");
							super.onLoadingCancelled(imageUri, view);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							Log.d("ddddd", goods.size() + "失败");
							super.onLoadingFailed(imageUri, view, failReason);
						}

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							Log.d("ddddd", goods.size() + "开始");
							super.onLoadingStarted(imageUri, view);
						}

					});

			return view;
		}

	}

	// 第一次进入ListView的时候会调用一次此方法，其中visibleItemCount的数为当前屏幕可见的数量
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: moving the first item from 2 to 3 passes both checks and fades the button to
		// alpha 1. Moving from 3 back to 2 fades it to 0. Moving from 0 to 1 changes nothing,
		// because 1 is below 3.
		if (sgv.getChildCount() > 0) {
			if (firstVisibleItem != mListViewFirstItem) {
				if (firstVisibleItem > mListViewFirstItem) {
					if (firstVisibleItem >= 3)
						ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 1);

				} else {
					if (firstVisibleItem < 3)
						ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 0);

				}
				// Updated only when the first item changes, so repeated calls at the same position
				// do nothing.
				mListViewFirstItem = firstVisibleItem;
			}
		}
	}

	/**
	 * Left empty because the anonymous listener set in onCreate replaces the activity as the
	 * grid's scroll listener and handles state changes itself.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
