/*
 * Sends a synchronous form POST through Apache HttpClient and blocks the calling thread until the
 * server answers or the request fails. Each call builds its own client and shuts it down
 * afterwards, so no connection state carries over between calls. A non-200 reply comes back as
 * null, and transport errors propagate as exceptions.
 */
package com.evretix.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向商城服务器提交表单 (application/x-www-form-urlencoded, UTF-8), 返回应答正文
 */
public class HttpUtils {

	public HttpUtils(Context context) {
	}

	/**
	 * 以POST方式提交参数, 只在HTTP 200时返回正文, 否则返回null
	 */
	public String lianJie(String url, HashMap<String, String> params, Context context)
			throws ClientProtocolException, IOException {
		// Each map entry becomes one form field, in the HashMap's iteration order, which has no
		// defined sequence.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			// The body is read before the status check, so the entity is consumed whatever the
			// status turns out to be.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return body;
			}
			return null;
		} finally {
			// Shutting down in finally releases this call's connections on every exit, including
			// exceptions thrown by execute or while reading.
			client.getConnectionManager().shutdown();
		}
	}
}
