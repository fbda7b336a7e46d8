package com.raltazo.acebell;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.recode.HostFragment;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm host's sensors: the list, adding, settings (name, links) and a socket's timed schedules, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /**
     * Logged in before the host is added, because the server adds the host under this account.
     */
    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    /**
     * Made anew in each setup, so no sensor, schedule or link carries over from one test to the
     * next.
     */
    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Alarm host");
        device.addSensor(DID, "D1", "Front door", 5);
        device.addSensor(DID, "S1", "Lamp", 13);
        device.addSensor(DID, "A1", "Siren", 14);
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The main screen brings the host online; the sensor list is then started with the host's DID, as it reads it. */
    private static SensorListActivity openList(int sensors) throws Exception {
        Waits.openMainOnline();
        return sensorList(sensors);
    }

    /**
     * Used on its own after openList to read the host's sensors again, for example once a switch
     * has changed on the host.
     */
    private static SensorListActivity sensorList(int sensors) throws Exception {
        SensorListActivity list = Waits.open(SensorListActivity.class, new Intent().putExtra("_did", DID));
        ListView rows = list.findViewById(R.id.ls_sensor);
        // Both counts are checked because row() searches only laid-out children; an adapter that
        // is filled but not yet laid out would make row() fail.
        assertTrue("the list shows " + sensors + " sensors", Waits.waitFor(() -> rows.getAdapter().getCount() == sensors && rows.getChildCount() == sensors));
        return list;
    }

    private static View row(SensorListActivity list, String name) {
        ListView rows = list.findViewById(R.id.ls_sensor);
        // Only rows currently laid out are searched, so a row for a sensor that is not drawn
        // throws AssertionError rather than returning null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_sensor_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a sensor's row: its settings screen, opened. */
    private static SensorSettingActivity openSettings(SensorListActivity list, String name) throws Exception {
        row(list, name).findViewById(R.id.rl_parent).performClick();
        // Robolectric records the intent but does not start the screen, so it is taken here (which
        // removes it from the queue) and the activity is built from it.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SensorSettingActivity.class.getName(), next.getComponent().getClassName());
        return Waits.open(SensorSettingActivity.class, next);
    }

    @Test
    public void theListShowsEachSensorWithItsTypeAndSwitchWhichTurnsItOffOnTheHost() throws Exception {
        // A fourth sensor, so this test waits for four rows instead of three.
        device.addSensor(DID, "M1", "Hall", 7);
        SensorListActivity list = openList(4);
        View door = row(list, "Front door");
        assertEquals("D1", ((TextView) door.findViewById(R.id.tv_sensor_id)).getText().toString());
        assertTrue(((CompoundButton) door.findViewById(R.id.stb_statue)).isChecked());
        assertEquals("M1", ((TextView) row(list, "Hall").findViewById(R.id.tv_sensor_id)).getText().toString());

        ProtocolMessages.release();
        ((CompoundButton) door.findViewById(R.id.stb_statue)).performClick();
        // The click must reach the host: its switch value for D1 drops to 0.
        assertTrue(Waits.waitFor(() -> device.sensor(DID, "D1").sw == 0));
        Waits.toast("Front door " + list.getString(R.string.sensor_list_unavilible));
        // The list is opened again so the unchecked switch comes from the host's answer, not from
        // the click itself.
        list = sensorList(4);
        assertFalse(((CompoundButton) row(list, "Front door").findViewById(R.id.stb_statue)).isChecked());

        // the title picks one type: sockets only
        list.findViewById(R.id.tv_title).performClick();
        // The type menu is a popup window, so it is found through the application's latest popup
        // rather than through the activity.
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popwin_list);
        // Position 1 is the socket filter, as the title text asserted below shows; only one of the
        // four sensors remains.
        types.performItemClick(null, 1, 1);
        ListView rows = list.findViewById(R.id.ls_sensor);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(list.getString(R.string.sensor_type_socket), ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        // the rows shown again switch no sensor on the host
        Waits.settle();
        for (DeviceStandIn.Sensor sensor : device.sensors(DID)) assertEquals(sensor.idText(), sensor.idText().equals("D1") ? 0 : 1, sensor.sw);
    }

    @Test
    public void addingASensorPairsItWithTheHost() throws Exception {
        SensorListActivity list = openList(3);
        // The list's add menu item opens the add-sensor screen, not a host screen, as the class
        // check shows.
        shadowOf(list).clickMenuItem(R.id.action_add_host);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddSensorActivity.class.getName(), next.getComponent().getClassName());
        AddSensorActivity add = Waits.open(AddSensorActivity.class, next);

        add.findViewById(R.id.tv_sensor_type).performClick();
        PopupWindow kinds = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) kinds.getContentView().findViewById(R.id.lv_popwin_list)).performItemClick(null, 2, 2);
        assertEquals(add.getString(R.string.sensor_type_motion), ((TextView) add.findViewById(R.id.tv_sensor_type)).getText().toString());
        Waits.type(add, R.id.et_sensor_id, "M7");
        Waits.type(add, R.id.et_sensor_name, "Garage");
        shadowOf(add).clickMenuItem(R.id.action_ok);

        // The sensor exists on the host only once the pairing message has arrived, so its presence
        // is polled before its fields are read.
        assertTrue(Waits.waitFor(() -> device.sensor(DID, "M7") != null));
        assertEquals("Garage", device.sensor(DID, "M7").nameText());
        assertEquals(7, device.sensor(DID, "M7").type);
        // the success message shows, then the screen closes
        Waits.settle();
        // The screen closes only after a delay following the success message, so the main looper
        // is advanced one second before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(add.isFinishing());
    }

    @Test
    public void renamingASocketKeepsTheNewNameOnTheHost() throws Exception {
        SensorSettingActivity settings = openSettings(openList(3), "Lamp");
        assertEquals("Lamp", ((EditText) settings.findViewById(R.id.et_sensor_name)).getText().toString());

        Waits.type(settings, R.id.et_sensor_name, "Desk lamp");
        Waits.settle(); // the socket's timer list (asked for on opening) is in before the rename's answer is looked for
        ProtocolMessages.release();
        // Clearing the toasts makes latestToast report the rename's answer rather than a message
        // from opening the screen.
        ShadowToast.reset();
        shadowOf(settings).clickMenuItem(R.id.action_ok);

        assertTrue(Waits.waitFor(() -> "Desk lamp".equals(device.sensor(DID, "S1").nameText())));
        Waits.waitForToast();
        assertEquals(settings.getString(R.string.host_setting_success), Waits.latestToast());
    }

    @Test
    public void renamingASirenKeepsTheNewNameOnTheHost() throws Exception {
        SensorSettingActivity settings = openSettings(openList(3), "Siren");
        assertEquals("Siren", ((EditText) settings.findViewById(R.id.et_sensor_name)).getText().toString());

        Waits.type(settings, R.id.et_sensor_name, "Hall siren");
        // Unlike the socket, no timer list is awaited before the rename here.
        ProtocolMessages.release();
        ShadowToast.reset();
        shadowOf(settings).clickMenuItem(R.id.action_ok);

        assertTrue(Waits.waitFor(() -> "Hall siren".equals(device.sensor(DID, "A1").nameText())));
        Waits.waitForToast();
        assertEquals(settings.getString(R.string.host_setting_success), Waits.latestToast());
    }

    @Test
    public void deletingSensorsRemovesThemFromTheHostUntilTheListIsEmpty() throws Exception {
        SensorListActivity list = openList(3);
        ListView rows = list.findViewById(R.id.ls_sensor);
        for (String name : new String[]{"Siren", "Lamp", "Front door"}) {
            // Computed before the tap, so the wait below expects exactly one fewer row: 3 gives 2,
            // then 1, then 0.
            int left = rows.getAdapter().getCount() - 1;
            row(list, name).findViewById(R.id.ibtn_delete).performClick();
            ProtocolMessages.release();
            Waits.confirm();
            // The host's count, the adapter and the laid-out rows must all agree before the next
            // row is looked up by name.
            assertTrue(Waits.waitFor(() -> device.sensors(DID).size() == left && rows.getAdapter().getCount() == left && rows.getChildCount() == left));
        }
        assertEquals(list.getString(R.string.host_delete_success), Waits.latestToast());

        // the next refresh finds none
        ProtocolMessages.release();
        // Called directly because no row is left to act on; with zero sensors the list shows the
        // no-sensor toast.
        list.requestSensorList();
        String none = list.getString(R.string.sensor_list_no_sebsor);
        assertTrue(Waits.waitFor(() -> none.equals(Waits.toastText())));
    }

    /**
     * The host's first camera (channel 0), added on the add-camera screen from the host's LAN search; the host then tells
     * the app its cameras.
     */
    private void addFirstCamera(SensorListActivity list) throws InterruptedException {
        device.putLanCamera(DID, "CAM-000777", "192.168.1.20", 554, "cam123");
        AddHostCameraActivity add = Waits.open(AddHostCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHostCameraActivity.class).putExtra("_did", DID));
        ListView found = add.findViewById(R.id.ls_add_host);
        // The search is asynchronous; exactly one result is expected.
        assertTrue(Waits.waitFor(() -> found.getAdapter().getCount() == 1));
        // The row view is made from the adapter and clicked, which selects that found camera.
        found.getAdapter().getView(0, null, found).performClick();
        Waits.type(add, R.id.et_add_pwd, "cam123");
        Waits.type(add, R.id.et_dev_name, "Porch");
        shadowOf(add).clickMenuItem(R.id.action_ok);
        // Done only when the host, as held by HostFragment for this DID, lists one camera; the
        // link test relies on that camera being there.
        assertTrue(Waits.waitFor(() -> HostFragment.findHost(list, DID).getCamList().size() == 1));
    }

    @Test
    public void aDoorSensorIsLinkedToACameraASocketAndASiren() throws Exception {
        SensorListActivity list = openList(3);
        addFirstCamera(list);
        SensorSettingActivity settings = openSettings(list, "Front door");

        // One list is reused for each link: it first offers cameras, then sockets after
        // rl_link_chatou is tapped, then alarms after rl_link_alarm.
        ListView choices = settings.findViewById(R.id.ls_link_cam);
        // Position 1 is picked in each of the three lists; the host then records camera 1, socket
        // S1 and alarm A1.
        choices.performItemClick(null, 1, 1);
        settings.findViewById(R.id.rl_link_chatou).performClick();
        choices.performItemClick(null, 1, 1);
        settings.findViewById(R.id.rl_link_alarm).performClick();
        choices.performItemClick(null, 1, 1);
        shadowOf(settings).clickMenuItem(R.id.action_ok);

        DeviceStandIn.Sensor door = device.sensor(DID, "D1");
        // The links arrive together with the save, so only the camera value is polled before the
        // socket and alarm are read.
        assertTrue(Waits.waitFor(() -> door.linkCamera == 1));
        // The host keeps linked sensor IDs as terminated UTF-8 bytes, so they are decoded before
        // comparison.
        assertEquals("S1", ProtocolMessages.decodeUtf8Terminated(door.linkSocket));
        assertEquals("A1", ProtocolMessages.decodeUtf8Terminated(door.linkAlarm));
    }

    @Test
    public void theCameraPickedAfterTheSettingsScreenIsStoppedAndStartedAgainIsTheOneLinked() throws Exception {
        SensorListActivity list = openList(3);
        addFirstCamera(list);
        row(list, "Front door").findViewById(R.id.rl_parent).performClick();
        // Built through a controller, not Waits.open, so the test can drive the screen's lifecycle
        // by hand.
        ActivityController<SensorSettingActivity> screen = Robolectric.buildActivity(SensorSettingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // the user switches to another app and back: the screen is stopped and started again, its view kept
        screen.pause().stop().restart().start().resume();

        ((ListView) screen.get().findViewById(R.id.ls_link_cam)).performItemClick(null, 1, 1);
        shadowOf(screen.get()).clickMenuItem(R.id.action_ok);
        assertTrue(Waits.waitFor(() -> device.sensor(DID, "D1").linkCamera == 1));
        // The controller-built screen is torn down here, since nothing else in the test closes it.
        screen.pause().stop().destroy();
    }

    @Test
    public void theSettingsScreenMadeAnewAfterTheDeviceIsTurnedShowsTheSameSensor() throws Exception {
        SensorListActivity list = openList(3);
        row(list, "Front door").findViewById(R.id.rl_parent).performClick();
        ActivityController<SensorSettingActivity> screen = Robolectric.buildActivity(SensorSettingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // the phone is turned: the system makes the screen anew from what it saved
        screen.recreate();
        // Work posted while the screen was made anew runs before the name field is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Front door", ((EditText) screen.get().findViewById(R.id.et_sensor_name)).getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aGasSensorsSettingsOpen() throws Exception {
        // A sensor of type 0 is added so its settings screen is opened alongside the usual three,
        // making four rows.
        device.addSensor(DID, "G1", "Kitchen", 0);
        SensorSettingActivity settings = openSettings(openList(4), "Kitchen");

        assertEquals("Kitchen", ((EditText) settings.findViewById(R.id.et_sensor_name)).getText().toString());
    }

    /** The socket's settings, its add-schedule button tapped: the schedule screen. */
    private static AddDingShiActivity openNewSchedule(SensorListActivity list) throws Exception {
        SensorSettingActivity settings = openSettings(list, "Lamp");
        // The add-schedule button on the socket's settings starts the schedule screen; the intent
        // is taken from that settings screen's shadow.
        settings.findViewById(R.id.ibtn_add_dingshi).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddDingShiActivity.class.getName(), next.getComponent().getClassName());
        return Waits.open(AddDingShiActivity.class, next);
    }

    @Test
    public void aRepeatingScheduleIsSetWithItsDaysAndDeletedFromTheSocketsList() throws Exception {
        SensorListActivity list = openList(3);
        AddDingShiActivity schedule = openNewSchedule(list);
        TimePicker time = schedule.findViewById(R.id.tp_dingshi);
        // 8:30 is sent as seconds from midnight: 8 * 3600 + 30 * 60 = 30600.
        time.setHour(8);
        time.setMinute(30);
        schedule.findViewById(R.id.itbn_status_off).performClick();
        ListView days = schedule.findViewById(R.id.lv_week);
        // Positions 0 and 2 set days[0] and days[2]; the other five stay false.
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 2, 2);
        shadowOf(schedule).clickMenuItem(R.id.action_ok);

        List<DeviceStandIn.Schedule> kept = device.sensor(DID, "S1").schedules;
        assertTrue(Waits.waitFor(() -> kept.size() == 1));
        assertEquals(8 * 3600 + 30 * 60, kept.get(0).time);
        assertEquals(0, kept.get(0).on);
        assertTrue(kept.get(0).enabled);
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, false}, kept.get(0).days);

        // Opening the settings again shows the schedule read back from the host, formatted as
        // "08:30".
        ListView schedules = openSettings(list, "Lamp").findViewById(R.id.lv_chatou);
        assertTrue(Waits.waitFor(() -> schedules.getChildCount() == 1));
        assertEquals("08:30", ((TextView) schedules.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        // A long press asks for confirmation; after it the host's list and the adapter must both
        // be empty.
        schedules.getChildAt(0).performLongClick();
        Waits.confirm();
        assertTrue(Waits.waitFor(() -> kept.isEmpty() && schedules.getAdapter().getCount() == 0));
    }

    @Test
    public void aScheduleWithNoDayRunsOnceAtTheNextSuchTime() throws Exception {
        AddDingShiActivity schedule = openNewSchedule(openList(3));
        // Saved with no day chosen and the picker's time left as shown, so it runs once.
        shadowOf(schedule).clickMenuItem(R.id.action_ok);

        List<DeviceStandIn.Schedule> kept = device.sensor(DID, "S1").schedules;
        assertTrue(Waits.waitFor(() -> kept.size() == 1));
        // With no day, time holds absolute epoch seconds, not seconds from midnight; the minute of
        // slack covers the clock moving between save and check.
        long now = System.currentTimeMillis() / 1000;
        assertTrue("a time stamp within the next day", kept.get(0).time >= now - 60 && kept.get(0).time <= now + 24 * 3600);
        // An all-false array of seven days marks the one-time schedule.
        assertArrayEquals(new boolean[7], kept.get(0).days);
    }

    @Test
    public void aMissingNameIsAskedForAndNothingIsSent() throws Exception {
        SensorSettingActivity settings = openSettings(openList(3), "Lamp");
        // An empty name must stop the save with the name prompt before any message is sent.
        Waits.type(settings, R.id.et_sensor_name, "");
        ProtocolMessages.release();
        shadowOf(settings).clickMenuItem(R.id.action_ok);
        assertEquals(settings.getString(R.string.sensor_door_name_input), Waits.latestToast());

        AddSensorActivity add = Waits.open(AddSensorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddSensorActivity.class).putExtra("_did", DID));
        // Only the ID is typed, so the add screen refuses for the same missing name.
        Waits.type(add, R.id.et_sensor_id, "D9");
        ProtocolMessages.release();
        shadowOf(add).clickMenuItem(R.id.action_ok);
        assertEquals(add.getString(R.string.sensor_door_name_input), Waits.latestToast());
        // Waiting first lets any message that was sent arrive, so the unchanged name and the
        // absent D9 show that nothing reached the host.
        Waits.settle();
        assertEquals("Lamp", device.sensor(DID, "S1").nameText());
        assertNull(device.sensor(DID, "D9"));
    }
}
