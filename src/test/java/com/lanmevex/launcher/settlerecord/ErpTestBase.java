/*
 * Shared helpers for tests of the ERP merchant screens, which work on the table BEKTEST.XINEPAY
 * over JDBC. emptyErp deletes every row before each test, so a test sees only the bills it inserts
 * with bill, and billState reads one bill back for asserts. openMerchantList, rows and names drive
 * SettlerListAc from the launcher's merchant bar, and pull fakes a finger dragging the
 * pull-to-refresh layout.
 */
package com.lanmevex.launcher.settlerecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevex.launcher.AppTestBase;
import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.R;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Tests of the ERP screens: the ERP database stand-in (H2, URL in the system property lanmevex.erp.url, set by the pom) is
 * emptied before each test; a test puts its bills in with parameters.
 */
public abstract class ErpTestBase extends AppTestBase {

    /** BksqlTool's own login. */
    static Connection erp() throws SQLException {
        // Every helper opens its own connection and closes it in try-with-resources. Without the
        // lanmevex.erp.url property, getConnection throws.
        return DriverManager.getConnection(System.getProperty("lanmevex.erp.url"), "YOUR_DB_USER", "YOUR_DB_PASSWORD");
    }

    @Before
    public void emptyErp() throws SQLException {
        try (Connection c = erp()) {
            // JUnit runs a base class's Before method before a subclass's, so bills added in a
            // subclass's Before survive this delete.
            c.createStatement().executeUpdate("DELETE FROM BEKTEST.XINEPAY");
        }
    }

    /** An unpaid receivable bill of a merchant, made the given number of hours ago. */
    static void bill(String linkBill, String cvid, String cvname, String amount, int hoursAgo) throws SQLException {
        // A new bill is unpaid: PAYED and PAY_STATUS are 0 and NOTPAY equals the amount, which may
        // be negative for a credit note.
        try (Connection c = erp(); PreparedStatement s = c.prepareStatement("INSERT INTO BEKTEST.XINEPAY"
                + " (LINK_BILL, CVID, CVNAME, THISRECEIVABLE, PAYED, NOTPAY, PAY_STATUS, CT) VALUES (?, ?, ?, ?, 0, ?, 0, ?)")) {
            s.setString(1, linkBill);
            s.setString(2, cvid);
            s.setString(3, cvname);
            s.setBigDecimal(4, new BigDecimal(amount));
            s.setBigDecimal(5, new BigDecimal(amount));
            // hoursAgo 48 sets CT two days back. The long literal keeps the product from
            // overflowing int once hoursAgo exceeds 596.
            s.setTimestamp(6, new Timestamp(System.currentTimeMillis() - hoursAgo * 3600000L));
            s.executeUpdate();
        }
    }

    /** PAY_STATUS, PAYED and NOTPAY of a bill, e.g. "1 50.00 0.00". */
    static String billState(String linkBill) throws SQLException {
        try (Connection c = erp(); PreparedStatement s = c.prepareStatement(
                "SELECT PAY_STATUS, PAYED, NOTPAY FROM BEKTEST.XINEPAY WHERE LINK_BILL = ?")) {
            s.setString(1, linkBill);
            ResultSet rs = s.executeQuery();
            // The bill must exist. With no row, next() returns false and getInt throws.
            rs.next();
            return rs.getInt(1) + " " + rs.getBigDecimal(2) + " " + rs.getBigDecimal(3);
        }
    }

    /** The cashier's merchant bar opens the merchant list; answers it once its first page is shown. */
    static SettlerListAc openMerchantList(LanmeVexActivity launcher) {
        // Clearing first makes sure the intent read below is the one this click starts.
        shadowOf(launcher).clearNextStartedActivities();
        launcher.findViewById(R.id.cline_sel_bt).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettlerListAc.class.getName(), next.getComponent().getClassName());
        SettlerListAc list = Robolectric.buildActivity(SettlerListAc.class, next).setup().get();
        idleUntil(() -> rows(list).getAdapter().getItemCount() > 0);
        return list;
    }

    static RecyclerView rows(SettlerListAc list) {
        // The RecyclerView is the first child of the trade_list container, not trade_list itself.
        return (RecyclerView) ((ViewGroup) list.findViewById(R.id.trade_list)).getChildAt(0);
    }

    /** The names shown in the list, one per line. */
    static String names(SettlerListAc list) {
        RecyclerView rv = rows(list);
        StringBuilder sb = new StringBuilder();
        // Only laid-out rows are read, so for a long list this gives the visible rows and not
        // every item.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            sb.append(((android.widget.TextView) row.findViewById(android.R.id.text1)).getText()).append(' ')
                    .append(((android.widget.TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** A finger drags the pull-to-refresh layout from one height to another (down: refresh; up: load more). */
    static void pull(View layout, float fromY, float toY) {
        // All events share one down time, the ten moves are 10 ms apart and the up comes at 120
        // ms. From 300 to 40 the moves go 274, 248 and so on down to 40, an upward drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
