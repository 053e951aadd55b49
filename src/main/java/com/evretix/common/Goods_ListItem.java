/*
 * Holds one goods line of an order confirmation: name, price, quantity, description and thumbnail,
 * all as strings with plain getters and setters. Price and quantity are not parsed, so any
 * arithmetic is left to the caller.
 */
package com.evretix.common;

/**
 * 确认订单列表里的一件商品
 */
public class Goods_ListItem {
	private String goods_name;
	private String goods_price;
	private String goods_number;
	private String gdesc;
	private String goods_thumb;

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public void setGoods_price(String goods_price) {
		this.goods_price = goods_price;
	}

	public String getGoods_number() {
		return goods_number;
	}

	public void setGoods_number(String goods_number) {
		this.goods_number = goods_number;
	}

	public String getGdesc() {
		return gdesc;
	}

	public void setGdesc(String gdesc) {
		this.gdesc = gdesc;
	}

	public String getGoods_thumb() {
		return goods_thumb;
	}

	public void setGoods_thumb(String goods_thumb) {
		this.goods_thumb = goods_thumb;
	}
}
