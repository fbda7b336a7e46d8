/*
 * Shows live video from one doorbell camera and lets the user answer, hang up, talk, take
 * snapshots, record MP4 files and switch video quality. onCreate resolves the device from the
 * launching intent, connects it when it came from a push and is offline, binds the OpenGL view and
 * registers this activity as the device callback. onResume starts the stream. Device replies
 * arrive through onResponse and are forwarded to messageHandler, while connection changes are
 * handled with runOnUiThread. Public static flags hold talk, recording and answering state and are
 * reapplied to the icons on rotation. The order matters: the callback must be registered before
 * commands are sent, and onPause stops the live session and removes the callback.
 */
package com.raltazo.acebell;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraCallback;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;

import app.device.CameraInfo;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.HelpDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;
import app.codec.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener, live-info listener, OpenGL view callback and device-client
 * callback, so every event from the views and the client ends up in one of the methods below.
 */
public class DoorbellActivity extends AppCompatActivity
        implements View.OnClickListener, RealLiveInfoInterface, OpenGLCameraCallback, DeviceCallback {

    /**
     * True while the talk channel is open. toggleVoice and the landscape voice button flip it, and
     * stopLive clears it. Because it is static, its value carries over to the next instance of
     * this activity in the same process.
     */
    public static boolean voiceEnabled = false;
    /**
     * Flipped before saveRecording runs, so saveRecording(0) starts and saveRecording(1) stops. It
     * is cleared on a failed start, on disconnect, and in onDestroy through toggleRecord.
     */
    public static boolean isRecording = false;
    /**
     * Set by the answer button and by onResume, and cleared by hang-up. onConfigurationChanged
     * reads it to decide whether the portrait call buttons are shown.
     */
    public static boolean isAnswering = false;
    /**
     * Set to 1 once onCreate has found the device, and back to 0 in onDestroy.
     */
    public static int activeState;

    private Toolbar toolbar;
    private TextView titleText;
    private TextView lineText;
    private RelativeLayout titleLayout;
    private RelativeLayout recordTimeLayout;
    private RelativeLayout landLayout1;
    private RelativeLayout landLayout2;
    private LinearLayout answerLayout;
    private LinearLayout doorInfoLayout;
    private ImageView recordPointView;

    private TextView onlinesText;
    private TextView qualityValueText;
    private TextView fpsText;
    private TextView speedText;

    private TextView voiceButton;
    private TextView photoButton;
    private TextView recordButton;
    private TextView qualityButton;
    private TextView handUpButton;
    private TextView answerButton;

    private TextView voiceLandText;
    private TextView photoLandText;
    private TextView recordLandText;
    private TextView qualityLandText;
    private TextView handUpLandText;

    private TextView scaleText;

    private TextView doorbellStateText;
    private TextView noVoiceText;
    private TextView photoText;
    private TextView recordText;
    private TextView qualityText;
    private TextView recordTimeText;

    private OpenGLCameraView cameraView;
    private View titleView1;

    //宽高
    private int videoWidth;
    private int videoHeight;
    /**
     * Starts as the ActivityInfo portrait constant, but onConfigurationChanged stores
     * Configuration.orientation in it. The portrait checks still match because
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT and Configuration.ORIENTATION_PORTRAIT both equal
     * 1. Any other value takes the landscape branches.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * onClick switches it 2 to 1 or 1 to 2 before calling setQuality. The code-801 reply reads
     * this field, not the reply bytes, to pick the label it shows.
     */
    private int quality = 2; // 1-高清 2-标清

    private HostDevBean hostDevice;
    private DeviceClient cameraManager;// 设备管理对象
    private String deviceId;
    /**
     * Makes the disconnect teardown in onConnectionStatus run only once. Nothing in this class
     * sets it back to false.
     */
    private boolean disconnectHandled = false;

    /**
     * A single slot shared by the quality, snapshot, recording, connect and resume flows. Each
     * completion path dismisses the dialog and nulls the slot, and opening a new dialog replaces
     * the reference.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Built with the no-argument Handler, so it is bound to the thread that constructs the
     * activity, the main thread. Device replies, the frame-size signal and both one-second timers
     * all run through it.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sent empty by onFrameSizeChanged once the first frame size is known. It is handled
            // before the bundle is read because it carries no data. It clears the title background
            // and closes the loading dialog.
            if (msg.what == 123456) { //视频尺寸已获取
                titleLayout.setBackgroundColor(getResources().getColor(R.color.translate));
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                return;
            }
            Bundle data = msg.getData();
            byte[] responseData = data.getByteArray("resp");
            String did = data.getString("did");
            int i;
            // Replies for a device id that findHost cannot resolve are dropped before any code is
            // dispatched.
            CameraData cam = HostFragment.findHost(DoorbellActivity.this, did);
            if (cam == null) {
                return;
            }
            switch (msg.what) {
                // Reply to a quality change. A first int of 0 means success and the three quality
                // labels are set from the quality field. Any other value shows a failure toast.
                // The dialog is closed in both cases.
                case 801:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int res = ByteUtil.readInt(responseData, 0);
                    if (res == 0) {
                        if (quality == 1) {
                            i = R.string.live_quality_hd;
                            qualityValueText.setText(getString(i));
                            qualityText.setText(getString(i));
                            qualityLandText.setText(getString(i));
                        } else {
                            i = R.string.live_quality_sd;
                            qualityValueText.setText(getString(i));
                            qualityText.setText(getString(i));
                            qualityLandText.setText(getString(i));
                        }
                    } else {
                        ProtocolMessages.showToast(DoorbellActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                case 2:
                    // The reply is read as four ints at offsets 0, 4, 8 and 12. The label is HD
                    // when any single value matches: 640x720 counts as HD because the height is
                    // 720, while 640x480 gets the QVGA label. Only a valid reply turns live
                    // rendering and audio on.
                    if (responseData != null && responseData.length >= 16) {
                       int  width = 0, height = 0, fps=0;
                        res = ByteUtil.readInt(responseData, 0);
                        width = ByteUtil.readInt(responseData, 4);
                        height = ByteUtil.readInt(responseData, 8);
                        fps = ByteUtil.readInt(responseData, 12);
                        Log.i("aaaa", "VideoWidth:" + width + "--VideoHeight:" + height);
                        if (width == 1280 || height == 720 || width == 1080 || height == 1920) {
                            qualityValueText.setText(getText(R.string.live_quality_hd));
                        } else {
                            qualityValueText.setText(getText(R.string.live_quality_qvga));
                        }
                        cameraManager.setLiveState(hostDevice.did, true, (byte) 0, (byte) 0);
                        cameraManager.setAudioEnabled(hostDevice.did, true);
                    } else {
                        qualityValueText.setText("0 x 0");
                    }
                    break;
                // Result of the password command (code 16) sent from onConnectionStatus. A result
                // of 0 marks the device as ready (online 2), closes the dialog and starts the
                // stream. Otherwise the device is marked wrong-password (online 3), and a toast
                // appears only for the shown device while a dialog is open.
                case 16:
                    res = ByteUtil.readInt(responseData, 0);
                    if (res == 0) {
                        cam.online = 2;
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        startStream();
                        ProtocolMessages.showToast(DoorbellActivity.this, getString(R.string.connstus_connected));
                    } else {
                        cam.online = 3;
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(DoorbellActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * State for the talk timer. previewElapsed counts the seconds since talk was turned on, and
     * previewTimerTask formats it as hh:mm:ss.
     */
    private int previewSeconds = 0, previewMinutes = 0, previewHours = 0;
    private int previewElapsed = 0;
    private StringBuffer previewTimeBuilder = new StringBuffer();
    /**
     * Shows the current count, increments it, and reposts itself every 1000 ms until
     * removeCallbacks stops it, so the first tick shows 00:00:00. For example, 3725 gives hours
     * 3725/3600 = 1, minutes 3725/60%60 = 2 and seconds 3725%60 = 5, which is "01:02:05". At 100
     * hours or more the hour part has three digits.
     */
    private Runnable previewTimerTask = new Runnable() {
        @Override
        public void run() {
            previewTimeBuilder.setLength(0);
            previewSeconds = previewElapsed%60;
            previewMinutes = previewElapsed/60%60;
            previewHours = previewElapsed/3600;
            if (previewHours < 10) {
                previewTimeBuilder.append("0" + previewHours);
            } else {
                previewTimeBuilder.append(previewHours);
            }
            previewTimeBuilder.append(":");
            if (previewMinutes < 10) {
                previewTimeBuilder.append("0" + previewMinutes);
            } else {
                previewTimeBuilder.append(previewMinutes);
            }
            previewTimeBuilder.append(":");
            if (previewSeconds < 10) {
                previewTimeBuilder.append("0" + previewSeconds);
            } else {
                previewTimeBuilder.append(previewSeconds);
            }
            doorbellStateText.setText(previewTimeBuilder);
            previewElapsed++;
            messageHandler.postDelayed(this, 1000);
        }
    };

    /**
     * State for the recording timer. It follows the same hh:mm:ss scheme as the talk timer, plus a
     * flag that blinks the red dot.
     */
    private int recodeSecondsPart = 0, recodeMinutes = 0, recodeHours = 0;
    private int recodeElapsed = 0;
    private boolean isRecordPointVisible = false;
    private StringBuffer recodeTimeBuilder = new StringBuffer();
    /**
     * Each tick shows the elapsed time, then toggles the dot. Starting from false, the first tick
     * shows the dot, the next hides it, and so on. It reposts every 1000 ms until removed in
     * saveRecording, on disconnect or in onDestroy. For example, 59 shows "00:00:59" and 60 shows
     * "00:01:00".
     */
    private Runnable recodeTimerTask = new Runnable() {
        @Override
        public void run() {
            recodeTimeBuilder.setLength(0);
            recodeSecondsPart = recodeElapsed%60;
            recodeMinutes = recodeElapsed/60%60;
            recodeHours = recodeElapsed/3600;
            if (recodeHours < 10) {
                recodeTimeBuilder.append("0" + recodeHours);
            } else {
                recodeTimeBuilder.append(recodeHours);
            }
            recodeTimeBuilder.append(":");
            if (recodeMinutes < 10) {
                recodeTimeBuilder.append("0" + recodeMinutes);
            } else {
                recodeTimeBuilder.append(recodeMinutes);
            }
            recodeTimeBuilder.append(":");
            if (recodeSecondsPart < 10) {
                recodeTimeBuilder.append("0" + recodeSecondsPart);
            } else {
                recodeTimeBuilder.append(recodeSecondsPart);
            }
            recordTimeText.setText(recodeTimeBuilder);
            if (isRecordPointVisible) {
                recordPointView.setVisibility(View.GONE);
            } else {
                recordPointView.setVisibility(View.VISIBLE);
            }
            isRecordPointVisible = !isRecordPointVisible;
            recodeElapsed++;
            messageHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Read from the "pushflag" extra. It decides which extra holds the device id, and whether
     * onCreate reconnects an offline device.
     */
    private boolean isFromPush = false;

    /**
     * In portrait, back closes the screen. In landscape it forces portrait first, then after 2000
     * ms hands orientation back to the sensor so the user can rotate again. Without that second
     * step the screen would stay locked in portrait.
     */
    private void handleBack() {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 2000);
        }
    }

    /**
     * Must run after setContentView and after hostDevice is set, since the title uses
     * hostDevice.name. The toolbar back arrow calls finish directly, and the live session is then
     * stopped by onPause.
     */
    private void initViews() {
        scaleText = findViewById(R.id.tv_scale);
        titleView1 = findViewById(R.id.in_title);
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(hostDevice.name);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cameraView = findViewById(R.id.glCameraView);
        handUpButton = findViewById(R.id.tv_hand_up);
        answerButton = findViewById(R.id.tv_answer);
        voiceButton = findViewById(R.id.tv_no_voice);
        photoButton = findViewById(R.id.tv_photo);
        recordButton = findViewById(R.id.tv_record);
        qualityButton = findViewById(R.id.tv_quality);
        handUpButton.setOnClickListener(this);
        answerButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        titleLayout = findViewById(R.id.rl_title);
        landLayout1 = findViewById(R.id.rl_lan_1);
        landLayout2 = findViewById(R.id.rl_lan_2);
        answerLayout = findViewById(R.id.ll_hand_up_answer);
        doorInfoLayout = findViewById(R.id.ll_door_info);

        photoLandText = findViewById(R.id.tv_photo_lan);
        recordLandText = findViewById(R.id.tv_record_lan);
        voiceLandText = findViewById(R.id.tv_voice_lan);
        handUpLandText = findViewById(R.id.tv_hand_up_lan);
        qualityLandText = findViewById(R.id.tv_quality_lan);
        photoLandText.setOnClickListener(this);
        recordLandText.setOnClickListener(this);
        voiceLandText.setOnClickListener(this);
        handUpLandText.setOnClickListener(this);
        qualityLandText.setOnClickListener(this);
        qualityValueText = findViewById(R.id.tv_fbl_val);
        fpsText = findViewById(R.id.tv_fps);
        onlinesText = findViewById(R.id.tv_onlines);
        speedText = findViewById(R.id.tv_speed);
        // Placeholder label. It is replaced by startStream and by the code-2 reply.
        qualityValueText.setText("标清");
        doorbellStateText = findViewById(R.id.tv_doorbell_state);
        // These four fields use the same view ids as voiceButton, photoButton, recordButton and
        // qualityButton, so each pair refers to the same view.
        noVoiceText = findViewById(R.id.tv_no_voice);
        photoText = findViewById(R.id.tv_photo);
        recordText = findViewById(R.id.tv_record);
        qualityText = findViewById(R.id.tv_quality);
        lineText = findViewById(R.id.tv_line);
        recordTimeLayout = findViewById(R.id.rl_recode);
        recordTimeText = findViewById(R.id.tv_recode_time);
        recordPointView = findViewById(R.id.iv_recode_point);
    }

    /**
     * Works only when the device is ready (online 2). The labels are updated before the device
     * answers, and the code-801 reply confirms or reports failure. The parameter shadows the
     * field, so the later assignment of 0 changes only the parameter, and the field keeps 1 or 2.
     */
    private void setQuality(int quality) {
        if (!isDeviceReady(this, hostDevice)) return;
        loadingDialog = new CountdownProgressDialog(this, getText(R.string.dialog_loading).toString(), true);
        loadingDialog.show();
        if (quality == 1) {
            qualityValueText.setText(getString(R.string.live_quality_hd));
            qualityText.setText(getString(R.string.live_quality_hd));
            qualityLandText.setText(getString(R.string.live_quality_hd));
        } else {
            qualityValueText.setText(getString(R.string.live_quality_sd));
            qualityText.setText(getString(R.string.live_quality_sd));
            qualityLandText.setText(getString(R.string.live_quality_sd));
        }
        // Keeps the requested quality (1 or 2) before the parameter is reused as 0 for the first
        // command.
        final int quality1 = quality;
        quality = 0;
        byte[] d2 = ProtocolMessages.TwoIntBytes.toBytes(quality, 1);
        // Command 3 is sent only in connect mode 1. Live rendering is turned off either way.
        if (cameraManager.getConnectMode(deviceId) == 1) {
            final CommandRequest tx = new CommandRequest(deviceId, quality, 3, d2);
            cameraManager.sendCommand(tx);
        }
        cameraManager.setLiveState(hostDevice.did, false, (byte) 0, (byte) 0);
        final int quality2 = quality1;
        // Runs 300 ms later on the main thread. It resets the quality button's tag and icon for
        // the current orientation, then sends command 1 with the saved quality value.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                qualityText.setTag(0);
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    AppUtils.setTopDrawable(DoorbellActivity.this, qualityText, R.mipmap.real_live_quality);
                    qualityText.setTextColor(getResources().getColor(R.color.color_text_7c));
                } else {
                    AppUtils.setTopDrawable(DoorbellActivity.this, qualityText, R.mipmap.real_live_quality_land);
                }
                byte[] data = ProtocolMessages.ThreeIntBytes.toBytes(quality2, 2, 0);
                CommandRequest req = new CommandRequest(deviceId, 0, 1, data);
                cameraManager.sendCommand(req);
            }
        }, 300);
    }

    /**
     * Does nothing but toast the reason unless the device is ready. The second stream type is
     * always the one requested. Its value decides the label: 1 gives HD, anything else gives QVGA.
     */
    private void startStream() {
        if (!isDeviceReady(this, hostDevice))
            return;
        int streamType = ProtocolMessages.StreamType.STREAM_FIRST.getValue();
        streamType = ProtocolMessages.StreamType.STREAM_SECOND.getValue();
        if (streamType == 1) {
            qualityValueText.setText(getString(R.string.live_quality_hd));
        } else {
            qualityValueText.setText(getString(R.string.live_quality_qvga));
        }
        sendStreamRequest(streamType, (byte) 2, (byte) 0, 15, 256, 1);
    }

    /**
     * Portrait talk toggle. It flips the static flag, swaps the icon and starts or resets the talk
     * timer. The landscape voice case in onClick repeats these steps with the landscape icon, so
     * changes here usually need the same change there.
     */
    private void toggleVoice() {
        voiceEnabled = !voiceEnabled;
        if (voiceEnabled) {
            AppUtils.setTopDrawable(this, voiceButton, R.mipmap.door_bell_scilen_no_select);
            doorbellStateText.setText("00:00:00");
            messageHandler.post(previewTimerTask);
        } else {
            AppUtils.setTopDrawable(this, voiceButton, R.mipmap.door_bell_scilen_select);
            messageHandler.removeCallbacks(previewTimerTask);
            previewTimeBuilder.setLength(0);
            previewElapsed = 0;
            doorbellStateText.setText("");
        }
        //开启对讲通道
        if (cameraManager.getConnectMode(deviceId) == 1) {
            byte[] data = ProtocolMessages.TripleIntBytes.toBytes(0, 1001 + 280, 320, (byte) 0);
            CommandRequest req = new CommandRequest(deviceId, 0, 6, data);
            cameraManager.sendCommand(req);
        }
        cameraManager.setSpeaking(deviceId, voiceEnabled);
    }

    /**
     * Action 0 starts a recording and 1 stops it. The path is the video directory, then the device
     * name, an underscore and the current epoch milliseconds, plus ".mp4". For example, directory
     * "/v/", name "Front" and time 123456 give "/v/Front_123456.mp4". A path is also built when
     * stopping and is passed along with a size of 0x0.
     */
    private void saveRecording(int action) {
        if (!isDeviceReady(this, hostDevice)) return;
        String fileName;
        // 0-开启录制 1-结束录制
        String devName = hostDevice.name;
        String dirPath = AppUtils.ensureVideoDir(this, deviceId);
        String base = dirPath + devName + "_" + new Date().getTime();
        fileName = base + ".mp4";
        // Starting only opens a dialog and asks the client to record. The timer and the red dot
        // appear later, in onInitMp4Res, when the result code is 1.
        if (action == 0) {
            if (fileName != null) {
                loadingDialog = new CountdownProgressDialog(this, getText(R.string.dialog_loading).toString(), true);
                loadingDialog.show();
                // Recording needs the frame size delivered by onFrameSizeChanged. Before the first
                // frame it is 0x0, so the start is rolled back: the dialog closes, the flag
                // clears, both orientation icons return to idle and a toast appears.
                if (videoWidth > 0 && videoHeight > 0)
                    cameraManager.setRecording(deviceId, true, fileName, videoWidth, videoHeight);
                else {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    isRecording = false;
                    AppUtils.setTopDrawable(this, recordButton, R.mipmap.door_bell_record_no_select);
                    AppUtils.setTopDrawable(this, recordLandText, R.mipmap.door_bell_lan_record_select);
                    ProtocolMessages.showToast(DoorbellActivity.this, "视频的宽高有误");
                }
            }
        } else {
            // Stopping hides the timer views, tells the client to stop, clears the timer and shows
            // the saved toast straight away, without waiting for a result from the client.
            recordTimeLayout.setVisibility(View.GONE);
            recordTimeText.setVisibility(View.GONE);
            recordPointView.setVisibility(View.GONE);
            cameraManager.setRecording(deviceId, false, fileName, 0, 0);
            messageHandler.removeCallbacks(recodeTimerTask);
            recodeTimeBuilder.setLength(0);
            recodeElapsed = 0;
            ProtocolMessages.showToast(this, getString(R.string.save_success));
        }
    }

    /**
     * Portrait record toggle. The landscape record case in onClick does the same with the
     * landscape icon.
     */
    private void toggleRecord() {
        isRecording = !isRecording;
        if (isRecording) {
            AppUtils.setTopDrawable(this, recordButton, R.mipmap.door_bell_record_select);
        } else {
            AppUtils.setTopDrawable(this, recordButton, R.mipmap.door_bell_record_no_select);
        }
        saveRecording(isRecording ? 0 : 1);
    }

    /**
     * The stream parameters go to the client whatever the connection state. The start command
     * (code 1, with the stream type, 2 and the preset) is sent only when the device is ready.
     */
    private void sendStreamRequest(
            int streamType,
            byte channel,
            byte preset,
            int fps,
            int bitrate,
            int gop
    ) {
        int streamId = streamType;
        cameraManager.setStreamParams(
                deviceId,
                fps,
                bitrate,
                gop,
                preset,
                streamId
        );
        if (isDeviceReady(DoorbellActivity.this, hostDevice)) {
            byte[] data = ProtocolMessages.ThreeIntBytes.toBytes(streamType, 2, preset);
            CommandRequest req = new CommandRequest(deviceId, 0, 1, data);
            cameraManager.sendCommand(req);
        }
    }

    /**
     * Builds six help rows in a fixed order: microphone, quality, snapshot, video, answer and
     * hang-up. Each row is a map with a "desc" string and an "icon" resource id, which are the
     * keys HelpDialog receives.
     */
    private void showHelpDialog() {
        List<Map<String, Object>> data = new ArrayList<>();
        //麦克风
        Map<String, Object> item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_open_or_close_your_microphone));
        item.put("icon", R.mipmap.door_bell_scilen_no_select_help);
        data.add(item);
        //清晰度
        item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_switch_display_quality_such_as_VGA_or_HD));
        item.put("icon", R.mipmap.door_bell_quality_no_select_help);
        data.add(item);
        //拍照
        item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_save_a_image_by_snapshot));
        item.put("icon", R.mipmap.door_bell_photo_no_select_help);
        data.add(item);
        //视频
        item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_save_a_video_to_device_s_photos));
        item.put("icon", R.mipmap.door_bell_record_no_select_help);
        data.add(item);
        //接听
        item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_accept_calling_of_remote_doorbell));
        item.put("icon", R.mipmap.door_bell_answer_help);
        data.add(item);
        //挂断
        item = new HashMap<>();
        item.put("desc", getString(R.string.You_can_handup_calling_of_remote_doorbell));
        item.put("icon", R.mipmap.door_bell_hand_up_help);
        data.add(item);
        new HelpDialog().showHelpDialog(this, data);
    }

    /**
     * Commands 3 and 5 are sent only to a ready device. Live rendering and audio are turned off
     * locally in every case, so playback stops even after a disconnect.
     */
    private void stopStream() {
        if (isDeviceReady(this, hostDevice)) {
            byte[] d2 = ProtocolMessages.TwoIntBytes.toBytes(0, 0);
            CommandRequest tx = new CommandRequest(deviceId, 0, 3, d2);
            cameraManager.sendCommand(tx);
            byte[] data = ProtocolMessages.IntToBytes.toBytes(0);
            CommandRequest req = new CommandRequest(deviceId, 0, 5, data);
            cameraManager.sendCommand(req);
        }
        cameraManager.setLiveState(hostDevice.did, false, (byte) 0, (byte) 0);
        cameraManager.setAudioEnabled(deviceId, false);
    }

    /**
     * Forwards a device reply to messageHandler so it is handled on the main thread. The first
     * entry of codes becomes msg.what and selects the case (801, 2 or 16), so codes must have at
     * least one element. Codes with no case are dropped.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            ResponseData response = event.response;
            byte[] data = response.data;
            int[] values = response.codes;
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = messageHandler.obtainMessage();
            msg.what = values[0];    //set cmd type
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConnectionStatus(final DeviceEvent event) {
        if (event != null) {
            final String did = event.did;
            final Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final HostDevBean cam = HostFragment.findHost(DoorbellActivity.this, did);
                    if (cam == null) {
                        return;
                    }
                    switch (event.status) {
                        case 0:
                            cam.online = 0;
                            if (did.equals(hostDevice.did)) {
                                hostDevice.online = 0;
                            }
                            // On the first disconnect of the shown device, any running recording
                            // is stopped and its timer cleared, and the live session ends. The
                            // activity stays open.
                            if (did.equals(deviceId) && !disconnectHandled) {
                                disconnectHandled = true;
                                ProtocolMessages.showToast(DoorbellActivity.this, getString(R.string.connstus_disconnect));
                                if (isRecording) {
                                    isRecording = !isRecording;
                                    cameraManager.setRecording(deviceId, false, "", 0, 0);
                                    messageHandler.removeCallbacks(recodeTimerTask);
                                    recodeTimeBuilder.setLength(0);
                                    recodeElapsed = 0;
                                }
                                stopLive(false);
                            }
                            break;
                        case 1:
                            cam.online = 1;
                            if (did.equals(hostDevice.did)) {
                                hostDevice.online = 1;
                            }
                            break;
                        case 3:
                            cam.online = 3;
                            // A password prompt appears only for the shown device with type "00".
                            // OK stores the typed password, marks the device as connecting, and
                            // reconnects with the new password. Later status events then report
                            // the outcome.
                            if (did.equals(deviceId) && "00".equals(cam.dev_type)) {
                                final PasswordInputDialog dialog = new PasswordInputDialog();
                                dialog.showInputDialog(
                                        DoorbellActivity.this,
                                        getString(R.string.host_input_correct_pwd),
                                        getString(R.string.cancel),
                                        getString(R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismissDialog();
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismissDialog();
                                                cam.online = 1;
                                                cam.pw = dialog.getInputText();
                                                if ("A1".equals(cam.dev_type)) {
                                                    CommandRequest req = new CommandRequest(cam.did,
                                                            0, 16,
                                                            ProtocolMessages.PaddedBlockBytes.toBytes(cam.pw.getBytes()));
                                                    cameraManager.sendCommand(req);
                                                } else if ("00".equals(cam.dev_type)) {
                                                    cameraManager.disconnect(cam.did);
                                                    cameraManager.connect(cam.did, cam.pw);
                                                }
                                            }
                                        });
                            }
                            break;
                        // Sends the stored password padded into a block. The code-16 reply then
                        // decides between ready and wrong password.
                        case 2:
                            cam.online = 1;
                            CommandRequest req = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(
                                    cam.pw.getBytes()));
                            cameraManager.sendCommand(req);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shows the four portrait call buttons and calls toggleVoice. Because toggleVoice flips the
     * flag, this opens talk only if it was off.
     */
    public void showAnswerControls() {
        noVoiceText.setVisibility(View.VISIBLE);
        photoText.setVisibility(View.VISIBLE);
        recordText.setVisibility(View.VISIBLE);
        qualityText.setVisibility(View.VISIBLE);
        toggleVoice();
    }

    /**
     * Only online 2 counts as ready. Values 1, 3 and 0 show a connecting, wrong-password or
     * disconnected toast. Any other value returns false without a toast.
     */
    public boolean isDeviceReady(Context context, HostDevBean task) {
        if (task.online == 2) return true;
        if (task.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (task.online == 3) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
        } else if (task.online == 0) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    /**
     * Always stops the stream. If talk is on, it sends command 7 when the device is ready, turns
     * speaking off in the client, restores the idle voice icon for the current orientation and
     * resets the talk timer. Hang-up passes true to close the screen, while disconnect and onPause
     * pass false.
     */
    public void stopLive(boolean finishActivity) {
        stopStream();
        if (voiceEnabled) {
            voiceEnabled = !voiceEnabled;
            if (isDeviceReady(this, hostDevice)) {
                byte[] data = ProtocolMessages.IntToBytes.toBytes(0);
                CommandRequest req = new CommandRequest(deviceId, 0, 7, data);
                cameraManager.sendCommand(req);
            }
            cameraManager.setSpeaking(deviceId, false);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                AppUtils.setTopDrawable(this, voiceButton, R.mipmap.door_bell_scilen_select);
            } else {
                AppUtils.setTopDrawable(this, voiceLandText, R.mipmap.door_bell_lan_scilen_press);
            }
            messageHandler.removeCallbacks(previewTimerTask);
            previewTimeBuilder.setLength(0);
            previewElapsed = 0;
            doorbellStateText.setText("");
        }
        if (finishActivity) {
            finish();
        }
    }

    /**
     * Portrait and landscape buttons share the hang-up, photo and quality cases. Record and voice
     * have separate landscape cases because they update different icons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_answer:
                isAnswering = true;
                answerButton.setVisibility(View.GONE);
                titleLayout.setBackgroundColor(getResources().getColor(R.color.translate));
                // setBottom moves the layout's bottom edge directly rather than through layout
                // parameters.
                answerLayout.setBottom(200);
                showAnswerControls();
                break;
            case R.id.tv_hand_up:
            case R.id.tv_hand_up_lan: // 横竖屏通用
                isAnswering = false;
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    titleLayout.setBackgroundResource(R.mipmap.door_bell_bg);
                }
                // 执行挂断操作
                stopLive(true);
                break;
            case R.id.tv_no_voice:
                toggleVoice();
                break;
            case R.id.tv_photo:
            case R.id.tv_photo_lan: // 横竖屏通用
                // The dialog stays open until onBitmapCaptured reports the snapshot result.
                loadingDialog = new CountdownProgressDialog(this, getText(R.string.live_snapshooting).toString(), true);
                loadingDialog.show();
                cameraView.snapShot();
                break;
            case R.id.tv_quality:
            case R.id.tv_quality_lan: // 横竖屏通用
                loadingDialog = new CountdownProgressDialog(this, getText(R.string.dialog_setting).toString(), true);
                loadingDialog.show();
                // Flips the field between 2 and 1, then passes the new value on. setQuality opens
                // its own dialog, which replaces this one in loadingDialog.
                if (quality == 2) quality = 1;
                else quality = 2;
                setQuality(quality);
                break;
            case R.id.tv_record:
                toggleRecord();
                break;
            case R.id.tv_record_lan:
                isRecording = !isRecording;
                if (isRecording) {
                    AppUtils.setTopDrawable(this, recordLandText, R.mipmap.door_bell_lan_record_press);
                } else {
                    AppUtils.setTopDrawable(this, recordLandText, R.mipmap.door_bell_lan_record_select);
                }
                saveRecording(isRecording ? 0 : 1);
                break;
            case R.id.tv_voice_lan:
                // Landscape copy of toggleVoice. It uses the landscape icons and the same talk
                // timer and commands.
                voiceEnabled = !voiceEnabled;
                if (voiceEnabled) {
                    AppUtils.setTopDrawable(this, voiceLandText, R.mipmap.door_bell_lan_scilen_select);
                    doorbellStateText.setText("00:00:00");
                    messageHandler.post(previewTimerTask);
                } else {
                    AppUtils.setTopDrawable(this, voiceLandText, R.mipmap.door_bell_lan_scilen_press);
                    messageHandler.removeCallbacks(previewTimerTask);
                    previewTimeBuilder.setLength(0);
                    previewElapsed = 0;
                    doorbellStateText.setText("");
                }
                //开启对讲通道
                if (cameraManager.getConnectMode(deviceId) == 1) {
                    byte[] data = ProtocolMessages.TripleIntBytes.toBytes(0, 1001 + 280, 320, (byte) 0);
                    CommandRequest req = new CommandRequest(deviceId, 0, 6, data);
                    cameraManager.sendCommand(req);
                }
                cameraManager.setSpeaking(deviceId, voiceEnabled);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        DisplayMetrics metric1 = new DisplayMetrics();
        ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(metric1);
        int width = metric1.widthPixels;
        int height = metric1.heightPixels;
        // Portrait restores the toolbar, the title and, while answering, the call buttons. It
        // reapplies the portrait voice and record icons from the static flags and hides both
        // landscape bars.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (isAnswering) {
                noVoiceText.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                recordText.setVisibility(View.VISIBLE);
                qualityText.setVisibility(View.VISIBLE);
                doorbellStateText.setVisibility(View.VISIBLE);
            }
            lineText.setVisibility(View.VISIBLE);
            titleView1.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            if (voiceEnabled) {
                AppUtils.setTopDrawable(this, voiceButton, R.mipmap.door_bell_scilen_no_select);
            } else {
                AppUtils.setTopDrawable(this, voiceButton, R.mipmap.door_bell_scilen_select);
            }
            if (isRecording) {
                recordTimeLayout.setVisibility(View.VISIBLE);
                recordTimeText.setVisibility(View.VISIBLE);
                recordPointView.setVisibility(View.VISIBLE);
                AppUtils.setTopDrawable(this, recordButton, R.mipmap.door_bell_record_select);
            } else {
                AppUtils.setTopDrawable(this, recordButton, R.mipmap.door_bell_record_no_select);
            }
            if (isAnswering) {
                titleLayout.setBackgroundColor(getResources().getColor(R.color.translate));
            } else {
                titleLayout.setVisibility(View.VISIBLE);
            }
            landLayout1.setVisibility(View.GONE);
            landLayout2.setVisibility(View.GONE);
            AppUtils.setKeepScreenOn(this, false);
            titleLayout.setVisibility(View.VISIBLE);

            answerLayout.setVisibility(View.VISIBLE);
            doorInfoLayout.setVisibility(View.VISIBLE);
            cameraView.setAutoSize(width, width * 9 / 16, true);
        } else {
            // Landscape hides the portrait controls. noVoiceText becomes INVISIBLE rather than
            // GONE, so it keeps its space. The landscape icons are reapplied from the static
            // flags.
            doorbellStateText.setVisibility(View.GONE);
            noVoiceText.setVisibility(View.INVISIBLE);
            photoText.setVisibility(View.GONE);
            recordText.setVisibility(View.GONE);
            qualityText.setVisibility(View.GONE);
            lineText.setVisibility(View.GONE);
            titleView1.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            AppUtils.setKeepScreenOn(this, true);
            answerLayout.setVisibility(View.GONE);
            doorInfoLayout.setVisibility(View.GONE);
            landLayout1.setVisibility(View.VISIBLE);
            landLayout2.setVisibility(View.VISIBLE);
            cameraView.setAutoSize(16 * height / 9, height, true);
            if (voiceEnabled) {
                AppUtils.setTopDrawable(this, voiceLandText, R.mipmap.door_bell_lan_scilen_select);
            } else {
                AppUtils.setTopDrawable(this, voiceLandText, R.mipmap.door_bell_lan_scilen_press);
            }
            if (isAnswering) {
                titleLayout.setVisibility(View.VISIBLE);
                titleLayout.setBackgroundColor(getResources().getColor(R.color.translate));
            } else {
                titleLayout.setVisibility(View.VISIBLE);
            }
            if (isRecording) {
                recordTimeLayout.setVisibility(View.VISIBLE);
                recordTimeText.setVisibility(View.VISIBLE);
                recordPointView.setVisibility(View.VISIBLE);
                AppUtils.setTopDrawable(this, recordLandText, R.mipmap.door_bell_lan_record_press);
            } else {
                AppUtils.setTopDrawable(this, recordLandText, R.mipmap.door_bell_lan_record_select);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraManager = DeviceClient.getInstance();
        if (cameraManager == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            finish();
            return;
        }
        Log.i("aaaa", "from push mesg---> did " + deviceId);
        isFromPush = getIntent().getBooleanExtra("pushflag", false);
        if (isFromPush) {
            deviceId = getIntent().getStringExtra("did");
        } else {
            deviceId = getIntent().getExtras().getString("_did");
        }
        hostDevice = HostFragment.findHost(this, deviceId);
        if (hostDevice == null) {
            //设备数据为空，退出页面
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        activeState = 1;
        // A push launch for an offline device re-initialises and reconfigures the client, re-adds
        // the device with connect mode 0x7E and connects with its stored password.
        if (hostDevice.online == 0 && isFromPush) {
            DeviceClient.getInstance().init(getApplicationContext());
            DeviceClient.getInstance().configure(getApplicationContext(), AppUtils.getClientConfig(this));
            cameraManager.removeDevice(hostDevice.did);
            cameraManager.addDevice(hostDevice.did);
            cameraManager.setConnectMode(hostDevice.did, 0x7E);
            cameraManager.connect(hostDevice.did, hostDevice.pw);
        }
        setContentView(R.layout.activity_door_bel);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before talk can start.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        initViews();
        //注册设备回调
        cameraManager.setCallback(this);
        CameraInfo camera = cameraManager.getCameraInfo(deviceId);
        // Without camera info from the client, the GL view is not bound and the video size is not
        // set.
        if (camera != null) {
            camera.setGlView(cameraView);
            cameraManager.setMode(deviceId, 1);
            cameraView.initView(camera);
            cameraView.setOpenGLCamraInterface(this);
            DisplayMetrics metric = new DisplayMetrics();// 创建一个display metrics 对象
            ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;
            cameraView.setAutoSize(width, 9 * width / 16, true);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.releaseGl();
        }
        activeState = 0;
        if (isRecording) {
            toggleRecord();
        }
        messageHandler.removeCallbacks(recodeTimerTask);
        finish();
    }

    @Override
    public void onInitMp4Res(final int code) {
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                // Closes the dialog opened by saveRecording. Code 1 (the client's "file open")
                // starts the recording timer and any other code shows a failure toast.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (code == 1) {
                    recordTimeLayout.setVisibility(View.VISIBLE);
                    recordTimeText.setVisibility(View.VISIBLE);
                    recordPointView.setVisibility(View.VISIBLE);
                    messageHandler.post(recodeTimerTask);
                } else {
                    ProtocolMessages.showToast(DoorbellActivity.this, getText(R.string.live_init_mp4_fail).toString());
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through handleBack, and the key is consumed there. Other keys are passed on to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelpDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLive(false);
        cameraManager.setCallback(null);
        ProtocolMessages.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager.setCallback(this);
        loadingDialog = new CountdownProgressDialog(this, getText(R.string.dialog_loading).toString(), false);
        loadingDialog.show();
        startStream();
        isAnswering = true;
        answerButton.setVisibility(View.GONE);
        answerLayout.setBottom(200);
    }

    @Override
    public void onUpdateFpsAndOnlines(final int fps, final int onlines, final int speed) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fpsText.setText(fps + "fps");
                    onlinesText.setText(onlines + "");
                    speedText.setText(speed + "kb/s");
                }
            });
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height, boolean isH264) {
        videoWidth = width;
        videoHeight = height;
        messageHandler.sendEmptyMessage(123456);
    }

    @Override
    public void onBitmapCaptured(final Bitmap bmp) {
        if (bmp != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String dirPath = AppUtils.getImageDirPath(DoorbellActivity.this, deviceId);
                    String fileName = titleText.getText().toString() + "_" + new Date().getTime() + ".png";
                    boolean flag = AppUtils.saveBitmapToFile(bmp, dirPath, fileName);
                    if (flag) {
                        runOnUiThread(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ProtocolMessages.showToast(DoorbellActivity.this, getText(R.string.live_snapshoot_yes).toString());
                            }
                        });
                    } else {
                        runOnUiThread(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ProtocolMessages.showToast(DoorbellActivity.this, getText(R.string.insert_sdcare).toString());
                            }
                        });
                    }
                }
            }).start();
        } else {
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ProtocolMessages.showToast(DoorbellActivity.this, getText(R.string.live_snapshoot_no).toString());
                }
            });
        }
    }

    /**
     * These interface callbacks are empty, so timestamps, decoder failures, device lists, failed
     * commands and sent-request notices have no effect on this screen.
     */
    @Override
    public void onTimestamp(long timestamp) {

    }

    @Override
    public void onDecoderFailed(String msg) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> devList) {

    }

    @Override
    public void onCommandFailed(DeviceEvent cmdFail) {

    }

    @Override
    public void onRequestSent(DeviceEvent command) {

    }

}
