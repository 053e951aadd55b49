/*
 * Holds one goods line of an order: id, name, quantity, subtotal, shop price and an image map. The
 * img getter returns the stored map itself, so changes through it reach this item. subtotal has
 * only a setter here; nothing in this class reads it back.
 */
package com.evretix.common;

import java.util.HashMap;

/**
 * 订单里的一件商品
 */
public class goods_Item {
	private String goods_id;
	private String name;
	private String goods_number;
	private String subtotal;
	private String formated_shop_price;
	/**
	 * A string-to-string map, null until setImg is called; its keys are up to the caller.
	 */
	private HashMap<String, String> img;

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGoods_number() {
		return goods_number;
	}

	public void setGoods_number(String goods_number) {
		this.goods_number = goods_number;
	}

	public void setSubtotal(String subtotal) {
		this.subtotal = subtotal;
	}

	public String getFormated_shop_price() {
		return formated_shop_price;
	}

	public void setFormated_shop_price(String formated_shop_price) {
		this.formated_shop_price = formated_shop_price;
	}

	public HashMap<String, String> getImg() {
		return img;
	}

	public void setImg(HashMap<String, String> img) {
		this.img = img;
	}
}
