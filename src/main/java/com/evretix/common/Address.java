/*
 * Holds one shipping address as plain strings, one field per property with a matching getter and
 * setter. It implements Serializable, so the whole object can be written by Java serialization. No
 * field is checked or converted, so a missing property stays null.
 */
package com.evretix.common;

import java.io.Serializable;

/**
 * 收货地址 (address/list 的一行, fastjson解析)
 */
public class Address implements Serializable {
	/**
	 * A fixed serialVersionUID keeps the stream id from changing when members are added, so
	 * compatible older serialized forms still read.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field is a String, ids and coordinates included; callers must parse any they need as
	 * numbers.
	 */
	private String id;
	private String address_name;
	private String consignee;
	private String mobile;
	private String email;
	private String zipcode;
	private String address;
	private String sign_building;
	private String best_time;
	private String country_name;
	/**
	 * Province, city and district each have a name and an id field, filled and read separately, so
	 * nothing here keeps the two in step.
	 */
	private String province_name;
	private String city_name;
	private String district_name;
	private String province_id;
	private String city_id;
	private String district_id;
	/**
	 * default_add and default_address are separate fields with separate accessors; setting one
	 * leaves the other unchanged.
	 */
	private String default_add;
	private String default_address;
	/**
	 * z_lat and z_lng are held as text like the rest and are never parsed here.
	 */
	private String z_lat;
	private String z_lng;

	/**
	 * Getter and setter names follow the field names, underscores included, so a binder that
	 * matches properties by name fills each field; renaming a method changes which key reaches it.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress_name() {
		return address_name;
	}

	public void setAddress_name(String address_name) {
		this.address_name = address_name;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSign_building() {
		return sign_building;
	}

	public void setSign_building(String sign_building) {
		this.sign_building = sign_building;
	}

	public String getBest_time() {
		return best_time;
	}

	public void setBest_time(String best_time) {
		this.best_time = best_time;
	}

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getDistrict_name() {
		return district_name;
	}

	public void setDistrict_name(String district_name) {
		this.district_name = district_name;
	}

	public String getProvince_id() {
		return province_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getDistrict_id() {
		return district_id;
	}

	public void setDistrict_id(String district_id) {
		this.district_id = district_id;
	}

	public String getDefault_add() {
		return default_add;
	}

	public void setDefault_add(String default_add) {
		this.default_add = default_add;
	}

	public String getDefault_address() {
		return default_address;
	}

	public void setDefault_address(String default_address) {
		this.default_address = default_address;
	}

	public String getZ_lat() {
		return z_lat;
	}

	public void setZ_lat(String z_lat) {
		this.z_lat = z_lat;
	}

	public String getZ_lng() {
		return z_lng;
	}

	public void setZ_lng(String z_lng) {
		this.z_lng = z_lng;
	}
}
