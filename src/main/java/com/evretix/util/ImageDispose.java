package com.evretix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片处理
 */
public class ImageDispose {

	/**
	 * 把字节数组解码成Bitmap, 数组为空时返回null
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes == null) {
			return null;
		}
		if (opts != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
