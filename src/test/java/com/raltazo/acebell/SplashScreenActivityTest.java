/*
 * Robolectric tests cover the app's first screen: the consent panel shown on a first run, agreeing
 * to it or refusing it, and a later run that goes straight to login. Agreement is stored as the
 * int preference agreePermission, which the next SplashScreenActivity built in the same test
 * reads. Each test therefore starts from Robolectric's fresh preferences, and the later-run test
 * makes its own earlier run.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.codec.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void firstRunShowsConsentAndAgreeingOpensLogin() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View panel = splash.findViewById(R.id.rl_permission);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While the panel is shown, no other screen has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.tv_permission_agree).performClick();
        // The main looper is run so that the work queued by the click finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, AppUtils.getIntPref(splash, "agreePermission"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeingClosesWithoutSaving() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.tv_permission_not_agree).performClick();
        assertTrue(splash.isFinishing());
        // Refusing leaves agreePermission reading 0 and starts no screen; the splash only
        // finishes.
        assertEquals(0, AppUtils.getIntPref(splash, "agreePermission"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterRunWithoutTokenOpensLoginScreenStraightAway() {
        // This first splash is agreed to only so that agreePermission is stored; the splash built
        // next is the later run.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().get().findViewById(R.id.tv_permission_agree).performClick();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With consent stored, the panel is gone and login starts without any click, since no
        // token has been saved in this test.
        assertEquals(View.GONE, splash.findViewById(R.id.rl_permission).getVisibility());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_login_name).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_login_pwd).getVisibility());
        // tv_mesg2 opens registration and tv_forget_pwd opens ForgetPWDActivity; each click is
        // checked through the next intent it started.
        login.findViewById(R.id.tv_mesg2).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.tv_forget_pwd).performClick();
        assertEquals(ForgetPWDActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
