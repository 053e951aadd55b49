/*
 * Shows an order's amount and pays it through the Alipay SDK. The order id, amount and gou come
 * from the Intent; if no amount came, the pay button is disabled and a background thread fetches
 * the order detail, whose reply arrives as message 1 and fills the amount. Tapping pay builds the
 * order string and runs PayTask on another thread, posting its result as message 2; only success
 * closes the screen.
 */
package com.evretix.alipay;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evretix.Activity.BaseActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择支付方式
 */
public class PayMethodActivity extends BaseActivity {
	/**
	 * gou picks the payment subject: tg and vip each have their own, anything else falls back to
	 * the plain order subject.
	 */
	String order_id, order_amount, gou;
	TextView amount;
	View alipay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymethodactivity);
		initTitleBar(R.drawable.back, "选择支付方式");
		order_id = getIntent().getStringExtra("order_id");
		order_amount = getIntent().getStringExtra("order_amount");
		gou = getIntent().getStringExtra("gou");
		amount = (TextView) findViewById(R.id.order_amount);
		alipay = findViewById(R.id.alipay);
		alipay.setOnClickListener(this);
		if (order_amount != null) {
			amount.setText("￥" + order_amount);
		} else {
			// 没有带金额 (团购列表), 向订单详情要
			alipay.setEnabled(false);
			SharedPreferences shar = getSharedPreferences("user", MODE_PRIVATE);
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("action", "order/orderDetail");
			map.put("order_id", order_id);
			// The session id and uid come from the user preferences, with empty strings when
			// absent.
			map.put("session[sid]", shar.getString("sid", ""));
			map.put("session[uid]", shar.getString("uid", ""));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String response = new HttpUtils(PayMethodActivity.this).lianJie(Constant.API, map, PayMethodActivity.this);
						// A null reply posts nothing, so the amount stays empty and the button
						// stays disabled.
						if (response != null) handler.obtainMessage(1, response).sendToTarget();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Built as the activity is created, so its messages are handled on the main thread where views
	 * may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					// Only a status of succeed 1 enables paying; otherwise the server's error text
					// is shown.
					if (json.getJSONObject("status").getInt("succeed") == 1) {
						order_amount = json.getJSONObject("data").getJSONObject("orderinfo").getString("order_amount");
						amount.setText("￥" + order_amount);
						alipay.setEnabled(true);
					} else {
						Toast.makeText(PayMethodActivity.this, json.getJSONObject("status").getString("error_desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 9000 表示支付成功, 其余 (6001 取消, 4000 失败...) 留在本页可重试
				if (((String) msg.obj).contains("resultStatus={9000}")) {
					Toast.makeText(PayMethodActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(PayMethodActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.alipay:
			String subject = "tg".equals(gou) ? "月牙白商城团购" : "vip".equals(gou) ? "月牙白商城定制定金" : "月牙白商城订单";
			// Each value is wrapped in double quotes and pairs are joined with ampersands, e.g.
			// out_trade_no="123"&subject="..."&total_fee="9.90".
			final String orderInfo = "out_trade_no=\"" + order_id + "\"&subject=\"" + subject + "\"&total_fee=\"" + order_amount + "\"";
			// 支付宝的支付调用会等用户操作, 不能在主线程
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = new PayTask(PayMethodActivity.this).pay(orderInfo, true);
					// The raw result string goes back to the main thread, where case 2 checks it
					// for the success status.
					handler.obtainMessage(2, result).sendToTarget();
				}
			}).start();
			break;
		default:
			break;
		}
	}
}
