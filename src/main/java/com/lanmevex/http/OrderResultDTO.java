/*
 * Reads an order-creation reply into a code URL, an order id and a pay id. Each is an optional
 * top-level key and stays null when absent. The order id comes from "resultMsg". The fields are
 * read without checking isResultTrue(), so a failed reply can still fill them.
 */
package com.lanmevex.http;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResultDTO extends ReqResultDTO {
	private String codeUrl;
	private String orderId;
	private String payId;

	/**
	 * Leaves all three fields null, for callers that fill them through the setters.
	 */
	public OrderResultDTO() {
		super();
	}

	public OrderResultDTO(String resultFromServer) throws JSONException {
		JSONObject jsonObject = new JSONObject(resultFromServer);
		initProperties(jsonObject);
		if (jsonObject.has("code_url")) {
			codeUrl = jsonObject.getString("code_url");
		}
		if (jsonObject.has("resultMsg")) {
			orderId = jsonObject.getString("resultMsg");
		}
		if (jsonObject.has("payId")) {
			payId = jsonObject.getString("payId");
		}
	}

	/**
	 * Adds these fields to the parent's description on a new line.
	 */
	public String toString() {
		return super.toString() + "\nOrderResultDTO codeUrl=" + codeUrl + " orderId=" + this.orderId + " payId="+payId;
	}

	/**
	 * Overrides the parent accessor, so code working through the parent type reads and writes this
	 * class's codeUrl.
	 */
	@Override
	public String getCodeUrl() {
		return codeUrl;
	}

	@Override
	public void setCodeUrl(String codeUrl) {
		this.codeUrl = codeUrl;
	}


	public String getOrderId() {
		return orderId;
	}


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}


	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}
	
}
