/*
 * Settings screen offering password change and four help articles shown inside this screen.
 * Opening an article hides the menu and puts an ArticleFragment with that article id into the
 * container on the back stack. onBackStackChanged restores the menu and the title once the stack
 * is empty. The back buttons pop an open article before they close the screen.
 */
package com.evretix.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.evretix.Activity.BaseActivity;
import com.evretix.shop.R;

/**
 * 设置: 修改密码, 以及在本界面内显示的帮助文章 (ArticleFragment, 文章 43–46)
 */
public class SettingFragment extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
	/**
	 * Menu of settings entries, hidden while an article is shown.
	 */
	private View menu_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initTitleBar(R.drawable.back, "设置");
		menu_left = findView(R.id.menu_left);
		findView(R.id.textView1_left).setOnClickListener(this);
		findView(R.id.textView3).setOnClickListener(this);
		findView(R.id.textView4_left).setOnClickListener(this);
		findView(R.id.textView5_left).setOnClickListener(this);
		findView(R.id.textView6_left).setOnClickListener(this);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Left:
		case R.id.back:
			// 先关掉打开的文章
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			break;
		case R.id.textView1_left:
			// Password change opens as a separate activity, not as a fragment.
			startActivity(new Intent(this, EditpassWordFragment.class));
			break;
		case R.id.textView3:
			showArticle("43");
			break;
		case R.id.textView4_left:
			showArticle("44");
			break;
		case R.id.textView5_left:
			showArticle("45");
			break;
		case R.id.textView6_left:
			showArticle("46");
			break;
		}
	}

	private void showArticle(String id) {
		ArticleFragment f = new ArticleFragment();
		Bundle b = new Bundle();
		b.putString("id", id);
		f.setArguments(b);
		menu_left.setVisibility(View.GONE);
		// addToBackStack lets the back buttons and onBackStackChanged return to the menu.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(null).commit();
	}

	@Override
	public void onBackStackChanged() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Returning to the menu shows it again and resets the title.
			menu_left.setVisibility(View.VISIBLE);
			tv_Title.setText("设置");
		} else {
			// 文章页自带的返回键
			findView(R.id.back).setOnClickListener(this);
		}
	}
}
