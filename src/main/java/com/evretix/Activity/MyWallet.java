/*
 * Shows the wallet balance and opens withdrawal. Each onResume fetches user/setCenter show on a
 * worker thread, stores the raw reply in back and signals handler, which parses it on the main
 * thread. The withdraw button is disabled from the start of each refresh until a successful reply,
 * so money always holds a loaded balance when it is passed on.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 月牙白钱包: 余额 (user/setCenter show 的 wallet_money), 提现
 */
public class MyWallet extends BaseActivity {
	/**
	 * The raw response is shared between the worker thread and handler; it is assigned before the
	 * message is sent.
	 */
	String back;
	/**
	 * The balance string exactly as the server returned it, passed to withdrawal as cashamount.
	 */
	String money;
	TextView wallet_money;
	View tixian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywallet);
		initTitleBar(R.drawable.back, "我的钱包");
		wallet_money = findView(R.id.wallet_money);
		tixian = findView(R.id.tixian);
		tixian.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 提现回来后刷新余额; 余额到手前不能提现
		tixian.setEnabled(false);
		SharedPreferences sh = getSharedPreferences("user", MODE_PRIVATE);
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "user/setCenter");
		map.put("operation", "show");
		map.put("session[sid]", sh.getString("sid", ""));
		map.put("session[uid]", sh.getString("uid", ""));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					back = new HttpUtils(MyWallet.this).lianJie(Constant.API, map, MyWallet.this);
					// If the reply is null or an IOException occurs, no message is sent and the
					// button stays disabled.
					if (back != null) {
						handler.sendEmptyMessage(1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(back);
				JSONObject status = obj.getJSONObject("status");
				if (status.getInt("succeed") == 1) {
					// Kept as a string with no numeric parsing; for example "12.50" is shown as
					// "￥12.50".
					money = obj.getJSONObject("data").getString("wallet_money");
					wallet_money.setText("￥" + money);
					tixian.setEnabled(true);
				} else {
					// On failure the server's error_desc is shown and withdrawal stays disabled.
					ToastUtils.showToast(MyWallet.this, status.getString("error_desc"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tixian:
			Intent intent = new Intent(this, WithdrawCashActivity.class);
			intent.putExtra("cashamount", money);
			startActivity(intent);
			break;
		}
	}
}
