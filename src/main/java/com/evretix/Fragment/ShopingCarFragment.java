/*
 * Shows the user's shopping cart and lets them select rows, change counts, delete rows and check
 * out. Every server call goes through getData, which adds the stored session, posts the map on a
 * background thread and reports back to mHandler. On a list reply mHandler rebuilds the adapter
 * and saves the item count to preferences. The inner adapter keeps a SparseBooleanArray of
 * selected rec_ids, which the select-all and checkout handlers read, while nowPrice holds the
 * running total shown in zongjine. initView must run first, since it loads the session, the views
 * and the preferences editor that later calls use.
 */
package com.evretix.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.Activity.DetailActivity;
import com.evretix.Activity.GoodsDetailActivity;
import com.evretix.Activity.OrderPayment;
import com.evretix.common.ShopingCarList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;
import com.evretix.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopingCarFragment extends BaseFragment {
	public ListView listview;
	List<ShopingCarList> list = new ArrayList<ShopingCarList>();
	shopingCarItemAdapter mItemAdapters;
	/**
	 * Static so that the static footer_numsetext can reach it.
	 */
	static TextView footer_num;
	TextView footer_zprice;
	boolean shang = true;
	double zprice = 0.00;
	private CheckBox all;
	ImageButton shopcar_edit;
	TextView tv;
	Drawable img;
	String back;
	SharedPreferences.Editor ed;
	String sid;
	String uid;

	/**
	 * Only replies whose action is cart are read. A list reply posts the parsed rows with what set
	 * to status.succeed, a delete reply posts 2, and other operations such as update are parsed
	 * but send no message. Network and JSON errors are printed and dropped, so the screen keeps
	 * its current state.
	 */
	public void getData(final HashMap<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The session is added here, so callers only need to supply action and operation.
				// The map is filled on the worker thread.
				map.put("session[sid]", sid);
				map.put("session[uid]", uid);
				try {
					String back = new HttpUtils(getActivity()).lianJie(Constant.API,
							map, getActivity());
					if (back != null) {
						try {
							JSONObject json = new JSONObject(back);
							// The map must contain action, because its value is compared with
							// equals.
							if (map.get("action").equals("cart")) {
								int success = json.getJSONObject("status")
										.getInt("succeed");
								// 解析json 数组

								if (map.get("operation").equals("list")) {
									// A fresh local list keeps the rows the adapter is showing
									// untouched off the main thread. The field is replaced only in
									// handler case 1.
									List<ShopingCarList> list = new ArrayList<ShopingCarList>();
									JSONArray jsonarr = new JSONArray(json
											.getJSONObject("data").getString(
													"goods_list"));
									// Each goods_list entry holds its own productlist; these are
									// appended in order to this reply's own list, flattening
									// the groups into one list.
									for (int i = 0; i < jsonarr.length(); i++) {
										list.addAll(
												list.size(),
												JSON.parseArray(
														jsonarr.getJSONObject(i)
																.getJSONArray(
																		"productlist")
																.toString(),
														ShopingCarList.class));
									}
									// succeed becomes the message code, so a succeed of 1 reaches
									// the list case of mHandler. Other values go to whichever case
									// matches them, or to none.
									mHandler.obtainMessage(success, list).sendToTarget();

								} else if ("delete".equals(map.get("operation"))) {
									// The delete click has already removed the row locally by now,
									// so case 2 saves the shortened count.
									mHandler.sendEmptyMessage(2);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void footer_numsetext(String str) {
		footer_num.setText(str);
	}

	public void footer_zpricesetext(String str) {
		footer_zprice.setText(str);
	}

	/**
	 * Shows a colored label followed by a yuan sign and the amount. For example, 24.0 shows as
	 * 总计：￥24.0.
	 */
	public void zongjinesetext(String str) {
		zongjine.setText(Html
				.fromHtml("<font color=\"#f17e56\">总计：</font><font>￥" + str
						+ "</font>"));
	}

	/**
	 * Runs on the main thread. 21 reloads the cart, 1 shows loaded items (obj), 2 stores the count
	 * after a delete, 22 opens the goods page for editing.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 21:
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("operation", "list");
				map.put("action", "cart");
				getData(map);
				break;
			case 1:
				// The field now refers to the same list the adapter holds, so removals made
				// through the adapter show up here too.
				list = (List<ShopingCarList>) msg.obj;
				mItemAdapters = new shopingCarItemAdapter(list);
				// The adapter forwards reload requests, code 21, to this handler.
				mItemAdapters.setmhand(mHandler);
				listview.setAdapter(mItemAdapters);
				// The new rows start unselected, so the total starts again from zero.
				nowPrice = 0.00;
				zongjinesetext(String.valueOf(nowPrice));
				// The count is stored as a string under shoppingcar_num.
				ed.putString("shoppingcar_num",
						mItemAdapters.lists.size() + "");
				ed.commit();
				// Checkout and select-all are turned on only after a list has loaded.
				scar_gm.setEnabled(true);
				all.setEnabled(true);
				break;
			case 2:
				ed.putString("shoppingcar_num",
						mItemAdapters.lists.size() + "");
				ed.commit();
				break;
			case 22:
				// obj must be a map with id, rec_id and gdesc. The edit screen answers through
				// onActivityResult with request code 888.
				HashMap<String, String> edit = (HashMap<String, String>) msg.obj;
				Intent intent = new Intent(getActivity(),
						GoodsDetailActivity.class);
				intent.putExtra("id", edit.get("id"));
				intent.putExtra("MODE", "gwc");
				intent.putExtra("edit", "edit");
				intent.putExtra("rec_id", edit.get("rec_id"));
				intent.putExtra("gdesc", edit.get("gdesc"));
				startActivityForResult(intent, 888);
				break;
			}

		};
	};
	TextView zongjine;
	TextView scar_gm;
	double nowPrice = 0.00;
	String listclass;

	@Override
	public int onLayoutId() {
		return R.layout.shopingcar;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initView() {
		// The session comes from the user preferences, and both values fall back to "0" when
		// absent.
		SharedPreferences sh = getActivity().getSharedPreferences("user",
				getActivity().MODE_PRIVATE);
		ed = sh.edit();
		sid = sh.getString("sid", "0");
		uid = sh.getString("uid", "0");
		Log.i("uid", uid);
		// getArguments must not be null. The gou value is only passed on to OrderPayment.
		listclass = getArguments().getString("gou");
		listview = (ListView) rootView.findViewById(R.id.listview);
		zongjine = (TextView) rootView.findViewById(R.id.zongjine);
		scar_gm = (TextView) rootView.findViewById(R.id.scar_gm);
		all = (CheckBox) rootView.findViewById(R.id.allcheck);
		// 全选
		all.setOnClickListener(this);
		scar_gm.setOnClickListener(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("operation", "list");
		map.put("action", "cart");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		getData(map);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.scar_gm:
			// 判断是否有商品
			if (mItemAdapters.lists.size() < 1) {
				ToastUtils.showToast(getActivity(), "您当前购物车没有商品");

			} else {
				for (int i = 0; i < mItemAdapters.lists.size(); i++) {
					if (mItemAdapters.spars.get(Integer
							.parseInt(mItemAdapters.lists.get(i).getRec_id()))) {
						idarray.append(mItemAdapters.lists.get(i)
								.getGoods_id() + ",");
						recrray.append(mItemAdapters.lists.get(i).getRec_id()
								+ ",");
					}
				}

				// Both buffers are non-empty only when at least one row is selected.
				if ("".equals(idarray.toString())
						|| "".equals(recrray.toString())) {
					ToastUtils.showToast(getActivity(), "请勾选要付款的商品");
				} else {
					// The trailing comma is cut. For example, selected rows with goods 7 and 9 and
					// rec_ids 12 and 15 give "7,9" and "12,15".
					idarray.deleteCharAt(idarray.length() - 1);
					recrray.deleteCharAt(recrray.length() - 1);
					Intent intent = new Intent(getActivity(),
							OrderPayment.class);
					intent.putExtra("gou", listclass);
					intent.putExtra("select_goodsid", idarray.toString());
					intent.putExtra("rec_id", recrray.toString());
					startActivity(intent);
					// Finishing the host activity means that leaving OrderPayment does not return
					// to this cart.
					getActivity().finish();
				}
			}

			break;
		case R.id.allcheck:
			// Selecting all sums price times count over every row. For example, 10.5×2 plus 3×1
			// gives 24.0, which becomes nowPrice.
			double price = 0.0;
			if (all.isChecked()) {
				for (ShopingCarList data : mItemAdapters.lists) {
					price += Double.parseDouble(data.getGoods_price())
							* Integer.parseInt(data.getBuycnt());
					// Only rec_ids already tracked in spars are updated, so this loop never adds
					// new keys.
					if (mItemAdapters.spars.indexOfKey(Integer.parseInt(data
							.getRec_id())) != -1) {
						mItemAdapters.spars.put(Integer.parseInt(data
								.getRec_id()), true);
					}

				}

				nowPrice = price;
				zongjinesetext(String.valueOf(price));

			} else {
				for (ShopingCarList data : mItemAdapters.lists) {
					price -= Double.parseDouble(data.getGoods_price())
							* Integer.parseInt(data.getBuycnt());
					if (mItemAdapters.spars.indexOfKey(Integer.parseInt(data
							.getRec_id())) != -1) {
						mItemAdapters.spars.put(Integer.parseInt(data
								.getRec_id()), false);
					}
				}
				// Clearing the selection shows zero and resets the total, whatever price was
				// computed.
				zongjinesetext(String.valueOf(0.00));
				nowPrice = 0.00;
			}
			// The adapter's override recomputes the select-all box from spars.
			mItemAdapters.notifyDataSetChanged();
			break;

		}
	}

	/**
	 * A scratch count shared by the plus and minus listeners. Each click re-reads it from the row.
	 */
	int num = 0;

	/**
	 * Binds cart rows. spars maps each row's rec_id, parsed as an int, to whether that row is
	 * selected, so every rec_id must be numeric.
	 */
	class shopingCarItemAdapter extends BaseAdapter {
		List<ShopingCarList> lists = new ArrayList<ShopingCarList>();
		SparseBooleanArray spars = new SparseBooleanArray();

		public shopingCarItemAdapter(List<ShopingCarList> list) {
			// The adapter keeps the caller's list itself, so changes here also change the
			// fragment's list field.
			this.lists = list;
			onLoadData();
		}

		/**
		 * Every row starts unselected.
		 */
		private void onLoadData() {
			for (ShopingCarList data : lists) {
				spars.put(Integer.parseInt(data.getRec_id()), false);
			}

		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * arg1 of 1 means success. Code 1 asks mHandler2 to reload the cart with code 21. Code 2
		 * reloads the group shopping list when arg2 is 3 and the cart list otherwise. Code 3 shows
		 * a toast and reloads.
		 */
		Handler mhandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					Message message = new Message();
					message.what = 21;
					message.obj = zprice;
					mHandler2.sendMessage(message);
					break;
				case 2: // 删除
					if (msg.arg1 == 1) {
						HashMap<String, String> map = new HashMap<String, String>();
						if (msg.arg2 == 3) {// 删除gdouping
							map.put("action", "order/groupShopping");
							map.put("operation", "show");
							map.put("status", "0");
						} else {
							map.put("operation", "list");
						}
						getData(map);
						notifyDataSetChanged();
					} else {
						ToastUtils.showToast(getActivity(), "删除失败");
					}
					break;
				case 3:
					if (msg.arg1 == 1) {
						ToastUtils.showToast(getActivity(), "修改订单成功");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("operation", "list");
						getData(map);
					} else {
						Toast.makeText(getActivity(), "修改订单失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			};
		};
		Handler mHandler2;

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder2 holder;
			if (convertView == null) {
				holder = new ViewHolder2();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.shopcar_item, null);
				holder.shopcar_image = (ImageView) convertView
						.findViewById(R.id.shopcar_image);

				holder.goods_name = (TextView) convertView
						.findViewById(R.id.goods_name);
				holder.ratingBar1 = (RatingBar) convertView
						.findViewById(R.id.ratingBar1);
				holder.shopcar_look = (TextView) convertView
						.findViewById(R.id.shopcar_look);
				holder.shopcar_buy = (TextView) convertView
						.findViewById(R.id.shopcar_buy);
				holder.shopcar_price = (TextView) convertView
						.findViewById(R.id.shopcar_price);
				holder.btn1_shop = (ImageView) convertView
						.findViewById(R.id.btn1_shop);
				holder.btn2_shop = (ImageView) convertView
						.findViewById(R.id.btn2_shop);
				holder.btnt_shop = (TextView) convertView
						.findViewById(R.id.btnt_shop);
				holder.deleteButton = (ImageButton) convertView
						.findViewById(R.id.deleteButton);
				holder.shopcar_main = (LinearLayout) convertView
						.findViewById(R.id.shopcar_main);

				holder.horizontalScrollView = (HorizontalScrollView) convertView
						.findViewById(R.id.horizontalScrollView);
				// The main part of the row is set to the display width, so anything after it
				// inside the horizontal scroll view starts off-screen.
				ViewGroup.LayoutParams lp1 = holder.shopcar_main
						.getLayoutParams();
				@SuppressWarnings("static-access")
				WindowManager wm = (WindowManager) getActivity()
						.getSystemService(getActivity().WINDOW_SERVICE);
				lp1.width = wm.getDefaultDisplay().getWidth();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				holder.goods_dsc = (TextView) convertView
						.findViewById(R.id.goods_dsc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			String rank = lists.get(position).getGoods_grade();
			// The grade string must parse as a float.
			holder.ratingBar1.setRating(Float.parseFloat(rank));
			holder.shopcar_look.setText("("
					+ lists.get(position).getComment_number() + ")");
			holder.shopcar_buy.setText("("
					+ lists.get(position).getSales_count() + ")" + "人已经购买");

			String url = lists.get(position).getGoods_img();
			holder.shopcar_image.setTag(url);
			ImageLoader.getInstance()
					.displayImage(url, holder.shopcar_image);

			holder.goods_name.setText(lists.get(position).getGoods_name());
			holder.shopcar_price.setText("￥"
					+ lists.get(position).getGoods_price());

			holder.btn1_shop.setTag(position);
			holder.btn2_shop.setTag(position);
			holder.btnt_shop.setTag(position);
			// 绑定数值到numbertv
			holder.btnt_shop.setText(lists.get(position).getBuycnt());
			holder.goods_dsc.setText(lists.get(position).getGoods_attr_desc());
			// The box state is restored only for rec_ids that spars tracks.
			if (spars.indexOfKey(Integer.parseInt(lists.get(position)
					.getRec_id())) != -1) {
				holder.checkBox.setChecked(spars.get(Integer.parseInt(lists
						.get(position).getRec_id())));
			}
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {
						// The row's full amount is added. For example, a price of 9.9 with a count
						// of 2 adds 19.8 to the total.
						nowPrice += Double.parseDouble(lists.get(position)
								.getGoods_price())
								* Integer.parseInt(lists.get(position)
										.getBuycnt());
						spars.put(Integer.parseInt(lists.get(position)
								.getRec_id()), true);

					} else {
						nowPrice -= Double.parseDouble(lists.get(position)
								.getGoods_price())
								* Integer.parseInt(lists.get(position)
										.getBuycnt());
						spars.put(Integer.parseInt(lists.get(position)
								.getRec_id()), false);
					}

					zongjinesetext(String.valueOf(nowPrice));

					notifyDataSetChanged();

				}
			});

			// 减数量
			holder.btn1_shop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 判断当前数量
					num = Integer.parseInt(lists.get(position).getBuycnt());
					// The count never drops below 1; at 1 the click does nothing.
					if (num > 1) {
						num = num - 1;
						// Only one unit price is subtracted, and only when the row is selected,
						// because the total covers selected rows only.
						if (spars.get(Integer.parseInt(lists.get(position)
								.getRec_id()))) {
							nowPrice -= Double.parseDouble(lists.get(position)
									.getGoods_price());
							zongjinesetext(String.valueOf(nowPrice));
						}
						// The display and the row change before the server answers. Update replies
						// send no message.
						holder.btnt_shop.setText(num + "");

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("operation", "update");
						map.put("rec_id", lists.get(position).getRec_id());
						map.put("new_number", num + "");
						map.put("action", "cart");
						getData(map);
						lists.get(position).setBuycnt(num + "");
					}
				}
			});
			// 加数量
			holder.btn2_shop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// There is no upper limit on the count.
					num = Integer.parseInt(lists.get(position).getBuycnt());
					num = num + 1;
					holder.btnt_shop.setText(num + "");
					lists.get(position).setBuycnt(num + "");
					if (spars.get(Integer.parseInt(lists.get(position)
							.getRec_id()))) {
						nowPrice += Double.parseDouble(lists.get(position)
								.getGoods_price());
						zongjinesetext(String.valueOf(nowPrice));
					}
					// 访问服务器修改数量
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("operation", "update");
					map.put("rec_id", lists.get(position).getRec_id());
					map.put("new_number", num + "");
					map.put("action", "cart");
					getData(map);
				}

			});

			holder.shopcar_image.setOnClickListener(new View.OnClickListener() {
				@Override
				// 点击事件进入详情页面
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DetailActivity.class);
					intent.putExtra("id", lists.get(position).getGoods_id());
					getActivity().startActivity(intent);
				}
			});

			convertView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean isAction = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						ViewHolder2 vh = (ViewHolder2) v.getTag();
						// On release, a scroll under 80 pixels snaps back closed. Otherwise it
						// scrolls by the row width, which smoothScrollTo clamps to the end of the
						// scroll range.
						int scrollX = vh.horizontalScrollView.getScrollX();
						int actionW = vh.shopcar_main.getWidth();
						if (scrollX < 80) {
							vh.horizontalScrollView.smoothScrollTo(0, 0);
						} else {
							vh.horizontalScrollView.smoothScrollTo(actionW, 0);
						}
						// Only the release event is consumed. Other events return false, so the
						// scroll view still tracks the drag.
						isAction = true;
						break;
					default:
						break;
					}

					return isAction;
				}
			});

			// 删除
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 获取id
					String rec_id = lists.get(position).getRec_id();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("rec_id", rec_id);
					map.put("operation", "delete");
					map.put("action", "cart");
					getData(map);
					if (spars.get(Integer.parseInt(lists.get(position)
							.getRec_id()))) {
						// If the row was selected, its full amount, price times count, leaves the
						// total.
						nowPrice -= Double.parseDouble(lists.get(position)
								.getGoods_price())
								* Integer.parseInt(lists.get(position)
										.getBuycnt());

						zongjinesetext(String.valueOf(nowPrice));
					}

					if (spars.indexOfKey(Integer.parseInt(lists.get(position)
							.getRec_id())) != -1) {
						// Removing by position drops the row from the shared list. getView then
						// rebinds every listener with the new positions.
						spars.delete(Integer.parseInt(lists.get(position)
								.getRec_id()));
						lists.remove(position);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public void notifyDataSetChanged() {
			// A rec_id missing from spars reads as unselected. An empty list leaves select-all
			// checked.
			boolean isallcheck = true;
			for (int i = 0; i < lists.size(); i++) {
				if (!spars.get(Integer.parseInt(lists.get(i).getRec_id()))) {
					isallcheck = false;
					break;
				}
			}

			all.setChecked(isallcheck);
			super.notifyDataSetChanged();
		}

		/**
		 * Receives the fragment's handler, which mhandler uses for code 21.
		 */
		public void setmhand(Handler mHandler2) {
			this.mHandler2 = mHandler2;
		}

		/**
		 * Caches each row's views in the view's tag, so a recycled view skips the findViewById
		 * lookups.
		 */
		class ViewHolder2 {
			public ImageView btn1_shop;
			public ImageView btn2_shop;
			public TextView btnt_shop;
			private TextView shopcar_look;
			private ImageButton deleteButton;
			private ImageView shopcar_image;
			private View shopcar_main;
			private TextView shopcar_price;
			private TextView shopcar_buy;
			private TextView goods_name;
			private RatingBar ratingBar1;
			private HorizontalScrollView horizontalScrollView;
			private ImageView shopcar_delete;
			private CheckBox checkBox;
			private TextView goods_dsc;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cart reloads only when the edit screen returns data and both codes are 888.
		if (data != null) {
			data.getStringExtra("rec_id");
			data.getStringExtra("gdesc");
			if (requestCode == 888 && resultCode == 888) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("operation", "list");
				map.put("action", "cart");
				map.put("session[sid]", sid);
				map.put("session[uid]", uid);
				getData(map);
			}
		}
	}
	/**
	 * Comma-joined goods ids of the selected rows, filled by the checkout click; recrray holds
	 * their rec_ids in the same order.
	 */
	StringBuffer idarray = new StringBuffer();
	StringBuffer recrray = new StringBuffer();
}
