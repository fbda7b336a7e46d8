package com.raltazo.acebell;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.db.ConfigStore;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: a later start checks the saved token with the backend and opens the main screen or the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        ProtocolMessages.release();
        AppUtils.saveIntPref(RuntimeEnvironment.getApplication(), "agreePermission", 1);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("acebell.server");
    }

    @Test
    public void acceptedTokenOpensMainScreen() throws Exception {
        String token = server.addUser("kept@mail.com", "secret1", null);
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "token", token);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForNext(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kept@mail.com", next.getStringExtra("nickname"));
        assertEquals("kept@mail.com", AppUtils.userEmail);
        assertEquals(token, AppUtils.getStringPref(splash, "token"));
    }

    @Test
    public void rejectedTokenIsClearedAndLoginOpens() throws Exception {
        server.addUser("other@mail.com", "secret1", null);
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "token", "stale-token");
        ConfigStore.getInstance(RuntimeEnvironment.getApplication()).insertHost("03", "door", "888888", "SDMC-000023-JKTVN", 0, "false");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForNext(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", AppUtils.getStringPref(splash, "token"));
        assertEquals("Error: -3", latestToast());
        assertTrue("the devices of the old session are dropped", ConfigStore.getInstance(splash).getDevices(0).isEmpty());
    }

}
