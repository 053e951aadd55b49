/*
 * A Volley request that sends its form fields through getParams, decodes the whole reply as UTF-8
 * JSON and hands it to the listener on success. Parse failures go to the error listener as
 * ParseError. Each request is uncached and is tried only once.
 */
package com.evretix.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley表单请求: 提交params, 把应答解析成JSONObject (UTF-8)
 */
public class HuaguHttpPost extends Request<JSONObject> {
	private Response.Listener<JSONObject> listener;
	private Map<String, String> params;

	public HuaguHttpPost(int method, String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(method, url, errorListener);
		this.listener = listener;
		this.params = params;
		// 所有请求同一个地址, 不缓存; 表单不重复提交
		setShouldCache(false);
		// A 10 s socket timeout, zero retries and a backoff multiplier of 1: a timed-out request
		// is reported as an error and is never resent.
		setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, "UTF-8");
			// A null cache entry keeps the parsed reply out of Volley's cache. Bytes that aren't
			// valid JSON become a ParseError instead of a response.
			return Response.success(new JSONObject(json), null);
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley calls this on the main thread with the parsed object; the listener must not be
		// null.
		listener.onResponse(response);
	}
}
