/*
 * Holds one card verification record as public string fields, each with a plain getter and setter,
 * on top of CDataInfo. Callers may read or write a field directly or through its accessor with the
 * same effect.
 */
package com.lanmevex.http;

import com.welnerel.ui.CDataInfo;

public class CardVerDetail extends CDataInfo{
	public String payid;
    public String code;
    public String sell;
    public String title;
    public String merchantname;
    public String delivertime;
	public String getPayid() {
		return payid;
	}
	public void setPayid(String payid) {
		this.payid = payid;
	}
    public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSell() {
		return sell;
	}
	public void setSell(String sell) {
		this.sell = sell;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMerchantname() {
		return merchantname;
	}
	public void setMerchantname(String merchantname) {
		this.merchantname = merchantname;
	}
	public String getDelivertime() {
		return delivertime;
	}
	public void setDelivertime(String delivertime) {
		this.delivertime = delivertime;
	}
	
}
