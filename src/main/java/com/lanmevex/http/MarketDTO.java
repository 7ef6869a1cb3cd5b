/*
 * Holds one store app entry: server data such as name, icon URL, remote version and download link,
 * plus local install state and a list of search terms. Naming the entry, through the constructor
 * or setAppName, rebuilds the terms from the space-stripped name, the results of
 * PinYinUtils.getHeadByStringPolyphone and PinYinUtils.hanziToPinyin; contains matches against
 * these terms. Setting the package name asks LauncherHelper for install state and local version.
 * Parceling writes the fields in a fixed order that the Parcel constructor reads back in the same
 * order, and the icon Drawable travels as a Bitmap that comes back as appBitmap, not appIcon.
 */
package com.lanmevex.http;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.common.DataInfo;
import com.common.LauncherHelper;
import com.common.PinYinUtils;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.List;

public class MarketDTO extends DataInfo implements Parcelable {
	
	private String appName;
	private String appIconUrl;
	private int downloadTimes;
	private int versionCode;
	private String versionName;
	private String packageName;
	/**
	 * Stays true until setPackageName or setInstalled changes it, so an entry whose package was
	 * never set reports installed.
	 */
	private boolean installed = true;
	private int localVersionCode;
	private String localVersionName;
	private String remark;
	private String dowloadUrl;
	/**
	 * Remains null until initQueryList runs.
	 */
	private List<String> stringList = null;
	/**
	 * Never written to a parcel directly; after a round trip only appBitmap holds the image.
	 */
	private Drawable appIcon;
	private Bitmap appBitmap;

	public MarketDTO() {

	}
	
	
	public MarketDTO(String appName) {
		super(appName.trim().replaceAll(" ", "").replaceAll("\\u0020", "").replaceAll("\\u3000", ""));
		LogMi.d("PinYinUtils","tag::" + this.getDataTag());
		this.appName = appName;
		initQueryList();
	}

	/**
	 * Term order is the tag, then every string from getHeadByStringPolyphone, then one from
	 * hanziToPinyin. Each call builds a new list, so repeated calls do not pile up duplicates.
	 * appName must be non-null.
	 */
	private void initQueryList(){
		this.setDataTag(appName.trim().replaceAll(" ", "").replaceAll("\\u0020", "").replaceAll("\\u3000", ""));
		stringList = new ArrayList<String>();
		stringList.add(getDataTag());
		stringList.addAll(PinYinUtils.getHeadByStringPolyphone(getDataTag()));
		stringList.add(PinYinUtils.hanziToPinyin(getDataTag()));
	}
	
	/**
	 * Case-sensitive substring match on any search term. An empty filter matches every entry. Only
	 * entries built with a name, given one through setAppName or rebuilt from a parcel have a term list.
	 */
	public boolean contains(String filterText){
		for(String str : stringList){
			if(str.contains(filterText))
				return true;
		}
		return false;
	}
	
	/**
	 * Each read must match writeToParcel's order and type exactly; a change on one side needs the
	 * same change on the other.
	 */
	public MarketDTO(Parcel in) {
		this.appName = in.readString();
		this.appIconUrl = in.readString();
		this.downloadTimes = in.readInt();
		this.versionCode = in.readInt();
		this.versionName = in.readString();
		this.packageName = in.readString();
		// Only the value 1 restores true; any other int means not installed.
		this.installed = in.readInt() == 1;
		this.localVersionCode = in.readInt();
		this.localVersionName = in.readString();
		this.remark = in.readString();
		this.dowloadUrl = in.readString();
		this.appBitmap = in.readParcelable(Bitmap.class.getClassLoader());
		initQueryList();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
		initQueryList();
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public int getDownloadTimes() {
		return downloadTimes;
	}

	public void setDownloadTimes(int downloadTimes) {
		this.downloadTimes = downloadTimes;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Local version fields are refreshed only when the package is installed. Otherwise they keep
	 * whatever values they held before.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
		this.installed = LauncherHelper.isAppInstalled(packageName);
		Log.i("MarketDTO","installed=" + installed);
		if(installed){
			this.localVersionName = LauncherHelper.getVersionName(packageName);
			this.localVersionCode = LauncherHelper.getVersionCode(packageName);
		}
			
	}

	public boolean isInstalled() {
		return installed;
	}

	/**
	 * Overrides the install flag without touching the local version fields.
	 */
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(appIconUrl);
		dest.writeInt(downloadTimes);
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeString(packageName);
		dest.writeInt(installed ? 1 : 0);
		dest.writeInt(localVersionCode);
		dest.writeString(localVersionName);
		dest.writeString(remark);
		dest.writeString(dowloadUrl);
		// LauncherHelper.drawableToBitmap converts the icon so it can be written as a Parcelable.
		if(appIcon != null){
			dest.writeParcelable(LauncherHelper.drawableToBitmap(appIcon), 0);
		}else{
			// keeps the parcel aligned with the constructor, which always reads a parcelable
			dest.writeParcelable(null, 0);
		}
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDowloadUrl() {
		return dowloadUrl;
	}

	public void setDowloadUrl(String dowloadUrl) {
		this.dowloadUrl = dowloadUrl;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	/**
	 * Android uses this to rebuild entries from a parcel; newArray returns an array of nulls for
	 * the framework to fill.
	 */
	public static final Parcelable.Creator<MarketDTO> CREATOR = new Parcelable.Creator<MarketDTO>() {
		@Override
		public MarketDTO createFromParcel(Parcel source) {
			return new MarketDTO(source);
		}

		@Override
		public MarketDTO[] newArray(int size) {
			return new MarketDTO[size];
		}
	};


	public int getLocalVersionCode() {
		return localVersionCode;
	}


	public void setLocalVersionCode(int localVersionCode) {
		this.localVersionCode = localVersionCode;
	}


	public String getLocalVersionName() {
		return localVersionName;
	}


	public void setLocalVersionName(String localVersionName) {
		this.localVersionName = localVersionName;
	}


	public Bitmap getAppBitmap() {
		return appBitmap;
	}


	public void setAppBitmap(Bitmap appBitmap) {
		this.appBitmap = appBitmap;
	}

}
