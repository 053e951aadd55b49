/*
 * Checks phone, ID card and bank card numbers by format and checksum; null input is always
 * rejected.
 */
package com.evretix.util;

/**
 * 格式校验: 手机号, 身份证号, 银行卡号
 */
public class VerificationFormatUtils {

	/**
	 * 中国大陆手机号: 1[3-9]开头的11位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches tests the whole string, so "13912345678" passes, while a 12-digit number or a
		// leading space fails.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/**
	 * 身份证号: 15位数字, 或17位数字加校验位(数字或X), 校验位按GB 11643计算
	 */
	public static boolean isIdCard(String id) {
		if (id == null) {
			return false;
		}
		// 15-digit numbers carry no check digit, so any 15 digits are accepted.
		if (id.matches("\\d{15}")) {
			return true;
		}
		if (!id.matches("\\d{17}[0-9Xx]")) {
			return false;
		}
		int[] weight = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weight[i];
		}
		// A weighted digit sum mod 11 indexes the check-character table. For 17 ones the sum of
		// the weights is 100, and 100 % 11 = 1 gives '0'. A trailing lowercase x is matched after
		// upper-casing.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	/**
	 * 银行卡号: 16到19位数字, 末位为Luhn校验位
	 */
	public static boolean isBankcardid(String cardId) {
		if (cardId == null || !cardId.matches("\\d{16,19}")) {
			return false;
		}
		int sum = 0;
		// n counts from the rightmost digit, so the check digit is never doubled and every second
		// digit to its left is. For 4111111111111111 the leading 4 doubles to 8, seven doubled
		// ones give 14 and eight plain ones give 8. The total is 30, which passes.
		for (int i = cardId.length() - 1, n = 0; i >= 0; i--, n++) {
			int d = cardId.charAt(i) - '0';
			if (n % 2 == 1) {
				d *= 2;
				// A doubled digit above 9 has 9 subtracted, giving its digit sum: 7 doubles to 14,
				// which becomes 5.
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}
