/*
 * Lets the user choose between logging in and registering for the account type given by the
 * "action" extra: "vip", "company" or "person". Login opens LoginAllActiviy with the same action
 * and keeps this screen open. Register opens the QR scanner for vip and company, or
 * RegisterActivity for person, and then closes this screen; the back image also closes it. A
 * static reference set in onCreate and the public mHandler let other screens close it by sending
 * message 1.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.evretix.Qrscan.CaptureActivity;
import com.evretix.shop.R;

import java.lang.reflect.Field;

/**
 * 类名：LoginActionSelectActivity 描述：选择登录时的行为（登录还是注册）
 */
public class LoginActionSelectActivity extends Activity implements View.OnClickListener {
	private String action;
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	public static LoginActionSelectActivity getIninstance(){
		return  loginActionSelectActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginaction);
		loginActionSelectActivity =this;
		/* 获取到本布局中所有的组件信息 */
		Button login = (Button) findViewById(R.id.login);
		Button register = (Button) findViewById(R.id.register);
		ImageView goback = (ImageView) findViewById(R.id.action_goback);
		GradientDrawable gd = (GradientDrawable) login.getBackground();
		GradientDrawable gd2 = (GradientDrawable) register.getBackground();
		gd.setColor(getResources().getColor(R.color.skyblue));
		gd2.setColor(getResources().getColor(R.color.skyblue));
		// The intent must carry extras with an "action" string; a missing bundle fails here, and a
		// null action fails when onClick switches on it.
		action = getIntent().getExtras().getString("action");
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		goback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// An action other than the three known ones makes every button do nothing.
		switch (action) {
		case "vip":
			switch (v.getId()) {
			case R.id.login:
				startActivity(new Intent(LoginActionSelectActivity.this, LoginAllActiviy.class).putExtra("action", "vip"));
				return;
			case R.id.register:
				 // vip scans use request code SCAN_CODE (1) and company scans use 2, the same
				 // codes LoginActivity uses.
				 startActivityForResult(new Intent(LoginActionSelectActivity.this,
					  CaptureActivity.class).putExtra("action", "vip"), SCAN_CODE);
				
				break;
			case R.id.action_goback:
				break;
			default:
				return;
			}
			finish();
			break;
		case "company":
			switch (v.getId()) {
			case R.id.login:
				startActivity(new Intent(LoginActionSelectActivity.this, LoginAllActiviy.class).putExtra("action", "company"));
				return;
			case R.id.register:
				 startActivityForResult(new Intent(LoginActionSelectActivity.this, 
							  CaptureActivity.class).putExtra("action", "company"), 2);
				break;
			case R.id.action_goback:
				break;
			default:
				return;
			}
			finish();
			break;
		case "person":
			switch (v.getId()) {
			case R.id.login:
				startActivity(new Intent(LoginActionSelectActivity.this, LoginAllActiviy.class).putExtra("action", "person"));
				return;
			case R.id.register:
				startActivity(new Intent(LoginActionSelectActivity.this, RegisterActivity.class).putExtra("action", "person"));
				break;
			case R.id.action_goback:
				break;
			default:
				return;
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the status bar height through reflection on the internal dimen class and turns the
	 * field's resource id into pixels. Any failure is printed and the method returns 0.
	 */
	public static int getStatusBarHeight(Context context) {
	     /**
	      * 获取状态栏高度
	      * */
	     int statusBarHeight = 0;
	     //获取 status_bar_height 资源的 ID
	     try {
	         Class<?> c = Class.forName("com.android.internal.R$dimen");
	         Object obj = c.newInstance();
	         Field field = c.getField("status_bar_height");
	         int x = Integer.parseInt(field.get(obj).toString());
	         statusBarHeight = context.getResources().getDimensionPixelSize(x);
	     } catch (Exception e1) {
	         e1.printStackTrace();
	     }
	     return statusBarHeight;
	 }
	

	/* 打印返回的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the result; it reads data.getExtras(), so it expects a non-null data intent
		// with extras.
		Log.d("aasd",resultCode+"");
		Log.d("aasss", data.getExtras().toString());
	}
	
	/**
	 * Holds the most recently created instance and is not cleared when the activity ends.
	 */
	public static LoginActionSelectActivity loginActionSelectActivity;
	public static final int SCAN_CODE = 1;
	
	
}
