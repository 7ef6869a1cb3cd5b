/*
 * Drives the cashier's payment flow end to end under Robolectric: keypad amount on the launcher,
 * the scan screen reading a code from a synthesized camera frame or typed by hand, then the
 * status, coupon, member-card, history and web screens it hands off to. Each test registers codes,
 * cards and coupons with `stub(...)`, acts only through views and the main looper, and then checks
 * both the screens and `StubServer.state()`. That state is read only while holding
 * `StubServer.LOCK`, because the server answers on its own thread. Activities started by one
 * screen are built and resumed by hand with `Robolectric.buildActivity`, and their results are fed
 * back with `receiveResult`.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.code2d.DiscountInfoActivity;
import com.sunmi.common.AidlUtil;
import com.welnerel.commonlibrary.views.TopBar;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.StubState;

/** The cashier's scan key (Code2dPayActivity) and the pay status screen (PayStatusActivity) against the back-end stand-in. */
public class ScanPayTest extends AppTestBase {
    /**
     * Customer pay code that tests register by hand; until it is registered, the scan screen
     * treats it as unknown.
     */
    private static final String WX_CODE = "134567890123456789";
    /**
     * Thirteen-digit goods number; ZXing's `EAN13Writer` rejects contents whose last digit is not
     * the check digit, so changing it needs a valid checksum.
     */
    private static final String GOODS = "6901234567892";

    /**
     * Runs before every test.
     */
    @Before
    public void tillHasCameraAndIsSilent() {
        // silent: the scanner then plays no beep
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Empties the printer record, so printed-line assertions see only this test's receipts.
        AidlUtil.clearPrinted();
    }

    @Test
    public void scanKeyTakesGoodsThenTheCustomersCodeFromTheCamera() throws Exception {
        // The balance of 100 is the start of the 100 − 12.50 = 87.50 check below.
        stub("/stub/paycode?code=" + WX_CODE + "&balance=100");
        Code2dPayActivity scan = openScanner("12.5");
        // Keypad digits are shown as typed, so "12.5" stays "¥12.5" and is not padded here.
        assertEquals("¥12.5", text(scan, R.id.money_count));

        // Width 0 lets the writer use its minimum width; the bars must still fit inside the
        // frame's narrower side.
        showToCamera(scan, new EAN13Writer().encode(GOODS, BarcodeFormat.EAN_13, 0, 80));
        // A goods barcode is recorded as the next item and does not end the scan.
        assertTrue(text(scan, R.id.capture_mask_bottom).contains("第1件商品：" + GOODS));
        // Moves the looper clock past one second so that what the first read scheduled has run
        // before the second frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        showToCamera(scan, qr(WX_CODE));

        idleUntil(scan::isFinishing);
        Intent status = shadowOf(scan).getNextStartedActivity();
        assertEquals(PayStatusActivity.class.getName(), status.getComponent().getClassName());
        // Held while reading state the server thread also writes.
        synchronized (StubServer.LOCK) {
            StubState.Payment pay = lastPayment();
            assertEquals(GOODS, pay.goods);
            // The typed "12.5" is stored with two decimals.
            assertEquals("12.50", pay.money.toPlainString());
            assertEquals("87.50", StubServer.state().payCodes.get(WX_CODE).balance.toPlainString());
        }
    }

    @Test
    public void statusScreenPollsUntilTheCustomerPaysAndPrintsTheReceipt() throws Exception {
        // With confirm=true the payment waits for a separate confirmation, so the status screen
        // must keep polling.
        stub("/stub/paycode?code=" + WX_CODE + "&balance=100&confirm=true");
        Code2dPayActivity scan = openScanner("12.5");
        type(scan, WX_CODE);
        idleUntil(scan::isFinishing);
        PayStatusActivity status = Robolectric.buildActivity(PayStatusActivity.class, shadowOf(scan).getNextStartedActivity())
                .setup().get();
        // Three seconds of polling with no confirmation still leave the screen pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("支付中", text(status, R.id.pay_doing_txt));

        String order;
        synchronized (StubServer.LOCK) {
            order = lastPayment().outTradeNo;
        }
        // Confirms this order, so the next poll returns success.
        stub("/stub/pay?order=" + order);
        idleUntil(() -> "支付成功".equals(text(status, R.id.pay_doing_txt)));
        assertEquals("支付方式：微信支付", text(status, R.id.pay_type));
        // The receipt is printed after success is shown, so the test waits for it separately.
        idleUntil(() -> AidlUtil.getPrintedText().contains("交易成功"));
        assertTrue(AidlUtil.getPrintedLines().containsAll(Arrays.asList("实付金额：12.50元", "支付方式：微信支付")));
    }

    @Test
    public void unknownCodeIsRefusedAndTooSmallBalanceEndsInFailure() throws Exception {
        // No code is registered yet, so the typed code is unknown to the server.
        Code2dPayActivity scan = openScanner("30");
        type(scan, "999988887777666655");
        // A refused code shows a dialog and keeps the scan screen open for another try.
        idleUntil(() -> "无效的付款码".equals(dialogMessage()));
        assertFalse(scan.isFinishing());

        // A balance of 20 is below the amount of 30, so the payment is created but fails.
        stub("/stub/paycode?code=" + WX_CODE + "&balance=20");
        type(scan, WX_CODE);
        idleUntil(scan::isFinishing);
        PayStatusActivity status = Robolectric.buildActivity(PayStatusActivity.class, shadowOf(scan).getNextStartedActivity())
                .setup().get();
        idleUntil(() -> "支付失败".equals(text(status, R.id.pay_doing_txt)));
        assertEquals("余额不足", dialogMessage());
        synchronized (StubServer.LOCK) {
            // The failed payment took nothing from the balance.
            assertEquals("20.00", StubServer.state().payCodes.get(WX_CODE).balance.toPlainString());
        }
    }

    @Test
    public void leavingTheStatusScreenDropsItsPollResults() throws Exception {
        stub("/stub/paycode?code=" + WX_CODE + "&balance=100&confirm=true");
        LanmeVexActivity launcher = login("cashier01", "123456");
        // the customer pays and the poll's answer waits in the queue as the cashier leaves
        ActivityController<PayStatusActivity> first = statusScreen(pressScanKey(launcher, "12.5"));
        // Confirming now makes the poll thread's next answer a success.
        stub("/stub/pay?order=" + lastPaymentOrder());
        // Real-time wait (up to 15 s) for the poll thread to finish; its answer is then posted to
        // the main looper but not yet run, because this test does not idle the looper.
        long end = System.currentTimeMillis() + 15000;
        while (first.get().checkThread.isAlive()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // `leave` runs that queued answer after destroy and asserts it changed nothing.
        leave(first);

        // the cashier leaves while it still polls: the polling ends with the screen
        launcher.findViewById(R.id.clear).performClick();
        ActivityController<PayStatusActivity> second = statusScreen(pressScanKey(launcher, "8"));
        leave(second);
        // The poll thread must end within three seconds of the screen being destroyed.
        second.get().checkThread.join(3000);
        assertFalse(second.get().checkThread.isAlive());
    }

    /** The customer's code typed on the scan screen; the status screen it starts, polling. */
    private static ActivityController<PayStatusActivity> statusScreen(Code2dPayActivity scan) {
        // Every call pays with the same code, so its balance must cover each amount.
        type(scan, WX_CODE);
        idleUntil(scan::isFinishing);
        ActivityController<PayStatusActivity> status = Robolectric.buildActivity(PayStatusActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup();
        // The payment is still unconfirmed, so three seconds of looper time leave it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("支付中", text(status.get(), R.id.pay_doing_txt));
        return status;
    }

    /** The status screen's return key; the screen is destroyed, and what it had queued is left to run. */
    private static void leave(ActivityController<PayStatusActivity> status) {
        ((TopBar) status.get().findViewById(R.id.main_topbar)).getLeftButton().performClick();
        // Destroyed before idling, so anything the screen queued runs against a destroyed
        // activity.
        status.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pending label and the absence of a receipt show that the queued result was dropped.
        assertEquals("支付中", text(status.get(), R.id.pay_doing_txt));
        assertFalse(AidlUtil.getPrintedText().contains("交易成功"));
    }

    /**
     * Order number of the most recent payment, read under the lock.
     */
    private static String lastPaymentOrder() {
        synchronized (StubServer.LOCK) {
            return lastPayment().outTradeNo;
        }
    }

    @Test
    public void couponCoveringTheAmountIsConfirmedAndWrittenOff() throws Exception {
        // The discount of 20 exceeds the 12.5 amount, so it covers it all: the discount is 12.50
        // and the amount to pay is 12.5 − 12.5 = 0.00. The merchant name is set to match the
        // logged-in cashier.
        stub("/stub/coupon?code=Q88001&discount=20&title=" + URLEncoder.encode("满减券", "UTF-8") + "&merchant=cashier01");
        Code2dPayActivity scan = openScanner("12.5");
        type(scan, "Q88001");
        // A coupon code opens a confirmation screen for a result instead of paying.
        idleUntil(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(scan).getNextStartedActivityForResult().intent;
        DiscountInfoActivity info = Robolectric.buildActivity(DiscountInfoActivity.class, confirm).setup().get();
        assertEquals("0.00", text(info, R.id.real_pay));
        info.findViewById(R.id.confirm).performClick();
        // Results between separately built activities are not passed on by Robolectric, so the
        // confirm screen's result is delivered by hand.
        shadowOf(scan).receiveResult(confirm, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());

        idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("优惠券核销成功"));
        synchronized (StubServer.LOCK) {
            // The coupon is written off and recorded as a payment of type "coupon".
            assertTrue(StubServer.state().coupons.get(0).used);
            assertEquals("coupon", lastPayment().type);
        }
        assertTrue(AidlUtil.getPrintedLines().containsAll(Arrays.asList("实付金额：0.00元", "优惠金额：12.50元", "支付方式：优惠券")));
    }

    @Test
    public void memberCardUnsupportedHistoryAndWebRepliesLeadWhereTheyShould() throws Exception {
        // Registers a bound card with 150 points, an unbound card, a code of a type the scan
        // screen refuses, and the pay code.
        stub("/stub/card?cardId=V1001&name=" + URLEncoder.encode("张三", "UTF-8") + "&credit=150&merchant=cashier01");
        stub("/stub/card?cardId=V2002&bound=false&merchant=cashier01");
        stub("/stub/paycode?code=889900112233445566&balance=50&type=jdpay");
        stub("/stub/paycode?code=" + WX_CODE + "&balance=100");
        LanmeVexActivity launcher = login("cashier01", "123456");
        Code2dPayActivity scan = pressScanKey(launcher, "8");

        // A bound card opens the points screen for a result; submitting returns to the scan screen
        // with the card attached.
        type(scan, "V1001");
        idleUntil(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        Intent member = shadowOf(scan).getNextStartedActivityForResult().intent;
        PointManageActivity card = Robolectric.buildActivity(PointManageActivity.class, member).setup().get();
        assertEquals("张三", text(card, R.id.username1));
        assertEquals("150", text(card, R.id.user_point));
        card.findViewById(R.id.submit).performClick();
        // The result carries no data, only the result code.
        shadowOf(scan).receiveResult(member, shadowOf(card).getResultCode(), null);

        type(scan, "889900112233445566");
        // The refused type gets a dialog, and the scan screen stays open for the pay code.
        idleUntil(() -> "暂不支持此类二维码".equals(dialogMessage()));
        type(scan, WX_CODE);
        idleUntil(scan::isFinishing);
        String payid;
        synchronized (StubServer.LOCK) {
            payid = lastPayment().payid;
            assertEquals("V1001", lastPayment().vipcardid);
            // The attached card gains points on payment: 150 + 8 = 158 after paying 8.
            assertEquals(158, StubServer.state().cards.get(0).credit);
        }

        // With no amount entered, a typed payment id opens that payment's history.
        Code2dPayActivity again = pressScanKey(launcher, "");
        type(again, payid);
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent history = shadowOf(again).getNextStartedActivity();
        assertEquals(PayHistoryActivity.class.getName(), history.getComponent().getClassName());
        PayHistoryActivity records = Robolectric.buildActivity(PayHistoryActivity.class, history).setup().get();
        ListView rows = records.findViewById(R.id.pay_list);
        // One row: the payment just made.
        assertEquals(1, rows.getAdapter().getCount());
        // the list comes to rest at its end: there is nothing more to load
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getLastVisiblePosition());
        // Simulates the list coming to rest with its last row visible, which makes the screen
        // report that nothing more can be loaded.
        shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

        // An unbound card closes the scan screen and opens the binding page for that card.
        type(again, "V2002");
        idleUntil(again::isFinishing);
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/stub/bind?card=V2002"));
    }

    /** A camera that another app holds: opening it fails, as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every `Camera.open` in a test configured with this shadow throws, as when another app
         * holds the camera.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void withTheCameraBusyTheLightStaysOffAndTheCodeIsTyped() throws Exception {
        stub("/stub/paycode?code=" + WX_CODE + "&balance=100");
        Code2dPayActivity scan = openScanner("5");
        // With no camera, the flash key is disabled, and hand input still pays.
        assertFalse(scan.findViewById(R.id.open_light).isEnabled());
        type(scan, WX_CODE);
        idleUntil(scan::isFinishing);
        synchronized (StubServer.LOCK) {
            // The amount "5" is stored as 5.00.
            assertEquals("5.00", lastPayment().money.toPlainString());
        }
    }

    @Test
    public void writeOffScanFromTheOrdersTabHandsTheCodeBack() throws Exception {
        // The mall account's fourth tab (index 3) holds the orders list with its own scan key.
        LanmeVexActivity launcher = login("mall01", "654321");
        ViewPager pager = launcher.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.tv_scan).performClick();
        // This scan screen is started for a result rather than to pay.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Code2dPayActivity scan = Robolectric.buildActivity(Code2dPayActivity.class, request).setup().get();

        showToCamera(scan, qr("EX20240001"));
        // The first decoded code closes the screen at once with RESULT_OK.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(launcher).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The returned code lands in the order search field.
        assertEquals("EX20240001", ((EditText) launcher.findViewById(R.id.search_order)).getText().toString());
        synchronized (StubServer.LOCK) {
            // A write-off scan creates no payment.
            assertTrue(StubServer.state().payments.isEmpty());
        }
    }

    // ---- helpers ----

    /** Logs in as the cashier, types the amount on the cashier tab's keypad, presses the scan key and opens the scanner. */
    private static Code2dPayActivity openScanner(String amount) {
        // Logs in again on every call.
        return pressScanKey(login("cashier01", "123456"), amount);
    }

    private static Code2dPayActivity pressScanKey(LanmeVexActivity launcher, String amount) {
        // The keypad keys are found by tag from the root view; each key's tag is its character, so
        // an amount with a character that has no tagged key fails with a null view.
        View keypad = launcher.findViewById(R.id.money_amount).getRootView();
        for (char c : amount.toCharArray()) {
            keypad.findViewWithTag(String.valueOf(c)).performClick();
        }
        launcher.findViewById(R.id.scan).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Code2dPayActivity.class.getName(), intent.getComponent().getClassName());
        // every start is also queued as a start for a result: only the scan screen's own starts may follow
        shadowOf(launcher).clearNextStartedActivities();
        // `setup()` creates, starts and resumes the scan screen.
        return Robolectric.buildActivity(Code2dPayActivity.class, intent).setup().get();
    }

    /** Types a code by hand (the hand-input key, then search on the keyboard). */
    private static void type(Code2dPayActivity scan, String code) {
        // The hand-input key reveals the number field.
        scan.findViewById(R.id.input_hand).performClick();
        EditText number = scan.findViewById(R.id.input_username);
        number.setText(code);
        // The search action submits the code, as the keyboard's search key would.
        number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The preview surface appears and the camera delivers one frame showing the code in the middle of the picture. */
    private static void showToCamera(Code2dPayActivity scan, BitMatrix code) {
        FrameLayout preview = scan.findViewById(R.id.capture_preview);
        // The camera preview surface is the preview frame's last child.
        SurfaceView surface = (SurfaceView) preview.getChildAt(preview.getChildCount() - 1);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric never creates surfaces on its own, so the callbacks are fired by hand; the
        // camera is opened once they run.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
        // Reads the scan screen's private camera, set up by the surface callbacks above.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        // The frame must match the preview size the screen configured, or the decoder reads it
        // with the wrong dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing(code, size.width, size.height));
        // Runs whatever the decode posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A landscape NV21 frame (w x h, as the sensor delivers it) of a portrait picture (h wide, w tall) with the code
     * in its middle; the scanner turns each frame a quarter clockwise before decoding it.
     */
    private static byte[] frameShowing(BitMatrix code, int w, int h) {
        // NV21 layout: a w·h luminance plane followed by w·h/2 interleaved chroma bytes; for 640 x
        // 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // White luminance everywhere, so the code's quiet zone needs no drawing.
        Arrays.fill(frame, 0, w * h, (byte) 0xff);
        // A chroma value of 0x80 means no colour.
        Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        // Offsets that centre the code in the portrait picture, which is h wide and w tall.
        int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
        for (int row = 0; row < code.getHeight(); row++) {
            for (int col = 0; col < code.getWidth(); col++) {
                if (code.get(col, row)) {
                    // Portrait pixel (x = left + col, y = top + row) is stored at landscape row h
                    // − 1 − x, column y; for example, x = 0 lands on the frame's bottom row.
                    // Rotating a quarter clockwise returns it to (x, y).
                    frame[w * (h - 1 - (left + col)) + top + row] = 0;
                }
            }
        }
        return frame;
    }

    private static BitMatrix qr(String text) throws Exception {
        // 120 x 120 includes the quiet zone, so both preview dimensions must be at least 120.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Null when no dialog exists, when the latest dialog was dismissed, or when it has no message
     * view, so a dismissed dialog's text never satisfies a wait.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Callers hold `StubServer.LOCK`; an empty payment list throws IndexOutOfBoundsException.
     */
    private static StubState.Payment lastPayment() {
        List<StubState.Payment> all = StubServer.state().payments;
        return all.get(all.size() - 1);
    }
}
