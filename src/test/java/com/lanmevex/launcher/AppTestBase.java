/*
 * Gives every test a running StubServer and an app configured to use it, plus helpers that drive
 * the login flow. Before each test, seedDomainSetting starts the server once per JVM, resets its
 * state and writes the app's domain setting, so activities built afterwards send their requests to
 * it. idleUntil is the waiting primitive the other helpers and the tests use: it advances the main
 * looper while real background threads finish their requests. launch and login go through the
 * launcher's login request exactly as a device would.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.common.SharedPrefHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Base of the app's tests: the back-end stand-in runs in this JVM, the app's own domain setting points at it, and the
 * app is started from its launcher activity as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test class in the JVM; 0 means it is not started yet.
     */
    protected static int port;

    @Before
    public void seedDomainSetting() throws Exception {
        if (port == 0) {
            // The port that start returns is the one the domain setting and stub() use.
            port = StubServer.start(0);
        }
        // Each test then starts from the reset state instead of the bills, payments or sessions a
        // previous test left.
        stub("/stub/reset");
        // Written before any activity is built, because the app reads the domain setting when it
        // makes its requests.
        SharedPrefHelper.modifyDomain("127.0.0.1:" + port);
        SharedPrefHelper.setFirstRun(false);
        // the till's user has let the app use the camera (the scan screens ask for it)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Calls a control route of the stand-in (the customer's side) and answers its reply. */
    protected static String stub(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        // getInputStream throws for a status of 400 or more, so the body of a refused call is read
        // from the error stream instead; try-with-resources closes either one.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (and the app's timers) until the condition holds, while background requests go on. */
    protected static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 15 seconds: the loop fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper's clock by 100 ms so delayed posts and timers fire.
            // The sleep gives the real background threads time to post their results back to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last step posted, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the login screen from the launcher and types the user name and password. */
    protected static MainActivity typeLogin(Intent login, String uid, String pwd) {
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        // Advances the clock four seconds, so anything the login screen posts with a delay of up
        // to four seconds has run before the fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((EditText) main.findViewById(R.id.login_username)).setText(uid);
        ((EditText) main.findViewById(R.id.login_password)).setText(pwd);
        // Returns right after the click; callers wait for MainActivity to finish, which is how a
        // successful login ends.
        main.findViewById(R.id.login).performClick();
        return main;
    }

    /** Another app's intent for the action, pointed at the activity it resolves to. */
    protected static Intent outer(String action, Class<?> expected) {
        Intent intent = new Intent(action);
        // Resolution goes through the manifest's intent filters, so the assertion checks that the
        // action reaches the expected activity. setClassName then makes the intent explicit, which
        // buildActivity needs.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(expected.getName(), r.activityInfo.name);
        return intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
    }

    /** Logs in from the app's start and answers the launcher showing its tabs. */
    protected static LanmeVexActivity login(String uid, String pwd) {
        return launch(uid, pwd).get();
    }

    /** As login, answering the launcher's controller, which takes it through its life cycle. */
    protected static ActivityController<LanmeVexActivity> launch(String uid, String pwd) {
        ActivityController<LanmeVexActivity> launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup();
        // The launcher starts the login screen for a result by itself during setup.
        Intent request = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        MainActivity main = typeLogin(request, uid, pwd);
        idleUntil(main::isFinishing);
        // The result is handed back by hand, and the idle after it lets the launcher act on it.
        shadowOf(launcher.get()).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }
}
