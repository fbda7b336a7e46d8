/*
 * Checks how the start screen treats a token saved by an earlier login. `firstRun` plays the first
 * launch: consent is accepted on the splash screen, which leads to login, and `Waits.loggedIn`
 * then stores a token. Each test builds a second splash screen and reads the screen it starts with
 * `waitForNext`.
 */
package com.raltazo.acebell;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.db.ConfigStore;

import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: a later start checks the saved token with the backend and opens the main screen or the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private BackendServer server;

    @Before
    public void firstRun() throws Exception {
        server = Waits.server();
        // the consent agreed to on the first start, then a login
        SplashScreenActivity first = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        first.findViewById(R.id.tv_permission_agree).performClick();
        assertEquals(LoginActivity.class.getName(), waitForNext(first).getComponent().getClassName());
        Waits.loggedIn(server, "kept@mail.com");
    }

    @After
    public void stopServer() {
        Waits.stop(server, null);
    }

    @Test
    public void acceptedTokenOpensMainScreen() throws Exception {
        // The saved token is read before the second start, so the test can show it is unchanged
        // afterwards.
        String token = AppUtils.getStringPref(RuntimeEnvironment.getApplication(), "token");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForNext(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Both the "nickname" extra and `AppUtils.userEmail` must equal the account's email.
        assertEquals("kept@mail.com", next.getStringExtra("nickname"));
        assertEquals("kept@mail.com", AppUtils.userEmail);
        assertEquals(token, AppUtils.getStringPref(splash, "token"));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsClearedWithTheDevicesAndLoginOpens() throws Exception {
        // A device is added and the main screen opened before closing, so there are stored devices
        // that must later be dropped.
        server.addDevice("kept@mail.com", "SDMC-000023-JKTVN", "888888", "door");
        Waits.openMain();
        Waits.closeApp();
        // the backend starts again without its sessions
        server.stop();
        server = Waits.server();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForNext(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", AppUtils.getStringPref(splash, "token"));
        assertEquals("Error: -3", latestToast());
        assertTrue("the devices of the old session are dropped", ConfigStore.getInstance(splash).getDevices(0).isEmpty());
    }

}
