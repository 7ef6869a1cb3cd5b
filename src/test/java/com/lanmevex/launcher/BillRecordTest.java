/*
 * Drives the bill record screen from the cashier keypad through member lookup, recording and the
 * refreshed record list, and checks what StubServer stored. openBillRecord logs in, types the
 * amount and opens the screen. record presses the screen's submit button. Dialog messages are
 * polled with dialogText. StubServer's state is read under its lock because its own threads write
 * it.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmevex.cashier.CashierFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.StubState;

/** The cashier's account-record key opens the bill record screen; bills are recorded and listed. */
public class BillRecordTest extends AppTestBase {

    /** Types the amount on the Cashier tab's keypad and presses its account-record key. */
    private static ActivityController<BillRecordActivity> openBillRecord(String... digits) {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = null;
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            // The Cashier tab is found among the launcher's fragments by type, and the keys are
            // looked up inside its root view.
            if (f instanceof CashierFragment) tab = f.getView();
        }
        // Digit and dot keys are found by the text tag each carries.
        for (String d : digits) tab.findViewWithTag(d).performClick();
        tab.findViewById(com.welnerel.commonlibrary.R.id.topBarRightBtn).performClick();
        // Taking the started intent consumes it, so each call opens one screen.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BillRecordActivity.class.getName(), open.getComponent().getClassName());
        // The controller is returned so a test can drive the screen's life cycle, as the last test
        // does.
        return Robolectric.buildActivity(BillRecordActivity.class, open).setup();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog exists, the latest one is dismissed, or it has no message view.
        // idleUntil can poll it from before the dialog appears.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(com.welnerel.commonlibrary.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void record(Activity screen) {
        // The top bar's right image button is this screen's submit key.
        screen.findViewById(com.welnerel.commonlibrary.R.id.topBarRightImgBtn).performClick();
    }

    @Test
    public void billWithMemberCardIsRecordedAndListed() throws Exception {
        // Seeds one member card with a credit of 10, owned by the logged-in merchant.
        stub("/stub/card?cardId=VIP0001&tel=13800138000&name=%E5%BC%A0%E4%B8%89&credit=10&merchant=cashier01");
        BillRecordActivity screen = openBillRecord("2", "5").get();
        EditText money = screen.findViewById(R.id.money);
        // The keypad's 25 arrives as float text, hence the one decimal.
        assertEquals("25.0", money.getText().toString());

        EditText card = screen.findViewById(R.id.phone_number);
        card.setText("13800138000");
        // The search action on the number field starts the member lookup.
        card.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Peeking leaves the intent in place for the next line to take.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(PointManageActivity.class.getName()));
        Intent confirm = shadowOf(screen).getNextStartedActivityForResult().intent;
        PointManageActivity member = Robolectric.buildActivity(PointManageActivity.class, confirm).setup().get();
        assertEquals("张三", ((TextView) member.findViewById(R.id.username1)).getText().toString());
        member.findViewById(R.id.submit).performClick();
        // The member screen's result is handed back by hand.
        shadowOf(screen).receiveResult(confirm, shadowOf(member).getResultCode(), shadowOf(member).getResultIntent());

        ((RadioGroup) screen.findViewById(R.id.select_type)).getChildAt(1).performClick();
        ((EditText) screen.findViewById(R.id.remarks)).setText("午餐");
        record(screen);
        idleUntil(() -> "记账成功".equals(dialogText()));
        synchronized (StubServer.LOCK) {
            StubState.Bill b = StubServer.state().bills.get(0);
            // The stored amount has two decimals although the field showed "25.0".
            assertEquals("25.00 1 VIP0001 午餐", b.money + " " + b.type + " " + b.vipcardid + " " + b.remark);
            // The card's credit rose from 10 to 10 + 25 = 35, one point per unit of the recorded
            // amount.
            assertEquals(35, StubServer.state().cards.get(0).credit);
        }
        ListView list = screen.findViewById(R.id.records_list);
        // The list refreshes only after the record reply, so the test waits for its one row.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The adapter builds the row directly, so its text can be checked without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("午餐", ((TextView) row.findViewById(R.id.remarks)).getText().toString());
        assertEquals("25.00", ((TextView) row.findViewById(R.id.money)).getText().toString());
        assertEquals("刷卡", ((TextView) row.findViewById(R.id.pay_way)).getText().toString());
    }

    @Test
    public void zeroAmountAndUnknownCardAreRefused() {
        // With no digits typed, the amount field is empty and recording is refused with the
        // zero-amount message.
        BillRecordActivity screen = openBillRecord().get();
        record(screen);
        assertEquals("金额不能为0", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) screen.findViewById(R.id.money)).setText(".");
        record(screen);
        assertEquals("金额不能为0", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        EditText card = screen.findViewById(R.id.phone_number);
        // A number with no seeded card brings the not-found message, and nothing was recorded.
        card.setText("13900000000");
        card.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> "会员不存在".equals(dialogText()));
        synchronized (StubServer.LOCK) {
            assertTrue(StubServer.state().bills.isEmpty());
        }
    }

    @Test
    public void listRefusedByTheBackEndIsReported() {
        BillRecordActivity screen = openBillRecord("9").get();
        record(screen);
        idleUntil(() -> "记账成功".equals(dialogText()));
        synchronized (StubServer.LOCK) {
            // The record itself succeeded, so only the refresh that follows meets the missing
            // session.
            StubServer.state().sessions.clear(); // the back-end ends the till's session before the list refreshes
        }
        // A refused list is reported with the same connection-failure message as a failed request.
        idleUntil(() -> "连接服务器失败，请稍后重试".equals(dialogText()));
    }

    @Test
    public void screenClosedBeforeItsListRefreshesStaysQuiet() {
        ActivityController<BillRecordActivity> controller = openBillRecord("9");
        record(controller.get());
        idleUntil(() -> "记账成功".equals(dialogText()));
        Dialog done = ShadowDialog.getLatestDialog();
        done.dismiss();
        // The screen is destroyed while its list refresh is still pending.
        controller.pause().stop().destroy();
        // Four seconds of looper time let the pending refresh complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // No new dialog was created after the screen was gone.
        assertSame(done, ShadowDialog.getLatestDialog());
    }
}
