/*
 * Drives the merchant's after-sale screen from request to answer. askedFor puts a completed order
 * with a customer request on the stub server. openOrders and openRequest open that request from
 * the orders tab, and agreeWith or the refuse button answers it. Each answer is checked twice:
 * once on the screen's dialogs and once on the order the stub holds, read under StubServer.LOCK.
 * openRequest sets the fields started and screen, and closeAndReturn uses them, so the two must
 * run in that order.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.StubState;

/** The merchant answers a customer's after-sale request from the orders tab. */
public class CompensationTest extends MallTestBase {
    private Intent started;
    private CompensationActivity screen;

    /** A completed order whose customer then asks for an after-sale of this type (money or goods). */
    private static String askedFor(String type, String goods) throws Exception {
        // The goods text gives name:quantity:unit price per item, comma separated. The 26.00
        // proposed for the first test's two items bears this out.
        String id = order("goods", goods, "name", "张三");
        completeByClerk(id);
        // The remark is non-ASCII text, so it is URL-encoded into the query. check_msg later shows
        // it in a dialog.
        stub("/stub/aftersale?id=" + id + "&type=" + type + "&remarks=" + java.net.URLEncoder.encode("牛奶坏了", "UTF-8"));
        return id;
    }

    /** The orders tab opens the after-sale request of the order in row i; answers the screen's area for its type. */
    private View openRequest(int i, String id, boolean moneyOnly) {
        // The row must show the request status and the handle button before the click. Otherwise
        // the click would open something other than the after-sale request.
        assertEquals("申请售后中", text(row(i), R.id.order_status));
        assertEquals("处理售后", text(row(i), R.id.cancel_order));
        row(i).findViewById(R.id.cancel_order).performClick();
        // This pops the intent the launcher started for a result. The payId extra is checked on
        // it, the screen is built from it, and it is kept in started for returnResult.
        started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(id, started.getStringExtra("payId"));
        screen = Robolectric.buildActivity(CompensationActivity.class, started).setup().get();
        // Money-only requests and goods-and-money requests each have their own bottom area. The
        // area picked here is the one all later clicks and reads use.
        View area = screen.findViewById(moneyOnly ? R.id.cmpt_bottom_area_only : R.id.cmpt_bottom_area);
        // The goods list fills only after the screen's request returns. The wait holds until it
        // has rows and loading is over, then visibility and the type label are checked.
        idleUntil(() -> ((ListView) area.findViewById(R.id.goods_list)).getCount() > 0 && !loading());
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals("售后类型：" + (moneyOnly ? "仅退款" : "退货退款"), text(screen.findViewById(android.R.id.content), R.id.compensation_what));
        return area;
    }

    /** Agree, then the password dialog: type the password and confirm. */
    private void agreeWith(View area, String password) {
        area.findViewById(R.id.agree).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // The password dialog comes from commonlibrary, so its view ids come from that library's
        // R.
        assertEquals("请输入登录密码", text(input.getWindow().getDecorView(), com.welnerel.commonlibrary.R.id.message));
        ((EditText) input.findViewById(com.welnerel.commonlibrary.R.id.input_msg)).setText(password);
        input.findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
    }

    /** The last message confirmed: the screen closes and the orders tab shows the order's new status. */
    private void closeAndReturn(Dialog last) {
        // Confirming this dialog finishes the screen. returnResult then hands started and the
        // screen's result back, so the orders tab reloads its rows.
        last.findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        assertTrue(screen.isFinishing());
        returnResult(started, screen);
    }

    @Test
    public void refundMoneyOnlyAfterTheRefundPasswordIsCheckedOrRefuseWithAReason() throws Exception {
        String money = askedFor("money", "牛奶:2:10.00,面包:1:6.00");
        String refused = askedFor("goods", "牛奶:1:10.00");
        openOrders(2);

        View area = openRequest(1, money, true);
        // 2 × 10.00 + 1 × 6.00 = 26.00: a money-only request proposes the whole order.
        assertEquals("退款金额：26.00元", text(area, R.id.refund_count));
        screen.findViewById(R.id.check_msg).performClick();
        waitDialog("牛奶坏了").dismiss();
        // The first password is refused. The order stays APPLY_AFTER_SALES, so nothing changes on
        // the server until the accepted password is given.
        agreeWith(area, "654321");
        waitDialog("密码错误").dismiss();
        assertEquals("APPLY_AFTER_SALES", status(money));
        agreeWith(area, "666666");
        Dialog done = waitDialog("已同意退款26.00元");
        synchronized (StubServer.LOCK) {
            assertEquals("REFUND", held(money).status);
            assertEquals("26.00", held(money).remoney.toString());
        }
        closeAndReturn(done);
        assertEquals("已索赔(店员小赵)", text(row(1), R.id.order_status));

        area = openRequest(0, refused, false);
        // Refusing with an empty reason only shows a prompt. The reason typed next is stored as
        // merchantRemarks, and the order goes back to COMPLETE.
        area.findViewById(R.id.refuse).performClick();
        waitDialog("请填写拒绝原因").dismiss();
        ((EditText) area.findViewById(R.id.remarks_edt)).setText("商品已拆封");
        area.findViewById(R.id.refuse).performClick();
        done = waitDialog("已拒绝售后申请");
        synchronized (StubServer.LOCK) {
            assertEquals("COMPLETE", held(refused).status);
            assertEquals("商品已拆封", held(refused).afterSale.merchantRemarks);
        }
        closeAndReturn(done);
        assertEquals("订单完成(店员小赵)", text(row(0), R.id.order_status));
    }

    @Test
    public void refundGoodsAndMoneyNoMoreThanWasPaid() throws Exception {
        // The customer paid 15.00 in all, although two items at 10.00 add up to 20.00.
        String id = order("goods", "牛奶:2:10.00", "actualPrice", "15.00", "name", "张三");
        synchronized (StubServer.LOCK) {
            held(id).goods.get(0).put("originalPrice", new BigDecimal("12.00")); // marked down from 12.00 to 10.00
        }
        completeByClerk(id);
        stub("/stub/aftersale?id=" + id + "&type=goods");
        openOrders(1);
        View area = openRequest(0, id, false);
        // The proposal is 2 × 10.00 = 20.00. It uses the sale price, not originalPrice (2 × 12.00
        // would be 24.00).
        assertEquals("退款金额：20.00元", text(area, R.id.refund_count));

        agreeWith(area, "666666");
        // 20.00 exceeds the 15.00 paid, so the agreement is rejected after the password and the
        // status stays APPLY_AFTER_SALES.
        waitDialog("退款金额超出可退金额15.00元").dismiss();
        assertEquals("APPLY_AFTER_SALES", status(id));

        View goods = ((ListView) area.findViewById(R.id.goods_list)).getChildAt(0);
        // Two clicks on multi_count take the quantity from 2 to 0, giving 0.00. The agree button
        // then refuses without showing the password dialog.
        goods.findViewById(R.id.multi_count).performClick();
        goods.findViewById(R.id.multi_count).performClick();
        assertEquals("退款金额：0.00元", text(area, R.id.refund_count));
        area.findViewById(R.id.agree).performClick();
        waitDialog("退款金额必须大于0").dismiss();

        // add_count brings the quantity back to 1, so 1 × 10.00 = 10.00, within the 15.00 paid.
        // Ticking isReceiveGoods makes receiveGoods arrive as true.
        goods.findViewById(R.id.add_count).performClick();
        assertEquals("退款金额：10.00元", text(area, R.id.refund_count));
        ((CheckBox) area.findViewById(R.id.isReceiveGoods)).setChecked(true);
        agreeWith(area, "666666");
        Dialog done = waitDialog("已同意退款10.00元");
        synchronized (StubServer.LOCK) {
            StubState.MallOrder o = held(id);
            assertEquals("REFUND", o.status);
            assertEquals("10.00", o.remoney.toString());
            assertTrue(o.afterSale.receiveGoods);
            // refundGoods is JSON text. It is searched for quantity 1 and a unit actualPrice of
            // 10.0 rather than parsed, and the whole text is the failure message.
            assertTrue(o.afterSale.refundGoods, o.afterSale.refundGoods.contains("\"quantity\":1"));
            assertTrue(o.afterSale.refundGoods, o.afterSale.refundGoods.contains("\"actualPrice\":10.0,"));
        }
        closeAndReturn(done);
        assertEquals("已索赔(店员小赵)", text(row(0), R.id.order_status));
    }

    @Test
    public void refuseBeforeTheRequestCouldBeReadSendsNothing() throws Exception {
        String id = askedFor("goods", "牛奶:1:10.00");
        openOrders(1);
        row(0).findViewById(R.id.cancel_order).performClick();
        started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        synchronized (StubServer.LOCK) {
            // Clearing the admin cookies before the screen is built makes its first load fail, so
            // the request's details never reach the screen.
            StubServer.state().adminCookies.clear(); // the back-end's admin login has run out
        }
        screen = Robolectric.buildActivity(CompensationActivity.class, started).setup().get();
        waitDialog("管理员登录已失效，请重新登录").dismiss();
        View area = screen.findViewById(R.id.cmpt_bottom_area);
        ((EditText) area.findViewById(R.id.remarks_edt)).setText("商品已拆封");
        // With nothing loaded, refusing with a reason must neither start loading nor close the
        // screen, and the order keeps its status.
        area.findViewById(R.id.refuse).performClick();
        assertTrue(!screen.isFinishing() && !loading());
        assertEquals("APPLY_AFTER_SALES", status(id));
    }
}
