/*
 * Reads this app's versionCode from the PackageManager.
 */
package com.lanmevex.launcher;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version.
 */
public class Config {

    /**
     * The versionCode of this app, or -1 when the package cannot be read.
     */
    public static int getVerCode(Context context) {
        try {
            // Flag 0 asks for no extra package details, and versionCode is filled in regardless.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
