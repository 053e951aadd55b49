/*
 * Shows nearby group-buy deals for the user's default delivery address, fetched from Constant.API
 * with session ids read from the "user" preferences. onCreate calls init to bind views and load
 * sid and uid, builds the shared request map map2 and calls getData. getData runs the request on a
 * worker thread, fills the address fields and posts message 1 with the parsed rows, or message 2
 * on a server or parse error. The main-thread handler then sorts the rows by distance and installs
 * the adapter, or reacts to the error code. Sort buttons, keyword search and choosing another
 * address all act on the same List field and map2.
 */
package com.evretix.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Adapter.GSareaAdapter;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GSareaList extends BaseActivity implements View.OnClickListener{
	
	private ListView gs_listview;
	private TextView sort_normal,sort_sell,sort_price,sort_filter;
	private View tg_address;
	private ImageView tg_goto2,search;
	private TextView tg_consignee,tg_mobile,tg_defaultaddress;
	/**
	 * Only address_id starts as ""; consignee, mobile and defaultaddress stay null until a fetch
	 * succeeds.
	 */
	private String consignee, mobile, defaultaddress,address_id = "";
	private EditText searchframe;
	/**
	 * Null until the first message 1, which the sort buttons check for. A search replaces it with
	 * the filtered subset, so later sorts and searches act on that subset until the next fetch.
	 */
	private ArrayList<HashMap<String, String>> List;
	/**
	 * Raw response text written by the worker thread; message 2 carries no payload, so the handler
	 * parses the error from here.
	 */
	private String sid,uid,back;
	/**
	 * One request map reused by every fetch, so keys added later, such as address_id, stay in it.
	 */
	private HashMap<String, String> map2;
	private ImageView shopcar;
	int area[] = {8,5,6,2,4,1};
	private GSareaAdapter adapter;
	SharedPreferences shar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.searchactivity);
		initTitleBar(R.drawable.back, "附近团购", 0, R.drawable.shopcar);
		// Must run before map2 is built, because it loads sid and uid from preferences.
		init();
		map2 = new HashMap<String, String>();
		map2.put("action", "order/groupShop");
		map2.put("operation", "near_group");
		map2.put("session[sid]", sid);
		map2.put("session[uid]", uid);
		getData(map2);
		Log.i("map", map2.get("action") + " " + map2.get("operation"));
		
		gs_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Double group_num = Double.parseDouble(List.get(position).get("group_distance"));
					// Passes the tapped row's goods and group ids with the default address from
					// the last fetch, then finish() closes this list; the log on the following
					// line still runs because finish() does not end the method.
					Intent intent = new Intent(GSareaList.this, DetailActivity.class);
					intent.putExtra("id", List.get(position).get("goods_id"));
					intent.putExtra("group_id", List.get(position).get("group_buy_id"));
					intent.putExtra("address", defaultaddress);
					intent.putExtra("consignee", consignee);
					intent.putExtra("mobile", mobile);
					intent.putExtra("address_id", address_id);
					Log.i("address", defaultaddress);
					Log.i("consignee", consignee);
					Log.i("mobile", mobile);
					Log.i("address_id", address_id);
					startActivity(intent);
					
					finish();
					
					Log.i("group_id", List.get(position).get("group_buy_id"));
				
			}
		});


	}
	
	/**
	 * Created on the main thread, so both branches run there and may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				List = (ArrayList<HashMap<String, String>>) msg.obj;
				// Ascending by numeric distance, e.g. "2.5", "0.8", "1.2" become 0.8, 1.2, 2.5.
				sort(List, "group_distance");
				adapter = new GSareaAdapter(GSareaList.this,List);
				gs_listview.setAdapter(adapter);
				// Runs after the worker thread has set the address fields, since the message was
				// sent after they were assigned.
				setting();
				break;

				case 2:
					try {
						// Only codes 10020, 10010 and 10068 get a reaction; any other code is only
						// logged. If back is not JSON with a status object, the exception is just
						// printed.
						int error_code = new JSONObject(back).getJSONObject("status").getInt("error_code");
						String error_desc = new JSONObject(back).getJSONObject("status").getString("error_desc");
						Log.i("错误描述",error_desc);
						if(error_code==10020){
							Toast.makeText(GSareaList.this, error_desc, Toast.LENGTH_SHORT).show();
							
						}else if(error_code==10010){
							Dialog(10010);	
						}else if(error_code==10068){
							Dialog(10068);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
			
		}
		
	};
	/**
	 * Sends the request and parses the reply off the main thread, then hands results back through
	 * handler. Network errors are only printed and send no message, so the screen keeps whatever
	 * it showed before.
	 */
	private void getData(final HashMap<String, String> map) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						back = new HttpUtils(GSareaList.this).lianJie(Constant.API, map, GSareaList.this);
						// Only this action is parsed; a map with any other action gets a response
						// that is ignored.
						if(map.get("action").equals("order/groupShop")){
							try {
								
								int succeed = new JSONObject(back).getJSONObject("status").getInt("succeed");
								if(succeed==1){
									JSONArray array = new JSONObject(back).getJSONObject("data").getJSONArray("datas");
									JSONObject address = new JSONObject(back).getJSONObject("data").getJSONObject("address");
									address_id=address.getString("address_id");
									consignee = address.getString("consignee");
									// City, district and street are joined with no separator.
									defaultaddress = address.getString("city_name")+address.getString("district_name")+address.getString("address");
									mobile = address.getString("mobile");
									// Each successful fetch builds a new list. Message 1 puts it in
									// place of List on the main thread and builds a new adapter.
									ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
									// Each getString throws JSONException when a key is missing,
									// which drops the whole list and sends message 2 instead.
									for(int i=0;i<array.length();i++){
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("group_buy_id", array.getJSONObject(i).getString("group_buy_id"));
										map.put("group_distance", array.getJSONObject(i).getString("group_distance"));
										map.put("g_uid", array.getJSONObject(i).getString("g_uid"));
										map.put("goods_id", array.getJSONObject(i).getString("goods_id"));
										map.put("goods_buy_cnt", array.getJSONObject(i).getString("goods_buy_cnt"));

										map.put("startdate", array.getJSONObject(i).getString("startdate"));
										map.put("end_time", array.getJSONObject(i).getString("end_time"));
										map.put("status", array.getJSONObject(i).getString("status"));
										map.put("address", array.getJSONObject(i).getString("city")
												+array.getJSONObject(i).getString("district")
												+array.getJSONObject(i).getString("address"));
										
										map.put("goods_sn", array.getJSONObject(i).getString("goods_sn"));
										map.put("goods_name", array.getJSONObject(i).getString("goods_name"));
										map.put("goods_number", array.getJSONObject(i).getString("goods_number"));
										map.put("market_price", array.getJSONObject(i).getString("market_price"));
										map.put("goods_price", array.getJSONObject(i).getString("goods_price"));
										map.put("goods_thumb", array.getJSONObject(i).getString("goods_thumb"));
										map.put("goods_img", array.getJSONObject(i).getString("goods_img"));
										map.put("original_img", array.getJSONObject(i).getString("original_img"));
										list.add(map);
									}
									// The new list travels in msg.obj to the handler's case 1.
									handler.obtainMessage(1, list).sendToTarget();
								}else{
										handler.sendEmptyMessage(2);
									
								}
							} catch (JSONException e) {
									// Message 2 re-parses back, so if the reply was not valid JSON
									// the handler hits the same exception and only prints it.
									handler.sendEmptyMessage(2);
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
 
	//按指定字段的数值升序排序
	public void sort(ArrayList<HashMap<String, String>> List, final String text) {
		// Parses both values on every comparison, so every row must hold a numeric string under
		// text, otherwise parseDouble throws. Numeric ordering differs from string ordering:
		// goods_price "12.5" and "9" sort as 9 then 12.5.
		Collections.sort(List, new Comparator<HashMap<String, String>>(){
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
            	double lhsValue = Double.parseDouble(lhs.get(text));
            	Double lhsNumber = new Double(lhsValue);       	
            	double rhsValue = Double.parseDouble(rhs.get(text));
            	Double rhsNumber = new Double(rhsValue);
                return lhsNumber.compareTo(rhsNumber);
            }            
        });
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The check is on resultCode rather than requestCode.
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 145 triggers a refetch for the address chosen there. It is added to the shared
		// request, so all later fetches send it as well.
		if (resultCode==145) {
			
			map2.put("address_id", data.getStringExtra("id"));
			getData(map2);
		}
	}	
	public void init()
	{
		// Missing sid or uid fall back to an empty string and are still sent in the request.
		shar = getSharedPreferences("user", MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		ib_Left=(ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// ib_Right_tow is not assigned in this method; onCreate calls initTitleBar before init.
		ib_Right_tow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intn = new Intent(GSareaList.this,ShopingCar.class);
				intn.putExtra("gw", "gwc");
				startActivity(intn);
				finish();
			}
		});
		sort_normal=(TextView)findViewById(R.id.sort_normal);
		sort_sell=(TextView)findViewById(R.id.sort_sell);
		sort_price=(TextView)findViewById(R.id.sort_price);
		sort_filter=(TextView)findViewById(R.id.sort_filter);
		sort_normal.setOnClickListener(this);
		sort_sell.setOnClickListener(this);
		sort_price.setOnClickListener(this);
		sort_filter.setOnClickListener(this);
		// The view is cast to RelativeLayout but kept as a plain View, since only its click
		// listener is used.
		tg_address = (RelativeLayout) findViewById(R.id.tg_address);
		tg_address.setOnClickListener(this);
		tg_goto2 = (ImageView) findViewById(R.id.tg_goto2);
		tg_consignee = (TextView) findViewById(R.id.tg_consignee);
		tg_mobile = (TextView) findViewById(R.id.tg_mobile);
		tg_defaultaddress = (TextView) findViewById(R.id.tg_defaultaddress);
		search=(ImageView) findViewById(R.id.search);
		search.setOnClickListener(this);
		searchframe=(EditText) findViewById(R.id.searchframe);
		gs_listview = (ListView)findViewById(R.id.list_item);
		

	}
	/**
	 * Reads the address fields set by the last successful fetch, so it is only called from message
	 * 1.
	 */
	public void setting(){
		tg_consignee.setText("姓名:" + consignee);
		tg_mobile.setText("电话" + mobile);
		tg_defaultaddress.setText(defaultaddress);
	}

	
    /**
     * Both handled codes offer to open AddressActivity with "tt" set to "dd". It is started
     * without a request code, so coming back does not pass through onActivityResult and does not
     * refetch.
     */
    protected void Dialog(int errorCode){
         AlertDialog.Builder builder1 = new AlertDialog.Builder(this);             
          if(errorCode==10068){
	          builder1.setMessage("是否更改其他地址查询");
	          builder1.setTitle("附近没有团购");
	          builder1.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                  Intent intent1 = new Intent(GSareaList.this, AddressActivity.class);
	                  intent1.putExtra("tt", "dd");
	                  startActivity(intent1);
	              }
	          });
	          builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        	  @Override
	        	  public void onClick(DialogInterface dialog, int which) {
	              }
	          });
          }else if(errorCode==10010){
	          builder1.setMessage("是否跳转地址管理,新增收货地址");
	          builder1.setTitle("默认地址缺失");
	          builder1.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                  Intent intent1 = new Intent(GSareaList.this, AddressActivity.class);
	                  intent1.putExtra("tt", "dd");
	                  startActivity(intent1);
	              }
	          });
	          builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {

	              }
	          });
          }
          builder1.create().show(); 		
      }

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opened for a result with request code 145; onActivityResult refetches when the result
		// code is also 145.
		case R.id.tg_address:
            Intent intent = new Intent(this, AddressActivity.class);
            intent.putExtra("tt", "gs");
            startActivityForResult(intent, 145);
		break;
		case R.id.search:
			String refresh_text = searchframe.getText().toString();
			// An empty box refetches the full list from the server, restoring rows that an earlier
			// search filtered out. Matching is a case-sensitive substring test on goods_name.
			if(!refresh_text .equals("")){ 
				ArrayList<HashMap<String, String>> word_list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < List.size(); i++) {
					String name  = List.get(i).get("goods_name");
					if(name.contains(refresh_text)){
						word_list.add(List.get(i));
					}
				}
				// List now points at the subset, and the new adapter wraps that same object, so
				// the sort buttons' notifyDataSetChanged still refreshes this view.
				List = word_list;
				adapter = new GSareaAdapter(this, word_list);
				gs_listview.setAdapter(adapter);
				if(word_list.size()==0){
					Toast.makeText(this, "无搜索到相关信息,请更换地址搜索或自已开团", Toast.LENGTH_SHORT).show();
				}
			}else {
				getData(map2);
			}
			break;
		// Each sort button reorders List in place and notifies the existing adapter, which shares
		// the same list object. sort_filter has no case and falls to default.
		case R.id.sort_normal:
			if(List!=null){
				sort(List, "group_distance");	
				adapter.notifyDataSetChanged();
			}
			break;
				
		case R.id.sort_sell:
			if(List!=null)
			{
				sort(List, "goods_buy_cnt");
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.sort_price:
			if (List!=null) {
				sort(List, "goods_price");
				adapter.notifyDataSetChanged();
			}	
			break;

		default:
			break;
		}
		
		
	}

}
