/*
 * Static screen showing the group-buy rules layout, with a title bar whose left button closes it.
 */
package com.evretix.Activity;

import android.os.Bundle;
import android.view.View;

import com.evretix.shop.R;

/**
 * 团购规则
 */
public class TG_ruleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tgrule);
		initTitleBar(R.drawable.back, "团购规则");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_Left) {
			finish();
		}
	}
}
