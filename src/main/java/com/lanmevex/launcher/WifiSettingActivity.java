/*
 * Shows the Wi-Fi networks found by a scan and lets the user join one with a password or drop the
 * current connection. onCreate registers WifiReceiver for signal, network-state and Wi-Fi on/off
 * broadcasts, and initEvent builds the list, starts a scan on a background thread and shows a
 * progress dialog. Each broadcast queues a delayed MAIN_REFRESH_UI message. mHandler then hides
 * the dialog, reads the scan results and the current SSID from WifiUtils, and refills the adapter.
 * currentWifiSid is shared by the receiver, the handler, row rendering and the login dialog. It
 * decides which row shows as connected and whether the dialog connects or disconnects.
 */
package com.lanmevex.launcher;

import alert.BottomInputDialog;
import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.StringUtils;
import com.common.WifiUtils;
import com.lanmevex.http.WifiDTO;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi设置界面
 */
public class WifiSettingActivity extends Activity implements CommonListAdapter.ListViewCallBacks, AdapterView.OnItemClickListener
{
    private static final String TAG = "WifiSettingActivity";
    private ListView wifiList;

    private CommonListAdapter wifiListAdapter;
    private WifiUtils wifiUtils;
    /**
     * Built once in initEvent and hidden, not dismissed, by the first refresh; onDestroy dismisses
     * it.
     */
    private AlertDialog progressDialog;

    private WifiReceiver wifiReceiver;

    /**
     * SSID of the current connection without surrounding quotes, or null when disconnected or
     * Wi-Fi is off; compared against ScanResult.SSID in rows and in the dialog.
     */
    private String currentWifiSid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_setting_layout);
        // 注册网络状态监听器
        wifiReceiver = new WifiReceiver();
        // All three actions end in the same delayed list refresh, so any change in signal,
        // connection or radio state redraws the list.
        IntentFilter intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.registerReceiver(wifiReceiver, intentFilter);
        initEvent();

    }

    private void initEvent() {
        wifiList = findViewById(R.id.wifi_list);
        wifiList.setEmptyView(findViewById(R.id.emptyView) );
        wifiListAdapter = new CommonListAdapter(this);
        wifiListAdapter.setListViewCallBacks(this);

        wifiList.setAdapter(wifiListAdapter);
        wifiList.setOnItemClickListener(this);
        wifiUtils = WifiUtils.getInstance();
        // Enabling the radio and scanning run off the main thread; scan results are not read here
        // but picked up by the handler after a broadcast arrives.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (!wifiUtils.isWifiEnabled()) {
                    wifiUtils.openWifi();
                }
                wifiUtils.startScan();
            }
        };
        thread.start();

        // The dialog stays up until the first MAIN_REFRESH_UI message, so the user sees it until
        // some Wi-Fi broadcast is received.
        if (progressDialog == null) {
            progressDialog = new HuzAlertDialog.Builder(WifiSettingActivity.this)
                    .setMessage(R.string.wifi_scanning).create();
        }
        progressDialog.show();
    }
    @Override
    public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
        // View-holder pattern: a recycled row keeps its looked-up views in its tag, so
        // findViewById runs only when a row is first inflated.
        WifiViewHolder holder ;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.setting_wifi_item, parent, false);
            holder = new WifiViewHolder();
            assert convertView != null;
            holder.wifiId = (TextView)convertView.findViewById( R.id.wifi_id );
            //显示连接还是未连接
            holder.wifiConnected = (TextView)convertView.findViewById( R.id.wifi_connected );
            holder.wifiIcon = (ImageView)convertView.findViewById( R.id.wifi_icon );
            convertView.setTag(holder);
        } else {
            holder = (WifiViewHolder)convertView.getTag();
        }

        WifiDTO wifiDTO = (WifiDTO)listItem;
        holder.wifiId.setText(wifiDTO.getScanResult().SSID);
        // When currentWifiSid is null, equals returns false, so every row shows as not connected.
        if (wifiDTO.getScanResult().SSID.equals( currentWifiSid  )) {
            holder.wifiConnected.setText(getString(R.string.wifi_connected));
        } else {
            holder.wifiConnected.setText(getString(R.string.wifi_unconnected));
        }

        LogMi.i(TAG, "level=" + wifiDTO.getScanResult().level + " freq=" + wifiDTO.getScanResult().frequency);
        // Signal level in dBm picks one of three icons: for example -45 gives wifilink3, -60 gives
        // wifilink2, and -65 gives wifilink1 because the middle band excludes -65.
        if (wifiDTO.getScanResult().level > -50) {
            holder.wifiIcon.setImageResource(R.drawable.wifilink3);
        } else if (wifiDTO.getScanResult().level > -65 && wifiDTO.getScanResult().level <= -50) {
            holder.wifiIcon.setImageResource(R.drawable.wifilink2);
        } else {
            holder.wifiIcon.setImageResource(R.drawable.wifilink1);
        }

        return convertView;
    }

    private final class WifiViewHolder {
        TextView wifiId;
        TextView wifiConnected;
        ImageView wifiIcon;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final WifiDTO wifiDTO = (WifiDTO)wifiListAdapter.getItem(position);
        showWifiLoginDlg(wifiDTO);
    }

    private void showWifiLoginDlg(final WifiDTO wifiDTO) {
        final BottomInputDialog dialog = new BottomInputDialog(WifiSettingActivity.this,
                getString(R.string.wifi_network, wifiDTO.getScanResult().SSID));
        dialog.setInputTxtEnable(true);
        dialog.setInputTxt("");
        String btnText = getString(R.string.wifi_connect);
        // For the network already in use, the button is relabelled and the field is locked with a
        // fixed text, which switches the dialog into disconnect mode.
        if (wifiDTO.getScanResult().SSID.equals(currentWifiSid)) {
            btnText = getString(R.string.cancel_wifi_connect);
            dialog.setInputTxtEnable(false);
            dialog.setInputTxt("11111111");
        }

        dialog.setConfirmBtn(btnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断按钮上的文字是连接还是取消连接
                if (getString(R.string.wifi_connect).equals(((Button)v).getText().toString())) {
                    LogMi.i(TAG, "connect start...");
                    final String password = dialog.getInputMsg();
                    // An empty password only shows a toast and leaves the dialog open for another
                    // try.
                    if (StringUtils.hasText(password)) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                LogMi.i(TAG, "SSID="+ wifiDTO.getScanResult().SSID);
                                // The outcome is not checked here; success or failure shows up
                                // later through a NETWORK_STATE_CHANGED broadcast and the list
                                // refresh it triggers.
                                wifiUtils.addNetwork(wifiUtils.createWifiInfo(wifiDTO.getScanResult().SSID, password, 3));
                            }
                        };
                        thread.start();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(WifiSettingActivity.this, R.string.wifi_psw_null,  2000).show();
                    }
                    LogMi.i(TAG, "connect end...");
                } else if (getString(R.string.cancel_wifi_connect).equals(((Button)v).getText().toString())) {
                    dialog.dismiss();
                    LogMi.i(TAG, "disconnect start...");
                    Thread thread = new Thread() {
                        public void run() {
                            // The network id is read when the thread runs, so it refers to
                            // whatever connection is active at that moment.
                            wifiUtils.disconnectWifi(wifiUtils.getNetworkId());
                        }
                    };
                    thread.start();
                    LogMi.i(TAG, "disconnect end...");
                }
            }
        });
        dialog.show();
    }


    public class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered this way runs on the main thread, so its writes to
            // currentWifiSid do not race with the handler or row rendering.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                LogMi.i(TAG, "wifi signal changed!");
                // The one-second delay lets WifiUtils catch up. Messages are not merged, so
                // several broadcasts within a second each cause their own refresh.
                mHandler.sendEmptyMessageDelayed(MAIN_REFRESH_UI, 1000);
            } else if (intent.getAction().equals(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    LogMi.i(TAG, "wifi disconnected");
                    wifiUtils.setWifiInfo(null);
                    mHandler.sendEmptyMessageDelayed(MAIN_REFRESH_UI, 1000);
                    // Cleared here, but the handler overwrites it from WifiUtils.getSSID() when
                    // the queued refresh runs.
                    currentWifiSid = null;
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiManager wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    wifiUtils.setWifiInfo(wifiInfo);
                    LogMi.i(TAG, "wifi connected " + wifiInfo.getSSID());
                    mHandler.sendEmptyMessageDelayed(MAIN_REFRESH_UI, 1000);
                }

            } else if (intent.getAction().equals(
                    WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to DISABLED and is treated as Wi-Fi off; the enabling
                // and disabling states fall through with no refresh.
                int wifistate = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                    LogMi.i(TAG, "wifi close!");
                    mHandler.sendEmptyMessageDelayed(MAIN_REFRESH_UI, 1000);
                    currentWifiSid = null;
                } else if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                    LogMi.i(TAG, "wifi open!");
                    mHandler.sendEmptyMessageDelayed(MAIN_REFRESH_UI, 1000);
                }
            }
        }
    }


    private static final int MAIN_REFRESH_UI = 1;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch views and the adapter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (MAIN_REFRESH_UI == msg.what) {
                 progressDialog.hide();

                wifiUtils.refreshWifi();
                currentWifiSid = wifiUtils.getSSID();
                // WifiInfo reports SSIDs wrapped in double quotes while ScanResult.SSID has none,
                // so "\"Home\"" becomes "Home" and can match a row.
                if (StringUtils.hasText(currentWifiSid) && currentWifiSid.contains("\"")) {
                    currentWifiSid = currentWifiSid.replaceAll("\"", "");
                }
                List<ScanResult> results = wifiUtils.getWifiList();
                List<DataInfo> dataInfoList = new ArrayList<DataInfo>();
                // With no results the adapter is emptied, and the list's empty view takes its
                // place.
                if (StringUtils.hasChildren(results)) {
                    for(ScanResult scanResult : results) {
                        dataInfoList.add(new WifiDTO(scanResult));
                    }
                    wifiListAdapter.setItems(dataInfoList);
                } else {
                    wifiListAdapter.clearItems();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wifiReceiver);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }
}
