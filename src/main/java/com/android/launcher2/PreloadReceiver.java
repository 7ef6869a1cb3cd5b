/*
 * Answers any broadcast by running a PreloadTask against the application's LauncherProvider on a
 * new thread, and does nothing when there is no provider.
 */
package com.android.launcher2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PreloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final LauncherApplication app = (LauncherApplication) context.getApplicationContext();
        LauncherProvider provider = app.getLauncherProvider();
        if (provider != null) {
            PreloadTask preloadTask = new PreloadTask(this, provider);
            // The task runs on its own thread because onReceive runs on the main thread.
            new Thread(preloadTask).start();
        }
    }

}
