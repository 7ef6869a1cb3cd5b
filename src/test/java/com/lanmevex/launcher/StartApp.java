/*
 * Drives the app from its launcher activity to the login screen and, when asked, through a login,
 * recording each screen along the way. start points the domain setting at a local port and builds
 * the launcher. It then builds MainActivity from the intent the launcher started for a result and
 * idles the main looper so that delayed steps run. show prints the texts that collectTexts gathers
 * from a view tree and draws the same root into a PNG. After a login, start waits for MainActivity
 * to finish and hands its result back to the launcher.
 */
package com.lanmevex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.common.SharedPrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command runs this (not part of `mvn test`): the launcher activity from the manifest,
 * with the domain setting pointing at the back-end stand-in on 127.0.0.1:${stub.port}. It writes what is on
 * screen after each step (visible texts on standard output, a PNG under target/screens/). With
 * -Dstart.login=uid:password it also logs in and shows the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SharedPrefHelper.modifyDomain("127.0.0.1:" + System.getProperty("stub.port", "8080"));
        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        show("1-welcome", launcher.getWindow().getDecorView());
        // The launcher starts MainActivity for a result. Its intent is reused below both to build
        // MainActivity and to deliver that result back with receiveResult.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        // Advances the main looper's clock by four seconds so that posted and delayed work, such
        // as adding the agreement dialog, runs before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            show("2-agreement", agreement.getWindow().getDecorView());
            agreement.findViewById(R.id.tv_next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        show("3-login", main.getWindow().getDecorView());
        String login = System.getProperty("start.login", "");
        // A value without a colon, including the empty default, skips the login. The uid is
        // everything before the first colon and the password everything after it, so a:b:c gives
        // uid a and password b:c.
        if (login.contains(":")) {
            ((EditText) main.findViewById(R.id.login_username)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) main.findViewById(R.id.login_password)).setText(login.substring(login.indexOf(':') + 1));
            main.findViewById(R.id.login).performClick();
            // Waits for at most 300 rounds of 100 ms of looper time plus 20 ms of real time. The
            // loop ends early once MainActivity is finishing after a login.
            for (int i = 0; i < 300 && !main.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // The result that MainActivity set is handed to the launcher by hand, together with
            // the request that started it.
            shadowOf(launcher).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // If MainActivity is not finishing, the login did not complete within the wait, so its
            // screen is drawn instead of the launcher's.
            show("4-tabs", (main.isFinishing() ? (Activity) launcher : main).getWindow().getDecorView());
        }
    }

    private static void show(String name, View root) throws Exception {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== screen " + name + ":" + texts);
        // A view that is not laid out has zero size, and Math.max keeps the bitmap at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + name + " drawn to " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint. An empty field prints its hint in parentheses, such as
            // [(hint)], to tell the two apart.
            if (text.length() > 0) {
                texts.append(" [").append(text).append(']');
            } else if (hint != null && hint.length() > 0) {
                texts.append(" [(").append(hint).append(")]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
