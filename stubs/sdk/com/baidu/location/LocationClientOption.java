/* Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is given. */
package com.baidu.location;

public class LocationClientOption {
	LocationMode mode;
	String coorType;
	int scanSpan;
	boolean needAddress;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public enum LocationMode {
		Battery_Saving
	}
}
