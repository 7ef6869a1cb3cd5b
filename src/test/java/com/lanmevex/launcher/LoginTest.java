package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;

import com.android.launcher2.LauncherApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2: logging in against the back-end stand-in. */
public class LoginTest extends AppTestBase {

    @Test
    public void cashierLogsInAndSeesFourTabs() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        assertEquals("LMX10010001", LauncherApplication.getDefaultApplication().getUserInfo().getTerminalNo());
        View indicator = launcher.findViewById(R.id.indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        android.support.v4.view.ViewPager pager = launcher.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void mallMerchantAlsoSeesOrders() {
        LanmeVexActivity launcher = login("mall01", "654321");
        android.support.v4.view.ViewPager pager = launcher.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("订单", pager.getAdapter().getPageTitle(3).toString());
    }
}
