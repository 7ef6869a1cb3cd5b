/*
 * Builds absolute path texts for the two storage locations the code uses.
 */
package com.welnerel.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Storage paths: the device's built-in shared storage (camera temp files) and the folder for
 * downloaded packages.
 */
public class SDUtils {

    /**
     * The primary shared storage of the device, where other apps (the camera) can write too.
     */
    public static String getJustInternalSDPath(Context context) {
        // The context is not used; the path comes from Environment alone.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's own download folder on shared storage; DownloadManager may write there and no
     * storage permission is needed from API 19 on.
     */
    public static String getLamicDownloadPath(Context context) {
        // The folder lies under the app's own directory on shared storage and is deleted with the
        // app when it is uninstalled.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
}
