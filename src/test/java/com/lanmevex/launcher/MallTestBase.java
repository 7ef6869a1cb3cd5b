/*
 * Gives mall-merchant tests a shared setup and helpers. openOrders logs mall01 in, waits for the
 * admin cookie, opens the orders tab and waits until the list is filled and no progress dialog
 * shows. The launcher and list fields are set only there, so row and returnResult need it called
 * first. Subclasses create orders on the stub server with order, read rows with row and text, and
 * wait on message dialogs with waitDialog. held and status read the stub server's state under
 * StubServer.LOCK, and clerk drives the merchant's second account over HTTP.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import stubserver.StubState;

/** The mall merchant's orders tab: mall01 logged in from the start, its orders tab opened. */
public abstract class MallTestBase extends AppTestBase {
    protected LanmeVexActivity launcher;
    protected ListView list;

    /** A customer's mall order (query pairs of /stub/mallorder, values plain); answers its id. */
    protected static String order(String... pairs) throws Exception {
        // Every order goes to merchant M2001. The pairs are read two at a time as a name and then
        // a value, and only the value is URL-encoded. For example, order("amount", "1.5") requests
        // /stub/mallorder?merchant=M2001&amount=1.5.
        StringBuilder q = new StringBuilder("/stub/mallorder?merchant=M2001");
        for (int i = 0; i < pairs.length; i += 2) {
            q.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        String reply = stub(q.toString());
        // The greedy leading .* makes the last digit-valued "id" in the reply win. If nothing
        // matches, the whole reply comes back unchanged.
        return reply.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
    }

    /** Logs mall01 in from the start, opens the orders tab and waits for the list to hold n orders. */
    protected void openOrders(int n) {
        launcher = login("mall01", "654321");
        // Waiting for the cookie first means the orders tab is clicked only once the user info
        // holds it.
        idleUntil(() -> LauncherApplication.getDefaultApplication().getUserInfo().getUserCookieMsg() != null);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.indicator)).getChildAt(0);
        // The tab at index 3 is checked by its label before the click, so a changed tab order
        // fails here rather than on a wrong list.
        assertEquals("订单", ((TextView) tabs.getChildAt(3)).getText().toString());
        tabs.getChildAt(3).performClick();
        list = launcher.findViewById(R.id.order_list);
        // Both conditions are needed, because the count can already equal n while a refresh's
        // progress dialog is still up.
        idleUntil(() -> list.getCount() == n && !loading());
    }

    /** The progress dialog of a running request is showing. */
    protected static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a showing HuzAlertDialog counts as progress; message dialogs are ignored.
            if (d.isShowing() && d instanceof alert.HuzAlertDialog) return true;
        }
        return false;
    }

    /** The row at list position i, scrolled onto the screen. */
    protected View row(int i) {
        ShadowLooper.idleMainLooper();
        // A ListView has child views only for visible rows, so an off-screen position is selected
        // to scroll it in. The child index is then relative to the first visible row: position 12
        // with row 10 first on screen is child 2.
        if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
        }
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for a message dialog with this text, answers it. */
    protected static Dialog waitDialog(String message) {
        Dialog[] found = new Dialog[1];
        // The one-element array lets the lambda hand back the dialog it found. The wait also
        // requires that no progress dialog is showing.
        idleUntil(() -> (found[0] = dialog(message)) != null && !loading());
        return found[0];
    }

    protected static Dialog dialog(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, so when several carry the same message the latest one
        // is returned. Dialogs no longer showing are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            View m = d.isShowing() ? d.findViewById(com.welnerel.commonlibrary.R.id.message) : null;
            if (m instanceof TextView && message.equals(((TextView) m).getText().toString())) return d;
        }
        return null;
    }

    /** The stand-in's mall order with this id. */
    protected static StubState.MallOrder held(String id) {
        synchronized (StubServer.LOCK) {
            for (StubState.MallOrder o : StubServer.state().mallOrders) if (o.id.equals(id)) return o;
        }
        // Reached only when no order has this id, so the test fails naming it instead of getting
        // null.
        throw new AssertionError("no order " + id);
    }

    protected static String status(String id) {
        // Java locks are reentrant, so taking the lock again around held is allowed; the status is
        // read while the server's state cannot change.
        synchronized (StubServer.LOCK) {
            return held(id).status;
        }
    }

    /** Another terminal of the merchant (mall02, the clerk) calls an admin endpoint of the stand-in. */
    protected static String clerk(String path, String json) throws Exception {
        // Each call logs mall02 in afresh and cuts userCookieMsg out of the reply. That cookie
        // goes in the tmpayadminid header of the POST to /cashier/<path>.
        HttpURLConnection login = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/adminLogin?username=mall02&password=765432").openConnection();
        String cookie = read(login).replaceAll(".*\"userCookieMsg\":\"([^\"]+)\".*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/cashier/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("tmpayadminid", cookie);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // A null body is sent as empty, still as a POST with a JSON content type.
            out.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The clerk accepts, sends off and completes an order, so that its customer can ask for an after-sale. */
    protected static void completeByClerk(String id) throws Exception {
        // The steps run in this order: received, then departed, then complete. The assertion
        // confirms the server's order ended at COMPLETE.
        clerk("updateOrderForReceived", "[\"" + id + "\"]");
        clerk("updateOrderForDeparted/" + id, null);
        clerk("updateOrderForComplete/" + id, null);
        assertEquals("COMPLETE", status(id));
    }

    /** Hands the result of a screen started for a result back to the launcher (and so to its fragment). */
    protected void returnResult(Intent started, android.app.Activity screen) {
        // The screen's result code and intent are handed to the launcher by hand. The main looper
        // is then idled so the result handling runs before the test goes on.
        shadowOf(launcher).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
