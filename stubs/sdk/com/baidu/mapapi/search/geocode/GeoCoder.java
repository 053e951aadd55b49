/*
 * Stand-in for the Baidu search SDK's GeoCoder (an online service that can't be had here): it
 * answers from a table of the shop server's seed regions. The longest region name found in
 * city + address gives the point (of equal lengths the later, more local one: provinces, then
 * cities, then districts); none gives RESULT_NOT_FOUND. The answer goes to the listener on
 * the main thread.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private static final String[] NAMES = { "浙江省", "江苏省", "杭州市", "宁波市", "南京市", "西湖区", "上城区", "海曙区", "玄武区" };
	private static final double[][] POINTS = { { 30.2674, 120.1527 }, { 32.0617, 118.7633 }, { 30.2741, 120.1551 },
			{ 29.8683, 121.5440 }, { 32.0603, 118.7969 }, { 30.2592, 120.1300 }, { 30.2425, 120.1691 },
			{ 29.8599, 121.5509 }, { 32.0485, 118.7978 } };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void geocode(GeoCodeOption option) {
		String text = (option.city != null ? option.city : "") + (option.address != null ? option.address : "");
		int best = -1;
		for (int i = 0; i < NAMES.length; i++) {
			if (text.contains(NAMES[i]) && (best < 0 || NAMES[i].length() >= NAMES[best].length())) {
				best = i;
			}
		}
		final GeoCodeResult result = new GeoCodeResult(best < 0 ? null : new LatLng(POINTS[best][0], POINTS[best][1]));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
	}
}
