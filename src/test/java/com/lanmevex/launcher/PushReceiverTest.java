/*
 * Sends JPush broadcasts to the app and checks what the manifest's receiver does with each. Opened
 * notifications switch a running launcher's pager by type, open pay history for a payment, or
 * start a launcher on the right tab when none is live. Registrations, plain messages and bad types
 * start nothing, and a received notification's alert is spoken. The push helper sends one
 * broadcast carrying its JSON extra and then idles, so each assertion sees the receiver's work
 * already done.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.iflytek.base.speech.adapter.SpeechSynthesizerExt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** JPush broadcasts reaching the manifest's PushReceiver. */
public class PushReceiverTest extends AppTestBase {

    @Test
    public void openedNotificationOpensPayHistoryOrSwitchesTheTab() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        ViewPager pager = launcher.findViewById(R.id.pager);
        Application app = RuntimeEnvironment.getApplication();
        // Clears the intents left by the login, so the null check later sees only what the pushes
        // started.
        shadowOf(app).clearNextStartedActivities();
        // Pairs of notification type and expected pager index: 1 goes to 2, 2 goes to 3, and the
        // unlisted types 7 and -1 both go to 0.
        int[][] typeToTab = {{1, 2}, {2, 3}, {7, 0}, {-1, 0}};
        for (int[] t : typeToTab) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"" + t[0] + "\"}");
            assertEquals("type " + t[0], t[1], pager.getCurrentItem());
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // Type 0 with a payid starts pay history instead, from the application, hence the new-task
        // flag alongside clear-top; the whole JSON extra is passed on.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"0\",\"payid\":\"P1\"}");
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(PayHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, history.getFlags());
        assertTrue(history.getStringExtra(JPushInterface.EXTRA_EXTRA).contains("P1"));
        PayHistoryActivity screen = Robolectric.buildActivity(PayHistoryActivity.class, history).setup().get();
        assertEquals("交易记录", ((TextView) screen.findViewById(R.id.topBarTitle)).getText().toString());
    }

    @Test
    public void registrationAndMessagesStartNothingAndANoticeIsSpoken() {
        Application app = RuntimeEnvironment.getApplication();
        SpeechSynthesizerExt.clearSpokenTexts();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"));
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "hello")
                .putExtra(JPushInterface.EXTRA_EXTRA, ""));
        // An empty object, an empty type and a non-numeric type are all ignored without error.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"\"}");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"order\"}");
        assertNull(shadowOf(app).getNextStartedActivity());

        // A received notification's alert text goes to the speech synthesizer; the wait polls the
        // texts it has recorded.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 3)
                .putExtra("cn.jpush.android.ALERT", "微信到账12.50元"));
        idleUntil(() -> SpeechSynthesizerExt.getSpokenTexts().contains("微信到账12.50元"));
    }

    @Test
    public void openedNotificationStartsTheLauncherOnItsTabWhenItIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        // With no launcher running, type 1 starts one with to_which 2, the same tab the running
        // case uses.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"1\"}");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(2, start.getIntExtra("to_which", -1));
        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class, start).setup().get();
        // That launcher first asks for a login; the login screen's result is handed back to it,
        // and only after that is the to_which tab shown.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        MainActivity main = typeLogin(request, "cashier01", "123456");
        idleUntil(main::isFinishing);
        shadowOf(launcher).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        idleUntil(() -> true);
        assertEquals(2, ((ViewPager) launcher.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void openedNotificationAfterTheLauncherWasClosedStartsItAfreshOnItsTab() {
        ActivityController<LanmeVexActivity> closed = launch("mall01", "654321");
        // Two back presses followed by pause, stop and destroy leave no live launcher for the
        // pushes to reach.
        closed.get().onBackPressed();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        int[][] typeToTab = {{1, 2}, {2, 3}};
        for (int[] t : typeToTab) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"" + t[0] + "\"}");
            ActivityController<LanmeVexActivity> started = Robolectric.buildActivity(LanmeVexActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            idleUntil(() -> true);
            assertEquals("type " + t[0], t[1], ((ViewPager) started.get().findViewById(R.id.pager)).getCurrentItem());
            // Destroyed again, so the next push also finds no launcher.
            started.pause().stop().destroy();
        }
    }

    /**
     * Carries the JSON in EXTRA_EXTRA, the extra the receiver reads, then idles so the receiver's
     * work is done before this returns.
     */
    static void push(String action, String extra) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra));
        idleUntil(() -> true);
    }
}
