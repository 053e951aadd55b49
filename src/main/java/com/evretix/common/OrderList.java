/*
 * A single field holder: order_id is set and read back unchanged.
 */
package com.evretix.common;

/**
 * 下单应答里的订单 (data.goods_list, fastjson解析)
 */
public class OrderList {
	private String order_id;

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
}
