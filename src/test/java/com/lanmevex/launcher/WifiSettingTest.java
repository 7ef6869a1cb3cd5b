/*
 * Runs the Wi-Fi settings screen against Robolectric's WifiManager. Scan results are set on the
 * shadow, and the screen lists them. A tap asks for a password and then adds and enables a
 * configuration. A connection broadcast marks the row as connected, and a second tap disconnects.
 * Steps that finish later are awaited with idleUntil from AppTestBase, and text reads one field of
 * a list row.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi settings screen over WifiUtils and the system's WifiManager (Robolectric's). */
public class WifiSettingTest extends AppTestBase {

    @Test
    public void networksAreListedJoinedWithAPasswordAndLeft() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("LMX-Shop", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -45, 2412),
                ShadowScanResult.newInstance("Guest", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -70, 2437)));
        // the system's sticky Wi-Fi state reaches the screen's receiver when it registers
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        WifiSettingActivity wifi = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        ListView list = wifi.findViewById(R.id.wifi_list);
        // The rows appear only after the screen has handled the scan results, so the test waits
        // for two laid-out children before reading row 0.
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("LMX-Shop", text(list, 0, R.id.wifi_id));
        assertEquals("未连接", text(list, 0, R.id.wifi_connected));

        shadowOf(list).performItemClick(0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("请输入“LMX-Shop”的密码", ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.findViewById(R.id.dialog_ok).performClick();
        // An empty password only raises a toast and keeps the dialog open, so the same d takes the
        // second try.
        assertEquals("请输入WiFi密码", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.input_msg)).setText("lmx12345");
        d.findViewById(R.id.dialog_ok).performClick();
        idleUntil(() -> shadowOf(wm).getLastEnabledNetwork() != null);
        // The shadow keeps the last enabled network as a pair whose first value is the network id.
        // The configuration saved under that id holds the SSID and key in double quotes, as
        // WifiConfiguration wants for text values.
        int netId = shadowOf(wm).getLastEnabledNetwork().first;
        WifiConfiguration cfg = shadowOf(wm).getWifiConfiguration(netId);
        assertEquals("\"LMX-Shop\"", cfg.SSID);
        assertEquals("\"lmx12345\"", cfg.preSharedKey);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LMX-Shop");
        shadowOf(info).setNetworkId(netId);
        // The connection info is set before the broadcast so that the refresh it triggers finds
        // LMX-Shop with this id connected. The Guest row stays not connected.
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        idleUntil(() -> "已连接".equals(text(list, 0, R.id.wifi_connected)));
        assertEquals("未连接", text(list, 1, R.id.wifi_connected));

        shadowOf(list).performItemClick(0);
        d = ShadowDialog.getLatestDialog();
        assertEquals("断开连接", ((TextView) d.findViewById(R.id.dialog_ok)).getText().toString());
        // For the connected network the same dialog turns into a disconnect prompt with the
        // password field disabled. Confirming it must disable netId.
        assertFalse(d.findViewById(R.id.input_msg).isEnabled());
        d.findViewById(R.id.dialog_ok).performClick();
        idleUntil(() -> !shadowOf(wm).isNetworkEnabled(netId));
    }

    /**
     * row must be a laid-out child. getChildAt gives null for a row off screen, which ends in a
     * NullPointerException.
     */
    static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
