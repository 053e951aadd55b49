/*
 * Shows one product's options on a worker-thread fetch, then renders them after a handler message.
 * onCreate picks the layout and setup from the MODE extra. DG gets a start date, count, times and
 * period fields. SKU, gwc and tg get a quantity stepper. The fetch fills price, stock, name, image
 * URL and lists. Message 1 then builds one row of option buttons per attribute, and the chosen
 * values go into default1. The confirm button joins the choices into gdesc as "name:value;" and,
 * per mode, opens the payment screen, returns a result code or posts a cart update.
 */
package com.evretix.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ImageDownLoader;
import com.evretix.util.ImageDownLoader.AsyncImageLoaderListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品单个详细
 */
public class GoodsDetailActivity extends Activity {
	private ImageView goods_image, goods_delete;
	private TextView goods_sure;
	private TextView goods_name, goods_price, goods_number;
	/**
	 * Quantity shown in edit_shop; starts at 1 or at the "num" extra, and the stepper buttons keep
	 * it between 1 and max.
	 */
	int number1 = 1;
	String default2 = "";
	LinearLayout goods_view;
	private TextView goods_note;
	/**
	 * Chosen value per attribute, index-aligned with lists and views; null means not chosen yet.
	 * getView recreates it with every slot null.
	 */
	private String[] default1;
	/**
	 * views[j][i] is the i-th option button of attribute j, in the order of that attribute's
	 * comma-separated values.
	 */
	private TextView[][] views;
	private TextView butt1_shop, butt2_shop;
	/**
	 * Attributes from the fetch, one map per data entry after the first, with keys name, info
	 * (comma-separated values) and priceinfo (comma-separated prices); stays null until a fetch
	 * succeeds.
	 */
	ArrayList<HashMap<String, String>> lists;
	/**
	 * price is the shop price string and number the stock string; sid and uid come from the "user"
	 * preferences and go with every request.
	 */
	String price, number, name, url, sid, uid, Mode;
	double price2;
	private int mYear, mMonth, mDay;
	/**
	 * getprice is price parsed to a double; price2 is set from it when a choice is highlighted and
	 * is sent as goods_price in tg mode.
	 */
	double getprice;
	ImageDownLoader loader;
	private EditText edit_shop;
	/**
	 * Stock parsed from number in the handler; it is 0 until then, so the plus button refuses
	 * every step before the data arrives.
	 */
	int max;
	String gdesc = "";
	/**
	 * Raw response of the last request, written on the worker thread.
	 */
	String back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE must be non-null: a switch on a null String throws NullPointerException.
		Mode = getIntent().getStringExtra("MODE");
		loader = new ImageDownLoader(GoodsDetailActivity.this);
		shar = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		// DG uses its own layout and initDG; SKU, gwc and tg share goods_detail and initSKU and
		// differ only in what the confirm button does. Each init method binds goods_delete and
		// goods_sure, which the listeners below need.
		switch (Mode) {
		case "DG":
			setContentView(R.layout.dg_detail);
			initDG();
			break;
		case "SKU":
			setContentView(R.layout.goods_detail);
			initSKU();
			break;
		case "gwc":
			setContentView(R.layout.goods_detail);
			initSKU();
			Log.i("Mode", "gwc");
			break;
		case "tg":
			setContentView(R.layout.goods_detail);
			initSKU();
			break;
		default:
			break;
		}
		// Closing this way sets no result, so a caller waiting for one receives the default
		// canceled code.
		goods_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		goods_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on each press; attributes color and size with red and L chosen give
				// "color:red;size:L;". An unchosen slot would print as "null", and each branch
				// below checks istrue before sending gdesc.
				gdesc = "";
				if (lists != null) {
					for (int i = 0; i < lists.size(); i++) {
						gdesc += lists.get(i).get("name") + ":" + default1[i] + ";";
					}
				}
				Log.i("gdesc", gdesc);
				if (Mode.equals("DG")) {
					if (!istrue()) // 属性未选全: istrue 在 goods_note 里提示
						return;
					// fst_dly_time is nyr, the yyyyMMdd date from the picker; it is null if no
					// date was picked.
					Intent i = new Intent(GoodsDetailActivity.this, OrderPayment.class);
					i.putExtra("gou", "DG");
					i.putExtra("every_cnt", goods_every_num.getText().toString());
					i.putExtra("dly_cnt", goods_times.getText().toString());
					i.putExtra("fst_dly_time", nyr);
					i.putExtra("dly_time", goods_period.getText().toString());
					i.putExtra("goods_id", getIntent().getStringExtra("id"));
					i.putExtra("gdesc", gdesc);
					i.putExtra("goods_name", name);
					startActivity(i);
					finish();
				} else if (Mode.equals("SKU")) {
					if (istrue()) {
						// The "litcass" extra must be present in SKU mode or equals throws. qk
						// goes straight to payment, gwc returns code 12 and tg returns code 56,
						// each with gdesc, quantity and name; any other value leaves the screen
						// open.
						if (getIntent().getStringExtra("litcass").equals("qk")) {
							Intent i = new Intent(GoodsDetailActivity.this, OrderPayment.class);
							i.putExtra("id", getIntent().getStringExtra("id"));
							i.putExtra("gou", "gwc");
							i.putExtra("gdesc", gdesc);
							i.putExtra("goods_num", edit_shop.getText().toString());
							i.putExtra("goods_name", name);
							startActivity(i);
							finish();
						} else if (getIntent().getStringExtra("litcass").equals("gwc")) {
							Intent i = new Intent();
							i.putExtra("gdesc", gdesc);
							i.putExtra("number", edit_shop.getText().toString());
							i.putExtra("goods_name", name);
							Log.i("setresult", "12");
							setResult(12, i);
							finish();
						} else if (getIntent().getStringExtra("litcass").equals("tg")) {
							Intent i = new Intent();
							i.putExtra("gdesc", gdesc);
							i.putExtra("number", edit_shop.getText().toString());
							i.putExtra("goods_name", name);
							Log.i("setresult", "12");
							setResult(56, i);
							finish();
						}
					}
				} else if (Mode.equals("gwc")) {
					// The cart update goes through getData, and the result (code 888) and finish
					// happen on the worker thread once the response arrives.
					if (istrue()) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("action", "cart");
						map.put("operation", "update");
						map.put("rec_id", getIntent().getStringExtra("rec_id"));
						map.put("gdesc", gdesc);
						map.put("session[sid]", sid);
						map.put("session[uid]", uid);
						Log.i("map", map.toString());
						getData(map);
					}

				} else if (Mode.equals("tg")) {
					if (istrue()) {
						// The "action" extra must be present in tg mode. Both branches return code
						// 45 with the target class carried in the result intent; price2 is the
						// base shop price copied when a choice was highlighted.
						if (getIntent().getStringExtra("action").equals("share")) {
							Intent i = new Intent(GoodsDetailActivity.this, groupshopshareActivity.class);
							i.putExtra("gdesc", gdesc);
							i.putExtra("goods_num", edit_shop.getText().toString());
							i.putExtra("goods_price", price2 + "");
							i.putExtra("goods_name", name);
							Log.i("default", default1.toString());

							setResult(45, i);
						} else if (getIntent().getStringExtra("action").equals("add")) {
							Intent i = new Intent(GoodsDetailActivity.this, groupshopaddActivity.class);
							i.putExtra("gdesc", gdesc);
							i.putExtra("goods_num", edit_shop.getText().toString());
							i.putExtra("goods_price", price2 + "");
							i.putExtra("goods_name", name);
							Log.i("default", default1.toString());

							setResult(45, i);
						}
						finish();
					}

				}

			}
		});

	}

	/**
	 * Returns false and shows "请选择:<name>属性" in goods_note for the first attribute without a
	 * choice, otherwise clears the note. With lists null or empty it returns true. default1 must
	 * already hold lists.size() slots, which getView sets up.
	 */
	protected boolean istrue() {
		boolean istrue = true;
		if (lists != null && lists.size() > 0) {
			for (int i = 0; i < default1.length; i++) {
				if (default1[i] == null) {
					goods_note.setText("请选择:" + lists.get(i).get("name") + "属性");
					return false;
				} else {
					goods_note.setText(" ");
					istrue = true;
				}
			}
		}
		return istrue;
	}

	/**
	 * Runs the request on a new thread, since Android forbids network access on the main thread. A
	 * JSON or network error is only printed, leaving the screen unchanged.
	 */
	private void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					back = new HttpUtils(GoodsDetailActivity.this).lianJie(Constant.API, map, GoodsDetailActivity.this);
					try {
						int status = new JSONObject(back).getJSONObject("status").getInt("succeed");
						if (map.get("action").equals("goodsInfo/goodsAttribute")) {
							if (status == 1) {
								lists = new ArrayList<HashMap<String, String>>();
								// data[0] carries the goods fields and each later entry is one
								// attribute, so a response holding only data[0] gives an empty
								// lists and no option rows.
								JSONArray ar = new JSONObject(back).getJSONArray("data");
								price = ar.getJSONObject(0).getString("shop_price");
								getprice = Double.parseDouble(price);
								number = ar.getJSONObject(0).getString("goods_number");
								name = ar.getJSONObject(0).getString("goods_name");
								url = ar.getJSONObject(0).getString("goods_img");
								for (int i = 1; i < ar.length(); i++) {
									HashMap<String, String> maps = new HashMap<String, String>();
									maps.put("name", ar.getJSONObject(i).getString("name"));
									maps.put("info", ar.getJSONObject(i).getString("value"));
									maps.put("priceinfo", ar.getJSONObject(i).getString("price"));
									lists.add(maps);
								}
								// mhHandler was created on the main thread along with the
								// activity, so message 1 updates the views there after the fields
								// above are set.
								mhHandler.sendEmptyMessage(1);
							}
						} else if (map.get("action").equals("cart")) {
							// Both outcomes return code 888 with rec_id and gdesc, so the caller
							// gets the same result whether or not the update succeeded.
							if (status == 1) {
								Intent i = new Intent();
								i.putExtra("rec_id", getIntent().getStringExtra("rec_id"));
								i.putExtra("gdesc", gdesc);
								setResult(888, i);
								finish();
							} else {
								Intent i = new Intent();
								i.putExtra("rec_id", getIntent().getStringExtra("rec_id"));
								i.putExtra("gdesc", gdesc);
								setResult(888, i);
								finish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Builds one vertical block per attribute: a title, rows of option buttons and a 1-pixel
	 * divider, and records the buttons in views. Each button's tag is the price at the same
	 * position, so priceinfo needs at least as many comma-separated entries as info.
	 */
	@SuppressLint("ResourceAsColor")
	public void getView() {
		Log.i("lists.size", lists.size() + "");
		// Selections reset to all-null here, so any preselection must run after this call.
		default1 = new String[lists.size()];
		views = new TextView[lists.size()][];
		for (int j = 0; j < lists.size(); j++) {
			LinearLayout lll = new LinearLayout(GoodsDetailActivity.this);
			lll.setOrientation(LinearLayout.VERTICAL);
			String Name = lists.get(j).get("name");
			String info = lists.get(j).get("info");
			String price = lists.get(j).get("priceinfo");
			TextView attributes = new TextView(GoodsDetailActivity.this);
			attributes.setText(Name + ":\t");
			attributes.setTextSize(20);
			attributes.setTextColor(getResources().getColor(R.color.darkblue));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			lll.addView(attributes, params);
			String[] infoarray = info.split(",");
			String[] pricearray = price.split(",");
			final TextView[] textViewss = new TextView[infoarray.length];
			int count = 0;
			int count2 = 0;
			getWindowManager();
			LinearLayout lb = new LinearLayout(GoodsDetailActivity.this);
			lb.setOrientation(LinearLayout.HORIZONTAL);
			lll.addView(lb);
			for (int i = 0; i < infoarray.length; i++) {
				String savName = infoarray[i];
				Log.i("infoarray[]", infoarray[i]);
				TextView textViewAttributes = new TextView(GoodsDetailActivity.this);
				textViewAttributes.setText(savName);
				textViewAttributes.setTextSize(16);
				textViewAttributes.setBackgroundResource(R.drawable.sku);
				textViewAttributes.setSingleLine();
				textViewAttributes.setGravity(Gravity.CENTER);
				textViewAttributes.setMinWidth(80);
				textViewAttributes.setTextColor(Color.BLACK);
				textViewAttributes.setTag(pricearray[i]);
				count += savName.length();
				count2++;
				// params is shared by the title and every button, giving each the same 10-pixel
				// margins.
				textViewAttributes.setLayoutParams(params);
				textViewss[i] = textViewAttributes;
				// 当前行已满时另起一行，否则全部挤在同一行里
				if (count > 15 || count2 > 5) {
					// The button that pushes the running character count past 15 or the button
					// count past 5 opens a new row, and both counters restart at 0 without it. So
					// the first row holds at most 5 buttons and later rows up to 6. With
					// 6-character values, the third button starts row two (6+6+6 = 18 > 15).
					count = 0;
					count2 = 0;
					Log.i("new ", "LInearLayout");
					lb = new LinearLayout(GoodsDetailActivity.this);
					lb.setOrientation(LinearLayout.HORIZONTAL);
					lll.addView(lb);
					lb.addView(textViewAttributes);
				} else {
					lb.addView(textViewAttributes);
				}
			}
			View lc = new View(GoodsDetailActivity.this);
			ViewGroup.LayoutParams paramsv = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
			lc.setBackgroundColor(getResources().getColor(R.color.boder));
			lll.addView(lc, paramsv);
			views[j] = textViewss;
			goods_view.addView(lll);
		}
	}

	/**
	 * Disables every option and restores the unselected look; controllerChecked and getDefault
	 * then re-enable or highlight the right ones.
	 */
	private void clickGray() {
		for (int y = 0; y < lists.size(); y++) {
			for (int z = 0; z < views[y].length; z++) {
				final TextView allTextView = views[y][z];
				allTextView.setEnabled(false);
				allTextView.setTextColor(Color.BLACK);
				allTextView.setBackgroundResource(R.drawable.sku);
			}
		}
	}
	/**
	 * Highlights each option whose text equals its attribute's choice and disables it so it can't
	 * be picked again, then refreshes the note through istrue. Matching is by text, so two
	 * identical values in one attribute would both be highlighted.
	 */
	private void getDefault() {
		for (int i = 0; i < lists.size(); i++) {
			final int K = i;
			for (int j = 0; j < views[i].length; j++) {
				final TextView btn = views[i][j];
				String name = btn.getText().toString();
				if (name.equals(default1[K])) {
					price2 = getprice;
					btn.setEnabled(false);
					btn.setTextColor(Color.WHITE);
					btn.setBackgroundResource(R.drawable.sku_choice);
					istrue();
				}
			}
		}
	}
	
	/**
	 * Enables every option that is not its attribute's choice and gives it a click handler. A
	 * click stores the value in default1, then runs clickGray, this method and getDefault in that
	 * order: all off, the others back on, the chosen one highlighted. Running clickGray last would
	 * undo the other two.
	 */
	private void controllerChecked() {
		for (int i = 0; i < lists.size(); i++) {
			final int K = i;
			for (int j = 0; j < views[i].length; j++) {
				final TextView btn = views[i][j];
				String name = btn.getText().toString();
				if (!name.equals(default1[K])) {
					btn.setEnabled(true);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// getprice is reset to the base shop price on every click.
							getprice = Double.parseDouble(price);
							default1[K] = btn.getText().toString();
							Log.i("default1[K]", default1[K]);
							clickGray();
							controllerChecked();
							getDefault();
						}
					});
				}
			}
		}
	}

	/**
	 * Binds the DG layout. The date field opens the picker with timet set to "0", and both count
	 * fields recompute the totals. The attribute request is sent after the watchers are attached.
	 */
	private void initDG() {
		goods_sure = (TextView) findViewById(R.id.goods_sure);
		goods_delete = (ImageView) findViewById(R.id.goods_delete);
		goods_image = (ImageView) findViewById(R.id.goods_image);
		goods_price = (TextView) findViewById(R.id.goods_price);
		goods_name = (TextView) findViewById(R.id.goods_name);
		goods_note = (TextView) findViewById(R.id.goods_note);
		goods_number = (TextView) findViewById(R.id.goods_number);
		goods_every_num = (EditText) findViewById(R.id.goods_every_num);
		goods_times = (EditText) findViewById(R.id.goods_times);
		goods_period = (EditText) findViewById(R.id.goods_period);
		startdate = (TextView) findViewById(R.id.startdate);
		goods_view = (LinearLayout) findViewById(R.id.goods_view);
		dg_num = (TextView) findViewById(R.id.dg_num);
		dg_price = (TextView) findViewById(R.id.dg_price);

		startdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				timet = "0";
				showDialog(0);
			}
		});

		goods_every_num.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Both fields must be non-empty before parsing, because either watcher fires while
				// the other field may still be blank, and the price must have loaded (message 1
				// then totals what was typed).
				if (!goods_every_num.getText().toString().equals("") && !goods_times.getText().toString().equals("")
						&& GoodsDetailActivity.this.price != null) {
					int g_n = Integer.parseInt(goods_every_num.getText().toString());
					int t_n = Integer.parseInt(goods_times.getText().toString());
					double price = Double.parseDouble(GoodsDetailActivity.this.price);
					// For example, 3 per delivery and 4 deliveries at price 12.5 show 12 items and
					// 150.0.
					dg_num.setText("总件数:" + (g_n * t_n));
					dg_price.setText("总价:￥" + (g_n * t_n * price));
				}
			}
		});

		goods_times.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same check and totals as the other watcher, so editing either field updates both
				// labels.
				if (!goods_every_num.getText().toString().equals("") && !goods_times.getText().toString().equals("")
						&& GoodsDetailActivity.this.price != null) {
					int g_n = Integer.parseInt(goods_every_num.getText().toString());
					int t_n = Integer.parseInt(goods_times.getText().toString());
					double price = Double.parseDouble(GoodsDetailActivity.this.price);
					dg_num.setText("总件数:" + (g_n * t_n));
					dg_price.setText("总价:￥" + (g_n * t_n * price));
				}
			}
		});

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("goods_id", getIntent().getStringExtra("id"));
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		map.put("action", "goodsInfo/goodsAttribute");
		getData(map);
		Log.i("map", map.toString());
	}

	/**
	 * Binds the quantity layout. A "num" extra sets the start quantity and an "edit" extra hides
	 * the quantity row. The minus button stops at 1 and the plus button at max. Typing in
	 * edit_shop changes the quantity that is sent but not number1.
	 */
	public void initSKU() {
		goods_image = (ImageView) findViewById(R.id.goods_image);
		goods_delete = (ImageView) findViewById(R.id.goods_delete);
		goods_price = (TextView) findViewById(R.id.goods_price);
		goods_name = (TextView) findViewById(R.id.goods_name);
		goods_note = (TextView) findViewById(R.id.goods_note);
		goods_number = (TextView) findViewById(R.id.goods_number);
		butt1_shop = (TextView) findViewById(R.id.butt1_shop);
		edit_shop = (EditText) findViewById(R.id.edit_shop);
		butt2_shop = (TextView) findViewById(R.id.butt2_shop);
		goods_sure = (TextView) findViewById(R.id.goods_sure);
		goods_view = (LinearLayout) findViewById(R.id.goods_view);
		if (getIntent().getStringExtra("num") != null) {
			// "num" must be an integer string or parseInt throws.
			number1 = Integer.parseInt(getIntent().getStringExtra("num"));
			edit_shop.setText(number1 + "");
		}
		LinearLayout numlinear = (LinearLayout) findViewById(R.id.numlinear);
		if (getIntent().getStringExtra("edit") != null) {
			numlinear.setVisibility(View.GONE);
		}
		butt1_shop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (number1 > 1) {
					number1--;
					edit_shop.setText(number1 + "");
				}
			}
		});
		butt2_shop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (number1 < max) {
					number1++;
					edit_shop.setText(number1 + "");
				} else {
					Toast.makeText(GoodsDetailActivity.this, "库存量不足", Toast.LENGTH_SHORT).show();
				}
			}
		});
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("goods_id", getIntent().getStringExtra("id"));
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		map.put("action", "goodsInfo/goodsAttribute");
		getData(map);
		Log.i("map", map.toString());

	}

	/**
	 * Message 1 follows a successful attribute fetch. It fills the header fields, builds the
	 * option rows, then applies any preselection. This order matters because getView creates
	 * default1 and views, which the later steps use.
	 */
	Handler mhHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("123", "123");
				goods_price.setText("￥" + price);
				goods_number.setText("库存还有" + number + "件");
				// number must be an integer string; this becomes the plus button's limit.
				max = Integer.parseInt(number);
				goods_name.setText(name);
				// A cached bitmap is shown at once; otherwise the image is set when the async load
				// calls back.
				Bitmap bitmap = loader.getBitmapCache(url);
				if (bitmap != null) {
					goods_image.setImageBitmap(bitmap);
				} else {
					loader.loadImage(url, new AsyncImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap icon) {
							goods_image.setImageBitmap(icon);
						}
					});
				}

				if (lists != null) {
					getView();
					controllerChecked();
				}
				if (getIntent().getStringExtra("gdesc") != null) {
					String passedGdesc = getIntent().getStringExtra("gdesc");
					// The passed gdesc is split back into values, e.g. "color:red;size:L;" gives
					// red and L, which fill default1 by position. This assumes the same attribute
					// order and no more values than attributes.
					List<String> li = match(passedGdesc);
					for (int i = 0; i < li.size(); i++) {
						Log.i("li", i + ":" + li.get(i));
						default1[i] = li.get(i);
					}
					getDefault();
				}
				
				// The user may have typed into the count fields before this, so a blank one skips
				// the totals as in the watchers.
				if (Mode.equals("DG") && !goods_every_num.getText().toString().equals("")
						&& !goods_times.getText().toString().equals("")) {
					int g_n = Integer.parseInt(goods_every_num.getText().toString());
					int t_n = Integer.parseInt(goods_times.getText().toString());
					double price = Double.parseDouble(GoodsDetailActivity.this.price);
					dg_num.setText("总件数:" + (g_n * t_n));
					dg_price.setText("总价:￥" + (g_n * t_n * price));
				}
				break;
			default:
				break;
			}
		}
	};
	TextView dg_num, dg_price;

	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar c = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		c.setTime(myDate);
		return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance(Locale.CHINA);
			Date myDate = new Date();
			c.setTime(myDate);
			// The date is read back from the picker view and handed to butttext.
			butttext(view.getYear(), view.getMonth(), view.getDayOfMonth());
		}

	};

	/**
	 * Formats the picked date as yyyyMMdd into nyr. monthOfYear is 0-based, so 2 becomes "03", and
	 * single-digit days get a leading zero, so 7 becomes "07". The text appears on startdate only
	 * when timet is "0", which the start-date click sets.
	 */
	public void butttext(int year, int monthOfYear, int dayOfMonth) {
		String mmStr, ddStr;
		mYear = year;// 年
		if (monthOfYear < 9) {
			mMonth = monthOfYear + 1;// 月
			mmStr = "0" + mMonth;
		} else {
			mMonth = monthOfYear + 1;
			mmStr = String.valueOf(mMonth);
		}
		// 日
		if (dayOfMonth <= 9) {
			mDay = dayOfMonth;
			ddStr = "0" + mDay;
		} else {
			mDay = dayOfMonth;
			ddStr = String.valueOf(mDay);
		}
		mDay = dayOfMonth;
		nyr = String.valueOf(mYear) + mmStr + ddStr;

		// 在控件上显示所选日期
		if (timet.equals("0")) {
			startdate.setText(nyr);
		}
	}

	TextView startdate;

	/**
	 * yyyyMMdd start date from butttext; null until a date is picked.
	 */
	private String nyr;

	EditText goods_every_num;

	EditText goods_times;

	/**
	 * Names the field a picked date is shown in; butttext acts only on "0", the start date.
	 */
	String timet;

	EditText goods_period;

	SharedPreferences shar;
	TextView[] textViewss;

	/***
	 * 用正则表达式截取 ":值;" 中的值
	 * 
	 * @param s
	 * @return
	 */
	public static List<String> match(String s) {

		List<String> results = new ArrayList<String>();
		// Each value between ":" and ";" is captured, in order of appearance.
		Pattern p = Pattern.compile(":([^:;]*);");
		Matcher m = p.matcher(s);
		// hitEnd stops the loop once the matcher has reached the end of the input. A value
		// containing ":" or ";" is not captured whole, and a last value without a trailing ";" is
		// dropped, so "a:1;b:2" yields only 1. A null s throws.
		while (!m.hitEnd() && m.find()) {
			results.add(m.group(1));
		}
		return results;
	}
}
