/*
 * Treats null, empty and whitespace-only strings alike as empty by trimming before it checks the
 * length.
 */
package com.evretix.jpush;

/**
 * 推送消息的辅助方法
 */
public class ExampleUtil {

	/**
	 * 字符串为null或只含空白时为空
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
