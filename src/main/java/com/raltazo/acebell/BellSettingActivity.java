/*
 * Shows and edits the settings of one doorbell channel on a host, picked by the "_did" and
 * "dev_index" extras: its name, motion sensitivity, volume and speak mode, plus links to the
 * unlock, push, ring-tone and info screens. Changes go out as CommandRequest objects through the
 * shared DeviceClient. Replies and connection changes come back through the DeviceCallback
 * methods, which wrap them in Messages for a main-looper Handler keyed by the reply code or
 * status. The Handler updates the cached levels and labels and the connection code stored on the
 * host's CameraData, and it dismisses the single loadingDialog that a request shows. onCreate must
 * finish its lookups before initViews runs, because initViews reads hostName, deviceType and the
 * channel of hostDev.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.recode.HostFragment;

import com.raltazo.acebell.activity.UnlockPwdSettingActivity;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.ui.VolumeSelectListener;

import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.db.ConfigStore;

/**
 * Registered as its own click, key and device-callback listener, so one instance receives both UI
 * events and device traffic.
 */
public class BellSettingActivity extends AppCompatActivity
        implements View.OnClickListener, DeviceCallback, View.OnKeyListener {

    // 1 while this screen is open, 0 after it is destroyed
    public static int running;
    /**
     * Set in onCreate from the channel's payload bytes, before initViews copies it into
     * originalHostName; being static, it keeps the last opened screen's value after this one
     * closes.
     */
    public static String hostName;
    /**
     * Target of every CommandRequest this screen sends; static, so each new instance overwrites it
     * in onCreate, and handler paths compare incoming dids against it before closing the loading
     * dialog.
     */
    public static String currentDid;

    /**
     * Set in onCreate only when camIndex >= 0 and a did is present; its online field gates every
     * setting change through isDeviceOnline.
     */
    private HostDevBean hostDev;
    /**
     * Copy of the channel's channelId, -1 until onCreate reads it; passed to the push and
     * ring-tone screens as "type" and used to hide the unlock row when it equals 117.
     */
    private int deviceType = -1;
    /**
     * Only one dialog is tracked: each new request overwrites this field, and every dismissal path
     * also sets it to null so a later reply does not dismiss it again.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Shared DeviceClient singleton; when getInstance returns null, onCreate stops after building
     * the views and onResume skips registration.
     */
    private DeviceClient sessionManager = null;
    /**
     * Index into hostDev.getstCamList() from the "dev_index" extra; -1 when the extra is absent,
     * which makes onCreate skip all setup.
     */
    private int camIndex = -1;
    /**
     * 0 to 3, matching the positions in motionItems; sent to the device multiplied by 25, so level
     * 2 goes out as 50.
     */
    private int motionLevel = 0;
    /**
     * 0 to 2, matching the positions in volumeItems; a reply value above 2 is stored as 0.
     */
    private int volumeLevel = 0;
    /**
     * 0 or 1, matching the positions in speakItems; read from the int at offset 4 of the
     * speak-mode reply.
     */
    private int speakMode = 0;

    /**
     * Motion choices in level order: close, low, middle, high; the last three are the same bean
     * objects that volumeItems holds.
     */
    private List<MoreServiceDetailBean> motionItems = new ArrayList<>();
    private List<MoreServiceDetailBean> volumeItems = new ArrayList<>();
    private List<MoreServiceDetailBean> speakItems = new ArrayList<>();
    int unusedCount = 0;

    private TextView titleView;
    private EditText hostNameEdit;
    private ImageButton hostNameButton;
    private String originalHostName;
    /**
     * Name last sent to the device; the name reply counts as success only when the returned text
     * equals it.
     */
    private String pendingHostName;

    /**
     * Text of the current motion choice; dialogs find the checked item by comparing each bean's
     * description with it, so while it is null no item is checked.
     */
    private String motionLabel;
    /**
     * Same role as motionLabel for volumeItems; null until a volume reply or selection sets it.
     */
    private String volumeLabel;

    private RelativeLayout ringToneLayout;
    private RelativeLayout pushSettingLayout;
    private RelativeLayout motionLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout unlockLayout;
    private RelativeLayout speakModeLayout;
    private RelativeLayout infoLayout;
    private TextView lineView;
    /**
     * Passed with alpha 0 to StatusBarUtil.setTranslucentForImageView in onCreate.
     */
    private View needOffsetView;

    // number of initial setting replies still awaited before the loading dialog closes
    private int pendingResponses = 2;

    /**
     * Runs on the main looper, so the views, dialog and fields it touches change on the UI thread
     * wherever the callbacks arrive. message.what is either a reply code from onResponse or a
     * status from onConnectionStatus. The bundle always carries "did", and "resp" is null for
     * status messages.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            byte[] payload = data.getByteArray("resp");
            String did = data.getString("did");
            CameraData cameraData = HostFragment.findHost(BellSettingActivity.this, did);

            // Messages for hosts that HostFragment.findHost cannot find are dropped before any
            // case runs.
            if (cameraData == null) {
                return;
            }

            Log.i("aaaa", "cmd_id:" + message.what + "==data:" + payload);

            switch (message.what) {
                // Status 2 arrives here from onConnectionStatus; the settings are read again after
                // a 4000 ms delay posted on this same handler.
                case 2:
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BellSettingActivity.this.requestDeviceSettings();
                        }
                    }, 4000L);
                    break;
                // The onConnectionStatus runnable has no branch for status 3, so only this case
                // marks the host online = 3 and shows the wrong-password toast.
                case 3:
                    cameraData.online = 3;
                    Context context = BellSettingActivity.this;
                    ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
                    break;
                // A first int of 0 counts as success; after that the same command 3 with (0, 0)
                // that saveAndFinish sends goes out.
                case 805:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (ByteUtil.readInt(payload, 0) == 0) {
                        Context context2 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context2, context2.getString(R.string.host_setting_success));

                        byte[] bytes = ProtocolMessages.TwoIntBytes.toBytes(0, 0);
                        CommandRequest request = new CommandRequest(currentDid, 0, 3, bytes);
                        sessionManager.sendCommand(request);
                    } else {
                        Context context2 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context2, context2.getString(R.string.host_setting_fail));
                    }
                    break;
                // Shares pendingResponses with cases 33155 and 33289. The dialog closes only when
                // the count reaches exactly 0, so a third reply drives it to -1 and leaves the
                // dialog alone.
                case 807:
                    pendingResponses--;
                    if (pendingResponses == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    ByteUtil.readInt(payload, 0);
                    // Sensitivity is the int at byte offset 4. The ranges map back to levels so
                    // that values sent as level × 25 round-trip: 25 reads back as level 1, 50
                    // falls in 26..50 as level 2, and 75 as level 3. Any value above 50 or below 0
                    // lands in the last branch as level 3.
                    int sensitivity = ByteUtil.readInt(payload, 4);
                    Log.i("aaaa", "sensitivity:" + sensitivity);

                    if (sensitivity == 0) {
                        motionLabel = getString(R.string.host_setting_close);
                        motionLevel = 0;
                    } else if (sensitivity > 0 && sensitivity <= 25) {
                        motionLabel = getString(R.string.host_setting_low);
                        motionLevel = 1;
                    } else if (sensitivity > 25 && sensitivity <= 50) {
                        motionLabel = getString(R.string.host_setting_midui);
                        motionLevel = 2;
                    } else {
                        motionLabel = getString(R.string.host_setting_hight);
                        motionLevel = 3;
                    }
                    break;
                // A first int of 0 marks the host connected (online 2), and anything else marks it
                // wrong-password (online 3). The toast and dialog dismissal happen only for the
                // host this screen shows.
                case 16:
                    if (ByteUtil.readInt(payload, 0) == 0) {
                        cameraData.online = 2;
                        if (did.equals(currentDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            Context context3 = BellSettingActivity.this;
                            ProtocolMessages.showToast(context3, context3.getString(R.string.connstus_connected));
                        }
                        break;
                    }

                    cameraData.online = 3;
                    if (did.equals(currentDid) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        Context context4 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context4, context4.getString(R.string.connstus_wrong_password));
                    }
                    break;
                case 33115:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // The name occupies the first 24 bytes; copying them into a zero-filled
                    // 28-byte buffer leaves at least four zero bytes after it.
                    byte[] nameBytes = new byte[28];
                    System.arraycopy(payload, 0, nameBytes, 0, 24);
                    String returnedName = ProtocolMessages.decodeUtf8Terminated(nameBytes);
                    Log.i("aaaa", "retrun_name:" + returnedName);

                    // On a match, the new name is stored in ConfigStore under hostDev.id, and the
                    // same 24 bytes overwrite the channel's cached payload, which onCreate decodes
                    // into hostName.
                    if (returnedName.equals(pendingHostName)) {
                        ConfigStore.getInstance(BellSettingActivity.this).updateName(pendingHostName, hostDev.id);
                        Context context5 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context5, context5.getString(R.string.host_setting_success));
                        System.arraycopy(payload, 0, hostDev.getstCamList().get(camIndex).payload, 0, 24);
                        Context context6 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context6, context6.getString(R.string.host_setting_success));
                    } else {
                        Context context7 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context7, context7.getString(R.string.host_setting_fail));
                    }
                    break;
                // Speak mode is the int at offset 4; like the motion and volume cases, this one
                // counts toward pendingResponses.
                case 33155:
                    pendingResponses--;
                    if (pendingResponses == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    speakMode = ByteUtil.readInt(payload, 4);
                    break;
                // The dialog is closed unconditionally, and success or failure is told apart only
                // by the first int, 0 meaning success.
                case 33157:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (ByteUtil.readInt(payload, 0) == 0) {
                        Context context8 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context8, context8.getString(R.string.host_setting_success));
                    } else {
                        Context context9 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context9, context9.getString(R.string.host_setting_fail));
                    }
                    break;
                case 33289:
                    pendingResponses--;
                    if (pendingResponses == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // Volume is the signed byte at index 1. Values above 2 are forced to 0 and
                    // labelled low, so 5 becomes 0. A negative byte matches no branch, so
                    // volumeLabel keeps its previous text while volumeLevel takes the negative
                    // value.
                    byte volume = payload[1];
                    Log.i("aaaa", "volume:" + volume);
                    if (volume > 2) {
                        Log.i("aaaa", "error volume:" + 0);
                        volume = 0;
                    }

                    if (volume == 0) {
                        volumeLabel = getString(R.string.host_setting_low);
                    } else if (volume == 1) {
                        volumeLabel = getString(R.string.host_setting_midui);
                    } else if (volume == 2) {
                        volumeLabel = getString(R.string.host_setting_hight);
                    }

                    volumeLevel = volume;
                    break;
                // Same result handling as case 33157: the dialog closes first, and the toast is
                // chosen from the first int.
                case 33291:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (ByteUtil.readInt(payload, 0) == 0) {
                        Context context10 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context10, context10.getString(R.string.host_setting_success));
                    } else {
                        Context context11 = BellSettingActivity.this;
                        ProtocolMessages.showToast(context11, context11.getString(R.string.host_setting_fail));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Channels below 100 get command 3 with (0, 0) before the activity closes, the counterpart of
     * the (0, 2) command onCreate sends to that same channel range; channels 100 and up close
     * without sending.
     */
    private void saveAndFinish() {
        if (this.hostDev.getstCamList().get(this.camIndex).channelId < 100) {
            byte[] bytes = ProtocolMessages.TwoIntBytes.toBytes(0, 0);
            CommandRequest request = new CommandRequest(currentDid, 0, 3, bytes);
            sessionManager.sendCommand(request);
        }
        finish();
    }

    /**
     * Wires the toolbar, the name editor and the setting rows; it must run after onCreate has set
     * hostDev, camIndex, deviceType and hostName, since it reads all four.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.door_setting_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        // Toolbar back goes through saveAndFinish, the same path as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BellSettingActivity.this.saveAndFinish();
            }
        });

        hostNameEdit = (EditText) findViewById(R.id.et_host_name);
        hostNameButton = (ImageButton) findViewById(R.id.ibtn_setting_host_name);
        hostNameButton.setOnClickListener(this);

        ringToneLayout = (RelativeLayout) findViewById(R.id.rl_host_push_ring_tone);

        // Kept so saveHostName can skip sending when the entered text equals the name shown on
        // entry.
        originalHostName = hostName;

        hostNameEdit.setText(originalHostName);
        hostNameEdit.setOnKeyListener(this);
        // Shared devices may not be renamed. When the field gains focus, such a device gets a
        // notice, a hidden keyboard and dropped focus instead of the save button. For any device,
        // losing focus hides the button again.
        hostNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (BellSettingActivity.this.hostDev.isShareDevice) {
                        final AlertDialogHelper alert = AlertDialogHelper.getInstance();
                        alert.showSingleButtonDialog(
                                BellSettingActivity.this,
                                BellSettingActivity.this.getText(R.string.dialog_hint).toString(),
                                BellSettingActivity.this.getText(R.string.share_device_not_setting2).toString(),
                                BellSettingActivity.this.getText(R.string.host_setting_close).toString(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alert.dismiss();
                                    }
                                }
                        );

                        InputMethodManager imm = (InputMethodManager) BellSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(BellSettingActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        BellSettingActivity.this.hostNameEdit.clearFocus();
                        BellSettingActivity.this.hostNameEdit.setCursorVisible(false);
                    } else {
                        BellSettingActivity.this.hostNameButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    BellSettingActivity.this.hostNameButton.setVisibility(View.GONE);
                }
            }
        });

        // Called once per onCreate; a second call would append duplicate beans to all three lists.
        buildSettingLists();

        motionLayout = (RelativeLayout) findViewById(R.id.rl_host_motion_setting);
        motionLayout.setOnClickListener(this);
        imageLayout = (RelativeLayout) findViewById(R.id.rl_host_image_setting);
        imageLayout.setOnClickListener(this);
        unlockLayout = (RelativeLayout) findViewById(R.id.rl_host_unlock_setting);
        unlockLayout.setOnClickListener(this);

        // Since deviceType was copied from channelId, the unlock row is hidden only for channel
        // 117.
        if (deviceType != -1 && deviceType == 117) {
            unlockLayout.setVisibility(View.GONE);
        }

        speakModeLayout = (RelativeLayout) findViewById(R.id.rl_host_speak_mode);
        speakModeLayout.setOnClickListener(this);
        lineView = (TextView) findViewById(R.id.tv_line);
        Log.i("aaaa", "name:" + this.hostDev.getstCamList().get(this.camIndex).payload + "type:" + this.hostDev.getstCamList().get(this.camIndex).channelId);

        // Only channels 101 and 117 show the speak-mode row and its divider, the same test
        // requestDeviceSettings uses before reading speak mode.
        if (this.hostDev.getstCamList().get(this.camIndex).channelId == 101 || this.hostDev.getstCamList().get(this.camIndex).channelId == 117) {
            speakModeLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }

        infoLayout = (RelativeLayout) findViewById(R.id.rl_host_info);
        infoLayout.setOnClickListener(this);
    }

    /**
     * Sends two or three reads to currentDid, each built from the channel's version: 806 and 33288
     * always, and 33154 only for channels 101 and 117. Handler cases 807, 33289 and 33155 each
     * decrement pendingResponses, which starts at 2 and is not reset here, so repeated calls push
     * it further below zero. onCreate calls this for channels 100 and up, and the handler calls it
     * again 4 s after each status-2 message.
     */
    private void requestDeviceSettings() {
        byte[] motionBytes = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(this.hostDev.getstCamList().get(this.camIndex).version);
        CommandRequest motionRequest = new CommandRequest(currentDid, 0, 806, motionBytes);
        sessionManager.sendCommand(motionRequest);

        byte[] volumeBytes = AVIOCTRLDEFs.SMsgAVIoctrlGetDoorbellVolumeReq.createBuff(this.hostDev.getstCamList().get(this.camIndex).version);
        CommandRequest volumeRequest = new CommandRequest(currentDid, 0, 33288, volumeBytes);
        sessionManager.sendCommand(volumeRequest);

        if (this.hostDev.getstCamList().get(this.camIndex).channelId == 101 || this.hostDev.getstCamList().get(this.camIndex).channelId == 117) {
            byte[] speakBytes = AVIOCTRLDEFs.SMsgAVIoctrlGetDoorbellSpeakModeReq.createBuff(this.hostDev.getstCamList().get(this.camIndex).version);
            CommandRequest speakRequest = new CommandRequest(currentDid, 0, 33154, speakBytes);
            sessionManager.sendCommand(speakRequest);
        }
    }

    /**
     * Builds the dialog choices in index order, so a list position equals the level stored for it:
     * motion 0-3, volume 0-2, speak 0-1. The low, middle and high beans are shared by volumeItems
     * and motionItems, so a check flag set in one list shows in the other. For that reason each
     * click handler re-marks its list before showing the dialog.
     */
    private void buildSettingLists() {
        MoreServiceDetailBean bean = new MoreServiceDetailBean();
        bean.setDes(getString(R.string.host_setting_close));
        bean.setIsCheck(false);
        MoreServiceDetailBean bean2 = new MoreServiceDetailBean();
        bean2.setDes(getString(R.string.host_setting_low));
        bean2.setIsCheck(false);
        MoreServiceDetailBean bean3 = new MoreServiceDetailBean();
        bean3.setDes(getString(R.string.host_setting_midui));
        bean3.setIsCheck(false);
        MoreServiceDetailBean bean4 = new MoreServiceDetailBean();
        bean4.setDes(getString(R.string.host_setting_hight));
        bean4.setIsCheck(false);
        MoreServiceDetailBean bean5 = new MoreServiceDetailBean();
        bean5.setDes("50HZ");
        bean5.setIsCheck(false);
        MoreServiceDetailBean bean6 = new MoreServiceDetailBean();
        bean6.setDes("60HZ");
        bean6.setIsCheck(false);

        volumeItems.add(bean2);
        volumeItems.add(bean3);
        volumeItems.add(bean4);

        motionItems.add(bean);
        motionItems.add(bean2);
        motionItems.add(bean3);
        motionItems.add(bean4);

        MoreServiceDetailBean bean7 = new MoreServiceDetailBean();
        bean7.setDes(getString(R.string.host_setting_speak_mode_single));
        bean7.setIsCheck(true);
        MoreServiceDetailBean bean8 = new MoreServiceDetailBean();
        bean8.setDes(getString(R.string.host_setting_speak_mode_double));
        bean8.setIsCheck(false);

        speakItems.add(bean7);
        speakItems.add(bean8);
    }

    /**
     * Checks run in order: host online, non-empty, changed from originalHostName, no invalid
     * characters, at most 24 bytes; a failure sends nothing. On Android the default charset is
     * UTF-8, so the length check matches the encoded payload: eight 3-byte characters give 24
     * bytes and pass, while nine give 27 and are rejected.
     */
    private void saveHostName(String name) {
        if (isDeviceOnline(this, hostDev)) {
            if (TextUtils.isEmpty(name)) {
                ProtocolMessages.showToast(this, getString(R.string.host_setting_name_empt));
            } else if (name.equals(originalHostName)) {
                return;
            } else {
                if (ProtocolMessages.containsInvalidChar(name.trim())) {
                    ProtocolMessages.showToast(this, getString(R.string.nick_name_emoji));
                    return;
                }

                if (name.getBytes().length > 24) {
                    final AlertDialogHelper alert = AlertDialogHelper.getInstance();
                    alert.showSingleButtonDialog(
                            this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.host_setting_name_rule).toString(),
                            getText(R.string.recode_setting_off).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert.dismiss();
                                }
                            }
                    );
                    return;
                }

                // The dialog stays up until a handler case or a connection-status path dismisses
                // it or a later request replaces it.
                loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading),
                        false);
                loadingDialog.show();

                try {
                    // Stored before sending so the name reply can be compared against it.
                    pendingHostName = name;

                    byte[] entered = new byte[24];
                    byte[] utf8 = name.getBytes("utf-8");
                    System.arraycopy(utf8, 0, entered, 0, utf8.length);

                    // The UTF-8 bytes are encoded together with the channel's version.
                    byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlSetDevofcamNameReq.parseContent(
                            hostDev.getstCamList().get(camIndex).version,
                            utf8);

                    CommandRequest request = new CommandRequest(currentDid, 0, 33114, payload);
                    sessionManager.sendCommand(request);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
        }
    }

    /**
     * Maps the host's online code to yes or no and says why not. Code 2 is usable, while 1, 3 and
     * 0 show connecting, wrong-password and disconnected toasts. Any other value returns false
     * with no toast. The handler and the onConnectionStatus runnable write these codes.
     */
    public boolean isDeviceOnline(Context context, HostDevBean bean) {
        if (bean.online == 2) {
            return true;
        } else if (bean.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (bean.online == 3) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
            return false;
        } else {
            if (bean.online == 0) {
                ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
            }
            return false;
        }
    }

    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            ResponseData response = event.response;
            byte[] payload = response.data;
            int[] keys = response.codes;
            String did = event.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", payload);

            Message message = messageHandler.obtainMessage();
            message.what = keys[0];
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onConnectionStatus(final DeviceEvent event) {
        if (event != null) {
            final String did = event.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);

            Message message = messageHandler.obtainMessage();
            message.what = event.status;
            message.setData(bundle);
            messageHandler.sendMessage(message);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraData cameraData = HostFragment.findHost(BellSettingActivity.this, did);
                    if (cameraData == null) {
                        return;
                    }

                    int type = event.status;
                    // Status 0 marks the host offline; the dialog and the disconnected toast apply
                    // only when the did is this screen's host.
                    if (type == 0) {
                        if (did.equals(BellSettingActivity.currentDid) && BellSettingActivity.this.loadingDialog != null) {
                            BellSettingActivity.this.loadingDialog.dismiss();
                            BellSettingActivity.this.loadingDialog = null;
                            Context context = BellSettingActivity.this;
                            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
                        }
                        cameraData.online = 0;
                    } else if (type == 1) {
                        cameraData.online = 1;
                    } else if (type == 2) {
                        // When getLoginStatus returns 1, the host stays at online 1 and command 16
                        // goes out with the host password padded by PaddedBlockBytes; handler case
                        // 16 then sets online to 2 or 3. Any other login status marks the host
                        // connected at once.
                        if (BellSettingActivity.this.sessionManager.getLoginStatus(did) == 1) {
                            cameraData.online = 1;

                            CommandRequest request = new CommandRequest(did, 0, 16,
                                    ProtocolMessages.PaddedBlockBytes.toBytes(cameraData.pw.getBytes()));
                            sessionManager.sendCommand(request);
                            Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                        } else {
                            if (did.equals(BellSettingActivity.currentDid) && BellSettingActivity.this.loadingDialog != null) {
                                BellSettingActivity.this.loadingDialog.dismiss();
                                BellSettingActivity.this.loadingDialog = null;
                                Context context2 = BellSettingActivity.this;
                                ProtocolMessages.showToast(context2, context2.getString(R.string.connstus_connected));
                            }
                            cameraData.online = 2;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onTimeout(DeviceEvent event) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveAndFinish();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        int id = view.getId();

        if (hostDev.isShareDevice) {
            final AlertDialogHelper alert = AlertDialogHelper.getInstance();
            alert.showSingleButtonDialog(
                    this,
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.share_device_not_setting2).toString(),
                    getText(R.string.host_setting_close).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    }
            );
            return;
        }

        if (id == R.id.ibtn_setting_host_name) {
            saveHostName(hostNameEdit.getText().toString());
            return;
        }

        // Marks the item whose text equals motionLabel before the dialog opens, because the volume
        // dialog may have changed the shared bean flags.
        if (id == R.id.rl_host_motion_setting) {
            for (MoreServiceDetailBean motionItem : motionItems) {
                if (motionItem.getDes().equals(motionLabel)) {
                    motionItem.setIsCheck(true);
                } else {
                    motionItem.setIsCheck(false);
                }
            }

            final VolumeSelectListener motionListener = new VolumeSelectListener() {
                @Override
                public void onSelect(MoreServiceDetailBean bean, int index) {
                    // Nothing is sent when the host is offline or the chosen index equals the
                    // current level. Otherwise the level and label are updated before the device
                    // answers, and level × 25 is sent, so index 3 sends 75. The item checks are
                    // then moved to the chosen bean.
                    if (isDeviceOnline(BellSettingActivity.this, hostDev)) {
                        if (motionLevel == index) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(BellSettingActivity.this, getString(R.string.dialog_loading),
                                false);
                        loadingDialog.show();
                        motionLabel = bean.getDes();
                        motionLevel = index;

                        byte[] motionBytes = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(
                                hostDev.getstCamList().get(camIndex).version, motionLevel * 25);
                        Log.i("aaaa", "chn:" + hostDev.getstCamList().get(camIndex).version + "--sensitivity:" + (motionLevel * 25));

                        CommandRequest request = new CommandRequest(currentDid, 0, 804, motionBytes);
                        sessionManager.sendCommand(request);

                        for (MoreServiceDetailBean motionItem : motionItems) {
                            if (motionItem.getDes().equals(bean.getDes())) {
                                motionItem.setIsCheck(true);
                            } else {
                                motionItem.setIsCheck(false);
                            }
                        }
                    }
                }
            };
            motionListener.setCurrentIndex(motionLevel);
            motionListener.show(this, motionItems, 2);
            return;
        }

        // This row edits volume, whatever its id says: it uses volumeItems, volumeLabel and
        // volumeLevel.
        if (id == R.id.rl_host_image_setting) {
            for (MoreServiceDetailBean volumeItem : volumeItems) {
                if (volumeItem.getDes().equals(volumeLabel)) {
                    volumeItem.setIsCheck(true);
                } else {
                    volumeItem.setIsCheck(false);
                }
            }

            final VolumeSelectListener volumeListener = new VolumeSelectListener() {
                @Override
                public void onSelect(MoreServiceDetailBean bean, int index) {
                    // Same guard as the motion selector: an offline host or an unchanged index
                    // sends nothing, and otherwise the cached level and label change before the
                    // reply.
                    if (isDeviceOnline(BellSettingActivity.this, hostDev)) {
                        if (volumeLevel == index) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(BellSettingActivity.this, getString(R.string.dialog_loading),
                                false);
                        loadingDialog.show();
                        volumeLabel = bean.getDes();
                        volumeLevel = index;

                        // Both version and level are narrowed to bytes; levels 0-2 keep their
                        // value through the cast.
                        byte[] volBytes = AVIOCTRLDEFs.SMsgAVIoctrlSetDoorbellVolumeReq.createBuff(
                                (byte) hostDev.getstCamList().get(camIndex).version,
                                (byte) volumeLevel);
                        CommandRequest request = new CommandRequest(currentDid, 0, 33290, volBytes);
                        sessionManager.sendCommand(request);

                        for (MoreServiceDetailBean volumeItem : volumeItems) {
                            if (volumeItem.getDes().equals(bean.getDes())) {
                                volumeItem.setIsCheck(true);
                            } else {
                                volumeItem.setIsCheck(false);
                            }
                        }
                    }
                }
            };
            volumeListener.setCurrentIndex(volumeLevel);
            volumeListener.show(this, volumeItems, 3);
            return;
        }

        // Passes the did and channel index under the "_did" and "dev_index" keys, the same keys
        // this screen reads.
        if (id == R.id.rl_host_unlock_setting) {
            Intent intent = new Intent(this, UnlockPwdSettingActivity.class);
            intent.putExtra("_did", currentDid);
            intent.putExtra("dev_index", camIndex);
            startActivity(intent);
            return;
        }

        if (id == R.id.rl_host_speak_mode) {
            // Only two fixed items exist, so the checks come straight from speakMode.
            speakItems.get(0).setIsCheck(speakMode == 0);
            speakItems.get(1).setIsCheck(speakMode == 1);

            final VolumeSelectListener speakListener = new VolumeSelectListener() {
                @Override
                public void onSelect(MoreServiceDetailBean bean, int index) {
                    // Offline or unchanged choices send nothing; the item checks are not updated
                    // here but are rebuilt from speakMode the next time the row is clicked.
                    if (isDeviceOnline(BellSettingActivity.this, hostDev)) {
                        if (speakMode == index) {
                            return;
                        }
                        loadingDialog = new CountdownProgressDialog(BellSettingActivity.this, getString(R.string.dialog_loading),
                                false);
                        loadingDialog.show();
                        speakMode = index;

                        byte[] speakBytes = AVIOCTRLDEFs.SMsgAVIoctrlSetDoorbellSpeakModeReq.createBuff(
                                hostDev.getstCamList().get(camIndex).version,
                                speakMode);
                        CommandRequest request = new CommandRequest(currentDid, 0, 33156, speakBytes);
                        sessionManager.sendCommand(request);
                    }
                }
            };
            speakListener.setCurrentIndex(speakMode);
            speakListener.show(this, speakItems, 8);
            return;
        }

        // This row and the ring-tone row get their listeners in onCreate only for channels 100 and
        // up, so these branches are reached only there.
        if (id == R.id.rl_host_push_setting) {
            Intent intent = new Intent(this, HostPushSettingActivity.class);
            intent.putExtra("_did", currentDid);
            intent.putExtra("cam_index", camIndex);
            intent.putExtra("dev_type", hostDev.dev_type);
            intent.putExtra("type", deviceType);
            startActivity(intent);
            return;
        }

        if (id == R.id.rl_host_push_ring_tone) {
            Intent intent = new Intent(this, HostToneSettingActivity.class);
            intent.putExtra("_did", currentDid);
            intent.putExtra("cam_index", camIndex);
            intent.putExtra("type", deviceType);
            startActivity(intent);
            return;
        }

        // Unlike the other screens, this one receives the channel index under the "chn" key.
        if (id == R.id.rl_host_info) {
            Intent intent = new Intent(this, BellSystemInfoActivity.class);
            intent.putExtra("_did", currentDid);
            intent.putExtra("chn", camIndex);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bell_setting_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keyboard does not open on entry even though the name field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        StatusBarUtil.setTranslucentForImageView(this, 0, needOffsetView = (View) findViewById(R.id.view_need_offset));

        // Set before the extras are checked, so it reads 1 even when setup is skipped.
        running = 1;
        currentDid = getIntent().getStringExtra("_did");
        camIndex = getIntent().getIntExtra("dev_index", -1);

        if (camIndex >= 0) {
            String str = currentDid;
            if (str != null) {
                hostDev = HostFragment.findHost(this, str);
                // The name is decoded from the channel's payload, the same bytes that the
                // name-reply case overwrites after a successful rename.
                hostName = ProtocolMessages.decodeUtf8Terminated(hostDev.getstCamList().get(camIndex).payload);
                deviceType = hostDev.getstCamList().get(camIndex).channelId;

                Log.i("aaaa", "hostName: " + hostName);
                Log.i("aaaa", "dev_type: " + hostDev.dev_type);
                Log.i("aaaa", "type: " + deviceType);
                Log.i("aaaa", "HostDevBean.toString(): " + hostDev.toString());

                initViews();

                // The views are already built at this point, so when no client is available the
                // screen shows but cannot send anything.
                sessionManager = DeviceClient.getInstance();
                if (sessionManager == null) {
                    ProtocolMessages.showToast(this, getString(R.string.init_fail));
                    return;
                }

                // Registers this activity for replies and status changes; onResume registers it
                // again.
                sessionManager.setCallback(this);

                if (hostDev.getstCamList().get(camIndex).channelId >= 100) {
                    pushSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_push_setting);
                    pushSettingLayout.setVisibility(View.VISIBLE);
                    pushSettingLayout.setOnClickListener(this);

                    ringToneLayout.setVisibility(View.VISIBLE);
                    ringToneLayout.setOnClickListener(this);

                    requestDeviceSettings();
                } else {
                    if (!hostDev.isShareDevice) {
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading),
                                false);
                        loadingDialog.show();

                        // The channel index goes in the third int of command 1; command 3 carries
                        // (0, 2), which saveAndFinish later follows with (0, 0).
                        byte[] bytes = ProtocolMessages.ThreeIntBytes.toBytes(0, 0, camIndex);

                        CommandRequest request = new CommandRequest(currentDid, 0, 1, bytes);
                        sessionManager.sendCommand(request);

                        byte[] bytes2 = ProtocolMessages.TwoIntBytes.toBytes(0, 2);
                        CommandRequest request2 = new CommandRequest(currentDid, 0, 3, bytes2);
                        sessionManager.sendCommand(request2);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy; hostName and currentDid keep their last values.
        running = 0;
    }

    /**
     * Consumes only the Enter key-down; other keys and the Enter key-up return false and pass
     * through.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter, once as it goes down, both saves the name and closes the keyboard.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            saveHostName(hostNameEdit.getText().toString());

            hostNameButton.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            hostNameEdit.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * No-op: this screen does not use device lists.
     */
    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {
    }

    /**
     * No-op: connection changes come through onConnectionStatus instead.
     */
    @Override
    public void onConnected(DeviceEvent event) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume, including the first one right after onCreate, whenever
        // sessionManager was set there.
        if (sessionManager != null) {
            sessionManager.setCallback(this);
        }
    }
}
