/*
 * Turns a server JSON reply into paging numbers and a list of order objects. The constructor first
 * lets the parent read the top-level status through initProperties. Only when isResultTrue() holds
 * does it read the "data" member as a string and parse that string again as a JSON object. From
 * that object it takes the optional paging keys and the "list" array. Each list entry is rebuilt
 * as a NewOrderDTO by fastjson. Paging keys that are absent stay 0, and on a failed result
 * orderDTOs stays an empty, non-null list.
 */
package com.lanmevex.http;

import com.alibaba.fastjson.JSON;
import com.common.DataInfo;
import com.welnerel.dto.CReqResultDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderResultDTO extends CReqResultDTO {
	/**
	 * Starts empty, so callers get an empty list rather than null when the result is unsuccessful
	 * or the list is empty.
	 */
	private List<DataInfo> orderDTOs = new ArrayList<DataInfo>();
	private int pageNo;// 当前第几页
	private int nextPageNo;// 下一页的页码
	private int pageSize;// 每页多少条
	private int totalPageCount;// 共有多少页

	public NewOrderResultDTO(String resultFromServer) throws JSONException {
		JSONObject jsonObject = new JSONObject(resultFromServer);
		initProperties(jsonObject);
		if (isResultTrue()) {
			JSONObject payInfo = new JSONObject(jsonObject.getString("data"));
			if (payInfo.has("pageNo")) {
				this.pageNo = payInfo.getInt("pageNo");
			}
			if (payInfo.has("pageSize")) {
				this.pageSize = payInfo.getInt("pageSize");
			}
			if (payInfo.has("nextPageNo")) {
				this.nextPageNo = payInfo.getInt("nextPageNo");
			}
			if (payInfo.has("totalPageCount")) {
				this.totalPageCount = payInfo.getInt("totalPageCount");
			}
			// Unlike the optional paging keys, "list" is required: org.json's getJSONArray throws
			// JSONException when the key is missing, and the constructor passes that on to the
			// caller.
			JSONArray jsonArray = payInfo.getJSONArray("list");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// The entry is serialized back to text so fastjson can map it onto NewOrderDTO
					// by its bean property names; keys with no matching property are not carried
					// over.
					DataInfo orderDTO = JSON.parseObject(jsonArray.getJSONObject(i).toString(),NewOrderDTO.class);
					orderDTOs.add(orderDTO);
				}
			}
		}
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getNextPageNo() {
		return nextPageNo;
	}

	public void setNextPageNo(int nextPageNo) {
		this.nextPageNo = nextPageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<DataInfo> getOrderDTOs() {
		return orderDTOs;
	}

	public void setOrderDTOs(List<DataInfo> orderDTOs) {
		this.orderDTOs = orderDTOs;
	}

	public int getTotalPageCount() {
		return totalPageCount;
	}

	public void setTotalPageCount(int totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

}
