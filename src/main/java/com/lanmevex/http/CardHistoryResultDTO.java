/*
 * Holds one page of coupon write-off records together with the total page count.
 */
package com.lanmevex.http;

import java.util.List;

/**
 * A page of coupon write-offs: list and pagecount.
 */
public class CardHistoryResultDTO {
	/**
	 * Null until setList is called, and pagecount is 0 until set.
	 */
	private List<CardVerDetail> list;
	private int pagecount;

	public List<CardVerDetail> getList() {
		return list;
	}

	public void setList(List<CardVerDetail> list) {
		this.list = list;
	}

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
}
