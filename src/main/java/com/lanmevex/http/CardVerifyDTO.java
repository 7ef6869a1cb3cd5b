/*
 * Describes a card or coupon on top of UserDTO and builds three request maps, each value encrypted
 * with CDesUtil. Every map carries the uid joined with "<reqtime>" and the current 14-digit local
 * time. toCardInfo and toCardUse add the token. toCardUse also sends the money and rsv fields,
 * while toTTCardUse sends the password, stamped like the uid, instead of the token. The same id
 * goes out as payId, code or id depending on the map.
 */
package com.lanmevex.http;

import com.welnerel.utils.CDesUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CardVerifyDTO extends UserDTO{
    /**
     * These are public static and not final, so any code can reassign them.
     */
    public static int COUPON=1;
    public static int DISCOUNT=2;
	private String id;
	private float discount;
	private String title;
	private String meetcondition;
	private float money;
	private String rsv1;
	private String rsv2;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	
	public Map<String, String> toCardInfo() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		map.put("uid", CDesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", CDesUtil.encrypt(getToken()));
		map.put("payId", CDesUtil.encrypt(id));
		return map;
	}
	public Map<String, String> toCardUse() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		map.put("uid", CDesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		map.put("token", CDesUtil.encrypt(getToken()));
		map.put("code", CDesUtil.encrypt(id));
		// The US symbols keep the decimal separator a dot on any device locale, and the pattern
		// gives exactly two decimals. For example, 12.5f becomes "12.50" and 3f becomes "3.00".
		map.put("money", CDesUtil.encrypt(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(money)));
		map.put("rsv1", CDesUtil.encrypt(rsv1));
		map.put("rsv2", CDesUtil.encrypt(rsv2));
		return map;
	}

	public Map<String, String> toTTCardUse() {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());
		map.put("uid", CDesUtil.encrypt(getUid() + "<reqtime>" + timestamp));
		// Gets the same timestamp suffix as uid, built from the one timestamp string.
		map.put("pwd", CDesUtil.encrypt(getPwd() + "<reqtime>" + timestamp));
		map.put("id", CDesUtil.encrypt(id));
		return map;
	}


	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public String getMeetcondition() {
		return meetcondition;
	}

	public void setMeetcondition(String meetcondition) {
		this.meetcondition = meetcondition;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}
    
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	public String getRsv2() {
		return rsv2;
	}

	public void setRsv2(String rsv2) {
		this.rsv2 = rsv2;
	}

	public String getRsv1() {
		return rsv1;
	}

	public void setRsv1(String rsv1) {
		this.rsv1 = rsv1;
	}
	/**
	 * Declared last but used through getType and setType. Its default of 0 matches neither COUPON
	 * (1) nor DISCOUNT (2) until it is set.
	 */
	private int type;
}
