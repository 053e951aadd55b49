/*
 * Decodes the whole array with the caller's options; undecodable bytes give null, and a null array
 * throws at bytes.length.
 */
package com.evretix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片处理
 */
public class ImageDispose {

	/**
	 * 把字节数组解码成Bitmap
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}
}
