/*
 * Process-wide setup and state. The image loader is initialised once at startup with its default
 * configuration. The current location is kept in a static field that any screen can read, and the
 * session ids are stored after login.
 */
package com.evretix.util;

import android.app.Application;

import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用对象: 初始化图片加载器, 保存本次登录的会话和当前位置
 */
public class MyApplication extends Application {
	/** 当前位置, 未定位时为null */
	public static LatLng LocalLatlng;
	private String sid;
	private String uid;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity is created, so the loader is ready before
		// the first screen displays an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
