/*
 * Covers the Cashier tab's keypad and the payment screens it opens, with StubServer as the payment
 * back end. A test logs in through AppTestBase and presses keys on the tab's root view. It waits
 * with idleUntil for the QR code, a new order or a dialog message. It then uses StubServer's
 * control routes to mark the latest order paid or failed. lastPayment reads the newest order
 * StubServer stored. The fast-pay amounts live in the LamicModel singleton, which outlives a
 * single test, so the test that checks them clears that map first.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;
import com.lanmevex.cashier.CashierFragment;
import com.lanmevex.code2d.Code2dPayActivity;
import com.sunmi.common.AidlUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.StubState;

/** The Cashier tab's keypad, and PayActivity's QR payment through to the paid result. */
public class CashierPayTest extends AppTestBase {

    private static View cashierTab(LanmeVexActivity launcher) {
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            // The tab's view is found by fragment type; a missing tab fails at once.
            if (f instanceof CashierFragment) return f.getView();
        }
        throw new AssertionError("no cashier tab");
    }

    /** Presses keypad keys: a text is a key's input tag, a number a key's id. */
    private static void keys(View tab, Object... keys) {
        for (Object k : keys) {
            // Digits and the dot are found by text tag, function keys by id, so one call can mix
            // both.
            View key = k instanceof String ? tab.findViewWithTag(k) : tab.findViewById((Integer) k);
            key.performClick();
        }
    }

    /** Types Enter into a field, as a till's hardware keyboard does. */
    private static void enter(View field) {
        // Both halves of the key press are sent, as a hardware keyboard would send them.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog exists, the latest one is dismissed, or it has no message view, so
        // it can be polled.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(com.welnerel.commonlibrary.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static StubState.Payment lastPayment() {
        synchronized (StubServer.LOCK) {
            java.util.List<StubState.Payment> all = StubServer.state().payments;
            // Null until the first order exists, which lets idleUntil wait for it.
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A two-event gesture at height 100, 50 ms long; 600 to 50 is a leftward swipe, 50 to 600
        // a rightward one.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void keypadAmountIsPaidByQrCode() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = cashierTab(launcher);
        EditText amount = tab.findViewById(R.id.money_amount);
        // Trace: 9 then clear empties the field; 1, 2 and a dot give "12."; the second dot is
        // ignored; 5 and 0 give "12.50"; the 6 is dropped because two decimals are the limit.
        keys(tab, "9", R.id.clear, "1", "2", ".", ".", "5", "0", "6");
        assertEquals("12.50", amount.getText().toString());
        keys(tab, R.id.del);
        assertEquals("12.5", amount.getText().toString());

        // The cashier key clears the field as it starts PayActivity with the amount.
        keys(tab, R.id.cashier);
        assertEquals("", amount.getText().toString());
        Intent pay = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        ImageView code = screen.findViewById(R.id.code2d);
        // The QR bitmap appears once the first order has been created.
        idleUntil(() -> code.getDrawable() instanceof BitmapDrawable);
        // The screen shows the amount as typed, while the order carries it with two decimals.
        assertEquals("12.5", ((TextView) screen.findViewById(R.id.collect_money)).getText().toString());
        assertEquals("wxpay", lastPayment().type);
        assertEquals("12.50", lastPayment().money.toPlainString());

        // Each change of method creates a new order with the new type.
        screen.findViewById(R.id.pay_by_zhifubao).performClick();
        idleUntil(() -> "alipay".equals(lastPayment().type));
        // A leftward swipe from the second method moves on to the third.
        swipe(screen.findViewById(R.id.paycontentcontainer), 600, 50);
        idleUntil(() -> "tenpay".equals(lastPayment().type));

        // Earlier printed text is cleared, so only this payment's receipt is checked.
        AidlUtil.clearPrinted();
        String order = lastPayment().outTradeNo;
        // Marks the order paid by the third method; the control route's reply says whether it
        // found the order.
        assertTrue(stub("/stub/pay?order=" + order + "&type=tenpay").contains("\"isResultTrue\":true"));
        idleUntil(() -> "支付成功".equals(dialogText()));
        String receipt = AidlUtil.getPrintedText();
        // The receipt names the payment method and carries the order's payid.
        assertTrue(receipt, receipt.contains("支付方式：QQ钱包") && receipt.contains("订单号：" + lastPayment().payid));
    }

    @Test
    public void withoutQqTheSwipeSkipsItAndAFailedOrderCanBeAskedAgain() throws Exception {
        // This merchant has no QQ option, so its button is GONE.
        LanmeVexActivity launcher = login("mall01", "654321");
        keys(cashierTab(launcher), "8", R.id.cashier);
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.pay_by_qq).getVisibility());
        idleUntil(() -> lastPayment() != null);
        screen.findViewById(R.id.pay_by_zhifubao).performClick();
        idleUntil(() -> "alipay".equals(lastPayment().type));
        View swipeArea = screen.findViewById(R.id.paycontentcontainer);
        // With the third method hidden, the leftward swipe goes on to wxpay.
        swipe(swipeArea, 600, 50);
        idleUntil(() -> "wxpay".equals(lastPayment().type));

        // A failed order brings the cancel message.
        stub("/stub/payfail?order=" + lastPayment().outTradeNo);
        idleUntil(() -> "用户取消支付".equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        String failed = lastPayment().outTradeNo;
        // After the failure, a rightward swipe creates a fresh order for the same 8.00 by wxpay.
        swipe(swipeArea, 50, 600);
        idleUntil(() -> !failed.equals(lastPayment().outTradeNo));
        assertEquals("wxpay 8.00", lastPayment().type + " " + lastPayment().money);
    }

    @Test
    public void emptyAndZeroAmountsGetTheirMessages() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = cashierTab(launcher);
        // An empty field gives the enter-amount message.
        keys(tab, R.id.cashier);
        assertEquals("请输入金额", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // "0.0" gives the zero-amount message, and another dot still counts as zero.
        keys(tab, "0", ".", "0", R.id.cashier);
        assertEquals("金额不能为0", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        keys(tab, ".", R.id.cashier);
        assertEquals("金额不能为0", dialogText());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // None of these presses started PayActivity; the next intent may also be null.
        assertTrue(next == null || !next.getComponent().getClassName().equals(PayActivity.class.getName()));
    }

    @Test
    public void paidAmountsBecomeFastPayButtonsAndTheKeysWork() throws Exception {
        // Cleared so amounts paid in earlier tests don't turn into buttons here.
        LamicModel.getLamicModel().getFastPayMap().clear();
        // The controller is needed for the pause and resume below.
        ActivityController<LanmeVexActivity> launcher = launch("cashier01", "123456");
        View tab = cashierTab(launcher.get());
        EditText amount = tab.findViewById(R.id.money_amount);
        // With no paid amounts, the fast-pay row is not shown.
        assertNotEquals(View.VISIBLE, tab.findViewById(R.id.fast_pay_layout).getVisibility());
        // Enter on an empty field gives the same message as the cashier key.
        enter(amount);
        assertEquals("请输入金额", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        keys(tab, "5", "0");
        // A long press on delete clears the whole field.
        tab.findViewById(R.id.del).performLongClick();
        assertEquals("", amount.getText().toString());

        // Pays 6 and 8.5 in turn through Enter. The pay route without a type marks each order
        // paid.
        for (String[] typed : new String[][] {{"6"}, {"8", ".", "5"}}) {
            keys(tab, (Object[]) typed);
            enter(amount);
            PayActivity screen = Robolectric.buildActivity(PayActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
            ImageView code = screen.findViewById(R.id.code2d);
            idleUntil(() -> code.getDrawable() instanceof BitmapDrawable);
            stub("/stub/pay?order=" + lastPayment().outTradeNo);
            idleUntil(() -> "支付成功".equals(dialogText()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The tab reads the fast-pay amounts again on resume.
        launcher.pause().resume();
        Button first = tab.findViewById(R.id.btn1);
        Button second = tab.findViewById(R.id.btn2);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fast_pay_layout).getVisibility());
        // Compared as a set, so the order of the buttons doesn't matter; the amounts show as float
        // text.
        assertEquals(new HashSet<>(Arrays.asList("6.0", "8.5")), new HashSet<>(Arrays.asList(first.getText().toString(), second.getText().toString())));
        // Two paid amounts fill two buttons, so the third stays hidden.
        assertNotEquals(View.VISIBLE, tab.findViewById(R.id.btn3).getVisibility());
        first.performClick();
        Intent scan = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Code2dPayActivity.class.getName(), scan.getComponent().getClassName());
        // A fast-pay button opens the scan screen with its own amount as a float extra, compared
        // exactly.
        assertEquals(Float.parseFloat(first.getText().toString()), scan.getFloatExtra("amount", 0), 0);
    }

    @Test
    public void anotherAppsPaymentLogsInFirstThenAnswersPaidOrFailed() throws Exception {
        Intent paid = outer("START_4_OUTER_PAY", PayActivity.class).putExtra("amount", 18.8f).putExtra("orderId", "EXT-1");
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, paid).setup().get();
        // This test has no session yet, so PayActivity asks for a login before it creates the
        // order.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        MainActivity main = typeLogin(login, "cashier01", "123456");
        idleUntil(main::isFinishing);
        shadowOf(screen).receiveResult(login, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        idleUntil(() -> lastPayment() != null);
        // The caller's order id is stored as payorderid, and 18.8 reaches StubServer as 18.80.
        assertEquals("EXT-1 18.80", lastPayment().payorderid + " " + lastPayment().money);
        stub("/stub/pay?order=" + lastPayment().outTradeNo);
        idleUntil(() -> "支付成功".equals(dialogText()));
        // Tapping OK on the success dialog finishes the screen with RESULT_OK and payresult 0. The
        // default -1 would show a missing extra.
        ShadowDialog.getLatestDialog().findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("payresult", -1));

        Intent failed = outer("START_4_OUTER_PAY", PayActivity.class).putExtra("amount", 5f).putExtra("orderId", "EXT-2");
        // The session from the first payment remains, so no login is asked for this time.
        PayActivity second = Robolectric.buildActivity(PayActivity.class, failed).setup().get();
        idleUntil(() -> "EXT-2".equals(lastPayment().payorderid));
        stub("/stub/payfail?order=" + lastPayment().outTradeNo);
        // On failure the screen finishes by itself with payresult 1, without any tap.
        idleUntil(second::isFinishing);
        assertEquals(1, shadowOf(second).getResultIntent().getIntExtra("payresult", -1));
    }

    @Test
    public void cardPaymentOnASunmiP1IsSentAndRecordedToTheCent() throws Exception {
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("P1");
        // The brand, the model and the app's flag together make the bank key hand the payment to
        // the card app.
        LauncherApplication.getDefaultApplication().setSunmiPos(true);
        LanmeVexActivity launcher = login("cashier01", "123456");
        keys(cashierTab(launcher), "4", ".", "9", "9", R.id.bank);
        Intent cardApp = shadowOf(launcher).getNextStartedActivity();
        assertEquals("sunmi.payment.L3", cardApp.getAction());
        // The card app gets the amount in cents as a long: 4.99 becomes 499.
        assertEquals(499L, cardApp.getLongExtra("amount", 0));
        // Sends the card app's result broadcast as if the card app had answered.
        launcher.sendBroadcast(new Intent("sunmi.payment.L3.RESULT").putExtra("transType", 0).putExtra("resultCode", 0)
                .putExtra("amount", 499L).putExtra("voucherNo", "000777").putExtra("referenceNo", "888"));
        idleUntil(() -> lastPayment() != null);
        // The stored order number joins the voucher and reference numbers with an underscore, and
        // 499 cents are stored as 4.99.
        assertEquals("000777_888 4.99", lastPayment().outTradeNo + " " + lastPayment().money);
    }
}
