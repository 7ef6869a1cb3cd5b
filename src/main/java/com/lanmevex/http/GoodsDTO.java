/*
 * Plain holder for one ordered item: its name, the quantity and the price as text.
 */
package com.lanmevex.http;

/**
 * One goods line of a mall order (goodsDetail): goodsName, quantity, actual_price.
 */
public class GoodsDTO {
	private String goodsName;
	private int quantity;
	/**
	 * The price is text, so callers parse it before doing sums.
	 */
	private String actual_price;

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getActual_price() {
		return actual_price;
	}

	public void setActual_price(String actual_price) {
		this.actual_price = actual_price;
	}
}
