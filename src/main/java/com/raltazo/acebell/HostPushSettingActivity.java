/*
 * Reads and changes the push-notification settings of a gateway host over the shared device
 * session. onCreate reads the launch extras and looks up the host record. It then registers the
 * activity as the session callback, sends a status request (command 33280) and shows a countdown
 * dialog. Session callbacks are repacked into Messages for messageHandler, which switches on the
 * response code or connection status. A 33281 reply fills the two switches, each toggle sends
 * command 33282 with both switch states, a 33283 reply reports the result, and connection statuses
 * update the host record's online field.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.codec.BitUtil;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import java.util.ArrayList;
import java.util.List;

public class HostPushSettingActivity extends AppCompatActivity implements DeviceCallback {
    private View offsetView;
    private String hostName;
    private int status = 0;
    private RelativeLayout pushCallingLayout;
    private CountdownProgressDialog loadingDialog = null;
    private SwitchButton visibleSwitch, callingSwitch;
    private DeviceClient iotcSession = null;
    private String did, devType;
    private int type;
    private TextView titleView;
    /**
     * Selects the camera whose version byte goes into each request. It is -1 when the extra is
     * missing, and any negative value sends version 0; without any extras it keeps its default of
     * 0.
     */
    private int camIndex = 0;//当前的摄像头索引

    private HostDevBean devBean;
    private List<MoreServiceDetailBean> moreServices = new ArrayList<>();

    /**
     * The keyboard is hidden only when the input method is active and the focused view still has a
     * window token; otherwise the activity finishes directly.
     */
    private void closeActivity() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
        this.finish();
    }

    /**
     * Must run after setContentView, because messageHandler uses the switches and calling row
     * assigned here when the status reply arrives.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_setting_push);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        visibleSwitch = (SwitchButton) findViewById(R.id.st_vilibale);
        callingSwitch = (SwitchButton) findViewById(R.id.st_calling);
        pushCallingLayout = (RelativeLayout) findViewById(R.id.rl_push_calling);
    }

    /**
     * Sends both switch states at once as command 33282, so every change rewrites visibility and
     * calling together; the device answers with 33283. A new dialog is created on each call and is
     * closed by that reply or by a disconnect.
     */
    private void sendPushSetting(byte flag, byte sound) {
        loadingDialog = new CountdownProgressDialog(HostPushSettingActivity.this, getString(R.string.dialog_setting), false);
        loadingDialog.show();
        // For a negative camIndex the version is 0; otherwise it is the version of the camera at
        // that index in the host's camera list.
        byte[] pushSettingInfo = AVIOCTRLDEFs.SMsgAVIoctrlSetGatewayPushStatusReq.createBuff(flag, sound,
                (byte) (camIndex < 0 ? 0 : devBean.getstCamList().get(camIndex).version));
        CommandRequest req = new CommandRequest(did, 0, 33282, pushSettingInfo);
        iotcSession.sendCommand(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_pushsetting_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        offsetView = findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);
        // Extras are optional; if the bundle is absent, did stays null and camIndex keeps 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            hostName = bundle.getString("hostName");
            did = bundle.getString("_did");
            devType = bundle.getString("dev_type");
            camIndex = bundle.getInt("cam_index", -1);
            type = bundle.getInt("type", -1);
            Log.i("aaaa", "cam_index: " + camIndex);
            Log.i("aaaa", "dev_type: " + devType);
            Log.i("aaaa", "type: " + type);
        }
        // Looked up before any request is built, because the camera version is read from this
        // record.
        devBean = HostFragment.findHost(this, did);
        initViews();
        iotcSession = DeviceClient.getInstance();
        // Without a session nothing is requested and no dialog is shown, so the switches keep
        // their layout defaults and have no listeners.
        if (iotcSession == null) {
            ProtocolMessages.showToast(this, this.getString(R.string.init_fail));
            return;
        }
        // Registered before the request is sent, so the 33281 reply reaches this activity.
        iotcSession.setCallback(this);
        byte[] pushStatusInfo = AVIOCTRLDEFs.SMsgAVIoctrlGetGatewayPushStatusReq.createBuff(camIndex < 0 ? 0
                : devBean.getstCamList().get(camIndex).version);
        CommandRequest req = new CommandRequest(did, 0, 33280, pushStatusInfo);
        iotcSession.sendCommand(req);
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            ResponseData response = event.response;
            byte[] resp = response.data;
            int[] reqType = response.codes;
            String _did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", _did);
            bundle.putByteArray("resp", resp);
            Message message = messageHandler.obtainMessage();
            message.what = reqType[0];
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> data) {

    }

    @Override
    public void onConnected(DeviceEvent event) {

    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if (event != null) {
            String _did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", _did);
            bundle.putByteArray("resp", null);
            Message message = messageHandler.obtainMessage();
            message.what = event.status;
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onTimeout(DeviceEvent event) {

    }

    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("resp");
            Log.i("aaaa", "byte[] data :  " + BitUtil.toHexString(data));
            String _did = bundle.getString("did");
            // Messages for a device id with no host record are dropped, including replies that
            // would close the dialog.
            CameraData dev = HostFragment.findHost(HostPushSettingActivity.this, _did);
            if (dev == null) return;
            switch (msg.what) {
                // On status 2 the host is marked 1 and a login (command 16) is sent with its
                // password packed by PaddedBlockBytes; the reply comes back as case 16.
                case 2:
                    dev.online = 1;
                    CommandRequest req = new CommandRequest(_did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(dev.pw.getBytes()));
                    iotcSession.sendCommand(req);
                    break;
                case 1:
                    dev.online = 1;
                    break;
                case 16:
                    // A zero int at offset 0 means the password was accepted (online 2); any other
                    // value sets 3. The toast is shown only when the reply concerns this
                    // activity's host.
                    if (ByteUtil.readInt(data, 0) == 0) {
                        dev.online = 2;
                        if (_did.equals(did)) {
                            ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        dev.online = 3;
                        if (_did.equals(did)) {
                            ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                // Status reply: byte 0 drives the visibility switch and byte 1 the calling switch.
                case 33281:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (visibleSwitch != null) {
                        visibleSwitch.setChecked(data[0] != 0);
                        callingSwitch.setChecked(data[1] != 0);
                        // Listeners are attached only after the initial setChecked calls, so
                        // showing the current state sends no set request.
                        visibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The other switch's current state is read and sent alongside; for
                                // example, turning visibility off while calling is on sends flag
                                // 0, sound 1.
                                byte flag = (byte) ((isChecked) ? 1 : 0);
                                byte sound = (byte) ((callingSwitch.isChecked()) ? 1 : 0);
                                sendPushSetting(flag, sound);
                            }
                        });
                        callingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Mirror of the visibility listener: turning calling off while
                                // visibility is on sends flag 1, sound 0.
                                byte flag = (byte) ((visibleSwitch.isChecked()) ? 1 : 0);
                                byte sound = (byte) ((isChecked) ? 1 : 0);
                                sendPushSetting(flag, sound);
                            }
                        });
                    }
                    // For host type 117 the calling row is hidden after the values are filled.
                    if (type != -1 && type == 117) {
                        pushCallingLayout.setVisibility(View.GONE);
                    }
                    break;
                case 33283:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The set result is a zero int at offset 0 for success; any other value shows
                    // the failure toast.
                    if (ByteUtil.readInt(data, 0) == 0) {
                        ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                // A disconnect closes any pending dialog so the screen is not left waiting for a
                // reply, and the toast appears only for this activity's host.
                case 0:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (_did.equals(did)) {
                        ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.connstus_disconnect));
                    }
                    dev.online = 0;
                    break;
                // Unlike case 16, this toast is shown whichever host reported the wrong password.
                case 3:
                    dev.online = 3;
                    ProtocolMessages.showToast(HostPushSettingActivity.this, getString(R.string.connstus_wrong_password));
                    break;
            }
        }
    };

}
