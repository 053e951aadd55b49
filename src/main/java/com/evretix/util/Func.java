/*
 * Turns server JSON replies into forms the screens use. The article reply's data string is wrapped
 * unchanged in a UTF-8, device-width HTML page. A login reply's data.user object is stored as text
 * under user_info in the private "user" preferences.
 */
package com.evretix.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公用方法
 */
public class Func {

	/**
	 * 把文章接口(action=article)的应答变成可由WebView.loadData显示的网页; data是文章的HTML内容
	 */
	public static String getWebData(String response) throws JSONException {
		String content = new JSONObject(response).getString("data");
		return "<html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "</head><body>"
				+ content + "</body></html>";
	}

	/**
	 * 登录成功后保存用户信息(data.user)到"user"配置; 应答缺用户时抛出JSONException
	 */
	public static boolean storageUserInfo(JSONObject response, Context context) throws JSONException {
		JSONObject user = response.getJSONObject("data").getJSONObject("user");
		// commit writes synchronously, and its success flag becomes the method's result.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("user_info", user.toString()).commit();
	}
}
