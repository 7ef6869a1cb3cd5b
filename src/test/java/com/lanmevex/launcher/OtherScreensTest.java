/*
 * Builds two standalone screens with Robolectric and checks what each first shows: the web
 * screen's title and the page its WebView was told to load, then the cashier screen's title,
 * keypad input into the amount box and its back button.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmevex.cashier.CashierActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** TestWebActivity and CashierActivity open and show their page and keypad. */
public class OtherScreensTest extends AppTestBase {

    @Test
    public void testWebShowsItsPage() {
        TestWebActivity web = Robolectric.buildActivity(TestWebActivity.class).setup().get();
        assertEquals("关于我们", ((TextView) web.findViewById(R.id.topBarTitle)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.show_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ds.alipay.com/"));
    }

    @Test
    public void cashierTakesAnAmountFromTheKeypad() {
        CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        assertEquals("收银", ((TextView) cashier.findViewById(R.id.topBarTitle)).getText().toString());
        EditText amount = cashier.findViewById(R.id.money_amount);
        // Focus comes first so that the key events reach the amount box.
        amount.requestFocus();
        // Keys 1, 2, period, period, 5 are sent as down and up pairs; the second period is
        // dropped, so the box reads 12.5.
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD,
                KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("12.5", amount.getText().toString());
        // The top-bar left button closes the screen.
        cashier.findViewById(R.id.topBarLeftBtn).performClick();
        assertTrue(cashier.isFinishing());
    }
}
