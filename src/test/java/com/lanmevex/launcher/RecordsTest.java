/*
 * Exercises the screens behind the Records tab tiles: pay history with paging, search, scan,
 * detail, printing and refunds, then messages, coupon write-offs and shift closing. Payments,
 * coupons and shifts are seeded into StubServer.state() under StubServer.LOCK, or through its
 * /stub/ endpoints, before a screen opens. openTile logs in, turns to Records and builds the
 * started screen with next. Lists load ten rows a page, scrollToEnd plays the user reaching the
 * bottom, and networkDownWhile points HttpUtils.HOST at a closed port to check that lost pages are
 * asked for again.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;
import com.dtr.zbar.scan.ScanInforActivity;
import com.lanmevex.account.ClosingAccountActivity;
import com.lanmevex.card.CardListActivity;
import com.lanmevex.db.DatabaseManager;
import com.lanmevex.db.LogDomain;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.MessageDetailDTO;
import com.lanmevex.http.PayDetailDTO;
import com.sunmi.common.AidlUtil;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubState;

/** The Records tab and its tiles against the back-end stand-in. */
public class RecordsTest extends AppTestBase {

    /** A customer pays a QR order of the cashier: the order is made in the stand-in, paid through /stub/pay. */
    private static String paid(String uid, String money, String type) throws Exception {
        String order;
        synchronized (StubServer.LOCK) {
            StubState st = StubServer.state();
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("money", money);
            p.put("type", type);
            // qrOrder builds the cashier's QR order, with a host argument naming this test
            // server's port; the new order id comes back in resultMsg.
            order = (String) st.qrOrder(st.accounts.get(uid), p, "127.0.0.1:" + port).get("resultMsg");
        }
        // The pay stub then marks the order paid as a customer would, and the payment's payid is
        // returned, not the order id.
        stub("/stub/pay?order=" + order);
        return payment(order).payid;
    }

    /**
     * Matches either kind of id, so callers may pass an order id or a payid; no match fails the
     * test with the id as its message.
     */
    private static StubState.Payment payment(String id) {
        synchronized (StubServer.LOCK) {
            for (StubState.Payment pay : StubServer.state().payments) {
                if (pay.outTradeNo.equals(id) || pay.payid.equals(id)) return pay;
            }
        }
        throw new AssertionError(id);
    }

    /** Logs in, turns to the Records tab, clicks a tile and answers the screen it starts. */
    private static <T extends Activity> T openTile(String uid, String pwd, int tile, Class<T> screen) {
        LanmeVexActivity launcher = login(uid, pwd);
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(1);
        // Pager page 1 is Records; the tile is clicked only once it is present and shown.
        idleUntil(() -> launcher.findViewById(tile) != null && launcher.findViewById(tile).isShown());
        launcher.findViewById(tile).performClick();
        return next(launcher, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Consumes the next started intent, checks its target class and builds that screen from
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the newest shown dialog that has one. */
    private static String dialogMessage() {
        // Walks the shown dialogs newest first, skipping any that is closed or has no message
        // TextView; returns null when none qualifies.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            View v = d.isShowing() ? d.findViewById(com.welnerel.commonlibrary.R.id.message) : null;
            if (v instanceof TextView) return ((TextView) v).getText().toString();
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void payHistorySearchAndDetail() throws Exception {
        // Eleven payments: 20.00 + 8.50 + nine of 1.00 make 37.50, the total shown even though
        // only ten rows load at first.
        String first = paid("cashier01", "20.00", "wxpay");
        String second = paid("cashier01", "8.50", "alipay");
        for (int i = 0; i < 9; i++) paid("cashier01", "1.00", "tenpay");
        PayHistoryActivity history = openTile("cashier01", "123456", R.id.feature_deal, PayHistoryActivity.class);
        ListView list = history.findViewById(R.id.pay_list);
        idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("收款总额：37.50元", text(history, R.id.total_amount));
        // The second page holds the oldest payment alone, at index 10; a further scroll finds
        // nothing and says so in a toast.
        scrollToEnd(list);
        idleUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals(first, ((PayDetailDTO) list.getAdapter().getItem(10)).getPayId());
        scrollToEnd(list);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

        // typed pay id
        EditText search = history.findViewById(R.id.search_number);
        // An empty search only raises a toast.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search.setText(first);
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(first, ((PayDetailDTO) list.getAdapter().getItem(0)).getPayId());

        // scanned pay id
        history.findViewById(R.id.scan_btn).performClick();
        Intent scanIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        ScanInforActivity scan = Robolectric.buildActivity(ScanInforActivity.class, scanIntent).setup().get();
        ((EditText) scan.findViewById(com.dtr.zbar.scan.R.id.scan_input)).setText(second);
        // The scanner screen's manual input and OK button return the typed text as its result,
        // which history then searches.
        scan.findViewById(com.dtr.zbar.scan.R.id.scan_ok).performClick();
        shadowOf(history).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idleUntil(() -> second.equals(((PayDetailDTO) list.getAdapter().getItem(0)).getPayId()));
        assertEquals(1, list.getAdapter().getCount());

        // a row opens the detail; its print button prints the receipt
        list.performItemClick(list.getChildAt(0), 0, 0);
        PayDetailActivity detail = next(history, PayDetailActivity.class);
        assertTrue(text(detail, R.id.pay_order_id).contains(second));
        // Detail shows the payment's amount, and the alipay type under its Chinese name.
        assertEquals("8.50", text(detail, R.id.pay_fact_money));
        assertEquals("支付方式：支付宝", text(detail, R.id.pay_type));
        AidlUtil.clearPrinted();
        detail.findViewById(R.id.print_tickeet).performClick();
        // AidlUtil records printed text; the receipt carries the pay id as a QR marker.
        assertTrue(AidlUtil.getPrintedText(), AidlUtil.getPrintedText().contains("[QR " + second + "]"));
    }

    /** Types the amount and the refund password on the refund screen and presses refund. */
    private static void refund(RefundActivity r, String amount, String pwd) {
        ((EditText) r.findViewById(R.id.input_msg1)).setText(amount);
        ((EditText) r.findViewById(R.id.input_msg2)).setText(pwd);
        r.findViewById(R.id.pay_rallback).performClick();
    }

    private static Dialog dialogSaying(String message) {
        // Waits until the newest message dialog says exactly this, then returns the latest shown
        // dialog for its buttons.
        idleUntil(() -> message.equals(dialogMessage()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void refundFromHistoryAndFromDetail() throws Exception {
        String payid = paid("cashier01", "20.00", "wxpay");
        PayHistoryActivity history = openTile("cashier01", "123456", R.id.feature_deal, PayHistoryActivity.class);
        ListView list = history.findViewById(R.id.pay_list);
        idleUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.refund_btn).performClick();
        Intent refundIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        ActivityController<RefundActivity> first = Robolectric.buildActivity(RefundActivity.class, refundIntent).setup();
        RefundActivity refund = first.get();

        // Checks in order: an empty password gives a toast, a wrong one a server dialog, 20.01
        // over the 20.00 paid and a lone period are rejected amounts, and 5 succeeds.
        refund(refund, "5", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        refund(refund, "5", "000000");
        dialogSaying("退款密码错误").dismiss();
        refund(refund, "20.01", "888888");
        assertEquals("退款金额不正确", ShadowToast.getTextOfLatestToast());
        refund(refund, ".", "888888");
        assertEquals("退款金额不正确", ShadowToast.getTextOfLatestToast());
        refund(refund, "5", "888888");
        dialogSaying("退款成功，已退5.00元").findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        assertTrue(refund.isFinishing());
        // the screen's operation log keeps the refunds but not the refund passwords
        first.destroy();
        // The log is read after the refund screen is destroyed; it has to hold the amount field
        // but not the password field's name.
        StringBuilder log = new StringBuilder();
        for (LogDomain entry : DatabaseManager.getInstance().fetchAllLog()) {
            log.append(entry.getOperationType()).append(' ').append(entry.getData()).append(' ').append(entry.getExtra()).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("rebatesMoney=5"));
        assertFalse(log.toString(), log.toString().contains("retmoneypwd"));
        // Handing the result back makes history reload the row as a partial refund of 5.00.
        shadowOf(history).receiveResult(refundIntent, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        idleUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.pay_status).equals("部分退款"));
        assertEquals("退款金额：5.00元", text(list.getChildAt(0), R.id.refund_money));

        // the detail screen: what is left is 15.00
        list.performItemClick(list.getChildAt(0), 0, 0);
        PayDetailActivity detail = next(history, PayDetailActivity.class);
        detail.findViewById(R.id.pay_rallback).performClick();
        Intent again = shadowOf(detail).getNextStartedActivityForResult().intent;
        refund = Robolectric.buildActivity(RefundActivity.class, again).setup().get();
        // From detail the limit is the 15.00 left: 15.01 fails, and 15 refunds the rest, making a
        // full refund of 20.00 with the button disabled.
        refund(refund, "15.01", "888888");
        assertEquals("退款金额不正确", ShadowToast.getTextOfLatestToast());
        refund(refund, "15", "888888");
        dialogSaying("退款成功，已退15.00元").findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        shadowOf(detail).receiveResult(again, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        assertEquals("交易状态：已全额退款", text(detail, R.id.pay_state));
        assertEquals("20.00", text(detail, R.id.refund_money));
        assertFalse(detail.findViewById(R.id.pay_rallback).isEnabled());
        assertEquals(StubState.ST_REFUNDED, payment(payid).state);
    }

    @Test
    public void recordsWithoutARefundOrAnOrderAmount() throws Exception {
        String noRefund = paid("cashier01", "20.00", "wxpay");
        String noOrder = paid("cashier01", "8.00", "alipay");
        synchronized (StubServer.LOCK) {
            // leftOut names a field to drop from that payment when the server answers.
            payment(noRefund).leftOut.add("remoney");
            payment(noOrder).leftOut.add("ordermoney");
        }
        PayHistoryActivity history = openTile("cashier01", "123456", R.id.feature_deal, PayHistoryActivity.class);
        ListView list = history.findViewById(R.id.pay_list);
        idleUntil(() -> list.getChildCount() == 2);
        // newest first: no order amount, so nothing to refund
        list.performItemClick(list.getChildAt(0), 0, 0);
        // With no order amount there is nothing to refund against, so detail hides the refund
        // button.
        assertEquals(View.GONE, next(history, PayDetailActivity.class).findViewById(R.id.pay_rallback).getVisibility());

        // no refund amount yet: all 20.00 is left, and a first refund is added up
        list.performItemClick(list.getChildAt(1), 1, 1);
        PayDetailActivity detail = next(history, PayDetailActivity.class);
        detail.findViewById(R.id.pay_rallback).performClick();
        Intent again = shadowOf(detail).getNextStartedActivityForResult().intent;
        RefundActivity refund = Robolectric.buildActivity(RefundActivity.class, again).setup().get();
        // A missing refund amount counts as 0.00, so all 20.00 is refundable and 20.01 is not;
        // after 5, fact money shows the 15.00 left.
        refund(refund, "20.01", "888888");
        assertEquals("退款金额不正确", ShadowToast.getTextOfLatestToast());
        refund(refund, "5", "888888");
        dialogSaying("退款成功，已退5.00元").findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        shadowOf(detail).receiveResult(again, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        assertEquals("5.00", text(detail, R.id.refund_money));
        assertEquals("15.00", text(detail, R.id.pay_fact_money));
    }

    @Test
    public void refundOnATillWhoseLocaleWritesADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the German locale a plain number format would write 5,00, yet the result's reMoney
        // has to be 5.00; the default is restored in finally for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            paid("cashier01", "20.00", "wxpay");
            PayHistoryActivity history = openTile("cashier01", "123456", R.id.feature_deal, PayHistoryActivity.class);
            ListView list = history.findViewById(R.id.pay_list);
            idleUntil(() -> list.getChildCount() == 1);
            list.getChildAt(0).findViewById(R.id.refund_btn).performClick();
            RefundActivity refund = Robolectric.buildActivity(RefundActivity.class,
                    shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
            refund(refund, "5", "888888");
            dialogSaying("退款成功，已退5.00元");
            assertEquals("5.00", ((PayDetailDTO) shadowOf(refund).getResultIntent().getParcelableExtra("datas")).getReMoney());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cardRefundChecksThePasswordThenAsksTheCardApp() throws Exception {
        // a Sunmi P1 with its payment app; a card payment synced by the cashier screen
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("P1");
        // Marks the app as running on a Sunmi POS, where card rows are refunded through the card
        // app.
        LauncherApplication.getDefaultApplication().setSunmiPos(true);
        String refunded = paid("cashier01", "20.00", "wxpay");
        synchronized (StubServer.LOCK) {
            Map<String, String> r = new LinkedHashMap<String, String>();
            r.put("orderid", refunded);
            r.put("retmoneypwd", "888888");
            r.put("rebatesMoney", "20.00");
            // The wxpay payment is fully refunded on the server first, so its row has nothing left
            // to refund.
            StubServer.state().rebates(StubServer.state().accounts.get("cashier01"), r);
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("out_trade_no", "000123_456789");
            p.put("total_amount", "30.00");
            p.put("attach", "{\"issue\":\"工商银行\",\"cardNo\":\"6222020200001234\"}");
            // bankPay records a 30.00 card payment; attach carries the issuer and the card number
            // as JSON.
            StubServer.state().bankPay(StubServer.state().accounts.get("cashier01"), p);
        }
        PayHistoryActivity history = openTile("cashier01", "123456", R.id.feature_deal, PayHistoryActivity.class);
        ListView list = history.findViewById(R.id.pay_list);
        idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        // The card number is masked to its first and last four digits, with five stars between
        // them.
        assertEquals("6222*****1234", text(list.getChildAt(0), R.id.card_info));
        // the card row bound into the recycled view of the fully refunded row shows its refund button
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.refund_btn).getVisibility());
        assertTrue(reused.findViewById(R.id.refund_btn).isEnabled());
        list.getChildAt(0).findViewById(R.id.refund_btn).performClick();
        RefundActivity refund = Robolectric.buildActivity(RefundActivity.class,
                shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
        // The amount box is disabled: a card refund is for the whole 30.00.
        assertFalse(refund.findViewById(R.id.input_msg1).isEnabled());

        refund(refund, "30.00", "000000");
        dialogSaying("退款密码错误").dismiss();
        refund(refund, "30.00", "888888");
        // the newest started screen is the card app once the password check has passed
        idleUntil(() -> "sunmi.payment.L3".equals(shadowOf(refund).peekNextStartedActivity().getAction()));
        Intent cardApp = shadowOf(refund).getNextStartedActivity();
        // oriVoucherNo is the part of out_trade_no before the underscore.
        assertEquals("000123", cardApp.getStringExtra("oriVoucherNo"));
        // A result broadcast with transType 1 and resultCode 0 is taken as a refund that went
        // through, which the app then records on the server.
        refund.sendBroadcast(new Intent("sunmi.payment.L3.RESULT").putExtra("transType", 1).putExtra("resultCode", 0));
        dialogSaying("退款成功");
        assertEquals(StubState.ST_REFUNDED, payment("000123_456789").state);
        // the card app reports that refund once more: the server refuses to record it, and the dialog says so
        refund.sendBroadcast(new Intent("sunmi.payment.L3.RESULT").putExtra("transType", 1).putExtra("resultCode", 0));
        // The server's refusal reason follows the failure title on a new line.
        dialogSaying("退款失败\n该订单不能退款");
    }

    /** Scrolls a list to its last row and lets it come to rest there (its auto-load check). */
    private static void scrollToEnd(ListView list) {
        // setSelection alone reports no scroll state, so once the last row is visible the idle
        // state is fed to the list's listener directly.
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void messagesPageByPage() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Twelve messages titled 1 to 12 come in through the message stub; the first page
            // shows the ten newest, newest on top.
            stub("/stub/message?merchant=cashier01&title=" + URLEncoder.encode("通知" + i, "UTF-8")
                    + "&content=" + URLEncoder.encode("第" + i + "条消息内容", "UTF-8"));
        }
        MessageListActivity messages = openTile("cashier01", "123456", R.id.feature_message, MessageListActivity.class);
        ListView list = messages.findViewById(R.id.message_list);
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
        View newest = list.getChildAt(0);
        assertEquals("通知12", text(newest, R.id.msg_title));
        assertEquals("第12条消息内容", text(newest, R.id.msg_content));
        // The unread marker is hidden once the row has been opened.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.msg_readed).getVisibility());
        list.performItemClick(newest, 0, 0);
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.msg_readed).getVisibility() == View.GONE);

        scrollToEnd(list);
        idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("通知1", ((MessageDetailDTO) list.getAdapter().getItem(11)).getTitle());
        scrollToEnd(list);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
    }

    /** A customer's coupon of the merchant covers a whole bill: the stand-in writes it off. */
    private static String couponPaid(String code, String money) throws Exception {
        // Creates a coupon through the stub, whose JSON answer gives the couponId.
        String id = new org.json.JSONObject(stub("/stub/coupon?merchant=cashier01&title=" + URLEncoder.encode("满减券", "UTF-8")
                + "&code=" + code + "&discount=" + money)).getString("couponId");
        synchronized (StubServer.LOCK) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("money", money);
            p.put("couponId", id);
            p.put("couponCode", code);
            // couponOnly writes the coupon off against the whole bill; the pay id is whatever
            // follows the last bar in resultMsg, for example c from a|b|c.
            String msg = (String) StubServer.state().couponOnly(StubServer.state().accounts.get("cashier01"), p).get("resultMsg");
            return msg.substring(msg.lastIndexOf('|') + 1);
        }
    }

    @Test
    public void couponWriteOffsAndSearch() throws Exception {
        String first = couponPaid("8800123", "10.00");
        couponPaid("8800456", "5.00");
        CardListActivity cards = openTile("cashier01", "123456", R.id.feature_hexiao, CardListActivity.class);
        ListView list = cards.findViewById(R.id.card_list);
        idleUntil(() -> list.getChildCount() == 2);
        // Newest first, so row 0 is the 5.00 coupon.
        assertEquals("券码：8800456", text(list.getChildAt(0), R.id.card_code));
        assertEquals("卡券：5.00", text(list.getChildAt(0), R.id.card_info));
        assertEquals("商户：莱米便利店", text(list.getChildAt(0), R.id.merchant));

        EditText search = cards.findViewById(R.id.search_number);
        search.setText(first);
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(first, text(list.getChildAt(0), R.id.pay_id));
        assertEquals("券码：8800123", text(list.getChildAt(0), R.id.card_code));
        // A search that finds nothing only raises a toast and keeps the earlier single result.
        search.setText("999999");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleUntil(() -> "没有找到相关记录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The till's network is down (nothing answers) while the action runs, then back. */
    private static void networkDownWhile(Runnable action) {
        String host = HttpUtils.HOST;
        // Port 1 on loopback has no listener, so every request fails to connect; the host is
        // restored in finally even when the action or the wait fails.
        HttpUtils.HOST = "http://127.0.0.1:1/";
        try {
            action.run();
            dialogSaying("网络不可用，请检查网络").dismiss();
        } finally {
            HttpUtils.HOST = host;
        }
    }

    private static int rows(ListView list) {
        // Footer views are not data rows and are subtracted.
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void writeOffPagesLostToTheNetworkAreAskedAgainAndSearchWorksWithoutThem() throws Exception {
        // Eleven coupons with codes 8800100 to 8800110; the first is the oldest, so it falls off
        // the first page of ten.
        String first = couponPaid("8800100", "1.00");
        for (int i = 1; i <= 10; i++) {
            couponPaid("88001" + String.format("%02d", i), "1.00");
        }
        LanmeVexActivity launcher = login("cashier01", "123456");
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(1);
        idleUntil(() -> launcher.findViewById(R.id.feature_hexiao).isShown());
        CardListActivity[] cards = new CardListActivity[1];
        // The first page load fails while the network is down.
        networkDownWhile(() -> {
            launcher.findViewById(R.id.feature_hexiao).performClick();
            cards[0] = next(launcher, CardListActivity.class);
        });
        EditText search = cards[0].findViewById(R.id.search_number);
        search.setText(first);
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        ListView found = cards[0].findViewById(R.id.card_list);
        // Search still finds the oldest coupon even though no page was ever loaded.
        idleUntil(() -> rows(found) == 1);

        launcher.findViewById(R.id.feature_hexiao).performClick();
        ListView list = next(launcher, CardListActivity.class).findViewById(R.id.card_list);
        idleUntil(() -> rows(list) == 10);
        // The second page fails to load once, then the next scroll asks for it again and the
        // eleventh row arrives.
        networkDownWhile(() -> scrollToEnd(list));
        scrollToEnd(list);
        idleUntil(() -> rows(list) == 11);
    }

    @Test
    public void aShiftPageLostToTheNetworkIsAskedAgain() throws Exception {
        synchronized (StubServer.LOCK) {
            for (int i = 0; i < 11; i++) {
                // Eleven closed shifts plus the open one make twelve: ten on the first page, then
                // two more after the retried load.
                StubServer.state().closeShift(StubServer.state().accounts.get("cashier01"));
            }
        }
        ClosingAccountActivity closing = openTile("cashier01", "123456", R.id.feature_closingAccount, ClosingAccountActivity.class);
        ListView list = closing.findViewById(R.id.account_list);
        idleUntil(() -> list.getCount() == 10);
        networkDownWhile(() -> scrollToEnd(list));
        scrollToEnd(list);
        idleUntil(() -> list.getCount() == 12);
        // The last row is the oldest shift, numbered 1.
        assertTrue(text(list.getAdapter().getView(11, null, list), R.id.current_shift1).endsWith(" 1"));
    }

    @Test
    public void shiftTotalsCheckoutAndNewShift() throws Exception {
        String wx = paid("cashier01", "20.00", "wxpay");
        paid("cashier01", "8.50", "alipay");
        // cashier02's payment must not count toward cashier01's shift.
        paid("cashier02", "99.00", "wxpay");
        synchronized (StubServer.LOCK) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("orderid", wx);
            p.put("retmoneypwd", "888888");
            p.put("rebatesMoney", "5.00");
            // A 5.00 refund on the wxpay payment.
            StubServer.state().rebates(StubServer.state().accounts.get("cashier01"), p);
        }
        ClosingAccountActivity closing = openTile("cashier01", "123456", R.id.feature_closingAccount, ClosingAccountActivity.class);
        ListView list = closing.findViewById(R.id.account_list);
        idleUntil(() -> list.getChildCount() == 1);
        View open = list.getChildAt(0);
        assertTrue(text(open, R.id.current_shift1), text(open, R.id.current_shift1).endsWith(" 1"));
        // Totals are 20.00 + 8.50 = 28.50 over two payments and 5.00 refunded over one; the WeChat
        // money cell reads paid over refunded.
        assertEquals("28.50元 / 2笔", text(open, R.id.total_amount));
        assertEquals("5.00元 / 1笔", text(open, R.id.total_number));
        assertEquals("1/1", text(open, R.id.success_number_wechat));
        assertEquals("20.00/5.00", text(open, R.id.success_money_wechat));
        assertEquals("8.50/0.00", text(open, R.id.success_money_zifubao));

        AidlUtil.clearPrinted();
        // Printing checks out the open shift: the receipt holds the totals, a new shift 2 opens at
        // zero, and the closed shift keeps its totals with no print button.
        open.findViewById(R.id.print_ticket).performClick();
        dialogSaying("结账成功");
        assertTrue(AidlUtil.getPrintedText(), AidlUtil.getPrintedText().contains("总金额：28.50元\n微信：1笔 20.00元"));
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(text(list.getChildAt(0), R.id.current_shift1).endsWith(" 2"));
        assertEquals("0.00元 / 0笔", text(list.getChildAt(0), R.id.total_amount));
        View closed = list.getAdapter().getView(1, null, list);
        assertEquals("28.50元 / 2笔", text(closed, R.id.total_amount));
        assertEquals(View.GONE, closed.findViewById(R.id.print_ticket).getVisibility());
        synchronized (StubServer.LOCK) {
            assertEquals(1, StubServer.state().accounts.get("cashier01").closedShifts.size());
            assertEquals(0, StubServer.state().accounts.get("cashier02").closedShifts.size());
        }
    }
}
