/*
 * Shows the detail screen of one group-buy order whose id arrives as the "order_id" intent extra.
 * onCreate reads the session from the "user" preferences, binds the views and calls getData, which
 * sends the "order/groupDetail" request on a background thread and copies the first goods entry
 * and the order info into the goodlist and orderinfo maps. On a successful reply it sends message
 * 1 to handler, which runs DataToView on the main thread, so the views are filled only after both
 * maps exist. DataToView works out the discount tiers, the countdown and the open, success or
 * failure picture from those maps.
 */
package com.evretix.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretix.View.HKImageView;
import com.evretix.View.TimeTextView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupOrderActivity extends BaseActivity {
	TextView member_address,tg_goodsname,tg_goodsprice,tg_number,tg_member,
	tg_leader,tg_sharetime,order_sure,tg_discount,tg_allnumber,tex1,tex2,tex3;
	HKImageView tg_image;
	ImageView tg_img;
	TimeTextView timetextview;
	ImageDownLoader imageloader;
	/**
	 * back holds the raw reply body; sid and uid are the session values read in init and sent with
	 * every request.
	 */
	String sid, uid, order_id, back;
	/**
	 * Filled by the worker thread in getData and read by DataToView; both stay null until a
	 * successful reply, so DataToView must only run after message 1.
	 */
	HashMap<String, String> orderinfo, goodlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouporder);
		initTitleBar(R.drawable.back, "团购详情", 0, R.drawable.sousuot);
		init();
	}

	private void init() {
		SharedPreferences shar = getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		imageloader = new ImageDownLoader(this);
		tg_goodsname = (TextView) findViewById(R.id.tg_goodsname);
		tg_goodsprice = (TextView) findViewById(R.id.tg_goodsprice);
		tex1 = (TextView) findViewById(R.id.tex1);
		tex2 = (TextView) findViewById(R.id.tex2);
		tex3 = (TextView) findViewById(R.id.tex3);
		tg_number = (TextView) findViewById(R.id.tg_number);
		tg_member = (TextView) findViewById(R.id.tg_member);
		member_address = (TextView) findViewById(R.id.member_address);
		tg_leader = (TextView) findViewById(R.id.tg_leader);
		tg_sharetime = (TextView) findViewById(R.id.tg_sharetime);
		order_sure = (TextView) findViewById(R.id.order_sure);
		tg_discount = (TextView) findViewById(R.id.tg_discount);
		tg_allnumber = (TextView) findViewById(R.id.tg_allnumber);
		tg_image = (HKImageView) findViewById(R.id.tg_image);
		tg_img = (ImageView) findViewById(R.id.tg_img);
		timetextview=(TimeTextView) findViewById(R.id.timetextview);

		ib_Left = (ImageButton) findViewById(R.id.tv_Left);
		ib_Left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The confirm button only closes the screen; it submits nothing.
		order_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// order_id is taken from the intent extra and sent unchanged, together with the session
		// values as session[sid] and session[uid].
		order_id = getIntent().getStringExtra("order_id");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "order/groupDetail");
		map.put("order_id", order_id);
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		getData(map);
		Log.i("map", map.toString());
	}

	/**
	 * Runs the request on a new thread because lianJie waits on the network. Only a status.succeed
	 * of 1 fills the maps and triggers the view update. Any other value, a missing key
	 * (JSONException) or a network error is only printed, so the screen keeps its layout defaults.
	 */
	private void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			public void run() {
				try {
					back = new HttpUtils(GroupOrderActivity.this).lianJie(Constant.API, map, GroupOrderActivity.this);
					try {
						int succeed = new JSONObject(back).getJSONObject("status").getInt("succeed");
						if (succeed == 1) {
							JSONObject data = new JSONObject(back).getJSONObject("data");
							goodlist = new HashMap<String, String>();
							// Only element 0 of data.goodlist is read, so an order with several
							// goods shows the first one.
							goodlist.put("rec_id", data.getJSONArray("goodlist").getJSONObject(0).getString("rec_id"));
							goodlist.put("goods_id",data.getJSONArray("goodlist").getJSONObject(0).getString("goods_id"));
							goodlist.put("goods_name",data.getJSONArray("goodlist").getJSONObject(0).getString("goods_name"));
							goodlist.put("goods_price",data.getJSONArray("goodlist").getJSONObject(0).getString("goods_price"));
							goodlist.put("brand_name",data.getJSONArray("goodlist").getJSONObject(0).getString("brand_name"));
							goodlist.put("goods_img",data.getJSONArray("goodlist").getJSONObject(0).getString("goods_img"));
							goodlist.put("goods_number",data.getJSONArray("goodlist").getJSONObject(0).getString("goods_number"));
							orderinfo = new HashMap<String, String>();
							orderinfo.put("order_id", data.getJSONObject("orderinfo").getString("order_id"));
							orderinfo.put("order_sn", data.getJSONObject("orderinfo").getString("order_sn"));
							orderinfo.put("pay_time", data.getJSONObject("orderinfo").getString("pay_time"));
							orderinfo.put("order_status", data.getJSONObject("orderinfo").getString("order_status"));
							orderinfo.put("start_time", data.getJSONObject("orderinfo").getString("start_time"));
							orderinfo.put("end_time", data.getJSONObject("orderinfo").getString("end_time"));
							orderinfo.put("goods_buy_cnt",data.getJSONObject("orderinfo").getString("goods_buy_cnt"));
							orderinfo.put("start_user", data.getJSONObject("orderinfo").getString("start_user"));
							orderinfo.put("add_user", data.getJSONObject("orderinfo").getString("add_user"));
							orderinfo.put("address", data.getJSONObject("orderinfo").getString("address"));
							orderinfo.put("is_start", data.getJSONObject("orderinfo").getString("is_start"));
							// Sent only after both maps are complete, so DataToView never sees a
							// half-filled order.
							handler.sendEmptyMessage(1);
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
	 * Must run on the main thread because it changes views; handler is the only caller here.
	 */
	protected void DataToView() {
		Log.i("setting", "setting");
		long recLen=0;
		tg_goodsname.setText(goodlist.get("goods_name"));
		tg_goodsprice.setText("原价:" + goodlist.get("goods_price") + "   X 1");
		double price = Double.parseDouble(goodlist.get("goods_price"));
		DecimalFormat df = new DecimalFormat("######0.00");
		// Tier prices are the original price times 0.97, 0.95 and 0.93, printed with two decimals
		// by the pattern above. For example, a goods_price of 100 gives 97.00, 95.00 and 93.00 for
		// 7, 14 and 21 pieces.
		tex1.setText("团 97折:￥" + df.format(price * 0.97) + " 满7件");
		tex2.setText("购 95折:￥" + df.format(price * 0.95) + " 满14件");
		tex3.setText("价 93折:￥" + df.format(price * 0.93) + " 满21件");
		member_address.setText("发起团购地址" + orderinfo.get("address"));
		tg_leader.setText("团长:" + orderinfo.get("start_user"));
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String statr_time = orderinfo.get("start_time");
		String end_time = orderinfo.get("end_time");
		
		try {
			// start_time and end_time are Unix seconds; multiplying by 1000L turns them into long
			// milliseconds before Date uses them. recLen becomes end minus now in milliseconds: an
			// end 90 seconds ahead gives 90000. If either time is not a number, recLen stays 0.
			sdf.parse(sdf.format(new Date(Integer.parseInt(statr_time) * 1000L)));
			Date d2 = sdf.parse(sdf.format(new Date(Integer.parseInt(end_time) * 1000L)));
			Date d3 = new Date(System.currentTimeMillis());
			recLen=d2.getTime()-d3.getTime();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The countdown starts only once; if it is already running, a later update leaves it
		// alone. A remaining time of zero or less shows 0 instead of starting it.
		if(!timetextview.isRun()) {
			if(recLen>0) {
				timetextview.setTimes(recLen);
				timetextview.start();
			}else {
				timetextview.setTimes(0);
			}
		}
		
		tg_sharetime.setText(sdf.format(new Date(Integer.parseInt(statr_time) * 1000L)));
		setImageView(tg_image, goodlist.get("goods_img"));
		// goods_buy_cnt is the number of pieces the whole group bought, and it picks the tier.
		// Under 7 gets no discount, 7 to 13 gets 97折, 14 to 20 gets 95折, and 21 or more gets 93折.
		// For example, 15 pieces shows 95折.
		int tg_numbe = Integer.parseInt(orderinfo.get("goods_buy_cnt"));
		// is_start "2" is the member view and "1" the leader view; any other value fills neither
		// the member line nor the discount.
		if (orderinfo.get("is_start").equals("2")) {
			Log.i("团员", "的团");
			tg_allnumber.setText("共" + tg_numbe + "件商品");
			// While time remains, the picture marks the group as still open. After the end it
			// shows success when at least 7 pieces were bought and failure otherwise.
			if(recLen > 0) {
				tg_img.setBackgroundResource(R.drawable.tg_adddone);
				tg_member.setText("团员:" + orderinfo.get("add_user"));
				if (tg_numbe < 7) {
					tg_number.setText("各位团员!限定时间内您的队伍购买力 " + tg_numbe + "件,继续努力");
					tg_discount.setText("折扣 : 无折扣");
				} else {
					tg_number.setText("各位团员!限定时间内您的队伍购买力 " + tg_numbe + "件,欢呼雀跃吧!");
					if (tg_numbe >= 7 && tg_numbe < 14) {
						tg_discount.setText("折扣 : 97折");
					} else if (tg_numbe >= 14 && tg_numbe < 21) {
						tg_discount.setText("折扣 : 95折");
					} else if (tg_numbe >= 21) {
						tg_discount.setText("折扣 : 93折");
					}
				}
			}else if(recLen <0) {
				tg_member.setText("团员:" + orderinfo.get("add_user"));
				if (tg_numbe < 7) {
					tg_number.setText("各位团员!限定时间内您的队伍购买力 " + tg_numbe + "件,继续努力");
					tg_discount.setText("折扣 : 无折扣");
					tg_img.setBackgroundResource(R.drawable.tg_faildone);
				}else {
					tg_img.setBackgroundResource(R.drawable.tg_gooddone);
					tg_number.setText("各位团员!限定时间内您的队伍购买力 " + tg_numbe + "件,欢呼雀跃吧!");
					if (tg_numbe >= 7 && tg_numbe < 14) {
						tg_discount.setText("折扣 : 97折");
					} else if (tg_numbe >= 14 && tg_numbe < 21) {
						tg_discount.setText("折扣 : 95折");
					} else if (tg_numbe >= 21) {
						tg_discount.setText("折扣 : 93折");
					}
				}
			}
		} else if (orderinfo.get("is_start").equals("1")) {
			Log.i("团长", "的团");
			tg_member.setText("团长:" + orderinfo.get("start_user"));
			// The leader branch mirrors the member one, but its else also covers a recLen of
			// exactly 0. A failed time parse therefore lands here with the end-of-group pictures.
			if(recLen > 0) {
				tg_img.setBackgroundResource(R.drawable.tg_sharedone);
				if (tg_numbe < 7) {
					tg_number.setText("团长大人!限定时间内您的队伍购买力 " + tg_numbe + "件,继续努力");
					tg_discount.setText("折扣 : 无折扣");
				} else {
					tg_number.setText("团长大人!限定时间内您的队伍购买力 " + tg_numbe + "件,欢呼雀跃吧!");
					if (tg_numbe >= 7 && tg_numbe < 14) {
						tg_discount.setText("折扣 : 97折");
					} else if (tg_numbe >= 14 && tg_numbe < 21) {
						tg_discount.setText("折扣 : 95折");
					} else if (tg_numbe >= 21) {
						tg_discount.setText("折扣 : 93折");
					}
				}
			}else {
				if (tg_numbe < 7) {
					tg_number.setText("团长大人!限定时间内您的队伍购买力 " + tg_numbe + "件,继续努力");
					tg_discount.setText("折扣 : 无折扣");
					tg_img.setBackgroundResource(R.drawable.tg_faildone);
				}else {
					tg_img.setBackgroundResource(R.drawable.tg_gooddone);
					tg_number.setText("团长大人!限定时间内您的队伍购买力 " + tg_numbe + "件,欢呼雀跃吧!");
					if (tg_numbe >= 7 && tg_numbe < 14) {
						tg_discount.setText("折扣 : 97折");
					} else if (tg_numbe >= 14 && tg_numbe < 21) {
						tg_discount.setText("折扣 : 95折");
					} else if (tg_numbe >= 21) {
						tg_discount.setText("折扣 : 93折");
					}
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there;
	 * message 1 is the only one handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DataToView();
				break;
			}
		}
	};

	/**
	 * Uses the downloader's cached bitmap when it has one. Otherwise it loads the image
	 * asynchronously and sets it in the callback, so the picture can appear after the rest of the
	 * screen.
	 */
	private void setImageView(final ImageView imageView, final String url) {
		Bitmap bitmap = imageloader.getBitmapCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageloader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
				public void onImageLoader(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
