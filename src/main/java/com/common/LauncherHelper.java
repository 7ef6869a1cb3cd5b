/*
 * Stateless static helpers used across the app; those that need a context without taking one as a
 * parameter reach the application through LauncherApplication.getDefaultApplication(). Most wrap
 * one platform call and turn its failure into a plain value: a missing package becomes false, ""
 * or -1, an unreadable image null, a missing permission "", and a bad number 0. The two network
 * readers differ in threading. loadImageFromNetwork blocks its caller, while loadHeaderBitmap
 * starts its own thread and hands the result back to the UI thread through the view.
 */
package com.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.launcher2.LauncherApplication;
import com.lanmevex.db.LogDomain;
import com.lanmevex.http.UserDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * App-wide helpers: operation log rows, keyboard, package versions, images from URLs, dialling,
 * sharing, notification settings, download progress and device ids.
 */
public class LauncherHelper {
    private static final String TAG = "LauncherHelper";

    /**
     * A row for the app_log table, stamped with the current user's uid and token.
     */
    public static LogDomain generateOperationDomain(String operation, String className, String data, String extra) {
        LogDomain logDomain = new LogDomain();
        logDomain.setOperationType(operation);
        logDomain.setClassName(className);
        logDomain.setData(data);
        logDomain.setExtra(extra);
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        // getUserInfo returns null when no user is logged in; the row is then returned with uid
        // and token left unset.
        if (userDTO != null) {
            logDomain.setUid(userDTO.getUid());
            logDomain.setToken(userDTO.getToken());
        }
        return logDomain;
    }

    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is closed, so any view in that
        // window will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the focused view of the activity.
     */
    public static void showSoftInputFromWindow(Activity activity) {
        // The input mode covers the window from now on, while the direct showSoftInput call below
        // handles the view that already has focus; with no focused view only the mode is set.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            LauncherApplication.getDefaultApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The versionName of an installed package, or "" when it is not installed.
     */
    public static String getVersionName(String packageName) {
        try {
            return LauncherApplication.getDefaultApplication().getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The versionCode of an installed package, or -1 when it is not installed.
     */
    public static int getVersionCode(String packageName) {
        try {
            return LauncherApplication.getDefaultApplication().getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Reads an image from a URL; blocks, so it runs off the UI thread. Null when it cannot be read.
     */
    public static Drawable loadImageFromNetwork(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                // createFromStream returns null for data it cannot decode, and this method returns
                // that null as it is; the url is passed as the drawable's source name.
                return Drawable.createFromStream(in, url);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "loadImageFromNetwork url=" + url + " ex=" + e.getMessage());
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy, so drawing on it changes the
            // drawable too.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain colour, report -1, so the bitmap
        // falls back to 1 by 1 pixel instead of failing in createBitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds set here remain on the drawable after the method returns.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the user's avatar: the one already loaded, else the image at the user's icon URL,
     * read off the UI thread and kept in the user for next time. Without either the view keeps
     * its own image.
     */
    public static void loadHeaderBitmap(final UserDTO userDTO, final ImageView imageView) {
        if (userDTO.getHeaderIcon() != null) {
            imageView.setImageBitmap(userDTO.getHeaderIcon());
            return;
        }
        final String iconUrl = userDTO.getIconUrl();
        if (!StringUtils.hasText(iconUrl)) {
            return;
        }
        // Each call made without a cached icon starts a new thread, so two quick calls for the
        // same user download the image twice.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(iconUrl).openStream();
                    final Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // A body that does not decode leaves the view and the user unchanged, so the
                    // next call tries the URL again.
                    if (bitmap != null) {
                        // post runs the block on the UI thread, where the view may be touched; the
                        // icon is cached there too, so later calls take the early return above.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                userDTO.setHeaderIcon(bitmap);
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(TAG, "loadHeaderBitmap url=" + iconUrl + " ex=" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void callNumber(Context context, String number) {
        // ACTION_DIAL only fills in the number and the user still starts the call, so no call
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Offers the text (and the image at imgPath, when one is given) to other apps through the
     * system chooser titled activityTitle.
     */
    public static void shareMsg(Context context, String activityTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The image is attached only for an existing regular file: an empty path or a directory
        // gives a text-only share.
        if (StringUtils.hasText(imgPath) && new File(imgPath).isFile()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system screen where the user allows this app's notifications.
     */
    public static void toSetNotifyPermission(Activity activity) {
        Intent intent = new Intent();
        // From Android O there is a per-app notification settings screen; earlier versions open
        // the app's details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    /**
     * Progress of a download: {bytes so far, total bytes (-1 while unknown), status}.
     */
    public static int[] getBytesAndStatus(long downloadId, DownloadManager downloadManager) {
        // These defaults come back when the id matches no row; status 0 equals no
        // DownloadManager.STATUS_* value, so it marks that case.
        int[] bytesAndStatus = new int[] {0, -1, 0};
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    bytesAndStatus[0] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytesAndStatus[1] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                // Closed in finally so the cursor is released even if a column read throws.
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * The text with the span (e.g. a text size) over text[start, end).
     */
    public static Spannable getFormatString(String text, int start, int end, Object span) {
        SpannableString spannable = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text later inserted at either edge.
        // For "¥12.50" with start 1 and end 3 the span covers "12"; a range outside the text
        // throws IndexOutOfBoundsException.
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void killMyProcess() {
        // The process ends at once, and activities get no further lifecycle callbacks.
        Process.killProcess(Process.myPid());
    }

    /**
     * A push notice that arrived: its text is spoken when speech is on.
     */
    public static void parsePushMsgs(Bundle bundle) {
        // The push payload carries the alert text under this key; nothing is spoken when the text
        // is empty or the speech status is not 1.
        String alert = bundle.getString("cn.jpush.android.ALERT");
        if (StringUtils.hasText(alert) && SharedPrefHelper.getSpeechStatus() == 1) {
            LauncherApplication.getDefaultApplication().notifySpeech(alert);
        }
    }

    /**
     * A goods barcode: EAN-13, EAN-8 or UPC-A digits with a valid check digit. Anything else
     * (e.g. a customer's pay code) is not.
     */
    public static boolean isGoodsCode(String code) {
        // code must not be null; codes of any other length are rejected before a digit is read.
        int length = code.length();
        if (length != 8 && length != 12 && length != 13) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            char c = code.charAt(i);
            // Any non-digit, the check digit included, makes the code invalid.
            if (c < '0' || c > '9') {
                return false;
            }
            // The last digit is the check digit, so it is left out of the sum.
            if (i < length - 1) {
                // weights 3 and 1 alternate from the digit next to the check digit
                int weight = ((length - 1 - i) % 2 == 1) ? 3 : 1;
                sum += (c - '0') * weight;
            }
        }
        // Worked through "96385074" (EAN-8): the first seven digits weighted 3,1,3,1,3,1,3 sum to
        // 86, and 10 - 86 % 10 = 4 matches the last digit, so it is a goods code. The outer % 10
        // turns a sum ending in 0 into check digit 0 rather than 10.
        return (10 - sum % 10) % 10 == code.charAt(length - 1) - '0';
    }

    /**
     * A typed amount, or 0 for text that is no number, such as a lone decimal point.
     */
    public static float parseMoney(String text) {
        try {
            // parseFloat trims surrounding whitespace and accepts forms like "1e3"; "", "." and
            // "abc" give 0.
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The Wi-Fi MAC address as the system reports it.
     */
    public static String getMac() {
        WifiManager wifiManager = (WifiManager) LauncherApplication.getDefaultApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * The device id (IMEI), or "" where the system does not give it to apps.
     */
    public static String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) LauncherApplication.getDefaultApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Without the phone-state permission the call throws SecurityException, which is
            // turned into "".
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }
}
