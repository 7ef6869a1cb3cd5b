/*
 * Checks the start sequence from the launcher through the welcome image to MainActivity's login
 * form and the first-run agreement dialog. startToLogin builds the launcher, asserts that its
 * welcome view is visible and builds MainActivity from the intent the launcher started. It then
 * idles four seconds of looper time so that the dialog tagged AgreementDialog can appear. Each
 * test then accepts the agreement, cancels it, or leaves before it appears, and checks
 * SharedPrefHelper's first-run flag afterwards.
 */
package com.lanmevex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.common.SharedPrefHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, from the launcher activity through the welcome image and the first-run agreement to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity startToLogin() {
        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.welcome).getVisibility());
        Intent login = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        // Without these four seconds of looper time the agreement fragment would not yet be added,
        // and the tests' lookups by tag would find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return main;
    }

    @Test
    public void firstRunShowsAgreementThenLoginForm() {
        MainActivity main = startToLogin();
        DialogFragment agreement = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
        assertNotNull(agreement);
        agreement.getDialog().findViewById(R.id.tv_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Accepting clears the first-run flag and removes the fragment, leaving the login form
        // usable.
        assertFalse(SharedPrefHelper.isFirstRun());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AgreementDialog"));
        assertTrue(main.findViewById(R.id.login_username) instanceof EditText);
        assertTrue(main.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(main.findViewById(R.id.login).isShown());
        assertFalse(main.isFinishing());
    }

    @Test
    public void leavingTheLoginScreenDuringTheWelcomeImageShowsNoAgreementLater() {
        LanmeVexActivity launcher = Robolectric.buildActivity(LanmeVexActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // Back is pressed and MainActivity is destroyed before the looper runs the delayed steps.
        // The agreement must then never be added, and the first-run flag stays set for the next
        // start.
        main.get().onBackPressed();
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("AgreementDialog"));
        assertTrue(SharedPrefHelper.isFirstRun());
    }

    @Test
    public void cancellingTheAgreementClosesTheApp() {
        MainActivity main = startToLogin();
        DialogFragment agreement = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
        agreement.getDialog().findViewById(R.id.tv_cancel).performClick();
        // Cancel finishes MainActivity at once, without idling, and leaves the first-run flag set
        // so the agreement shows again.
        assertTrue(main.isFinishing());
        assertTrue(SharedPrefHelper.isFirstRun());
    }
}
