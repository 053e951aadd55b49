/*
 * Activity for changing the password. On submit it checks the three fields and builds a
 * "user/security" password request with the session uid and sid from the "user" preferences.
 * getData posts the request on a worker thread, stores the raw reply in back and sends message 1,
 * 2 or 3. The handler parses back again to show the success text and close the screen, or to show
 * the error. The progress bar is shown in getData and hidden for every message.
 */
package com.evretix.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evretix.Activity.BaseActivity;
import com.evretix.Activity.SearchActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class EditpassWordFragment extends BaseActivity{
	/**
	 * The worker writes this field before it sends any message, so the handler always reads the
	 * reply that matches the current message.
	 */
	String back;
	SharedPreferences sh;
	SharedPreferences.Editor editor;
	
	EditText old_password,new_password1,new_password2;
	Button sumit;
	String old,new1,new2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.editpassword);
	    initTitleBar(R.drawable.back, "修改密码", 0, R.drawable.sousuot);
	    // The "user" preferences supply session[uid] and session[sid] for the request.
	    sh = getSharedPreferences("user", Context.MODE_PRIVATE);
	    editor = sh.edit();
	    old_password = (EditText)findView(R.id.old_password);
	    new_password1 = (EditText)findView(R.id.new_password1);
	    new_password2 = (EditText)findView(R.id.new_password2);
	    sumit = (Button)findView(R.id.sumit);
	    sumit.setOnClickListener(this);
	    
	    }
	    
	 /**
	  * Runs on the UI thread after the worker has stored the response in back. 1 shows data.text
	  * and closes, 2 shows status.error_desc, 3 says the request failed.
	  */
	 Handler handler = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			// The bar is hidden for every result, including failure, which pairs it with the
			// showProgressBar in getData.
			hideProgressBar();
			 switch (msg.what) {
			case 1:
				try {
					JSONObject obj = new JSONObject(back);
					JSONObject data = obj.getJSONObject("data");
					String text = data.getString("text");
					ToastUtils.showToast(EditpassWordFragment.this, text + "");
					// The screen closes only on success. On error the fields stay filled so the
					// user can correct them.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					JSONObject obj = new JSONObject(back);
					JSONObject status = obj.getJSONObject("status");
					String error_desc = status.getString("error_desc");
					ToastUtils.showToast(EditpassWordFragment.this, error_desc + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				ToastUtils.showToast(EditpassWordFragment.this, "网络连接失败");
				break;
			}
		}
	 };

	/**
	 * Posts map in the background. status.succeed == 1 sends message 1, any other value sends 2.
	 * A network or JSON error sends 3.
	 */
	protected void getData(final HashMap<String, String> map) {
		showProgressBar();
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					back = new HttpUtils(EditpassWordFragment.this).lianJie(Constant.API,map,EditpassWordFragment.this);
					Log.i("getdata", "getdata");
					try {
						Message msg = new Message();
						JSONObject obj = new JSONObject(back);
						JSONObject status = obj.getJSONObject("status");
						// The check looks only at status.succeed. For example, succeed 0 sends
						// message 2, and the handler then reads status.error_desc.
						int succeed = status.getInt("succeed");
						if (succeed == 1) {
							msg.what = 1;
						} else {
							msg.what = 2;
						}
						handler.sendMessage(msg);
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
		// The base class handles the click first, then this switch deals with the title bar and
		// submit.
		super.onClick(v);
		switch(v.getId()){
			case R.id.tv_Left:
				 finish();
				 break;
			case R.id.tv_Right_tow:
					Intent intent2 = new Intent(this,SearchActivity.class);
			 		startActivity(intent2);
				 break;
			case R.id.sumit:
				old = old_password.getText().toString();
				new1 = new_password1.getText().toString();
				new2 = new_password2.getText().toString();
				
				// The order of checks matters. With old "a", new1 "b" and new2 "", neither empty
				// check fires, so the mismatch toast appears. An empty new2 is caught only as a
				// mismatch.
				if("".equals(old)){
					ToastUtils.showToast(this, "旧密码为空噢...");
				}else if("".equals(new1)){
					ToastUtils.showToast(this, "新密码为空噢...");
				}else{
					if(new1.equals(new2)){
						HashMap<String, String> map =  new HashMap<String, String>();
						map.put("action", "user/security");
						map.put("operation", "password");
						// A missing uid or sid is sent as an empty string and is not stopped here.
						map.put("session[uid]",sh.getString("uid", ""));
						map.put("session[sid]", sh.getString("sid", ""));
						map.put("old_password", old);
						map.put("new_password", new1);
						getData(map);
					}else{
						ToastUtils.showToast(this, "两次密码不同请重新输入...");
					}
				}
				
				break;
		}
	}	
}
