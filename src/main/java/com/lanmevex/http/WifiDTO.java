/*
 * Wraps a ScanResult, set once at construction, so it can be shown in lists of DataInfo.
 */
package com.lanmevex.http;

import android.net.wifi.ScanResult;

import com.common.DataInfo;

/**
 * A list item wrapping one Wi-Fi scan result.
 */
public class WifiDTO extends DataInfo {
	private ScanResult scanResult;

	public WifiDTO(ScanResult scanResult) {
		this.scanResult = scanResult;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}
}
