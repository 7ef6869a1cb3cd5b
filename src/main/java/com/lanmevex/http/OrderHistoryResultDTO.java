/*
 * Parses a payment-history reply. After initProperties, and only on success, it reads "resultMsg"
 * as a string holding a JSON object. From that object it takes optional money totals for each
 * channel, required paging numbers and a "list" whose entries are each wrapped in a PayDetailDTO.
 * When the result is unsuccessful every field keeps its default, including a null payDetailDTOs.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryResultDTO extends ReqResultDTO {
	/**
	 * Stays null unless a successful reply has been parsed, so callers must check for null before
	 * iterating.
	 */
	private List<DataInfo> payDetailDTOs;
	private String alipayMoney;
	private String wxpayMoney;
	private String totalMoney;
	private int pageCount;
	private int pageSize;

	public OrderHistoryResultDTO(String resultFromServer) throws JSONException {
		JSONObject jsonObject = new JSONObject(resultFromServer);
		initProperties(jsonObject);
		if (isResultTrue()) {
			JSONObject payInfo = new JSONObject(jsonObject.getString("resultMsg"));
			if (payInfo.has("alipaymoney")) {
				this.alipayMoney = payInfo.getString("alipaymoney");
			}
			if (payInfo.has("wxpaymoney")) {
				this.wxpayMoney = payInfo.getString("wxpaymoney");
			}
			if (payInfo.has("totalmoney")) {
				this.totalMoney = payInfo.getString("totalmoney");
			}
			// getInt throws JSONException when the key is missing or not numeric, so "pagecount"
			// and "pagesize" are mandatory, unlike the money totals.
			this.pageCount = payInfo.getInt("pagecount");
			this.pageSize = payInfo.getInt("pagesize");
			JSONArray jsonArray = payInfo.getJSONArray("list");
			if (jsonArray != null) {
				// Created only at this point, so an empty JSON array gives an empty list, while an
				// unsuccessful reply leaves the field null.
				payDetailDTOs = new ArrayList<DataInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each entry is handed to the PayDetailDTO constructor as a JSONObject rather
					// than mapped by fastjson.
					DataInfo payDetailDTO = new PayDetailDTO(jsonArray.getJSONObject(i));
					payDetailDTOs.add(payDetailDTO);
				}
			}
		}
	}

	

	public String getAlipayMoney() {
		return alipayMoney;
	}

	public void setAlipayMoney(String alipayMoney) {
		this.alipayMoney = alipayMoney;
	}

	public String getWxpayMoney() {
		return wxpayMoney;
	}

	public void setWxpayMoney(String wxpayMoney) {
		this.wxpayMoney = wxpayMoney;
	}

	public String getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<DataInfo> getPayDetailDTOs() {
		return payDetailDTOs;
	}

	public void setPayDetailDTOs(List<DataInfo> payDetailDTOs) {
		this.payDetailDTOs = payDetailDTOs;
	}

}
