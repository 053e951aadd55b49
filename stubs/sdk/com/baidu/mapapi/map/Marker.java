/* Stand-in for the Baidu map SDK's Marker: a point overlay built from its MarkerOptions. */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	private final String title;
	private final Bundle extraInfo;

	Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		extraInfo = options.extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
