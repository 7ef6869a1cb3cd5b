/*
 * Drives the app market against the stub server: the list of three apps, the pinyin search, an
 * app's info page, the download through DownloadManager and the install broadcast. download and
 * lastDownload play the system's download service by fetching the queued URI to its destination
 * over HTTP, then broadcasting completion. Installation is faked in two steps. A PackageInfo is
 * registered with the shadow package manager, then ACTION_PACKAGE_ADDED is handed straight to
 * AppReceiver. After that, both the info page and the market list must show the app as installed.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubState;

/** The app market, an app's page with its download and install, and AppReceiver telling both screens. */
public class MarketTest extends AppTestBase {

    @Test
    public void appIsFoundByPinyinDownloadedAndInstalled() throws Exception {
        login("cashier01", "123456");
        LamicMarketActivity market = Robolectric.buildActivity(LamicMarketActivity.class).setup().get();
        ListView list = market.findViewById(R.id.searchList);
        // The list loads asynchronously, so the test waits for three rows. Row 0 is this
        // launcher's own package, already installed; row 1 is not installed.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("计算器", name(list, 1));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.app_installed).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.app_installed).getVisibility());

        EditText search = market.findViewById(R.id.search_edit);
        // Pinyin initials match here; the mixed-case full pinyin "KuCun" below matches too.
        search.setText("jsq");
        // The adapter count and the child count are both awaited, because the filter changes the
        // adapter before the ListView lays out its rows.
        idleUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("计算器", name(list, 0));
        search.setText("KuCun");
        idleUntil(() -> list.getChildCount() == 1 && "库存助手".equals(name(list, 0)));
        search.setText("");
        // An empty query on the search button shows a toast, and the full list of three comes
        // back.
        market.findViewById(R.id.search_app).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);

        shadowOf(list).performItemClick(1);
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class,
                shadowOf(market).getNextStartedActivity()).setup().get();
        assertEquals("版本：1.2", text(info, R.id.version));
        // The info page shows the remark with its || separators as they are.
        assertEquals("简单计算||支持连续运算", text(info, R.id.app_info));
        assertEquals("立即下载", text(info, R.id.check_update));

        // The click queues a DownloadManager request. download then fetches it and broadcasts
        // completion, after which the page starts the installer on the saved file.
        info.findViewById(R.id.check_update).performClick();
        idleUntil(() -> true);
        download(info);
        Intent install = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        synchronized (StubServer.LOCK) {
            for (StubState.App a : StubServer.state().apps) {
                // Only the calculator's download counter on the stub server reached 1; every other
                // app stays at 0.
                assertEquals(a.packageName, "com.lanmevex.calculator".equals(a.packageName) ? 1 : 0, a.downloads);
            }
        }

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.lanmevex.calculator";
        pkg.versionName = "1.2";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // the system hands package:<name> to the manifest's receiver (Robolectric's own matching drops the data)
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lanmevex.calculator"));
        int n = 0;
        // Receivers are looked up with an intent that has no data URI. The full package: intent is
        // then delivered by hand, and exactly one AppReceiver must take it.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(added.getAction()))) {
            if (r instanceof AppReceiver && ++n > 0) r.onReceive(RuntimeEnvironment.getApplication(), added);
        }
        assertEquals(1, n);
        // Both open screens react to the one broadcast: the info page hides its button, and the
        // market list marks row 1 installed.
        idleUntil(() -> info.findViewById(R.id.check_update).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, info.findViewById(R.id.app_installed).getVisibility());
        idleUntil(() -> list.getChildAt(1).findViewById(R.id.app_installed).getVisibility() == View.VISIBLE);
    }

    @Test
    public void installedAppWithANewerVersionOffersTheUpdate() throws Exception {
        // The stub server gets a newer launcher version, 1.1, so the installed 1.0 shows as
        // outdated.
        stub("/stub/app?packageName=com.lanmevex.launcher&versionName=1.1");
        login("cashier01", "123456");
        LamicMarketActivity market = Robolectric.buildActivity(LamicMarketActivity.class).setup().get();
        ListView list = market.findViewById(R.id.searchList);
        idleUntil(() -> list.getChildCount() == 3);
        shadowOf(list).performItemClick(0);
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class,
                shadowOf(market).getNextStartedActivity()).setup().get();
        assertEquals("当前版本：1.0（有新版本）", text(info, R.id.version));
        assertEquals("立即更新", text(info, R.id.check_update));
        info.findViewById(R.id.check_update).performClick();
        DownloadManager dm = (DownloadManager) info.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is only inspected, not fetched. Its description and the versioned APK path
        // show that the update was queued.
        DownloadManager.Request r = shadowOf(dm).getRequest(lastDownload(dm));
        assertEquals("莱米收银下载中", shadowOf(r).getDescription().toString());
        assertTrue(shadowOf(r).getUri().toString().endsWith("/files/apk/com.lanmevex.launcher-2.apk"));
    }

    /** Plays the system's download service: fetches the queued file to its destination and reports it complete. */
    static void download(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = lastDownload(dm);
        DownloadManager.Request r = shadowOf(dm).getRequest(id);
        // The URI is fetched from the stub server over HTTP and written over any file already at
        // the request's destination.
        try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
            Files.copy(in, new File(shadowOf(r).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the same id that was read from the download table.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleUntil(() -> true);
    }

    static long lastDownload(DownloadManager dm) {
        // Every row of the download table is walked and the last row's id is kept. With no
        // downloads the result is -1.
        long id = -1;
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        return id;
    }

    static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
