/*
 * Holds one quick-pay amount with its use count, last use time and extra text, and orders
 * instances by use count, highest first.
 */
package com.lanmevex.db;

public class FastPayDomain extends CommonDomain implements Comparable<FastPayDomain>{
    
    private int payTimes;
	private String payMoney;
	private long lastUseTime;
	private String extra;

	public int getPayTimes() {
		return payTimes;
	}
	public void addPayTimes() {
		payTimes++;
	}
	public void setPayTimes(int payTimes) {
		this.payTimes = payTimes;
	}
	public String getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(String payMoney) {
		this.payMoney = payMoney;
	}
	public long getLastUseTime() {
		return lastUseTime;
	}
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	@Override
	public int compareTo(FastPayDomain another) {
		// The arguments are swapped so a larger count sorts first: this at 5 against another at 2
		// gives Integer.compare(2, 5) = -1.
		return Integer.compare(another.getPayTimes(), this.getPayTimes());
	}
	
	
	
}
