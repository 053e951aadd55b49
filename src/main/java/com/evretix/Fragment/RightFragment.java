/*
 * Turns taps on the right menu's text items into activity launches, each carrying a "gw" string
 * extra that names the entry. The layout comes from onLayoutId, and initView binds the items to
 * onClick, which picks the target by view id.
 */
package com.evretix.Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evretix.Activity.Browsing_History;
import com.evretix.Activity.Collect_History;
import com.evretix.Activity.GSareaList;
import com.evretix.Activity.MyOrderListActivity;
import com.evretix.Activity.ShopingCar;
import com.evretix.Activity.UserCenterActivity;
import com.evretix.shop.R;

/**
 * 侧边栏的右菜单-点击布局内各个TextView跳转
 * 
 */
public class RightFragment extends BaseFragment {

	private TextView tv_groupBuy, tv_nearBuy, tv_myOrder, tv_browseRecord,
			tv_myCollection, tv_myinformation, tv_perfectSummer;

	@Override
	public int onLayoutId() {

		return R.layout.right_menu;
	}

	@Override
	public void initView() {

		tv_groupBuy = (TextView) findView(R.id.tv_groupBuy);
		tv_nearBuy = (TextView) findView(R.id.tv_nearBuy);
		tv_myOrder = (TextView) findView(R.id.tv_myOrder);
		tv_browseRecord = (TextView) findView(R.id.tv_browseRecord);
		tv_myCollection = (TextView) findView(R.id.tv_myCollection);
		tv_myinformation = (TextView) findView(R.id.tv_myInformation);

		// Every item uses this fragment as its listener, so onClick must handle each bound id; any
		// other id falls to the empty default.
		tv_groupBuy.setOnClickListener(this);
		tv_nearBuy.setOnClickListener(this);
		tv_myOrder.setOnClickListener(this);
		tv_browseRecord.setOnClickListener(this);
		tv_myCollection.setOnClickListener(this);
		tv_myinformation.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Opens ShopingCar with "tg", the same activity LeftFragment2 opens with "gwc", so only
		// this extra tells the two entries apart.
		case R.id.tv_groupBuy: // 团购页
			Intent intent_group = new Intent(this.getActivity(),
					ShopingCar.class);
			intent_group.putExtra("gw", "tg");
			this.startActivity(intent_group);
			break;

		// Each remaining case pairs one activity with its own short code: fj, dd, jl, sc and grzx,
		// always under the same "gw" key.
		case R.id.tv_nearBuy:// 附近页
			Intent intent_near = new Intent(this.getActivity(),
					GSareaList.class);
			intent_near.putExtra("gw", "fj");
			this.startActivity(intent_near);
			break;

		case R.id.tv_myOrder:// 我的订单

			Intent intent_orderlist = new Intent(this.getActivity(),
					MyOrderListActivity.class);

			intent_orderlist.putExtra("gw", "dd");
			this.startActivity(intent_orderlist);
			break;
		case R.id.tv_browseRecord:// 浏览记录
			Intent intent_scllist = new Intent(this.getActivity(),
					Browsing_History.class);
			intent_scllist.putExtra("gw", "jl");
			this.startActivity(intent_scllist);

			break;
		case R.id.tv_myCollection: // 我的收藏夹
			Intent intent = new Intent(this.getActivity(),
					Collect_History.class);
			intent.putExtra("gw", "sc");
			this.startActivity(intent);
			break;

		case R.id.tv_myInformation: // 个人中心

			Intent intent_info = new Intent(this.getActivity(),
					UserCenterActivity.class);
			intent_info.putExtra("gw", "grzx");
			this.startActivity(intent_info);
			break;

		default:
			break;
		}

	}

}
