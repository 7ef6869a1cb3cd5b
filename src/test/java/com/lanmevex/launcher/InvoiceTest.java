/*
 * Exercises the launcher's invoice tab against the invoice records the stub server keeps. Requests
 * come from ask. The tab is reached with invoiceTab, rows are read with row and text, and the
 * issuing form is opened from a row with openForm and filled line by line with fillLine. Effects
 * are checked on the StubState.Invoice that invoice fetches, while /stub/invoice/finish moves a
 * record on as the tax side would. The list and dialogs update only after replies reach the main
 * looper, so most checks wait through idleUntil, and dialogMessage returns null until a dialog is
 * showing.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnerel.commonlibrary.views.TopBar;

import java.net.URLEncoder;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubState;

/** The Invoice tab against the back-end stand-in (customer's request and tax side via /stub/invoice). */
public class InvoiceTest extends AppTestBase {

    @Test
    public void requestIsInvoicedThenIssuedAndRedReversed() throws Exception {
        String id = ask("莱米科技有限公司", "91310000MA1K2", "0");
        // cashier01 is the merchant named in ask's query, so the request shows up in this login's
        // list.
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = invoiceTab(launcher);
        ListView list = tab.findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("购方名称：莱米科技有限公司", text(row, R.id.invoice_payer));
        assertEquals("税号：91310000MA1K2", text(row, R.id.invoice_code));
        assertEquals("待开票", text(row, R.id.invoice_status));
        assertEquals("开票", text(row, R.id.operation_btn));
        InvoiceAcitivity form = openForm(launcher, list);
        assertEquals("莱米科技有限公司", text(form.getWindow().getDecorView(), R.id.payer_info));
        LinearLayout lines = form.findViewById(R.id.content_scroll_area_line);
        fillLine(lines, 0, 1, "12.5");
        fillLine(lines, 1, 2, "3");
        // The total is the sum of the line amounts, 12.5 + 3 = 15.50, shown with two decimals.
        assertEquals("合计：15.50", text(form.getWindow().getDecorView(), R.id.total_price));
        ((TopBar) form.findViewById(R.id.main_topbar)).getRightBtn().performClick();
        // The submit button is the top bar's right button. The confirmation appears only after the
        // server replies, hence the wait.
        idleUntil(() -> "开票申请已提交，等待开具".equals(dialogMessage()));
        StubState.Invoice v = invoice(id);
        // After submission the stub's state reads "0", and its total and item names match the two
        // lines.
        assertEquals("0", v.state);
        assertEquals("15.50", v.total.toPlainString());
        assertTrue(v.items, v.items.contains("日用百货") && v.items.contains("食品饮料"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(form.isFinishing());

        tab.findViewById(R.id.status_btn).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("开票中", text(row(list, 0), R.id.invoice_status));
        // The finish call changes only the stub's record. The app sees the change on its next
        // reload, which choosing btn_done under status_btn triggers.
        stub("/stub/invoice/finish?id=" + id);
        tab.findViewById(R.id.btn_done).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1 && "已开票".equals(text(row(list, 0), R.id.invoice_status)));
        row = row(list, 0);
        assertEquals("已开票", text(row, R.id.invoice_status));
        assertEquals("开票金额：15.50元", text(row, R.id.invoice_count));
        Button op = row.findViewById(R.id.operation_btn);
        // Once issued, the row shows the amount and its button offers the reversal instead of
        // issuing.
        assertEquals("红冲", op.getText().toString());

        op.performClick();
        // Confirming the reversal dialog with an empty reason only toasts a prompt, and the stub's
        // state stays "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals("请输入红冲原因", ShadowToast.getTextOfLatestToast());
        assertEquals("1", invoice(id).state);
        op.performClick();
        assertEquals("确定要红冲这张发票吗？", dialogMessage());
        Dialog reversal = ShadowDialog.getLatestDialog();
        ((EditText) reversal.findViewById(R.id.input_msg)).setText("购方退货");
        reversal.findViewById(R.id.dialog_ok).performClick();
        idleUntil(() -> "红冲成功".equals(dialogMessage()));
        assertEquals("3", invoice(id).state);
        assertEquals("购方退货", invoice(id).message);
    }

    @Test
    public void formChecksItsLinesAndAFailedInvoiceCanBeRedone() throws Exception {
        // With custType "1" the row labels the code as an ID number, not as a tax number.
        String id = ask("张三", "110101199001011234", "1");
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = invoiceTab(launcher);
        ListView list = tab.findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("身份证号：110101199001011234", text(row(list, 0), R.id.invoice_code));
        InvoiceAcitivity form = openForm(launcher, list);
        Button submit = ((TopBar) form.findViewById(R.id.main_topbar)).getRightBtn();
        // Submitting with no amount toasts an amount error. The line checks then run in order: an
        // unselected item (item 0 is the placeholder), then the same item chosen on two lines.
        submit.performClick();
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        LinearLayout lines = form.findViewById(R.id.content_scroll_area_line);
        fillLine(lines, 0, 0, "5");
        submit.performClick();
        assertEquals("第1行未选择商品", dialogMessage());
        fillLine(lines, 0, 1, "5");
        fillLine(lines, 1, 1, "3");
        submit.performClick();
        assertEquals("商品不能重复选择", dialogMessage());
        // None of the refused submissions changed the stub's record, which still reads "-1".
        assertEquals("-1", invoice(id).state);
        fillLine(lines, 1, 2, "3");
        submit.performClick();
        idleUntil(() -> "0".equals(invoice(id).state));

        // ok=false with a message marks the issue as failed. The row then shows the message as the
        // failure reason, and its button offers to issue again.
        stub("/stub/invoice/finish?ok=false&message=" + URLEncoder.encode("购方信息有误", "UTF-8") + "&id=" + id);
        tab.findViewById(R.id.status_btn).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        tab.findViewById(R.id.btn_fail).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("开票失败", text(row, R.id.invoice_status));
        assertEquals("失败原因：购方信息有误", text(row, R.id.invoice_failure_reason));
        assertEquals("重新开票", text(row, R.id.operation_btn));
        form = openForm(launcher, list);
        // The repeat submission has one line of 8, giving a total of 8.00, the same as the 5 + 3
        // sent before.
        fillLine(form.findViewById(R.id.content_scroll_area_line), 0, 2, "8");
        ((TopBar) form.findViewById(R.id.main_topbar)).getRightBtn().performClick();
        idleUntil(() -> "0".equals(invoice(id).state));
        assertEquals("8.00", invoice(id).total.toPlainString());
    }

    @Test
    public void listPagesAndFiltersByMonth() throws Exception {
        // Eleven requests are one more than the first page of ten. A scroll to the end therefore
        // loads one more row, and the next scroll finds nothing.
        for (int i = 0; i < 11; i++) ask("客户" + i, "C" + i, "0");
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = invoiceTab(launcher);
        ListView list = tab.findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 10);
        scrollToEnd(list);
        idleUntil(() -> list.getAdapter().getCount() == 11);
        scrollToEnd(list);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.date_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Every request was made just now, so the first day of the previous month matches none.
        // Calendar.MONTH is zero-based, as DatePicker's month argument expects.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, -1);
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Right after the date is chosen, the latest dialog is the loading dialog. Its dismissal
        // signals that the filtered reply arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idleUntil(() -> !loading.isShowing());
        assertEquals(0, list.getAdapter().getCount());
        tab.findViewById(R.id.date_btn).performClick();
        now.add(Calendar.MONTH, 1);
        // Back at the current month and today's date, all eleven requests match again, and the
        // first page shows ten.
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 10);
    }

    @Test
    public void filterChosenWhileTheListLoadsShowsOnlyItsOwnRows() throws Exception {
        ask("张三", "C1", "1");
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = invoiceTab(launcher);
        ListView list = tab.findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        synchronized (StubServer.LOCK) { // the stand-in holds the list of every state until "done" is chosen
            tab.findViewById(R.id.status_btn).performClick();
            // The pause gives the all-states request time to reach the stub and wait on the held
            // lock before btn_done is chosen. Both replies come back only after the block ends.
            Thread.sleep(2000);
            tab.findViewById(R.id.btn_done).performClick();
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        // Only the reply for the latest filter may fill the list. The pending request is not
        // issued, so the list has zero rows, even though the all-states reply held it.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void lonePointIsNoAmountAndADeletedLineOffersNoAddAreaInEditMode() throws Exception {
        ask("张三", "C1", "1");
        LanmeVexActivity launcher = login("cashier01", "123456");
        ListView list = invoiceTab(launcher).findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        InvoiceAcitivity form = openForm(launcher, list);
        LinearLayout lines = form.findViewById(R.id.content_scroll_area_line);
        // A lone decimal point counts as 0 in the total but is refused as an amount on submit.
        fillLine(lines, 0, 1, ".");
        assertEquals("合计：0.00", text(form.getWindow().getDecorView(), R.id.total_price));
        Button submit = ((TopBar) form.findViewById(R.id.main_topbar)).getRightBtn();
        submit.performClick();
        assertEquals("第1行的金额无效", dialogMessage());

        fillLine(lines, 0, 1, "5");
        fillLine(lines, 1, 2, "3");
        // invoice_edit toggles edit mode. Deleting a line in edit mode leaves the add area
        // click_area hidden.
        form.findViewById(R.id.invoice_edit).performClick();
        lines.getChildAt(1).findViewById(R.id.item_delete).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.click_area).getVisibility());
        // Leaving edit mode re-enables submit and hides the delete buttons. The loop stops before
        // the container's last child.
        form.findViewById(R.id.invoice_edit).performClick();
        assertTrue(submit.isEnabled());
        for (int i = 0; i < lines.getChildCount() - 1; i++) {
            assertEquals(View.INVISIBLE, lines.getChildAt(i).findViewById(R.id.item_delete).getVisibility());
        }
    }

    // ---- helpers ----
    static InvoiceAcitivity openForm(LanmeVexActivity launcher, ListView list) {
        // The form is started with startActivity, not for a result, so getNextStartedActivity
        // returns its intent.
        row(list, 0).findViewById(R.id.operation_btn).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(InvoiceAcitivity.class, next).setup().get();
    }

    /** The user scrolls the list to its last row and lets go (the list's own scroll listener runs). */
    static void scrollToEnd(ListView list) throws Exception {
        // setSelection only moves the list. The wait ensures the last row is laid out before the
        // listener is told that scrolling stopped.
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // AbsListView keeps its scroll listener in a private field with no getter. Reflection
        // fetches it, and it is called with SCROLL_STATE_IDLE, as at the end of a fling.
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
                android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static String ask(String name, String code, String custType) throws Exception {
        String reply = stub("/stub/invoice?merchant=cashier01&custType=" + custType + "&customerName="
                + URLEncoder.encode(name, "UTF-8") + "&customerCode=" + code);
        // The greedy leading .* makes the capture the last "id" field in the reply. If there is no
        // such field, replaceAll returns the reply unchanged.
        return reply.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    }

    static StubState.Invoice invoice(String id) {
        synchronized (StubServer.LOCK) {
            // The lookup runs under StubServer.LOCK and returns the stub's own record, so later
            // reads see its current fields. An unknown id fails the test with the id as the
            // message.
            for (StubState.Invoice v : StubServer.state().invoices) if (v.id.equals(id)) return v;
        }
        throw new AssertionError(id);
    }

    static View invoiceTab(LanmeVexActivity launcher) {
        ViewPager pager = launcher.findViewById(R.id.pager);
        // Index 2 is the invoice tab in the launcher's pager.
        pager.setCurrentItem(2);
        idleUntil(() -> true);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
    }

    static View row(ListView list, int i) {
        // getChildAt counts rows laid out on screen, not adapter positions, so the wait is for at
        // least i + 1 such rows.
        idleUntil(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Picks the n-th invoice item (1 = first after the placeholder) and types the amount of a line. */
    static void fillLine(LinearLayout lines, int line, int item, String amount) {
        View l = lines.getChildAt(line);
        // The property is set only around this selection and cleared right after, so it reaches no
        // other spinner.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) l.findViewById(R.id.spinner)).setSelection(item);
        idleUntil(() -> true);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ((EditText) l.findViewById(R.id.editText)).setText(amount);
        idleUntil(() -> true);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null comes back when no dialog exists, when the latest one is closed, or when it has no
        // TextView message. idleUntil conditions that compare with equals just stay false until
        // the dialog appears.
        View m = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return m instanceof TextView ? ((TextView) m).getText().toString() : null;
    }
}
