/*
 * Builds the home screen's category tab bar from the server and swaps the content fragment under
 * it when the tab changes. initView hides the tabs and requests "home/cate". A background thread
 * stores the raw reply in back and sends mhandler an empty message whose what is the reply's
 * status.succeed. On 1 the handler parses the categories, sorts them, fills the tabs, shows them
 * and switches to the index page. It also handles the activity's back key, registered through
 * setmBackPressed.
 */
package com.evretix.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evretix.Activity.MainActivity;
import com.evretix.View.AnimTabsView;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceholderFragment extends BaseFragment implements
		MainActivity.BackPressed {
	private MainActivity mActivity;
	private AnimTabsView mTabsView;
	List<HashMap<String, String>> lists;
	long ftime = 0;
	String back;
	private IndexFragment indexFragment;
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("导航栏", "加载");
				// Rebuilt from back, which the request thread set before sending. Any succeed
				// value other than 1 leaves the tabs hidden.
				lists = new ArrayList<HashMap<String, String>>();
				try {
					JSONObject jro = new JSONObject(back);
					JSONArray jarr = jro.getJSONObject("data").getJSONArray(
							"category");
					for (int i = 0; i < jarr.length(); i++) {
						Log.i("AAAAAAAAAAAAAAAAAAAAAAAA", jarr.getJSONObject(i)
								.toString()
								+ "");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("cat_id", jarr.getJSONObject(i).getString(
								"cat_id"));
						map.put("cat_name", jarr.getJSONObject(i).getString(
								"cat_name"));
						lists.add(map);
					}
					setupViews();
					mTabsView.setVisibility(View.VISIBLE);
					switFragment(mFragment, indexFragment, R.id.fragment_main);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public int onLayoutId() {
		return R.layout.animtabs_main;
	}

	@Override
	public void initView() {
		mActivity = (MainActivity) getActivity();
		mFragmentManager = mActivity.getSupportFragmentManager();
		mActivity.setmBackPressed(this);
		// Starts as a blank Fragment and is the first argument of the first switFragment call.
		mFragment = new Fragment();
		indexFragment = new IndexFragment();
		mTabsView = (AnimTabsView) findView(R.id.publiclisten);
		mTabsView.setVisibility(View.GONE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "home/cate");
		getData(map);
	}

	private void getData(final HashMap<String, String> map2) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					back = new HttpUtils(mActivity).lianJie(Constant.API, map2,
							mActivity);
					try {
						int success = new JSONObject(back)
								.getJSONObject("status").getInt("succeed");
						mhandler.sendEmptyMessage(success);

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

	private void setupViews() {
		// Sorting before the tabs are added keeps tab order and list index in step: tab 0 is the
		// fixed home tab and tab p shows lists entry p - 1.
		sort(lists);
		Log.i("lsits", lists.toString());
		mTabsView.addItem("首页");
		for (int i = 0; i < lists.size(); i++) {
			mTabsView.addItem(lists.get(i).get("cat_name"));

		}

		mTabsView
				.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {
					@Override
					public void onChange(AnimTabsView tabsView,
							int position, int oldPosition) {
						Bundle bun = new Bundle();
						// Example: with sorted cat_ids 3 and 12, tab 1 passes "3" and tab 2 passes
						// "12" under "key" to a new FashionFragment. Tab 0 passes nothing and
						// reuses indexFragment.
						if (position != 0) {
							bun.putString("key", lists.get(position - 1)
									.get("cat_id"));

						}

						switch (position) {
						case 0:
							switFragment(mFragment, indexFragment, R.id.fragment_main);
							break;

						default:
							FashionFragment f = new FashionFragment();
							f.setArguments(bun);
							switFragment(mFragment, f, R.id.fragment_main);
							break;
						}
					}
				});
	}

	public void sort(List<HashMap<String, String>> list1) {
		Collections.sort(list1,
				new Comparator<HashMap<String, String>>() {
					public int compare(HashMap<String, String> p1,
							HashMap<String, String> p2) {
						// Compares numerically, so "3" sorts before "12", an order a string
						// compare would reverse. A cat_id that is not a number makes parseDouble
						// throw and stops the sort.
						double id1 = Double.parseDouble(p1.get("cat_id"));
						double id2 = Double.parseDouble(p2.get("cat_id"));
						Double d1 = new Double(id1);
						Double d2 = new Double(id2);
						return d1.compareTo(d2);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Pops a back-stack entry first if there is one; otherwise two presses within 2000 ms
		// exit. Since ftime starts at 0, the first press always shows the toast. A second press
		// 1500 ms later finishes the activity and ends the process, while one 2500 ms later shows
		// the toast again.
		if (mFragmentManager.getBackStackEntryCount() != 0)
			mFragmentManager.popBackStack();
		else if (System.currentTimeMillis() - ftime > 2000) {
			Toast.makeText(mActivity, "再次返回退出", Toast.LENGTH_SHORT).show();
			ftime = System.currentTimeMillis();
		} else {
			mActivity.finish();
			System.exit(0);
		}
	}
}
