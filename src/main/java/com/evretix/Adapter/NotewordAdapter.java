/*
 * Lists push messages as string maps holding title, time, content, an id and a read flag "i",
 * where "1" means unread. Tapping a row toggles its content; for an unread row it also sends a
 * "read" request and greys the title. A long press asks for confirmation and then sends a "delete"
 * request. getData runs each request on a new thread, and mHandler applies the result to the
 * captured row on the adapter's thread, either marking it read or removing it.
 */
package com.evretix.Adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.HttpUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("SimpleDateFormat")
public class NotewordAdapter extends BaseAdapter {
	/**
	 * One toggle is shared by all rows rather than kept per row. Tapping row A sets it true and
	 * shows A's content; tapping row B then sets it false and hides B's, while A stays shown.
	 */
	Boolean set = false;
	Context context;
	ArrayList<HashMap<String, String>> list;
	SharedPreferences sh;
	HashMap<String, String> map;
	String back;
	HashMap<String, String> map1;
	private LayoutInflater mInflater;

	/**
	 * what 1 marks the row in obj as read by setting "i" to "2"; what 2 removes it. Both run on
	 * the thread that built the adapter.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				((HashMap<String, String>) msg.obj).put("i", "2");
				notifyDataSetChanged();
				break;
			case 2:
				// Because HashMap equality compares contents, remove takes the first row equal to
				// the captured one.
				list.remove(msg.obj);
				notifyDataSetChanged();
				break;
			}
		};
	};

	public NotewordAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		super();
		this.context = context;
		this.list = list;
		sh = context.getSharedPreferences("user", context.MODE_PRIVATE);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.note_list_item, null);
			convertView.setTag(holder);
			holder.note_time = (TextView) convertView.findViewById(R.id.note_time);
			holder.note_title = (TextView) convertView.findViewById(R.id.note_title);
			holder.note_content = (TextView) convertView.findViewById(R.id.note_content);
			holder.note_item = convertView.findViewById(R.id.note_item);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.note_title.setText(list.get(position).get("title"));
		// Every row needs a non-null "i". A value of "1" draws the title black, and any other
		// value draws it grey.
		if (list.get(position).get("i").equals("1")) {
			holder.note_title.setTextColor(Color.BLACK);
		} else {
			holder.note_title.setTextColor(0xFF68838B);
		}
		String times = list.get(position).get("time");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// time is in seconds and is multiplied to milliseconds before formatting.
		times = sdf.format(new Date(Integer.parseInt(times) * 1000L));
		holder.note_time.setText(times);
		holder.note_content.setText(list.get(position).get("content"));
		final ViewHolder holder1 = holder;
		holder.note_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				set = new Boolean(!set);
				if (set) {
					holder1.note_content.setVisibility(View.VISIBLE);
				} else {
					holder1.note_content.setVisibility(View.GONE);
				}
				// The grey colour is applied at once, but "i" only becomes "2" when the request
				// succeeds. If it fails, the next bind shows the title black again and the next
				// tap resends.
				if (list.get(position).get("i").equals("1")) {
					map = new HashMap<String, String>();
					map.put("action", "user/msgPush");
					map.put("operation", "update");
					// With no stored uid, the request carries the string "null".
					map.put("uid", sh.getString("uid", "null"));
					map.put("act", "read");
					map.put("push_id", list.get(position).get("id"));
					getData(map, position);
					holder1.note_title.setTextColor(0xFF68838B);
				}
			}

		});
		holder.note_item.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.i("longclick", "长按");
				// map1 is a field that is read only when 确定 is pressed, so it holds the request
				// for the last row long-pressed.
				map1 = new HashMap<String, String>();
				map1.put("action", "user/msgPush");
				map1.put("operation", "update");
				map1.put("uid", sh.getString("uid", "null"));
				map1.put("act", "delete");
				map1.put("push_id", list.get(position).get("id"));
				showDialog(position);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		return convertView;
	}

	class ViewHolder {
		View note_item;
		private TextView note_content, note_time, note_title;
	}

	/**
	 * 删除确认对话框
	 */
	protected void showDialog(final int position) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("确定删除该消息吗？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After the request returns, the handler removes the row that was at this position.
						getData(map1, position);
					}
				}).show();
	}

	protected void getData(final HashMap<String, String> map, final int position) {
		final HashMap<String, String> row = list.get(position);
		new Thread(new Runnable() {
			public void run() {
				try {
					Message msg = new Message();
					back = new HttpUtils(context).lianJie(Constant.API, map, context);
					// "read" posts what 1 and "delete" posts what 2. Any other act posts what 0,
					// which mHandler ignores.
					if (map.get("act").equals("read")) {
						msg.what = 1;
						msg.obj = row;
					} else if (map.get("act").equals("delete")) {
						msg.what = 2;
						msg.obj = row;
					}
					mHandler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					// A failed request sends no message, leaving the row in the list with its flag
					// unchanged.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
