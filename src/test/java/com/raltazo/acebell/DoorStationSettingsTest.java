package com.raltazo.acebell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.raltazo.acebell.activity.UnlockPwdSettingActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.net.HttpUtil;
import app.recode.HostFragment;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The door-station settings (BellSettingActivity) and the screens it opens, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorStationSettingsTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    /**
     * Kept from login so the sharing test can share the device as its owner before switching
     * accounts.
     */
    private String ownerToken;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        // a phone's screen is in touch mode: no field takes the focus when a screen opens
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        server = Waits.server();
        device = Waits.device();
        ownerToken = Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The main screen with the device online and its door station (of the type given) listed. */
    private void openMain(int doorType) throws Exception {
        device.setDoorType(DID, doorType);
        Waits.openMainOnline();
        assertEquals(doorType, HostFragment.hostDevices.get(0).getstCamList().get(0).channelId);
    }

    private BellSettingActivity openBellSetting() throws InterruptedException {
        // Index 0 selects the first door station of the device.
        return Waits.openSettled(BellSettingActivity.class, new Intent().putExtra("_did", DID).putExtra("dev_index", 0));
    }

    /** The index of the row carrying the check mark in the choice list that is open. */
    private static int checkedRow() {
        // Reads the latest dialog, so any earlier choice dialog must be dismissed before this is
        // called again.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map, and the checked row has "isChecked" set to the string
            // "1". When no row matches, the method returns -1.
            if ("1".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("isChecked"))) return i;
        }
        return -1;
    }

    @Test
    public void doorStationSettingsAreKeptByTheDeviceAndShownAgainOnReopening() throws Exception {
        openMain(101);
        BellSettingActivity bell = openBellSetting();
        String success = bell.getString(R.string.host_setting_success);

        bell.findViewById(R.id.rl_host_motion_setting).performClick();
        // The device starts at 50, which shows as row 2. After picking row 3, the test expects 75
        // to be stored.
        assertEquals("the device's own sensitivity (50) is mid", 2, checkedRow());
        Waits.pick(3);
        // Waiting for the success toast after each change keeps the changes one at a time, so each
        // is confirmed before the next dialog opens.
        Waits.toast(success);
        bell.findViewById(R.id.rl_host_image_setting).performClick();
        Waits.pick(2);
        Waits.toast(success);
        bell.findViewById(R.id.rl_host_speak_mode).performClick();
        Waits.pick(1);
        Waits.toast(success);
        ((EditText) bell.findViewById(R.id.et_host_name)).setText("Back door");
        // The name is typed first and then saved with its own button; typing alone does not save
        // it.
        bell.findViewById(R.id.ibtn_setting_host_name).performClick();
        Waits.toast(success);

        // Setting 807 is read as an int at offset 4, while 33289 is checked as a single byte at
        // index 1; each is read the way that setting is stored.
        assertEquals(75, Waits.intAt(device.setting(DID, 807), 4));
        assertEquals(2, device.setting(DID, 33289)[1]);
        assertEquals(1, Waits.intAt(device.setting(DID, 33155), 4));

        // A new settings screen must read the values back from the device, so the choices survive
        // the screen being closed.
        BellSettingActivity again = openBellSetting();
        assertEquals("Back door", ((EditText) again.findViewById(R.id.et_host_name)).getText().toString());
        again.findViewById(R.id.rl_host_motion_setting).performClick();
        assertEquals(3, checkedRow());
        // Dismissing each dialog before the next click makes getLatestDialog refer to the dialog
        // just opened.
        ShadowDialog.getLatestDialog().dismiss();
        again.findViewById(R.id.rl_host_image_setting).performClick();
        assertEquals(2, checkedRow());
        ShadowDialog.getLatestDialog().dismiss();
        again.findViewById(R.id.rl_host_speak_mode).performClick();
        assertEquals(1, checkedRow());
    }

    @Test
    public void everySettingShowsAsARowWithItsLabel() throws Exception {
        openMain(101);
        BellSettingActivity bell = openBellSetting();
        for (int row : new int[]{R.id.rl_host_motion_setting, R.id.rl_host_image_setting, R.id.rl_host_unlock_setting, R.id.rl_host_speak_mode,
                R.id.rl_host_push_setting, R.id.rl_host_push_ring_tone, R.id.rl_host_info}) {
            Waits.assertRowShown(bell.findViewById(row));
        }
    }

    @Test
    public void theSettingsOpenTheirScreensWithTheDoorStation() throws Exception {
        openMain(101);
        BellSettingActivity bell = openBellSetting();
        // The two arrays are parallel: row i must open activity i.
        int[] rows = {R.id.rl_host_push_setting, R.id.rl_host_push_ring_tone, R.id.rl_host_unlock_setting, R.id.rl_host_info};
        Class<?>[] opened = {HostPushSettingActivity.class, HostToneSettingActivity.class, UnlockPwdSettingActivity.class, BellSystemInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            bell.findViewById(rows[i]).performClick();
            // Each intent is consumed as it is read, so every loop pass checks only the activity
            // its own click started.
            Intent next = shadowOf(bell).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            assertEquals(DID, next.getStringExtra("_did"));
        }
    }

    @Test
    public void aDoorStationSharedWithTheUserCannotBeChanged() throws Exception {
        server.addUser("bob@example.com", "secret1", null);
        Map<String, String> share = new HashMap<>();
        share.put("token", ownerToken);
        share.put("did", DID);
        share.put("toAccount", "bob@example.com");
        assertTrue(HttpUtil.post("http://127.0.0.1:" + server.getPort() + "/deviceShare/v2/share.html", share, null).contains("\"0\""));
        // From here the app runs as the receiving account, which holds the device only through the
        // share.
        Waits.loggedIn(server, "bob@example.com");
        openMain(101);
        assertTrue(HostFragment.hostDevices.get(0).isShareDevice);
        BellSettingActivity bell = openBellSetting();

        bell.findViewById(R.id.rl_host_motion_setting).performClick();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(bell.getString(R.string.share_device_not_setting2), ((TextView) notice.findViewById(R.id.tv_mesg)).getText().toString());
        // The click shows only the notice dialog and starts no screen.
        assertNull(shadowOf(bell).getNextStartedActivity());
        Waits.settle();
        // Settling first lets any request that the click had sent reach the device before its
        // stored value is checked against the original 50.
        assertEquals("the device keeps its own sensitivity", 50, Waits.intAt(device.setting(DID, 807), 4));
    }

    @Test
    public void theDoorStationsInfoIsShownAndItsFirmwareIsUpToDate() throws Exception {
        // a newer firmware for the gateway's chip is no upgrade for its door station
        server.setFirmware("0001", "GKW-1.0.0.2");
        openMain(101);
        BellSystemInfoActivity info = Waits.openSettled(BellSystemInfoActivity.class, new Intent().putExtra("_did", DID).putExtra("chn", 0));
        // The info fields fill in only after the device answers, so the test waits for the power
        // text to become non-empty.
        Waits.waitFor(() -> ((TextView) info.findViewById(R.id.tv_power)).length() > 0);
        assertEquals("100%", ((TextView) info.findViewById(R.id.tv_power)).getText().toString());
        assertEquals("door station", ((TextView) info.findViewById(R.id.tv_mode)).getText().toString());
        assertEquals("1.0.0", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());

        info.findViewById(R.id.tv_check_up).performClick();
        // Waits until the latest dialog is the one holding an ok button, so the message read next
        // belongs to the update check.
        Waits.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        assertEquals(info.getString(R.string.sys_info_new), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg)).getText().toString());
    }

    @Test
    public void theGatewayToneSwitchIsKeptByTheDeviceAndShownAgain() throws Exception {
        openMain(101);
        // The type extra matches the door type set by openMain(101).
        Intent intent = new Intent().putExtra("_did", DID).putExtra("cam_index", 0).putExtra("type", 101);
        HostToneSettingActivity tone = Waits.openSettled(HostToneSettingActivity.class, intent);
        SwitchButton visible = tone.findViewById(R.id.st_vilibale);
        assertTrue("the device's own setting: on", visible.isChecked());

        visible.setChecked(false);
        Waits.toast(tone.getString(R.string.host_setting_success));
        // Turning the switch off stores 0 in byte 0 of setting 33285.
        assertEquals(0, device.setting(DID, 33285)[0]);

        HostToneSettingActivity again = Waits.openSettled(HostToneSettingActivity.class, intent);
        assertEquals(false, ((SwitchButton) again.findViewById(R.id.st_vilibale)).isChecked());
        // The second switch was left alone and must still show on, so changing one switch does not
        // disturb the other.
        assertEquals(true, ((SwitchButton) again.findViewById(R.id.st_calling)).isChecked());
    }

    private static void typeCode(Activity screen, String first, String second) {
        // Two rows of four single-digit fields: a takes the code, b takes its repeat.
        int[] a = {R.id.et_input_pwd1, R.id.et_input_pwd2, R.id.et_input_pwd3, R.id.et_input_pwd4};
        int[] b = {R.id.et_input_pwd12, R.id.et_input_pwd22, R.id.et_input_pwd32, R.id.et_input_pwd42};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(a[i])).setText(i < first.length() ? first.substring(i, i + 1) : "");
            ((EditText) screen.findViewById(b[i])).setText(i < second.length() ? second.substring(i, i + 1) : "");
        }
    }

    @Test
    public void theDoorCodeIsSetOnTheDevice() throws Exception {
        // Door type 0 is used for the door-code screen.
        openMain(0);
        UnlockPwdSettingActivity code = Waits.openSettled(UnlockPwdSettingActivity.class, new Intent().putExtra("_did", DID).putExtra("dev_index", 0));

        typeCode(code, "2468", "2468");
        code.findViewById(R.id.btn_ok).performClick();

        Waits.toast(code.getString(R.string.host_setting_success));
        // A successful save closes the screen.
        assertTrue(code.isFinishing());
        assertEquals("2468", device.doorCode(DID));
    }

    @Test
    public void aDoorCodeOfTheWrongLengthOrTypedDifferentlyIsRefused() throws Exception {
        openMain(0);
        UnlockPwdSettingActivity code = Waits.openSettled(UnlockPwdSettingActivity.class, new Intent().putExtra("_did", DID).putExtra("dev_index", 0));

        typeCode(code, "246", "2468");
        code.findViewById(R.id.btn_ok).performClick();
        // A three-digit first entry is refused with the new-code notice before any comparison with
        // the repeat.
        assertEquals(code.getString(R.string.host_setting_unlock_newpwd_notice), Waits.latestToast());
        ProtocolMessages.release();

        typeCode(code, "2468", "2469");
        code.findViewById(R.id.btn_ok).performClick();
        assertEquals(code.getString(R.string.host_setting_comfirm_err), Waits.latestToast());

        // Settling lets any request that was sent reach the device, so a null code proves neither
        // attempt set one.
        Waits.settle();
        assertNull(device.doorCode(DID));
    }
}
