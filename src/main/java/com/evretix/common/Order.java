/*
 * Holds one order with its status strings, times, fees and goods. The goods_list getter hands back
 * the stored list itself, so a caller's changes to it change this order. Several fields have only
 * setters here, so this class never reads them back.
 */
package com.evretix.common;

import java.util.HashMap;
import java.util.List;

/**
 * 我的订单里的一个订单 (order/list 的一行)
 */
public class Order {
	private String order_id;
	private String order_sn;
	private String order_status;
	private String shipping_status;
	private String pay_status;
	private String add_time;
	private String order_time;
	private String total_fee;
	private String formated_bonus;
	private String formated_integral_money;
	private String formated_shipping_fee;
	/**
	 * A string-to-string map set as a whole; its keys are whatever the caller supplies.
	 */
	private HashMap<String, String> order_info;
	/**
	 * Each entry is a goods_Item; the list may be null until setGoods_list is called.
	 */
	private List<goods_Item> goods_list;

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public void setShipping_status(String shipping_status) {
		this.shipping_status = shipping_status;
	}

	public String getPay_status() {
		return pay_status;
	}

	public void setPay_status(String pay_status) {
		this.pay_status = pay_status;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}

	public void setFormated_bonus(String formated_bonus) {
		this.formated_bonus = formated_bonus;
	}

	public void setFormated_integral_money(String formated_integral_money) {
		this.formated_integral_money = formated_integral_money;
	}

	public void setFormated_shipping_fee(String formated_shipping_fee) {
		this.formated_shipping_fee = formated_shipping_fee;
	}

	public void setOrder_info(HashMap<String, String> order_info) {
		this.order_info = order_info;
	}

	public List<goods_Item> getGoods_list() {
		return goods_list;
	}

	public void setGoods_list(List<goods_Item> goods_list) {
		this.goods_list = goods_list;
	}
}
