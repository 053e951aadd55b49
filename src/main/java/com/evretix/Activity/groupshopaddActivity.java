/*
 * Group-buy order form: shows the product passed in the intent and lets the user change quantity,
 * pick an address, choose attributes and request an invoice. It then posts an order/groupShop
 * add_new request and opens PayMethodActivity with the new order. Sub-screens report back through
 * onActivityResult: request 1024 covers address and attributes, and 8888 covers the invoice. They
 * update goods_num, price, gdesc, add_id and the inv_ strings that the submit listener reads, and
 * submitting needs gdesc, so the attribute screen must have returned first. getData() runs the
 * request on a worker thread and reports to handler with 4 for the reply, then 5 to re-enable the
 * button.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evretix.View.HKImageView;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.common.OrderList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class groupshopaddActivity extends Activity implements
		View.OnClickListener {

	Boolean isSelect = false;
	SharedPreferences shar;
	String sid;
	String uid;
	/**
	 * Latest raw reply, written by the worker thread in getData() and parsed in handler case 4.
	 */
	String response;
	String id;
	String url;
	TextView tex1;
	TextView tex2;
	TextView tex3;
	ImageDownLoader loader;
	TextView tg_goodsprice;
	TextView tg_goodsname, tg_consignee, tg_mobile, tg_defaultaddress,
			tg_paid, tg_num, tg_rule;
	TextView tg_goodsdsc;
	TextView button1;
	HKImageView tg_image;

	/**
	 * Shown in edit3_shop only and kept within 0 to 6 by the butt5_shop and butt6_shop cases. The
	 * order request does not include it.
	 */
	int Cash_Coupon = 0;
	/**
	 * Order quantity. The minus button keeps it at least 1, and the attribute screen can replace
	 * it through result 45.
	 */
	int goods_num;

	TextView butt1_shop, edit_shop, butt2_shop;
	ImageButton tg_edit;
	View tg_address, add_info;
	TextView add_note;
	CheckBox tg_shippay;

	View fapiao;
	EditText user_message;

	TextView butt5_shop;
	TextView edit3_shop;
	TextView butt6_shop;
	String goods_price;
	String goods_id;
	String group_id;
	double price;
	String gdesc;
	/**
	 * Set only by the address picker's result 12; the submit path without a group_id sends it.
	 */
	String add_id;
	String buy_cnt;
	String goods_name;
	
	String inv_content="";
	String inv_type="";
	String inv_payee="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grouping_popup_add);

		shar = getSharedPreferences("user", MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		url = getIntent().getStringExtra("url");
		goods_id = getIntent().getStringExtra("goods_id");
		goods_name = getIntent().getStringExtra("goods_name");
		goods_price = getIntent().getStringExtra("goods_price");

		Log.i("address", getIntent().getStringExtra("address"));
		Log.i("consignee", getIntent().getStringExtra("consignee"));
		Log.i("mobile", getIntent().getStringExtra("mobile"));
		Log.i("address_id", getIntent().getStringExtra("address_id"));

		init();
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				// gdesc is filled only by result 45 from GoodsDetailActivity, so nothing is sent
				// until attributes have been chosen there.
				if (gdesc == null) {
					Toast.makeText(groupshopaddActivity.this, "请查看并选择你的商品属性",
							Toast.LENGTH_SHORT).show();
				} else {
					button1.setClickable(false); // 回复到达前不再发起 (消息 5 恢复)
					// Without a group_id extra, add_id comes from the address picker. The invoice
					// fields stay "" unless the receipt screen returned radio "1".
					if (getIntent().getStringExtra("group_id") == null){
					map.put("action", "order/groupShop");
					map.put("operation", "add_new");
					map.put("session[uid]", uid);
					map.put("session[sid]", sid);
					map.put("group_id", group_id);
					map.put("address_id", add_id);
					map.put("buy_cnt", "" + goods_num);
					map.put("gdesc", gdesc);
					
					map.put("inv_content", inv_content);
					map.put("inv_type", inv_type);
					map.put("user_message", user_message.getText().toString());
					map.put("inv_payee", inv_payee);
					getData(map);
				} else {
					map.put("action", "order/groupShop");
					map.put("operation", "add_new");
					map.put("session[uid]", uid);
					map.put("session[sid]", sid);
					map.put("group_id",
							getIntent().getStringExtra("group_id"));
					map.put("address_id",
							getIntent().getStringExtra("address_id"));
					map.put("buy_cnt", "" + goods_num);
					map.put("gdesc", gdesc);
					map.put("user_message", user_message.getText()
							.toString());
					map.put("inv_content", inv_content);
					map.put("inv_type", inv_type);
					map.put("inv_payee", inv_payee);
					getData(map);
				}
				}
			}
		});

	}

	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					response = new HttpUtils(groupshopaddActivity.this)
							.lianJie(Constant.API, map,
									groupshopaddActivity.this);
					// what would stay 0 if the action checks failed. Here they always match,
					// because the only caller passes order/groupShop and add_new.
					Message msg = new Message();
					if (map.get("action").equals("order/groupShop")) {
						if (map.get("operation").equals("add_new")) {
							msg.what = 4;
							msg.obj = response;
						}
					}
					// A null reply sends no case 4 message, but message 5 below still follows.
					if (response != null) {
						handler.sendMessage(msg);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Sent after the reply message and after exceptions alike. The main looper handles
				// messages in order, so the button is re-enabled only after case 4 has run.
				handler.sendEmptyMessage(5);
			}

		}).start();
	}

	@SuppressWarnings("deprecation")
	public void init() {

		shar = getSharedPreferences("user", MODE_PRIVATE);
		loader = new ImageDownLoader(this);

		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");

		id = getIntent().getStringExtra("goods_id");
		url = getIntent().getStringExtra("url");

		TextView view = (TextView) findViewById(R.id.title);

		ImageView backoff = (ImageView) findViewById(R.id.back);
		backoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
		tg_image = (HKImageView) findViewById(R.id.tg_image);

		tg_goodsname = (TextView) findViewById(R.id.tg_goodsname);
		tg_goodsname.setText(getIntent().getStringExtra("goods_name"));

		tg_goodsprice = (TextView) findViewById(R.id.tg_goodsprice);
		tg_goodsprice.setText("￥" + goods_price);

		tg_goodsdsc = (TextView) findViewById(R.id.tg_goodsdsc);

		tex1 = (TextView) findViewById(R.id.tex1);
		tex2 = (TextView) findViewById(R.id.tex2);
		tex3 = (TextView) findViewById(R.id.tex3);

		// goods_price must be a numeric string, otherwise parseDouble throws and the screen does
		// not finish initialising.
		price = Double.parseDouble(goods_price);
		DecimalFormat decimal = new DecimalFormat("######0.00");

		// Tier prices round up to whole units: with price 10.5 the first line shows ceil(10.185) =
		// 11.0. They are display text only, and the totals below use goods_num * price with no
		// discount.
		tex1.setText(Html.fromHtml("<font color='#f17e56'>团</font>"
				+ " 满7个单位数量￥"
				+ Math.ceil(price * 0.97)));
		tex2.setText(Html.fromHtml("<font color='#f17e56'>购</font>"
				+ " 满14个单位数量￥"
				+ Math.ceil(price * 0.95)));
		tex3.setText(Html.fromHtml("<font color='#f17e56'>价</font>"
				+ " 满21个单位数量￥"
				+ Math.ceil(price * 0.93)));

		goods_num = 1;

		butt1_shop = (TextView) findViewById(R.id.butt1_shop);
		butt1_shop.setOnClickListener(this);
		edit_shop = (TextView) findViewById(R.id.edit_shop);

		butt2_shop = (TextView) findViewById(R.id.butt2_shop);
		butt2_shop.setOnClickListener(this);
		edit_shop.setText("" + goods_num);

		tg_edit = (ImageButton) findViewById(R.id.tg_edit);
		tg_edit.setOnClickListener(this);

		// Uses the cached bitmap when present; otherwise the download listener sets it later.
		Bitmap bitmap = loader.getBitmapCache(url);

		if (bitmap != null) {
			tg_image.setImageBitmap(bitmap);
		} else {
			loader.loadImage(url,
					new ImageDownLoader.AsyncImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap) {
							tg_image.setImageBitmap(bitmap);
						}
					});
		}

		add_info = (RelativeLayout) findViewById(R.id.add_info);

		add_note = (TextView) findViewById(R.id.add_note);

		tg_consignee = (TextView) findViewById(R.id.tg_consignee);
		tg_mobile = (TextView) findViewById(R.id.tg_mobile);
		tg_defaultaddress = (TextView) findViewById(R.id.tg_defaultaddress);

		tg_address = (ImageView) findViewById(R.id.tg_goto2);
		tg_address.setOnClickListener(this);

		tg_shippay = (CheckBox) findViewById(R.id.tg_shippay);

		tg_shippay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@SuppressWarnings("unused")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							isSelect = true;
						} else {
							isSelect = false;
						}
					}
				});

		fapiao = findViewById(R.id.fapiao);
		fapiao.setOnClickListener(this);

		user_message = (EditText) findViewById(R.id.user_message);

		butt5_shop = (TextView) findViewById(R.id.butt5_shop);
		butt5_shop.setOnClickListener(this);
		edit3_shop = (TextView) findViewById(R.id.edit3_shop);
		butt6_shop = (TextView) findViewById(R.id.butt6_shop);
		butt6_shop.setOnClickListener(this);

		tg_num = (TextView) findViewById(R.id.tg_num);
		tg_paid = (TextView) findViewById(R.id.tg_paid);

		// The total is concatenated as a raw double, for example 2 * 10.5 shows 21.0, with no
		// fixed decimal places.
		tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num
				+ "</font>件商品"));
		tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥"
				+ goods_num * price + "</font>"));

		button1 = (TextView) findViewById(R.id.button1_popup);

		// With a group_id extra the address is shown at once from the intent and the address arrow
		// is made non-clickable.
		if (getIntent().getStringExtra("group_id") != null) {
			tg_consignee.setText(getIntent().getStringExtra("consignee"));
			tg_defaultaddress.setText(getIntent().getStringExtra("address"));
			tg_mobile.setText(getIntent().getStringExtra("mobile"));
			tg_address.setClickable(false);
			add_info.setVisibility(View.VISIBLE);
			add_note.setVisibility(View.GONE);
		}

	}

	@SuppressWarnings("static-access")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.butt1_shop:
			// Quantity never drops below 1 here, while the plus button below has no upper limit.
			if (goods_num > 1) {
				goods_num--;
				edit_shop.setText("" + goods_num);
				tg_num.setText(Html.fromHtml("共<font color='white'>"
						+ goods_num + "</font>件商品"));
				tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥"
						+ goods_num * price + "</font>"));
			}
			break;
		case R.id.tg_goto2:
			// Both branches use request 1024, and either picker answers with result 12 carrying
			// the address.
			if (getIntent().getStringExtra("group_id") != null) {
				Intent intent = new Intent(this, AddressActivity.class);
				intent.putExtra("tt", "dd");
				startActivityForResult(intent, 1024);

				break;
			} else {
				Intent intent = new Intent(this, TGsearchToaddActivity.class);
				intent.putExtra("id", goods_id);
				startActivityForResult(intent, 1024);

				break;
			}

		case R.id.butt2_shop:
			goods_num++;
			edit_shop.setText("" + goods_num);
			tg_num.setText(Html.fromHtml("共<font color='white'>" + goods_num
					+ "</font>件商品"));
			tg_paid.setText(Html.fromHtml("合计:<font color='white'>￥"
					+ goods_num * price + "</font>"));

			break;
		case R.id.tg_edit:
			// Opens the attribute picker with the current quantity and gdesc; it answers with
			// result 45.
			Intent intent = new Intent(this, GoodsDetailActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("MODE", "tg");
			intent.putExtra("action", "add");
			intent.putExtra("num", "" + goods_num);
			intent.putExtra("gdesc", gdesc);
			Log.i("intent", id + ";" + "tg" + "add" + goods_num + ";;" + gdesc);
			startActivityForResult(intent, 1024);
			break;

		case R.id.fapiao:
			Intent intent1 = new Intent(this, ReceiptActivity.class);
			startActivityForResult(intent1, 8888);
			break;

		case R.id.butt5_shop:
			if (Cash_Coupon > 0) {
				Cash_Coupon--;
				edit3_shop.setText("" + Cash_Coupon);
			}
			break;

		case R.id.butt6_shop:
			// The check comes before the increment, so the count can reach 6: at 5 it passes and
			// becomes 6.
			if (Cash_Coupon <= 5) {
				Cash_Coupon++;
				edit3_shop.setText("" + Cash_Coupon);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A sub-screen closed without returning data leaves every field unchanged.
		if (data != null) {

			if (requestCode == 1024) {

				if (resultCode == 12) {
					add_id = data.getStringExtra("addid");
					String add_name = data.getStringExtra("addname");
					String mobile = data.getStringExtra("mobile");
					String consignee = data.getStringExtra("consignee");

					add_note.setVisibility(View.GONE);
					add_info.setVisibility(View.VISIBLE);

					tg_consignee.setText(consignee);
					tg_defaultaddress.setText(add_name);
					tg_mobile.setText(mobile);
				} else if (resultCode == 45) {
					// Attributes, quantity and unit price are replaced together from the returned
					// strings, and goods_num and goods_price must parse or this throws.
					gdesc = data.getStringExtra("gdesc");
					goods_num = Integer
							.parseInt(data.getStringExtra("goods_num"));

					tg_goodsprice.setText(data
							.getStringExtra("goods_price"));
					price = Double.parseDouble(data
							.getStringExtra("goods_price"));
					edit_shop.setText("" + goods_num);
					tg_num.setText(Html.fromHtml("共<font color='white'>"
							+ goods_num + "</font>件商品"));
					tg_paid.setText(Html
							.fromHtml("合计:<font color='white'>￥"
									+ goods_num * price + "</font>"));
					// Semicolon-separated attributes are shown one per line: "color:red;size:L"
					// becomes two lines.
					String gds = gdesc.replaceAll(";", "\n");

					tg_goodsdsc.setText(gds);
				}
			} else if (requestCode == 8888) {
				String receipt = data.getStringExtra("radio");
				// The receipt screen must return a radio extra. Any value other than "1" returns
				// without clearing invoice fields set by an earlier "1".
				if (receipt.equals("1")) {
					inv_content = data.getStringExtra("inv_content");
					inv_type = data.getStringExtra("inv_type");
					inv_payee = data.getStringExtra("inv_payee");
				} else {
					return;
				}
			}
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 4:
				try {
					// succeed 1 opens payment. Any other value toasts status.error_desc and keeps
					// the form open, and a JSON error is only logged.
					if (new JSONObject(response).getJSONObject("status")
							.getInt("succeed") == 1) {
						JSONObject json = new JSONObject(response)
								.getJSONObject("data");
						OrderList list = new OrderList();
						// fastjson maps data.goods_list onto OrderList, and only its order_id is
						// passed on.
						list = JSON.parseObject(json.getString("goods_list"),
								OrderList.class);

						Intent intent = new Intent(groupshopaddActivity.this,
								PayMethodActivity.class);
						intent.putExtra("gou", "tg");
						// The amount passed on is the local goods_num * price at the time the
						// reply arrives, with two decimals.
						intent.putExtra("order_amount", String.format(Locale.US, "%.2f", goods_num * price));
						// With 3 units at 19.9 the amount above is "59.70".
						intent.putExtra("order_id", list.getOrder_id());
						startActivity(intent);
						finish();

					}

					else {
						String ep = new JSONObject(response).getJSONObject(
								"status").getString("error_desc");
						Toast.makeText(groupshopaddActivity.this, ep,
								Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 5:
				// Runs after every request, successful or not, undoing the setClickable(false) in
				// the submit listener.
				button1.setClickable(true);
				break;
			}
			super.handleMessage(msg);
		};

	};

}
