/*
 * Confirms an order before payment in one of four modes taken from the intent: an existing order
 * (order_id), a scheduled order (gou=DG), a cart checkout (rec_id) or an immediate purchase (id).
 * onCreate picks the mode and loads the matching data through getData, and handler passes a what 1
 * reply to showGoods, which builds the list and the total. submit either goes straight to payment
 * for an existing order, or checks the address and mode fields and posts order/addOrder. That
 * reply comes back as what 2 and leads to PayMethodActivity. The address is chosen through
 * AddressActivity, and its result fills add_id.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Adapter.OrderPaymentAdapter;
import com.evretix.alipay.PayMethodActivity;
import com.evretix.common.Goods_ListItem;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单: 已有订单 (order_id), 定期订购 (gou=DG), 购物车结算 (rec_id) 或立即购买 (id)
 */
public class OrderPayment extends BaseActivity {
	SharedPreferences shar;
	/**
	 * add_id stays null until an address is picked in onActivityResult, and submit refuses to
	 * create an order without it; order_amount is set only in existing-order mode.
	 */
	String sid, uid, gou, order_id, rec_id, id, add_id, order_amount;
	ListView order_list;
	TextView add_note, tg_consignee, tg_mobile, tg_defaultaddress, tg_num, tg_paid;
	View add_info, tg_address;
	/**
	 * Rows shown in the list; add() appends to it and showGoods totals it.
	 */
	List<Goods_ListItem> list = new ArrayList<Goods_ListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderpayment);
		initTitleBar(R.drawable.back, "确认订单");
		shar = getSharedPreferences("user", MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		gou = getIntent().getStringExtra("gou");
		order_id = getIntent().getStringExtra("order_id");
		rec_id = getIntent().getStringExtra("rec_id");
		// Scheduled orders carry the goods under "goods_id" and immediate purchases under "id".
		id = getIntent().getStringExtra("DG".equals(gou) ? "goods_id" : "id");
		order_list = (ListView) findViewById(R.id.order_list);
		add_info = findViewById(R.id.add_info);
		add_note = (TextView) findViewById(R.id.add_note);
		tg_consignee = (TextView) findViewById(R.id.tg_consignee);
		tg_mobile = (TextView) findViewById(R.id.tg_mobile);
		tg_defaultaddress = (TextView) findViewById(R.id.tg_defaultaddress);
		tg_num = (TextView) findViewById(R.id.tg_num);
		tg_paid = (TextView) findViewById(R.id.tg_paid);
		tg_address = findViewById(R.id.tg_address);
		tg_address.setOnClickListener(this);
		findViewById(R.id.button1_popup).setOnClickListener(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		// Modes are tried in this order. && binds tighter than ||, so with both rec_id and id
		// present (and gou not DG) the cart branch wins. With neither present the screen closes.
		if (order_id != null) {
			// 已有订单, 收货地址已定
			tg_address.setVisibility(View.GONE);
			map.put("action", "order/orderDetail");
			map.put("order_id", order_id);
		} else if ("DG".equals(gou) || rec_id == null && id != null) {
			map.put("action", "goodsInfo/goodsAttribute");
			map.put("goods_id", id);
		} else if (rec_id != null) {
			map.put("action", "cart");
			map.put("operation", "list");
		} else {
			Toast.makeText(this, "没有要结算的商品", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		getData(map);
	}

	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = new HttpUtils(OrderPayment.this).lianJie(Constant.API, map, OrderPayment.this);
					if (response != null)
						handler.obtainMessage(map.get("action").equals("order/addOrder") ? 2 : 1, response).sendToTarget();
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
				JSONObject json = new JSONObject((String) msg.obj);
				if (json.getJSONObject("status").getInt("succeed") != 1) {
					Toast.makeText(OrderPayment.this, json.getJSONObject("status").getString("error_desc"), Toast.LENGTH_SHORT).show();
					return;
				}
				switch (msg.what) {
				case 1:
					showGoods(json);
					break;
				case 2:
					// The new order's id and amount are read from data.goods_list, and payment is
					// started with gou "ol".
					JSONObject order = json.getJSONObject("data").getJSONObject("goods_list");
					toPay(order.getString("order_id"), order.getString("order_amount"), "ol");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/** 商品列表和合计 */
	void showGoods(JSONObject json) throws JSONException {
		Intent in = getIntent();
		// The three branches mirror onCreate. Here order_id is null and the mode is not DG, so a
		// null rec_id means onCreate chose the id branch.
		if (order_id != null) {
			JSONObject data = json.getJSONObject("data");
			order_amount = data.getJSONObject("orderinfo").getString("order_amount");
			JSONArray ar = data.getJSONArray("goodlist");
			for (int i = 0; i < ar.length(); i++) {
				JSONObject g = ar.getJSONObject(i);
				add(g.getString("goods_name"), g.getString("goods_price"), g.getString("goods_number"), g.optString("goods_attr"), g.getString("goods_img"));
			}
		} else if ("DG".equals(gou) || rec_id == null) {
			JSONObject g = json.getJSONArray("data").getJSONObject(0);
			String every = in.getStringExtra("every_cnt"), dly = in.getStringExtra("dly_cnt");
			// For a scheduled order the count is per-delivery times deliveries: every_cnt "2" and
			// dly_cnt "5" give "10". A missing or non-numeric value counts as 0.
			String num = "DG".equals(gou) ? num(every) * num(dly) + "" : in.getStringExtra("goods_num");
			add(g.getString("goods_name"), g.getString("shop_price"), num, in.getStringExtra("gdesc"), g.getString("goods_img"));
		} else {
			// rec_id is a comma-separated list, and only cart rows whose rec_id is in it are
			// shown. For example "3,7" keeps rows 3 and 7 and skips any others in the cart.
			List<String> recs = Arrays.asList(rec_id.split(","));
			JSONArray groups = json.getJSONObject("data").getJSONArray("goods_list");
			for (int i = 0; i < groups.length(); i++) {
				JSONArray rows = groups.getJSONObject(i).getJSONArray("productlist");
				for (int j = 0; j < rows.length(); j++) {
					JSONObject g = rows.getJSONObject(j);
					if (recs.contains(g.getString("rec_id")))
						add(g.getString("goods_name"), g.getString("goods_price"), g.getString("buycnt"), g.getString("goods_attr_desc"), g.getString("goods_img"));
				}
			}
		}
		order_list.setAdapter(new OrderPaymentAdapter(this, list));
		double sum = 0;
		int n = 0;
		for (Goods_ListItem item : list) {
			// Sum of price times quantity: 12.5 × 2 plus 3 × 1 gives 28, shown as "28.00". The
			// item count adds the same quantities, giving 3.
			sum += Double.parseDouble(item.getGoods_price()) * num(item.getGoods_number());
			n += num(item.getGoods_number());
		}
		tg_num.setText("共" + n + "件商品");
		// Scheduled orders replace the item count with the delivery plan; a missing first delivery
		// date is shown as "未选".
		if ("DG".equals(gou))
			tg_num.setText("每次" + in.getStringExtra("every_cnt") + "件,共" + in.getStringExtra("dly_cnt") + "次,每"
					+ in.getStringExtra("dly_time") + "天,首次" + (in.getStringExtra("fst_dly_time") == null ? "未选" : in.getStringExtra("fst_dly_time")));
		// An existing order shows the server's order_amount instead of the locally computed sum.
		tg_paid.setText("合计:￥" + (order_id != null ? order_amount : new DecimalFormat("######0.00").format(sum)));
	}

	void add(String name, String price, String number, String gdesc, String thumb) {
		Goods_ListItem item = new Goods_ListItem();
		item.setGoods_name(name);
		item.setGoods_price(price);
		item.setGoods_number(number);
		item.setGdesc(gdesc);
		item.setGoods_thumb(thumb);
		list.add(item);
	}

	/** 件数; 空或不是数字时为 0 */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	void toPay(String order_id, String order_amount, String gou) {
		Intent intent = new Intent(this, PayMethodActivity.class);
		intent.putExtra("order_id", order_id);
		intent.putExtra("order_amount", order_amount);
		intent.putExtra("gou", gou);
		startActivity(intent);
		// Closes this screen, so going back from payment does not return to the confirmation.
		finish();
	}

	/** 提交订单 */
	void submit() {
		Intent in = getIntent();
		// An existing order already has its address, so it goes to payment with no address check
		// and no new request.
		if (order_id != null) {
			toPay(order_id, order_amount, gou);
			return;
		}
		if (add_id == null) {
			Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "order/addOrder");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		map.put("address_id", add_id);
		// gou is sent as it was received, so outside scheduled mode it may be null.
		map.put("gou", gou);
		if ("DG".equals(gou)) {
			// Both counts must be at least 1 after parsing, so an empty or non-numeric entry is
			// rejected here.
			if (num(in.getStringExtra("every_cnt")) < 1 || num(in.getStringExtra("dly_cnt")) < 1) {
				Toast.makeText(this, "请填写每次配送件数和配送次数", Toast.LENGTH_SHORT).show();
				return;
			}
			if (in.getStringExtra("fst_dly_time") == null) {
				Toast.makeText(this, "请选择首次配送日期", Toast.LENGTH_SHORT).show();
				return;
			}
			// Copies the scheduled-order extras under the same keys the server expects.
			for (String k : new String[] { "goods_id", "gdesc", "every_cnt", "dly_cnt", "fst_dly_time", "dly_time" })
				map.put(k, in.getStringExtra(k));
		} else if (rec_id != null) {
			map.put("rec_id", rec_id);
			map.put("select_goodsid", in.getStringExtra("select_goodsid"));
		} else {
			map.put("goods_id", id);
			map.put("gdesc", in.getStringExtra("gdesc"));
			map.put("goods_num", in.getStringExtra("goods_num"));
		}
		getData(map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddressActivity (tt=dd) 选中的地址
		if (requestCode == 1024 && resultCode == 12 && data != null) {
			// Keeps the chosen address id for submit and swaps the "add address" hint for the
			// address details.
			add_id = data.getStringExtra("addid");
			tg_consignee.setText(data.getStringExtra("consignee"));
			tg_mobile.setText(data.getStringExtra("mobile"));
			tg_defaultaddress.setText(data.getStringExtra("addname"));
			add_note.setVisibility(View.GONE);
			add_info.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;
		case R.id.tg_address:
			Intent intent = new Intent(this, AddressActivity.class);
			intent.putExtra("tt", "dd");
			// 1024 is the request code that onActivityResult checks.
			startActivityForResult(intent, 1024);
			break;
		case R.id.button1_popup:
			submit();
			break;
		default:
			break;
		}
	}
}
