package com.evretix.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evretix.shop.R;

/**
 * 标签栏: a row of tabs, one anim_tab_item per addItem. The first tab starts selected; tapping
 * another tab selects it and tells the listener.
 */
public class AnimTabsView extends LinearLayout {
	private static final int COLOR_SELECTED = 0xFFF17E56;
	private static final int COLOR_NORMAL = 0xFF333333;
	private static final int BG_SELECTED = 0xFFFFEEE6;

	private int mSelected = 0;
	private IAnimTabsItemViewChangeListener mListener;

	public interface IAnimTabsItemViewChangeListener {
		/** position is the tab just selected, oldPosition the one selected before. */
		void onChange(AnimTabsView tabsView, int position, int oldPosition);
	}

	public AnimTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addItem(String title) {
		TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.anim_tab_item, this, false);
		item.setText(title);
		final int position = getChildCount();
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position == mSelected) {
					return;
				}
				int old = mSelected;
				selecteItem(position);
				if (mListener != null) {
					mListener.onChange(AnimTabsView.this, position, old);
				}
			}
		});
		addView(item);
		mark(item, position == mSelected);
	}

	/** Marks a tab as selected without telling the listener. */
	public void selecteItem(int position) {
		mSelected = position;
		for (int i = 0; i < getChildCount(); i++) {
			mark((TextView) getChildAt(i), i == position);
		}
	}

	public void setOnAnimTabsItemViewChangeListener(IAnimTabsItemViewChangeListener listener) {
		mListener = listener;
	}

	private void mark(TextView item, boolean selected) {
		item.setSelected(selected);
		item.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
		item.setBackgroundColor(selected ? BG_SELECTED : Color.TRANSPARENT);
	}
}
