/*
 * Robolectric tests for DoorbellActivity and MultiViewActivity, run against a BackendServer that
 * lists the account's devices and a DeviceStandIn that streams video and receives talk audio.
 * startStandIns logs in, registers one device, grants RECORD_AUDIO and installs an AVC decoder
 * shadow that copies input to output, so frames pass through the codec path without hardware. Each
 * test registers any further devices and then calls openMain, which waits until
 * HostFragment.hostDevices holds every registered device with online 2 or 3. Only then does it
 * open the screen under test, with "_did" or an empty intent.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltazo.acebell.bean.HostDevBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.device.DeviceClient;
import app.recode.HostFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older live screens, which nothing in the app opens: started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class OlderLiveScreensTest {

    /**
     * DID and DID3 use the same password. DID2 is later registered with another one and is the
     * camera that fails to log in.
     */
    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";
    static final String DID2 = "SDMC-000002-FGHJK";
    /** The B1 devices are these two (the phone keeps a device's type as first seen: DIDs of their own). */
    static final String DID3 = "SDMC-000003-LMNPQ";

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        // Granted up front because the doorbell test starts talk, which records audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both buffer sizes are 1 << 20 bytes, which is 1 MiB. The lambda copies each input buffer
        // to the output unchanged, so encoded frames come out of the decoder as they went in.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The main screen, until every device of the account has answered its login. */
    private static void openMain(int devices) throws Exception {
        // Comparing the size first makes sure every device added so far is listed. Only then must
        // each one show online 2 or 3, the states this wait treats as having answered the login.
        Waits.openMain();
        assertTrue(Waits.waitFor(() -> HostFragment.hostDevices.size() == devices
                && HostFragment.hostDevices.stream().allMatch(h -> h.online == 2 || h.online == 3)));
    }

    @Test
    public void theSingleDoorbellScreenShowsTheDoorbellTalksAndHangsUp() throws Exception {
        openMain(1);
        // "_did" picks the device, and the title comes from the name the server holds, "Front
        // gate".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorbellActivity.class).putExtra("_did", DID);
        DoorbellActivity doorbell = Waits.open(DoorbellActivity.class, intent);
        View video = doorbell.findViewById(R.id.glCameraView);

        // The view's height is set from the 176 by 144 frames the device sends. For example, a
        // width of 1080 gives 1080 * 144 / 176 = 883 in integer arithmetic.
        assertTrue("the doorbell streams and its frames size the view", Waits.waitFor(() -> device.streaming(DID)
                && video.getLayoutParams().height == video.getLayoutParams().width * 144 / 176));
        assertEquals("Front gate", ((TextView) doorbell.findViewById(R.id.tv_title)).getText().toString());

        // tv_no_voice starts talk. talkBytes above zero shows that audio reached the device.
        Waits.tap(doorbell.findViewById(R.id.tv_no_voice));
        assertTrue("the talk reaches the doorbell", Waits.waitFor(() -> device.talkBytes(DID) > 0));

        // Hanging up finishes the activity at once. The stream stops on the device later, hence
        // the wait.
        Waits.tap(doorbell.findViewById(R.id.tv_hand_up));
        assertTrue(doorbell.isFinishing());
        assertTrue("hanging up stops the stream", Waits.waitFor(() -> !device.streaming(DID)));
    }

    @Test
    public void theMultiViewShowsTheB1DevicesVideoAndTakesAStoppedCameraBackThroughTheChooser() throws Exception {
        // Both B1 devices are added before openMain, so it waits for three in all: DID plus these
        // two. "Garage" carries a password that does not log in.
        server.addDevice(ACCOUNT, DID3, "888888", "Front gate", "B1");
        server.addDevice(ACCOUNT, DID2, "wrong1", "Garage", "B1");
        openMain(3);
        // The order of getB1Devices decides the cells: index 0 takes iv_1 and gl_1, index 1 takes
        // iv_2 and gl_2. So the two positions are read from that order rather than assumed.
        int garage = HostFragment.getB1Devices().get(0).did.equals(DID2) ? 0 : 1;
        int gate = 1 - garage;
        MultiViewActivity multi = Waits.open(MultiViewActivity.class, new Intent());
        View[] icons = {multi.findViewById(R.id.iv_1), multi.findViewById(R.id.iv_2)};

        // A playing cell hides its icon. The garage's icon stays visible because nothing plays
        // there.
        assertEquals("the online camera plays in its cell", View.GONE, icons[gate].getVisibility());
        View cell = multi.findViewById(gate == 0 ? R.id.gl_1 : R.id.gl_2);
        // The stream must be bound to the gate's own GL view and report the 176-pixel frame width.
        assertTrue("the device streams its frames to the cell", Waits.waitFor(() -> device.streaming(DID3)
                && DeviceClient.getInstance().getCameraInfo(DID3).getGlView() == cell
                && DeviceClient.getInstance().getCameraInfo(DID3).videoWidth == 176));
        assertEquals(View.VISIBLE, icons[garage].getVisibility());
        // tv_16 belongs to the last cell; with only two B1 devices it shows R.string.none.
        assertEquals(multi.getString(R.string.none), ((TextView) multi.findViewById(R.id.tv_16)).getText().toString());

        // the camera that could not log in is stopped (long press, confirm) ...
        icons[garage].performLongClick();
        // tv_right is the dialog's confirm button. Confirming adds the camera to pausedCameras.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        assertEquals(1, multi.pausedCameras.size());

        // ... and its empty cell takes it back through the camera chooser
        Waits.tap(icons[garage]);
        // The chooser lists a single row, Garage, the camera just stopped. Selecting it and
        // confirming puts it back into the cell.
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView rows = chooser.findViewById(R.id.lv_sound);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Garage", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        rows.performItemClick(row, 0, 0);
        chooser.findViewById(R.id.tv_right).performClick();

        // Taking it back empties pausedCameras and tags the cell's icon with its did under
        // mutl_iv_tag2.
        assertEquals(0, multi.pausedCameras.size());
        assertEquals(DID2, icons[garage].getTag(R.id.mutl_iv_tag2));

        // The four-view button hides rl_5 and shows rl_4.
        Waits.tap(multi.findViewById(R.id.ibtn_four_view));
        assertEquals(View.GONE, multi.findViewById(R.id.rl_5).getVisibility());
        assertEquals(View.VISIBLE, multi.findViewById(R.id.rl_4).getVisibility());
        // Closing the screen ends the gate's stream on the device, so the test waits for streaming
        // to turn false.
        Waits.close(multi);
        assertTrue("leaving stops the video", Waits.waitFor(() -> !device.streaming(DID3)));
    }

    @Test
    public void theMultiViewWithMoreB1DevicesThanCellsShowsTheFirstSixteenAndIsPausedAndResumed() throws Exception {
        // %02d gives the dids SDMC-100001-MULTI through SDMC-100017-MULTI. Together with DID from
        // startStandIns, openMain waits for 18 devices.
        for (int i = 1; i <= 17; i++) server.addDevice(ACCOUNT, String.format("SDMC-1000%02d-MULTI", i), "888888", "Camera " + i, "B1");
        openMain(18);
        List<HostDevBean> b1 = HostFragment.getB1Devices();
        // setup() runs create, start and resume. The extra pause and resume check that the cell
        // assignment survives a pause.
        ActivityController<MultiViewActivity> screen = Robolectric.buildActivity(MultiViewActivity.class).setup();
        screen.pause().resume();

        MultiViewActivity multi = screen.get();
        // Cells follow the getB1Devices order: the first device tags iv_1, the sixteenth tags
        // iv_16, and indexOfDid returns -1 for the seventeenth, which has no cell.
        assertEquals(b1.get(0).did, multi.findViewById(R.id.iv_1).getTag(R.id.mutl_iv_tag2));
        assertEquals(b1.get(15).did, multi.findViewById(R.id.iv_16).getTag(R.id.mutl_iv_tag2));
        assertEquals("the seventeenth has no cell", -1, multi.indexOfDid(b1.get(16).did));
        // Runs the lifecycle to its end, so the screen releases its streams before stopAll.
        screen.pause().stop().destroy();
    }
}
