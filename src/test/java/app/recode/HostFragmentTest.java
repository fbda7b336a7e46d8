/*
 * Robolectric tests of the device list tab. Before each test a BackendServer and a DeviceStandIn
 * start and the account logs in; after it both are stopped. Each test binds devices to the account
 * on the backend with a password, opens MainActivity and polls row 0 of rv_host until its state
 * text matches. It then checks the row, the ConfigStore cache, the static HostFragment.hostDevices
 * list, preferences or the backend. row and text are public static because AddDeviceTest reads the
 * same list through them.
 */
package app.recode;

import android.app.Dialog;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.db.ConfigStore;
import app.net.HttpUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import com.raltazo.acebell.bean.HostDevBean;
import org.robolectric.shadows.ShadowToast;

import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForToast;
import static com.raltazo.acebell.Waits.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostFragmentTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The row of the device list at position as the screen lays it out, null while there is none. */
    public static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_host);
        // findViewHolderForAdapterPosition returns null until the list has laid that position out,
        // so callers poll until it turns non-null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static String text(View row, int id) {
        // id must name a TextView inside row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View waitForRowState(MainActivity activity, int state) throws InterruptedException {
        // state is a string resource id, and its text is what tv_dev_state shows; for example,
        // R.string.connstus_connected is shown for a device that was reached.
        String expected = activity.getString(state);
        waitFor(() -> row(activity, 0) != null && expected.equals(text(row(activity, 0), R.id.tv_dev_state)));
        View row = row(activity, 0);
        // waitFor returns instead of failing on timeout, so these asserts are what fail the test
        // with a readable message.
        assertNotNull("the device list shows a row", row);
        assertEquals(expected, text(row, R.id.tv_dev_state));
        return row;
    }

    @Test
    public void listsTheAccountsDevicesOnlineCachesThemAndReportsTheirDoorStations() throws Exception {
        // The DeviceStandIn accepts 888888, the password the connected tests bind with; binding
        // with 123456 below leads to the wrong-password state.
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        MainActivity activity = Waits.openMain();
        View row = waitForRowState(activity, R.string.connstus_connected);

        // A height above zero shows the row was really laid out, not just bound.
        assertTrue("the row is on screen", row.isShown() && row.getHeight() > 0);
        assertEquals("Front gate", text(row, R.id.tv_dev_name));
        // The cache must hold the did and the password just listed; getDevices(0) is read the same
        // way throughout these tests.
        List<HostDevBean> cached = ConfigStore.getInstance(activity).getDevices(0);
        assertEquals(1, cached.size());
        assertEquals(DID, cached.get(0).did);
        assertEquals("888888", cached.get(0).pw);
        // the door-station list the device gave (one station: type 0, sequence 0) is reported to the server
        waitFor(() -> "{\"0\":\"0\"}".equals(server.deviceChannels(DID)));
        assertEquals("{\"0\":\"0\"}", server.deviceChannels(DID));
        // hostDevices mirrors the list: it holds one device, whose door-station list has the
        // single station that device reported.
        assertEquals(1, HostFragment.hostDevices.get(0).getstCamList().size());
    }

    @Test
    public void wrongDevicePasswordAsksForTheRightOneAndSavesItOnTheServer() throws Exception {
        server.addDevice(ACCOUNT, DID, "123456", "Front gate");
        MainActivity activity = Waits.openMain();
        View row = waitForRowState(activity, R.string.connstus_wrong_password);

        row.findViewById(R.id.rl_index_content).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the password dialog opens", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.host_input_correct_pwd), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        ProtocolMessages.release();
        // Toasts are reset here so latestToast shows only what the dialog's button causes.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.et_input_mesg)).setText("888888");
        dialog.findViewById(R.id.tv_right).performClick();
        // The dialog closes at the tap, before the device reconnects; the new password reaches the
        // backend later and is polled for below.
        assertFalse(dialog.isShowing());
        waitForRowState(activity, R.string.connstus_connected);
        waitFor(() -> "888888".equals(server.devicePassword(DID)));
        assertEquals("888888", server.devicePassword(DID));
        waitForToast();
        assertEquals(activity.getString(R.string.host_setting_success), latestToast());
    }

    @Test
    public void aPasswordLeftEmptyIsRefusedAndTheDialogStays() throws Exception {
        server.addDevice(ACCOUNT, DID, "123456", "Front gate");
        MainActivity activity = Waits.openMain();
        View row = waitForRowState(activity, R.string.connstus_wrong_password);
        row.findViewById(R.id.rl_index_content).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProtocolMessages.release();
        ShadowToast.reset();

        // With the input left empty the click is refused at once, so the toast and the unchanged
        // backend password are checked without waiting.
        dialog.findViewById(R.id.tv_right).performClick();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.login_pwd_empt), latestToast());
        assertEquals("123456", server.devicePassword(DID));
    }

    @Test
    public void tappingADeviceThatCannotBeReachedSaysSoAndOpensNothing() throws Exception {
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        // Stopping the device before the list opens makes every connection attempt fail, so row 0
        // settles on the disconnect state.
        device.stop();
        MainActivity activity = Waits.openMain();
        View row = waitForRowState(activity, R.string.connstus_disconnect);
        ProtocolMessages.release();
        ShadowToast.reset();

        row.findViewById(R.id.rl_index_content).performClick();

        assertEquals(activity.getString(R.string.connstus_disconnect), latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anOnlineDeviceWhoseDoorStationsAreGoneSaysSoInsteadOfOpeningTheDoorList() throws Exception {
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        MainActivity activity = Waits.openMain();
        View row = waitForRowState(activity, R.string.connstus_connected);
        // The door list is first seen holding its one station, so the later empty list must come
        // from setDoors(DID, 0) and not from a slow start.
        assertTrue(waitFor(() -> HostFragment.hostDevices.get(0).getstCamList().size() == 1));
        device.setDoors(DID, 0);
        assertTrue(waitFor(() -> HostFragment.hostDevices.get(0).getstCamList().isEmpty()));

        row.findViewById(R.id.rl_index_content).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.host_no_doorbell), ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCachedDeviceTheServerNoLongerListsIsDroppedFromListAndCache() throws Exception {
        server.addDevice(ACCOUNT, DID, "888888", "Old gate");
        // Opening the list once fills the cache with the first account's device before the app is
        // closed.
        assertEquals(1, ConfigStore.getInstance(Waits.openMain()).getDevices(0).size());
        Waits.closeApp();
        // another account logs in on this phone: the server lists none of its devices
        Waits.loggedIn(server, "bob@example.com");
        MainActivity activity = Waits.openMain();

        assertTrue(ConfigStore.getInstance(activity).getDevices(0).isEmpty());
        assertTrue(HostFragment.hostDevices.isEmpty());
        assertNull(row(activity, 0));
        assertEquals(activity.getString(R.string.device_list_is_empty), latestToast());
    }

    @Test
    public void aDeviceUnboundElsewhereLosesItsOwnPushMappingWhileTheKeptDeviceKeepsItsOwn() throws Exception {
        String kept = "SDMC-000002-FGHIJ";
        // Both devices get useOlderPush before binding; the test then waits for a push mapping id
        // under each did plus "_m".
        device.useOlderPush(DID);
        device.useOlderPush(kept);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        server.addDevice(ACCOUNT, kept, "888888", "Back door");
        Waits.pushToken();
        MainActivity activity = Waits.openMain();
        assertTrue(waitFor(() -> !PrefsUtil.getString(activity, DID + "_m", "").isEmpty()
                && !PrefsUtil.getString(activity, kept + "_m", "").isEmpty()));
        // The kept device's mapping id is recorded so the reload can be shown to leave it
        // untouched.
        String keptMid = PrefsUtil.getString(activity, kept + "_m", "");
        // another phone of the account unbinds the first device; this phone's list is loaded again
        Map<String, String> unbind = new HashMap<>();
        unbind.put("token", AppUtils.getStringPref(activity, "token"));
        unbind.put("did", DID);
        // The unbind goes straight to the backend with this phone's token, without the app's
        // screens; the reply must contain the quoted 0.
        assertTrue(HttpUtil.post(HttpUtil.serverUrl("http://x/device/delDev.html"), unbind, null).contains("\"0\""));
        Waits.closeApp();
        MainActivity again = Waits.openMain();

        // The reload must remove the unbound device's mapping from the backend and empty its pref.
        // The other device keeps the same id and its backend mapping.
        assertTrue("the unbound device's mapping is gone from the push server", waitFor(() -> server.pushMapping(DID, "ispush") == null));
        assertEquals("", PrefsUtil.getString(again, DID + "_m", ""));
        assertEquals(keptMid, PrefsUtil.getString(again, kept + "_m", ""));
        assertNotNull(server.pushMapping(kept, "ispush"));
    }
}
