/*
 * Searches goods by name and lists the results. Once the host activity exists, the fragment builds
 * a request from the passed name and from the session sid and uid stored in the "user"
 * preferences. It sends that request on a worker thread and keeps the raw reply in the shared
 * field back. The worker reads only the status code. The handler parses back again, fills lists
 * and binds HomeAdapter to the list view. A tapped row opens DetailActivity, and a failed search
 * shows the server's error text in a toast.
 */
package com.evretix.Vip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evretix.Activity.DetailActivity;
import com.evretix.View.HKImageView;
import com.evretix.View.MyListView;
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

public class VipSearchFragment extends Fragment {
	/**
	 * Session values read from preferences in onCreateView; each is an empty string when never
	 * stored and is sent as is with the request.
	 */
	String sid, uid;
	View rootView;
	SharedPreferences shar;
	/**
	 * Raw response body, written by the worker thread before it sends its message and parsed again
	 * by mhandler.
	 */
	String back;
	MyListView searchlist;
	/**
	 * Parsed goods rows, replaced on each successful response; it is the same instance the adapter
	 * displays.
	 */
	List<HashMap<String, String>> lists;
	VipGOSelectActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.vip_search, container, false);

		// onCreateView runs before onActivityCreated, so sid and uid are already set when the
		// request map is built.
		shar = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be VipGOSelectActivity; mActivity is later the context for
		// error toasts.
		mActivity = (VipGOSelectActivity) getActivity();
		// Looked up through the activity rather than rootView, so the id must resolve in the
		// activity's view hierarchy.
		searchlist = (MyListView) getActivity().findViewById(R.id.searchlist);
		HashMap<String, String> map = new HashMap<String, String>();
		// Requires an arguments bundle carrying "goodsname"; with no bundle getArguments() returns
		// null and this line throws.
		map.put("goods_name", getArguments().getString("goodsname"));
		map.put("operation", "search_goods");
		map.put("session[sid]", sid);
		map.put("session[uid]", uid);
		// The action value also decides, in getData, whether the reply's status is parsed.
		map.put("action", "order/custom");
		getData(map);
	}

	private void getData(final HashMap<String, String> map) {
		// Network I/O runs off the calling thread, and results reach the UI only through mhandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// On ClientProtocolException or IOException nothing is posted to mhandler and
					// the screen stays unchanged.
					back = new HttpUtils(getActivity()).lianJie(Constant.API,
							map, getActivity());

					try {
						Message msg = new Message();
						// Only this action sets what to 1; for any other action the empty message
						// reaches the handler's default branch and is ignored.
						if (map.get("action").equals("order/custom")) {
							JSONObject jobj;

							jobj = new JSONObject(back);
							// status.succeed is copied into arg1, and the handler treats 1 as
							// success and any other value as an error. A reply that is not JSON or
							// lacks status throws here, so no message is sent.
							int i = jobj.getJSONObject("status").getInt(
									"succeed");
							msg.arg1 = i;
							msg.what = 1;
						}
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e2) {
					e2.printStackTrace();
				} catch (IOException e2) {

					e2.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the fragment, and the list and toast updates run there.
	 */
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Example: {"status":{"succeed":1},"data":[...]} takes this branch; succeed 0 goes
				// to the else branch and toasts status.error_desc.
				if (msg.arg1 == 1) {
					try {
						lists = new ArrayList<HashMap<String, String>>();
						// Each element of data must carry all eleven keys read below. A single
						// missing key throws JSONException, which skips the adapter binding,
						// because the adapter is set only after the loop finishes.
						JSONArray jarr = new JSONObject(back)
								.getJSONArray("data");
						for (int j = 0; j < jarr.length(); j++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jarr.getJSONObject(j)
									.getString("id"));
							map.put("market_price", jarr.getJSONObject(j)
									.getString("market_price"));
							map.put("shop_price", jarr.getJSONObject(j)
									.getString("shop_price"));
							map.put("brief", jarr.getJSONObject(j).getString(
									"brief"));
							map.put("promote_price", jarr.getJSONObject(j)
									.getString("promote_price"));
							map.put("name", jarr.getJSONObject(j).getString(
									"name"));
							// The image field goods_img is stored under the key url, which getView
							// reads.
							map.put("url", jarr.getJSONObject(j).getString(
									"goods_img"));
							map.put("is_custom", jarr.getJSONObject(j)
									.getString("is_custom"));
							map.put("goods_grade", jarr.getJSONObject(j)
									.getString("goods_grade"));
							map.put("comment_number",
									jarr.getJSONObject(j).getString(
											"comment_number"));
							map.put("sales_count",
									jarr.getJSONObject(j).getString(
											"sales_count"));
							lists.add(map);
						}
						// A new adapter is made per response and holds the lists reference itself,
						// not a copy.
						HomeAdapter ha = new HomeAdapter(getActivity(), lists);
						searchlist.setAdapter(ha);
						searchlist
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int position, long arg3) {
										Intent intent = new Intent(
												getActivity(),
												DetailActivity.class);
										// The row position indexes lists directly.
										intent.putExtra("id", lists
												.get(position).get("id"));
										intent.putExtra("is_custom",
												lists.get(position).get("is_custom"));
										startActivity(intent);
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					try {
						// A missing status or error_desc throws and is only logged, so no toast
						// appears.
						String error_desc = new JSONObject(back).getJSONObject(
								"status").getString("error_desc");
						ToastUtils.showToast(mActivity, error_desc + "");
					} catch (JSONException e) {

						e.printStackTrace();
					}

				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Binds each goods map to a search_item row showing rating, comment count, buyer count, name,
	 * price and an image loaded asynchronously through ImageLoader's singleton.
	 */
	public class HomeAdapter extends BaseAdapter {
		private Context context;
		private List<HashMap<String, String>> goods;

		public HomeAdapter(Context context, List<HashMap<String, String>> list) {
			this.context = context;
			this.goods = list;
			// Placeholder drawables cover loading, an empty URI and failure; images are cached in
			// memory and on disk, EXIF orientation is honoured, and RGB_565 uses 2 bytes per pixel
			// instead of 4.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_stub)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {

			return goods.size();
		}

		@Override
		public Object getItem(int position) {

			return goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click listener identifies items by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A fresh row inflates search_item and caches its child views in a ViewHolder tag. A
			// recycled row reuses that holder, so every field below must be set again for the new
			// position.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.search_item, null);
				vh.shopcar_image = (HKImageView) convertView
						.findViewById(R.id.shopcar_image);
				vh.goods_name = (TextView) convertView
						.findViewById(R.id.goods_name);
				vh.ratingBar1 = (RatingBar) convertView
						.findViewById(R.id.ratingBar1);
				vh.shopcar_look = (TextView) convertView
						.findViewById(R.id.shopcar_look);
				vh.shopcar_buy = (TextView) convertView
						.findViewById(R.id.shopcar_buy);
				vh.shopcar_price = (TextView) convertView
						.findViewById(R.id.shopcar_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String rank = goods.get(position).get("goods_grade");
			// goods_grade must parse as a float: "4.5" shows four and a half stars, while a
			// non-numeric value throws NumberFormatException.
			vh.ratingBar1.setRating(Float.parseFloat(rank));
			// Example: comment_number "12" and sales_count "30" show "(12)" and "(30)人已经购买", and
			// shop_price "99.00" shows "￥99.00".
			vh.shopcar_look.setText("("
					+ goods.get(position).get("comment_number") + ")");
			vh.shopcar_buy.setText("("
					+ goods.get(position).get("sales_count") + ")人已经购买");
			vh.goods_name.setText(goods.get(position).get("name"));
			vh.shopcar_price.setText("￥"
					+ goods.get(position).get("shop_price"));
			String url = goods.get(position).get("url");
			vh.shopcar_image.setTag(url);

			String imageurl = goods.get(position).get("url");
			Log.d("wwwwwwwwww", imageurl);
			final ViewHolder holder = vh;
			// The listener sets the loaded bitmap again on the captured holder's view and logs
			// cancel, fail and start with the list size before delegating to the base listener.
			ImageLoader.getInstance().displayImage(imageurl,
					vh.shopcar_image, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							holder.shopcar_image.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

							Log.d("ddddd", goods.size() + "取消");
							super.onLoadingCancelled(imageUri, view);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

							Log.d("ddddd", goods.size() + "失败");
							super.onLoadingFailed(imageUri, view, failReason);
						}

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {

							Log.d("ddddd", goods.size() + "开始");
							super.onLoadingStarted(imageUri, view);
						}

					});

			return convertView;
		}

		/**
		 * Caches one row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			HKImageView shopcar_image;
			TextView goods_name;
			RatingBar ratingBar1;
			TextView shopcar_look;
			TextView shopcar_buy;
			TextView shopcar_price;
		}

		DisplayImageOptions options;
		ImageView img;
	}
}
