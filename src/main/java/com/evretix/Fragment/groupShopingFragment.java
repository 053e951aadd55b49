/*
 * Loads the user's group-shopping orders from the server and shows them in the fragment's list
 * view. initView reads the saved session ids, builds the request maps and fetches at once with
 * status "2"; gs1 repeats that request and gs2 sends one with status "0". getData does the HTTP
 * call and JSON parsing on a new thread, then posts the finished list to mHandler, which attaches
 * a new adapter on the handler's thread. The lists field is written by the handler and read by the
 * worker as its starting value.
 */
package com.evretix.Fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.Adapter.groupshopingAdapter;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class groupShopingFragment extends BaseFragment {
	SharedPreferences.Editor ed ;
	String sid ,uid ,listclass ;
	TextView tv ;
	Button gs1 ,gs2 ;
	public ListView listview ;
	/**
	 * The list last handed to the adapter; set in mHandler and read by the worker thread as the
	 * fallback it sends when a request's action is not order/groupShop.
	 */
	ArrayList<HashMap<String, String>> lists ;
	/**
	 * map carries the gs2 request (status "0") and map2 the first-load and gs1 request (status
	 * "2").
	 */
	HashMap<String, String> map , map2 ,hash ;
	String back ;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}
	/**
	 * Created on the thread that builds the fragment. Message 1 carries the list a reply filled
	 * (obj), so the adapter is attached here rather than on the worker thread.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The cast holds because message 1 is only sent with an ArrayList of string maps
				// as obj.
				lists = (ArrayList<HashMap<String, String>>) msg.obj;
				// A new adapter is built for every reply, replacing the one set before.
				groupshopingAdapter  adapter=new  groupshopingAdapter(getActivity(), lists);
				Log.i("adapter", "groupshopingAdapter");
				listview.setAdapter(adapter);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Each call starts a new thread that fills a list of its own and hands it over in message 1.
	 * When the response is null or a network exception is thrown, no message is sent and the list
	 * view keeps its old adapter.
	 */
	public void getData(final HashMap<String, String > map){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpUtils hu=new HttpUtils(getActivity());
					String back = hu.lianJie(Constant.API, map,
							getActivity());
					if(back!=null){
						try {
							Log.i("thread", "start");
							// This local starts as the field, so a request with another action
							// re-posts the current list unchanged.
							ArrayList<HashMap<String, String>> lists = groupShopingFragment.this.lists;
							if(map.get("action").equals("order/groupShop")){
								// A fresh list per reply means the list the current adapter holds
								// is not changed from this thread.
								lists=new ArrayList<HashMap<String,String>>();
								if(lists!=null){
									lists.clear();
								}
								
								JSONObject jsonobj=new JSONObject (back);
								JSONObject jsonstatus=jsonobj.getJSONObject("status");
								// When succeed is not 1 no rows are added, but the empty list is
								// still sent, so the view is emptied.
								int succeed=jsonstatus.getInt("succeed");
								if(succeed==1){
									Log.i("thread", "middle");
									// Rows are read from the first element of "data", an array of
									// arrays; any missing key throws JSONException and then no
									// message is sent.
									JSONArray jsonarr2=new JSONObject(back).getJSONArray("data").getJSONArray(0);
									for (int i = 0; i < jsonarr2.length(); i++) {
										HashMap<String, String> hash=new HashMap<String, String>();
										hash.put("id", jsonarr2.getJSONObject(i).getString("id"));
										hash.put("uid", jsonarr2.getJSONObject(i).getString("uid"));
										hash.put("goods_id", jsonarr2.getJSONObject(i).getString("goods_id"));
										hash.put("pay_num", jsonarr2.getJSONObject(i).getString("pay_num"));
										hash.put("status", jsonarr2.getJSONObject(i).getString("status"));
										hash.put("startdate", jsonarr2.getJSONObject(i).getString("startdate"));
										// The server's "counts" value is stored under the key
										// reacountsl_goods_count.
										hash.put("reacountsl_goods_count", jsonarr2.getJSONObject(i).getString("counts"));
										hash.put("group_address_id", jsonarr2.getJSONObject(i).getString("group_address_id"));
										hash.put("img_url", jsonarr2.getJSONObject(i).getString("img_url"));
										hash.put("order_id", jsonarr2.getJSONObject(i).getString("order_id"));
										hash.put("order_sn", jsonarr2.getJSONObject(i).getString("order_sn"));
										hash.put("shipping_status", jsonarr2.getJSONObject(i).getString("shipping_status"));
										hash.put("goods_sn", jsonarr2.getJSONObject(i).getString("goods_sn"));
										hash.put("goods_name", jsonarr2.getJSONObject(i).getString("goods_name"));
										hash.put("goodscnt", jsonarr2.getJSONObject(i).getString("goodscnt"));
										hash.put("group_status", jsonarr2.getJSONObject(i).getString("group_status"));
										hash.put("limit_days", jsonarr2.getJSONObject(i).getString("limit_days"));
										hash.put("market_price", jsonarr2.getJSONObject(i).getString("market_price"));
										hash.put("goods_number", jsonarr2.getJSONObject(i).getString("goods_number"));
										hash.put("is_real", jsonarr2.getJSONObject(i).getString("is_real"));
										hash.put("extension_code", jsonarr2.getJSONObject(i).getString("extension_code"));
										hash.put("goods_price", jsonarr2.getJSONObject(i).getString("goods_price"));
										hash.put("pay_status", jsonarr2.getJSONObject(i).getString("pay_status"));
										// goods_img is prefixed with Constant.ServerURL, while
										// img_url is stored as the server sent it.
										hash.put("goods_img", Constant.ServerURL +jsonarr2.getJSONObject(i).getString("goods_img"));
										lists.add(hash);
									}
								}
							}
							mHandler.obtainMessage(1, lists).sendToTarget();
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
	public int onLayoutId() {
		return R.layout.groupshoping;
	}
	@Override
	public void initView() {
		//获取用户数据
		SharedPreferences sh = getActivity().getSharedPreferences("user", 
				getActivity().MODE_PRIVATE);
		ed= sh.edit();
		// Both ids fall back to "0" when nothing was saved under these keys.
		sid = sh.getString("sid", "0");
		uid = sh.getString("uid", "0");
		Log.i("uid", uid);
		//获取数据
		listclass =getArguments().getString("gou");
		//实例化listview
		listview=(ListView) 	rootView.findViewById(R.id.listview);
		gs1=(Button) 	rootView.findViewById(R.id.gs1);
		gs2=(Button) 	rootView.findViewById(R.id.gs2);
		map=new HashMap<String, String>();
		map2=new HashMap<String, String>();
		map2.put("action", "order/groupShop");
		map2.put("operation", "list");
		map2.put("session[uid]", uid);
		map2.put("session[sid]", sid);
		map2.put("status", "2");
		// First load happens as soon as the view is set up, before any button is pressed.
		getData(map2);
		gs1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData(map2);

			}
		});
		gs2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click rewrites the same five keys, so repeated clicks send an identical
				// request.
				map.put("action", "order/groupShop");
				map.put("operation", "list");
				map.put("session[uid]", uid);
				map.put("session[sid]", sid);
				map.put("status", "0");
				getData(map);
			}
		});
	}
}
