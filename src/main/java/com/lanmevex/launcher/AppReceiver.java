/*
 * Receives package added, replaced and changed broadcasts, cuts the package name out of the intent
 * data string and passes it to every registered AppInstallCallback. The callbacks live in a static
 * list shared by all instances, filled by addInstallCallback and drained by removeInstallCallback.
 * A screen such as AppInfoActivity must therefore remove itself when it is done.
 */
package com.lanmevex.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.StringUtils;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用安装替换更新广播接收
 */
public class AppReceiver extends BroadcastReceiver {

	private static final String TAG = "AppReceiver";
	
	/**
	 * Static, so broadcasts handled by any instance reach the callbacks registered through the
	 * static methods.
	 */
	private static List<AppInstallCallback> installCallbacks = new ArrayList<AppInstallCallback>();
	
	private static final int PACKAGE_NAME_START_INDEX = 8;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			LogMi.i(TAG, "packageName=" + intent);
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) 
					|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) 
					|| intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
				//安装成功获于替换更新广播
				String data = intent.getDataString();
				// The data must be longer than PACKAGE_NAME_START_INDEX so that the substring from
				// that index is non-empty, e.g. a 12-character string yields its last 4
				// characters.
				if(data != null && data.length() > PACKAGE_NAME_START_INDEX) {
					String packageName = data.substring(PACKAGE_NAME_START_INDEX);
					LogMi.i(TAG, "packageName=" + packageName);
					if(HnStringUtils.hasChildren(installCallbacks)) {
						if(StringUtils.hasText(packageName)) {
							for(AppInstallCallback installCallback : installCallbacks) {
								installCallback.notifyAppInstall(packageName);
							}
						}
					}
				}
			}
		}
	}

	public static void addInstallCallback(AppInstallCallback installCallback) {
		// A callback already in the list is not added twice, so repeated downloads on one screen
		// still notify it once per broadcast.
		if(!installCallbacks.contains(installCallback)) {
			LogMi.i(TAG, "add installCallback=" + installCallback);
			installCallbacks.add(installCallback);
		}
	}
	
	public static void removeInstallCallback(AppInstallCallback installCallback) {
		if(HnStringUtils.hasChildren(installCallbacks)) {
			LogMi.i(TAG, "remove installCallback=" + installCallback);
			installCallbacks.remove(installCallback);
		}
	}
	
	public interface AppInstallCallback {
		/**
		 * 通知应用安装成功
		 * @param packageName
		 */
		public void notifyAppInstall(String packageName);
	}
}
