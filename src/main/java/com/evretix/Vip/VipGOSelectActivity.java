/*
 * Hosts a VIP goods screen whose container fragment_mai starts with GoSelectFragment1 and is
 * replaced by a VipSearchFragment when the user searches. Both the search icon and the Enter key
 * pass the search box text as the "goodsname" argument. The Enter path does so only while the
 * input method is active, after hiding the keyboard. The brand label opens a drop-down list of the
 * brands array, and picking one only changes the label text.
 */
package com.evretix.Vip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evretix.shop.R;
import com.evretix.util.PopupWindows;

public class VipGOSelectActivity extends FragmentActivity implements
		View.OnClickListener {
	ImageView backoff, search;
	EditText searchframe;
	TextView brand_select;;
	String brands[] = new String[] { "品牌", "珠宝首饰", "服装鞋帽", "饰品", "家具", "礼品" };
	PopupWindow popupWindow;
	String sid;
	String uid;
	SharedPreferences shar;
	private Display display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vip_goselect);
		getSupportFragmentManager();
		// The first fragment is added only on a fresh start. After recreation, the fragment
		// manager restores the one already added, so adding again would create a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_mai, new GoSelectFragment1()).commit();
		}
		init();
	}

	private void init() {
		shar = this.getSharedPreferences("user", MODE_PRIVATE);
		// Unlike the order screen, a missing sid or uid defaults to an empty string here.
		sid = shar.getString("sid", "");
		uid = shar.getString("uid", "");
		backoff = (ImageView) this.findViewById(R.id.back);
		search = (ImageView) findViewById(R.id.search);
		searchframe = (EditText) findViewById(R.id.searchframe);
		brand_select = (TextView) this.findViewById(R.id.brand_select);
		brand_select.setOnClickListener(this);
		backoff.setOnClickListener(this);
		search.setOnClickListener(this);
		searchframe.setOnKeyListener(onKey);
	}

	View.OnKeyListener onKey = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Every Enter key event is consumed by returning true, even when the keyboard is not
			// active and no search runs.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);
					String goodsname = searchframe.getText().toString();
					Bundle bun = new Bundle();
					bun.putString("goodsname", goodsname);
					VipSearchFragment sc = new VipSearchFragment();
					sc.setArguments(bun);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_mai, sc).commit();
				}
				return true;
			}
			return false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.search:
			String goodsname = searchframe.getText().toString();
			Bundle bun = new Bundle();
			bun.putString("goodsname", goodsname);
			VipSearchFragment sc = new VipSearchFragment();
			sc.setArguments(bun);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_mai, sc).commit();
			break;
		case R.id.brand_select:
			popup(v);
			break;
		}
	}

	public void popup(View v) {
		ListView listview = new ListView(this);
		ArrayAdapter<String> sca = new ArrayAdapter<String>(this,
				R.layout.textview, brands);
		listview.setAdapter(sca);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position is the tapped row, which indexes brands directly. Only the label changes;
				// no search is started.
				brand_select.setText(brands[position]);
				popupWindow.dismiss();
			}
		});
		display = this.getWindowManager().getDefaultDisplay();
		// The width is 30% of the screen width minus 10 pixels. Multiplying before dividing means
		// integer truncation happens once: a 1080-pixel screen gives 1080*3/10-10 = 314.
		int width = display.getWidth() * 3 / 10 - 10;
		// Kept in a field so the item click handler can dismiss it. Each tap builds a new window
		// and list.
		popupWindow = new PopupWindows(this).setView(listview);
		popupWindow.setWidth(width);
		popupWindow.showAsDropDown(v, 0, 0);
	}
}
