package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubState;

/** J15: the Invoice tab against the back-end stand-in (customer's request and tax side via /stub/invoice). */
public class InvoiceTest extends AppTestBase {

    @Test
    public void requestIsInvoicedThenIssuedAndRedReversed() throws Exception {
        String id = ask("莱米科技有限公司", "91310000MA1K2", "0");
        LanmeVexActivity launcher = login("cashier01", "123456");
        View tab = invoiceTab(launcher);
        ListView list = tab.findViewById(R.id.invoice_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("购方名称：莱米科技有限公司", text(row, R.id.invoice_payer));
        assertEquals("税号：91310000MA1K2", text(row, R.id.invoice_code));
        assertEquals("待开票", text(row, R.id.invoice_status));
        Button op = row.findViewById(R.id.operation_btn);
        assertEquals("开票", op.getText().toString());

        op.performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        InvoiceAcitivity form = Robolectric.buildActivity(InvoiceAcitivity.class, next).setup().get();
        assertEquals("莱米科技有限公司", text(form.getWindow().getDecorView(), R.id.payer_info));
        LinearLayout lines = form.findViewById(R.id.content_scroll_area_line);
        fillLine(lines, 0, 1, "12.5");
        fillLine(lines, 1, 2, "3");
        assertEquals("合计：15.50", text(form.getWindow().getDecorView(), R.id.total_price));
        ((TopBar) form.findViewById(R.id.main_topbar)).getRightBtn().performClick();
        idleUntil(() -> "开票申请已提交，等待开具".equals(dialogMessage()));
        StubState.Invoice v = invoice(id);
        assertEquals("0", v.state);
        assertEquals("15.50", v.total.toPlainString());
        assertTrue(v.items, v.items.contains("日用百货") && v.items.contains("食品饮料"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(form.isFinishing());

        stub("/stub/invoice/finish?id=" + id);
        tab.findViewById(R.id.status_btn).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        row = row(list, 0);
        assertEquals("已开票", text(row, R.id.invoice_status));
        assertEquals("开票金额：15.50元", text(row, R.id.invoice_count));
        op = row.findViewById(R.id.operation_btn);
        assertEquals("红冲", op.getText().toString());

        op.performClick();
        assertEquals("确定要红冲这张发票吗？", dialogMessage());
        Dialog hc = ShadowDialog.getLatestDialog();
        ((EditText) hc.findViewById(R.id.input_msg)).setText("购方退货");
        hc.findViewById(R.id.dialog_ok).performClick();
        idleUntil(() -> "红冲成功".equals(dialogMessage()));
        assertEquals("3", invoice(id).state);
        assertEquals("购方退货", invoice(id).message);
    }

    // ---- helpers ----
    static String ask(String name, String code, String custType) throws Exception {
        String reply = stub("/stub/invoice?merchant=cashier01&custType=" + custType + "&customerName="
                + URLEncoder.encode(name, "UTF-8") + "&customerCode=" + code);
        return reply.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    }

    static StubState.Invoice invoice(String id) {
        synchronized (StubServer.LOCK) {
            for (StubState.Invoice v : StubServer.state().invoices) if (v.id.equals(id)) return v;
        }
        throw new AssertionError(id);
    }

    static View invoiceTab(LanmeVexActivity launcher) {
        ViewPager pager = launcher.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        idleUntil(() -> true);
        return ((android.support.v4.app.Fragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
                .getItem(2)).getView();
    }

    static View row(ListView list, int i) {
        idleUntil(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Picks the n-th invoice item (1 = first after the placeholder) and types the amount of a line. */
    static void fillLine(LinearLayout lines, int line, int item, String amount) {
        View l = lines.getChildAt(line);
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
        View m = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return m instanceof TextView ? ((TextView) m).getText().toString() : null;
    }
}
