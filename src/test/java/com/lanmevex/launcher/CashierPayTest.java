package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevex.cashier.CashierFragment;
import com.sunmi.common.AidlUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.StubState;

/** J3: the Cashier tab's keypad, and PayActivity's QR payment through to the paid result. */
public class CashierPayTest extends AppTestBase {

    private static View cashierTab(LanmeVexActivity launcher) {
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            if (f instanceof CashierFragment) return f.getView();
        }
        throw new AssertionError("no cashier tab");
    }

    /** Presses keypad keys: a text is a key's input tag, a number a key's id. */
    private static void keys(View tab, Object... keys) {
        for (Object k : keys) {
            View key = k instanceof String ? tab.findViewWithTag(k) : tab.findViewById((Integer) k);
            key.performClick();
        }
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(com.welnerel.commonlibrary.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static StubState.Payment lastPayment() {
        synchronized (StubServer.LOCK) {
            java.util.List<StubState.Payment> all = StubServer.state().payments;
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void keypadAmountIsPaidByQrCode() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = cashierTab(launcher);
        EditText amount = tab.findViewById(R.id.money_amount);
        keys(tab, "9", R.id.clear, "1", "2", ".", ".", "5", "0", "6");
        assertEquals("12.50", amount.getText().toString());
        keys(tab, R.id.del);
        assertEquals("12.5", amount.getText().toString());

        keys(tab, R.id.cashier);
        assertEquals("", amount.getText().toString());
        Intent pay = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        ImageView code = screen.findViewById(R.id.code2d);
        idleUntil(() -> code.getDrawable() instanceof BitmapDrawable);
        assertEquals("12.5", ((TextView) screen.findViewById(R.id.collect_money)).getText().toString());
        assertEquals("wxpay", lastPayment().type);
        assertEquals("12.50", lastPayment().money.toPlainString());

        screen.findViewById(R.id.pay_by_zhifubao).performClick();
        idleUntil(() -> "alipay".equals(lastPayment().type));
        swipe(screen.findViewById(R.id.paycontentcontainer), 600, 50);
        idleUntil(() -> "tenpay".equals(lastPayment().type));

        AidlUtil.clearPrinted();
        String order = lastPayment().outTradeNo;
        assertTrue(stub("/stub/pay?order=" + order + "&type=tenpay").contains("\"isResultTrue\":true"));
        idleUntil(() -> "支付成功".equals(dialogText()));
        String receipt = AidlUtil.getPrintedText();
        assertTrue(receipt, receipt.contains("支付方式：QQ钱包") && receipt.contains("订单号：" + lastPayment().payid));
    }

    @Test
    public void withoutQqTheSwipeSkipsItAndAFailedOrderCanBeAskedAgain() throws Exception {
        LanmeVexActivity launcher = login("mall01", "654321");
        keys(cashierTab(launcher), "8", R.id.cashier);
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.pay_by_qq).getVisibility());
        idleUntil(() -> lastPayment() != null);
        screen.findViewById(R.id.pay_by_zhifubao).performClick();
        idleUntil(() -> "alipay".equals(lastPayment().type));
        View swipeArea = screen.findViewById(R.id.paycontentcontainer);
        swipe(swipeArea, 600, 50);
        idleUntil(() -> "wxpay".equals(lastPayment().type));

        stub("/stub/payfail?order=" + lastPayment().outTradeNo);
        idleUntil(() -> "用户取消支付".equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        String failed = lastPayment().outTradeNo;
        swipe(swipeArea, 50, 600);
        idleUntil(() -> !failed.equals(lastPayment().outTradeNo));
        assertEquals("wxpay 8.00", lastPayment().type + " " + lastPayment().money);
    }

    @Test
    public void emptyAndZeroAmountsGetTheirMessages() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = cashierTab(launcher);
        keys(tab, R.id.cashier);
        assertEquals("请输入金额", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        keys(tab, "0", ".", "0", R.id.cashier);
        assertEquals("金额不能为0", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        keys(tab, ".", R.id.cashier);
        assertEquals("金额不能为0", dialogText());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(PayActivity.class.getName()));
    }
}
