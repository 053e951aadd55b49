/* Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is given, which change nothing here. */
package com.baidu.location;

public class LocationClientOption {

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public enum LocationMode {
		Battery_Saving
	}
}
