/*
 * Builds the request parameters for one page of an invoice query on top of the base login
 * parameters.
 */
package com.lanmevex.http;

import android.util.Log;

import java.util.Map;

public class InvoicePageDTO extends PageCommonDTO {
	private String invoiceDate;
	private String findtype = "-1";// 发票状态

	public String getFindtype() {
		return findtype;
	}

	public void setFindtype(String findtype) {
		this.findtype = findtype;
	}

	public String getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	/**
	 * Adds page, invoice_state and invoice_date to the map from toNewLoginPara and logs all three.
	 * findtype defaults to "-1", and invoiceDate is null unless set.
	 */
	public Map<String, String> toInvoicePara() {
		Map<String, String> map = toNewLoginPara();
		map.put("page", getPage() + "");
		map.put("invoice_state", findtype);
		Log.d("XingheTag","page="+getPage()+" invoiceDate="+invoiceDate+" findtype="+findtype); 
		map.put("invoice_date", invoiceDate);
		return map;
	}
}
