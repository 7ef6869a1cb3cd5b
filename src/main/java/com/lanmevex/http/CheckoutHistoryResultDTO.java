/*
 * Holds one page of shift checkout records together with the total page count.
 */
package com.lanmevex.http;

import java.util.List;

/**
 * A page of shift checkouts: list and pagecount.
 */
public class CheckoutHistoryResultDTO {
	/**
	 * Null until setList is called, and pagecount defaults to 0.
	 */
	private List<CheckoutHisDetailResultDTO> list;
	private int pagecount;

	public List<CheckoutHisDetailResultDTO> getList() {
		return list;
	}

	public void setList(List<CheckoutHisDetailResultDTO> list) {
		this.list = list;
	}

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
}
