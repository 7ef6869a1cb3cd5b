/*
 * Wraps the system WifiManager in one shared instance. Call order matters: startScan asks for a
 * scan, and refreshWifi must run after the results arrive before getWifiList returns them. getSSID
 * and getNetworkId read whichever WifiInfo was captured at construction or last pushed in through
 * setWifiInfo. To join a network, build a config with createWifiInfo and pass it to addNetwork.
 */
package com.common;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.launcher2.LauncherApplication;

import java.util.List;

/**
 * Drives the WifiManager for the Wi-Fi settings screen. It keeps the last scan results (taken by
 * refreshWifi) and the connection info (taken at start and then set by the screen from the
 * connection broadcasts).
 */
public class WifiUtils {

    private static WifiUtils instance;

    private WifiManager wifiManager;

    private WifiInfo wifiInfo;

    private List<ScanResult> wifiList;

    private WifiUtils() {
        // The manager comes from the application context, so the long-lived singleton does not
        // hold on to an activity's context.
        wifiManager = (WifiManager) LauncherApplication.getDefaultApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * synchronized, so two threads asking at the same time still create only one instance.
     */
    public static synchronized WifiUtils getInstance() {
        if (instance == null) {
            instance = new WifiUtils();
        }
        return instance;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * Takes the latest scan results.
     */
    public void refreshWifi() {
        wifiList = wifiManager.getScanResults();
    }

    /**
     * Null until refreshWifi has been called at least once.
     */
    public List<ScanResult> getWifiList() {
        return wifiList;
    }

    public void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    /**
     * The SSID of the connected network as WifiInfo gives it (in double quotes), or null.
     */
    public String getSSID() {
        return wifiInfo == null ? null : wifiInfo.getSSID();
    }

    /**
     * The id of the connected network, or -1.
     */
    public int getNetworkId() {
        return wifiInfo == null ? -1 : wifiInfo.getNetworkId();
    }

    public void disconnectWifi(int netId) {
        // Disabling first keeps the system from joining this network again right after disconnect.
        wifiManager.disableNetwork(netId);
        wifiManager.disconnect();
    }

    /**
     * A configuration for the network: type 1 open, 2 WEP, 3 WPA/WPA2 with a pre-shared key.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, so Shop becomes "Shop".
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            // The WEP key goes in slot 0, quoted as a text passphrase, and both open and shared
            // authentication are allowed.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == 3) {
            // Quoted to mark a text passphrase rather than a hex key. Any type other than 1, 2 or
            // 3 leaves only the SSID set.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /**
     * Adds the network and connects to it; false when either step fails.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and && then skips enableNetwork. Passing true disables
        // the other networks so that this one is tried.
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }
}
