/*
 * Fades a view from its current alpha to the target over 300 ms, so repeated calls continue from
 * wherever the previous fade left the view.
 */
package com.evretix.util;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 属性动画
 */
public class ObjectAnimatorUtils {

	/**
	 * 把view的透明度从当前值渐变到alpha
	 */
	public static void setViewAlpha(View view, float alpha) {
		ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha).setDuration(300).start();
	}
}
