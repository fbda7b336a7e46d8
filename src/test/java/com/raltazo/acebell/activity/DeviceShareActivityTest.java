package com.raltazo.acebell.activity;

import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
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

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        // The friend's account exists before anything is shared. Only the owner is logged in, and
        // the device is added to the owner alone.
        server.addUser(FRIEND, "secret1", null);
        Waits.loggedIn(server, OWNER);
        server.addDevice(OWNER, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** Taps the share icon of the device's row; null when no screen opens. */
    private static DeviceShareActivity tapShare(MainActivity activity) throws Exception {
        Waits.tap(HostFragmentTest.row(activity, 0).findViewById(R.id.ibtn_share));
        // The queue is read right after the tap with no waiting, so null means the tap opened no
        // screen; for a shared device a dialog shows instead.
        Intent open = shadowOf(activity).getNextStartedActivity();
        if (open == null) return null;
        assertEquals(DeviceShareActivity.class.getName(), open.getComponent().getClassName());
        DeviceShareActivity share = Waits.open(DeviceShareActivity.class, open);
        // Either count shows the shared-with list has been read: 0 on first open, 1 when reopened
        // after a share.
        assertTrue("the shared-with list is read", waitFor(() -> "0".equals(text(share, R.id.tv_shared)) || "1".equals(text(share, R.id.tv_shared))));
        return share;
    }

    private static String text(DeviceShareActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    private static void shareWith(DeviceShareActivity share, String account) {
        // Cleared so the toast read after this share is this share's own.
        ProtocolMessages.release();
        ShadowToast.reset();
        share.findViewById(R.id.btn_account_share).performClick();
        // The button opens an input dialog. It is the latest dialog shown, and its right-hand
        // button submits the typed account.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input_mesg)).setText(account);
        input.findViewById(R.id.tv_right).performClick();
    }

    private static View sharedRow(DeviceShareActivity share, int position) {
        RecyclerView list = share.findViewById(R.id.rv_had_shared_users);
        // Null until the RecyclerView has laid out a holder for that position, so callers poll.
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
        DeviceShareActivity share = tapShare(Waits.openMainOnline());

        shareWith(share, FRIEND);

        // Both the count and the laid-out row must be there, because the count can update before
        // the list draws its row.
        assertTrue(waitFor(() -> "1".equals(text(share, R.id.tv_shared)) && sharedRow(share, 0) != null));
        assertEquals(share.getString(R.string.share_success), latestToast());
        assertEquals(FRIEND, ((TextView) sharedRow(share, 0).findViewById(R.id.tv_user_name)).getText().toString());
        // With one account shared, the remaining-shares count reads 14.
        assertEquals("14", text(share, R.id.tv_can_share));

        // the friend logs in
        Waits.closeApp();
        Waits.loggedIn(server, FRIEND);
        MainActivity friends = Waits.openMainOnline();
        assertEquals("Front gate", HostFragmentTest.text(HostFragmentTest.row(friends, 0), R.id.tv_dev_name));
        // The friend's row shows the shared icon, checked by the resource id the drawable was made
        // from.
        assertEquals(R.mipmap.shared, shadowOf(((android.widget.ImageButton) HostFragmentTest.row(friends, 0)
                .findViewById(R.id.ibtn_share)).getDrawable()).getCreatedFromResId());
        // a shared device can't be shared on
        assertNull(tapShare(friends));
        assertEquals(friends.getString(R.string.share_device_notice), dialogMessage());
    }

    @Test
    public void unsharingRemovesTheAccountFromTheListKeptOnTheServer() throws Exception {
        MainActivity activity = Waits.openMainOnline();
        DeviceShareActivity share = tapShare(activity);
        shareWith(share, FRIEND);
        assertTrue(waitFor(() -> sharedRow(share, 0) != null));

        // Released so the toast read after the unshare is not the share's.
        ProtocolMessages.release();
        sharedRow(share, 0).findViewById(R.id.iv_del_shared).performClick();
        // Confirms the deletion dialog that the delete icon opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();

        assertTrue(waitFor(() -> "0".equals(text(share, R.id.tv_shared))));
        assertEquals(share.getString(R.string.cancel_success), latestToast());
        // A new share screen reads the list from the server again, so its 0 shows the removal was
        // kept there.
        DeviceShareActivity again = tapShare(activity);
        assertEquals("0", text(again, R.id.tv_shared));
    }

    @Test
    public void sharingWithYourselfOrAnUnknownAccountGivesTheCodesMessages() throws Exception {
        DeviceShareActivity share = tapShare(Waits.openMainOnline());

        shareWith(share, OWNER);
        // The message is read with no waiting, so the dialog is up as soon as the account is
        // submitted.
        assertEquals(share.getString(R.string.host_setting_sharing_rule_owner), dialogMessage());

        shareWith(share, "nobody@example.com");
        // An unknown account is answered with a toast rather than a dialog, so wait for it first.
        Waits.waitForToast();
        assertEquals(share.getString(R.string.share_invalid_user), latestToast());

        // Gives any late reply time to arrive; the count stays 0 because neither share was added.
        Waits.settle();
        assertEquals("0", text(share, R.id.tv_shared));
    }
}
