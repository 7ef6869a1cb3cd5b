/*
 * A coupon check result carried between screens as a Parcelable, with the amounts kept as text.
 * writeToParcel writes the five strings and then canUse as one byte, and the Parcel constructor
 * reads them back in the same order.
 */
package com.lanmevex.http;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon check result: money, discount, relPay (what is left to pay), couponId, couponCode and
 * whether the coupon can be used.
 */
public class DiscountInfo implements Parcelable {
	private String money;
	private String discount;
	private String relPay;
	private String couponId;
	private String couponCode;
	/**
	 * Defaults to false until it is set.
	 */
	private boolean canUse;

	public DiscountInfo() {
	}

	/**
	 * The order must match writeToParcel field for field, or a value such as couponCode would be
	 * read into another field.
	 */
	protected DiscountInfo(Parcel in) {
		money = in.readString();
		discount = in.readString();
		relPay = in.readString();
		couponId = in.readString();
		couponCode = in.readString();
		// Any non-zero byte reads back as true.
		canUse = in.readByte() != 0;
	}

	/**
	 * Android finds this field by the name CREATOR when rebuilding a DiscountInfo from a Parcel.
	 */
	public static final Creator<DiscountInfo> CREATOR = new Creator<DiscountInfo>() {
		@Override
		public DiscountInfo createFromParcel(Parcel in) {
			return new DiscountInfo(in);
		}

		@Override
		public DiscountInfo[] newArray(int size) {
			return new DiscountInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(money);
		dest.writeString(discount);
		dest.writeString(relPay);
		dest.writeString(couponId);
		dest.writeString(couponCode);
		// Parcel has no boolean writer used here, so canUse is stored as 1 for true and 0 for
		// false.
		dest.writeByte((byte) (canUse ? 1 : 0));
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getRelPay() {
		return relPay;
	}

	public void setRelPay(String relPay) {
		this.relPay = relPay;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public boolean isCanUse() {
		return canUse;
	}

	public void setCanUse(boolean canUse) {
		this.canUse = canUse;
	}
}
