package com.raltazo.acebell.commutil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltazo.acebell.Waits;
import com.raltazo.acebell.bean.HostDevBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.device.DeviceClient;
import app.recode.HostFragment;

import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity receiver tells the device client that the network came back, and dropped devices reconnect. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private static final String DID = "ABCD-123456-EFGHJ";
    private BackendServer server;
    private DeviceStandIn device;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Waits.server();
        Waits.loggedIn(server, "net@mail.com");
        server.addDevice("net@mail.com", DID, "888888", "Front door");
    }

    @After
    public void stop() {
        Waits.stop(server, device);
    }

    /** Whether the device client logged that line (it logs failed attempts and network changes). */
    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("aaaa").stream().anyMatch(l -> l.msg.equals(line));
    }

    /** The phone's network becomes info (null: none), and the device client has heard of it (state as it logs it). */
    private void networkBecomes(NetworkInfo info, int state) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> logged("network changed:" + state)));
    }

    @Test
    public void deviceUnreachableWithoutNetworkReconnectsWhenWifiComesBack() throws Exception {
        Waits.openMain();
        HostDevBean host = waitForHost(0);
        assertEquals(DID, host.did);
        assertEquals(0, host.online);
        assertTrue("the refused attempt is over", waitFor(() -> logged("connect failed:" + DID + " acebell.device not set")));

        // the device becomes reachable, but the phone still reports no network: nothing is tried
        device = Waits.device();
        networkBecomes(null, 3);
        assertEquals("no attempt (one would report 1 at once)", 0, host.online);

        networkBecomes(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED), 0);
        assertEquals(2, waitForHost(2).online);
        assertEquals(2, DeviceClient.getInstance().getLoginStatus(DID));
    }

    @Test
    public void deviceDisconnectedOnPurposeStaysDisconnectedOnNetworkChange() throws Exception {
        device = Waits.device();
        Waits.openMain();
        assertEquals(2, waitForHost(2).online);

        DeviceClient.getInstance().disconnect(DID);
        networkBecomes(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED), 2);
        assertEquals("no attempt: the last state reported stands", 2, HostFragment.hostDevices.get(0).online);
        assertEquals(0, DeviceClient.getInstance().getLoginStatus(DID));
        assertTrue(DeviceClient.getInstance().getConnMode(DID) < 0);
    }
}
