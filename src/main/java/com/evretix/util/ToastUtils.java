/*
 * Shows a short toast; the context must be valid at the moment it is shown.
 */
package com.evretix.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示短提示
 */
public class ToastUtils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
