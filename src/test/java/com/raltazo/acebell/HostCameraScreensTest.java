package com.raltazo.acebell;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.recode.HostFragment;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cameras of an NVR host (adding, naming, password), the older host settings screen and the phone hotspot screen. */
@RunWith(RobolectricTestRunner.class)
public class HostCameraScreensTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;

    /**
     * Runs before each test, so every test starts from the same account, device and single LAN
     * camera.
     */
    @Before
    public void startStandIns() throws Exception {
        // Puts the instrumentation in touch mode before any screen opens, so the clicks below run
        // in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        // The device password "888888" and name "Front gate" are what the older host screen tests
        // start from.
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        // The camera's id and its password "cam123" are what addFoundCamera expects to see and
        // type.
        device.putLanCamera(DID, "CAM-000777", "192.168.1.20", 554, "cam123");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The row of the LAN search list at position, as the list binds it. */
    private static View foundRow(AddHostCameraActivity screen, int position) {
        // Passing a null convertView makes the adapter build a fresh row, so the row shows the
        // adapter's data at the time of the call and not a recycled view.
        ListView list = screen.findViewById(R.id.ls_add_host);
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the add-camera screen, which searches the host's LAN, and adds the camera found as "Garage". */
    private AddHostCameraActivity addFoundCamera() throws Exception {
        AddHostCameraActivity add = Waits.openSettled(AddHostCameraActivity.class, new Intent().putExtra("_did", DID));
        // The LAN search fills the list asynchronously; clicking before a row exists would fail,
        // so this waits for at least one.
        Waits.waitFor(() -> ((ListView) add.findViewById(R.id.ls_add_host)).getAdapter().getCount() > 0);
        View row = foundRow(add, 0);
        assertEquals("CAM-000777", ((TextView) row.findViewById(R.id.tv_sensor_name)).getText().toString());
        // An invisible tv_add_flag marks a camera the host does not have yet.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_add_flag).getVisibility());
        // Clicking a found row copies its camera id into et_dev_did; only the password and name
        // are typed by hand.
        row.performClick();
        assertEquals("CAM-000777", ((EditText) add.findViewById(R.id.et_dev_did)).getText().toString());
        ((EditText) add.findViewById(R.id.et_add_pwd)).setText("cam123");
        ((EditText) add.findViewById(R.id.et_dev_name)).setText("Garage");
        // The action_ok menu item sends the add, and the add_success toast is the sign that it
        // completed.
        shadowOf(add).clickMenuItem(R.id.action_ok);
        Waits.toast(add.getString(R.string.add_success));
        return add;
    }

    @Test
    public void aCameraTheHostFindsOnItsLanIsAddedAndASecondOneTakesTheNextChannel() throws Exception {
        // A second LAN camera, so the second search finds two rows.
        device.putLanCamera(DID, "CAM-000888", "192.168.1.21", 554, "cam456");
        Waits.openMainOnline();
        // After a successful add the screen finishes itself, which is what isFinishing shows.
        assertTrue(addFoundCamera().isFinishing());
        // Each entry reads as "channel id name password"; the first camera gets channel 0.
        assertEquals(List.of("0 CAM-000777 Garage cam123"), device.hostCameras(DID));

        AddHostCameraActivity add = Waits.openSettled(AddHostCameraActivity.class, new Intent().putExtra("_did", DID));
        // The search finds both cameras again, so this waits for exactly two rows.
        Waits.waitFor(() -> ((ListView) add.findViewById(R.id.ls_add_host)).getAdapter().getCount() == 2);
        assertEquals("the first is marked added", View.VISIBLE, foundRow(add, 0).findViewById(R.id.tv_add_flag).getVisibility());
        foundRow(add, 1).performClick();
        ((EditText) add.findViewById(R.id.et_add_pwd)).setText("cam456");
        ((EditText) add.findViewById(R.id.et_dev_name)).setText("Porch");
        shadowOf(add).clickMenuItem(R.id.action_ok);
        Waits.toast(add.getString(R.string.add_success));

        // The first camera keeps channel 0 and the second takes channel 1.
        assertEquals(List.of("0 CAM-000777 Garage cam123", "1 CAM-000888 Porch cam456"), device.hostCameras(DID));
    }

    @Test
    public void aCameraTheHostHasAlreadyIsRefused() throws Exception {
        Waits.openMainOnline();
        addFoundCamera();
        // Closing and reopening the app reloads the host list, and the wait makes sure the app
        // knows the host already has one camera before the add screen checks for duplicates.
        Waits.closeApp();
        Waits.openMainOnline();
        Waits.waitFor(() -> HostFragment.hostDevices.get(0).getCamList().size() == 1);

        AddHostCameraActivity add = Waits.openSettled(AddHostCameraActivity.class, new Intent().putExtra("_did", DID));
        Waits.waitFor(() -> ((ListView) add.findViewById(R.id.ls_add_host)).getAdapter().getCount() == 1);
        View row = foundRow(add, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_add_flag).getVisibility());
        row.performClick();
        // Clicking a row marked as added only shows add_camera_add_before; it fills nothing.
        assertEquals(add.getString(R.string.add_cam_add_before), Waits.latestToast());
        ProtocolMessages.release();
        ((EditText) add.findViewById(R.id.et_dev_did)).setText("cam-000777");
        ((EditText) add.findViewById(R.id.et_add_pwd)).setText("cam123");
        ((EditText) add.findViewById(R.id.et_dev_name)).setText("Again");
        // The id is typed in lower case, and the add is still refused with the same toast, so the
        // duplicate check does not depend on letter case.
        shadowOf(add).clickMenuItem(R.id.action_ok);

        assertEquals(add.getString(R.string.add_cam_add_before), Waits.latestToast());
        // A refused add leaves the screen open; settle lets queued work finish before checking
        // that the host still holds only the first camera.
        assertFalse(add.isFinishing());
        Waits.settle();
        assertEquals(List.of("0 CAM-000777 Garage cam123"), device.hostCameras(DID));
    }

    @Test
    public void aCamerasNameAndPasswordAreChangedOnTheHost() throws Exception {
        Waits.openMainOnline();
        addFoundCamera();
        // This screen reads "did", "ch", "name" and "pwd" rather than the "_did" extra of the add
        // screen. Channel 0 is the camera addFoundCamera added.
        Intent intent = new Intent().putExtra("did", DID).putExtra("ch", 0).putExtra("name", "Garage").putExtra("pwd", "cam123");
        HostCameraSettingActivity cam = Waits.openSettled(HostCameraSettingActivity.class, intent);
        EditText name = cam.findViewById(R.id.et_s_camera_name);
        assertEquals("Garage", name.getText().toString());
        String success = cam.getString(R.string.host_setting_success);

        name.setText("Side gate");
        // The name is sent only when this button is pressed, and the toast confirms it.
        cam.findViewById(R.id.ibtn_setting_cam_name).performClick();
        Waits.toast(success);
        cam.findViewById(R.id.tv_cam_pwd_setting).performClick();
        // The password row opens a dialog with old, new and repeated new password fields; tv_right
        // confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_mesg)).setText("cam123");
        ((EditText) dialog.findViewById(R.id.et_new_mesg)).setText("cam456");
        ((EditText) dialog.findViewById(R.id.et_new_mesg2)).setText("cam456");
        dialog.findViewById(R.id.tv_right).performClick();
        Waits.toast(success);

        // Both the new name and the new password end up on channel 0 of the host.
        assertEquals(List.of("0 CAM-000777 Side gate cam456"), device.hostCameras(DID));
    }

    @Test
    public void theOlderHostScreenChangesTheDeviceAndReadsItsNameBack() throws Exception {
        Waits.openMainOnline();
        // hostName and dev_type "A1" are passed along with the device id.
        Intent intent = new Intent().putExtra("_did", DID).putExtra("hostName", "Front gate").putExtra("dev_type", "A1");
        HostSetting00Activity host = Waits.openSettled(HostSetting00Activity.class, intent);
        String success = host.getString(R.string.host_setting_success);

        host.findViewById(R.id.rl_host_motion_setting).performClick();
        // Each settings row opens a list dialog; Waits.pick chooses the item at the given
        // position, and the toast confirms the device took it.
        Waits.pick(3);
        Waits.toast(success);
        host.findViewById(R.id.rl_host_ircut_led_setting).performClick();
        Waits.pick(1);
        Waits.toast(success);
        host.findViewById(R.id.rl_host_recode_mode).performClick();
        Waits.pick(2);
        Waits.toast(success);
        ((EditText) host.findViewById(R.id.et_host_name)).setText("Gate");
        host.findViewById(R.id.ibtn_setting_host_name).performClick();
        Waits.toast(success);

        // Position 3 of the motion list shows host_setting_hight, and position 1 of the light list
        // shows host_setting_open.
        assertEquals(host.getString(R.string.host_setting_hight), ((TextView) host.findViewById(R.id.tv_motion)).getText().toString());
        assertEquals(host.getString(R.string.host_setting_open), ((TextView) host.findViewById(R.id.tv_light)).getText().toString());
        // device.setting returns what the device stored for that key, and intAt reads an int at
        // the given offset of it.
        assertEquals(3, Waits.intAt(device.setting(DID, 33089), 0));
        assertEquals(1, Waits.intAt(device.setting(DID, 33097), 0));
        // Picking position 2 for the recording mode stores 30 at offset 0, while the int at offset
        // 4 stays 0.
        assertEquals(30, Waits.intAt(device.setting(DID, 33093), 0));
        assertEquals("the quality is kept", 0, Waits.intAt(device.setting(DID, 33093), 4));

        // A second screen opened with the same intent reads the name back from the device, which
        // only matches once the rename reached it.
        HostSetting00Activity again = Waits.openSettled(HostSetting00Activity.class, intent);
        Waits.waitFor(() -> "Gate".equals(((EditText) again.findViewById(R.id.et_host_name)).getText().toString()));
        assertEquals("Gate", ((EditText) again.findViewById(R.id.et_host_name)).getText().toString());
        again.findViewById(R.id.rl_open_wifi).performClick();
        // The open-wifi row starts OpenWifiActivity rather than changing anything on the device.
        assertEquals(OpenWifiActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderHostScreensPushSwitchTurnedOffAndOnAgainIsOnAgainOnThePushServer() throws Exception {
        // The device uses the older push path, and pushToken gives the app a push token so a push
        // mapping can be made.
        device.useOlderPush(DID);
        Waits.pushToken();
        MainActivity main = Waits.openMainOnline();
        // The "<did>_m" preference is only filled once the push mapping is made; the settings
        // screen needs it before the switch can work.
        assertTrue(Waits.waitFor(() -> !PrefsUtil.getString(main, DID + "_m", "").isEmpty()));
        Intent intent = new Intent().putExtra("_did", DID).putExtra("hostName", "Front gate").putExtra("dev_type", "A1");
        HostSetting00Activity host = Waits.openSettled(HostSetting00Activity.class, intent);
        SwitchButton push = host.findViewById(R.id.st_vilibale);
        assertTrue(push.isChecked());
        String success = host.getString(R.string.host_setting_success);

        // The first tap turns push off, and the toast confirms the server took it.
        Waits.tap(push);
        Waits.toast(success);
        // <did>_switch keeps 1 for "off", 0 for "on", and that value is sent as ispush
        assertEquals("1", server.pushMapping(DID, "ispush"));
        // The second tap turns it on again.
        Waits.tap(push);
        Waits.toast(success);

        assertTrue(push.isChecked());
        assertEquals("0", server.pushMapping(DID, "ispush"));
        // "<did>_switch" ends at 0, the value for "on", matching the ispush value on the server.
        assertEquals(0, PrefsUtil.getInt(host, DID + "_switch"));
    }

    @Test
    public void turningThePhonesHotspotOnTurnsItsWifiOff() throws Exception {
        // The hotspot screen needs no extras.
        OpenWifiActivity hotspot = Waits.openSettled(OpenWifiActivity.class, new Intent());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wifi is switched on first so that the later assertFalse shows the screen switched it
        // off.
        wifi.setWifiEnabled(true);
        ((EditText) hotspot.findViewById(R.id.et_wifi_name)).setText("doorbell-setup");
        ((EditText) hotspot.findViewById(R.id.et_wifi_pwd)).setText("12345678");
        // cd_wpa2 chooses WPA2 security for the hotspot with the eight-character password.
        hotspot.findViewById(R.id.cd_wpa2).performClick();

        hotspot.findViewById(R.id.btn_open_wifi).performClick();

        // Turning the hotspot on switches the phone's wifi off even though the hotspot itself does
        // not come up.
        assertFalse(wifi.isWifiEnabled());
        // the phone refuses the hotspot here, so the button still offers to turn it on
        assertEquals("打开热点", ((Button) hotspot.findViewById(R.id.btn_open_wifi)).getText().toString());
    }
}
