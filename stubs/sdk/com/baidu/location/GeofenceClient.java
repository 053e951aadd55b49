/* Stand-in for the Baidu location SDK's GeofenceClient (a device service): created, never used by the app. */
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {
	public GeofenceClient(Context context) {
	}
}
