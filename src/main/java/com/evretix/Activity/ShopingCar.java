/*
 * Shows a two-tab screen that switches between the cart fragment and the group-buy fragment inside
 * R.id.fragment_shop. The "gw" intent extra picks the starting tab and title, "gwc" for the cart
 * and "tg" for group buys. After that, tab changes swap the fragment and title through the
 * AnimTabsView listener. Each fragment gets a "gou" argument matching its tab.
 */
package com.evretix.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evretix.Fragment.ShopingCarFragment;
import com.evretix.Fragment.groupShopingFragment;
import com.evretix.View.AnimTabsView;
import com.evretix.shop.R;

public class ShopingCar extends BaseActivity {
	String back, gw;
	  MainActivity activity;
	PopupWindow popupWindow;
	 ImageView imageview;
	private AnimTabsView mTabsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animtabs_shop);
		activity = new MainActivity();
		gw = getIntent().getStringExtra("gw");
		Bundle bun = new Bundle();
		// Must run first, since it assigns mTabsView, which the branches below select on.
		setupViews(null);

		// A value other than "gwc" or "tg" sets no title bar and adds no fragment.
		if (gw.equals("gwc")) {
			ShopingCarFragment scf = new ShopingCarFragment();
			initTitleBar(R.drawable.back, "购物车", 0, R.drawable.sousuot);
			mTabsView.selecteItem(0);
			bun.putString("gou", "gwc");
			scf.setArguments(bun);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_shop, scf).commit();
		} else if (gw.equals("tg")) {
			groupShopingFragment gsf = new groupShopingFragment();
			initTitleBar(R.drawable.back, "我的团购", 0, R.drawable.sousuot);

			mTabsView.selecteItem(1);
			bun.putString("gou", "tg");
			gsf.setArguments(bun);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_shop, gsf).commit();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_Left:
			finish();
			break;

		// The right title-bar icon opens search and closes this screen.
		case R.id.tv_Right_tow:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}

	private void setupViews(View rootView) {
		mTabsView = (AnimTabsView) findViewById(R.id.publiclisten_shop);
		mTabsView.addItem("购物车");
		mTabsView.addItem("我的团购");
		// Positions follow the addItem order: 0 is the cart, 1 is group buys. Each change builds a
		// new fragment and replaces the current one.
		mTabsView.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {
			@Override
			public void onChange(AnimTabsView tabsView, int position, int oldPosition) {
				Bundle bun = new Bundle();
				switch (position) {
				case 0:
					ShopingCarFragment scf = new ShopingCarFragment();
					bun.putString("gou", "gwc");
					scf.setArguments(bun);
					tv_Title.setText("购物车");
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_shop, scf).commit();
					break;
				case 1:
					groupShopingFragment gsf = new groupShopingFragment();
					bun.putString("gou", "tg");
					gsf.setArguments(bun);
					tv_Title.setText("我的团购");
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_shop, gsf).commit();
					break;
				default:
					break;
				}
			}
		});
	}
}
