/*
 * Stand-in for the Baidu map SDK's MapView (a renderer that can't be had here): a plain View that
 * draws nothing and holds the BaiduMap that keeps its overlays.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	// Nothing is rendered, so the lifecycle calls have nothing to pause or free.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
