/*
 * Side menu: binds the user summary and the menu entries, and turns each tap into an activity
 * launch, a toast or a fragment swap. Each time the menu resumes, it reloads the name, cart count,
 * avatar and membership rank from the "user" preferences. The VIP entry in onClick compares
 * rank_name, which onResume sets.
 */
package com.evretix.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evretix.Activity.MyWallet;
import com.evretix.Activity.ShopingCar;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.View.CircleImageView;
import com.evretix.Vip.VipMainActivity;
import com.evretix.shop.R;
import com.evretix.util.ToastUtils;

/**
 * 侧滑
 */
public class LeftFragment extends BaseFragment {

	private LinearLayout tableRow1;
	private CircleImageView head_iv;
	private TextView uname, tv_Customerservice, tv_Seting, tv_vip, tv_push, tv_Wallet, tv_Shoppingmap, tv_ShoppinTest;
	private TextView shoppingcar_num;
	public TextView tx;
	private String rank_name;
	private SharedPreferences spce;
	private LinearLayout ll_ShoppinCart;

	@Override
	public int onLayoutId() {
		return R.layout.left_menu;
	}

	@Override
	public void initView() {
		tableRow1 = (LinearLayout) findView(R.id.tableRow1);
		head_iv = (CircleImageView) findView(R.id.head_iv);
		uname = (TextView) findView(R.id.uname);
		shoppingcar_num = (TextView) findView(R.id.shoppingcar_num);
		tv_vip = (TextView) findView(R.id.tv_vip);
		tv_push = (TextView) findView(R.id.tv_push);
		tv_Wallet = (TextView) findView(R.id.tv_Wallet);
		tv_Shoppingmap = (TextView) findView(R.id.tv_Shoppingmap);
		tv_ShoppinTest = (TextView) findView(R.id.tv_ShoppinTest);
		tv_Customerservice = (TextView) findView(R.id.tv_Customerservice);
		tv_Seting = (TextView) findView(R.id.tv_Seting);
		ll_ShoppinCart = (LinearLayout) findView(R.id.ll_ShoppinCart);

		tableRow1.setOnClickListener(this);
		tv_vip.setOnClickListener(this);
		tv_Wallet.setOnClickListener(this);
		tv_push.setOnClickListener(this);
		ll_ShoppinCart.setOnClickListener(this);
		tv_Shoppingmap.setOnClickListener(this);
		tv_ShoppinTest.setOnClickListener(this);
		tv_Customerservice.setOnClickListener(this);
		tv_Seting.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// A transaction is begun on every click but committed only in the tableRow2 branch.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.tableRow1:
			Intent intent1 = new Intent(getActivity(), UserCenterActivity.class);
			startActivity(intent1);
			break;
		case R.id.tableRow2:
			ft.replace(R.id.fragment_mai, new PlaceholderFragment()).commit();
			break;
		case R.id.tv_vip:
			// Only the exact rank string "VIP会员" opens the VIP screen. Any other rank, including
			// the default "0" used when none is stored, shows a toast instead.
			if (rank_name.equals("VIP会员")) {
				Intent intent2 = new Intent(getActivity(), VipMainActivity.class);
				startActivity(intent2);
			} else {
				ToastUtils.showToast(getActivity(), "您当前不是VIP用户!!!");
			}
			break;
		case R.id.tv_push:
			Intent intent = new Intent(getActivity(),NoteFragment.class);
			startActivity(intent);
			break;
		case R.id.tv_Wallet:
			Intent intent4 = new Intent(getActivity(), MyWallet.class);
			startActivity(intent4);
			break;
		case R.id.tv_Shoppingmap:
			Toast.makeText(getActivity(), "敬请期待下个版本的更新", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ll_ShoppinCart:
			Intent intent6 = new Intent(getActivity(), ShopingCar.class);
			// The cart screen receives the extra gw = "gwc".
			intent6.putExtra("gw", "gwc");
			startActivity(intent6);
			break;
		case R.id.tv_ShoppinTest:
			Toast.makeText(getActivity(), "敬请期待下个版本的更新", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_Customerservice:
			Intent intent3 = new Intent(getActivity(), CustomerFragment.class);
			startActivity(intent3);
			break;
		case R.id.tv_Seting:
			Intent intent5 = new Intent(getActivity(), SettingFragment.class);
			startActivity(intent5);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences are reread on every resume, so changes made on other screens show up when
		// the user returns to the menu.
		spce = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		shoppingcar_num.setText(spce.getString("shoppingcar_num", "0"));
		// Falls back to nickname when name is empty or missing.
		uname.setText("".equals(spce.getString("name", "")) ? spce.getString("nickname", "") : spce.getString("name", ""));
		rank_name = spce.getString("rank_name", "0");
		if (rank_name.equals("VIP会员")) {
		}
		// The avatar is loaded only when an icon URL is stored. Otherwise head_iv keeps its
		// current image.
		if (!"".equals(spce.getString("icon", ""))) {
			ImageLoader.getInstance().displayImage(spce.getString("icon", ""), head_iv);
		}
	}
}
