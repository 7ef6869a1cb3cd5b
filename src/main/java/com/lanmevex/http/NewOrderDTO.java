/*
 * Holds one order as a bean filled field by field, with a few derived views. Setting goodsDetail
 * parses it with fastjson into the goods list. Setting an 11-character phone builds a masked copy
 * for display. getEstimateTime builds and caches a display string from estimateTimesStr, and
 * getGoodsCount sums and caches item quantities. getDiscountMoney formats original minus actual
 * price, and the fee getters fall back to "0.00" when empty.
 */
package com.lanmevex.http;

import com.alibaba.fastjson.JSON;
import com.common.DataInfo;
import com.common.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

public class NewOrderDTO extends DataInfo{
	
	private String id;
    private String payid;
    private long createTime;
    private int goodCount;
    
    private String remark;

    private String receivingUserTel;
    private String receivingUserTel4Show;
    
    private String estimateTime;
    private String estimateTimesStr;
    
    
    private String receivingUserName;
    
    private boolean isSelfMention;

    private String receivingUserAddress;
    
    private int paytype;
    
    private String goodsDetail;
    
    private String orderStatus;
    
    private String subcashierId;
    private String subcashierName;
    
    private List<GoodsDTO> goodsList;
    
    private double actualPrice;
    
    private double discountPrice;
    
    private double originalPrice;
    
    private String mealNumber;
    
    private String orderingType;
    
    
    private String tableNum;
    
    private String seatNum;
    
    private String shippingFee;
    
    private String shoppingbagPrice;
    
    private String remoney;
    
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
    
	private UserPrePurchaseInfo userPrePurchaseInfo;
    
    public NewOrderDTO(){
    	
    }
    
    public UserPrePurchaseInfo getUserPrePurchaseInfo() {
		return userPrePurchaseInfo;
	}

	public void setUserPrePurchaseInfo(UserPrePurchaseInfo prePurchaseInfo) {
		this.userPrePurchaseInfo = prePurchaseInfo;
	}

	/**
	 * Shows only the payid, e.g. "payid=P1".
	 */
	public String toString(){
    	return "payid=" + payid;
    }


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	
	/**
	 * Backed by the isPrePurchase field declared further down, which defaults to false.
	 */
	public boolean isPrePurchase() {
		return isPrePurchase;
	}

	public void setIsPrePurchase(boolean isPrePurchase) {
		this.isPrePurchase = isPrePurchase;
	}

	/**
	 * A stored estimateTime always wins. With no estimateTimesStr either, the empty or null
	 * estimateTime is returned. Otherwise the result is computed once and cached in estimateTime,
	 * so later changes to estimateTimesStr or isSelfMention have no effect.
	 */
	public String getEstimateTime() {
		if(StringUtils.hasText(estimateTime)){
			return estimateTime;
		}else if(!StringUtils.hasText(estimateTimesStr)){
			return estimateTime;
		}
		//外卖订单、 2019-06-14 13:40:00 14:00分送达
		if(isSelfMention){
			 estimateTime=estimateTimesStr;
		}else{
			
			// Splitting is on single spaces. Exactly three parts turn "<date> 13:40:00 14:00" into
			// "<date> 13:40-14:00"; any other count keeps the raw string.
			String[] timesStr = estimateTimesStr.split(" ");
			if(timesStr.length==3){
				// substring(0,5) needs the middle part to have at least five characters or it
				// throws StringIndexOutOfBoundsException.
				estimateTime= timesStr[0] + " "+timesStr[1].substring(0,5)+"-"+timesStr[2];
			}else{
				estimateTime = estimateTimesStr;
			}
			 
		}
		return estimateTime;
	}

	public void setEstimateTime(String estimateTime) {
		this.estimateTime = estimateTime;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getReceivingUserName() {
		return receivingUserName;
	}

	public void setReceivingUserName(String receivingUserName) {
		this.receivingUserName = receivingUserName;
	}

	public String getReceivingUserAddress() {
		return receivingUserAddress;
	}

	public void setReceivingUserAddress(String receivingUserAddress) {
		this.receivingUserAddress = receivingUserAddress;
	}

	public String getSubcashierName() {
		return subcashierName;
	}

	public void setSubcashierName(String subcashierName) {
		this.subcashierName = subcashierName;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getPaytype() {
		return paytype;
	}

	public void setPaytype(int payType) {
		this.paytype = payType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPayid() {
		return payid;
	}

	public void setPayid(String payId) {
		this.payid = payId;
	}

	
	/**
	 * A null or empty string leaves the previous goodsList in place, and a cached goodCount is not
	 * reset.
	 */
	public void setGoodsDetail(String goodsDetail) {
		this.goodsDetail = goodsDetail;
		if(StringUtils.hasText(goodsDetail)){
			this.goodsList = JSON.parseArray(goodsDetail,GoodsDTO.class);
		}
	}


	public String getReceivingUserTel() {
		return receivingUserTel;
	}
	
	public String getReceivingUserTel4Show() {
		return receivingUserTel4Show;
	}
	
	public void setReceivingUserTel(String receivingUserTel) {
		this.receivingUserTel = receivingUserTel;
		// Keeps the first 3 and last 4 characters, so "12345678901" becomes "123****8901". Other
		// lengths leave receivingUserTel4Show at its earlier value.
		if(StringUtils.hasText(receivingUserTel) && receivingUserTel.length() == 11){
			receivingUserTel4Show = receivingUserTel.substring(0,3) + "****" + receivingUserTel.substring(7);
		}
	}

	public List<GoodsDTO> getGoodsList() {
		return goodsList;
	}

	/**
	 * Once the sum is positive it is cached and later goods-list changes are ignored; a zero sum
	 * is recomputed on each call. Quantities 2 and 3 give 5.
	 */
	public int getGoodsCount() {
		if(goodCount>0){
			return goodCount;
		}
		if(StringUtils.hasChildren(goodsList)){
			 for(GoodsDTO goodsDTO:goodsList) {  
				 goodCount = goodCount +goodsDTO.getQuantity();
            } 
		}
		return goodCount;
	}

	public void setGoodsList(List<GoodsDTO> goodsList) {
		this.goodsList = goodsList;
	}

	public boolean isSelfMention() {
		return isSelfMention;
	}
	public void setIsSelfMention(boolean isSelfMention) {
		this.isSelfMention = isSelfMention;
	}

	private boolean isPrePurchase;
	
	
	public String getSubcashierId() {
		return subcashierId;
	}

	public void setSubcashierId(String subcashierId) {
		this.subcashierId = subcashierId;
	}

	public String getGoodsDetail() {
		return goodsDetail;
	}
	
	
	public String getDadaClientOrderId() {
		return dadaClientOrderId;
	}

	public void setDadaClientOrderId(String dadaClientOrderId) {
		this.dadaClientOrderId = dadaClientOrderId;
	}


	private String dadaClientOrderId;
	private String distributionMode;

	public String getDistributionMode() {
		return distributionMode;
	}

	public void setDistributionMode(String distributionMode) {
		this.distributionMode = distributionMode;
	}

	public String getEstimateTimesStr() {
		return estimateTimesStr;
	}

	public void setEstimateTimesStr(String estimateTimesStr) {
		this.estimateTimesStr = estimateTimesStr;
	}

	public double getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(double actualPrice) {
		this.actualPrice = actualPrice;
	}

	public double getDiscountPrice() {
		return discountPrice;
	}
	/**
	 * Independent of the discountPrice field. DecimalFormat rounds HALF_EVEN, so 25.0 - 19.9 =
	 * 5.100000000000001 prints "5.10". An actual price above the original gives a negative string.
	 */
	public String getDiscountMoney() {
		Double discountMoney = originalPrice-actualPrice;
		return decimalFormat.format(discountMoney);
	}

	public void setDiscountPrice(double discountPrice) {
		this.discountPrice = discountPrice;
	}

	
	public double getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(double originalPrice) {
		this.originalPrice = originalPrice;
	}

	public String getMealNumber() {
		return mealNumber;
	}

	public void setMealNumber(String mealNumber) {
		this.mealNumber = mealNumber;
	}

	public String getTableNum() {
		return tableNum;
	}

	public void setTableNum(String tableNum) {
		this.tableNum = tableNum;
	}

	public String getSeatNum() {
		return seatNum;
	}

	public void setSeatNum(String seatNum) {
		this.seatNum = seatNum;
	}

	public String getOrderingType() {
		return orderingType;
	}

	public void setOrderingType(String orderingType) {
		this.orderingType = orderingType;
	}

	/**
	 * Nested holder for the exchange code attached to a pre-purchase order.
	 */
	public static class UserPrePurchaseInfo {
		private String exchangeCode;

		public String getExchangeCode() {
			return exchangeCode;
		}

		public void setExchangeCode(String exchangeCode) {
			this.exchangeCode = exchangeCode;
		}
	}

	/**
	 * Returns the stored string as is when it has text; it is not reformatted to two decimals.
	 */
	public String getShippingFee() {
		return StringUtils.hasText(shippingFee)?shippingFee:"0.00";
	}

	public void setShippingFee(String shippingFee) {
		this.shippingFee = shippingFee;
	}

	public String getShoppingbagPrice() {
		return StringUtils.hasText(shoppingbagPrice)?shoppingbagPrice:"0.00";
	}

	public void setShoppingbagPrice(String shoppingbagPrice) {
		this.shoppingbagPrice = shoppingbagPrice;
	}

	public String getRemoney() {
		return StringUtils.hasText(remoney)?remoney:"0.00";
	}

	public void setRemoney(String remoney) {
		this.remoney = remoney;
	}
}
