/*
 * Activity that builds a FrameLayout holding a full-size black view, kept hidden, and then calls
 * initmain. initmain is empty and public, so subclasses can override it to do their own setup
 * after the frame exists.
 */
package com.evretix.View;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evretix.Activity.BaseActivity;
import com.evretix.shop.R;

public class SlingActivity extends BaseActivity {
	private LinearLayout l1, gs;
	FrameLayout fram;
	FragmentTransaction ft;
	View view;
	int ss;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fram = new FrameLayout(this);
		view = new View(this);
		view.setBackgroundResource(R.color.black);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(llp);
		// GONE takes no layout space and is not drawn until made visible.
		view.setVisibility(View.GONE);
		fram.addView(view);

		initmain();

	}

	public void initmain() {

	}

}
