/*
 * Builds a side menu from the left_menu layout. It shows the stored nickname and binds eight table
 * rows to one shared click handler. A tap on a row opens another screen or shows a notice. Its
 * state comes from the "user" shared preferences, which onActivityCreated reads first and onResume
 * partly re-reads, so onActivityCreated must run before onResume uses those views and values. Row
 * three is the VIP entry and is shown only when the stored rank name equals "VIP会员".
 */
package com.evretix.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evretix.Activity.MainActivity;
import com.evretix.Activity.MyWallet;
import com.evretix.Activity.ShopingCar;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.Vip.VipMainActivity;
import com.evretix.shop.R;
import com.evretix.util.ImageDownLoader;

public class LeftFragment2 extends Fragment implements View.OnClickListener {

	public TextView tx;
	ImageDownLoader loader;
	FragmentActivity mActivity;
	TextView uname;
	ImageView searchbtn;
	TableRow tr3;
	private SharedPreferences spce;
	private String rank_name;
	TextView shoppingcar_num;
	/**
	 * Static, so every instance shares the last icon address read from preferences; it is empty
	 * when no icon is stored.
	 */
	static String icon_url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.left_menu, container, false);
		loader = new ImageDownLoader(getActivity());
		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up on the host activity, not on this fragment's own view, so they must
		// already be in the activity's hierarchy by this callback.
		spce = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		uname = (TextView) getActivity().findViewById(R.id.uname);
		searchbtn = (ImageView) getActivity().findViewById(R.id.search);
		// Defaults to "0" when absent, which never equals the VIP name, so a user with no stored
		// rank gets the VIP row hidden.
		rank_name = spce.getString("rank_name", "0");
		shoppingcar_num = (TextView) getActivity().findViewById(
				R.id.shoppingcar_num);
		uname.setText(spce.getString("nickname", "无昵称"));
		uname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserCenterActivity.class);
				startActivity(intent);
			}
		});

		TableRow tr2 = (TableRow) getActivity().findViewById(R.id.tableRow2);
		tr3 = (TableRow) getActivity().findViewById(R.id.tableRow3);
		TableRow tr4 = (TableRow) getActivity().findViewById(R.id.tableRow4);
		TableRow tr5 = (TableRow) getActivity().findViewById(R.id.tableRow5);
		TableRow tr6 = (TableRow) getActivity().findViewById(R.id.tableRow6);
		TableRow tr7 = (TableRow) getActivity().findViewById(R.id.tableRow7);
		TableRow tr8 = (TableRow) getActivity().findViewById(R.id.tableRow8);
		TableRow tr9 = (TableRow) getActivity().findViewById(R.id.tableRow9);

		tr2.setOnClickListener(this);
		tr3.setOnClickListener(this);
		tr4.setOnClickListener(this);
		tr5.setOnClickListener(this);
		tr6.setOnClickListener(this);
		tr7.setOnClickListener(this);
		tr8.setOnClickListener(this);
		tr9.setOnClickListener(this);
		// Only the hide case is handled here; onResume is where the row is made visible again for
		// VIP users.
		if (!rank_name.equals("VIP会员")) {
			tr3.setVisibility(View.GONE);
		}
		icon_url = spce.getString("icon", "");

	}

	@Override
	public void onAttach(Activity activity) {
		mActivity = getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().beginTransaction();

		// Rows five and six only show a notice. Rows seven and eight start intents for
		// CustomerFragment and SettingFragment. Row nine opens ShopingCar with "gw" set to "gwc",
		// the same extra key RightFragment uses with other codes.
		switch (v.getId()) {
		case R.id.tableRow2:
			Intent intent = new Intent(getActivity(), MainActivity.class);
			startActivity(intent);
			break;
		case R.id.tableRow3:
			Intent intent2 = new Intent(getActivity(), VipMainActivity.class);
			startActivity(intent2);
			break;
		case R.id.tableRow4:
			Intent intent4 = new Intent(getActivity(), MyWallet.class);
			startActivity(intent4);
			break;
		case R.id.tableRow5:
			Toast.makeText(getActivity(), "敬请期待下个版本的更新", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tableRow6:
			Toast.makeText(getActivity(), "敬请期待下个版本的更新", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tableRow7:
			Intent cus = new Intent(getActivity(), CustomerFragment.class);
			startActivity(cus);
			break;
		case R.id.tableRow8:
			Intent set = new Intent(getActivity(), SettingFragment.class);
			startActivity(set);
			break;
		case R.id.tableRow9:
			Intent receive = new Intent(getActivity(), ShopingCar.class);
			receive.putExtra("gw", "gwc");
			startActivity(receive);
			break;

		default:
			break;
		}

	}

	@Override
	public void onResume() {
		// Cart count and nickname are re-read on each resume, so values saved elsewhere appear
		// when the user returns. rank_name is not re-read, so the VIP row follows the value loaded
		// in onActivityCreated.
		shoppingcar_num.setText(spce.getString("shoppingcar_num", "0"));
		uname.setText(spce.getString("nickname", "无昵称"));

		if (!rank_name.equals("VIP会员")) {
			tr3.setVisibility(View.GONE);
		} else {
			tr3.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

}
