/*
 * Drives the orders tab of the mall01 merchant through whole order flows against StubServer. Each
 * test seeds orders, opens the tab, clicks rows and buttons, then checks both the row labels and
 * the order state held on the server through held and status. Direct writes to that state, and
 * reads of fields not taken through those helpers, sit in synchronized blocks on StubServer.LOCK.
 * Camera write-offs go through scanInto, which builds the scanner screen from the tab's pending
 * request and feeds it one frame made by frameShowing.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.Switch;

import com.dtr.zbar.scan.CameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmevex.code2d.Code2dPayActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.StubState;

/** The orders tab of a mall merchant against the back-end stand-in. */
public class OrderTabTest extends MallTestBase {

    /**
     * Reads the day's counts line, which names the day and gives accepted and unaccepted counts
     * for pickup and for takeaway, as the tests below compare it.
     */
    private String todayCount() {
        return text(launcher, R.id.today_count);
    }

    /**
     * Looks the id up under the activity's content view and reads it through the View-based text
     * helper, so launcher fields and row fields are read the same way.
     */
    private static String text(LanmeVexActivity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    @Test
    public void acceptSendOffCompleteAndReprintATakeawayOrder() throws Exception {
        // The only order in this test, so every later check reads row 0; the count line below
        // files it under takeaway.
        String id = order("goods", "苹果:2:5.00", "name", "张三", "tel", "13800000000", "address", "幸福路1号");
        openOrders(1);
        // the counts come with a request of their own, which may answer after the list's
        idleUntil(() -> "今天 自提：已接0单，未接0单；外卖：已接0单，未接1单".equals(todayCount()));
        // The phone in the customer cell is masked: its first three digits, four stars, then its
        // last four.
        assertEquals("未接单", text(row(0), R.id.order_status));
        assertEquals("张三[138****0000]", text(row(0), R.id.customerName));

        launcher.findViewById(R.id.accept_order).performClick();
        // Accepting with nothing checked only raises the select-first dialog, which has to be
        // dismissed before the row can be clicked.
        waitDialog("请先选择订单").dismiss();
        row(0).findViewById(R.id.check).performClick();
        // The selected counter follows the row check boxes; one click on one row gives 1.
        assertEquals("1", text(launcher, R.id.selecct_num));
        launcher.findViewById(R.id.accept_order).performClick();
        waitDialog("成功接单1个");
        // Waits both for the counts to move the order from unaccepted to accepted and for the list
        // reload to end, since the row read next belongs to the reloaded list.
        idleUntil(() -> todayCount().endsWith("外卖：已接1单，未接0单") && !loading());
        assertEquals("RECEIVED", status(id));
        // The status label appends, in parentheses, the staff member who handled the order.
        assertEquals("已接单(店长老张)", text(row(0), R.id.order_status));

        // The to_start button is reused: its label names the next step, depart here and delivered
        // after that, and each click moves the server status one step, RECEIVED to DEPARTED to
        // COMPLETE.
        assertEquals("出发", text(row(0), R.id.to_start));
        row(0).findViewById(R.id.to_start).performClick();
        waitDialog("订单已出发");
        assertEquals("DEPARTED", status(id));
        assertEquals("已出发(店长老张)", text(row(0), R.id.order_status));

        assertEquals("已送达", text(row(0), R.id.to_start));
        row(0).findViewById(R.id.to_start).performClick();
        waitDialog("订单已完成");
        assertEquals("COMPLETE", status(id));
        assertEquals("订单完成(店长老张)", text(row(0), R.id.order_status));

        // Reprinting a completed order leaves its status alone; the server only counts the
        // reprint.
        row(0).findViewById(R.id.re_print).performClick();
        waitDialog("已重新打印");
        assertEquals(1, held(id).reprints);
    }

    @Test
    public void cancelAnOrderAndAgreeToOrRefuseCustomersCancelRequests() throws Exception {
        // Only this order has a phone, so its confirm dialog adds the name and phone in brackets
        // after the pay id; the other two dialogs show the pay id alone.
        String kept = order("name", "甲", "tel", "13800000001");
        String agreed = order("name", "乙");
        String refused = order("name", "丙");
        // These stub calls put two orders into the customer's cancel-request state before the tab
        // loads, which gives their cancel button the handle-cancel label.
        stub("/stub/cancel?id=" + agreed);
        stub("/stub/cancel?id=" + refused);
        openOrders(3);

        // newest first: refused, agreed, kept
        assertEquals("取消订单", text(row(2), R.id.cancel_order));
        // For an order with no customer request, confirming cancels it outright.
        row(2).findViewById(R.id.cancel_order).performClick();
        waitDialog("确定要取消订单" + held(kept).payid + "\n甲(13800000001)吗？").findViewById(R.id.dialog_ok).performClick();
        waitDialog("订单已取消");
        assertEquals("CANCEL", status(kept));
        assertEquals("已取消", text(row(2), R.id.order_status));

        assertEquals("申请取消中", text(row(1), R.id.order_status));
        assertEquals("处理取消", text(row(1), R.id.cancel_order));
        row(1).findViewById(R.id.cancel_order).performClick();
        // On a customer's request the OK button agrees, and the order is cancelled with the money
        // sent back.
        waitDialog("确定要取消订单" + held(agreed).payid + "吗？").findViewById(R.id.dialog_ok).performClick();
        waitDialog("已同意取消，款项原路退回");
        assertEquals("CANCEL", status(agreed));
        assertEquals("已取消", text(row(1), R.id.order_status));

        row(0).findViewById(R.id.cancel_order).performClick();
        // The dialog's cancel button refuses the request; the order then shows as complete rather
        // than as it stood before the request.
        waitDialog("确定要取消订单" + held(refused).payid + "吗？").findViewById(R.id.dialog_cancel).performClick();
        waitDialog("已拒绝取消申请");
        assertEquals("COMPLETE", status(refused));
        assertEquals("订单完成", text(row(0), R.id.order_status));
    }

    @Test
    public void selectAllPassesOverAnOrderOfAStatusTheAppDoesNotKnow() throws Exception {
        order("name", "甲");
        String other = order("name", "乙");
        // Server state is changed under StubServer.LOCK, as every direct write to it in these
        // tests is.
        synchronized (StubServer.LOCK) {
            held(other).status = "WAIT_PACKING"; // a status newer than this app
        }
        openOrders(2);
        // Select-all only checks rows whose status the app knows, so the unknown one is passed
        // over and the counter reads 1, not 2.
        launcher.findViewById(R.id.selecct_all).performClick();
        assertEquals("1", text(launcher, R.id.selecct_num));
    }

    @Test
    public void listByStatusAndTimeAndTakeOverTheClerksOrder() throws Exception {
        order("name", "甲");
        String received = order("name", "乙");
        // Accepted through the clerk's own call, so the row names the clerk and not the merchant.
        clerk("updateOrderForReceived", "[\"" + received + "\"]");
        // 1440 minutes is a full day, so this order belongs to yesterday and is not among today's
        // 2 rows.
        order("name", "丙", "minutesAgo", "1440");
        openOrders(2);
        Spinner status = launcher.findViewById(R.id.spinner);
        Spinner time = launcher.findViewById(R.id.spinner_time);

        // Index 4 of the status filter leaves only the accepted order; the wait also covers the
        // reload that the change triggers.
        status.setSelection(4);
        idleUntil(() -> list.getCount() == 1 && !loading());
        assertEquals("已接单(店员小赵)", text(row(0), R.id.order_status));
        // Clicking a clerk's status opens a staff popup; its first item hands the order to the
        // merchant, and the server's subcashierId becomes mall01.
        row(0).findViewById(R.id.order_status).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        popup.performItemClick(0);
        waitDialog("订单已转给店长老张").dismiss();
        synchronized (StubServer.LOCK) {
            assertEquals("mall01", held(received).subcashierId);
        }

        time.setSelection(1);
        // Index 1 of the time filter shows yesterday, where the accepted filter still in force
        // finds nothing, because yesterday's only order is unaccepted.
        idleUntil(() -> todayCount().startsWith("昨天") && list.getCount() == 0 && !loading());
        // Yesterday's single order counts as an unaccepted takeaway, even though it was made with
        // no address.
        idleUntil(() -> "昨天 自提：已接0单，未接0单；外卖：已接0单，未接1单".equals(todayCount()));

        // Index 1 of the status filter then lists that unaccepted order.
        status.setSelection(1);
        idleUntil(() -> list.getCount() == 1 && !loading());
        assertEquals("未接单", text(row(0), R.id.order_status));
        assertTrue(text(row(0), R.id.customerName).startsWith("丙"));
    }

    @Test
    public void writeOffPrePurchaseCodesScannedWithTheCamera() throws Exception {
        // Pre-purchase orders show as booked, and to_start turns into the write-off button; row 0
        // is the newer order, second.
        String first = order("name", "王五", "prePurchase", "true");
        String second = order("name", "钱七", "prePurchase", "true");
        openOrders(2);
        assertEquals("已预约", text(row(0), R.id.order_status));
        assertEquals("核销", text(row(0), R.id.to_start));

        row(0).findViewById(R.id.to_start).performClick();
        // Scanning the other order's code into this row's write-off is refused and leaves the
        // order booked.
        scanInto(held(first).exchangeCode);
        waitDialog("扫描的核销码与商品不符").dismiss();
        assertEquals("PRE_PURCHASE", status(second));

        row(0).findViewById(R.id.to_start).performClick();
        scanInto(held(second).exchangeCode);
        waitDialog("订单核销成功").dismiss();
        assertEquals("COMPLETE", status(second));
        assertEquals("订单完成", text(row(0), R.id.order_status));

        // a code scanned into the search box finds its order, which is then written off without a second scan
        launcher.findViewById(R.id.tv_scan).performClick();
        scanInto(held(first).exchangeCode);
        idleUntil(() -> list.getCount() == 1 && !loading());
        // The scanned code fills the search box, and that search is what narrowed the list to one
        // row.
        assertEquals(held(first).exchangeCode, ((EditText) launcher.findViewById(R.id.search_order)).getText().toString());
        row(0).findViewById(R.id.to_start).performClick();
        waitDialog("订单核销成功");
        // No second scanner request was started: the write-off used the code that had already been
        // searched.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        assertEquals("COMPLETE", status(first));
    }

    /** The scanner the orders tab started sees a QR code showing text; its result goes back to the tab. */
    private void scanInto(String text) throws Exception {
        // the till is on vibrate: the scanner vibrates instead of beeping
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Takes, and so consumes, the pending for-result request, which has to be for the scanner
        // screen.
        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Code2dPayActivity.class.getName(), started.getComponent().getClassName());
        Code2dPayActivity scanner = Robolectric.buildActivity(Code2dPayActivity.class, started).setup().get();
        // The camera preview is the first child of the capture container; its private camera field
        // is read by reflection to get the preview size and to drive the shadow camera.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.capture_preview)).getChildAt(0);
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        SurfaceHolder holder = preview.getHolder();
        preview.surfaceCreated(holder);
        // Width and height are passed swapped, giving a portrait surface to match the portrait
        // turn that frameShowing builds its frame for.
        preview.surfaceChanged(holder, 0, size.height, size.width);
        // One preview frame goes to the camera's callback; idling the main looper then lets the
        // decode finish, after which the scanner has to be finishing.
        shadowOf(camera).invokePreviewCallback(frameShowing(text, size.width, size.height));
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
        // returnResult carries the scanner's result back to the launcher, which then acts on the
        // scanned text.
        returnResult(started, scanner);
    }

    /** An NV21 camera frame (landscape, w x h) that, turned to portrait as the scanner turns it, shows a QR code in its middle. */
    private static byte[] frameShowing(String text, int w, int h) throws Exception {
        // The code takes a third of the shorter side; for a 640 x 480 preview, side is 160 and the
        // frame is 460800 bytes.
        int side = Math.min(w, h) / 3;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 fills the chroma half of the NV21 buffer with neutral values; the loop below
        // overwrites all w * h luma bytes.
        Arrays.fill(frame, (byte) 128);
        // portrait pixel (px, py), px < h, py < w, comes from landscape pixel x = py, y = h - 1 - px
        for (int py = 0; py < w; py++) {
            for (int px = 0; px < h; px++) {
                // Offsets that centre the code in the portrait image; with 640 x 480 and side 160,
                // qx = px - 160 and qy = py - 240.
                int qx = px - (h - side) / 2, qy = py - (w - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                // Writes luma row h - 1 - px, column py: dark modules become 0 and everything else
                // 255.
                frame[w * (h - 1 - px) + py] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void autoAcceptAndAutoCancelSettings() throws Exception {
        // Opens the tab with no orders, then takes the fifth tab of the indicator strip to reach
        // the settings item.
        openOrders(0);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        launcher.findViewById(R.id.item_setting).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The settings screen is built from the launcher's started intent; its values come by
        // request, hence the wait on loading.
        AccountManagerActivity settings = Robolectric.buildActivity(AccountManagerActivity.class, started).setup().get();
        idleUntil(() -> !loading());
        Switch accept = settings.findViewById(R.id.auto_accept_order);
        Switch cancel = settings.findViewById(R.id.auto_aree_cancel_switch);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // Starting state from the server: auto-accept off, auto-cancel on, minutes box hidden.
        assertTrue(!accept.isChecked() && cancel.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.auto_aree_cancel_edt).getVisibility());

        // Setting the minutes to 15 through the input dialog turns the auto-cancel switch off and
        // shows the minutes box holding 15; the server's merchant flags confirm both at the end.
        settings.findViewById(R.id.auto_aree_cancel_layout).performClick();
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        EditText minutes = input.findViewById(com.welnerel.commonlibrary.R.id.input_msg);
        minutes.setText("15");
        input.findViewById(com.welnerel.commonlibrary.R.id.dialog_ok).performClick();
        waitDialog("设置成功");
        assertTrue(!cancel.isChecked());
        assertEquals("15", ((EditText) settings.findViewById(R.id.auto_aree_cancel_edt)).getText().toString());
        // An order 20 minutes old, past the 15 just set, is made as MISSED by the server.
        String late = order("name", "钱八", "minutesAgo", "20");
        assertEquals("MISSED", status(late));

        // Turning auto-accept on cancels the missed order, and each new order then arrives already
        // accepted.
        accept.performClick();
        waitDialog("自动接单已开启");
        assertEquals("CANCEL", status(late));
        String id = order("name", "赵六");
        assertEquals("RECEIVED", status(id));
        synchronized (StubServer.LOCK) {
            StubState.Merchant mall = StubServer.state().accounts.get("mall01").merchant;
            assertTrue(mall.autoAccept);
            assertTrue(!mall.openAutoCancel);
            assertEquals(15, mall.autoCancelMinute);
        }
    }
}
