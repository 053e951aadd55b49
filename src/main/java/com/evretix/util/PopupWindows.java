/*
 * A wrap-content popup whose content is set with the chainable setView. It takes focus and accepts
 * outside touches, and draws a white background behind the content.
 */
package com.evretix.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 下拉弹出窗: 点外部或返回键关闭
 */
public class PopupWindows extends PopupWindow {

	public PopupWindows(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focus lets the popup receive the back key, which dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * 设置弹出窗的内容
	 */
	public PopupWindows setView(View view) {
		setContentView(view);
		// Returning this lets creation and content setting chain in one expression.
		return this;
	}
}
