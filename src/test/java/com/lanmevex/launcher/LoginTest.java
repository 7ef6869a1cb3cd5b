/*
 * Covers the login paths through the launcher and its login screen, MainActivity, with the stub
 * server holding the accounts. loginRequest and outer build the intent the screen starts with,
 * typeLogin fills in and submits the fields, and login runs the whole exchange and returns the
 * launcher. Results are read from the shared LauncherApplication user info, from SharedPrefHelper
 * settings, and from the stub's state under StubServer.LOCK. The automatic-login test depends on
 * login having stored the user, so clearing only the in-memory user acts as a new start.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.launcher2.LauncherApplication;
import com.common.SharedPrefHelper;
import com.lanmevex.http.UserDTO;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Logging in against the back-end stand-in. */
public class LoginTest extends AppTestBase {

    /** Starts the app and answers the login screen's intent, as the launcher asks for it. */
    private static Intent loginRequest() {
        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        // The launcher starts the login screen for a result, and that intent is what MainActivity
        // receives on a real start.
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    private static String password(MainActivity main) {
        return ((EditText) main.findViewById(R.id.login_password)).getText().toString();
    }

    @Test
    public void cashierLogsInAndSeesFourTabs() {
        LanmeVexActivity launcher = login("cashier01", "123456");
        // The terminal number comes from the login reply kept in the application's user info.
        assertEquals("LMX10010001", LauncherApplication.getDefaultApplication().getUserInfo().getTerminalNo());
        View indicator = launcher.findViewById(R.id.indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        android.support.v4.view.ViewPager pager = launcher.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void mallMerchantAlsoSeesOrdersAndGetsItsAutoAcceptStatus() {
        // The push status is set before logging in, so the login already runs with it.
        SharedPrefHelper.modifyPushStatus(1);
        synchronized (StubServer.LOCK) {
            StubServer.state().accounts.get("mall01").merchant.autoAccept = true;
        }
        LanmeVexActivity launcher = login("mall01", "654321");
        android.support.v4.view.ViewPager pager = launcher.findViewById(R.id.pager);
        // A mall merchant gets a fifth page, with the orders page at index 3.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("订单", pager.getAdapter().getPageTitle(3).toString());

        // push status 1: the admin login hands over a cookie, then the auto-accept status is stored
        idleUntil(() -> SharedPrefHelper.getAutoAcceptStatus() == 1);
        // The cookie kept in the user info is the key of the stub's admin cookie entry, which must
        // belong to mall01.
        String cookie = LauncherApplication.getDefaultApplication().getUserInfo().getUserCookieMsg();
        synchronized (StubServer.LOCK) {
            assertEquals("mall01", StubServer.state().adminCookies.get(cookie).uid);
        }
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() {
        MainActivity main = typeLogin(loginRequest(), "cashier01", "");
        // The empty password is refused right after submit, with no wait, using the string
        // resource message.
        assertEquals(main.getString(R.string.username_password_null), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.login_password)).setText("000000");
        main.findViewById(R.id.login).performClick();
        idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password clears the password field, keeps the screen open and leaves no user in
        // the application.
        assertEquals("", password(main));
        assertFalse(main.isFinishing());
        assertNull(LauncherApplication.getDefaultApplication().getUserInfo());
    }

    @Test
    public void agentIsRefused() {
        MainActivity main = typeLogin(loginRequest(), "agent01", "111111");
        idleUntil(() -> main.getString(R.string.unsupport_agent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.login).isEnabled());
        assertNull(SharedPrefHelper.findLastUserInfo()); // nothing for the next start's automatic login
        assertNull(LauncherApplication.getDefaultApplication().getUserInfo());
        // The refused agent gets RESULT_CANCELED, and the login button is usable again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void loginScreenStartsWhileAnAgentIsInMemory() {
        UserDTO agent = new UserDTO();
        agent.setUid("agent01");
        agent.setPwd("111111");
        ReflectionHelpers.setField(agent, "role", 4);
        ReflectionHelpers.setField(LauncherApplication.getDefaultApplication(), "userInfo", agent);
        // With role set to 4 and this user already in the application, the screen shows the agent
        // refusal as soon as it starts, with nothing typed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, outer("START_4_OUTER_LOGIN", MainActivity.class)).setup().get();
        assertEquals(main.getString(R.string.unsupport_agent), ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void savedUserLogsInByItselfOnNextStart() {
        login("cashier01", "123456");
        // the next start is a new process: nobody is logged in, the settings stay
        ReflectionHelpers.setField(LauncherApplication.getDefaultApplication(), "userInfo", (UserDTO) null);

        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        // The stored username is filled in and the screen finishes without a click. Its result is
        // then handed to the launcher, which builds its four pages.
        assertEquals("cashier01", ((EditText) main.findViewById(R.id.login_username)).getText().toString());
        idleUntil(main::isFinishing);
        shadowOf(launcher).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.view.ViewPager pager = launcher.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("cashier01", LauncherApplication.getDefaultApplication().getUserInfo().getUid());
    }

    @Test
    public void anotherAppsLoginIsAnsweredWithTheUserInfo() {
        MainActivity main = typeLogin(outer("START_4_OUTER_LOGIN", MainActivity.class), "cashier01", "000000");
        idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        ((EditText) main.findViewById(R.id.login_password)).setText("123456");
        main.findViewById(R.id.login).performClick();
        idleUntil(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        String info = shadowOf(main).getResultIntent().getStringExtra("userInfo");
        synchronized (StubServer.LOCK) {
            // Each value in the userInfo extra is passed through StubServer.des by the regex. The
            // text can then be compared with the plain uid, the password and the stub's session
            // token.
            assertEquals("uid=cashier01|pwd=123456|token=" + StubServer.state().sessions.get("cashier01").token,
                    Pattern.compile("=(\\w+)").matcher(info).replaceAll(m -> "=" + StubServer.des(m.group(1))));
        }
    }
}
