/*
 * Shows the details and progress of one custom VIP order and offers a way to pay for it. init
 * reads the session from the "user" preferences and takes order_id from the launching intent.
 * getData then sends an "order/custom" / "order_detail" request on a worker thread. The worker
 * fills the field hash from the reply and signals handler, which calls setting on the main thread
 * to fill the views; setting therefore needs hash to be set first. The pay button passes the order
 * id to PayMethodActivity.
 */
package com.evretix.Vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretix.alipay.PayMethodActivity;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipOrderDetailActivity extends Activity implements
		View.OnClickListener {
	View gotopay;
	ImageView backoff;
	/**
	 * order_id is null when the launching intent carries no "order_id" extra.
	 */
	String order_id, uid, sid;
	/**
	 * hash holds the fields of the parsed order. It is written on the worker thread and read later
	 * by setting and onClick.
	 */
	HashMap<String, String> hash;
	TextView pay_status, pay_status2, order_sn, order_kind, order_cmp,
			order_donetime, order_status, order_message, pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_maker_order);
		init();
	}

	private void init() {
		SharedPreferences sh = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		sid = sh.getString("sid", "0");
		uid = sh.getString("uid", "0");

		backoff = (ImageView) findViewById(R.id.back);
		backoff.setOnClickListener(this);
		pay_status = (TextView) findViewById(R.id.pay_status);
		pay_status2 = (TextView) findViewById(R.id.pay_status2);
		order_sn = (TextView) findViewById(R.id.order_sn);
		order_kind = (TextView) findViewById(R.id.order_kind);
		order_cmp = (TextView) findViewById(R.id.order_cmp);
		order_donetime = (TextView) findViewById(R.id.order_donetime);
		order_status = (TextView) findViewById(R.id.order_status);
		order_message = (TextView) findViewById(R.id.order_message);

		gotopay = findViewById(R.id.gotopay);
		pay = (TextView) findViewById(R.id.pay);
		pay.setOnClickListener(this);
		order_id = getIntent().getStringExtra("order_id");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "order/custom");
		map.put("operation", "order_detail");
		map.put("order_id", order_id);
		map.put("session[uid]", uid);
		map.put("session[sid]", sid);
		getData(map);

		Log.i("map", map.toString());
	}

	String back;

	/**
	 * Nothing is sent to handler when the request throws, the JSON cannot be parsed, or succeed is
	 * not 1.
	 */
	protected void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					back = new HttpUtils(VipOrderDetailActivity.this)
							.lianJie(Constant.API, map,
									VipOrderDetailActivity.this);

					try {
						Log.i("thread", "start");
						if (map.get("action").equals("order/custom")) {
							Log.i("thread", "middle");
							int success = new JSONObject(back)
									.getJSONObject("status").getInt(
											"succeed");

							Log.i("success", "" + success);
							if (success == 1) {
								Log.i("thread", "middle");
								JSONArray jsonarr = new JSONObject(back)
										.getJSONArray("data");

								for (int i = 0; i < jsonarr.length(); i++) {
									// Each pass replaces hash, so only the last element of data
									// remains when the array holds several orders.
									hash = new HashMap<String, String>();

									hash.put("order_id", jsonarr
											.getJSONObject(i).getString(
													"order_id"));
									hash.put("custom_cmp_name", jsonarr
											.getJSONObject(i).getString(
													"custom_cmp_name"));
									hash.put("user_message", jsonarr
											.getJSONObject(i).getString(
													"user_message"));
									hash.put("pay_status", jsonarr
											.getJSONObject(i).getString(
													"pay_status"));
									hash.put("order_status", jsonarr
											.getJSONObject(i).getString(
													"order_status"));
									hash.put("buy_time", jsonarr
											.getJSONObject(i).getString(
													"buy_time"));
									hash.put("order_sn", jsonarr
											.getJSONObject(i).getString(
													"order_sn"));
									hash.put("category_name", jsonarr
											.getJSONObject(i).getString(
													"category_name"));
									hash.put("order_flow", jsonarr
											.getJSONObject(i).getString(
													"order_flow"));

								}
								// Sent only when succeed is 1 and data held an order; with an
								// empty data the screen stays as the layout sets it.
								if (hash != null) {
									handler.sendEmptyMessage(1);
								}
							}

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

	/**
	 * The handler is created with the activity on the main thread, so setting runs where views may
	 * be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				setting();

				break;
			}

		};
	};

	protected void setting() {
		// "0" shows both labels as unpaid and reveals gotopay. "2" shows them as paid. Any other
		// value leaves the labels as the layout set them.
		if (hash.get("pay_status").equals("0")) {
			pay_status.setText("尚未支付");
			pay_status2.setText("尚未支付");
			gotopay.setVisibility(View.VISIBLE);
		} else if (hash.get("pay_status").equals("2")) {
			pay_status.setText("支付成功");
			pay_status2.setText("已经支付");
		}
		order_sn.setText("示例商城-订单号:"+hash.get("order_sn"));
		order_kind.setText(hash.get("category_name"));
		order_cmp.setText(hash.get("custom_cmp_name"));
		order_donetime.setText(hash.get("buy_time")+"(响应时间:7-15天)");
		// order_flow must be an integer string; otherwise parseInt throws NumberFormatException.
		int order_flow = Integer.parseInt(hash.get("order_flow"));
		// Splitting on the arrow yields eight step names, indexed 0 to 7.
		String[] at = "订单生成→专员沟通→确认商家→商家上门→签订协议→完成验收→付款达成→服务评价"
				.split("→");
		String text = "";
		// 已完成的步骤高亮显示，其余置灰
		for (int i = 0; i < at.length; i++) {
			if (i <= order_flow) {
				text += "<font color='#f17e56'>" + at[i]
						+ "</font><font color='#00FF00'>→</font>";
			} else {
				text += "<font color='#959595'>" + at[i] + "→</font>";
			}
		}
		// Html.fromHtml turns the font tags into coloured spans.
		order_status.setText(Html.fromHtml(text));
		order_message.setText(hash.get("user_message"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;

		case R.id.pay:
			Intent intent = new Intent(this, PayMethodActivity.class);
			intent.putExtra("order_id", hash.get("order_id"));
			// The amount sent is the fixed string "10000.00", not a value read from the reply.
			intent.putExtra("order_amount", "10000.00");
			intent.putExtra("gou", "vip");
			startActivity(intent);
			break;
		}
	}

}
