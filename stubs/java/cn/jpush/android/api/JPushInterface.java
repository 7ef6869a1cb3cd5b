/*
 * Stand-in for the JPush push service SDK (cn.jpush.android.api.JPushInterface). No registry
 * serves that SDK. This stand-in keeps the registration state the app sets and reads back (init,
 * alias, tags, stopped/resumed, debug mode) in this process; it connects to no push server.
 * Push messages reach the app as the broadcasts named by the ACTION_* and EXTRA_* constants below
 * (the values PushReceiver and the manifest use), which a test or a run sends itself.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPushInterface";

    /** Broadcast actions delivered to the app's push receiver. */
    public static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION = "cn.jpush.android.intent.CONNECTION";

    /** Extras of those broadcasts. */
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    /** JSON text with the message's own fields (PushReceiver reads "type"). */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static boolean inited;
    private static boolean stopped;
    private static boolean debugMode;
    private static String alias;
    private static Set<String> tags = new LinkedHashSet<String>();

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Only sets a flag. The real JPush SDK's init also starts its push service and connects to its
     * server.
     */
    public static synchronized void init(Context context) {
        inited = true;
        if (debugMode) {
            Log.d(TAG, "init");
        }
    }

    /** Stops push delivery until resumePush. */
    public static synchronized void onPause(Context context) {
        // In the real SDK, onPause records usage statistics and does not stop push; stopPush does
        // that. This stub stops push here.
        stopped = true;
        if (debugMode) {
            Log.d(TAG, "push stopped");
        }
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
        if (debugMode) {
            Log.d(TAG, "push resumed");
        }
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    /** Binds this device to alias; an empty alias removes the binding. */
    public static synchronized void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = (alias == null || alias.length() == 0) ? null : alias;
        if (debugMode) {
            Log.d(TAG, "setAlias sequence=" + sequence + " alias=" + alias);
        }
    }

    /**
     * Sets the alias (null leaves it, "" removes it) and the tags (null leaves them, an empty set
     * removes them), then reports the result to callback, if one is given.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags,
            TagAliasCallback callback) {
        String aliasNow;
        Set<String> tagsNow;
        synchronized (JPushInterface.class) {
            if (alias != null) {
                JPushInterface.alias = alias.length() == 0 ? null : alias;
            }
            if (tags != null) {
                JPushInterface.tags = new LinkedHashSet<String>(tags);
            }
            aliasNow = JPushInterface.alias;
            tagsNow = getTags();
        }
        if (callback != null) {
            // The callback runs at once on the caller's thread, always with code 0. The real SDK
            // reports the result later, after its server answers.
            callback.gotResult(0, aliasNow, tagsNow);
        }
    }

    /** For tests and runs: whether init was called in this process. */
    public static synchronized boolean isInited() {
        return inited;
    }

    /** For tests and runs: the alias this device is bound to, or null. */
    public static synchronized String getAlias() {
        return alias;
    }

    /** For tests and runs: the tags this device carries. */
    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
    }
}
