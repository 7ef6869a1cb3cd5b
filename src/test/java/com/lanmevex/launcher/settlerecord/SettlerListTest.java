/*
 * Checks SettlerListAc over bills in the ERP table. A page holds ten merchants, and pulling up at
 * the bottom loads the next page. A search by name narrows the list, pulling down at the top
 * reloads page 1 with new bills counted, and a tap hands the merchant to the cashier. The second
 * test checks that a search with no match empties the list and closes its loading dialog.
 */
package com.lanmevex.launcher.settlerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ERP merchants' unpaid sums, page by page, searched, and one picked for the cashier. */
public class SettlerListTest extends ErpTestBase {

    @Test
    public void listPagesSearchesAndHandsTheMerchantToTheCashier() throws Exception {
        // Twelve merchants with one 10.00 bill each, so page 1 holds ten of them and page 2 the
        // last two.
        for (int i = 1; i <= 12; i++) {
            String n = String.format("%02d", i);
            bill("B" + n, "K" + n, "客户" + n, "10.00", 48);
        }
        LanmeVexActivity launcher = login("cashier01", "123456");
        SettlerListAc list = openMerchantList(launcher);
        RecyclerView rv = rows(list);
        View refresh = list.findViewById(R.id.refresh_layout);
        assertEquals(10, rv.getAdapter().getItemCount());

        // load more at the end of the list: page 2, then nothing more
        rv.scrollToPosition(9);
        // Waits until the list is at its bottom before dragging up, so the drag asks for more
        // rows.
        idleUntil(() -> !rv.canScrollVertically(1));
        pull(refresh, 300, 40);
        idleUntil(() -> rv.getAdapter().getItemCount() == 12);
        rv.scrollToPosition(11);
        idleUntil(() -> !rv.canScrollVertically(1));
        // Once page 2 is loaded and scrolled to, the last visible row is a page-2 merchant, and
        // the search below uses its name.
        String onPage2 = ((TextView) rv.getChildAt(rv.getChildCount() - 1).findViewById(android.R.id.text1)).getText().toString();
        pull(refresh, 300, 40);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // A third pull finds nothing further, so only the toast appears.
        assertEquals("无更多数据", ShadowToast.getTextOfLatestToast());

        // a merchant of page 2 is found by its name
        EditText search = list.findViewById(R.id.search_number);
        search.setText(onPage2);
        list.findViewById(R.id.scan_btn).performClick();
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(onPage2 + " 客户应付：10.00元\n", names(list));
        search.setText("");

        // a new bill in the ERP; pulling down at the top reloads page 1
        bill("B03b", "K03", "客户03", "5.50", 1);
        rv.scrollToPosition(0);
        idleUntil(() -> !rv.canScrollVertically(-1));
        pull(refresh, 40, 300);
        // The reload goes back to page 1's ten items and drops page 2.
        idleUntil(() -> rv.getAdapter().getItemCount() == 10);

        ((EditText) list.findViewById(R.id.search_number)).setText("客户03");
        list.findViewById(R.id.scan_btn).performClick();
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        // K03's two bills are summed: 10.00 + 5.50 = 15.50.
        assertEquals("客户03 客户应付：15.50元\n", names(list));

        rv.getChildAt(0).performClick();
        // The tap closes the list and fills the cashier's name, amount owed and amount at once,
        // without idling.
        assertTrue(list.isFinishing());
        assertEquals("客户03", ((TextView) launcher.findViewById(R.id.shoper_name)).getText().toString());
        assertEquals("客户应付：15.50元", ((TextView) launcher.findViewById(R.id.shoper_money)).getText().toString());
        assertEquals("15.50", ((TextView) launcher.findViewById(R.id.money_amount)).getText().toString());
    }

    @Test
    public void searchMatchingNoMerchantEmptiesTheListAndClosesTheLoadingDialog() throws Exception {
        bill("B01", "K01", "客户01", "10.00", 2);
        bill("B02", "K02", "客户02", "20.00", 1);
        SettlerListAc list = openMerchantList(login("cashier01", "123456"));
        RecyclerView rv = rows(list);
        assertEquals(2, rv.getAdapter().getItemCount());

        ((EditText) list.findViewById(R.id.search_number)).setText("客户99");
        list.findViewById(R.id.scan_btn).performClick();
        // The loading dialog is already showing before the looper runs the search.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rv.getAdapter().getItemCount());
        // The empty result must both clear the two earlier rows and dismiss the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
