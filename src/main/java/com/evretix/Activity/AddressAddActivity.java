/*
 * Lets the user create or edit a delivery address through a form of text fields plus four
 * cascading region spinners (country, province, city, district), which are filled level by level
 * from the shop API. One reusable background runnable fetches the children of map's parent_id and
 * posts them to the handler, using the level in TAG as msg.what. The handler installs that list
 * and a selection listener; the listener sets the next TAG and parent_id and starts the runnable
 * again. Submitting validates the form, then geocodes the city and street with the Baidu GeoCoder.
 * Only the geocode callback adds the coordinates and posts the add or update request on another
 * thread.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.evretix.Adapter.GetAreaAdapter;
import com.evretix.common.Address;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAddActivity extends Activity implements View.OnClickListener, OnGetGeoCoderResultListener {
    /**
     * Latitude of the last successful geocode, sent as address[z_lat]; lng below holds the
     * matching longitude.
     */
    double Lat;
    private EditText address;
    private EditText address_name;
    private TextView best_time;
    private Spinner city;
    private boolean cityAuto;
    private EditText consignee;
    private Spinner country;
    private Spinner district;
    private EditText email;
    /**
     * Set only when the starting intent carries an "address" extra. A non-null value puts the form
     * in edit mode, restores the saved region ids during the first cascade and turns the submit
     * into address/update.
     */
    private Address editedAddress;
    /**
     * Scratch list written by getRs on the worker thread and replaced on each call; its result
     * travels to the handler inside the message rather than being read from here.
     */
    private List<HashMap<String, String>> list;
    /**
     * Request parameters for the region fetch. onCreate sets parent_id to 0 for the top level, and
     * the selection listener overwrites parent_id before each following fetch.
     */
    private HashMap<String, String> map;
    private HashMap<String, String> map1;
    /**
     * Submit parameters built in onClick and later extended by the geocode callback and its thread
     * with coordinates and, when editing, the update action.
     */
    private HashMap<String, String> map2;
    private EditText mobile;
    private Spinner province;
    private boolean provinceAuto;
    private EditText sign_building;
    private Spinner tmp;
    private EditText zipcode;
    /**
     * Level codes 1 to 4; they are sent as msg.what and matched by the handler's cases 1 to 4.
     */
    private int COUNTRY = 1;
    private int PROVINCE = 2;
    private int CITY = 3;
    private int DISTRICT = 4;
    /**
     * Level the next run of runnable will fetch. The selection listener advances it before
     * starting the thread, so it and map's parent_id must always be changed together.
     */
    private int TAG = COUNTRY;
    /**
     * Created in onCreate with this activity as its result listener, so geocode answers arrive in
     * onGetGeoCodeResult.
     */
    GeoCoder mSearch = null;
    /**
     * Region rows kept per level so the selection listener can map a spinner position back to its
     * region_id.
     */
    private List<HashMap<String, String>> list1;
    private List<HashMap<String, String>> list2;
    private List<HashMap<String, String>> list3;
    private List<HashMap<String, String>> list4;
    double lng;
    /**
     * Cleared once the district list arrives, so saved ids are restored only during the first
     * cascade.
     */
    boolean firstload=true;// 第一次加载地址数据标识

    /**
     * Builds the form and fills its text fields from an edited address. It then starts the first
     * fetch while TAG is still COUNTRY and parent_id is 0, so the handler's case 1 receives the
     * top-level regions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addressadd_activity);
        TextView view = (TextView) findViewById(R.id.title);
        ImageView button = (ImageView) findViewById(R.id.search);
        // The shared title bar's search icon is hidden, and its text view becomes the submit
        // button, which reaches onClick under the textview id.
        button.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.textview);
        tv.setVisibility(View.VISIBLE);
        tv.setText("提交");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        tv.setOnClickListener(this);
        address_name = (EditText) findViewById(R.id.address_name);
        consignee = (EditText) findViewById(R.id.consignee);
        address = (EditText) findViewById(R.id.address);
        email = (EditText) findViewById(R.id.email);
        zipcode = (EditText) findViewById(R.id.zipcode);
        mobile = (EditText) findViewById(R.id.mobile);
        sign_building = (EditText) findViewById(R.id.sign_building);
        best_time = (TextView) findViewById(R.id.best_time);
        best_time.setOnClickListener(this);
        //init spinner;
        country = (Spinner) findViewById(R.id.country);
        province = (Spinner) findViewById(R.id.province);
        city = (Spinner) findViewById(R.id.city);
      
        district = (Spinner) findViewById(R.id.district);

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        
        if (getIntent().getSerializableExtra("address") != null) {
            editedAddress = (Address) getIntent().getSerializableExtra("address");
            // Only the text fields are restored here; the spinner choices are matched by region id
            // later, as each level loads.
            editaddress(editedAddress);
        }
        map = new HashMap<String, String>();
        map.put("action", "address/area");
        map.put("parent_id", "0");
        new Thread(runnable).start();
    }
    /**
     * Copies the saved address's text values into the form; best_time shows the saved value until
     * the user picks another.
     */
    private void editaddress(Address addr) {
        address_name.setText(addr.getAddress_name());
        consignee.setText(addr.getConsignee());
        mobile.setText(addr.getMobile());
        address.setText(addr.getAddress());
        zipcode.setText(addr.getZipcode());
        email.setText(addr.getEmail());
        sign_building.setText(addr.getSign_building());
        best_time.setText(addr.getBest_time());
    }
    
    /**
     * Fetches one level of regions. Each row holds region_id, parent_id, region_name, region_type
     * and agency_id as strings; a row missing any of them throws JSONException. On a network error
     * this returns an empty list. On a JSON error it returns the rows parsed so far.
     */
    private List<HashMap<String, String>> getRs(HashMap<String, String> map) {
        try {
            // Blocking network call; getRs is called here only from runnable, off the UI thread.
            String rs = new HttpUtils(AddressAddActivity.this).lianJie(Constant.API, map, AddressAddActivity.this);
            try {
                list = new ArrayList<HashMap<String, String>>();
                JSONObject json = new JSONObject(rs);
                JSONArray jarr = json.getJSONArray("data");
                // Example: a data array of three regions yields three maps in array order, and
                // that order becomes the spinner order.
                for (int i = 0; i < jarr.length(); i++) {
                    map1 = new HashMap<String, String>();
                    map1.put("region_id", jarr.getJSONObject(i).getString("region_id"));
                    map1.put("parent_id", jarr.getJSONObject(i).getString("parent_id"));
                    map1.put("region_name", jarr.getJSONObject(i).getString("region_name"));
                    map1.put("region_type", jarr.getJSONObject(i).getString("region_type"));
                    map1.put("agency_id", jarr.getJSONObject(i).getString("agency_id"));
                    list.add(map1);
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            list = new ArrayList<HashMap<String, String>>();
        } catch (IOException e) {
            e.printStackTrace();
            list = new ArrayList<HashMap<String, String>>();
        }
        return list;
    }

    /**
     * Handles the delivery-time picker, the back arrow and the submit text. Submit gathers the
     * values and validates them, then hands off to geocoding instead of posting directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.best_time:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("选择一个配送时间");
                final String[] times = {"周一至周五", "周末", "任意一天上午", "任意一天下午", "任意时间"};
                builder.setItems(times, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row, so 4 picks the last entry of
                        // times.
                        best_time.setText(times[which]);
                    }
                });
                builder.show();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.textview: {
                String countryVal ="";
                String provinceVal="";
                String cityVal="";
                String districtVal="";
                String cityname = null;
                String address_detail = null;
               
                // A spinner with no child views has no loaded regions, so its value stays empty;
                // the check below then rejects a missing city or district.
                if (country.getChildCount() != 0) {
                    countryVal = ((HashMap<String, String>) country.getSelectedItem()).get("region_id");
                    Log.i(countryVal, countryVal);
                }
                if (province.getChildCount() != 0) {
                    provinceVal = ((HashMap<String, String>) province.getSelectedItem()).get("region_id");
                    Log.i("province", provinceVal);
                }
                if (city.getChildCount() != 0) {
                    HashMap<String, String> map = (HashMap<String, String>) city.getSelectedItem();
                    cityVal= map.get("region_id");
                    // The city and district names are used only in the geocode query and are not
                    // sent to the API.
                    cityname = map.get("region_name");
                    Log.i("city", cityVal);
                }
                if (district.getChildCount() != 0) {
                    HashMap<String, String> map = (HashMap<String, String>) district.getSelectedItem();
                    districtVal = map.get("region_id");
                    address_detail = map.get("region_name");
                }
                // Rebuilt on every submit, so an earlier attempt's coordinates and update fields
                // are dropped.
                map2 = new HashMap<String, String>();
                map2.put("action", "address/add");
                SharedPreferences spce = getSharedPreferences("user", MODE_PRIVATE);
                // Session id and user id come from the "user" preferences; a missing entry is sent
                // as an empty string.
                map2.put("session[sid]", spce.getString("sid", ""));
                map2.put("session[uid]", spce.getString("uid", ""));
                map2.put("address[address_name]", address_name.getText().toString());
                map2.put("address[consignee]", consignee.getText().toString());
                map2.put("address[address]", address.getText().toString());
                map2.put("address[email]", email.getText().toString());
                map2.put("address[zipcode]", zipcode.getText().toString());
                map2.put("address[mobile]", mobile.getText().toString());
                map2.put("address[sign_building]", sign_building.getText().toString());
                map2.put("address[best_time]", best_time.getText().toString());
                map2.put("address[country]", countryVal);
                map2.put("address[province]", provinceVal);
                map2.put("address[city]", cityVal);
                map2.put("address[district]", districtVal);
                Log.i("address[address_name]", address_name.getText().toString());
                Log.i("address[consignee]", consignee.getText().toString());
                Log.i("address[address]", address.getText().toString());
                Log.i("address[email]", email.getText().toString());
                Log.i("address[zipcode]", zipcode.getText().toString());
                Log.i("address[mobile]", mobile.getText().toString());
                Log.i("address[sign_building]", sign_building.getText().toString());
                Log.i("address[best_time]", best_time.getText().toString());
                Log.i("address[country]", countryVal);
                Log.i("address[province]", provinceVal);
                Log.i("address[city]", cityVal);
                Log.i("address[district]", districtVal);
                
                // 必填项为空时提示并中止提交
                for (String x : map2.keySet()) {
                    String msg="";
                    if(map2.get(x).equals("")){
                        switch (x) {
                            case "address[address_name]":
                                msg="请填写名称";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[consignee]":
                                msg="请填写收货人";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[address]":
                                msg="请填写地址";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[email]":
                                msg="请填写邮箱";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[mobile]":
                                msg="请输入手机号码";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[city]":
                                msg="请选择城市";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                            case "address[district]":
                                msg="请选择地区";
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                return;
                        }
                    }
                }
                // 地址解析成功后在 onGetGeoCodeResult 中提交
                mSearch.geocode(
                        new GeoCodeOption().city(cityname).address(address_detail + address.getText().toString()));
            }
                break;
        }
    }

  
    
    /**
     * Reads TAG and map when it runs, not when it is started. The handler case is chosen by that
     * TAG, so the returned list lands in the spinner for that level.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = TAG;
            msg.obj = getRs(map);
            handler.sendMessage(msg);
        }
    };

    /**
     * Created with the activity on the main thread, so its cases run on the thread where views may
     * be changed.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Top level: fills the country spinner and keeps its rows in list1 for position
                // lookup.
                case 1:
                    GetAreaAdapter ba1 = new GetAreaAdapter(AddressAddActivity.this, (List<HashMap<String, String>>) msg.obj);
                    country.setAdapter(ba1);
                    list1 = (List<HashMap<String, String>>) msg.obj;
                    Log.d("list1", list1.toString());
                    break;
                case 2:
                    GetAreaAdapter ba2 = new GetAreaAdapter(AddressAddActivity.this, (List<HashMap<String, String>>) msg.obj);
                    province.setAdapter(ba2);
                    list2 = (List<HashMap<String, String>>) msg.obj;
                    // 第一次加载，显示地址的对应的行政编号，
                    if (editedAddress != null && firstload) {
                        String savedId = editedAddress.getProvince_id();
                        for (int i = 0; i < list2.size(); i++) {
                            if (list2.get(i).get("region_id").equals(savedId)) {
                                province.setSelection(i, true);
                                break;
                            }
                        }
                        
                    }
                    Log.d("list2", list2.toString());
                    break;
                case 3:
                    list3 = (List<HashMap<String, String>>) msg.obj;
                    GetAreaAdapter ba3 = new GetAreaAdapter(AddressAddActivity.this, (List<HashMap<String, String>>) msg.obj);
                    city.setAdapter(ba3);
                    // 第一次加载，显示地址的对应的行政编号，
                    if (editedAddress != null && firstload) {
                        String savedId = editedAddress.getCity_id();
                        for (int i = 0; i < list3.size(); i++) {
                            if (list3.get(i).get("region_id").equals(savedId)) {
                                city.setSelection(i, true);
                            }
                        }
                        
                    }
                    Log.d("list3", list3.toString());
                    break;
                case 4:
                    GetAreaAdapter ba4 = new GetAreaAdapter(AddressAddActivity.this, (List<HashMap<String, String>>) msg.obj);
                    district.setAdapter(ba4);
                    list4 = (List<HashMap<String, String>>) msg.obj;
                    // 第一次加载，显示地址的对应的行政编号，
                    if (editedAddress != null && firstload) {
                        String savedId = editedAddress.getDistrict_id();
                        for (int i = 0; i < list4.size(); i++) {
                            if (list4.get(i).get("region_id").equals(savedId)) {
                                district.setSelection(i, true);
                            }
                        }
                        
                        
                    }
                    // Cleared after the first district list in either mode, so later cascades
                    // caused by user changes never return to the saved ids.
                    firstload=false;
                    Log.d("list4", list4.toString());
                    break;
                // Codes 101 and 102 come from the submit thread after it parses the server status.
                case 101: {
                    Toast.makeText(getBaseContext(), "添加成功", Toast.LENGTH_SHORT).show();
                }
                    break;
                case 102: {
                    Toast.makeText(getBaseContext(), "添加失败", Toast.LENGTH_SHORT).show();
                }
            }
            // A new listener is built and attached to all four spinners after every message,
            // including 101 and 102. District has no case, so choosing a district starts no fetch.
            AdapterView.OnItemSelectedListener onitemselectedlistener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int position, long arg3) {
					   switch (parent.getId()) {
					   // Example: choosing the third country sets parent_id to the region_id of
					   // list1.get(2) and fetches its provinces as level 2.
					   case R.id.country:
					    TAG = PROVINCE;
					    map.put("parent_id",
					      list1.get(position).get("region_id")
					        + "");
					    Log.i("country", list1.get(position).get("region_id"));
					    // 切换Tag后，进入另一个线程 ，也就是在加载省份之前，确定在哪一个国家里面
					    new Thread(runnable).start();
					    break;
					   case R.id.province:
					    TAG = CITY;
					    // During the first cascade in edit mode, cities are fetched under the
					    // saved province id instead of the row at position.
					    if (editedAddress != null && firstload) {
					     map.put("parent_id",
					       editedAddress.getProvince_id());
					    } else {
					     map.put("parent_id",
					       list2.get(position).get("region_id")
					         + "");
					    }
					    Log.i("province", list2.get(position).get("region_id"));
					    new Thread(runnable).start();
					    break;
					   case R.id.city:
					    TAG = DISTRICT;
					    map.put("parent_id",
					      list3.get(position).get("region_id")
					        + "");
					    Log.i("city", list3.get(position).get("region_id"));
					    new Thread(runnable).start();
					    break;
					   }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
            province.setOnItemSelectedListener(onitemselectedlistener);
            country.setOnItemSelectedListener(onitemselectedlistener);

            city.setOnItemSelectedListener(onitemselectedlistener);
            district.setOnItemSelectedListener(onitemselectedlistener);
    
        }
    };

    /**
     * Called by the GeoCoder after geocode. A null result or any error code stops the submission
     * with a prompt to give a more detailed address.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未能找到地址坐标,请提供更详细的地址", Toast.LENGTH_LONG).show();
        } else {
            Lat = result.getLocation().latitude;
            lng = result.getLocation().longitude;
            String strInfo =
                    String.format("纬度：%f 经度：%f", result.getLocation().latitude, result.getLocation().longitude);
            // %f prints six decimals, so a latitude of 39.9 shows as 39.900000.
            Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();
            // Coordinates are sent as decimal strings produced by string concatenation.
            map2.put("address[z_lat]", Lat + "");
            map2.put("address[z_lng]", lng + "");
            
            Log.i("latlng", result.getLocation().latitude + ";;;" + result.getLocation().longitude);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Edit mode reuses the add parameters but switches the action and
                        // identifies the record by address_id.
                        if (editedAddress != null) {
                            map2.put("action", "address/update");
                            map2.put("address_id", editedAddress.getId());
                        }
                        // Blocking post made on this worker thread with the full map2.
                        String response = new HttpUtils(AddressAddActivity.this).lianJie(Constant.API, map2, AddressAddActivity.this);
                        handler.sendEmptyMessage(100);
                        try {
                            JSONObject json = new JSONObject(response);
                            // Success means status.succeed equals 1, and any other value posts
                            // 102. A malformed reply only prints a stack trace and shows nothing
                            // to the user.
                            if (json.getJSONObject("status").getInt("succeed") == 1) {
                                handler.sendEmptyMessage(101);
                                // Result code 1 with an empty intent is returned to the starting
                                // activity before this one closes.
                                setResult(1, new Intent());
                                finish();
                            } else {
                                handler.sendEmptyMessage(102);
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
    }
    
    /**
     * This activity never requests reverse geocoding, so this callback has nothing to do.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
        
    }
}
