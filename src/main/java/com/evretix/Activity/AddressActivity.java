/*
 * Shows the signed-in user's saved addresses as a list and as map markers, and lets the user pick,
 * add, edit, delete or set a default address. onCreate reads the session from the "user"
 * preferences and requests "address/list" through getData, which runs the call on a background
 * thread and posts results to handler. The list response fills list, attaches the adapter and
 * starts location updates. Each location fix stores LocalLatlng and redraws the map with a
 * current-position marker and one marker per address. Picking an address, from a row or a marker's
 * info window, ends the screen in a way chosen by the "tt" extra.
 */
package com.evretix.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.evretix.common.Address;
import com.evretix.common.OrderList;
import com.evretix.map.BaiduMapTool;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity  implements OnClickListener {
	ListView addrlist;
	private BaiduMap mBaiduMap; 
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private TextView add;
	private Marker mMarkerA;
    private InfoWindow mInfoWindow;
	private OverlayManager overlayManager;
	/**
	 * Session id and user id from preferences, and the routing key that decides what picking an
	 * address does; tt must be supplied by the caller, because later equals calls on it throw if
	 * it is null.
	 */
	String sid,uid,tt;
    /**
     * Null until the first list response and assigned only in handler on the main thread; the
     * adapter, the markers and every click handler index into it by position.
     */
    List<Address> list ;
    List<OverlayOptions> listOverlayOptions;
	List<List<OrderList>> lists;
	/**
	 * The "address/list" request, kept so that handler case 2 and onActivityResult can send it
	 * again to reload.
	 */
	HashMap<String , String > map ;
	BitmapDescriptor bdA;
	public Vibrator mVibrator;// 震动
	private MapView mMapView;
	int code;
	private LocationMode tempMode = LocationMode.Battery_Saving;
	private String tempcoor = "bd09ll";
	private String items[] = { "确定", "取消" };
	/**
	 * Static and overwritten on every location fix; markers for addresses are added only after it
	 * is set, so the distance shown in a marker's info window always has an origin.
	 */
	public static LatLng LocalLatlng;//地图原点
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addresslist);
		SharedPreferences  shar = getSharedPreferences("user", Context.MODE_PRIVATE);
		sid =shar.getString("sid", "") ;
		uid = shar.getString("uid", "") ;
		tt = getIntent().getStringExtra("tt");
		Log.i("ttvalue",tt);
		initTitleBar(R.drawable.back, "地址详情", 0, R.drawable.sousuot);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		bdA = BitmapDescriptorFactory
		.fromResource(R.drawable.icon_gcoding);
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		mVibrator = (Vibrator) getApplicationContext().getSystemService( Service.VIBRATOR_SERVICE);
		add = (TextView) findViewById(R.id.add_add);
		TextView arr = (TextView) findViewById(R.id.title);
		ib_Left = (ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(this);
		add.setOnClickListener(this);
		addrlist= (ListView) this.findViewById(R.id.addrlist);
	     map  = new HashMap<String, String>();
		map.put("action","address/list");
		// Reads the same preference keys as sid and uid above, so the request carries the same
		// session.
		map.put("session[sid]",shar.getString("sid",""));
		map.put("session[uid]",shar.getString("uid",""));
		Log.d("uid", shar.getString("uid", ""));
		getData(map);
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// mMarkerA is the current-position marker; clicking it shows nothing, but the
				// click is still consumed.
				if (marker == mMarkerA) {
				} else {
					// 生成一个TextView用户在地图中显示InfoWindow
					View mview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.markerview, null);
					mview.setBackgroundColor(Color.parseColor("#BFEFFF"));
					TextView textView = (TextView) mview.findViewById(R.id.info_content);
					//获取图片Id
					ImageView info_image = (ImageView) mview.findViewById(R.id.info_sure);
					//获取标记位置
					LatLng ll = marker.getPosition();
					// The result is in metres, between the last fix and the clicked address.
					double d= DistanceUtil.getDistance(LocalLatlng, ll);
					//设置两位小数当时用String类型显示                                          
		        	DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US)); 
		        	df.applyPattern("#0.00");
		        	// Metres become kilometres rounded to two places, then go back through Double
		        	// (a point whatever the device locale).
		        	// For example, 1500 m gives "1.50", which prints as 1.5, so the label reads
		        	// "距离:1.5公里".
		        	d=new Double(df.format(d/1000));
		    		textView.setText("距离:"+d+"公里");
					info_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
			                // The marker title holds the address's index in list, set in
			                // initOverlay, so it maps the marker back to its Address.
			                final int position = Integer.parseInt(marker.getTitle());
							// Same routing as a row's "sure" button: "dd" returns code 12 with id,
							// default address, consignee and mobile; "user" returns 123 with the
							// full address string; "a" opens OrderPayment instead of returning;
							// "gs" returns 145 with coordinates and contact fields. Any other
							// value does nothing.
							if (tt.equals("dd")) {
								Intent yicuo = new Intent();
								yicuo.putExtra("addid",list.get(position).getId());
								yicuo.putExtra("addname", list.get(position).getDefault_add());
								yicuo.putExtra("consignee", list.get(position).getConsignee());
								yicuo.putExtra("mobile", list.get(position).getMobile());
								setResult(12,yicuo);
								finish();
							}else if (tt.equals("user")) {
								Intent yicuo1 = new Intent();
								yicuo1.putExtra("addname", list.get(position).getCountry_name()+list.get(position).getProvince_name()+list.get(position).getCity_name()+list.get(position).getDistrict_name()+list.get(position).getAddress());
								setResult(123, yicuo1);
								finish();
							}else if (tt.equals("a")) {
								Intent yicuo1 = new Intent(
										AddressActivity.this,
										OrderPayment.class);
								yicuo1.putExtra("gou", "gwc");
								startActivity(yicuo1);
								finish();
							}else if (tt.equals("gs")) {
								Intent intent =new Intent();
								intent.putExtra("z_lat", list.get(position).getZ_lat());
							    intent.putExtra("z_lng", list.get(position).getZ_lng());
							    intent.putExtra("id", list.get(position).getId());
							    intent.putExtra("consignee", list.get(position).getConsignee());	
							    intent.putExtra("defaultaddress", list.get(position).getDefault_add());	
							    intent.putExtra("mobile", list.get(position).getMobile());	
							    setResult(145, intent);
								finish();
							}
						}
					});
					// 创建InfoWindow
					mInfoWindow = new InfoWindow(mview,ll, -47);
					// 显示InfoWindow
					mBaiduMap.showInfoWindow(mInfoWindow);

				}
				// Returning true marks the click handled for every marker, including the
				// current-position one.
				return true;
			}
		});
	}
	 /**
	  * Asks before deleting the address at position; only the first item ("确定") sends
	  * "address/delete", and either choice closes the dialog.
	  */
	 protected void showdialog(final int position) {
		new AlertDialog.Builder(this)
				.setTitle("确定删除该地址吗?")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("action", "address/delete");
							map1.put("session[uid]", uid);
							map1.put("session[sid]", sid);
							map1.put("address_id", list.get(position).getId());
							getData(map1);
						}
						dialog.dismiss();
					}
				}).show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.add_add:
			// A null list means no list response has arrived yet, so adding is allowed without the
			// count check.
			if (list!=null) {
				// More than two entries means three are already saved; the limit of three is
				// enforced here only.
				if (list.size()>2) {
					Toast.makeText(AddressActivity.this, "每人最多维护 3个地址,请删除不必要的其他地址", Toast.LENGTH_SHORT).show();
				}else {
						Intent inta = new Intent(AddressActivity.this , AddressAddActivity.class);
			   		    // Request code 1; onActivityResult reloads the list when the add screen
			   		    // returns result code 1 with data.
			   		    this.startActivityForResult(inta, 1);
				}
			}else {

					Intent inta = new Intent(AddressActivity.this , AddressAddActivity.class);
					this.startActivityForResult(inta, 1);
	
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds each row from list; a new view is inflated on every call instead of reusing
	 * convertView, and every listener captures the row's position.
	 */
	BaseAdapter ba1 = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View lin = LayoutInflater.from(getBaseContext()).inflate(R.layout.address_item, null);
			TextView tx1 =(TextView)lin.findViewById(R.id.name);
			TextView tx2 =(TextView)lin.findViewById(R.id.addr);
			TextView tx3 =(TextView)lin.findViewById(R.id.mobile);
			CheckBox add_default= (CheckBox)lin.findViewById(R.id.add_default);
			TextView add_delete =(TextView)lin.findViewById(R.id.add_delete);
			TextView add_edit =(TextView)lin.findViewById(R.id.add_edit);
			View sure = lin.findViewById(R.id.sure);
			 // Country, province, city, district and street are joined with no separator, the same
			 // string the "user" route returns.
			 String  addr=list.get(position).getCountry_name().toString()+list.get(position).getProvince_name().toString()+list.get(position).getCity_name().toString()+list.get(position).getDistrict_name().toString()+list.get(position).getAddress().toString();
			tx1.setText(list.get(position).getConsignee().toString());
			tx2.setText(addr);
			tx3.setText(list.get(position).getMobile());
			Log.i("mobile",list.get(position).getMobile());
			// The default row is checked and made unclickable so it can't be unchecked; the others
			// stay clickable so one can become the default.
			if (list.get(position).getDefault_address().equals("1")) {
				add_default.setChecked(true);
				add_default.setClickable(false);
			}else {
				add_default.setChecked(false);
				add_default.setClickable(true);
			}
			add_edit.setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent (AddressActivity.this,AddressAddActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("address", list.get(position));
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			add_delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showdialog(position);
				}
			});
			add_default.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					// Unchecking does nothing. Checking clears the flag on every entry locally,
					// marks this one, then asks the server; the local change stays even if the
					// server reports failure, since a failed reply sends no message.
					if (isChecked) {
						for (int i = 0; i < list.size(); i++) {
							list.get(i).setDefault_address("0");
						}
						list.get(position).setDefault_address("1");
						HashMap<String,String> map = new HashMap<String, String>();
						map.put("action", "address/setDefault");
						map.put("session[sid]",sid);
						map.put("session[uid]", uid);
						map.put("address_id", list.get(position).getId());
						getData(map);
					}
				}
			});
			sure.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Same result codes and extras as the marker info window's button, keyed on
					// tt.
					if (tt.equals("dd")) {
						Intent yicuo = new Intent();
						yicuo.putExtra("addid",list.get(position).getId());
						yicuo.putExtra("addname", list.get(position).getDefault_add());
						yicuo.putExtra("consignee", list.get(position).getConsignee());
						yicuo.putExtra("mobile", list.get(position).getMobile());
						setResult(12,yicuo);
						finish();
					}else if (tt.equals("user")) {
						Intent yicuo = new Intent();
						yicuo.putExtra("addname", list.get(position).getCountry_name()+list.get(position).getProvince_name()+list.get(position).getCity_name()+list.get(position).getDistrict_name()+list.get(position).getAddress());
						setResult(123, yicuo);
						finish();
					}else if (tt.equals("a")) {
						Intent yicuo1 = new Intent(
								AddressActivity.this,
								OrderPayment.class);
						yicuo1.putExtra("gou", "gwc");
						startActivity(yicuo1);
						finish();
					}else if (tt.equals("gs")) {
						Intent intent =new Intent();
						intent.putExtra("z_lat", list.get(position).getZ_lat());
					    intent.putExtra("z_lng", list.get(position).getZ_lng());
					    intent.putExtra("id", list.get(position).getId());
					    intent.putExtra("consignee", list.get(position).getConsignee());
					    intent.putExtra("defaultaddress", list.get(position).getDefault_add());
					    intent.putExtra("mobile", list.get(position).getMobile());
					    setResult(145, intent);
						finish();
					}
				}
			});
			return lin;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public int getCount() {
			return list.size();
		}
	};
	/**
	 * Runs on the main thread and takes the results that getData posts from its worker thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				list = (List<Address>) msg.obj;
				Log.i("YYYYY", list.toString());
				addrlist.setAdapter(ba1);
				// Location updates start only once addresses exist, so the first redraw has
				// markers to place; every later reload restarts them with the same options.
				InitLocation();
				break;
			case 2: 
				// Case 2, a successful delete, sends the saved list request again and, having no
				// break, also runs case 3.
				getData(map);
			case 3:
				ba1.notifyDataSetChanged();
			default:
				break;
			}
		};
	};
	// 获取数据
	private void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String js ="";
				try {
					HttpUtils httpUtils = new HttpUtils(AddressActivity.this);
					js = httpUtils.lianJie(Constant.API, map, AddressActivity.this);
				} catch (Exception e1) {
					return;
				}
				try {
					JSONObject jsb = new JSONObject(js);
					JSONObject status = jsb.getJSONObject("status"); 
	                int succeed = status.getInt("succeed");
					// A reply without a "data" array throws here and is dropped by the empty
					// catch, so delete and setDefault replies also need one to have any effect.
					JSONArray ja = jsb.getJSONArray("data");
					if (map.get("action").equals("address/list")) {
						// handed to the main thread, where the adapter reads it
						handler.obtainMessage(1, JSON.parseArray(ja.toString(), Address.class)).sendToTarget();
					}else if (map.get("action").equals("address/delete")) {
						// A successful delete reloads from the server; a failed one only redraws
						// the current rows.
						if (succeed==1) {
							handler.sendEmptyMessage(2);
						}else {
							handler.sendEmptyMessage(3);
						}
					}else if (map.get("action").equals("address/setDefault")) {
						// A failed setDefault sends nothing, leaving the optimistic local flags in
						// place.
						if (succeed==1) {
							handler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	@SuppressLint("UseValueOf")
	private List<OverlayOptions> initOverlay() {
		listOverlayOptions = new ArrayList<OverlayOptions>();
		for (int i = 0; i < list.size(); i++) {
			double lat = new Double(list.get(i).getZ_lat());
			double lng= new Double(list.get(i).getZ_lng());
			BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
			LatLng cenpt = new LatLng(lat,lng);
			OverlayOptions ooA = new MarkerOptions()
			.position(cenpt).icon(bdA)
			.title(i+"")
			.zIndex(5).perspective(false);
			listOverlayOptions.add(ooA);
		}
		return listOverlayOptions;
	}

	/**
	 * Configures battery-saving mode, bd09ll coordinates, periodic fixes and address lookup, then
	 * starts the client; results arrive in MyLocationListener.
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 返回的定位结果是百度经纬度
		int span = 1000;
		try {
			span = Integer.valueOf("900");
		} catch (Exception e) {
		}
		// 定位请求间隔900毫秒
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	// 初始化地图中心点
			private void initMapCenter1() {
				// Clearing first removes the previous markers and any open info window, since this
				// runs on every fix and would otherwise stack duplicates.
				mBaiduMap.clear();
		    	// Draggable current-position marker kept in mMarkerA so the map click listener can
		    	// tell it apart from address markers.
		    	OverlayOptions ooA = new MarkerOptions().position(LocalLatlng).icon(bdA).zIndex(9).draggable(true) .title("当前位置");
		    	mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
		    	BaiduMapTool.showLocation(mBaiduMap, LocalLatlng, 15);
		    	overlayManager = new OverlayManager(mBaiduMap) {
		    		public boolean onMarkerClick(Marker marker) {
		    			LatLng latlng = marker.getPosition();// 位置
		        		Log.i("onMarkerClick",latlng.latitude+"");
		        		return true;
		    		}
		    
		    		@Override
		    		public List<OverlayOptions> getOverlayOptions() {
		    			// Rebuilds from list on each call, so the markers reflect the latest
		    			// loaded addresses.
		    			initOverlay();// 添加所有要绘制的覆盖物
		            	Log.i("List", listOverlayOptions.toString());
		            	return listOverlayOptions;
		    		}@Override
		        	public boolean onPolylineClick(Polyline polyline) {
		        		return false;
		        	}
        		};
        		Log.i("addtomap", "1");
        	// Draws the markers returned by getOverlayOptions onto the cleared map.
        	overlayManager.addToMap();
			}
		
	/**
	 * Receives each location fix, logs a summary of it, stores the coordinates in LocalLatlng and
	 * redraws the whole map around them.
	 */
	public class MyLocationListener implements BDLocationListener {
		public MyLocationListener() {
			super();
		}
		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);

			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			 double Latitude=location.getLatitude();//得到纬度
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			 double Longitude=location.getLongitude();//得到经度
			sb.append("\nradius : ");
			sb.append(location.getRadius());
			// GPS fixes add speed, satellite count and address to the log text; network fixes add
			// the address and operator; other fix types log only the common fields.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\ndirection : ");
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append(location.getDirection());
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
			}
			// Updated before the redraw because initMapCenter1 places and centres the current
			// marker at this value.
			LocalLatlng =new LatLng(Latitude,Longitude);//经纬度转换
			//自动用户中心化
			initMapCenter1();

			Log.i("BaiduLocationApiDem", sb.toString());
		}
	}


	@Override
	protected void onStop() {
		// Stops fixes while hidden; they resume only when InitLocation runs again, which happens
		// on the next list response.
		mLocationClient.stop();
		super.onStop();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if (data != null) {
			if (resultCode == 1) {
				Log.i("回调", "13");
				getData(map);
			}
		}
	};

}
