package com.lanmevex.launcher.settlerecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.PayStatusActivity;
import com.lanmevex.launcher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J5's write-back: a picked ERP merchant pays at the cashier, and its unpaid bills are marked paid. */
public class ErpWriteBackTest extends ErpTestBase {

    @Test
    public void paymentOfThePickedMerchantMarksItsBillsPaid() throws Exception {
        bill("A1", "K01", "客户甲", "50.00", 48);
        bill("A2", "K01", "客户甲", "30.00", 24);
        bill("A3", "K01", "客户甲", "-10.00", 1);
        bill("B1", "K02", "客户乙", "20.00", 2);
        stub("/stub/paycode?code=134567890123456789&balance=100.00");
        LanmeVexActivity launcher = login("cashier01", "123456");
        SettlerListAc list = openMerchantList(launcher);
        RecyclerView rv = rows(list);
        idleUntil(() -> rv.getChildCount() == 2);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if ("客户甲".equals(((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                rv.getChildAt(i).performClick();
            }
        }
        assertEquals("70.00", ((TextView) launcher.findViewById(R.id.money_amount)).getText().toString());

        // the cashier's scan key, the customer's payment code typed in, the pay status screen
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the scan screen's beep
        launcher.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(launcher).getNextStartedActivity();
        Code2dPayActivity pay = Robolectric.buildActivity(Code2dPayActivity.class, scan).setup().get();
        pay.findViewById(R.id.input_hand).performClick();
        EditText code = pay.findViewById(R.id.input_username);
        code.setText("134567890123456789");
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayStatusActivity.class.getName(), next.getComponent().getClassName());
        PayStatusActivity status = Robolectric.buildActivity(PayStatusActivity.class, next).setup().get();
        idleUntil(() -> "勾单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ERP写入状态：勾单成功", ((TextView) status.findViewById(R.id.write_erp)).getText().toString());

        // oldest bills first: 70.00 + 10.00 of the credit note pays A1 and A2 in full
        assertEquals("1 50.00 0.00", billState("A1"));
        assertEquals("1 30.00 0.00", billState("A2"));
        assertEquals("1 -10.00 0.00", billState("A3"));
        assertEquals("客户应付：0.00元", ((TextView) launcher.findViewById(R.id.shoper_money)).getText().toString());
        status.finish();
        SettlerListAc again = openMerchantList(launcher);
        idleUntil(() -> rows(again).getChildCount() == 1);
        assertEquals("客户乙 客户应付：20.00元\n", names(again));
    }
}
