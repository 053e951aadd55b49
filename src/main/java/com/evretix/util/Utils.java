/*
 * Reports external storage usable only when its state is exactly mounted; read-only and other
 * states count as absent.
 */
package com.evretix.util;

import android.os.Environment;

/**
 * 工具类
 */
public class Utils {

	/**
	 * 是否有SD卡(外部存储已挂载)
	 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
