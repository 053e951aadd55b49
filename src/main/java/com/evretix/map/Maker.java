/*
 * Holds one map point with its id, coordinates and address; the constructor unboxes the Double
 * coordinates, so passing null throws NullPointerException.
 */
package com.evretix.map;

/**
 * 地图上的一个团购地址点
 */
public class Maker {
	public String id;
	public double Latitude;
	public double Longitude;
	public String Address;

	public Maker(String id, Double latitude, Double longitude, String address) {
		this.id = id;
		this.Latitude = latitude;
		this.Longitude = longitude;
		this.Address = address;
	}
}
