/*
 * Shows one market app's details, taken from the "app" intent extra, and downloads its APK through
 * the system DownloadManager. A click on the update button enqueues the download and registers a
 * completion receiver and an install callback. It then drives a bottom dialog through mHandler
 * messages: a start message shows the dialog, progress messages poll every second, and the
 * completion message stops polling and hides it. When the download finishes the APK is opened for
 * installation. When AppReceiver reports this package as installed, the screen is refreshed.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.LauncherHelper;
import com.lanmevex.http.MarketDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.SDUtils;

import java.io.File;

public class AppInfoActivity extends AbstractTaskActivity implements View.OnClickListener, AppReceiver.AppInstallCallback {
	
	private static final String TAG = "AppInfoActivity";
	
	private Button checkUpdate;
	private TextView appInfo;
	private ImageView appIcon;
	private TextView appDownloadTimes;
	private TextView appName;
	private TextView appInstalled;
	private TextView version;
	private MarketDTO marketDTO;
	
	private DownloadManager manager;
	private DownloadCompleteReceiver receiver;
	/**
	 * Id returned by enqueue for the active download. It is set to -1 once its completion
	 * broadcast is handled, so later broadcasts for that id are ignored.
	 */
	private long currentDownId;
	/**
	 * Full path of the APK being downloaded, read again by DownloadCompleteReceiver to start
	 * installation.
	 */
	private String apkFileName;
	private BottomDialog downloadBottomDialog;
	/**
	 * Distinct what codes for mHandler: progress poll, dialog start, download finished, and
	 * refresh after install.
	 */
	private final int DOWNLOAD_MSG = 0x1111;
	private final int DOWNLOAD_START_MSG = 0x1112;
	private final int DOWNLOAD_OVER_MSG = 0x1113;
	private final int REFRESH_UI = 0x1114;
	/**
	 * Counts cancel attempts on the progress dialog and is reset to 0 each time a download starts.
	 */
	private int clickExitDownloadTimes = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_market_app_info_layout);
		// The extra must be present, because setupViews dereferences marketDTO at once.
		marketDTO = this.getIntent().getParcelableExtra("app");
		setupViews();
	}

	private void setupViews() {
		topBar = (TopBar)this.findViewById(R.id.main_topbar);
		topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
		topBar.getLeftButton().setBackgroundResource(R.drawable.ic_return);
		topBar.setLeftBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topBar.setTitle(R.string.lamic_market);
		checkUpdate = (Button)this.findViewById(R.id.check_update);
		checkUpdate.setOnClickListener(this);
		appName = (TextView)this.findViewById(R.id.app_name);
		appName.setText(marketDTO.getAppName());
		appIcon = (ImageView)this.findViewById(R.id.app_icon);
		if(marketDTO.getAppBitmap() != null) {
			appIcon.setImageBitmap(marketDTO.getAppBitmap());
		}
		appInfo = (TextView)this.findViewById(R.id.app_info);
		appInfo.setText(marketDTO.getRemark());
		appInstalled = (TextView)this.findViewById(R.id.app_installed);
		version = (TextView)this.findViewById(R.id.version);
		// The button is enabled only for an installed app whose local version code is lower than
		// the market one, e.g. local 3 and market 5. An equal or higher local code disables it.
		// For an app that is not installed only the label changes, so its enabled state comes from
		// the layout.
		if(marketDTO.isInstalled()) {
			appInstalled.setVisibility(View.VISIBLE);
			version.setText(getString(R.string.app_version, marketDTO.getLocalVersionName()));
			if(marketDTO.getLocalVersionCode() < marketDTO.getVersionCode()) {
				checkUpdate.setEnabled(true);
				checkUpdate.setText(getString(R.string.update_now));
				version.setText(getString(R.string.app_version_new, marketDTO.getLocalVersionName()));
			} else {
				checkUpdate.setEnabled(false);
			}
		} else {
			appInstalled.setVisibility(View.GONE);
			version.setText(getString(R.string.app_version, marketDTO.getVersionName()));
			checkUpdate.setText(getString(R.string.download_now));
		}
		appDownloadTimes = (TextView)this.findViewById(R.id.app_download_times);
		appDownloadTimes.setText(getString(R.string.app_down_times, marketDTO.getDownloadTimes()));
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.check_update:
			// Any local version code above 0 counts as an update, which only selects the
			// notification description.
			downloadLamicApp(marketDTO.getDowloadUrl(), marketDTO.getAppName(), marketDTO.getPackageName(), marketDTO.getLocalVersionCode() > 0);
			break;
		default:
			break;
		}
	}

	private void downloadLamicApp(String url, String appName, String packageName, boolean isUpdate) {
		manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE );
        receiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        registerReceiver(receiver, intentFilter);
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        //获取下载文件的路径（包含文件名），
        String sdPath = SDUtils.getJustInternalSDPath(this);
        String filePathStr = sdPath + "/lamic";
        File filePath = new File(filePathStr);
        LogMi.i(TAG, "filePath=" + filePath);
        if(!filePath.exists()) {
        	filePath.mkdirs();
        }
        // The timestamp keeps each download's file distinct, e.g. package com.x at millis 123
        // gives sdPath/lamic/lamiccom.x123.apk.
        apkFileName = filePathStr + "/lamic" + packageName + System.currentTimeMillis() + ".apk";
        LogMi.i(TAG, "apkFileName=" + apkFileName);
        File file = new File(apkFileName);
        down.setDestinationUri(Uri.fromFile(file));
        down.setTitle(appName);
        if(isUpdate) {
        	down.setDescription(getString(R.string.lamic_app_downloading1, appName));
        } else {
        	down.setDescription(getString(R.string.lamic_app_downloading, appName));
        }
        
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        down.setMimeType("application/vnd.android.package-archive");
        //将下载请求放入队列
        currentDownId = manager.enqueue(down);
        LogMi.i(TAG, "currentDownId=" + currentDownId);
        // The install callback is added only once a download starts, which matches its removal in
        // onDestroy under the receiver check.
        AppReceiver.addInstallCallback(this);
        // Dialog setup runs inside mHandler, which then starts the progress polling.
        mHandler.sendEmptyMessageDelayed(DOWNLOAD_START_MSG, 10);
	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 如果广播的Intent的action为DownloadManager.ACTION_DOWNLOAD_COMPLETE 说明已经下载完成
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				LogMi.i(TAG, " download complete! id : " + downId + " currentId=" + currentDownId);
				// Completions of other downloads are ignored. The finish message is sent before
				// the file check, so the dialog closes even when the APK is missing.
				if(downId == currentDownId) {
					mHandler.sendEmptyMessage(DOWNLOAD_OVER_MSG);
					currentDownId = -1;
					File file = new File(apkFileName);
					if(!file.exists()) {
						LogMi.e(TAG, " download file unexist!");
						return;
					}
					Intent installIntent = new Intent();
					installIntent.setAction(Intent.ACTION_VIEW);
					installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Opens the file with the package-archive type for the system installer.
					// Success is reported later through notifyAppInstall.
					startActivity(installIntent);
				}
			}
		}
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DOWNLOAD_MSG:
				int[] result = LauncherHelper.getBytesAndStatus(currentDownId, manager);
				// The first two entries give an integer percent, e.g. 512 and 2048 give 25.
				// Polling repeats every second until this reaches 100 or DOWNLOAD_OVER_MSG removes
				// the queued polls.
				int percent = (result[0] * 100) / result[1];
				LogMi.i(TAG, "percent=" + percent);
				downloadBottomDialog.setMessage(getString(R.string.lamic_app_downloading2, percent));
				if(percent < 100) {
					mHandler.sendEmptyMessageDelayed(DOWNLOAD_MSG, 1000);
				}
				break;
			case DOWNLOAD_START_MSG:
				if (downloadBottomDialog == null) {
					downloadBottomDialog = new BottomDialog(AppInfoActivity.this, getString(R.string.lamic_app_downloading2, 0));
					downloadBottomDialog.show();
				} else {
					downloadBottomDialog.setMessage(getString(R.string.lamic_app_downloading2, 0));
					downloadBottomDialog.show();
				}
				// Cancelling re-shows the dialog until the count reaches 2. The first two cancels
				// increment the count and re-show it, and the third hides it.
				downloadBottomDialog.setCancelCallback(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if(clickExitDownloadTimes >= 2) {
							downloadBottomDialog.hide();
						} else {
							clickExitDownloadTimes++;
							downloadBottomDialog.show();
						}
					}
				});
				clickExitDownloadTimes = 0;
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_MSG, 10);
				break;
			case DOWNLOAD_OVER_MSG:
				// Removing queued DOWNLOAD_MSG stops the one-second polling loop started at
				// DOWNLOAD_START_MSG.
				mHandler.removeMessages(DOWNLOAD_MSG);
				if(downloadBottomDialog != null) {
					downloadBottomDialog.hide();
				}
				break;
			case REFRESH_UI:
				// Shows the market version name now that the app is installed, and hides the
				// button so no further download starts from this screen.
				version.setText(getString(R.string.app_version, marketDTO.getVersionName()));
				checkUpdate.setVisibility(View.GONE);
				appInstalled.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	@Override
	public void notifyAppInstall(String packageName) {
		// Callbacks arrive for every installed package, so only this screen's package triggers a
		// refresh, posted through mHandler.
		if(marketDTO.getPackageName().equals(packageName)) {
			mHandler.sendEmptyMessage(REFRESH_UI);
		}
	}

	@Override
	protected void onDestroy() {
		// receiver is set only after a download has started, which is also when the install
		// callback was added. Removing the callback releases this activity from AppReceiver's
		// static list.
		if(receiver != null) {
			this.unregisterReceiver(receiver);
			AppReceiver.removeInstallCallback(this);
		}
		if(downloadBottomDialog != null) {
			downloadBottomDialog.dismiss();
		}
		manager = null;
		super.onDestroy();
	}
	
	
}
