/*
 * Member card data that can be passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor move the five strings in the same fixed order, and CREATOR rebuilds
 * the object on the receiving side.
 */
package com.lanmevex.http;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member card: vipcarid, name, vipLevel, tel and credit (points).
 */
public class CreditCard implements Parcelable {
	private String vipcarid;
	private String name;
	private String vipLevel;
	private String tel;
	private String credit;

	public CreditCard() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding a field means
	 * changing both methods together, or the values shift into the wrong fields.
	 */
	protected CreditCard(Parcel in) {
		vipcarid = in.readString();
		name = in.readString();
		vipLevel = in.readString();
		tel = in.readString();
		credit = in.readString();
	}

	/**
	 * Android looks up this static field by the name CREATOR to unparcel the class.
	 */
	public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in);
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means no file descriptors are included in the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(vipcarid);
		dest.writeString(name);
		dest.writeString(vipLevel);
		dest.writeString(tel);
		dest.writeString(credit);
	}

	public String getVipcarid() {
		return vipcarid;
	}

	public void setVipcarid(String vipcarid) {
		this.vipcarid = vipcarid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(String vipLevel) {
		this.vipLevel = vipLevel;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}
}
