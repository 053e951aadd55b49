/*
 * Stand-in for the overlay helper of Baidu's map samples: puts a batch of overlays on a map. It
 * does not register itself as the map's click listener; the caller keeps its own.
 */
package com.baidu.mapapi.overlayutil;

import java.util.List;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
	protected final BaiduMap mBaiduMap;

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/** The overlays to add; may be null when there is nothing to show yet. */
	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		List<OverlayOptions> options = getOverlayOptions();
		if (options == null) {
			return;
		}
		for (OverlayOptions option : options) {
			mBaiduMap.addOverlay(option);
		}
	}
}
