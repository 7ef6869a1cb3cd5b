/*
 * Wraps one private SharedPreferences file behind pairs of static getters and setters, one pair
 * per key. Each getter supplies its own default for a key never written. A fresh install therefore
 * reads push and speech on, auto-accept off, print method 1, first run true, and no saved user or
 * domain. Every setter commits synchronously on the calling thread. transPayType is the one method
 * that combines a stored value with other input.
 */
package com.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.launcher2.LauncherApplication;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.R;

/**
 * The app's settings, kept in the SharedPreferences file LauncherApplication.LAMIC_PHONE_APP_PREFERENCE:
 * the last login (auto-login), first run, the saved server domain, push/speech/auto-accept
 * switches (1 on, 0 off), the print method (1 one copy, 2 two copies) and the wallet alias.
 */
public class SharedPrefHelper {

    /**
     * These key strings are the stored names; renaming one makes the values written under the old
     * name unreadable.
     */
    private static final String KEY_LAST_UID = "last_uid";
    private static final String KEY_LAST_PWD = "last_pwd";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_NEW_DOMAIN = "new_domain";
    private static final String KEY_PUSH_STATUS = "push_status";
    private static final String KEY_SPEECH_STATUS = "speech_status";
    private static final String KEY_AUTO_ACCEPT_STATUS = "auto_accept_status";
    private static final String KEY_PRINT_METHOD = "print_method";
    private static final String KEY_WALLET_ALIAS = "lamic_wallet_alias";

    /**
     * Looked up on every call; the platform keeps one SharedPreferences instance per file name, so
     * repeated lookups reach the same data.
     */
    private static SharedPreferences getPreferences() {
        return LauncherApplication.getDefaultApplication().getSharedPreferences(
                LauncherApplication.LAMIC_PHONE_APP_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the account name and password of the user for the next start; a null password
     * (logout) is kept as none, so the next start fills in only the name.
     */
    public static void saveUserInfo(UserDTO userDTO) {
        // putString with null removes the key, so a user with a null uid also removes last_uid,
        // and findLastUserInfo then returns null.
        getPreferences().edit()
                .putString(KEY_LAST_UID, userDTO.getUid())
                .putString(KEY_LAST_PWD, userDTO.getPwd())
                .commit();
    }

    /**
     * The user saved by saveUserInfo (account name and password), or null when none was saved.
     */
    public static UserDTO findLastUserInfo() {
        SharedPreferences preferences = getPreferences();
        // Testing for the key, not for an empty value, is what lets null mean that nothing was
        // saved.
        if (!preferences.contains(KEY_LAST_UID)) {
            return null;
        }
        UserDTO userDTO = new UserDTO();
        userDTO.setUid(preferences.getString(KEY_LAST_UID, ""));
        // A removed password reads back as null, not "".
        userDTO.setPwd(preferences.getString(KEY_LAST_PWD, null));
        return userDTO;
    }

    public static boolean isFirstRun() {
        // Stays true until setFirstRun(false) has been stored.
        return getPreferences().getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(boolean firstRun) {
        getPreferences().edit().putBoolean(KEY_FIRST_RUN, firstRun).commit();
    }

    /**
     * The server domain set in About ("host" or "host:port"), or null when none was set.
     */
    public static String getNewDomain() {
        return getPreferences().getString(KEY_NEW_DOMAIN, null);
    }

    public static void modifyDomain(String domain) {
        // Stores the string as given; no host or port format is checked here.
        getPreferences().edit().putString(KEY_NEW_DOMAIN, domain).commit();
    }

    public static int getPushStatus() {
        return getPreferences().getInt(KEY_PUSH_STATUS, 1);
    }

    public static void modifyPushStatus(int status) {
        getPreferences().edit().putInt(KEY_PUSH_STATUS, status).commit();
    }

    public static int getSpeechStatus() {
        return getPreferences().getInt(KEY_SPEECH_STATUS, 1);
    }

    public static void modifySpeechStatus(int status) {
        getPreferences().edit().putInt(KEY_SPEECH_STATUS, status).commit();
    }

    public static int getAutoAcceptStatus() {
        return getPreferences().getInt(KEY_AUTO_ACCEPT_STATUS, 0);
    }

    public static void modifyAutoAcceptStatus(int status) {
        getPreferences().edit().putInt(KEY_AUTO_ACCEPT_STATUS, status).commit();
    }

    public static int getCurrentPrintMethod() {
        return getPreferences().getInt(KEY_PRINT_METHOD, 1);
    }

    public static void modifyPrintMethod(int printMethod) {
        getPreferences().edit().putInt(KEY_PRINT_METHOD, printMethod).commit();
    }

    /**
     * The name the merchant gives the wallet pay type, or "" when none was set.
     */
    public static String getLamicWalletAlias() {
        return getPreferences().getString(KEY_WALLET_ALIAS, "");
    }

    public static void modifyLamicWalletAlias(String alias) {
        getPreferences().edit().putString(KEY_WALLET_ALIAS, alias).commit();
    }

    /**
     * The label shown for a pay type: the wallet's label (R.string.pay_lmqb) becomes the
     * merchant's alias when one is set; every other pay type is shown as the server names it.
     */
    public static String transPayType(String payType) {
        String alias = getLamicWalletAlias();
        // Checked in this order: no alias, or a payType that differs from the wallet label in the
        // current language, returns payType unchanged; a null payType also comes back as null.
        if (StringUtils.hasText(alias)
                && LauncherApplication.getDefaultApplication().getString(R.string.pay_lmqb).equals(payType)) {
            return alias;
        }
        return payType;
    }
}
