/*
 * Shows a Baidu map on which the user picks a pickup point from those the server reports nearby,
 * then hands the choice back to the calling screen. getData fetches the points on a worker thread
 * into the static list, and handler redraws them on the main thread. The location client reports a
 * fix about every 900 ms, and each fix adds a current-position marker, recenters the map and
 * rebuilds a fresh OverlayManager. Tapping a point opens a popup button: a tap shows the distance
 * from the last fix, and a long press saves the point, sets result 12 and finishes.
 */
package com.evretix.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverlayDemo extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Request parameters are built once in onCreate and sent again by each onResume, so a launch
	 * sends two identical requests, because onResume runs right after onCreate.
	 */
	HashMap<String, String> map;
	
	public static final String TAG = "OverlayDemo";
	// 定位相关
	// LocationMode 定位模式 这里选择省电模式
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private MyOnMapStatusChangeListener statusChangeListener;
	/**
	 * Written when a map gesture starts and compared with the final zoom when it ends.
	 */
	Float zoomStart;
	Float zoomFinish;

	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Battery_Saving;
	private String tempcoor = "bd09ll";
	public Vibrator mVibrator;

	// 地理围栏
	public GeofenceClient mGeofenceClient;

	BitmapDescriptor bdA;
	private Marker mMarkerA;
	private Marker marker;
	/**
	 * Replaced as a whole by the worker thread in getData and read on the main thread by handler
	 * and by getOverlayOptions; it stays null until the first reply is parsed.
	 */
	static ArrayList<Maker> list;
	/**
	 * Rebuilt by addList and returned from the getOverlayOptions of both overlay managers, so it
	 * is whatever the latest addList call produced.
	 */
	List<OverlayOptions> listOverlayOptions;
	String back;
	private String address;
	private InfoWindow mInfoWindow;
	SharedPreferences shar;
	SharedPreferences.Editor ed;
	private double Latitude;
	private double Longitude;
	/**
	 * Position of the latest fix; the popup's distance toast measures from here, and it stays null
	 * until the first fix arrives.
	 */
	private LatLng LocalLatlng;
	private OverlayManager overlayManager;
	/**
	 * Handed to BaiduMapTool.showLocation together with each new fix.
	 */
	private int level2=15;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overlay);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		statusChangeListener=new MyOnMapStatusChangeListener();
		
		mLocationClient.registerLocationListener(mMyLocationListener);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		//设置地图状态变化监听器
		mBaiduMap.setOnMapStatusChangeListener(statusChangeListener);
		// The "user" preferences supply uid and sid for the request and receive the chosen addname
		// and addid.
		shar = getSharedPreferences("user", MODE_PRIVATE);
		ed = shar.edit();

		bdA = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding);
		// 初始化定位
		InitLocation();

		map = new HashMap<String, String>();
		map.put("action", "order/groupShop");
		map.put("operation", "near_address");
		map.put("session[uid]", shar.getString("uid", ""));
		map.put("session[sid]", shar.getString("sid", ""));
		getData(map);
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			public boolean onMarkerClick(final Marker marker) {
				// Current-position markers (one from each fix) get no popup; every other marker is
				// a pickup point built by addList.
				if ("当前位置".equals(marker.getTitle())) {
				} else {
					Button button = new Button(getApplicationContext());
					button.setBackgroundResource(com.evretix.shop.R.drawable.popup);
					// The "add" key is the one addList stores in each pickup marker's extra
					// bundle.
					button.setText(marker.getExtraInfo().getString("add"));
					final LatLng ll = marker.getPosition();
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String distance = getDistanceFromXtoY(LocalLatlng,
									ll);
							Toast.makeText(
									OverlayDemo.this,
									"你离该收货点的距离:" + distance + "公里\n长按设置该收货地点!",
									Toast.LENGTH_SHORT).show();

						}

					});
					button.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							Toast.makeText(OverlayDemo.this, "设置收货点成功",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.putExtra("addname", marker.getExtraInfo()
									.getString(("add")));
							// addList sets each pickup marker's title to the point's id, so the
							// title serves as the id here.
							intent.putExtra("addid", marker.getTitle());
							// The caller receives result code 12; commit writes the preferences
							// synchronously, so they are saved before finish closes the screen.
							OverlayDemo.this.setResult(12, intent);
							ed.putString("addname",
									marker.getExtraInfo().getString("add"));
							ed.putString("addid", marker.getTitle());
							ed.commit();
							finish();

							return true;

						}
					});
					

					// The negative y offset places the popup above the marker icon instead of over
					// it.
					mInfoWindow = new InfoWindow(button, ll, -47);

					mBaiduMap.showInfoWindow(mInfoWindow);
				}
				// Returning true marks the click as handled for both kinds of marker.
				return true;
			}
		});
	}

	/**
	 * Runs the request off the main thread, because network work is not allowed there. A reply
	 * whose status or data cannot be parsed is only printed, and no message is sent, so the map
	 * keeps its old points.
	 */
	private void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			public void run() {

				try {
					back = new HttpUtils(OverlayDemo.this).lianJie(
							Constant.API, map, OverlayDemo.this);

					try {
						Message msg = new Message();
						// succeed is read before the action check, so a reply without
						// status.succeed ends in the JSONException branch.
						int succeed = new JSONObject(back).getJSONObject(
								"status").getInt("succeed");
						if (map.get("action").equals("order/groupShop")) {
							JSONArray data = new JSONObject(back)
									.getJSONArray("data");
							
							// A new list is built and assigned, rather than cleared and refilled,
							// so a reader holds either the whole old list or the whole new one.
							list = new ArrayList<Maker>();
							for (int i = 0; i < data.length(); i++) {
								String id = data.getJSONObject(i).getString(
										"id");
								String z_lat = data.getJSONObject(i).getString(
										"z_lat");
								String z_lng = data.getJSONObject(i).getString(
										"z_lng");
								String z_name = data.getJSONObject(i).getString(
										"z_name");
								// The server sends coordinates as strings, and they are parsed
								// into doubles here.
								Maker maker = new Maker(id, Double
										.valueOf(z_lat), Double.valueOf(z_lng),
										z_name);
								list.add(maker);

							}
							// The Message carries the parsed result to handler, which runs on the
							// main thread where overlays may be changed.
							msg.what = 1;
							msg.arg1 = succeed;
							handler.sendMessage(msg);
						}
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

	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 返回的定位结果是百度经纬度，默认值gcj02
		int span = 1000;
		try {
			// span ends as 900; the default of 1000 would stay only if parsing the string failed.
			span = Integer.valueOf("900");
		} catch (Exception e) {
		}
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为900ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
		// Once started, the client calls onReceiveLocation on each periodic fix until onStop or
		// onDestroy stops it.
		mLocationClient.start();
	}

	protected void onStop() {
		// 停止定位
		mLocationClient.stop();
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	// 定位SDK监听函数
	public class MyLocationListener implements BDLocationListener {

		/**
		 * Saves the fix, rebuilds the log text and redraws the map. The GPS and network branches
		 * change only the logged text, never the coordinates.
		 */
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			Latitude = location.getLatitude();
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			Longitude = location.getLongitude();
			sb.append("\nradius : ");
			sb.append(location.getRadius());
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
				// 运营商信息
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
			}

			// LocalLatlng must be set before initMapCenter1, which places the marker and centers
			// the map on it.
			LocalLatlng = new LatLng(Latitude, Longitude);
			initMapCenter1();
			Log.i("BaiduLocationApiDem", sb.toString());
		}

	}

	private void initMapCenter1() {

		OverlayOptions ooA = new MarkerOptions().position(LocalLatlng)
				.icon(bdA).zIndex(9).draggable(true).title("当前位置");
		// Each fix adds another marker titled "当前位置", and the shared click listener gives none of
		// them a popup.
		mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
        BaiduMapTool.showLocation(mBaiduMap, LocalLatlng, level2);
		// This manager replaces the one from the previous fix; handler and the zoom listener use
		// whichever is current.
		overlayManager = new OverlayManager(mBaiduMap) {
			public boolean onMarkerClick(Marker marker) {
				LatLng latLng = marker.getPosition();
				Log.i("onMarkerClick", latLng.latitude + "");

				return true;

			}

			@Override
			public boolean onPolylineClick(Polyline arg0) {
				return false;
			}

			// Rebuilds the options from list when a reply has arrived; otherwise it returns the
			// last built options, which may still be null.
			public List<OverlayOptions> getOverlayOptions() {
				if (list != null) {
					listOverlayOptions = addList(list);
					Log.i("List", listOverlayOptions.toString());
				}
				return listOverlayOptions;
			}
		};
		Log.i("addtomap", "1");
		overlayManager.addToMap();
	}

	/**
	 * Turns each Maker into a marker option with the id as its title and the "add" text in its
	 * extra bundle. Its zIndex of 5 draws it below the current-position marker at 9.
	 */
	public List<OverlayOptions> addList(ArrayList<Maker> list) {

		listOverlayOptions = new ArrayList<OverlayOptions>();
		for (int i = 0; i < list.size(); i++) {
			Double Latitude1 = list.get(i).Latitude;
			Double Longitude1 = list.get(i).Longitude;
			BitmapDescriptor bdA = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_gcoding);
			LatLng latLng = new LatLng(Latitude1, Longitude1);
			Bundle bundle = new Bundle();
			bundle.putString("add", list.get(i).Address);
			OverlayOptions ooA = new MarkerOptions().position(latLng)
					.icon(bdA).title((list.get(i).id))
					.zIndex(5).perspective(false).extraInfo(bundle);

			listOverlayOptions.add(ooA);
		}
		return listOverlayOptions;
	}	
	@SuppressWarnings("deprecation")
	public void clearOverlay(View view) {
		Log.i("clearOverlay", "123");
		mBaiduMap.clear();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Overlays are redrawn only when the server flag succeed is 1; overlayManager
				// exists only after the first location fix, which adds the points itself.
				if (msg.arg1 == 1) {
					if (list != null) {
						listOverlayOptions = addList(list);
						Log.i("List", listOverlayOptions.toString());
						Log.i("addtomap", "handler");
						if (overlayManager != null) {
							overlayManager.addToMap();
						}

					}
				}
				break;
			}
		}

	};

	@Override
	protected void onPause() {
		mMapView.onPause();
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Fetches again and restarts location, both of which onStop and onPause left halted.
		getData(map);
		// 重新开始定位 (onStop 停止了它)
		mLocationClient.start();
		mMapView.onResume();
		Log.i(TAG, "onResume");
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		mLocationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		super.onDestroy();
		// The shared icon is recycled only after the map view is destroyed, once nothing can draw
		// it.
		bdA.recycle();
		Log.i(TAG, "onDestroy");
	}

	// 两点之间的距离（公里）
	public static String getDistanceFromXtoY(LatLng latA, LatLng latB) {
		double lat_a = latA.latitude;
		double lng_a = latA.longitude;
		double lat_b = latB.latitude;
		double lng_b = latB.longitude;
		// pk is close to the number of degrees in one radian, so each division turns degrees into
		// radians.
		double pk = 57.2940041824623;

		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;
		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		// t1 + t2 reduces to cos(a1)·cos(b1)·cos(a2−b2), and adding t3 gives the cosine of the
		// central angle. The same point twice gives acos(1) = 0 and "0.00".
		double tt = Math.acos(t1 + t2 + t3);
		DecimalFormat df = new DecimalFormat("######0.00");
		// Example: (0,0) to (0,1) gives tt ≈ 1/57.294 ≈ 0.017454, and 6366 × tt ≈ 111.111,
		// formatted as "111.11".
		return df.format(6366 * tt);
	}

	@SuppressWarnings("deprecation")
	public void addTasksToBaiduMapAsMarker() {
		mBaiduMap.clear();
		// add marker overlay
		OverlayManager overlayManager = new OverlayManager(mBaiduMap) {
			public boolean onMarkerClick(Marker marker) {
				final LatLng latLng = marker.getPosition();

				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(com.evretix.shop.R.drawable.popup);
				button.setText(latLng.latitude + ";" + latLng.longitude);
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						Log.i("infoClick", latLng.latitude + ";"
								+ latLng.longitude);
					}
				};

				return true;
			}

			@Override
			public boolean onPolylineClick(Polyline arg0) {
				return false;
			}

			public List<OverlayOptions> getOverlayOptions() {
				return listOverlayOptions;
			}
		};
		overlayManager.addToMap();
	}
	class MyOnMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
		public void onMapStatusChange(MapStatus arg0) {
		}
		/**
		 * Uses the zoom saved at the gesture's start. For example, a start of 9 and an end of 11
		 * redraws the points, a start of 11 and an end of 9 only logs, and any gesture that starts
		 * or ends exactly at 10 does neither.
		 */
		public void onMapStatusChangeFinish(MapStatus arg0) {
			// 地图状态改变结束
			float f = mBaiduMap.getMapStatus().zoom;
			 Log.i("zoomFinish",f+"");
			if((null!=zoomStart)){
			 if(zoomStart>10 && f<10){
				 Log.i("removemap","ommapchange");
			 }else if(zoomStart<10 && f>10 ){	 
					Log.i("addtomap","ommapchange");
					if (overlayManager != null) {
						overlayManager.addToMap();
					}
			 }
			 }			 
		}
		public void onMapStatusChangeStart(MapStatus arg0) {
			// 地图状态改变开始
		   zoomStart = mBaiduMap.getMapStatus().zoom;
			Log.i("zoomStart",zoomStart+"");			 				
		}

	}
}
