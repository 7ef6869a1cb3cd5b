/*
 * A plain data holder for one after-sale or refund order, passed around as DataInfo. Each instance
 * builds its own two-decimal DecimalFormat and exposes it through a getter; nothing in the class
 * formats values itself. The amount amtSum and the batch number are plain ints, and createTime is
 * a long.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import java.text.DecimalFormat;

public class OrderRefundDTO extends DataInfo {
	private String id;// 订单id
	private String afterSaleRemarks;// 信息补充
	private long createTime;// 下单时间
	private String afterSaleStatus;// 订单状态
	private String applyRefundType;// 退款方式
	private String type;//订单类型
	private int amtSum;// 售后总额
	private String goodsDetail;// 商品信息
	private int bathNumber;// 批次号
	private String cashierid;// 收银帐号
	private String userRemarks;// 用户退款备注,经常为退款原因
	private String payOrderId;// 支付单号
	/**
	 * With the pattern "0.00" the output always has two fraction digits and at least one integer
	 * digit. For example, 3.5 formats as "3.50" and 0.456 rounds to "0.46".
	 */
	private DecimalFormat decimalFormat;
	private String refund;
	private boolean isRefund;

	public OrderRefundDTO() {
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Prints only id, under the label "payid".
	 */
	public String toString() {
		return  "payid="+id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	 
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}


	public String getAfterSaleRemarks() {
		return afterSaleRemarks;
	}

	public void setAfterSaleRemarks(String afterSaleRemarks) {
		this.afterSaleRemarks = afterSaleRemarks;
	}

	public String getAfterSaleStatus() {
		return afterSaleStatus;
	}

	public void setAfterSaleStatus(String afterSaleStatus) {
		this.afterSaleStatus = afterSaleStatus;
	}

	public String getApplyRefundType() {
		return applyRefundType;
	}

	public void setApplyRefundType(String applyRefundType) {
		this.applyRefundType = applyRefundType;
	}

	public int getBathNumber() {
		return bathNumber;
	}

	public void setBathNumber(int bathNumber) {
		this.bathNumber = bathNumber;
	}

	public String getCashierid() {
		return cashierid;
	}

	public void setCashierid(String cashierid) {
		this.cashierid = cashierid;
	}

	
	public String getUserRemarks() {
		return userRemarks;
	}

	public void setUserRemarks(String userRemarks) {
		this.userRemarks = userRemarks;
	}

	
	public String getPayOrderId() {
		return payOrderId;
	}

	public void setPayOrderId(String payOrderId) {
		this.payOrderId = payOrderId;
	}

	
	public String getRefund() {
		return refund;
	}

	public void setRefund(String refund) {
		this.refund = refund;
	}

	public DecimalFormat getDecimalFormat() {
		return decimalFormat;
	}

	public void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}
	/**
	 * Under JavaBean rules, isRefund() describes a boolean property named "refund", the same name
	 * as the String getRefund/setRefund pair, while setIsRefund describes a property named
	 * "isRefund". Bean-based mappers may therefore pair these accessors unexpectedly.
	 */
	public boolean isRefund() {
		return isRefund;
	}
	public void setIsRefund(boolean refund) {
		this.isRefund = refund;
	}
	public int getAmtSum() {
		return amtSum;
	}
	public void setAmtSum(int amtSum) {
		this.amtSum = amtSum;
	}

	public String getGoodsDetail() {
		return goodsDetail;
	}

	public void setGoodsDetail(String goodsDetail) {
		this.goodsDetail = goodsDetail;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
