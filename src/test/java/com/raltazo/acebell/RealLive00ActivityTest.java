package com.raltazo.acebell;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.time.Duration;

import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLRenderer;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.device.DeviceClient;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live screen of a door station, opened from the door list's thumbnail, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealLive00ActivityTest {

    /**
     * The account and DID that startStandIns registers; the talk test with a type-00 device uses
     * its own account and DID instead.
     */
    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;
    private MainActivity main;
    /**
     * Kept so stopAll can end the screen's lifecycle, and so the full-screen test can push a
     * configuration change through it; ring() swaps in the controller of the call screen.
     */
    private ActivityController<RealLive00Activity> liveScreen;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        // Without RECORD_AUDIO the talk and answer tests could not send microphone bytes to the
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the phone's H.264 decoder: Robolectric's codec, with input buffers big enough for the device's frames
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    @After
    public void stopAll() {
        // Driven to destroy only when the screen is still alive, so a screen that ring() already
        // destroyed is not taken through its lifecycle a second time.
        if (liveScreen != null && !liveScreen.get().isDestroyed()) liveScreen.pause().stop().destroy();
        Waits.stop(server, device);
    }

    /** Main screen, the device's row, its door list, the door station's thumbnail: the live screen. */
    private RealLive00Activity openLive() throws Exception {
        // Each hop takes the intent the previous screen started from the shadow, so the live
        // screen receives exactly the extras the door list put in it.
        main = Waits.openMainOnline();
        Waits.tap(HostFragmentTest.row(main, 0).findViewById(R.id.rl_index_content));
        DoorListActivity doors = Waits.open(DoorListActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = doors.findViewById(R.id.rv_doorlist);
        Waits.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_video_thumb));
        Intent live = shadowOf(doors).getNextStartedActivity();
        assertEquals(RealLive00Activity.class.getName(), live.getComponent().getClassName());
        // setup() runs create, start, resume and makes the screen visible before the test touches
        // its views.
        liveScreen = Robolectric.buildActivity(RealLive00Activity.class, live).setup();
        return liveScreen.get();
    }

    /** What the phone's GL thread does, which Robolectric has not: draws the view's next frame. */
    private static void drawFrame(OpenGLCameraView view) {
        // Passes null for the GL arguments and a 176×144 surface, then draws once, which is the
        // work a real GL thread would do.
        OpenGLRenderer renderer = (OpenGLRenderer) view.m_OpenGLRender;
        renderer.onSurfaceChanged(null, 176, 144);
        renderer.onDrawFrame(null);
    }

    /** Waits for the live screen's loading dialog to go and the video to come. */
    private RealLive00Activity openLiveWithVideo() throws Exception {
        RealLive00Activity live = openLive();
        View video = live.findViewById(R.id.glCameraView);
        // Ready means the device streams, the client reports a 176-pixel-wide picture, and the
        // view keeps that aspect with integer division: a 1080-wide view must be 1080*144/176 =
        // 883 high.
        assertTrue(Waits.waitFor(() -> device.streaming(DID) && DeviceClient.getInstance().getCameraInfo(DID).videoWidth == 176
                && video.getLayoutParams().height == video.getLayoutParams().width * 144 / 176));
        return live;
    }

    @Test
    public void theLiveScreenShowsTheDoorStationsFramesWithSoundAndLeavingStopsThem() throws Exception {
        RealLive00Activity live = openLive();
        View video = live.findViewById(R.id.glCameraView);
        assertTrue("the device streams after the start", Waits.waitFor(() -> device.streaming(DID)));
        assertTrue("the frames' size reaches the view", Waits.waitFor(() -> DeviceClient.getInstance().getCameraInfo(DID).videoWidth == 176
                && video.getLayoutParams().height == video.getLayoutParams().width * 144 / 176));

        Waits.tap(live.findViewById(R.id.iv_back));

        // Finishing is checked at once, but the device stopping its stream is asynchronous and is
        // polled.
        assertTrue(live.isFinishing());
        assertTrue("leaving stops video and sound", Waits.waitFor(() -> !device.streaming(DID)));
    }

    @Test
    public void hdAsksTheDeviceForTheBiggerPictureAndKeepsTheChoice() throws Exception {
        RealLive00Activity live = openLiveWithVideo();

        Waits.tap(live.findViewById(R.id.tv_quality));
        assertEquals(View.VISIBLE, live.findViewById(R.id.ll_quality).getVisibility());
        Waits.tap(live.findViewById(R.id.tv_quality_hd));
        // Moves the main looper 500 ms forward so delayed work from the quality choice runs before
        // the new width is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // HD is confirmed three ways: the device sends 352-wide frames, the per-DID quality pref
        // becomes 1, and the button shows the HD label.
        assertTrue(Waits.waitFor(() -> DeviceClient.getInstance().getCameraInfo(DID).videoWidth == 352));
        assertEquals(1, AppUtils.getIntPref(live, DID + "_quality"));
        assertEquals(live.getString(R.string.live_quality_hd), ((android.widget.TextView) live.findViewById(R.id.tv_quality)).getText().toString());
    }

    @Test
    public void refreshAsksForTheDoorStationsAgain() throws Exception {
        RealLive00Activity live = openLiveWithVideo();

        Waits.tap(live.findViewById(R.id.ibtn_refresh_network));

        // Taken right after the tap, while the refresh's loading dialog is still the latest; the
        // device's door-station list must close it and leave one camera.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue("the device's door-station list ends the wait", Waits.waitFor(() -> !loading.isShowing()));
        assertEquals(1, HostFragment.hostDevices.get(0).getstCamList().size());
    }

    @Test
    public void talkSendsTheMicrophoneToTheDoorStationUntilStopped() throws Exception {
        RealLive00Activity live = openLiveWithVideo();

        Waits.tap(live.findViewById(R.id.iv_speak));
        // Talk counts as working once the device has received at least 640 bytes from the
        // microphone.
        assertTrue("the recorded audio reaches the device", Waits.waitFor(() -> device.talkBytes(DID) >= 640));
        ProtocolMessages.release();
        Waits.tap(live.findViewById(R.id.iv_speak));

        assertTrue(Waits.waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null));
        assertEquals(live.getString(R.string.live_speak_stop), Waits.latestToast());
        // The byte count is sampled after the stop toast, and an unchanged count after settling
        // proves sending ended.
        long heard = device.talkBytes(DID);
        Waits.settle();
        assertEquals("talk stops", heard, device.talkBytes(DID));
    }

    @Test
    public void onlyADeviceOfType03Talks() throws Exception {
        // an account with a device of type 00 (the phone keeps a device's type as first seen: a DID of its own)
        String door = "SDMC-000005-TYPEZ";
        // A second account whose device is added with type "00"; the DID differs so the phone has
        // no earlier type stored for it.
        Waits.loggedIn(server, "zoe@example.com");
        server.addDevice("zoe@example.com", door, "888888", "Front gate", "00");
        RealLive00Activity live = openLive();
        assertTrue(Waits.waitFor(() -> device.streaming(door)));

        Waits.tap(live.findViewById(R.id.iv_speak));
        Waits.settle();

        assertEquals(0, device.talkBytes(door));
        // The talk button's tag stays "0", and the device received no bytes.
        assertEquals("0", String.valueOf(live.findViewById(R.id.iv_speak).getTag()));
    }

    /**
     * Fills the four one-digit fields from the code and leaves the rest empty, so "" leaves all
     * four blank and "1234" fills one digit each; the dialog is dismissed so the next call's
     * getLatestDialog finds a new one, and the result is the toast the app showed.
     */
    private String unlockWith(RealLive00Activity live, String code) throws Exception {
        ProtocolMessages.release();
        Waits.tap(live.findViewById(R.id.iv_unlock));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.et_input_pwd1, R.id.et_input_pwd2, R.id.et_input_pwd3, R.id.et_input_pwd4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        dialog.findViewById(R.id.btn_ok).performClick();
        Waits.waitForToast();
        Waits.settle();
        dialog.dismiss();
        return Waits.latestToast();
    }

    @Test
    public void theDoorOpensOnlyForItsCode() throws Exception {
        RealLive00Activity live = openLiveWithVideo();
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_unlock).getVisibility());

        // A wrong four-digit code, an empty code and the right code must give three different
        // toasts, in that order.
        assertEquals(live.getString(R.string.unlock_failed), unlockWith(live, "9999"));
        assertEquals(live.getString(R.string.live_unlock_error), unlockWith(live, ""));
        assertEquals(live.getString(R.string.unlock_success), unlockWith(live, "1234"));
    }

    @Test
    public void aSnapshotIsSavedWhereThePhotoAlbumReadsIt() throws Exception {
        RealLive00Activity live = openLiveWithVideo();
        ProtocolMessages.release();

        Waits.tap(live.findViewById(R.id.iv_snapshot));
        // The snapshot is taken from a drawn frame, so one frame is drawn by hand after the tap; a
        // png must then exist in the DID's image folder.
        drawFrame(live.findViewById(R.id.glCameraView));

        assertTrue(Waits.waitFor(() -> live.getString(R.string.live_snapshoot_yes).equals(Waits.toastText())));
        File[] pictures = new File(AppUtils.getImageDirPath(live, DID)).listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
    }

    @Test
    public void leavingKeepsTheLastFrameAsTheListThumbnail() throws Exception {
        RealLive00Activity live = openLiveWithVideo();
        OpenGLCameraView view = live.findViewById(R.id.glCameraView);
        // One frame is drawn before leaving and one after the back tap, so a frame is drawn
        // whichever side of leaving the app captures the thumbnail on.
        drawFrame(view);

        Waits.tap(live.findViewById(R.id.iv_back));
        drawFrame(view);

        // the list's thumbnail is the picture the pref names (HostListAdapter2 reads it on SnapshotEvent)
        assertTrue(Waits.waitFor(() -> AppUtils.getStringPref(live, DID + "snapshot").endsWith("snapshot.png")));
        // The pref holds the path of the saved thumbnail, and that file must not be empty.
        assertTrue(new File(AppUtils.getStringPref(live, DID + "snapshot")).length() > 0);
    }

    @Test
    public void aRecordingIsSavedWhereTheVideoAlbumReadsIt() throws Exception {
        RealLive00Activity live = openLiveWithVideo();
        View record = live.findViewById(R.id.iv_recode);

        Waits.tap(record);
        // A tag of "1" marks recording in progress; a one-second sleep lets frames reach the muxer
        // before the second tap stops it.
        assertTrue("recording started", Waits.waitFor(() -> "1".equals(String.valueOf(record.getTag()))));
        assertEquals(View.VISIBLE, live.findViewById(R.id.ll_recode_time).getVisibility());
        Thread.sleep(1000);
        ProtocolMessages.release();
        Waits.tap(record);

        assertEquals(live.getString(R.string.save_success), Waits.latestToast());
        File[] videos = new File(AppUtils.ensureVideoDir(live, DID)).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        byte[] head = java.nio.file.Files.readAllBytes(videos[0].toPath());
        // the muxer got the pictures; their parameter sets went into the track's format
        assertTrue(head.length > 0);
        // The check reads only the fifth byte of the file.
        assertEquals(0x65, head[4] & 0xff);
    }

    @Test
    public void fullScreenTurnsTheScreenAndHidesTheControls() throws Exception {
        RealLive00Activity live = openLiveWithVideo();

        Waits.tap(live.findViewById(R.id.iv_live_fs));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        // Robolectric does not rotate by itself, so a landscape copy of the current configuration
        // is pushed through the controller after the orientation request.
        Configuration landscape = new Configuration(live.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        liveScreen.configurationChange(landscape);

        assertEquals(View.GONE, live.findViewById(R.id.ll_menu).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.rl_title).getVisibility());
        // The rotation is handled in place, with menu and title hidden, and the screen does not
        // finish.
        assertFalse(live.isFinishing());
    }

    /** A ring from the device while the door list holds the client's callback: the main screen opens the call screen. */
    private RealLive00Activity ring() throws Exception {
        // The first live screen is only there to attach the client's callback; it is destroyed and
        // the stream must stop before the device rings.
        openLive();
        liveScreen.pause().stop().destroy();
        liveScreen = null;
        assertTrue(Waits.waitFor(() -> !device.streaming(DID)));

        device.ring(DID);

        // The call is started by the main screen, not by the test, and carries pushflag, the DID
        // and the door station's name as sent by the device.
        Intent call = Waits.waitForNext(main);
        assertEquals(RealLive00Activity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("pushflag", false));
        assertEquals(DID, call.getStringExtra("did"));
        assertEquals("Door station 1", call.getStringExtra("devName"));
        // The call screen's controller replaces the old one, so stopAll tears down the call
        // screen.
        liveScreen = Robolectric.buildActivity(RealLive00Activity.class, call).setup();
        RealLive00Activity screen = liveScreen.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_calling).getVisibility());
        assertTrue(screen.findViewById(R.id.tv_answer).isEnabled());
        assertEquals(screen.getString(R.string.live_calling_notice), ((android.widget.TextView) screen.findViewById(R.id.tv_calling_status)).getText().toString());
        View video = screen.findViewById(R.id.glCameraView);
        assertTrue("the caller is shown", Waits.waitFor(() -> device.streaming(DID)
                && video.getLayoutParams().height == video.getLayoutParams().width * 144 / 176));
        return screen;
    }

    @Test
    public void answeringARingTalksUntilTheDoorbellHangsUp() throws Exception {
        RealLive00Activity call = ring();

        Waits.tap(call.findViewById(R.id.tv_answer));

        // Answering must show hang-up, hide answer, keep the menu visible and start sending
        // microphone bytes.
        assertTrue(Waits.waitFor(() -> call.findViewById(R.id.tv_hangup).getVisibility() == View.VISIBLE && device.talkBytes(DID) > 0));
        assertEquals(View.GONE, call.findViewById(R.id.tv_answer).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_menu).getVisibility());

        // A hang-up from the device shows a dialog, and its OK closes the call screen.
        device.hangUp(DID);
        assertTrue(Waits.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals(call.getString(R.string.doorbell_has_down), ((android.widget.TextView) ended.findViewById(R.id.tv_mesg)).getText().toString());
        ended.findViewById(R.id.tv_ok).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void rejectingARingTellsTheDoorStationAndCloses() throws Exception {
        RealLive00Activity call = ring();

        Waits.tap(call.findViewById(R.id.tv_reject));

        // Rejecting must reach the device exactly once, finish the screen and stop the stream.
        assertTrue(Waits.waitFor(() -> device.rejectedCalls(DID) == 1));
        assertTrue(call.isFinishing());
        assertTrue(Waits.waitFor(() -> !device.streaming(DID)));
    }

    @Test
    public void hangingUpAnAnsweredCallCloses() throws Exception {
        RealLive00Activity call = ring();
        Waits.tap(call.findViewById(R.id.tv_answer));
        assertTrue(Waits.waitFor(() -> call.findViewById(R.id.tv_hangup).getVisibility() == View.VISIBLE));

        Waits.tap(call.findViewById(R.id.tv_hangup));

        assertTrue(call.isFinishing());
        assertTrue(Waits.waitFor(() -> !device.streaming(DID)));
        // Hanging up after answering is not counted as a rejection.
        assertEquals(0, device.rejectedCalls(DID));
    }
}
