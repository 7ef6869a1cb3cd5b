/*
 * Adds pay-by-code fields to OrderDTO and turns them into two request maps. toBePayCodePara
 * encrypts every value with DesUtil and adds the time-stamped uid and the token.
 * toSignBePayCodePara holds the same business keys unencrypted, without uid or token. Both use the
 * keys money, rsv1, rsv2, vipcardid and code, plus gc only when goodsList has text.
 */
package com.lanmevex.http;

import android.util.Log;

import com.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BeOrderDTO extends OrderDTO {
	private static final String TAG = "BeOrderDTO";
	
	private String authCode;
	
	private String codeUrl;
	
	private String rsv1;
	
	private String rsv2;
	
	private String vipCardId;
	private String goodsList;
	/**
	 * Has only accessors; it does not go into either parameter map or toString.
	 */
	private double merfav;

	public String toString(){
		// Shows only authCode from this class, then the OrderDTO string on the next line.
		return "BeOrderDTO authCode="+authCode+" \n"+super.toString();
	}
	
	public String getAuthCode() {
		return authCode;
	}


	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	

	public String getCodeUrl() {
		return codeUrl;
	}

	public void setCodeUrl(String codeUrl) {
		this.codeUrl = codeUrl;
	}

	public Map<String, String> toBePayCodePara() {
		Map<String, String> map = new HashMap<String, String>();
		// A new formatter is built on each call. The pattern gives 14 digits of local time: year,
		// month, day, hour (24-hour), minute and second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		// The plain uid, the literal "<reqtime>" and the timestamp are joined before encryption. A
		// uid of 42 becomes 42<reqtime> followed by the 14 digits, so the ciphertext changes every
		// second.
		map.put("uid", DesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", DesUtil.encrypt(getToken()));
		map.put("money",  DesUtil.encrypt(getMoney()));
		map.put("rsv1",  DesUtil.encrypt(rsv1));
		map.put("rsv2",  DesUtil.encrypt(rsv2));
		map.put("vipcardid",  DesUtil.encrypt(vipCardId));
		map.put("code", DesUtil.encrypt(authCode));
		// An empty or null goodsList leaves the gc key out rather than sending an encrypted empty
		// value.
		if(StringUtils.hasText(goodsList)){
			map.put("gc", DesUtil.encrypt(goodsList));
		}
		
		Log.d(TAG, "uid="+getUid()+
				" money="+getMoney()+" vipCardId="+vipCardId+" rsv1="+rsv1+" rsv2="+rsv2);
		return map;
	}

	/**
	 * Uses the same keys and conditions as toBePayCodePara but keeps the raw values, and leaves
	 * out uid and token.
	 */
	public Map<String, String> toSignBePayCodePara(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("money", getMoney());
		map.put("rsv1", rsv1);
		map.put("rsv2", rsv2);
		map.put("vipcardid", vipCardId);
		map.put("code", authCode);
		if(StringUtils.hasText(goodsList)){
			map.put("gc", goodsList);
		}
		
		Log.d(TAG, "uid="+getUid()+
				" money="+getMoney()+" vipCardId="+vipCardId+" rsv1="+rsv1+" rsv2="+rsv2);
		return map;
	}
	
	
	public String getRsv1() {
		return rsv1;
	}

	public void setRsv1(String rsv1) {
		this.rsv1 = rsv1;
	}

	public String getRsv2() {
		return rsv2;
	}

	public void setRsv2(String rsv2) {
		this.rsv2 = rsv2;
	}

	public String getVipCardId() {
		return vipCardId;
	}

	public void setVipCardId(String vipCardId) {
		this.vipCardId = vipCardId;
	}

	public String getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(String goodsList) {
		this.goodsList = goodsList;
	}

	public double getMerfav() {
		return merfav;
	}

	public void setMerfav(double merFav) {
		this.merfav = merFav;
	}

}
