/*
 * Drives the main screen through its lifecycle while moving the main looper's virtual clock, to
 * check when the app drops and restores its device connections. `start()` brings up the backend, a
 * device, a login and the Gate device registration, so the main screen connects to that device.
 * `idleFor` advances virtual time, so the 29, 31 and 20 second steps are exact and take no real
 * waiting.
 */
package com.raltazo.acebell;

import android.os.Looper;

import com.raltazo.acebell.bean.HostDevBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.device.DeviceClient;

import static com.raltazo.acebell.Waits.waitForHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app lets its devices go 30 s after it went to the background and takes them up again when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    private static final String DID = "WXYZ-654321-ABCDE";
    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void start() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, "life@mail.com");
        server.addDevice("life@mail.com", DID, "888888", "Gate");
    }

    @After
    public void stop() {
        Waits.stop(server, device);
    }

    /**
     * Runs every main-looper task that falls due within the given number of seconds.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void backgroundReleasesDevicesAfter30sAndForegroundReconnectsThem() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the host bean reports 2 online; 2 is also the login status expected for a
        // connected device.
        HostDevBean host = waitForHost(2);
        assertEquals(2, host.online);
        assertEquals(2, DeviceClient.getInstance().getLoginStatus(DID));

        main.pause().stop();
        // 29 seconds after `stop()`, the device must still be online with a valid connection mode.
        idleFor(29);
        assertEquals(2, host.online);
        assertTrue(DeviceClient.getInstance().getConnMode(DID) >= 0);

        // Two more seconds make 31 in total, past the 30-second mark. The host must now be
        // offline, the camera info gone and the client uninitialized.
        idleFor(2);
        assertEquals(0, host.online);
        assertNull(DeviceClient.getInstance().getCameraInfo(DID));
        assertFalse(DeviceClient.initialized);
        // The main screen's active flag stays 1 even after the devices are released.
        assertEquals(1, MainActivity.isActive);

        main.restart().resume(); // restart() starts the activity again
        // Right after resume the client is initialized again and has camera info; the connection
        // itself is then awaited.
        assertTrue(DeviceClient.initialized);
        assertNotNull(DeviceClient.getInstance().getCameraInfo(DID));
        assertEquals(2, waitForHost(2).online);
        assertEquals(2, DeviceClient.getInstance().getLoginStatus(DID));
    }

    @Test
    public void returningWithin30sKeepsTheConnection() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        HostDevBean host = waitForHost(2);
        assertEquals(2, host.online);

        main.pause().stop();
        idleFor(20);
        // The screen returns after 20 seconds and then stays in the foreground for 31 more. The
        // test expects the connection to remain, so the countdown that started in the background
        // must not fire.
        main.restart().resume();
        idleFor(31);
        assertEquals(2, host.online);
        assertEquals(2, DeviceClient.getInstance().getLoginStatus(DID));
        assertTrue(DeviceClient.getInstance().getConnMode(DID) >= 0);
    }
}
