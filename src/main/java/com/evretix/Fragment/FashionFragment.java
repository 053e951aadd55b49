/*
 * Shows the goods of one category in a staggered grid, fetching them over HTTP on a worker thread
 * and handing each reply to a main-thread Handler chosen by message number. onCreateView must run
 * first: it reads the category from the "key" argument and finds the grid, which onActivityCreated
 * then gives a footer before sending the first request. Pull-to-refresh and idle scrolling at the
 * last row send the same showCategoryGoods request. Each successful reply rebuilds the list and
 * adapter and restores the scroll position saved when scrolling last went idle. The worker thread,
 * handler and scroll callbacks share state through the fields back, lists, savedPosition and
 * savedTop.
 */
package com.evretix.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.ShopingCar;
import com.evretix.View.RotateTextView;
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

public class FashionFragment extends Fragment implements View.OnClickListener,AbsListView.OnScrollListener{
	
	private SwipeRefreshLayout swipeLayout;	
	/**
	 * First visible index seen by the last onScroll call that changed it, compared with the next
	 * one to tell scroll direction.
	 */
	private int mListViewFirstItem=0;
	StaggeredGridView sgv;
	HomeAdapter ha;	
	String back;
	/**
	 * Replaced by a new list on each successful category reply; item clicks index into it, so it
	 * always matches the current adapter.
	 */
	List<HashMap<String, String>> lists;
	Context context;
	private int savedPosition;
	private int savedTop;
	View footerview;
	/**
	 * Default only; onCreateView overwrites it with the parsed "key" argument before any request
	 * is built from it.
	 */
	int category=2;
	String cat_id;
	private String sid,add_id,uid,id,prices;
	/**
	 * Filled by handler case 3, which appends each reply's addresses and then reads entry 0.
	 */
	List<Map<String, String>> list3 = new ArrayList<Map<String,String>>();
	ImageButton suspend_upbutton;
	private PopupWindow popupWindow;
	private TextView spinner1,textView6;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context=getActivity();
		SharedPreferences  shar = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		
		// Both session values fall back to "0" when nothing is stored under the "user"
		// preferences.
		sid = shar.getString("sid", "0");
		uid = shar.getString("uid", "0");
		swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		
		swipeLayout.setOnRefreshListener(new listener());
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		// The footer starts hidden and is shown while a load at the bottom of the grid is pending;
		// a successful or empty reply hides it again.
		footerview=LayoutInflater.from(getActivity()).inflate(R.layout.sgv_footer, null);
		footerview.setPadding(0, 8, 0, 8);
		footerview.setVisibility(View.GONE);
		sgv.addFooterView(footerview);
		
		@SuppressWarnings("unused")
		RelativeLayout layout=(RelativeLayout) getActivity().findViewById(R.id.main_search);
		
		
		// The category goes out as a decimal string, so category 2 sends cat_id "2".
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("cat_id", category+"");
		map.put("action", "showCategoryGoods");
		Log.i("cat_id", map.toString());
		getData(map);	
		sgv.setOnScrollListener(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The arguments must hold "key" as a numeric string; a missing bundle or non-numeric text
		// throws here.
		category=Integer.parseInt(getArguments().getString("key"));
		View v=inflater.inflate(R.layout.fragment, container, false);
		v.findViewById(R.id.rl_titlebar).setVisibility(View.GONE);
		sgv=(StaggeredGridView) v.findViewById(R.id.Staggeredgridview_frag);
		
		suspend_upbutton=(ImageButton) v.findViewById(R.id.suspend_upbutton);
		suspend_upbutton.setOnClickListener(this);
		return v;
	}
	/**
	 * The Handler is built without a looper argument, so it binds to the thread that constructs
	 * the fragment. All view updates for replies happen in this Handler, keyed by msg.what as
	 * getData sets it.
	 */
	Handler mhandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 carries status.succeed from getData. The failure messages from
				// obtainMessage(1, text) leave arg1 at 0, so they also land in the else branch
				// with their text in obj.
				if(msg.arg1==1){
					// A new list replaces the old one, so a load at the bottom swaps the whole
					// content rather than appending to it.
					lists=new ArrayList<HashMap<String,String>>();
					try {
						JSONObject o=new JSONObject(back);
						JSONArray jarr=o.getJSONArray("data");
						for (int j = 0; j < jarr.length(); j++) {
							HashMap<String, String> map=new HashMap<String, String>();
							map.put("id", jarr.getJSONObject(j).getString("id"));
							map.put("market_price", jarr.getJSONObject(j).getString("market_price"));
							map.put("shop_price", jarr.getJSONObject(j).getString("shop_price"));
							map.put("brief", jarr.getJSONObject(j).getString("brief"));
							map.put("promote_price", jarr.getJSONObject(j).getString("promote_price"));
							map.put("name", jarr.getJSONObject(j).getString("name"));
							map.put("url", jarr.getJSONObject(j).getString("goods_img"));
							map.put("is_group_goods", jarr.getJSONObject(j).getString("is_group_goods"));
							// Only the two named member ranks are kept. If a rank is absent its
							// key stays unset, and getView then shows "null" after the currency
							// sign. If a rank name repeats, the later price wins.
							for (int i = 0; i < jarr.getJSONObject(j).getJSONArray("rank_prices").length(); i++) {
								if(jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("rank_name").equals("企业会员")){
									map.put("company_price", jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("price"));
								}
								if(jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("rank_name").equals("个人会员")){
									map.put("personal_price", jarr.getJSONObject(j).getJSONArray("rank_prices").getJSONObject(i).getString("price"));
								}
							}							
							lists.add(map);
						}
						// A new adapter is made on every load, so setSelectionFromTop below is
						// what keeps the grid from jumping back to the top.
						ha=new HomeAdapter(getActivity(), lists);
						sgv.setAdapter(ha);
						// Reapplies the position saved when scrolling last went idle, after the
						// adapter is replaced.
						sgv.setSelectionFromTop(savedPosition, savedTop); //重设所记录的位置
						// The click listener is set again on each load; the clicked position is
						// used directly as an index into lists.
						sgv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, final int position, long arg3) {
								Intent intent=new Intent(getActivity(), DetailActivity.class);
								// Category 1 adds the "dg" extra for the detail screen.
								if(category==1){
									intent.putExtra("dg", "dg");
								}
								intent.putExtra("id", lists.get(position).get("id"));
								startActivity(intent);
								
							}});
						footerview.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// A succeed value other than 1 means no goods came back, and obj tells why a
					// request failed; the current list stays as it is.
					Toast.makeText(context, msg.obj == null ? "没有数据啦~" : (String) msg.obj, Toast.LENGTH_SHORT).show();
					footerview.setVisibility(View.GONE);
				}
				break;
			case 3:
				// Case 3 parses an address list and builds default_add by joining country,
				// province, city, district and street with no separators.
				JSONArray arr;
				try {
					arr = new JSONObject(back).getJSONArray("data");
					for (int i = 0; i < arr.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject js = (JSONObject) arr.get(i);
						map.put("id", js.getString("id"));
						map.put("consignee", js.getString("consignee"));
						map.put("address", js.getString("address"));
						map.put("country_name",js.getString("country_name"));
						map.put("province_name",js.getString("province_name"));
						map.put("city_name", js.getString("city_name"));
						map.put("district_name",js.getString("district_name"));
						map.put("default_address", js.getString("default_address"));
						map.put("default_add", js.getString("country_name")+js.getString("province_name")+js.getString("city_name")+js.getString("district_name")+js.getString("address"));
						list3.add(map);
					}
					// The first address becomes the selected one and immediately triggers a
					// group-shopping "start" request, whose reply arrives as case 4.
					if(list3.size()>0){
					spinner1.setText(list3.get(0).get("consignee")+"  "+list3.get(0).get("default_add"));
					add_id=list3.get(0).get("id");	
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("action", "order/groupShopping");
							map.put("session[sid]", sid);
							map.put("session[uid]", uid);
							map.put("goods_id", id);
							map.put("address_id", add_id);
							map.put("act", "start");
							getData(map);
						}else{
						spinner1.setText("快去填写收货地址.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					// The reply is parsed again from back; the participant count is shown only
					// when succeed is 1, otherwise nothing changes.
					if(new JSONObject(back).getJSONObject("status").getInt("succeed")==1){
						String personnum = new JSONObject(back).getJSONObject("data").getString("text");
						textView6.setText(Html.fromHtml("已有<font color=#ff0>"+personnum+"</font>参加了此商品的团购"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;										
			case 5:				
				try {
					// On success the cart opens with gw=tg; otherwise status.error_desc is shown.
					// The popup is dismissed in both branches.
					if(new JSONObject(back).getJSONObject("status").getInt("succeed")==1){
						String text = new JSONObject(back).getJSONObject("data").getString("text");
						Toast.makeText(getActivity(), "您已"+text+",请先付款吧~", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent(getActivity(),ShopingCar.class);
						intent.putExtra("gw", "tg");
						startActivity(intent);
						popupWindow.dismiss();						
					}else{
						String text = new JSONObject(back).getJSONObject("status").getString("error_desc");
						Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
						popupWindow.dismiss();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;				
			}
		};
	};
	/**
	 * The request runs on a new thread and the result is posted to mhandler, so views are touched
	 * only on the main thread. Network or JSON failures send message 1 with the reason in obj.
	 */
	public void getData(final HashMap<String, String> map){
		// Each call starts its own thread. back is a shared field that the last finishing request
		// overwrites, and the handler reads that field rather than msg.obj.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					back=new HttpUtils(getActivity()).lianJie(Constant.API, map,getActivity());
					try {
						Message msg=new Message();
						// Routing by action: showCategoryGoods goes to 1 with succeed in arg1,
						// address/list to 3, and order/groupShopping to 4 or 5 by act. Any other
						// action sends what 0, which the handler ignores.
						if(map.get("action").equals("showCategoryGoods")){
						int success=new JSONObject(back).getJSONObject("status").getInt("succeed");					
						msg.what = 1;
						msg.arg1=success;
						}else if(map.get("action").equals("address/list")){
							msg.what=3;
						}else if(map.get("action").equals("order/groupShopping")){
							if(map.get("act").equals("start")){
								msg.what=4;
								msg.obj=back;
							}else if(map.get("act").equals("add")){
								msg.what=5;
								msg.obj=back;
							}
						}
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						mhandler.obtainMessage(1, "网络连接失败").sendToTarget();
					}
				
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					mhandler.obtainMessage(1, "网络连接失败").sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					mhandler.obtainMessage(1, "网络连接失败").sendToTarget();
				}					
			}
		}).start();		
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1024 returning result 12 is handled; the chosen address id and label
		// come from the "addid" and "addname" extras.
		if (requestCode == 1024 && resultCode == 12) {
			add_id = data.getStringExtra("addid");
			final String add_name=data.getStringExtra("addname");
			spinner1.setText(add_name);
		}
	}
	public class listener implements SwipeRefreshLayout.OnRefreshListener{					//下拉刷新功能，重新获取商品数据
		@Override
		public void onRefresh() {
			// Waits 1000 ms, then stops the refresh spinner and reloads the same category.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("cat_id", category+"");
					map.put("action", "showCategoryGoods");
					getData(map);
				}
			}, 1000);
		}	
	}
/**
 * Builds one grid cell per goods map, showing member prices, the group-buy label and the image
 * loaded by ImageLoader.
 */
public class HomeAdapter extends BaseAdapter{
		
		DisplayImageOptions options;
		private Context context;
		private List<HashMap<String, String>> goods;	
		ImageView img;
		View rootview;
		
		public HomeAdapter(Context context,List<HashMap<String, String>> goods){
			this.context=context;
			this.goods=goods;					
			// Stub, empty-URI and error drawables cover the image while loading or on failure.
			// Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead
			// of 4.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		public int getCount() {
			return goods.size();
		}
		public Object getItem(int position) {
			return goods.get(position);
		}
		/**
		 * Every item reports id 0; clicks use the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused.
			View view=LayoutInflater.from(context).inflate(R.layout.index_item, null);
			
			TextView company_price = (TextView) view.findViewById(R.id.company_price);
			TextView shop_price = (TextView) view.findViewById(R.id.shop_price);
			
			company_price.setText("企业会员:￥"+goods.get(position).get("company_price"));
			shop_price.setText("个人会员:￥"+goods.get(position).get("personal_price"));
			RotateTextView discount_text=(RotateTextView) view.findViewById(R.id.discount_text);//团购优惠标签
			// The label is shown only when is_group_goods is exactly "1"; otherwise it keeps the
			// visibility set in the layout.
			if(goods.get(position).get("is_group_goods").equals("1")){
				discount_text.setVisibility(View.VISIBLE);
			}
			
			img = (ImageView) view.findViewById(R.id.itemimage);
				String imageurl=goods.get(position).get("url");
				Log.d("wwwwwwwwww", imageurl);
				// The completion callback sets the bitmap on the target view; the other callbacks
				// log the list size and defer to the default behaviour.
				ImageLoader.getInstance().displayImage(imageurl, img,options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (view != null) {
							((ImageView) view).setImageBitmap(loadedImage);
						}
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d("ddddd", goods.size()+"取消");
						super.onLoadingCancelled(imageUri, view);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Log.d("ddddd", goods.size()+"失败");
						super.onLoadingFailed(imageUri, view, failReason);
					}
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d("ddddd", goods.size()+"开始");
						super.onLoadingStarted(imageUri, view);
					}
				});				
		    return view;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suspend_upbutton:
			// Jumps the grid back to its first item.
			sgv.setSelection(0);
			break;
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The up button fades in when scrolling down to index 3 or beyond and fades out when
		// scrolling up below 3. For example, 2→4 sets alpha 1 and 4→1 sets alpha 0, while 5→4
		// upward leaves it unchanged.
		if (sgv.getChildCount() > 0) {   
			if (firstVisibleItem != mListViewFirstItem) { // 滚动过程中   
					if(firstVisibleItem>mListViewFirstItem){
				if (firstVisibleItem >= 3) {
					ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 1f);
				}
			} else {
				if (firstVisibleItem < 3) {	
					ObjectAnimatorUtils.setViewAlpha(suspend_upbutton, 0f);
				}				
			}
					mListViewFirstItem = firstVisibleItem;
			}
		}		
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Recorded on each idle so the next adapter rebuild can return to this row and offset;
			// with no child the offset is 0.
			savedPosition = sgv.getFirstVisiblePosition(); // 第一个可见行和它的顶边
			savedTop = sgv.getChildAt(0) == null ? 0 : sgv.getChildAt(0).getTop();
			// Reaching the last position, which counts the footer, shows the footer and reloads
			// the category.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				footerview.setVisibility(View.VISIBLE);
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("cat_id", category+"");
				map.put("action", "showCategoryGoods");
				getData(map);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// During a finger drag the footer is only shown; the reload waits for the idle state.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				footerview.setVisibility(View.VISIBLE);
			}
			break;
		}
	
		
	}
}
