/*
 * Entry screen that offers three account types as images: vip and company open the QR scanner with
 * request codes 1 and 2, and person opens RegisterActivity. While the screen is shown, a timer
 * polls once a second until the logo has been laid out, then starts an endless rotation. The
 * static loginActivity and mHandler let other screens close it with message 1.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.evretix.Qrscan.CaptureActivity;
import com.evretix.shop.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	Timer timer;
	
	public static LoginActivity loginActivity = null;
	
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				LoginActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	public static LoginActivity getInstance(){
		return loginActivity;
	}
	
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		loginActivity = this;
		final ImageView vip = (ImageView) findViewById(R.id.vip);
		final ImageView person = (ImageView) findViewById(R.id.person);
		final ImageView company = (ImageView) findViewById(R.id.company);
		vip.setOnClickListener(this);
		person.setOnClickListener(this);
		company.setOnClickListener(this);
		/* 开启一个定时器，图片有宽度后开始旋转并取消定时器 */
		final ImageView img=(ImageView) findViewById(R.id.imageView1);
		final Handler myHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				
				// The width check waits for layout, because RotateAnimation takes its pivot in
				// pixels and before layout the pivot would be the corner instead of the centre.
				// The timer thread cannot touch views, so it only posts messages and the animation
				// is set up here.
				if (msg.what==1 && img.getWidth()!=0) {
						Animation am2 = new RotateAnimation(0, 360,
								img.getWidth() / 2, img.getHeight() / 2);
						am2.setDuration(2000);
						am2.setRepeatCount(Animation.INFINITE);
						AnimationSet am=new AnimationSet(false);
						am.addAnimation(am2);
						img.setAnimation(am);
						am.start();
						timer.cancel();
				}
			}
		};
		timer = new Timer();
		TimerTask	 timerTask= new TimerTask() {
			public void run() {  
	            Message message = new Message();
	            message.what = 1;
	            myHandler.sendMessage(message);
	        }
		};
		// The first tick comes after 10 ms, then one every second until the handler cancels the
		// timer.
		timer.schedule(timerTask, 10, 1000);
	}

	
	// 点击图片，进入扫码或注册
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.vip:
					startActivityForResult(new Intent(this, 
							  CaptureActivity.class).putExtra("action", "vip"), 1);
					break;
				case R.id.person:
					startActivity(new Intent(this, RegisterActivity.class).putExtra("action", "person"));
					break;
				case R.id.company:
					startActivityForResult(new Intent(this, 
							  CaptureActivity.class).putExtra("action", "company"), 2);
					break;
				}
			}
			
			

			/**
			 * Results returned by the scanner are ignored here.
			 */
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			}
	
}
