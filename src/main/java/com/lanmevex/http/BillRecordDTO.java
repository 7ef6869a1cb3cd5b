/*
 * Data holder for one bill, filled through setters and read through getters. The amount and the
 * time are kept as text.
 */
package com.lanmevex.http;

import com.common.DataInfo;

/**
 * A hand-written bill: remark, paymoney, type (0 cash), paytime, with the page and page count of
 * the reply it came in.
 */
public class BillRecordDTO extends DataInfo {
	private String remark;
	private String paymoney;
	/**
	 * An int code in which 0 is cash. It defaults to 0, and so to cash, when never set.
	 */
	private int type;
	private String paytime;
	/**
	 * page and pagecount repeat the position of the reply this bill came in, so more pages can be
	 * requested after it.
	 */
	private int page;
	private int pagecount;

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPaymoney() {
		return paymoney;
	}

	public void setPaymoney(String paymoney) {
		this.paymoney = paymoney;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPaytime() {
		return paytime;
	}

	public void setPaytime(String paytime) {
		this.paytime = paytime;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
}
