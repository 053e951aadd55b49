/*
 * Stand-in for the Baidu location SDK's LocationClient (the device's positioning): each start()
 * reads Android's last known location (GPS, then network) and reports it once to the listeners
 * on the main thread. With no known location nothing is reported.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				return;
			}
			BDLocation fix = new BDLocation(location);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(fix);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	// One fix a start, whatever the settings.
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		handler.post(report);
	}

	/** Drops a fix that has not been reported yet. */
	public void stop() {
		handler.removeCallbacks(report);
	}
}
