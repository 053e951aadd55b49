/*
 * Reads the default display's size in pixels, filling a new DisplayMetrics through the window
 * service on each call.
 */
package com.evretix.View;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸: width and height of the default display in pixels.
 */
public class MyWindowsManage {

	public static int getWidth(Context context) {
		return getMetrics(context).widthPixels;
	}

	public static int getHeight(Context context) {
		return getMetrics(context).heightPixels;
	}

	private static DisplayMetrics getMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
