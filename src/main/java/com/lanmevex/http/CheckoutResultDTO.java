/*
 * Carries a checkout summary for one named period: begin and end times as strings, an overall
 * total, and a money amount with a payment count for each of five channels. It is a plain holder
 * with getters and setters only. No value is computed or checked, so totalmoney is not kept equal
 * to the sum of the channel amounts.
 */
package com.lanmevex.http;

/**
 * Unlike CheckoutHisDetailResultDTO it does not extend DataInfo and has no ret fields, so it
 * cannot be passed where a DataInfo is needed. Amounts here are named *totalmoney and counts
 * *paynum, while the detail DTO uses *money and *num.
 */
public class CheckoutResultDTO {
	private String begintime;
	private String endtime;
	private double totalmoney;
	private double wxtotalmoney;
	private int wxpaynum;
	private double alitotalmoney;
	private int alipaynum;
    private double qqtotalmoney;
		private int qqpaynum;
    private double yitotalmoney;
	private int yipaynum;

    private int cupwalletNum;
    private double cupwalletMoney;
	/**
	 * name is independent of the time range and stays null until setName is called.
	 */
	private String name;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getTotalmoney() {
		return totalmoney;
	}
	public void setTotalmoney(double totalmoney) {
		this.totalmoney = totalmoney;
	}
	public double getWxtotalmoney() {
		return wxtotalmoney;
	}
	public void setWxtotalmoney(double wxtotalmoney) {
		this.wxtotalmoney = wxtotalmoney;
	}
	public int getWxpaynum() {
		return wxpaynum;
	}
	public void setWxpaynum(int wxpaynum) {
		this.wxpaynum = wxpaynum;
	}
	public double getAlitotalmoney() {
		return alitotalmoney;
	}
	public void setAlitotalmoney(double alitotalmoney) {
		this.alitotalmoney = alitotalmoney;
	}
	public String getBegintime() {
		return begintime;
	}
	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public int getAlipaynum() {
		return alipaynum;
	}
	public void setAlipaynum(int alipaynum) {
		this.alipaynum = alipaynum;
	}

    public int getQqpaynum() {
        return qqpaynum;
    }

    public void setQqpaynum(int qqpaynum) {
        this.qqpaynum = qqpaynum;
    }
    public double getQqtotalmoney() {
        return qqtotalmoney;
    }

    public void setQqtotalmoney(double qqtotalmoney) {
        this.qqtotalmoney = qqtotalmoney;
    }
    public int getYipaynum() {
        return yipaynum;
    }

    public void setYipaynum(int yipaynum) {
        this.yipaynum = yipaynum;
    }
    public double getYitotalmoney() {
        return yitotalmoney;
    }

    public void setYitotalmoney(double yitotalmoney) {
        this.yitotalmoney = yitotalmoney;
    }

    public int getCupwalletNum() {
        return cupwalletNum;
    }

    public void setCupwalletNum(int cupwalletNum) {
        this.cupwalletNum = cupwalletNum;
    }

    public double getCupwalletMoney() {
        return cupwalletMoney;
    }

    public void setCupwalletMoney(double cupwalletMoney) {
        this.cupwalletMoney = cupwalletMoney;
    }
}
