/*
 * Shows and changes a host device's gateway sound options through the shared DeviceClient, using
 * two switches for a visible flag and a push-calling flag, plus a volume picker row. onCreate
 * reads the device id, camera index and type from the intent, registers this activity as the
 * client's callback, sends the get request and shows a loading dialog. onResponse and
 * onConnectionStatus pack the device id and payload into a Message for messageHandler, which runs
 * on the main thread and switches on the code to update the device's online state, fill the
 * switches or report a set result. Switch changes and volume picks send set commands back through
 * the same client, and the dialog is closed by the get-reply, set-reply or disconnect case.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import com.jaeger.library.StatusBarUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.VolumeSelectListener;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.List;

public class HostToneSettingActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener {

    /**
     * Device type from the intent's "type" extra; -1 when the extra is absent, and 117 hides the
     * push-calling row once the sound settings arrive.
     */
    private int deviceType;
    private RelativeLayout soundSettingLayout;
    private TextView titleView;
    private View offsetView;
    /**
     * Id of the device this screen configures; connection toasts appear only when an event's id
     * matches it, while online state is updated for any host HostFragment knows.
     */
    private String deviceId;

    /**
     * Looked up once in onCreate; its camera list entry at camIndex supplies the version byte for
     * every get and set gateway request, so both must be valid before a request is built.
     */
    private HostDevBean device;
    /**
     * Only one dialog is referenced at a time; each new request replaces the reference, and the
     * disconnect, get-reply and set-reply cases dismiss it and null it out.
     */
    private CountdownProgressDialog loadingDialog = null;
    private DeviceClient p2pClient = null;
    /**
     * selectedVolume and selectedDes hold the last volume index and description sent from the
     * picker; a pick equal to selectedVolume sends nothing, and selectedDes decides which entry is
     * pre-checked when the picker opens.
     */
    private int selectedVolume = 0;
    private String selectedDes;
    private SwitchButton visibleSwitch;
    private SwitchButton callingSwitch;
    private RelativeLayout pushCallingLayout;
    /**
     * Index into the device's camera list: 0 when the intent has no extras, -1 when extras exist
     * but lack "cam_index".
     */
    private int camIndex = 0;
    /**
     * Entries shown in the volume picker; their checked flags are rewritten on each open and each
     * accepted pick so only entries matching the current description are checked.
     */
    private List<MoreServiceDetailBean> serviceList = new ArrayList<MoreServiceDetailBean>();

    /**
     * Bound to the main looper so every case can touch views and show toasts whatever thread the
     * client callbacks run on. msg.what holds either a connection status (0 to 3, from
     * onConnectionStatus, with a null payload) or a response code (from onResponse), so only
     * response-code cases may read response.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] response = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            // Events for a device id that HostFragment does not know are dropped before any
            // case runs.
            CameraData cameraData = HostFragment.findHost(HostToneSettingActivity.this, did);
            if (cameraData == null) {
                return;
            }

            switch (msg.what) {
                // 断开链接
                case 0:
                    // A disconnect ends any wait for a reply, so the loading dialog is closed here
                    // too; online 0 later makes checkDeviceOnline offer a reconnect.
                    if (HostToneSettingActivity.this.loadingDialog != null) {
                        HostToneSettingActivity.this.loadingDialog.dismiss();
                        HostToneSettingActivity.this.loadingDialog = null;
                    }
                    if (did.equals(deviceId)) {
                        ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.connstus_disconnect));
                    }
                    cameraData.online = 0;
                    break;
                // 连接中
                case 1:
                    cameraData.online = 1;
                    break;
                // 发送密码认证
                case 2:
                    // The stored password is padded by PaddedBlockBytes and sent as command 16;
                    // its result is handled by case 16 below.
                    cameraData.online = 1;
                    CommandRequest sip_req = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(cameraData.pw.getBytes()));
                    HostToneSettingActivity.this.p2pClient.sendCommand(sip_req);
                    break;
                // 密码错误
                case 3:
                    // Online 3 makes checkDeviceOnline ask for a new password before any volume
                    // change is sent.
                    cameraData.online = 3;
                    ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.connstus_wrong_password));
                    break;
                // 帐号密码认证结果
                case 16:
                    // The first int of the reply is the login result: 0 marks the device online
                    // (2), any other value wrong password (3); only this screen's own device gets
                    // a toast.
                    if (ByteUtil.readInt(response, 0) == 0) {
                        cameraData.online = 2;
                        if (did.equals(deviceId)) {
                            ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.connstus_connected));
                        }
                    } else {
                        cameraData.online = 3;
                        if (did.equals(deviceId)) {
                            ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                // 获取设备音量
                case 33285:
                    if (HostToneSettingActivity.this.loadingDialog != null) {
                        HostToneSettingActivity.this.loadingDialog.dismiss();
                        HostToneSettingActivity.this.loadingDialog = null;
                    }
                    Log.i("aaaa", "IOTYPE_USER_IPCAM_GET_GATEWAY_VOLUME_RESP");
                    // Payload byte 0 is the visible flag and byte 1 the push-calling flag, nonzero
                    // meaning on. The switches are set before their listeners are attached, so on
                    // the first reply the loaded state is not sent back as a set command.
                    if (visibleSwitch != null) {
                        visibleSwitch.setChecked(response[0] != 0);
                        callingSwitch.setChecked(response[1] != 0);
                        visibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Both flags are sent every time: this switch's new state plus the
                                // other switch's current state, e.g. turning visible on while
                                // calling is off sends (1, 0).
                                byte visible = 0;
                                byte pushCalling = 0;
                                if (isChecked) {
                                    visible = (byte) 1;
                                }
                                if (callingSwitch.isChecked()) {
                                    pushCalling = (byte) 1;
                                }

                                setGatewayVolume(visible, pushCalling);
                            }
                        });
                        callingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Mirror of the visible listener: with visible on and calling just
                                // turned off this sends (1, 0).
                                byte visible = 0;
                                byte pushCalling = 0;
                                if (isChecked) {
                                    pushCalling = (byte) 1;
                                }
                                if (visibleSwitch.isChecked()) {
                                    visible = (byte) 1;
                                }

                                setGatewayVolume(visible, pushCalling);
                            }
                        });
                    }
                    // -1 means no type was passed, so the push-calling row keeps its layout
                    // visibility.
                    if (deviceType != -1) {
                        // 类型117不显示来电推送
                        if (deviceType == 117) {
                            pushCallingLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                // 设置设备音量
                case 33287:
                    if (HostToneSettingActivity.this.loadingDialog != null) {
                        HostToneSettingActivity.this.loadingDialog.dismiss();
                        HostToneSettingActivity.this.loadingDialog = null;
                    }
                    // The first int of the set reply decides the toast: 0 is success, any other
                    // value a failure.
                    int result = ByteUtil.readInt(response, 0);
                    if (result == 0) {
                        ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.host_setting_fail));
                    }
                    break;
            }
        }
    };

    /**
     * 隐藏键盘关闭Activity
     */
    private void hideInputAndFinish() {
        // Hides the soft keyboard only when the input method is active and a focused view still
        // has a window token, then finishes the activity either way.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        HostToneSettingActivity.this.finish();
    }

    /**
     * Binds the toolbar, switches and rows; the sound-setting row gets onClick but starts hidden,
     * and the switches get no listeners here because the get-reply case attaches them.
     */
    private void initViews() {
        Toolbar mToobar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_setting_sound);
        // An empty toolbar title leaves the visible title to tv_title.
        mToobar.setTitle("");
        HostToneSettingActivity.this.setSupportActionBar(mToobar);

        mToobar.setNavigationIcon(R.mipmap.ibtn_back_title);
        mToobar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputAndFinish();
            }
        });
        soundSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_sound_setting);
        soundSettingLayout.setOnClickListener(this);
        soundSettingLayout.setVisibility(View.GONE);
        visibleSwitch = (SwitchButton) findViewById(R.id.st_vilibale);
        callingSwitch = (SwitchButton) findViewById(R.id.st_calling);
        pushCallingLayout = (RelativeLayout) findViewById(R.id.rl_push_calling);
    }

    /**
     * Builds the set request from the two flags and the camera version byte, shows the setting
     * dialog, then sends command 33286; the set-reply case (33287) dismisses the dialog and toasts
     * the result.
     */
    private void setGatewayVolume(byte visible, byte push_calling) {
        byte[] set_gateway_volume = AVIOCTRLDEFs.SMsgAVIoctrlSetGatewayVolumeReq.createBuff(visible, push_calling, (byte) device.getstCamList().get(camIndex).version);
        CommandRequest sip_req = new CommandRequest(deviceId, 0, 33286, set_gateway_volume);
        HostToneSettingActivity.this.loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        HostToneSettingActivity.this.loadingDialog.show();
        HostToneSettingActivity.this.p2pClient.sendCommand(sip_req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_soundsetting_activity);

        // Keeps the soft keyboard hidden when the screen opens.
        HostToneSettingActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        offsetView = findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageView(HostToneSettingActivity.this, 0, offsetView);

        Log.i("aaaa", "1111111111");
        // Without extras deviceId stays null and camIndex stays 0.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("_did");
            camIndex = bundle.getInt("cam_index", -1);
            deviceType = bundle.getInt("type", -1);
            Log.i("aaaa", "cam_index: " + camIndex);
            Log.i("aaaa", "type: " + deviceType);
        }

        // device must be found before the get request below reads its camera list.
        device = HostFragment.findHost(this, deviceId);
        initViews();
        p2pClient = DeviceClient.getInstance();
        // With no client the screen stays empty: no request is sent and no loading dialog is
        // shown.
        if (p2pClient == null) {
            ProtocolMessages.showToast(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.init_fail));
            return;
        }
        // The callback is set before sending so the reply reaches this activity's onResponse.
        p2pClient.setCallback(HostToneSettingActivity.this);
        // Requests the current flags for the camera version at camIndex; the get-reply case
        // (33285) fills the switches and closes the dialog shown next.
        byte[] get_gateway_volume = AVIOCTRLDEFs.SMsgAVIoctrlGetGatewayVolumeReq.createBuff(device.getstCamList().get(camIndex).version);
        CommandRequest sip_req = new CommandRequest(deviceId, 0, 33284, get_gateway_volume);
        p2pClient.sendCommand(sip_req);
        this.loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        this.loadingDialog.show();
    }

    /**
     * Returns true only for online state 2. State 1 shows a connecting toast, 3 opens a password
     * prompt, 0 offers a reconnect, and any other value returns false with no feedback; in every
     * false case the caller's action is not sent and the user must try again.
     */
    public boolean checkDeviceOnline(Context context, final HostDevBean device) {

        if (device.online == 2) {
            return true;
        } else if (device.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (device.online == 3) {
            final PasswordInputDialog passwordDialog = new PasswordInputDialog();
            passwordDialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passwordDialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passwordDialog.dismissDialog();
                    // On OK the new password is stored and the device marked connecting (1). Type
                    // "A1" resends the login as command 16 on the current session, type "00" drops
                    // and reopens the connection with the new password, and any other type only
                    // keeps the password.
                    device.online = 1;
                    device.pw = passwordDialog.getInputText();
                    if ("A1".equals(device.dev_type)) {
                        CommandRequest sip_req = new CommandRequest(device.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes()));
                        p2pClient.sendCommand(sip_req);
                    } else if ("00".equals(device.dev_type)) {
                        p2pClient.disconnect(device.did);
                        p2pClient.connect(device.did, device.pw);
                    }
                }
            });
            return false;
        } else if (device.online == 0) {
            final MessageDialog messageDialog = new MessageDialog();
            messageDialog.showConfirmDialog(context, context.getText(R.string.dialog_hint).toString(),
                    context.getString(R.string.check_host_state_tip), context.getText(R.string.cancel).toString(),
                    context.getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reconnects from scratch: the old session is dropped, the device
                            // re-added to the client, then connected with its stored password; the
                            // status events then arrive through messageHandler.
                            messageDialog.dismiss();

                            p2pClient.disconnect(device.did);

                            p2pClient.addDevice(device.did);
                            p2pClient.connect(device.did, device.pw);
                        }
                    });
            return false;
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        // Before the picker opens, entries whose description equals selectedDes are checked and
        // all others cleared; before any pick selectedDes is null, so none is checked.
        switch (v.getId()) {
            case R.id.rl_host_sound_setting:
                for (MoreServiceDetailBean service : serviceList) {
                    if (service.getDes().equals(selectedDes)) {
                        service.setIsCheck(true);
                    } else {
                        service.setIsCheck(false);
                    }
                }
                VolumeSelectListener listener = new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int index) {
                        // A pick is sent only when the device is authenticated and the index
                        // differs from the last one sent. selectedDes and selectedVolume are
                        // updated on sending, before any reply, and the checked flags move to the
                        // picked entry.
                        if (checkDeviceOnline(HostToneSettingActivity.this, HostToneSettingActivity.this.device)) {
                            if (HostToneSettingActivity.this.selectedVolume != index) {
                                HostToneSettingActivity.this.loadingDialog = new CountdownProgressDialog(HostToneSettingActivity.this, HostToneSettingActivity.this.getString(R.string.dialog_loading), false);
                                HostToneSettingActivity.this.loadingDialog.show();
                                HostToneSettingActivity.this.selectedDes = bean.getDes();
                                HostToneSettingActivity.this.selectedVolume = index;
                                byte[] set_volume = AVIOCTRLDEFs.SMsgAVIoctrlSetVolumeReq.parseContent(index, 0);
                                CommandRequest sip_req = new CommandRequest(HostToneSettingActivity.this.deviceId, 0, 33050, set_volume);
                                HostToneSettingActivity.this.p2pClient.sendCommand(sip_req);
                                for (MoreServiceDetailBean service : serviceList) {
                                    if (service.getDes().equals(bean.getDes())) {
                                        service.setIsCheck(true);
                                    } else {
                                        service.setIsCheck(false);
                                    }
                                }
                            }
                        }
                    }
                };
                // The picker opens with the last sent index as current.
                listener.setCurrentIndex(selectedVolume);
                listener.show(HostToneSettingActivity.this, serviceList, 4);
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onResponse(final DeviceEvent m) {
        // Only the first response code becomes msg.what; the payload and device id travel in the
        // Bundle under "resp" and "did", the keys handleMessage reads.
        if (m != null) {
            ResponseData resp = m.response;
            byte[] responseData = resp.data;
            int[] command = resp.codes;
            String did = m.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", responseData);
            Message message = messageHandler.obtainMessage();
            message.what = command[0];
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onConnectionStatus(final DeviceEvent m) {
        if (m != null) {
            String did = m.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            // Statuses share the what field with response codes and carry a null payload.
            Message message = messageHandler.obtainMessage();
            message.what = m.status;
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Device messages, events and device lists are ignored on this screen.
     */
    @Override
    public void onDeviceMessage(DeviceEvent e) {

    }

    @Override
    public void onDeviceEvent(DeviceEvent deviceEvent) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> deviceInfos) {

    }
}
