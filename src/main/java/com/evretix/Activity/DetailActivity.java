/*
 * Shows one product fetched by id from the intent and offers the actions on it: collecting it,
 * adding it to the cart, buying it now, scheduled ordering, group buying, custom making, its QR
 * code and its long description. getData sends each request on a worker thread and reports to
 * handler with what 1 for product info, 2 for collect and 3 for add to cart. Only a successful
 * product load reaches show(), which fills the views, attaches the click listeners and writes a
 * browsing-history row once the image arrives. Adding to the cart takes two steps:
 * GoodsDetailActivity picks attributes and quantity, and onActivityResult then posts them.
 */
package com.evretix.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Vip.MakerOrderActivity;
import com.evretix.db.DatabaseHelper;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 商品详情: 名称, 价格, 图片 (打开即记入浏览记录); 收藏, 加入购物车, 立即购买, 定期订购, 团购, 定制, 二维码, 图文详情
 */
public class DetailActivity extends BaseActivity {
	/**
	 * Request code used when opening the attribute picker for the cart; onActivityResult matches
	 * on it.
	 */
	private static final int REQ_CART = 1;
	/**
	 * sid and uid come from the "user" preferences and default to an empty string when the user is
	 * not logged in; id is the goods id from the launching intent.
	 */
	String id, sid, uid;
	/**
	 * Written by the worker thread in getData for a successful what 1 reply, then read by show()
	 * and onClick; they stay null until that reply arrives.
	 */
	String name, price, url, desc;
	TextView goodsname, normal_price;
	ImageView goods_image, collect;
	ImageDownLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_fragment);
		initTitleBar(R.drawable.back, "商品详情");
		SharedPreferences shar = getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		id = getIntent().getStringExtra("id");
		loader = new ImageDownLoader(this);
		goodsname = findView(R.id.goodsname);
		normal_price = findView(R.id.normal_price);
		goods_image = findView(R.id.imageView2);
		collect = findView(R.id.collect);
		// 定期订购只对"定期"分类的商品, 定制只对可定制的商品
		if ("dg".equals(getIntent().getStringExtra("dg")))
			findViewById(R.id.dg_btn).setVisibility(View.VISIBLE);
		// Calling equals on the constant keeps a missing extra (null) from throwing, so only the
		// exact string "1" shows the custom-order block.
		if ("1".equals(getIntent().getStringExtra("is_custom")))
			findViewById(R.id.vip_view).setVisibility(View.VISIBLE);
		// 没有 id 或 id 不对时服务器回"商品不存在", 按钮都不接点击
		HashMap<String, String> map = new HashMap<String, String>();
		// A null id is sent as an empty string, so the map never holds null.
		map.put("goods_id", id == null ? "" : id);
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		map.put("action", "goodsInfo/goodsAttribute");
		getData(map, 1);
	}

	/** what: 1 商品信息, 2 收藏, 3 加入购物车; arg1 为 succeed, obj 为 error_desc */
	private void getData(final HashMap<String, String> map, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = what;
				// The failure text is set before the request, so any exception thrown before
				// error_desc is read leaves this message with arg1 still 0, and handler shows it.
				msg.obj = "网络连接失败";
				try {
					String back = new HttpUtils(DetailActivity.this).lianJie(Constant.API, map, DetailActivity.this);
					JSONObject status = new JSONObject(back).getJSONObject("status");
					msg.obj = status.optString("error_desc");
					// Goods fields are parsed only for the product request, and only when the
					// server reports success.
					if (what == 1 && status.getInt("succeed") == 1) {
						JSONObject g = new JSONObject(back).getJSONArray("data").getJSONObject(0);
						name = g.getString("goods_name");
						price = g.getString("shop_price");
						url = g.getString("goods_img");
						// A missing goods_desc becomes null rather than an empty string, which
						// keeps the "more description" entry hidden in show().
						desc = g.optString("goods_desc", null);
					}
					// arg1 is set last, so if parsing the goods data throws (for example an empty
					// data array), arg1 stays 0 and the toast shows the server's error_desc even
					// though succeed was 1.
					msg.arg1 = status.getInt("succeed");
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply that is not a success becomes a toast of msg.obj, whatever its what
			// code.
			if (msg.arg1 != 1) {
				Toast.makeText(DetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				return;
			}
			switch (msg.what) {
			case 1:
				show();
				break;
			case 2:
				// Switches the collect icon to its filled state; nothing switches it back on this
				// screen.
				collect.setBackgroundResource(R.drawable.shoucang_cheng);
				Toast.makeText(DetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(DetailActivity.this, "已加入购物车", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** 显示商品, 此后按钮才接点击; 图片到了就记入浏览记录 */
	private void show() {
		goodsname.setText(name);
		normal_price.setText("￥" + price);
		if (desc != null)
			findViewById(R.id.product_moredescription).setVisibility(View.VISIBLE);
		// Listeners are attached here and nowhere else, so none of these buttons respond until the
		// product has loaded. Hidden buttons such as dg_btn still get a listener but cannot be
		// tapped while they are gone.
		int[] buttons = { R.id.collect, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.dg_btn,
				R.id.addto_groupshop, R.id.vip_maker, R.id.product_moredescription };
		for (int b : buttons)
			findViewById(b).setOnClickListener(this);
		// The listener runs once per load; a null bitmap still writes a history row, with an empty
		// image byte array.
		loader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (bitmap != null) {
					goods_image.setImageBitmap(bitmap);
					// Stores the thumbnail as JPEG at quality 80 so it can be written to the
					// database as bytes.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				}
				// Opens the local EvreTix.db, schema version 1, which holds the browsing history.
				DatabaseHelper datab = new DatabaseHelper(DetailActivity.this, "EvreTix.db", null, 1);
				// 先删掉该商品的旧记录, 最近看的排在最后
				datab.query(id);
				datab.insert(id, name, price, out.toByteArray());
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			return;
		case R.id.collect:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("operation", "add");
			map.put("action", "user/collect");
			map.put("goods_id", id);
			map.put("session[sid]", sid);
			map.put("session[uid]", uid);
			getData(map, 2);
			return;
		case R.id.imageView4: // 加入购物车: 先选属性和数量, 结果 12 带回
			intent = new Intent(this, GoodsDetailActivity.class);
			intent.putExtra("MODE", "SKU");
			intent.putExtra("litcass", "gwc");
			intent.putExtra("id", id);
			// The quantity and attributes come back with result code 12 and are handled in
			// onActivityResult, not here.
			startActivityForResult(intent, REQ_CART);
			return;
		case R.id.imageView5: // 立即购买
			intent = new Intent(this, GoodsDetailActivity.class);
			intent.putExtra("MODE", "SKU");
			intent.putExtra("litcass", "qk");
			intent.putExtra("id", id);
			// Cases that break fall through to the single startActivity at the end; cases that
			// return start nothing there.
			break;
		case R.id.dg_btn: // 定期订购
			intent = new Intent(this, GoodsDetailActivity.class);
			intent.putExtra("MODE", "DG");
			intent.putExtra("id", id);
			break;
		case R.id.addto_groupshop:
			// 从附近团购来的 (有 group_id) 直接参团, 地址等一并转交; 否则先看该商品的团购
			intent = new Intent(this, getIntent().getStringExtra("group_id") != null ? groupshopaddActivity.class
					: TGsearchToaddActivity.class);
			// All of the incoming intent's extras are copied first, then the goods keys below
			// overwrite any of the same name.
			intent.putExtras(getIntent());
			intent.putExtra("goods_id", id);
			intent.putExtra("url", url);
			intent.putExtra("goods_name", name);
			intent.putExtra("goods_price", price);
			break;
		case R.id.vip_maker:
			intent = new Intent(this, MakerOrderActivity.class);
			intent.putExtra("action", "goods");
			intent.putExtra("goods_id", id);
			intent.putExtra("goods_name", name);
			intent.putExtra("goods_price", price);
			intent.putExtra("url", url);
			break;
		case R.id.imageView3:
			intent = new Intent(this, QrCodeActivity.class);
			intent.putExtra("id", id);
			break;
		case R.id.product_moredescription:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("commodity_details", desc);
			intent.putExtra("commodity_titl", name);
			break;
		// Any other view id does nothing.
		default:
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result of 12 with data counts as a confirmed pick; gdesc and number are forwarded
		// exactly as the picker returned them.
		if (requestCode == REQ_CART && resultCode == 12 && data != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("action", "cart");
			map.put("operation", "add");
			map.put("goods_id", id);
			map.put("gdesc", data.getStringExtra("gdesc"));
			map.put("number", data.getStringExtra("number"));
			map.put("session[sid]", sid);
			map.put("session[uid]", uid);
			getData(map, 3);
		}
	}
}
