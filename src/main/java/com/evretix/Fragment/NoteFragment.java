/*
 * Shows a screen whose single list switches between pushed messages and pushed goods, fetched with
 * the API actions "user/msgPush" and "user/goodsPush". onCreate and the two tab labels build a
 * request map with the session uid and sid from the "user" preferences and pass it to getData.
 * getData fetches and parses on a new thread and posts the result to mHandler, which installs the
 * matching adapter on note_list. The goods list loads first, when the screen opens. Though named
 * as a fragment, it extends BaseActivity and runs as an activity.
 */
package com.evretix.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Activity.BaseActivity;
import com.evretix.Activity.SearchActivity;
import com.evretix.Adapter.NotegoodsAdapter;
import com.evretix.Adapter.NotewordAdapter;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class NoteFragment extends BaseActivity {
	ListView note_list;
	/**
	 * Written by the background thread in getData and read only there, for logging and branching.
	 */
	int success;
	String back;
	ArrayList<HashMap<String, String>> Notelist;
	HashMap<String, String> map;
	/**
	 * This handler is created on the main thread, so adapters are set there. 1 shows messages, 2
	 * shows goods, and 3 is a failed server status. Any other value, including 0, is ignored. obj
	 * is the list the reply's own thread filled.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Notelist = (ArrayList<HashMap<String, String>>) msg.obj;
			switch (msg.what) {
			case 1:
				NotewordAdapter iterms = new NotewordAdapter(
						NoteFragment.this, Notelist);
				Log.i("Notelist", msg.what + "");
				note_list.setAdapter(iterms);
				break;
			case 2:
				NotegoodsAdapter iterms1 = new NotegoodsAdapter(
						NoteFragment.this, Notelist);
				Log.i("Notelist", Notelist.toString());
				note_list.setAdapter(iterms1);
				break;
			case 3:
				Toast.makeText(NoteFragment.this, "推送区没有任何信息", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};
	HashMap<String, String> map1;
	TextView note_word, note_goods;
	SharedPreferences sh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		initTitleBar(R.drawable.back, "消息推送", 0, R.drawable.sousuot);
		note_list = (ListView) findView(R.id.note_list);
		note_word = (TextView) findView(R.id.note_word);
		note_goods = (TextView) findView(R.id.note_goods);
		note_goods.setOnClickListener(this);
		note_word.setOnClickListener(this);
		sh = getSharedPreferences("user", MODE_PRIVATE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "user/goodsPush");
		map.put("operation", "list");
		// A missing uid or sid is sent as the literal text "null", so the request still goes out
		// and the server's status decides the result.
		map.put("session[uid]", sh.getString("uid", "null"));
		map.put("session[sid]", sh.getString("sid", "null"));
		getData(map);
	}

	/**
	 * The request runs on a background thread. Each request fills a list of its own, fully, before
	 * handing it to the handler, so the handler always sees one complete list.
	 */
	private void getData(final HashMap<String, String> map) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// This local list shadows the field of the same name, so a reply still being
				// parsed never touches the list an adapter is showing.
				ArrayList<HashMap<String, String>> Notelist = new ArrayList<HashMap<String, String>>();
				try {
					String back = new HttpUtils(NoteFragment.this).lianJie(
							Constant.API, map, NoteFragment.this);
					Log.i("back", back.toString());
					// Used only to carry the what code; the list goes out in a fresh message from
					// obtainMessage below.
					Message msg = new Message();
					try {

						// Reads status.succeed from the reply. For example,
						// {"status":{"succeed":0}} gives what 3, so the handler shows the
						// empty-notice toast and leaves the current adapter in place.
						success = new JSONObject(back).getJSONObject("status")
								.getInt("succeed");
						Log.i("success", success + "");
						if (success == 1) {
							// The message reply nests its payload: data is read as a string and
							// parsed again as an object that holds the msg_push array.
							if (map.get("action").equals("user/msgPush")) {
								Log.i("user/msgPush", "user/msgPush");
								back = new JSONObject(back).getString("data");
								JSONArray jarr = new JSONObject(back)
										.getJSONArray("msg_push");
								for (int i = 0; i < jarr.length(); i++) {
									HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put("id", jarr.getJSONObject(i)
											.getString("id"));
									map1.put("title", jarr.getJSONObject(i)
											.getString("title"));
									map1.put("content", jarr.getJSONObject(i)
											.getString("content"));
									map1.put("state", jarr.getJSONObject(i)
											.getString("state"));
									map1.put("time", jarr.getJSONObject(i)
											.getString("time"));
									map1.put("i", jarr.getJSONObject(i)
											.getString("i"));
									Notelist.add(map1);
								}
								msg.what = 1;

							} else if (map.get("action").equals(
									"user/goodsPush")) {
								Log.i("user/goodsPush", "user/goodsPush");
								// Here data is the array itself, unlike in the message reply.
								JSONArray jarr = new JSONObject(back)
										.getJSONArray("data");
								for (int i = 0; i < jarr.length(); i++) {
									HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put("goods_id", jarr.getJSONObject(i)
											.getString("goods_id"));
									map1.put("goods_sn", jarr.getJSONObject(i)
											.getString("goods_sn"));
									map1.put("goods_name", jarr.getJSONObject(i)
											.getString("goods_name"));
									map1.put("market_price", jarr
											.getJSONObject(i).getString(
													"market_price"));
									map1.put("shop_price", jarr.getJSONObject(i)
											.getString("shop_price"));
									map1.put("goods_thumb", jarr.getJSONObject(i)
											.getString("goods_thumb"));
									map1.put("promote_start_date", jarr
											.getJSONObject(i).getString(
													"promote_start_date"));
									map1.put("promote_end_date", jarr
											.getJSONObject(i).getString(
													"promote_end_date"));
									Notelist.add(map1);
								}
								msg.what = 2;

							}

						} else {
							msg.what = 3;
						}
						// Sent only when parsing gets this far. A JSON error or an IOException
						// posts nothing and leaves the screen unchanged. A successful reply for
						// any other action leaves what at 0.
						mHandler.obtainMessage(msg.what, Notelist).sendToTarget();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// onCreate binds only the two tab labels, so the first two cases are reached only if those
		// views are bound to this listener elsewhere.
		case R.id.tv_Right_tow:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_Left:
			finish();
			break;
		// Each tap starts its own request thread, and replies are applied in the order they
		// arrive. Quick taps on both labels can therefore end with whichever reply came last.
		case R.id.note_word:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("action", "user/msgPush");
			map.put("operation", "list");
			map.put("session[uid]", sh.getString("uid", "null"));
			map.put("session[sid]", sh.getString("sid", "null"));
			getData(map);
			break;
		case R.id.note_goods:
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("action", "user/goodsPush");
			map1.put("operation", "list");
			map1.put("session[uid]", sh.getString("uid", "null"));
			map1.put("session[sid]", sh.getString("sid", "null"));
			getData(map1);
			break;

		default:
			break;
		}
	}

}
