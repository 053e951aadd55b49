/*
 * Moves and zooms the map in a single status update, so the view jumps straight to the point at
 * the given level.
 */
package com.evretix.map;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;

/**
 * 百度地图工具
 */
public class BaiduMapTool {

	/**
	 * 把地图中心移到ll, 缩放到zoom级
	 */
	public static void showLocation(BaiduMap map, LatLng ll, int zoom) {
		map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, zoom));
	}
}
