package com.raltazo.acebell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.raltazo.acebell.activity.TFCardSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.db.ConfigStore;
import app.device.DeviceClient;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's settings (the settings icon of a row in the device list) and the screens they open, each job against
 * the device stand-in that keeps what it is sent and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSettingActivityTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        // Unlike the camera tests, the device here has no LAN cameras.
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** Taps the device's settings icon in the list and opens the screen it starts. */
    private static HostSettingActivity openSettings(MainActivity activity) throws Exception {
        // The device list fills asynchronously, so this waits for the first row before tapping its
        // settings icon.
        assertTrue(waitFor(() -> HostFragmentTest.row(activity, 0) != null));
        Waits.tap(HostFragmentTest.row(activity, 0).findViewById(R.id.ibtn_setting));
        // Robolectric records the started intent instead of starting the screen;
        // getNextStartedActivity takes it from the queue, and openSettled builds the screen from
        // it.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HostSettingActivity.class.getName(), open.getComponent().getClassName());
        return Waits.openSettled(HostSettingActivity.class, open);
    }

    /** Taps the row of the settings screen and opens the screen it starts. */
    private static <T extends Activity> T openFrom(HostSettingActivity settings, int row, Class<T> type) throws Exception {
        // Same as openSettings, but for any row id of the settings screen and any screen type.
        Waits.tap(settings.findViewById(row));
        Intent open = shadowOf(settings).getNextStartedActivity();
        // A tap that starts nothing leaves a null intent; this fails with a clear message instead
        // of a null pointer.
        assertNotNull("a screen opens", open);
        assertEquals(type.getName(), open.getComponent().getClassName());
        return Waits.openSettled(type, open);
    }

    private static Dialog latestDialog() {
        // getLatestDialog returns the most recently created dialog, or null if none was created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    private static void pick(ListView list, int position) {
        // Builds a fresh row and fires the list's item click listener with it, using the position
        // as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(Activity screen, int id) {
        // Also works for EditText ids, since EditText extends TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void renameGoesToTheDeviceAndTheServerAndIsShownOnReopening() throws Exception {
        MainActivity activity = Waits.openMainOnline();
        HostSettingActivity settings = openSettings(activity);
        assertEquals("Front gate", text(settings, R.id.et_host_name));

        ((EditText) settings.findViewById(R.id.et_host_name)).setText("Back door");
        Waits.tap(settings.findViewById(R.id.ibtn_setting_host_name));

        // The rename is sent asynchronously; waiting on the server first, then the device name and
        // the first cached device in ConfigStore must match too.
        assertTrue(waitFor(() -> "Back door".equals(server.deviceName(DID))));
        assertEquals("Back door", device.hostName(DID));
        assertEquals("Back door", ConfigStore.getInstance(settings).getDevices(0).get(0).name);
        Waits.close(settings); // back on the device list
        // Back on the list, the row is rebuilt asynchronously, so this waits for both the row and
        // its new name.
        assertTrue(waitFor(() -> HostFragmentTest.row(activity, 0) != null
                && "Back door".equals(HostFragmentTest.text(HostFragmentTest.row(activity, 0), R.id.tv_dev_name))));
        assertEquals("Back door", text(openSettings(activity), R.id.et_host_name));
    }

    @Test
    public void devicePasswordChangesOnTheDeviceTheServerAndTheCache() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());

        Waits.tap(settings.findViewById(R.id.tv_host_pwd_setting));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_mesg)).setText("888888");
        ((EditText) dialog.findViewById(R.id.et_new_mesg)).setText("secret99");
        ((EditText) dialog.findViewById(R.id.et_new_mesg2)).setText("secret99");
        // The dialog needs the old password and the new one typed twice.
        dialog.findViewById(R.id.tv_right).performClick();

        assertTrue(waitFor(() -> "secret99".equals(server.devicePassword(DID))));
        assertEquals("secret99", device.password(DID));
        // the screen keeps it once the server's answer reaches it
        assertTrue(waitFor(() -> "secret99".equals(HostFragment.hostDevices.get(0).pw)));
        assertEquals("secret99", ConfigStore.getInstance(settings).getDevices(0).get(0).pw);
    }

    @Test
    public void aWrongOldDevicePasswordIsRefusedAndNothingIsSent() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());

        Waits.tap(settings.findViewById(R.id.tv_host_pwd_setting));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_mesg)).setText("123456");
        ((EditText) dialog.findViewById(R.id.et_new_mesg)).setText("secret99");
        ((EditText) dialog.findViewById(R.id.et_new_mesg2)).setText("secret99");
        // Called before the click; the test then expects a refusal with nothing sent.
        ProtocolMessages.release();
        dialog.findViewById(R.id.tv_right).performClick();
        // Settle lets queued work finish, so the unchanged passwords show that nothing was sent,
        // not that it was still on its way.
        Waits.settle();

        assertEquals(settings.getString(R.string.host_setting_old_pwd_err), latestToast());
        // The wrong old password only shows a toast; the dialog stays open for another try.
        assertTrue("the dialog stays for another try", dialog.isShowing());
        assertEquals("888888", device.password(DID));
        assertEquals("888888", server.devicePassword(DID));
    }

    @Test
    public void rebootOfADeviceWithNewerDoorStationsReachesTheDevice() throws Exception {
        // With door type 100 the settings screen shows the reboot button.
        device.setDoorType(DID, 100);
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_reboot).getVisibility());

        Waits.tap(settings.findViewById(R.id.btn_reboot));
        // Called between the reboot tap and the confirmation.
        ProtocolMessages.release();
        Waits.confirm();

        // The device counts one reboot, and the success toast follows.
        assertTrue(waitFor(() -> device.reboots(DID) == 1));
        Waits.waitForToast();
        assertEquals(settings.getString(R.string.host_setting_reboot_success), latestToast());
    }

    @Test
    public void deletingTheDeviceRemovesItFromServerListCacheAndClient() throws Exception {
        MainActivity activity = Waits.openMainOnline();
        HostSettingActivity settings = openSettings(activity);

        Waits.tap(settings.findViewById(R.id.btn_delete));
        // Deleting needs a confirmation before anything is sent.
        Waits.confirm();

        // The screen finishes after the delete; then the server, the in-memory host list,
        // ConfigStore and DeviceClient must all have dropped the device.
        assertTrue(waitFor(settings::isFinishing));
        assertNull(server.deviceName(DID));
        assertTrue(HostFragment.hostDevices.isEmpty());
        assertTrue(ConfigStore.getInstance(settings).getDevices(0).isEmpty());
        assertNull(DeviceClient.getInstance().getCameraInfo(DID));
        // The list row disappears asynchronously after the screen closes.
        assertTrue(waitFor(() -> HostFragmentTest.row(activity, 0) == null));
    }

    @Test
    public void alarmPushOfAnOlderPushDeviceIsSwitchedOnThePushServer() throws Exception {
        // The older push path plus a push token make the app map the device on the push server.
        device.useOlderPush(DID);
        Waits.pushToken();
        MainActivity activity = Waits.openMainOnline();
        // Waits for both the server mapping and the local "<did>_m" preference, since the switch
        // works only once both exist.
        assertTrue("the device is mapped on the push server", waitFor(() -> server.pushMapping(DID, "ispush") != null
                && !PrefsUtil.getString(activity, DID + "_m", "").isEmpty()));
        HostSettingActivity settings = openSettings(activity);
        SwitchButton push = settings.findViewById(R.id.st_vilibale);
        assertTrue(push.isChecked());

        Waits.tap(push);

        // the code keeps 1 for "off" in <did>_switch and sends that value as ispush
        assertTrue(waitFor(() -> "1".equals(server.pushMapping(DID, "ispush"))));
        // the server keeps the value before its reply reaches the screen, which then stores it
        waitFor(() -> PrefsUtil.getInt(settings, DID + "_switch") == 1);
        assertEquals(1, PrefsUtil.getInt(settings, DID + "_switch"));
        Waits.close(settings);
        // A reopened settings screen reads "<did>_switch" 1 and shows the switch off.
        assertFalse(((SwitchButton) openSettings(activity).findViewById(R.id.st_vilibale)).isChecked());
    }

    @Test
    public void pushRingtoneIsPickedMappedAndKeptOnThePushServer() throws Exception {
        Waits.pushToken();
        MainActivity activity = Waits.openMainOnline();
        HostSettingActivity settings = openSettings(activity);
        // With nothing chosen yet the screen shows "alarmsound".
        assertEquals("alarmsound", text(settings, R.id.tv_pushsoud));

        Waits.tap(settings.findViewById(R.id.rl_host_tuisong_shengying));
        Dialog picker = latestDialog();
        ListView sounds = picker.findViewById(R.id.lv_sound);
        // Row 0 is the current ringtone and is the one showing the tick icon.
        View current = sounds.getAdapter().getView(0, null, sounds);
        assertEquals("alarmsound", ((TextView) current.findViewById(R.id.tv_sound)).getText().toString());
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_sound).getVisibility());
        // Position 2 is "calling_sound"; it is sent only once tv_right confirms the dialog.
        pick(sounds, 2);
        picker.findViewById(R.id.tv_right).performClick();

        assertTrue(waitFor(() -> "calling_sound".equals(server.pushMapping(DID, "soundname"))));
        // The label changes only after the server has the new sound name.
        assertTrue(waitFor(() -> "calling_sound".equals(text(settings, R.id.tv_pushsoud))));
        Waits.close(settings);
        // The reopened screen reads the sound name back.
        assertEquals("calling_sound", text(openSettings(activity), R.id.tv_pushsoud));
    }

    @Test
    public void confirmingTheRingtonePickerWithoutPickingKeepsTheRingtoneChosenBefore() throws Exception {
        Waits.pushToken();
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        String success = settings.getString(R.string.host_setting_success);
        Waits.tap(settings.findViewById(R.id.rl_host_tuisong_shengying));
        // The first round picks position 2 and confirms, so "calling_sound" is the ringtone chosen
        // before.
        pick(latestDialog().findViewById(R.id.lv_sound), 2);
        latestDialog().findViewById(R.id.tv_right).performClick();
        Waits.toast(success);
        assertEquals("calling_sound", server.pushMapping(DID, "soundname"));

        Waits.tap(settings.findViewById(R.id.rl_host_tuisong_shengying));
        // The second round confirms without picking anything.
        latestDialog().findViewById(R.id.tv_right).performClick();
        Waits.toast(success);

        assertEquals("calling_sound", server.pushMapping(DID, "soundname"));
        assertEquals("calling_sound", text(settings, R.id.tv_pushsoud));
        // "<did>_soundIndex" still holds position 2, so the dialog keeps the earlier choice when
        // nothing new is picked.
        assertEquals(2, PrefsUtil.getInt(settings, DID + "_soundIndex"));
    }

    @Test
    public void pushSwitchesScreenSetsTheDeviceAndShowsItOnReopening() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        HostPushSettingActivity push = openFrom(settings, R.id.rl_host_push_setting, HostPushSettingActivity.class);
        SwitchButton calling = push.findViewById(R.id.st_calling);
        // The switches reflect the device's reply, so this waits for the calling switch to turn
        // on.
        assertTrue(waitFor(calling::isChecked));

        Waits.tap(calling);

        // Turning the calling switch off sets element 1 of that device setting to 0 while element
        // 0 stays 1.
        assertTrue(waitFor(() -> device.setting(DID, 33281)[1] == 0));
        assertEquals(1, device.setting(DID, 33281)[0]);
        Waits.close(push);
        HostPushSettingActivity again = openFrom(settings, R.id.rl_host_push_setting, HostPushSettingActivity.class);
        // On reopening, the other switch is still on and the calling switch is off.
        assertTrue(waitFor(() -> ((SwitchButton) again.findViewById(R.id.st_vilibale)).isChecked()));
        assertFalse(((SwitchButton) again.findViewById(R.id.st_calling)).isChecked());
    }

    @Test
    public void soundScreenSetsToneSwitchAndVolumeOnTheDevice() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        HostSoundSettingActivity sound = openFrom(settings, R.id.rl_host_sound_setting, HostSoundSettingActivity.class);
        SwitchButton motion = sound.findViewById(R.id.st_vilibale);
        // Waits for the device's reply to turn the switch on before tapping it.
        assertTrue(waitFor(motion::isChecked));

        Waits.tap(motion);
        // Turning this switch off sets element 0 of the device setting to 0.
        assertTrue(waitFor(() -> device.setting(DID, 33285)[0] == 0));
        Waits.tap(sound.findViewById(R.id.rl_host_sound_setting));
        // Picking row 3 of the volume list stores 3 at offset 0 of the volume setting.
        pick(latestDialog().findViewById(R.id.lv_list), 3);
        assertTrue(waitFor(() -> Waits.intAt(device.setting(DID, 33049), 0) == 3));

        Waits.close(sound);
        HostSoundSettingActivity again = openFrom(settings, R.id.rl_host_sound_setting, HostSoundSettingActivity.class);
        assertTrue(waitFor(() -> ((SwitchButton) again.findViewById(R.id.st_calling)).isChecked()));
        assertFalse(((SwitchButton) again.findViewById(R.id.st_vilibale)).isChecked());
        Waits.tap(again.findViewById(R.id.rl_host_sound_setting));
        ListView volumes = latestDialog().findViewById(R.id.lv_list);
        // The volume list's items are maps; the stored volume is the one whose "isChecked" is "1".
        assertEquals("1", ((Map<?, ?>) volumes.getAdapter().getItem(3)).get("isChecked"));
    }

    @Test
    public void wifiScreenListsTheNetworksInRangeAndTellsTheDeviceWhichToJoin() throws Exception {
        device.wifiInRange(DID, "HomeNet");
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        WifiSettingActivity wifi = openFrom(settings, R.id.rl_host_wifi_setting, WifiSettingActivity.class);
        ListView list = wifi.findViewById(R.id.lv_wifi);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

        // Picking a network opens a dialog asking for its password.
        pick(list, 0);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_mesg)).setText("wifi-pass");
        dialog.findViewById(R.id.tv_right).performClick();

        assertTrue(waitFor(() -> "HomeNet/wifi-pass".equals(device.wifi(DID))));
        Waits.close(wifi);
        WifiSettingActivity again = openFrom(settings, R.id.rl_host_wifi_setting, WifiSettingActivity.class);
        ListView listAgain = again.findViewById(R.id.lv_wifi);
        assertTrue(waitFor(() -> listAgain.getAdapter().getCount() == 1));
        View row = listAgain.getAdapter().getView(0, null, listAgain);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.tv_wifi_name)).getText().toString());
        // After reopening, the joined network is marked by iv_wifi_state.
        assertEquals("joined network is marked", View.VISIBLE, row.findViewById(R.id.iv_wifi_state).getVisibility());
    }

    @Test
    public void systemInfoShowsTheDeviceAndANewerFirmwareFromTheServersVersionFile() throws Exception {
        server.setFirmware("0001", "GKW-1.0.0.2");
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        SystemInfoActivity info = openFrom(settings, R.id.rl_sys_info, SystemInfoActivity.class);

        // have_new_version shows once the server's version file is read; the device version and
        // the 8.00G and 7.00G card sizes come from the device.
        assertTrue(waitFor(() -> text(info, R.id.tv_nvr_version).equals(info.getString(R.string.have_new_version))));
        assertEquals("V1.0.0.1", text(info, R.id.tv_version));
        assertEquals("8.00G", text(info, R.id.tv_total_size));
        assertEquals("7.00G", text(info, R.id.tv_avilible_size));

        // the device finds it too when asked, and starts the upgrade
        Waits.tap(info.findViewById(R.id.tv_check_up));
        // The check dialog appears asynchronously, so this waits for a dialog whose tv_mesg holds
        // the new gateway message.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg) != null
                && info.getString(R.string.sys_info_update_new_gateway).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg)).getText().toString())));
        ProtocolMessages.release();
        Waits.confirm();
        // Confirming starts the upgrade, which shows the updating toast.
        assertTrue(waitFor(() -> info.getString(R.string.sys_info_updateing).equals(Waits.toastText())));
    }

    @Test
    public void timeZoneIsSetOnTheDeviceAndTickedOnReopening() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        TimeZoomSettingActivity zones = openFrom(settings, R.id.rl_host_time_setting, TimeZoomSettingActivity.class);
        ListView list = zones.findViewById(R.id.lv_timezone);
        // The row is looked up by its zone label, so the test does not depend on the list's order.
        int plus8 = position(list, "GMT+08:00");

        pick(list, plus8);

        // Picking GMT+08:00 stores 480 at offset 8 of that device setting.
        assertTrue(waitFor(() -> Waits.intAt(device.setting(DID, 929), 8) == 480));
        Waits.close(zones);
        TimeZoomSettingActivity again = openFrom(settings, R.id.rl_host_time_setting, TimeZoomSettingActivity.class);
        ListView listAgain = again.findViewById(R.id.lv_timezone);
        // The reopened list marks the device's zone with "select" "1" in its item map, and its row
        // shows iv_timezone.
        assertTrue(waitFor(() -> "1".equals(((Map<?, ?>) listAgain.getAdapter().getItem(plus8)).get("select"))));
        View row = listAgain.getAdapter().getView(plus8, null, listAgain);
        assertEquals("GMT+08:00", ((TextView) row.findViewById(R.id.tv_timezoom)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_timezone).getVisibility());
    }

    /**
     * Finds the first row whose "timezoom" entry equals zone, and fails the test when none does.
     */
    private static int position(ListView list, String zone) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (zone.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("timezoom"))) return i;
        }
        throw new AssertionError("no row " + zone);
    }

    @Test
    public void formattingTheTfCardEmptiesItOnTheDevice() throws Exception {
        HostSettingActivity settings = openSettings(Waits.openMainOnline());
        TFCardSettingActivity card = openFrom(settings, R.id.tv_host_geshihua, TFCardSettingActivity.class);

        // Formatting asks for a confirmation; release is called between the tap and the
        // confirmation.
        Waits.tap(card.findViewById(R.id.btn_format_tf));
        ProtocolMessages.release();
        Waits.confirm();

        // The device reports 0 MB used after formatting, and the success toast follows.
        assertTrue(waitFor(() -> device.cardUsedMb(DID) == 0));
        Waits.waitForToast();
        assertEquals(card.getString(R.string.host_setting_formateing_success), latestToast());
    }
}
