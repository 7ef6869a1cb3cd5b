/*
 * Checks that paying at the cashier for a merchant picked from the ERP list writes the payment
 * back to that merchant's bills. Before each test, K01 has bills of 50.00 and 30.00 and a credit
 * note of -10.00, and K02 has one bill of 20.00. CODE is set up through stub with a balance of
 * 100.00. A test logs in, picks a merchant with pick, sets an amount with type and pays with
 * payByScan, then reads the bills back with billState.
 */
package com.lanmevex.launcher.settlerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.PayStatusActivity;
import com.lanmevex.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** PayStatusActivity's write-back: a picked ERP merchant pays at the cashier, and its unpaid bills are marked paid. */
public class ErpWriteBackTest extends ErpTestBase {

    private static final String CODE = "134567890123456789";

    @Before
    public void merchantsAndACustomer() throws Exception {
        // The ages order the bills: A1 oldest, then A2, then the credit note A3. The asserts below
        // rely on that order.
        bill("A1", "K01", "客户甲", "50.00", 48);
        bill("A2", "K01", "客户甲", "30.00", 24);
        bill("A3", "K01", "客户甲", "-10.00", 1);
        bill("B1", "K02", "客户乙", "20.00", 2);
        stub("/stub/paycode?code=" + CODE + "&balance=100.00");
        // Gives MediaPlayer an empty media info for any source so that the scan screen's beep can
        // be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the scan screen's beep
    }

    @Test
    public void paymentOfThePickedMerchantMarksItsBillsPaid() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        pick(launcher, "客户甲");
        // Picking fills the amount with the merchant's total, 50.00 + 30.00 - 10.00 = 70.00.
        assertEquals("70.00", ((TextView) launcher.findViewById(R.id.money_amount)).getText().toString());

        PayStatusActivity status = payByScan(launcher);
        assertEquals("ERP写入状态：勾单成功", ((TextView) status.findViewById(R.id.write_erp)).getText().toString());
        // oldest bills first: 70.00 and the 10.00 of the credit note pay A1 and A2 in full
        assertEquals("1 50.00 0.00", billState("A1"));
        assertEquals("1 30.00 0.00", billState("A2"));
        // The credit note is closed too: status 1, PAYED kept at its own -10.00 and nothing left
        // unpaid.
        assertEquals("1 -10.00 0.00", billState("A3"));
        assertEquals("客户应付：0.00元", ((TextView) launcher.findViewById(R.id.shoper_money)).getText().toString());
        // K01 now owes nothing and drops out of the list, leaving only K02's 20.00.
        assertEquals("客户乙 客户应付：20.00元\n", names(openMerchantList(launcher)));
    }

    @Test
    public void moreThanTheMerchantOwesIsRefusedAndLessLeavesTheRest() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        pick(launcher, "客户甲");
        // 80 is more than the 70.00 that K01 owes, so the scan key only shows a refusal dialog and
        // starts nothing.
        type(launcher, "80");
        shadowOf(launcher).clearNextStartedActivities();
        launcher.findViewById(R.id.scan).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("金额超出上限", ((TextView) refused.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        refused.dismiss();

        type(launcher, "60");
        payByScan(launcher);
        // 60.00 and the credit note's 10.00: A1 in full, 20.00 of A2's 30.00
        assertEquals("1 50.00 0.00", billState("A1"));
        // A2 stays open with status 0, 20.00 paid and 10.00 left, because 60 + 10 covers A1's 50
        // and then 20 of A2's 30.
        assertEquals("0 20.00 10.00", billState("A2"));
        assertEquals("1 -10.00 0.00", billState("A3"));
        SettlerListAc list = openMerchantList(launcher);
        idleUntil(() -> rows(list).getChildCount() == 2);
        // Both merchants are listed again. contains is used because the order of the rows is not
        // asserted.
        assertEquals(true, names(list).contains("客户甲 客户应付：10.00元\n"));
    }

    @Test
    public void aLonePointOrNoAmountOfThePickedMerchantCountsAsZero() throws Exception {
        LanmeVexActivity launcher = login("cashier01", "123456");
        pick(launcher, "客户甲");
        // A lone point counts as zero, so the cashier key refuses it with a dialog.
        type(launcher, ".");
        launcher.findViewById(R.id.cashier).performClick();
        Dialog zero = ShadowDialog.getLatestDialog();
        assertEquals("金额不能为0", ((TextView) zero.findViewById(R.id.message)).getText().toString());
        zero.dismiss();

        type(launcher, "");
        shadowOf(launcher).clearNextStartedActivities();
        launcher.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Code2dPayActivity.class.getName(), scan.getComponent().getClassName());
        // With no amount typed, the scan screen still opens, with an amount extra of 0. The
        // default of -1 would show that the extra was missing.
        assertEquals(0f, scan.getFloatExtra("amount", -1), 0);
    }

    /** The cashier's merchant bar: the list, a tap on the merchant's row. */
    private static void pick(LanmeVexActivity launcher, String name) {
        SettlerListAc list = openMerchantList(launcher);
        RecyclerView rv = rows(list);
        // Waits until both merchants' rows are laid out. Every row whose first text equals name is
        // clicked, which is one row for distinct names.
        idleUntil(() -> rv.getChildCount() == 2);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                rv.getChildAt(i).performClick();
            }
        }
    }

    /** Clears the cashier's amount and types another on its keypad. */
    private static void type(LanmeVexActivity launcher, String amount) {
        // Keypad keys are found anywhere in the window by a tag equal to their character, for
        // example the tag "." for the point.
        View keypad = launcher.findViewById(R.id.cline_sel_bt).getRootView();
        // clear empties the amount first, so an empty string leaves the amount empty.
        launcher.findViewById(R.id.clear).performClick();
        for (char c : amount.toCharArray()) {
            keypad.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** The cashier's scan key, the customer's payment code typed in; answers the pay status screen once written back. */
    private static PayStatusActivity payByScan(LanmeVexActivity launcher) {
        shadowOf(launcher).clearNextStartedActivities();
        launcher.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Code2dPayActivity.class.getName(), scan.getComponent().getClassName());
        Code2dPayActivity pay = Robolectric.buildActivity(Code2dPayActivity.class, scan).setup().get();
        // Switches the scan screen to typing the code by hand. The search action on the field then
        // submits the code.
        pay.findViewById(R.id.input_hand).performClick();
        EditText code = pay.findViewById(R.id.input_username);
        code.setText(CODE);
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The payment completes later, so the started activity is only peeked at until it exists.
        idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayStatusActivity.class.getName(), next.getComponent().getClassName());
        PayStatusActivity status = Robolectric.buildActivity(PayStatusActivity.class, next).setup().get();
        // The write-back is over only when its toast appears. status is finished afterwards, but
        // its views can still be read by the caller's asserts.
        idleUntil(() -> "勾单成功".equals(ShadowToast.getTextOfLatestToast()));
        status.finish();
        return status;
    }
}
