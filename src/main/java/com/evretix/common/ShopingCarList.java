/*
 * Holds one cart line, server fields as strings with getters and setters, plus the SlideView row
 * that shows it. slideView is public and set directly, not through an accessor, so list code can
 * reach the row from its data item. Counts such as goods_number and buycnt are text; callers parse
 * them.
 */
package com.evretix.common;

import com.evretix.View.SlideView;

/**
 * 购物车里的一件商品 (cart list 的一行, fastjson解析)
 */
public class ShopingCarList {
	private String rec_id;
	private String goods_id;
	private String goods_name;
	private String goods_img;
	private String goods_attr_desc;
	private String goods_price;
	private String market_price;
	private String goods_number;
	private String buycnt;
	private String goods_grade;
	private String comment_number;
	/**
	 * All twelve data fields are plain strings with no checks, so any property left unset stays
	 * null.
	 */
	private String sales_count;
	/** 显示这件商品的滑动行, 不属于服务器数据 */
	public transient SlideView slideView;

	public String getRec_id() {
		return rec_id;
	}

	public void setRec_id(String rec_id) {
		this.rec_id = rec_id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getGoods_img() {
		return goods_img;
	}

	public void setGoods_img(String goods_img) {
		this.goods_img = goods_img;
	}

	public String getGoods_attr_desc() {
		return goods_attr_desc;
	}

	public void setGoods_attr_desc(String goods_attr_desc) {
		this.goods_attr_desc = goods_attr_desc;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public void setGoods_price(String goods_price) {
		this.goods_price = goods_price;
	}

	public String getMarket_price() {
		return market_price;
	}

	public void setMarket_price(String market_price) {
		this.market_price = market_price;
	}

	public String getGoods_number() {
		return goods_number;
	}

	public void setGoods_number(String goods_number) {
		this.goods_number = goods_number;
	}

	public String getBuycnt() {
		return buycnt;
	}

	public void setBuycnt(String buycnt) {
		this.buycnt = buycnt;
	}

	public String getGoods_grade() {
		return goods_grade;
	}

	public void setGoods_grade(String goods_grade) {
		this.goods_grade = goods_grade;
	}

	public String getComment_number() {
		return comment_number;
	}

	public void setComment_number(String comment_number) {
		this.comment_number = comment_number;
	}

	public String getSales_count() {
		return sales_count;
	}

	public void setSales_count(String sales_count) {
		this.sales_count = sales_count;
	}
}
