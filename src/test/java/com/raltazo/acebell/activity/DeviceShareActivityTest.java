package com.raltazo.acebell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.db.ConfigStore;
import app.device.DeviceClient;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a device with another account from the share icon of its row in the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareActivityTest {

    static final String OWNER = "ann@example.com";
    static final String FRIEND = "bob@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;
    private String friendToken;
    private ActivityController<MainActivity> main;
    private ActivityController<DeviceShareActivity> shareScreen;

    @Before
    public void startStandIns() throws Exception {
        ProtocolMessages.release();
        server = BackendServer.start(0);
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        device = DeviceStandIn.start(0);
        System.setProperty("acebell.device", "127.0.0.1:" + device.getPort());
        friendToken = server.addUser(FRIEND, "secret2", null);
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "token", server.addUser(OWNER, "secret1", null));
        // as the login keeps them
        AppUtils.userEmail = OWNER;
        AppUtils.userPhone = "";
        server.addDevice(OWNER, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        closeAll();
        device.stop();
        server.stop();
        Waits.clearSettings();
    }

    private void closeAll() {
        if (shareScreen != null) shareScreen.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        shareScreen = null;
        main = null;
        DeviceClient.getInstance().release();
        HostFragment.hostDevices.clear();
    }

    private MainActivity openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // as the server lists it (the phone's list starts with what it kept from before, without the server's id)
        assertTrue("the device is listed", waitFor(() -> HostFragmentTest.row(activity, 0) != null && HostFragment.hostDevices.get(0).remoteid != 0));
        return activity;
    }

    /** Taps the share icon of the device's row; null when no screen opens. */
    private DeviceShareActivity tapShare(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HostFragmentTest.row(activity, 0).findViewById(R.id.ibtn_share).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        if (open == null) return null;
        assertEquals(DeviceShareActivity.class.getName(), open.getComponent().getClassName());
        shareScreen = Robolectric.buildActivity(DeviceShareActivity.class, open).setup();
        DeviceShareActivity share = shareScreen.get();
        assertTrue("the shared-with list is read", waitFor(() -> "0".equals(text(share, R.id.tv_shared)) || "1".equals(text(share, R.id.tv_shared))));
        return share;
    }

    private static String text(DeviceShareActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    private static void shareWith(DeviceShareActivity share, String account) {
        ProtocolMessages.release();
        ShadowToast.reset();
        share.findViewById(R.id.btn_account_share).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input_mesg)).setText(account);
        input.findViewById(R.id.tv_right).performClick();
    }

    private static View sharedRow(DeviceShareActivity share, int position) {
        RecyclerView list = share.findViewById(R.id.rv_had_shared_users);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString();
    }

    @Test
    public void aSharedDeviceShowsInTheOtherAccountsListMarkedShared() throws Exception {
        DeviceShareActivity share = tapShare(openMain());

        shareWith(share, FRIEND);

        assertTrue(waitFor(() -> "1".equals(text(share, R.id.tv_shared)) && sharedRow(share, 0) != null));
        assertEquals(share.getString(R.string.share_success), latestToast());
        assertEquals(FRIEND, ((TextView) sharedRow(share, 0).findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("14", text(share, R.id.tv_can_share));

        // the friend's phone: logged in as the friend, nothing cached from the owner
        closeAll();
        ConfigStore.getInstance(RuntimeEnvironment.getApplication()).clear();
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "token", friendToken);
        MainActivity friends = openMain();
        assertEquals("Front gate", HostFragmentTest.text(HostFragmentTest.row(friends, 0), R.id.tv_dev_name));
        assertEquals(R.mipmap.shared, shadowOf(((android.widget.ImageButton) HostFragmentTest.row(friends, 0)
                .findViewById(R.id.ibtn_share)).getDrawable()).getCreatedFromResId());
        // a shared device can't be shared on
        assertNull(tapShare(friends));
        assertEquals(friends.getString(R.string.share_device_notice), dialogMessage());
    }

    @Test
    public void unsharingRemovesTheAccountFromTheListKeptOnTheServer() throws Exception {
        MainActivity activity = openMain();
        DeviceShareActivity share = tapShare(activity);
        shareWith(share, FRIEND);
        assertTrue(waitFor(() -> sharedRow(share, 0) != null));

        ProtocolMessages.release();
        sharedRow(share, 0).findViewById(R.id.iv_del_shared).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();

        assertTrue(waitFor(() -> "0".equals(text(share, R.id.tv_shared))));
        assertEquals(share.getString(R.string.cancel_success), latestToast());
        shareScreen.pause().stop().destroy();
        shareScreen = null;
        DeviceShareActivity again = tapShare(activity);
        assertEquals("0", text(again, R.id.tv_shared));
    }

    @Test
    public void sharingWithYourselfOrAnUnknownAccountGivesTheCodesMessages() throws Exception {
        DeviceShareActivity share = tapShare(openMain());

        shareWith(share, OWNER);
        assertEquals(share.getString(R.string.host_setting_sharing_rule_owner), dialogMessage());

        shareWith(share, "nobody@example.com");
        Waits.waitForToast();
        assertEquals(share.getString(R.string.share_invalid_user), latestToast());

        Waits.settle();
        assertEquals("0", text(share, R.id.tv_shared));
    }
}
