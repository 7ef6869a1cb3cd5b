/*
 * Holds the fields of a payment order and builds the parameter maps for pay-code, pay-state,
 * refund, partial-refund and order-lookup requests. Most requests have a pair of builders. One
 * builder encrypts every value and adds uid and token, where uid carries a "<reqtime>" suffix with
 * the current time. The other, a "Sign" builder, returns the same business keys as plain text. The
 * lookup builders start from the parent's toSignPageCommonPara map. Request keys such as
 * payorderid, out_trade_no and orderid differ per request even though they all carry orderId.
 */
package com.lanmevex.http;

import com.welnerel.utils.CDesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderDTO extends PageCommonDTO {
	private String type;
	private String money;
	private String orderId;
	private String timestamp;
	private String payId;
	private String retmoneypwd;
	private String rebatesMoney;

	/**
	 * Stamps the creation time in a readable pattern. The builders below use their own compact
	 * per-request time instead of this field.
	 */
	public OrderDTO() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		timestamp = sDateFormat.format(new Date());
	}

	/**
	 * Only uid, money, type and timestamp are printed; ids and refund fields are left out.
	 */
	public String toString() {
		return "OrderDTO uid=" + getUid() + " money=" + money + " type=" + type
				+ " timestamp=" + timestamp;
	}

	

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> toPayCodePara() {
		Map<String, String> map = new HashMap<String, String>();
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, which
		// would matter if these builders run on timer threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// This local shadows the timestamp field, so the request time is always "now" and never
		// the creation time.
		String timestamp = dateFormat.format(new Date());
		map.put("uid", DesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", DesUtil.encrypt(getToken()));
		map.put("money", DesUtil.encrypt(money));
		map.put("type", DesUtil.encrypt(type));
		map.put("payorderid", DesUtil.encrypt(orderId));
		return map;
	}

	/**
	 * The same business keys as toPayCodePara, without uid and token, with values left
	 * unencrypted.
	 */
	public Map<String, String> toSignPayCodePara() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("money", money);
		map.put("type", type);
		map.put("payorderid", orderId);
		return map;
	}

	public Map<String, String> toPayStatePara() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		map.put("uid", DesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", DesUtil.encrypt(getToken()));
		map.put("out_trade_no", DesUtil.encrypt(orderId));
		return map;
	}

	/**
	 * OrderTimerTask posts this map on every polling run.
	 */
	public Map<String, String> toSignPayStatePara() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("out_trade_no", orderId);
		return map;
	}

	/**
	 * 退款
	 * @return
	 */
	public Map<String, String> toPayRefundPara() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		map.put("uid", DesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", DesUtil.encrypt(getToken()));
		map.put("orderid", DesUtil.encrypt(orderId));
		return map;
	}

	public Map<String, String> toPayRefundParaPart() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		// In this builder uid, orderid, retmoneypwd and rebatesMoney go through CDesUtil, while
		// token goes through DesUtil.
		map.put("uid", CDesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", DesUtil.encrypt(getToken()));
		map.put("orderid", CDesUtil.encrypt(orderId));
		map.put("retmoneypwd", CDesUtil.encrypt(retmoneypwd));
		map.put("rebatesMoney", CDesUtil.encrypt(rebatesMoney));
		return map;
	}

	/**
	 * The plain counterpart of toPayRefundParaPart, with no uid or token.
	 */
	public Map<String, String> toSignPayRefundParaPart() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid", orderId);
		map.put("retmoneypwd", retmoneypwd);
		map.put("rebatesMoney", rebatesMoney);
		return map;
	}
	/**
	 * 订单查询
	 * @return
	 */
	public Map<String, String> toFindPara() {
		// Builds on the parent's page-common map and adds the encrypted lookup id to it.
		Map<String, String> map = toSignPageCommonPara();
		map.put("findPayid", CDesUtil.encrypt(payId));
		return map;
	}

	public Map<String, String> toSignFindPara() {
		Map<String, String> map = toSignPageCommonPara();
		map.put("findPayid", payId);
		return map;
	}

	

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}


	public String getPayId() {
		return payId;
	}
	public void setPayId(String payId) {
		this.payId = payId;
	}
	public String getRetmoneypwd() {
		return retmoneypwd;
	}
	public void setRetmoneypwd(String retmoneypwd) {
		this.retmoneypwd = retmoneypwd;
	}
	public String getRebatesMoney() {
		return rebatesMoney;
	}
	public void setRebatesMoney(String rebatesMoney) {
		this.rebatesMoney = rebatesMoney;
	}
}
