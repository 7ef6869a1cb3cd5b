/*
 * Exercises the Me tab and the screens it opens against the stub server: account header, share and
 * dial intents, About with its hidden domain dialog, settings with logout and update, mall
 * auto-accept and auto-cancel, password change and feedback. meTab finds the tab by its label,
 * clicks it and takes the fragment's view from the pager adapter. open clicks a row, checks the
 * started component and builds that activity from the intent. nextDialog waits for a new
 * non-progress dialog, so each step records the latest dialog before its click. The stub server's
 * state is read under StubServer.LOCK.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;
import com.common.SharedPrefHelper;
import com.lanmevex.http.HttpUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.StubState;

/** The Me tab (AboutMeFragment) and the screens it opens, against the back-end stand-in. */
public class MeTabTest extends AppTestBase {

    /** Taps the last tab of the logged-in launcher and answers the Me tab's view. */
    private static View meTab(LanmeVexActivity launcher) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.indicator)).getChildAt(0);
        // The tab is taken by position from the end, so this works whatever number of tabs the
        // account shows.
        TextView me = (TextView) tabs.getChildAt(tabs.getChildCount() - 1);
        assertEquals("我的", me.getText().toString());
        me.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = launcher.findViewById(R.id.pager);
        AboutMeFragment fragment = (AboutMeFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return fragment.getView();
    }

    /** Clicks the view and builds the activity the app started from it. */
    private static <T extends Activity> T open(Activity from, View click, Class<T> type) {
        click.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The component is checked before building, so a click that opens the wrong screen fails
        // with a clear message.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // The window's decor view is searched, so any view in the activity's window is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The message of the next message dialog (not a progress one) that shows after the one given. */
    private static String nextDialog(Dialog before) {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Identity against before decides whether a new dialog appeared. HuzAlertDialog is
            // excluded because it is the progress dialog.
            return d != before && d.isShowing() && !(d instanceof HuzAlertDialog);
        });
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message);
    }

    private static StubState.Account account(String uid) {
        // The lock is not taken here; every caller holds StubServer.LOCK around the call.
        return StubServer.state().accounts.get(uid);
    }

    @Test
    public void meTabShowsTheAccountAndOpensItsScreens() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View me = meTab(launcher);
        View header = me.findViewById(R.id.item_about_me);
        assertEquals("商户：莱米便利店", text(header, R.id.item_titile));
        assertEquals("账号：cashier01 终端号：LMX10010001", text(header, R.id.item_summary));

        me.findViewById(R.id.item_share).performClick();
        // Sharing goes through a chooser whose wrapped ACTION_SEND carries the app's
        // recommendation string.
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(launcher.getString(R.string.lamic_recommand), send.getStringExtra(Intent.EXTRA_TEXT));

        me.findViewById(R.id.item_service).performClick();
        Intent dial = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());

        AccountDataAcvitiy info = open(launcher, me.findViewById(R.id.item_info), AccountDataAcvitiy.class);
        assertEquals("账户设置", text(info, R.id.topBarTitle));
        // the avatar row offers the camera and the gallery
        info.findViewById(R.id.header_layout).performClick();
        // The avatar row opens a two-button dialog. btn1 is the camera and btn2 starts
        // ACTION_PICK.
        View avatar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("拍照", text(avatar, com.welnerel.commonlibrary.R.id.btn1));
        avatar.findViewById(com.welnerel.commonlibrary.R.id.btn2).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(info).getNextStartedActivity().getAction());
        open(launcher, me.findViewById(R.id.item_feedback), FeedbackAcvitiy.class);
        open(launcher, me.findViewById(R.id.item_about_lamic), AboutMeAcvitiy.class);
        open(launcher, me.findViewById(R.id.item_setting), AccountManagerActivity.class);
    }

    @Test
    public void aboutShowsVersionPrivacyAndSavesTheDomain() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        AboutMeAcvitiy about = open(launcher, meTab(launcher).findViewById(R.id.item_about_lamic), AboutMeAcvitiy.class);
        TextView version = about.findViewById(R.id.version);
        assertEquals("V1.0", version.getText().toString());

        WebActivity privacy = open(about, about.findViewById(R.id.tv_service), WebActivity.class);
        assertEquals("隐私保护声明", text(privacy, R.id.topBarTitle));

        Dialog before = ShadowDialog.getLatestDialog();
        // Five taps open no dialog; the sixth opens the domain dialog, prefilled with the current
        // host and port.
        for (int i = 0; i < 5; i++) version.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        version.performClick();
        nextDialog(before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input_msg);
        assertEquals("127.0.0.1:" + port, input.getText().toString());
        input.setText("http://localhost:" + port);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(about.getString(R.string.setting_domain_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("localhost:" + port);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(about.getString(R.string.setting_domain_success), ShadowToast.getTextOfLatestToast());
        assertEquals("localhost:" + port, SharedPrefHelper.getNewDomain());
        assertEquals("http://localhost:" + port + "/", HttpUtils.HOST);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsAreSavedAndLogoutLeadsToTheLoginScreen() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        AccountManagerActivity settings = open(launcher, meTab(launcher).findViewById(R.id.item_setting), AccountManagerActivity.class);
        // The auto-accept row stays hidden for the cashier account and shows only for the mall
        // merchant below.
        assertEquals(View.GONE, settings.findViewById(R.id.auto_accept_order).getVisibility());
        // Each tap saves at once: print method 2, push off (0) and speech off (0). The alias is
        // saved as typed, with no confirm step.
        settings.findViewById(R.id.print_type_2).performClick();
        settings.findViewById(R.id.push_msg).performClick();
        settings.findViewById(R.id.speech_msg).performClick();
        ((EditText) settings.findViewById(R.id.lamic_alias_edittext)).setText("会员钱包");
        assertEquals(2, SharedPrefHelper.getCurrentPrintMethod());
        assertEquals(0, SharedPrefHelper.getPushStatus());
        assertEquals(0, SharedPrefHelper.getSpeechStatus());
        assertEquals("会员钱包", SharedPrefHelper.getLamicWalletAlias());
        open(settings, settings.findViewById(R.id.pass_modify_layout), ModifyPassAcvitiy.class);

        // Logout clears the user info, finishes both the launcher and the settings screen, and
        // kills the process.
        settings.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LauncherApplication.getDefaultApplication().getUserInfo());
        assertTrue(launcher.isFinishing());
        assertTrue(settings.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the next start: the login screen, with the user name kept and no automatic login
        LanmeVexActivity next = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        Intent request = shadowOf(next).getNextStartedActivityForResult().intent;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        // The 4-second idle gives any delayed automatic login time to run. The screen must still
        // show the saved name, an empty password and the login button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("cashier01", text(main, R.id.login_username));
        assertEquals("", text(main, R.id.login_password));
        assertTrue(main.findViewById(R.id.login).isShown());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutWhileTheAdminLoginIsOnItsWayLeavesNoCrash() throws Exception {
        // Crashes on background threads reach the default handler. It is swapped for one that
        // collects them, and the old handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<LanmeVexActivity> launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup();
            Intent request = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
            MainActivity main = typeLogin(request, "cashier01", "123456");
            // the login request goes out (after the domain check) and the stand-in takes it
            long end = System.currentTimeMillis() + 15000;
            // The loop ends once the button is disabled, with the request in flight, and the stub
            // server holds a session for cashier01. The main looper is idled only while the button
            // is still enabled, so the domain check can move on.
            while (main.findViewById(R.id.login).isEnabled() || !loggedIn("cashier01")) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                if (main.findViewById(R.id.login).isEnabled()) shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // then it answers nothing more (the admin login of push status 1 waits) until the user has logged out
            synchronized (StubServer.LOCK) {
                // Holding StubServer.LOCK stalls the stub server. The admin login stays pending
                // while the result is handed back, the Me tab is opened and logout is pressed.
                idleUntil(main::isFinishing);
                shadowOf(launcher.get()).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
                AccountManagerActivity settings = open(launcher.get(), meTab(launcher.get()).findViewById(R.id.item_setting), AccountManagerActivity.class);
                settings.findViewById(R.id.logout).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(LauncherApplication.getDefaultApplication().getUserInfo());
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The app's background threads are found by class names nested in
                // LauncherApplication and joined for up to 15 s each. This records any crash from
                // the late reply before the check.
                if (t.getClass().getName().startsWith(LauncherApplication.class.getName() + "$")) t.join(15000);
            }
            // An empty list prints as [], and a failure shows any crash that was caught.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static boolean loggedIn(String uid) {
        synchronized (StubServer.LOCK) {
            return StubServer.state().sessions.containsKey(uid);
        }
    }

    @Test
    public void updateCheckDownloadsTheNewerVersion() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        AccountManagerActivity settings = open(launcher, meTab(launcher).findViewById(R.id.item_setting), AccountManagerActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.check_update).performClick();
        // Before the stub server gets a newer version, the check reports that the app is up to
        // date.
        assertEquals("当前已是最新版本", nextDialog(before));

        stub("/stub/app?packageName=com.lanmevex.launcher&versionCode=2&versionName=1.1&remark="
                + URLEncoder.encode("修复问题||提升速度", "UTF-8"));
        before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.check_update).performClick();
        // The remark's || separators come out as line breaks in the update dialog.
        assertEquals("修复问题\n提升速度", nextDialog(before));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // the system's download service: fetch the address the app asked for, report it done
        long id = ReflectionHelpers.getField(settings, "currentDownId");
        DownloadManager dm = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(dm)).getRequest(id);
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        assertEquals("http://127.0.0.1:" + port + "/files/apk/com.lanmevex.launcher-2.apk", download.getUri().toString());
        File apk = new File(download.getDestination().getPath());
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        }
        // The sizes and the SUCCESSFUL status let the app's progress read 100% within the 100 ms
        // idle, before the completion broadcast arrives.
        download.setTotalSize(apk.length());
        download.setBytesSoFar(apk.length());
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("正在下载：100%", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
        settings.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        synchronized (StubServer.LOCK) {
            for (StubState.App app : StubServer.state().apps) {
                // Only the entry with version code 2 counts one download; other entries of the
                // package stay at 0.
                if (app.packageName.equals("com.lanmevex.launcher")) assertEquals(app.versionCode == 2 ? 1 : 0, app.downloads);
            }
        }
    }

    @Test
    public void mallMerchantSwitchesAutoAcceptAndAutoCancel() {
        LanmeVexActivity launcher = login("mall01", "654321");
        // the admin cookie of the login (push status 1) comes before the user reaches the settings
        idleUntil(() -> LauncherApplication.getDefaultApplication().getUserInfo().getUserCookieMsg() != null);
        AccountManagerActivity settings = open(launcher, meTab(launcher).findViewById(R.id.item_setting), AccountManagerActivity.class);
        View cancelRow = settings.findViewById(R.id.auto_aree_cancel_layout);
        TextView minutes = settings.findViewById(R.id.auto_aree_cancel_edt);
        // Once settings load, the auto-cancel switch is checked and the minutes field is hidden.
        idleUntil(() -> ((android.widget.Switch) settings.findViewById(R.id.auto_aree_cancel_switch)).isChecked());
        assertEquals(View.GONE, minutes.getVisibility());

        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.auto_accept_order).performClick();
        assertEquals("自动接单已开启", nextDialog(before));
        assertEquals(1, SharedPrefHelper.getAutoAcceptStatus());

        before = ShadowDialog.getLatestDialog();
        cancelRow.performClick();
        nextDialog(before);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_msg)).setText("12345678901");
        input.findViewById(R.id.dialog_ok).performClick();
        assertEquals(settings.getString(R.string.auto_cancel_minutes_tip), ShadowToast.getTextOfLatestToast());

        cancelRow.performClick();
        nextDialog(input);
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_msg)).setText("15");
        input.findViewById(R.id.dialog_ok).performClick();
        assertEquals("设置成功", nextDialog(input));
        assertEquals(View.VISIBLE, minutes.getVisibility());
        assertEquals("15", minutes.getText().toString());
        synchronized (StubServer.LOCK) {
            // The stub server ends with auto-accept on, auto-cancel off and 15 minutes.
            StubState.Merchant m = account("mall01").merchant;
            assertTrue(m.autoAccept);
            assertFalse(m.openAutoCancel);
            assertEquals(15, m.autoCancelMinute);
        }
    }

    @Test
    public void passwordChangeChecksTheOldOneAndTheStandInTakesTheNew() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        AccountDataAcvitiy info = open(launcher, meTab(launcher).findViewById(R.id.item_info), AccountDataAcvitiy.class);
        ModifyPassAcvitiy modify = open(info, info.findViewById(R.id.pass_modify_layout), ModifyPassAcvitiy.class);
        EditText old = modify.findViewById(R.id.old_pass_input), fresh = modify.findViewById(R.id.password_input);

        // A wrong old password shows the tip under the old field instead of a dialog.
        old.setText("000000");
        fresh.setText("1234567");
        modify.findViewById(R.id.modify_pass).performClick();
        assertEquals(View.VISIBLE, modify.findViewById(R.id.old_pass_tip).getVisibility());
        assertEquals("原密码错误", text(modify, R.id.old_pass_tip));

        Dialog before = ShadowDialog.getLatestDialog();
        old.setText("123456");
        modify.findViewById(R.id.modify_pass).performClick();
        assertEquals("密码修改成功", nextDialog(before));
        // After a successful change the old-password field is cleared, and the stub server holds
        // the new password.
        assertEquals("", old.getText().toString());
        synchronized (StubServer.LOCK) {
            assertEquals("1234567", account("cashier01").password);
        }
        // the saved password is still the old one: the automatic login is refused before the new one is typed
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(launcher, MainActivity.class)).setup().get();
        idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) main.findViewById(R.id.login_password)).setText("1234567");
        main.findViewById(R.id.login).performClick();
        // The login screen finishes with RESULT_OK only after the new password is typed.
        idleUntil(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void feedbackReachesTheStandInAndEmptyTextIsRefused() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        FeedbackAcvitiy feedback = open(launcher, meTab(launcher).findViewById(R.id.item_feedback), FeedbackAcvitiy.class);
        EditText input = feedback.findViewById(R.id.feedback_input);
        View submit = feedback.findViewById(R.id.feedback_btn);

        submit.performClick();
        assertEquals("请输入反馈内容", text(feedback, R.id.feedback_tip));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_tip).getVisibility());
        // The text is padded with full stops to exactly 200 characters. One more character gets
        // the length tip; exactly 200 is accepted.
        StringBuilder limit = new StringBuilder("收银很顺手");
        while (limit.length() < 200) limit.append('。');
        input.setText(limit + "!");
        submit.performClick();
        assertEquals("反馈内容不能超过200字", text(feedback, R.id.feedback_tip));

        Dialog before = ShadowDialog.getLatestDialog();
        input.setText(limit);
        submit.performClick();
        assertEquals("提交成功，谢谢您的反馈", nextDialog(before));
        assertEquals("", input.getText().toString());
        synchronized (StubServer.LOCK) {
            // Index 0 holds the accepted 200-character text, so the refused attempts were not
            // stored.
            Map<String, Object> sent = StubServer.state().feedback.get(0);
            assertEquals("cashier01", sent.get("uid"));
            assertEquals(limit.toString(), sent.get("suggestion"));
        }
    }
}
