package com.raltazo.acebell;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorListActivityTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** Opens the main screen, waits for the device to be online with its door stations, taps its row: the door list. */
    private DoorListActivity openDoorList(int doors) throws Exception {
        // The door count is set before the main screen opens, so the listed device already carries
        // that many door stations when its row is tapped.
        device.setDoors(DID, doors);
        MainActivity activity = Waits.openMainOnline();
        // Confirms that the main screen's device model holds the requested door count, so a wrong
        // count fails here rather than in the door list.
        assertEquals(doors, HostFragment.hostDevices.get(0).getstCamList().size());

        HostFragmentTest.row(activity, 0).findViewById(R.id.rl_index_content).performClick();
        // Robolectric's getNextStartedActivity returns and removes the next recorded intent, so
        // each call sees only the activity started since the previous one.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull("tapping the online device opens its door list", open);
        assertEquals(DoorListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DID, open.getStringExtra("_did"));
        // Starting the list from the captured intent makes it read the extras the tap actually put
        // there, not ones built by the test.
        return Waits.open(DoorListActivity.class, open);
    }

    private static View doorRow(DoorListActivity doorList, int position) {
        RecyclerView list = doorList.findViewById(R.id.rv_doorlist);
        // Returns null when that adapter position has not been laid out yet, which the assertion
        // turns into a clear failure.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("door station row " + position + " is shown", holder);
        return holder.itemView;
    }

    @Test
    public void tappingAnOnlineDeviceListsItsDoorStationsWithLiveSettingsAndPlayback() throws Exception {
        DoorListActivity doorList = openDoorList(2);
        assertEquals("Front gate", ((TextView) doorList.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView list = doorList.findViewById(R.id.rv_doorlist);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = doorRow(doorList, 1);
        // Checks that the row is laid out and visible, not just that a holder was bound.
        assertTrue(second.isShown() && second.getHeight() > 0);
        assertEquals("Door station 2", ((TextView) second.findViewById(R.id.tv_dev_name)).getText().toString());
        assertEquals(doorList.getString(R.string.connstus_connected), ((TextView) second.findViewById(R.id.tv_dev_state)).getText().toString());

        Waits.tap(second.findViewById(R.id.iv_video_thumb));
        Intent live = shadowOf(doorList).getNextStartedActivity();
        assertEquals(RealLive00Activity.class.getName(), live.getComponent().getClassName());
        assertEquals(DID, live.getStringExtra("_did"));
        // The channel is the zero-based row position: the second row, labelled "Door station 2",
        // opens channel 1.
        assertEquals(1, live.getIntExtra("_chn", -1));
        assertEquals("Door station 2", live.getStringExtra("hostName"));

        Waits.tap(second.findViewById(R.id.ll_setting));
        Intent settings = shadowOf(doorList).getNextStartedActivity();
        assertEquals(BellSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("dev_index", -1));

        // a door station of type below 100 keeps its recordings as events
        Waits.tap(second.findViewById(R.id.ll_playback));
        Intent playback = shadowOf(doorList).getNextStartedActivity();
        assertEquals(EventList00Activity.class.getName(), playback.getComponent().getClassName());
        assertEquals(DID, playback.getStringExtra("_did"));
        assertEquals(1, playback.getIntExtra("cam_index", -1));
    }

    @Test
    public void aDoorStationAddedWhileTheListIsOpenShowsUp() throws Exception {
        DoorListActivity doorList = openDoorList(1);
        RecyclerView list = doorList.findViewById(R.id.rv_doorlist);

        // The change is made on the device while the list is open, so the new row can only come
        // from an update the open screen receives.
        device.setDoors(DID, 2);
        // Waits for both the item count and a laid-out holder, because the adapter can report two
        // items before row 1 is bound.
        Waits.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);

        assertEquals("Door station 2", ((TextView) doorRow(doorList, 1).findViewById(R.id.tv_dev_name)).getText().toString());
    }

    @Test
    public void playbackOfADoorStationOfType100OrMoreOpensTheTimeline() throws Exception {
        // The door type is set before the list opens, so the row is built with type 100;
        // openDoorList itself changes only the door count.
        device.command("doortype " + DID + " 100");
        DoorListActivity doorList = openDoorList(1);

        Waits.tap(doorRow(doorList, 0).findViewById(R.id.ll_playback));

        Intent playback = shadowOf(doorList).getNextStartedActivity();
        assertEquals(TimeLinePlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(0, playback.getIntExtra("dev_index", -1));
    }

    @Test
    public void aDoorStationTheDeviceReportsOfflineIsNotOpenedLive() throws Exception {
        DoorListActivity doorList = openDoorList(1);
        device.command("offline " + DID + " 1");
        String offline = doorList.getString(R.string.connstus_disconnect);
        RecyclerView list = doorList.findViewById(R.id.rv_doorlist);
        // The state text has to change to the disconnected string before the tap, otherwise the
        // tap would still see the row as connected.
        assertTrue(Waits.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && offline.equals(((TextView) doorRow(doorList, 0).findViewById(R.id.tv_dev_state)).getText().toString())));
        ProtocolMessages.release();

        Waits.tap(doorRow(doorList, 0).findViewById(R.id.iv_video_thumb));

        assertEquals(doorList.getString(R.string.connstus_disconnect), Waits.latestToast());
        // A null here means the tap started no activity and only showed the disconnected toast.
        assertEquals(null, shadowOf(doorList).getNextStartedActivity());
    }

    @Test
    public void aDoorListForADeviceNotInTheListClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorListActivity.class).putExtra("_did", "SDMC-999999-ZZZZZ");
        // Only create() is run: an unknown device id must already finish the activity inside
        // onCreate.
        assertTrue(Robolectric.buildActivity(DoorListActivity.class, intent).create().get().isFinishing());
    }
}
