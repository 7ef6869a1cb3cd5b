/*
 * Checks that the operation log written during login reaches the stub server once the server flags
 * the account. The login runs by hand, not through login, because two steps must happen in order.
 * First the login screen's controller is destroyed, which stores its log. Then the result goes to
 * the launcher, and the stub's switch is set just before that hand-off so the upload the launcher
 * then starts finds it on. The test ends when an upload is recorded and the switch is off again.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** After login the log timer asks whether the server wants the operation log and uploads it. */
public class LogUploadTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void storedLogIsUploadedWhenTheServerAsks() throws Exception {
        ActivityController<LanmeVexActivity> launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup();
        Intent request = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class, request).setup();
        MainActivity main = login.get();
        // Four seconds of simulated main-looper time pass before the fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((EditText) main.findViewById(R.id.login_username)).setText("cashier01");
        ((EditText) main.findViewById(R.id.login_password)).setText("123456");
        main.findViewById(R.id.login).performClick();
        idleUntil(main::isFinishing);
        // The finished login screen goes away as on a device; it stores its operation log then.
        login.pause().stop().destroy();
        // The server asks this terminal for its operation log.
        stub("/stub/logswitch?uid=cashier01");
        shadowOf(launcher.get()).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());

        idleUntil(() -> {
            synchronized (StubServer.LOCK) {
                return !StubServer.state().logUploads.isEmpty();
            }
        });
        synchronized (StubServer.LOCK) {
            Map<String, Object> upload = StubServer.state().logUploads.get(0);
            assertEquals("cashier01", upload.get("uid"));
            // The upload carries its files by name, and userlogs.txt must hold the login entry for
            // cashier01.
            String log = ((Map<String, String>) upload.get("files")).get("userlogs.txt");
            assertTrue(log, log.contains("uid=cashier01") && log.contains("operation=Login Result"));
            // The switch reads false after the upload, so sending the log also clears the server's
            // request.
            assertEquals(false, StubServer.state().accounts.get("cashier01").logSwitch);
        }
    }
}
