/*
 * Plays one recorded clip from a remote camera and lets the user pause, seek, step to neighbouring
 * clips, take snapshots and set the phone volume. Device replies and connection changes arrive
 * through onResponse and onConnectionStatus, which repackage them as Messages for messageHandler;
 * that handler updates the host's online state and drives the playback commands. Each playback
 * command is a 794 command built from camIndex, timeDay and filePathBytes plus the sub-code passed
 * by startPlayback, stopPlayback, seekTo or sendPlayControl. A timer thread posts a tick every
 * second to progressHandler, which advances the seek bar while progressTicking and playing are
 * both true. Switching clips stops the current one with switchPending set, and the stop reply
 * starts the next clip one second later.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView265Hw;
import com.raltazo.acebell.activity.BaseActivity;
import com.raltazo.acebell.adapter.VerticalSeekBar;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.ui.CountdownProgressDialog;
import app.ui.HelpDialog;
import app.recode.HostFragment;
import app.device.CameraInfo;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import playback.PlaybackEventListener;
import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as device callback, GL frame callback, click, seek-bar, playback-end, touch and gesture
 * listener at once. Every listener writes the same fields, so changes to any flag must be checked
 * against all of these entry points.
 */
public class PlayRecordActivity extends BaseActivity
        implements DeviceCallback, OpenGLCameraCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        PlaybackEventListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private VerticalSeekBar volumeSeekBar;
    private RelativeLayout qualityLayout;
    private ImageButton leftButton, rightButton;
    private TextView prePlayText, downloadText, nextPlayText;
    private TextView soundSwitchText;
    private TextView resolutionText, currentTimeText, totalTimeText;
    private TextView recordTimeText,playPauseText;
    private ImageButton centerPlayButton, helpButton;
    private TextView scaleText;
    private SeekBar playbackSeekBar;
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Timestamp of the clip being played, taken from the "time" extra or from switchRecord.
     * startPlayback and stopPlayback call toByteArray on it, so it must be set before either runs;
     * seekTo is the only caller that checks it for null.
     */
    private AVIOCTRLDEFs.STimeDay timeDay;
    /**
     * glView and glView265 render the same stream; onFrameSizeChanged makes exactly one of them
     * visible from its ish265 flag, and the snapshot buttons pick whichever is visible.
     */
    private OpenGLCameraView glView;
    private OpenGLCameraView265Hw glView265;
    /**
     * Set both by the 1290 reply and by onFrameSizeChanged; the latter compares against them so
     * the resolution label is only rewritten when the size really changes.
     */
    private int videoWidth, videoHeight;
    private RelativeLayout titleLayout, menuLayout;
    private String deviceId;
    private HostDevBean device;
    /**
     * Shared DeviceClient instance from getInstance; this activity registers itself as its
     * callback in initViews and again in onResume.
     */
    private DeviceClient playerManager = null;
    /**
     * Fed every touch on the GL views by onTouch; only onSingleTapUp does anything with the
     * gestures.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Tracked separately from the live configuration: onConfigurationChanged updates it, and
     * finishPlayback, updateScreenSize, onSingleTapUp and the snapshot code read it.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private RelativeLayout bottomMenu, timeLayout;
    private TextView topLineText, bottomPrePlayText, bottomNextPlayText, bottomPlayText;
    /**
     * Whether the landscape overlay (title, menu, previous/next buttons) is showing; onSingleTapUp
     * toggles it and picks the fade direction from it.
     */
    private boolean barsVisible = false;
    private ImageView tmpImage;
    /**
     * UI play state shown on the play/pause controls; the timer thread only ticks while it is
     * true, so a paused clip does not advance the seek bar.
     */
    private boolean playing = true;
    /**
     * Position in EventList00Activity's event list; switchRecord keeps it between 0 and the event
     * count minus one.
     */
    private int recordIndex = 0;
    private String deviceName = "";
    /**
     * Set by switchRecord; the stop reply (795 sub-type 1 or 1292) clears it and schedules
     * startPlayback for the new clip. While set, stopPlayback leaves progressTicking and
     * playEndHandled alone.
     */
    private boolean switchPending = false;
    /**
     * Replaced in switchRecord with the next clip's time bytes; the initial array is only a
     * placeholder until then.
     */
    private byte[] timeBytes = new byte[8];
    /**
     * Replaced from the "filepath" extra in onCreate and from the event list in switchRecord, and
     * passed with every playback command.
     */
    private byte[] filePathBytes = new byte[4];
    private AudioManager audioManager = null;
    /**
     * True once the current clip has ended. The play button then restarts it through startPlayback
     * instead of toggling pause, and switchRecord resets the play UI.
     */
    private boolean playbackEnded = false;
    /**
     * While this is false, the next onPlayFinished only sets it back to true and does not mark the
     * clip as ended. switchRecord clears it; stopPlayback sets it again unless a switch is pending.
     */
    private boolean playEndHandled = true;
    /**
     * Camera channel sent with every playback command; it comes from the "camindex" extra and is
     * updated in switchRecord.
     */
    private int camIndex = -1;
    /**
     * True only when initViews created the GL renderers itself, so finishPlayback releases them
     * only in that case.
     */
    private boolean ownsViews = false;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Lets onResume start playback on the first resume and only send a resume toggle on later
     * ones.
     */
    private boolean firstResume = true;
    /**
     * Whether the user wants the clip running. onPause and onResume send a toggle only when it is
     * true, so leaving the screen pauses playback and returning resumes it; after a clip ends or
     * the user pauses, no toggle is sent.
     */
    private boolean wantPlaying = true;
    /**
     * Set by finishPlayback so the onPause that follows finish() does not send a pause toggle
     * after the stop command.
     */
    private boolean leaving = false;
    /**
     * Runs on the main thread and handles both device replies and connection statuses, because
     * onResponse and onConnectionStatus post into it with different meanings of what.
     */
    private Handler messageHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // Null for connection-status messages, so only the reply cases read it.
            byte[] respData = bundle.getByteArray("resp");
            String fromDid = bundle.getString("did");
            // Looks up the host by the sender's id; messages for a host that cannot be found are
            // dropped before any case runs.
            CameraData cam = HostFragment.findHost(PlayRecordActivity.this, fromDid);
            if (cam == null) {
                return;
            }
            // what holds either the first reply code from onResponse or the status from
            // onConnectionStatus, so both kinds share this one switch.
            switch (msg.what) {
                case 0:
                    // online 0 is the value isDeviceOnline reports as disconnected; if it is this
                    // screen's device, the loading dialog closes and the local stream and audio
                    // are turned off.
                    cam.online = 0;
                    if (fromDid.equals(deviceId)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        pauseAndStop();
                    }
                    break;
                case 1:
                    cam.online = 1;
                    break;
                case 2:
                    // When the client reports login status 1, the password is padded by
                    // PaddedBlockBytes and sent as command 16; its reply comes back through case
                    // 16 below. Any other status marks the host usable (2) at once.
                    if (playerManager.getLoginStatus(fromDid) == 1) {
                        cam.online = 1;
                        CommandRequest loginRequest = new CommandRequest(fromDid, 0, 16,
                                ProtocolMessages.PaddedBlockBytes.toBytes(cam.pw.getBytes()));
                        playerManager.sendCommand(loginRequest);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        if (fromDid.equals(deviceId)) {
                            ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.connstus_connected));
                        }
                        cam.online = 2;
                    }
                    break;
                case 3:
                    if (fromDid.equals(deviceId)) {
                        ProtocolMessages.showToast(PlayRecordActivity.this,
                                getString(R.string.connstus_wrong_password));
                    }
                    break;
                case 16:
                    // A zero int at offset 0 means the login was accepted: the host becomes usable
                    // (2) and, for this device, playback starts. Any other value marks it 3, which
                    // isDeviceOnline reports as a wrong password.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        cam.online = 2;
                        if (fromDid.equals(deviceId)) {
                            ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.connstus_connected));
                            startPlayback();
                        }
                    } else {
                        cam.online = 3;
                        if (fromDid.equals(deviceId)) {
                            ProtocolMessages.showToast(PlayRecordActivity.this,
                                    getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 795:
                    // Sub-type is the little-endian int at offset 0; the second read at offset 4
                    // discards its result.
                    int type = Packet.byteArrayToInt_Little(respData, 0);
                    Packet.byteArrayToInt_Little(respData, 4);
                    switch (type) {
                        case 16:
                            Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_START");
                            // Status short at offset 4. A negative value closes the screen and
                            // returns that status under the "status" extra with RESULT_OK; zero or
                            // more hides the centre play button and turns audio on.
                            short result7 = ByteUtil.readShort(respData, 4);
                            if (result7 >= 0) {
                                ByteUtil.readShort(respData, 8);
                                centerPlayButton.setVisibility(View.GONE);
                                playerManager.setAudioEnabled(device.did, true);
                            } else {
                                Intent data = new Intent();
                                data.putExtra("status", (int) result7);
                                setResult(RESULT_OK, data);
                                finishPlayback();
                            }
                            break;
                        case 1:
                            Log.i("aaaa", "AVIOCTRL_RECORD_PLAY_STOP");

                            // Stop reply during a clip switch: waits 1000 ms, closes the loading
                            // dialog, restores the previous/next icons that switchRecord set to
                            // their clicked state, and starts the new clip.
                            if (switchPending) {
                                switchPending = false;
                                Handler h = messageHandler;
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                        
                                        AppUtils.setTopDrawable(PlayRecordActivity.this, prePlayText,
                                                R.mipmap.play_recode_pre);
                                        AppUtils.setTopDrawable(PlayRecordActivity.this, nextPlayText,
                                                R.mipmap.play_recode_next);
                                        AppUtils.setTopDrawable(PlayRecordActivity.this, bottomPrePlayText,
                                                R.mipmap.play_recode_pre_normal_land);
                                        AppUtils.setTopDrawable(PlayRecordActivity.this, bottomNextPlayText,
                                                R.mipmap.play_recode_next_normal_land);
                                        startPlayback();
                                    }
                                }, 1000);
                            }
                            break;
                        // Sub-type 6 is the one seekTo sends; its reply closes the loading dialog
                        // and lets the seek bar tick again.
                        case 6:
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            resumeProgress();
                            break;
                        case 0x07:
                            // End of clip: playbackEnded makes the next play press restart the
                            // clip, and wantPlaying false stops onPause/onResume from sending
                            // toggles.
                            playbackEnded = true;
                            wantPlaying = false;
                            ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.play_record_play_finished));
                            
                            playerManager.setStreamActive(deviceId, false, 0);
                            playerManager.setAudioEnabled(device.did, false);
                            // Resets the time label and seek bar to zero and shows the play icons
                            // and centre play button, matching what onPlayFinished does.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseText.setText(R.string.play);
                                    playing = false;
                                    currentTimeText.setText("00:00");
                                    playbackSeekBar.setProgress(0);
                                    bottomPlayText.setBackgroundResource(R.mipmap.play_recode_play_land);
                                    AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText, R.mipmap.play_recode_play);
                                    centerPlayButton.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                        case 0:
                            // Sub-type 0 is the code sendPlayControl sends; its reply only closes
                            // the loading dialog.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            break;
                    }
                    break;
                case 1290:
                    // Needs at least 20 bytes for five ints: width at offset 4, height at 8 and
                    // total length in seconds at 16. The seek bar maximum becomes that length, so
                    // one tick of progressHandler is one second.
                    if (respData != null && respData.length >= 20) {
                        ByteUtil.readInt(respData, 0);
                        videoWidth = ByteUtil.readInt(respData, 4);
                        videoHeight = ByteUtil.readInt(respData, 8);
                        ByteUtil.readInt(respData, 12);
                        int totalTime = ByteUtil.readInt(respData, 16);
                        resolutionText.setText(videoWidth + " x " + videoHeight);
                        playbackSeekBar.setMax(totalTime);
                        playbackSeekBar.setProgress(0);
                        // Minutes and seconds, each padded to two digits; for example 125 seconds
                        // gives "02:05" and 600 gives "10:00".
                        totalTimeText.setText((totalTime / 60 < 10 ? "0" + totalTime / 60 : totalTime / 60) + ":"
                                + (totalTime % 60 < 10 ? "0" + totalTime % 60 : totalTime % 60));
                        currentTimeText.setText("00:00");
                        centerPlayButton.setVisibility(View.GONE);
                        // Turns on the local video stream and audio once the clip's details are
                        // known.
                        playerManager.setStreamActive(device.did, true, 0);
                        playerManager.setAudioEnabled(device.did, true);
                    }
                    break;
                case 1292:
                    // Same delayed restart as the 795 stop reply, so a clip switch goes ahead
                    // whichever of the two replies arrives.
                    if (switchPending) {
                        switchPending = false;
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }

                                AppUtils.setTopDrawable(PlayRecordActivity.this, prePlayText,
                                        R.mipmap.play_recode_pre);
                                AppUtils.setTopDrawable(PlayRecordActivity.this, nextPlayText,
                                        R.mipmap.play_recode_next);
                                AppUtils.setTopDrawable(PlayRecordActivity.this, bottomPrePlayText,
                                        R.mipmap.play_recode_pre_normal_land);
                                AppUtils.setTopDrawable(PlayRecordActivity.this, bottomNextPlayText,
                                        R.mipmap.play_recode_next_normal_land);
                                startPlayback();
                            }
                        }, 1000);
                    }
                    break;
                case 1297:
                    // Only sets progressTicking again; progress itself is not changed.
                    resumeProgress();
                    break;
            }

        }
    };
    /**
     * Each tick adds one second to the seek bar and rewrites the current-time label; for example
     * progress 59 becomes 60 and shows "01:00". The seek bar clamps progress at its maximum, so
     * the label stops at the total length.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    playbackSeekBar.setProgress(playbackSeekBar.getProgress() + 1);
                    int progress = playbackSeekBar.getProgress();
                    currentTimeText.setText((progress / 60 < 10 ? "0" + progress / 60 : progress / 60) + ":"
                            + (progress % 60 < 10 ? "0" + progress % 60 : progress % 60));
                    break;
            }
        }
    };
    // This thread passes signals to the progressHandler at constant intervals
    private PlaybackTimerThread timerThread = new PlaybackTimerThread();
    /**
     * threadStarted makes onFrameSizeChanged start the timer thread only once; finishPlayback
     * clears threadRunning so the loop ends within a second.
     */
    private boolean threadStarted = false, threadRunning = true;
    /**
     * Lets the timer advance the seek bar. sendPlayControl flips it; stopPlayback, pauseAndStop
     * and a seek-bar drag clear it; resumeProgress and each new frame size set it.
     */
    private boolean progressTicking = true;

    /**
     * Static marker set to 1 when onCreate finds its device and back to 0 in onDestroy.
     */
    public static int activeInstances = 0;

    // This private object refreshes the timeline/seekbar
    private class PlaybackTimerThread extends Thread {
        @Override
        public void run() {
            // Checks both flags every second; an interrupted sleep is only printed and the loop
            // goes on.
            while (threadRunning) {
                if (progressTicking && playing) {
                    progressHandler.sendMessage(progressHandler.obtainMessage(0));
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * In portrait, stops the timer and playback, releases the renderers only if this activity
     * created them, then finishes. In landscape it only forces portrait and, a second later, gives
     * orientation back to the sensor, so the first back press in landscape rotates the screen and
     * a second one leaves.
     */
    private void finishPlayback() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            leaving = true;
            threadRunning = false;
            stopPlayback();

            if (glView != null && ownsViews) {
                glView.releaseGl();
                glView = null;
            }
            if (glView265 != null && ownsViews) {
                glView265.releaseResources();
                glView265 = null;
            }

            finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1000);
        }
    }

    /**
     * Full screen adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; leaving it removes both, so the
     * two branches mirror each other.
     */
    private void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * In landscape with a navigation bar, the bar's height is added to the width from
     * DisplayMetrics, which does not cover that area; for example 1920 plus a 126-pixel bar gives
     * 2046. Height is taken as reported.
     */
    private void updateScreenSize() {
        int h = 0;
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                && AppUtils.hasNavigationBar(PlayRecordActivity.this)) {
            h = AppUtils.getNavigationBarHeight(PlayRecordActivity.this);
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        screenWidth = dm.widthPixels + h;
        screenHeight = dm.heightPixels;
    }

    /**
     * Expects playerManager, audioManager, deviceId and timeDay to be set already, as onCreate
     * does before calling it; registers this activity as the client callback before binding views.
     */
    private void initViews() {
        orientation = getResources().getConfiguration().orientation;
        updateScreenSize();
        playerManager.setCallback(this);
        scaleText = (TextView) findViewById(R.id.tv_scale);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        menuLayout = (RelativeLayout) findViewById(R.id.rl_menu);
        
        playPauseText = (TextView) findViewById(R.id.tv_play_pause);
        playbackSeekBar = (SeekBar) findViewById(R.id.seekbar_playback);
        resolutionText = (TextView) findViewById(R.id.tv_fbl_val);
        recordTimeText = (TextView) findViewById(R.id.tv_recode_time_val);

        // Shows the clip's start time from timeDay.
        recordTimeText.setText(LanguageUtil.formatDuration(timeDay.getTimeInMillis(), false));
        totalTimeText = (TextView) findViewById(R.id.tv_all_time);
        currentTimeText = (TextView) findViewById(R.id.tv_current_progress);
        playPauseText.setOnClickListener(this);
        tmpImage = (ImageView) findViewById(R.id.iv_tmp);
        playbackSeekBar.setOnSeekBarChangeListener(this);
        glView = (OpenGLCameraView) findViewById(R.id.glPlayback);
        glView265 = (OpenGLCameraView265Hw) findViewById(R.id.glPlayback265);
        leftButton = (ImageButton) findViewById(R.id.ibtn_left);
        rightButton = (ImageButton) findViewById(R.id.ibtn_right);
        prePlayText = (TextView) findViewById(R.id.tv_play_pre);
        downloadText = (TextView) findViewById(R.id.tv_download);
        nextPlayText = (TextView) findViewById(R.id.tv_play_next);
        centerPlayButton = (ImageButton) findViewById(R.id.ibtn_play_puase_center);
        soundSwitchText = (TextView) findViewById(R.id.tv_sound_switch);
        volumeSeekBar = (VerticalSeekBar) findViewById(R.id.vseekbar_control_sound);

        // The volume bar works on the music stream, so its range is that stream's maximum and it
        // starts at the current level.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // At zero the sound icon switches to its minimum image; any other value shows the
                // normal icon. The change goes straight to the system volume with the system
                // volume UI shown.
                if (progress == 0) {
                    
                    AppUtils.setTopDrawable(PlayRecordActivity.this, soundSwitchText,
                            R.mipmap.play_recode_sound_min);
                } else {
                    
                    AppUtils.setTopDrawable(PlayRecordActivity.this, soundSwitchText,
                            R.mipmap.play_recode_sound);
                }
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
                }

            }
        });

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        prePlayText.setOnClickListener(this);
        nextPlayText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        centerPlayButton.setOnClickListener(this);
        soundSwitchText.setOnClickListener(this);

        helpButton = (ImageButton) findViewById(R.id.ibtn_help);
        helpButton.setOnClickListener(this);

        bottomMenu = (RelativeLayout) findViewById(R.id.rl_b_menu);
        timeLayout = (RelativeLayout) findViewById(R.id.rl_time);
        topLineText = (TextView) findViewById(R.id.tv_top_line);
        bottomPrePlayText = (TextView) findViewById(R.id.tv_play_pre1);
        bottomNextPlayText = (TextView) findViewById(R.id.tv_play_next1);
        bottomPlayText = (TextView) findViewById(R.id.tv_play_pause1);
        bottomPrePlayText.setOnClickListener(this);
        bottomNextPlayText.setOnClickListener(this);
        bottomPlayText.setOnClickListener(this);

        qualityLayout = (RelativeLayout) findViewById(R.id.rl_quality);
        // Puts the device into mode 1 for this screen; onDestroy sets it back to 0.
        playerManager.setMode(deviceId, 1);
        // Both views are handed to the device's CameraInfo. If the plain renderer has not been
        // created yet, this activity creates both renderers and becomes their owner for
        // finishPlayback.
        playerManager.getCameraInfo(deviceId).setGlView(glView);
        playerManager.getCameraInfo(deviceId).setGlView265(glView265);
        if (glView.m_OpenGLRender == null) {
            ownsViews = true;
            glView.initView(playerManager.getCameraInfo(deviceId));
            glView265.initRenderer(playerManager.getCameraInfo(deviceId));
        }
        glView.setOpenGLCamraInterface(this);
        glView265.setOpenGLCamraInterface(this);

        // Landscape start-up applies the same layout as onConfigurationChanged: immersive mode,
        // translucent bars, hidden menu and title, full screen.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tmpImage.setVisibility(View.GONE);

            AppUtils.setImmersiveMode(this);
            RelativeLayout.LayoutParams tilteParam = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            tilteParam.topMargin = 0;
            titleLayout.setLayoutParams(tilteParam);
            leftButton.setImageResource(R.mipmap.real_live_land_back);

            helpButton.setImageResource(R.mipmap.play_recode_shoot_land);
            bottomMenu.setVisibility(View.GONE);
            bottomPlayText.setVisibility(View.VISIBLE);
            bottomPrePlayText.setVisibility(View.GONE);
            bottomNextPlayText.setVisibility(View.GONE);
            titleLayout.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            timeLayout.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            topLineText.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            recordTimeText.setTextColor(getResources().getColor(R.color.white));

            // Height keeps a 16:9 ratio from the width; for example a width of 1080 gives 1080 * 9
            // / 16 = 607 after integer division.
            glView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
            glView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);

            setFullScreen(true);
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            menuLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        } else {
            // In portrait the title sits below the status bar, which is made translucent over the
            // image.
            RelativeLayout.LayoutParams tilteParam = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            tilteParam.topMargin = PrefsUtil.getStatusBarHeight(PlayRecordActivity.this);
            titleLayout.setLayoutParams(tilteParam);
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        }
    }

    /**
     * The same command with sub-code 0 both pauses and resumes on the device, so calls must come
     * in pairs; progressTicking is flipped locally whether or not the command can be sent.
     */
    private void sendPlayControl() {
        /* Toggle pause/resume on the device */
        progressTicking = !progressTicking;
        if (isDeviceOnline(PlayRecordActivity.this, device)) {
            byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(camIndex, 0, 0,
                    timeDay.toByteArray(), filePathBytes);
            CommandRequest cmd = new CommandRequest(deviceId, 0, 794, content);
            playerManager.sendCommand(cmd);
        }

    }

    /**
     * Moves recordIndex, rejects the step with a toast if it leaves the event list, then loads the
     * new clip's time, path and channel and stops the current one. The actual start happens when
     * the stop reply arrives.
     */
    private void switchRecord(boolean next) {
        if (isDeviceOnline(PlayRecordActivity.this, device)) {
            if (next) {
                recordIndex++;
            } else {
                recordIndex--;
            }

            // For example at index 0, "previous" gives -1, shows the first-clip toast and restores
            // 0; with 5 events, "next" from 4 gives 5, equal to the count, and restores 4.
            if (recordIndex < 0) {
                ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.is_first_one));
                recordIndex++;
                return;
            }
            if (recordIndex == EventList00Activity.getEventCount()) {
                ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.video_play_lase_on));
                recordIndex--;
                return;
            }
            // playEndHandled false makes onPlayFinished ignore the end caused by this stop;
            // switchPending true tells the stop reply to start the next clip.
            playEndHandled = false;
            switchPending = true;
            progressTicking = false;
            if (playbackEnded) {
                playPauseText.setText(R.string.pause);
                playing = true;
                bottomPlayText.setBackgroundResource(R.mipmap.play_recode_pause_land);
                AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText,
                        R.mipmap.play_recode_pause);
                centerPlayButton.setVisibility(View.GONE);
            }

            // Shows the pressed icon on the button used; the delayed restart in messageHandler
            // puts the normal icons back.
            if (next) {
                AppUtils.setTopDrawable(PlayRecordActivity.this, bottomNextPlayText,
                        R.mipmap.play_recode_next_land);
                AppUtils.setTopDrawable(PlayRecordActivity.this, nextPlayText,
                        R.mipmap.play_recode_next_clicked);

            } else {
                AppUtils.setTopDrawable(PlayRecordActivity.this, bottomPrePlayText,
                        R.mipmap.play_recode_pre_land);
                AppUtils.setTopDrawable(PlayRecordActivity.this, prePlayText,
                        R.mipmap.play_recode_pre_clicked);
            }

            playPauseText.setText(R.string.pause);
            playing = true;
            wantPlaying = true;
            bottomPlayText.setBackgroundResource(R.mipmap.play_recode_pause_land);
            AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText,
                    R.mipmap.play_recode_pause);
            centerPlayButton.setVisibility(View.GONE);
            // A null time means the list has no entry at this index; the method returns before any
            // stop command is sent.
            timeBytes = EventList00Activity.getEventUtcTime(recordIndex);
            if (timeBytes == null) {
                ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.video_play_lase_on));
                return;
            }

            filePathBytes = EventList00Activity.getEventFilePath(recordIndex);

            // Dismissed by the delayed restart after the stop reply or by the first frame of the
            // new clip.
            loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this,
                    getString(R.string.dialog_loading), true);
            loadingDialog.show();
            // timeDay is replaced before stopPlayback, so the stop command is built with the new
            // clip's time and path; camIndex is updated only after the stop is sent.
            timeDay = new AVIOCTRLDEFs.STimeDay(timeBytes);
            recordTimeText.setText(LanguageUtil.formatDuration(timeDay.getTimeInMillis(), false));
            /* Stop the current record */
            stopPlayback();
            camIndex = EventList00Activity.getEventCamIndex(recordIndex);
        }
    }

    /**
     * Each entry holds a "desc" string and an "icon" resource id, and list order is the order the
     * help dialog shows them.
     */
    private void showHelp() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> item1 = new HashMap<>();
        item1.put("desc", getString(R.string.You_can_play_or_pause_this_video));
        item1.put("icon", R.mipmap.play_recode_play);
        list.add(item1);

        Map<String, Object> item3 = new HashMap<>();
        item3.put("desc", getString(R.string.You_can_switch_to_play_the_last_video));
        item3.put("icon", R.mipmap.play_recode_pre);
        list.add(item3);

        Map<String, Object> item4 = new HashMap<>();
        item4.put("desc", getString(R.string.You_can_switch_to_play_the_next_video));
        item4.put("icon", R.mipmap.play_recode_next);
        list.add(item4);

        Map<String, Object> item2 = new HashMap<>();
        item2.put("desc", getString(R.string.You_can_save_a_image_by_snapshot));
        item2.put("icon", R.mipmap.play_recode_shoot_land_clicked);
        list.add(item2);

        Map<String, Object> item6 = new HashMap<>();
        item6.put("desc", getString(R.string.You_can_adjust_the_volume_of_your_phone));
        item6.put("icon", R.mipmap.play_recode_sound);
        list.add(item6);

        HelpDialog d = new HelpDialog();
        d.showHelpDialog(PlayRecordActivity.this, list);
    }

    /**
     * Sends sub-code 6 with absTime, which callers pass as the seek bar progress in seconds; the
     * reply (795 sub-type 6) lets the progress tick again.
     */
    private void seekTo(int position, int absTime) {
        if (isDeviceOnline(PlayRecordActivity.this, device)) {
            if (timeDay == null) {
                return;
            }
            byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(camIndex,
                    6, absTime, timeDay.toByteArray(), filePathBytes);
            CommandRequest cmd = new CommandRequest(deviceId, 0, 794, content);
            playerManager.sendCommand(cmd);
        }
    }

    /**
     * Clears playbackEnded even when the device is offline. Otherwise it sends the start command
     * with sub-code 16, sets a 1280 x 720 size on the device's CameraInfo and turns the local
     * stream on; the real size comes later from the 1290 reply or onFrameSizeChanged.
     */
    private void startPlayback() {
        playbackEnded = false;
        if (isDeviceOnline(PlayRecordActivity.this, device)) {
            byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(camIndex,
                    16, 0, timeDay.toByteArray(), filePathBytes);
            CommandRequest cmd = new CommandRequest(deviceId, 0, 794, content);
            playerManager.sendCommand(cmd);
            CameraInfo cInfo = playerManager.getCameraInfo(device.did);
            if (cInfo != null) {
                cInfo.setVideoSize(1280, 720);
            }
            playerManager.setStreamActive(device.did, true, 0);
            
        }
    }

    private void resumeProgress() {
        progressTicking = true;
    }

    /**
     * Outside a clip switch this stops the timer and rearms onPlayFinished. The stop command goes
     * out only when the device is usable, but the local stream and audio are turned off in every
     * case.
     */
    private void stopPlayback() {
        if (!switchPending) {
            progressTicking = false;
            playEndHandled = true;
        }
        if (isDeviceOnline(PlayRecordActivity.this, device)) {
            byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(camIndex,
                    1, 0, timeDay.toByteArray(), filePathBytes);
            CommandRequest cmd = new CommandRequest(deviceId, 0, 794, content);
            playerManager.sendCommand(cmd);
        }
        playerManager.setStreamActive(device.did, false, 0);
        playerManager.setAudioEnabled(device.did, false);
    }

    /**
     * Local-only stop used when the connection drops: no command is sent, since the device is no
     * longer reachable.
     */
    private void pauseAndStop() {
        progressTicking = false;
        playerManager.setStreamActive(device.did, false, 0);
        playerManager.setAudioEnabled(device.did, false);
    }

    /**
     * Called when the user starts dragging the seek bar so ticks do not move it under their
     * finger.
     */
    private void pauseProgress() {
        progressTicking = false;
    }

    /**
     * Runs on the client's callback thread; the reply is copied into a Bundle and posted so all
     * handling happens on the main thread. The first reply code becomes the message's what.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            byte[] respData = event.response.data;
            int[] respId = event.response.codes;
            String fromDid = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", fromDid);
            bundle.putByteArray("resp", respData);
            Message msg = messageHandler.obtainMessage();
            msg.what = respId[0];
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * Posts the status with a null payload; messageHandler tells statuses from replies only by the
     * value of what.
     */
    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if (event != null) {
            String fromDid = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", fromDid);
            bundle.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = event.status;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * A playback end that follows a clip switch finds playEndHandled false and only rearms it. Any
     * other end marks the clip ended, sends a stop and switches the controls to their play state
     * on the UI thread.
     */
    @Override
    public void onPlayFinished() {
        if (playEndHandled) {
            playbackEnded = true;
            wantPlaying = false;
            stopPlayback();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playPauseText.setText(R.string.play);
                    playing = false;
                    bottomPlayText.setBackgroundResource(R.mipmap.play_recode_play_land);
                    AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText, R.mipmap.play_recode_play);
                    centerPlayButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            playEndHandled = true;
        }
    }

    /**
     * Only status 2 counts as usable. Statuses 1, 3 and 0 show a connecting, wrong-password or
     * disconnected toast; any other value returns false silently. It reads the device passed in,
     * not the field.
     */
    public boolean isDeviceOnline(Context context, HostDevBean device) {
        final int status = device.online;
        if (status == 2) {
            return true;
        } else if (status == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (status == 3) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
        } else if (status == 0) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    /**
     * The portrait and landscape copies of each control share one case, so both layouts behave the
     * same.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_left:
                finishPlayback();
                break;
            case R.id.ibtn_right:
                break;
            case R.id.tv_play_pre:
            case R.id.tv_play_pre1:
                switchRecord(false);
                break;
            case R.id.tv_play_next:
            case R.id.tv_play_next1:
                switchRecord(true);
                break;
            case R.id.tv_play_pause1:
            case R.id.tv_play_pause:
            case R.id.ibtn_play_puase_center:
                // After a clip has ended, play restarts it with a new start command. Otherwise the
                // controls flip between play and pause, and the same toggle command is sent for
                // both.
                if (isDeviceOnline(PlayRecordActivity.this, device)) {
                    if (playbackEnded) {
                        playPauseText.setText(R.string.pause);
                        playing = true;
                        wantPlaying = true;
                        bottomPlayText.setBackgroundResource(R.mipmap.play_recode_pause_land);
                        AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText,
                                R.mipmap.play_recode_pause);
                        centerPlayButton.setVisibility(View.GONE);
                        startPlayback();
                        break;
                    }
                    if (playing) {
                        playPauseText.setText(R.string.play);
                        playing = false;
                        wantPlaying = false;
                        bottomPlayText.setBackgroundResource(R.mipmap.play_recode_play_land);
                        AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText,
                                R.mipmap.play_recode_play);
                        centerPlayButton.setVisibility(View.VISIBLE);
                    } else {
                        playPauseText.setText(R.string.pause);
                        playing = true;
                        wantPlaying = true;
                        bottomPlayText.setBackgroundResource(R.mipmap.play_recode_pause_land);
                        AppUtils.setTopDrawable(PlayRecordActivity.this, playPauseText,
                                R.mipmap.play_recode_pause);
                        centerPlayButton.setVisibility(View.GONE);
                    }
                    sendPlayControl();
                }
                break;
            case R.id.tv_sound_switch:
                // Tapping the sound button shows or hides the vertical volume bar.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                break;
            // Shows a loading dialog and the pressed icon, then asks the visible renderer for a
            // frame; the result and the icon reset come back through onBitmapCaptured.
            case R.id.tv_download:
                if (isDeviceOnline(PlayRecordActivity.this, device)) {
                    loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this,
                            getString(R.string.dialog_loading), true);
                    loadingDialog.show();
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        helpButton.setImageResource(R.mipmap.play_recode_shoot_land_clicked);
                    }
                    AppUtils.setTopDrawable(PlayRecordActivity.this, downloadText,
                            R.mipmap.play_recode_shoot_clicked);
                    if (glView.getVisibility() == View.VISIBLE) {
                        glView.snapShot2();
                    } else {
                        glView265.requestSnapshot();
                    }
                }
                break;
            // In landscape the help button carries the snapshot icon and takes a snapshot with
            // snapShot; in portrait it opens the help dialog.
            case R.id.ibtn_help:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this,
                            getString(R.string.dialog_loading), true);
                    loadingDialog.show();
                    helpButton.setImageResource(R.mipmap.play_recode_shoot_land_clicked);
                    if (glView.getVisibility() == View.VISIBLE) {
                        glView.snapShot();
                    } else {
                        glView265.requestSnapshot();
                    }
                } else {
                    showHelp();
                }
                break;
        }
    }

    /**
     * Saves the centre button visibility, seek bar range and position and resolution text before
     * re-laying out, then restores them; the total-time label is rebuilt from the saved maximum
     * with the same two-digit format.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateScreenSize();
        int visibility = centerPlayButton.getVisibility();
        int max = playbackSeekBar.getMax();
        int progress = playbackSeekBar.getProgress();
        String resolution = resolutionText.getText().toString();
        // The landscape branch repeats the landscape set-up in initViews; the portrait branch
        // undoes it, restoring the title background, back and help icons, bottom menu and normal
        // window flags.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            
            AppUtils.setImmersiveMode(PlayRecordActivity.this);
            tmpImage.setVisibility(View.GONE);
            RelativeLayout.LayoutParams tilteParam = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            tilteParam.topMargin = 0;
            titleLayout.setLayoutParams(tilteParam);
            leftButton.setImageResource(R.mipmap.real_live_land_back);
            
            helpButton.setImageResource(R.mipmap.play_recode_shoot_land);
            bottomMenu.setVisibility(View.GONE);
            bottomPlayText.setVisibility(View.VISIBLE);
            bottomPrePlayText.setVisibility(View.GONE);
            bottomNextPlayText.setVisibility(View.GONE);
            titleLayout.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            timeLayout.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            topLineText.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            recordTimeText.setTextColor(getResources().getColor(R.color.white));

            glView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
            glView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);

            setFullScreen(true);
            menuLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            tmpImage.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams tilteParam = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            tilteParam.topMargin = PrefsUtil.getStatusBarHeight(PlayRecordActivity.this);
            titleLayout.setLayoutParams(tilteParam);
            
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
            leftButton.setImageResource(R.mipmap.ibtn_back_title);
            
            helpButton.setImageResource(R.mipmap.btn_help_other);
            timeLayout.setBackgroundColor(getResources().getColor(R.color.translate));
            titleLayout.setBackgroundResource(R.mipmap.bar);
            bottomMenu.setVisibility(View.VISIBLE);
            bottomPlayText.setVisibility(View.GONE);
            bottomPrePlayText.setVisibility(View.GONE);
            bottomNextPlayText.setVisibility(View.GONE);
            topLineText.setVisibility(View.VISIBLE);
            recordTimeText.setTextColor(getResources().getColor(R.color.white));

            glView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
            glView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);

            setFullScreen(false);
            menuLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
        centerPlayButton.setVisibility(visibility);
        resolutionText.setText(resolution);
        playbackSeekBar.setMax(max);
        playbackSeekBar.setProgress(progress);
        totalTimeText.setText((max / 60 < 10 ? "0" + max / 60 : max / 60) + ":"
                + (max % 60 < 10 ? "0" + max % 60 : max % 60));
    }

    /**
     * Needs the extras "did", "index", "time", "filepath" and "camindex". If the client or the
     * host for "did" is missing, a toast is shown and the activity finishes without binding any
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_play_record);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        playerManager = DeviceClient.getInstance();
        DeviceClient.initialized = true;
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        deviceId = extras.getString("did");
        device = HostFragment.findHost(this, deviceId);
        if (playerManager != null && device != null) {
            activeInstances = 1;
            deviceName = device.name;

            recordIndex = extras.getInt("index");
            timeDay = new AVIOCTRLDEFs.STimeDay(extras.getByteArray("time"));
            filePathBytes = extras.getByteArray("filepath");
            camIndex = extras.getInt("camindex");
            Log.i("aaaa", "play camindex:" + camIndex);
            // Stays up until the first frame arrives, the login or play reply closes it, or the
            // connection drops.
            loadingDialog = new CountdownProgressDialog(PlayRecordActivity.this,
                    getString(R.string.dialog_loading), false);
            loadingDialog.show();
            initViews();
            // Sets the 16:9 size once more after initViews, whichever orientation it chose.
            glView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
            glView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);

            // Both GL views forward touches to onTouch so single taps reach the gesture detector.
            glView.setOnTouchListener(this);
            glView265.setOnTouchListener(this);
        } else {
            ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.init_fail));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Returns the device to mode 0, undoing the mode 1 set in initViews.
        activeInstances = 0;
        playerManager.setMode(deviceId, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes through finishPlayback so landscape first returns to portrait and playback
            // is stopped before finishing.
            case KeyEvent.KEYCODE_BACK:
                finishPlayback();
                return true;

            default:
                break;
        }
        // The back key is consumed above after finishPlayback; other keys go to super.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the device when the screen goes to the background while the user wants playback;
     * skipped while leaving, because stopPlayback has already been sent.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!leaving && wantPlaying) {
            sendPlayControl();
        }
        
    }

    /**
     * Registers this activity as the client callback again, then either starts the clip on the
     * first resume or sends the resume toggle that matches the pause sent in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        playerManager.setCallback(this);
        if (firstResume) {
            startPlayback();
            firstResume = false;
        } else if (wantPlaying) {
            sendPlayControl();
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Only landscape toggles the overlay; portrait just shows the menu and title and keeps the
     * landscape previous/next buttons hidden. Returning true marks the tap as handled.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (barsVisible) {
                barsVisible = false;
                // The fade-out sets the views visible at its start so it can be seen, and hides
                // them, along with the landscape previous/next buttons, when it ends.
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_1_to_0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        menuLayout.setVisibility(View.VISIBLE);
                        titleLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuLayout.setVisibility(View.GONE);
                        titleLayout.setVisibility(View.GONE);
                        bottomPrePlayText.setVisibility(View.GONE);
                        bottomNextPlayText.setVisibility(View.GONE);
                    }
                });
                titleLayout.startAnimation(anim);
                menuLayout.startAnimation(anim);
                bottomPrePlayText.startAnimation(anim);
                bottomNextPlayText.startAnimation(anim);
            } else {
                // The fade-in makes the views visible first, since an alpha animation on a hidden
                // view shows nothing.
                barsVisible = true;
                titleLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                bottomPrePlayText.setVisibility(View.VISIBLE);
                bottomNextPlayText.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_0_to_1);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                titleLayout.startAnimation(anim);
                menuLayout.startAnimation(anim);
                bottomPrePlayText.startAnimation(anim);
                bottomNextPlayText.startAnimation(anim);
            }
        } else {
            menuLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            bottomPrePlayText.setVisibility(View.GONE);
            bottomNextPlayText.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Dragging stops the timer; onStopTrackingTouch then sends the seek, and its reply lets the
     * timer run again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.seekbar_playback) {
            pauseProgress();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.seekbar_playback) {
            // The progress the user let go at is the target time in seconds.
            seekTo(0, seekBar.getProgress());
        }
    }

    /**
     * Every event goes to the gesture detector and is consumed, so the detector sees the whole
     * touch sequence.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Frame callback; view changes are posted to the UI thread. The first frame closes the loading
     * dialog, restarts progress ticking and starts the timer thread the first time it is called.
     */
    @Override
    public void onFrameSizeChanged(int width, int height, final boolean ish265) {
        Log.i("aaaa", "onShowVideo ish265:" + ish265);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // An H.265 stream shows the hardware view and hides the plain one; any other
                // stream does the reverse.
                if (ish265) {
                    if (glView != null) {
                        glView.setVisibility(View.GONE);
                    }
                    if (glView265 != null) {
                        glView265.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (glView != null) {
                        glView.setVisibility(View.VISIBLE);
                    }
                    if (glView265 != null) {
                        glView265.setVisibility(View.GONE);
                    }
                }

            }
        });
        // The dialog is dismissed here on the calling thread, not inside the posted runnable.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resolutionText.setText(videoWidth + " x " + videoHeight);

                }
            });

        }

        progressTicking = true;
        if (!threadStarted) {
            threadStarted = true;
            // isAlive guards the start, because a Thread can be started only once.
            if (timerThread != null && !timerThread.isAlive()) {
                timerThread.start();
            }
        }

    }

    @Override
    public void onDecoderFailed(String msg) {

    }

    @Override
    public void onTimestamp(long timestamp) {
    }

    /**
     * Writes the bitmap as a PNG in the device's image folder, named "<device
     * name>_<milliseconds>.png" or "noName_<milliseconds>.png" when the name is empty. Each
     * outcome closes the dialog, shows a toast and puts the snapshot icons back.
     */
    @Override
    public void onBitmapCaptured(Bitmap bitmap) {
        if (bitmap != null) {
            String filePath = AppUtils.getImageDirPath(this, deviceId);
            if (AppUtils.saveBitmapToFile(bitmap, filePath,
                    deviceName == null || "".equals(deviceName) ? "noName_" + new Date().getTime() + ".png"
                            : deviceName + "_" + new Date().getTime() + ".png")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.live_snapshoot_yes));
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            helpButton.setImageResource(R.mipmap.play_recode_shoot_land);
                        }
                        AppUtils.setTopDrawable(PlayRecordActivity.this, downloadText,
                                R.mipmap.play_recode_shoot);
                    }
                });

            } else {
                // A failed save shows the insert-storage toast.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.insert_sdcare));
                        AppUtils.setTopDrawable(PlayRecordActivity.this, downloadText,
                                R.mipmap.play_recode_shoot);
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            helpButton.setBackgroundResource(R.mipmap.play_recode_shoot_land);
                        }
                    }
                });
            }
        } else {
            // A null bitmap means no frame was captured, so the snapshot-failed toast is shown.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ProtocolMessages.showToast(PlayRecordActivity.this, getString(R.string.live_snapshoot_no));
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        helpButton.setBackgroundResource(R.mipmap.play_recode_shoot_land);
                    }
                    AppUtils.setTopDrawable(PlayRecordActivity.this, downloadText, R.mipmap.play_recode_shoot);
                }
            });

        }
    }

    @Override
    public void onRequestSent(DeviceEvent event) {

    }

    @Override
    public void onResponseDone(DeviceEvent event) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> channels) {

    }

}
