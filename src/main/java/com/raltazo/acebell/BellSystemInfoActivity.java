/*
 * Shows a doorbell's system information and drives its firmware check and upgrade over a shared
 * DeviceClient connection. onCreate looks up the host record, wires the views and, if the host is
 * ready, sends command 33112 for the channel given in the intent. DeviceClient callbacks arrive in
 * onResponse and onConnectionStatus, which repackage them as Messages for messageHandler so that
 * all parsing and UI work runs on the main looper. The upgrade flow is a two-step exchange:
 * tapping the check button sends command 33046, and the handler's 33047 branch either offers an
 * upgrade dialog or reports the outcome, depending on upgradeRequested.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.recode.HostFragment;
import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.Arrays;

public class BellSystemInfoActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener {
    private TextView titleView;
    private String deviceId;
    /**
     * Channel index read from the "chn" extra, defaulting to 0; it selects the camera entry in the
     * host's list and is sent as a byte in the upgrade and info requests.
     */
    private int channel;
    /**
     * Only one loading dialog is tracked at a time; each branch that dismisses it also sets it to
     * null, so a later reply does not dismiss it twice.
     */
    private CountdownProgressDialog loadingDialog = null;
    private DeviceClient avManager = null;
    /**
     * Starts false and is only read in onClick; while false, the version-row click opens the
     * upgrade confirmation instead of the "already newest" toast.
     */
    private boolean upToDate = false;
    private TextView powerView;
    private TextView modeView;
    private TextView versionView;
    private TextView checkUpView;
    private View offsetView;
    private RelativeLayout updateLayout;
    /**
     * Loaded from resources in onCreate and used as the message body of the version-row upgrade
     * dialog.
     */
    private String upgradeNote;
    private HostDevBean device;
    /**
     * Decides how a 33047 reply is read: 0 means it answers a check, so the result picks an offer
     * dialog; 1 means the user confirmed an upgrade, so the result is read as success or failure.
     * The check button resets it to 0 and every confirm button sets it to 1.
     */
    private int upgradeRequested = 0;
    /**
     * Bound to the main looper so that replies posted from DeviceClient callback threads can touch
     * views and dialogs safely.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(android.os.Message msg) {
            android.os.Bundle bundle = msg.getData();
            // Connection-status messages carry a null "resp" array, so only the response branches
            // (16, 33113, 33047) read it.
            byte[] data = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            CameraData cam = HostFragment.findHost(BellSystemInfoActivity.this,did);
            // Messages for a host that is no longer in the host list are dropped before any state
            // or UI is touched.
            if(cam == null){
                return;
            }
            int what = msg.what;
            switch(what){
                // Status 2 marks the host as online and sends command 16 with the stored password
                // padded into a fixed block; the 16 reply below then decides between states 2 and
                // 3.
                case 2:
                    cam.online = 1;
                    CommandRequest request = new CommandRequest(did, 0,
                            16,
                            ProtocolMessages.PaddedBlockBytes.toBytes(cam.pw.getBytes()));
                    avManager.sendCommand(request);
                    break;
                case 1:
                    cam.online = 1;
                    break;
                case 0:
                    // The dialog is dismissed and the toast shown only for this screen's device,
                    // but the host's online state is updated for any device that reports.
                    if(did.equals(deviceId) && null != loadingDialog){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.connstus_disconnect));
                    }
                    cam.online = 0;
                    break;
                // Reply to the password command: a leading int of 0 sets online to 2, which is the
                // only state isDeviceReady accepts; any other value sets 3, the wrong-password
                // state.
                case 16:
                    int result = ByteUtil.readInt(data, 0);
                    if(result == 0){
                        cam.online = 2;
                        if(did.equals(deviceId) && null != loadingDialog){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.connstus_connected));
                        }
                    }else{
                        cam.online = 3;
                        if(did.equals(deviceId) && null != loadingDialog){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 3:
                    cam.online = 3;
                    ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                // Fixed-layout reply: bytes 0 to 3 hold an int shown as a percentage, bytes 4 to
                // 19 (16 bytes) hold the mode text and bytes 20 to 43 (24 bytes) hold the version
                // text. For example, a leading int of 85 is shown as "85%". A reply shorter than
                // 44 bytes makes copyOfRange pad with zeros, or throw if it is shorter than 20
                // bytes.
                case 33113:
                    if(null != loadingDialog){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = ByteUtil.readInt(data, 0);
                    powerView.setText(Integer.toString(result)+"%");
                    byte[] modeB = Arrays.copyOfRange(data, 4, 20);
                    String mode = ProtocolMessages.decodeUtf8Terminated(modeB);
                    modeView.setText(mode);
                    byte[] versionB = Arrays.copyOfRange(data, 20, 44);
                    String version = ProtocolMessages.decodeUtf8Terminated(versionB);
                    versionView.setText(version);
                    Log.i("aaaa", "power:"+result+"--mode:"+mode+"--version:"+version);
                    break;
                case 33047:
                    if(null != loadingDialog){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = ByteUtil.readInt(data, 0);
                    // A check reply: result 0 shows the newest-version notice, while 1, 2 and 3
                    // each offer a different upgrade; any other value shows nothing.
                    if(upgradeRequested == 0){
                        switch (result) {
                            case 0:
                                final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                                helper.showSingleButtonDialog(BellSystemInfoActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.sys_info_new).toString(), getText(R.string.recode_setting_off).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                helper.dismiss();
                                            }
                                        }
                                );
                                break;
                            case 1:
                                final MessageDialog dialog = new MessageDialog();
                                dialog.showConfirmDialog(BellSystemInfoActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.sys_info_update_new_gateway).toString(), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(isDeviceReady(BellSystemInfoActivity.this, device)){
                                                    upgradeRequested = 1;
                                                    loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    // The confirmed gateway upgrade sends 33046 with
                                                    // first argument 1 and zero bytes for the other two,
                                                    // while the check request uses first argument 0.
                                                    byte[] controlBytesDown = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte)0, (byte)0);
                                                    CommandRequest request = new CommandRequest(deviceId, 0,
                                                            33046,
                                                            controlBytesDown);
                                                    avManager.sendCommand(request);
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                break;
                            case 2:
                                final MessageDialog dialog1 = new MessageDialog();
                                dialog1.showConfirmDialog(BellSystemInfoActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.sys_info_update_new_doorbell).toString(), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog1.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(isDeviceReady(BellSystemInfoActivity.this, device)){
                                                    upgradeRequested = 1;
                                                    loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    // Unlike cases 1 and 3, this doorbell upgrade passes
                                                    // 1 and the current channel as its two byte
                                                    // arguments.
                                                    byte[] controlBytesDown = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte)1, (byte)channel);
                                                    CommandRequest request = new CommandRequest(deviceId, 0,
                                                            33046,
                                                            controlBytesDown);
                                                    avManager.sendCommand(request);
                                                }
                                                dialog1.dismiss();
                                            }
                                        }
                                );
                                break;
                            case 3:
                                final MessageDialog dialog2 = new MessageDialog();
                                dialog2.showConfirmDialog(BellSystemInfoActivity.this, getText(R.string.dialog_hint).toString(),getText(R.string.sys_info_update_new_gateway_doorbell).toString(), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog2.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(isDeviceReady(BellSystemInfoActivity.this, device)){
                                                    upgradeRequested = 1;
                                                    loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    // Built with the same arguments as case 1, so the
                                                    // request sent for this combined prompt is identical
                                                    // to the gateway-only one.
                                                    byte[] controlBytesDown = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte)0, (byte)0);
                                                    CommandRequest request = new CommandRequest(deviceId, 0,
                                                            33046,
                                                            controlBytesDown);
                                                    avManager.sendCommand(request);
                                                }
                                                dialog2.dismiss();
                                            }
                                        }
                                );
                                break;
                        }
                    }else{
                        // After a confirmed upgrade, a result of 0 means the upgrade is under way;
                        // any other value is reported as a failure.
                        if(result == 0){
                            ProtocolMessages.showToast(BellSystemInfoActivity.this, getText(R.string.sys_info_updateing).toString());
                        }else{
                            ProtocolMessages.showToast(BellSystemInfoActivity.this, getText(R.string.sys_info_update_fail).toString());
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private void initViews() {
        powerView = (TextView)findViewById(R.id.tv_power);
        modeView = (TextView)findViewById(R.id.tv_mode);
        versionView = (TextView)findViewById(R.id.tv_version);
        checkUpView = (TextView)findViewById(R.id.tv_check_up);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(R.string.sys_info);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BellSystemInfoActivity.this.finish();
            }
        });
        // initViews needs device and channel set first; get(channel) throws if the channel is
        // outside the host's camera list.
        ProtocolMessages.AuthHeader cam = device.getstCamList().get(channel);
        if(cam.channelId > 100){//挂点的通道号大于100
            updateLayout = (RelativeLayout)findViewById(R.id.rl_update);
            updateLayout.setVisibility(View.VISIBLE);
        }
        // Only the check button gets this listener in initViews, so the onClick switch dispatches
        // to the tv_check_up branch for it.
        checkUpView.setOnClickListener(this);
    }

    /**
     * Maps the host's online state to a yes or no before any command is sent: 2 returns true; 1, 3
     * and 0 show the matching connecting, wrong-password or disconnected toast and return false;
     * any other value returns false without a toast.
     */
    public boolean isDeviceReady(Context context, HostDevBean device){
        if(device.online == 2){
            return true;
        }else if(device.online == 1){
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        }else if(device.online == 3){
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
            return false;
        }else if(device.online == 0){
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
            return false;
        }
        return false;
    }

    @Override
    public void onStatus(DeviceEvent event) {


    }

    @Override
    public void onError(DeviceEvent event) {


    }

    @Override
    public void onResponse(DeviceEvent event) {
        if(event != null){
            ResponseData data = event.response;
            byte[] respData = data.data;
            int[] respMessages = data.codes;
            String device = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", device);
            bundle.putByteArray("resp", respData);
            Message message = messageHandler.obtainMessage();
            message.what = respMessages[0];
            message.setData(bundle);
            messageHandler.sendMessage(message);

        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if(event != null){
            String device = event.did;
            int respMessages = event.status;
            Bundle bundle = new Bundle();
            bundle.putString("did", device);
            bundle.putByteArray("resp", null);
            Message message = messageHandler.obtainMessage();
            message.what = respMessages;
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The version-row path sends the same request as the check button but leaves
            // upgradeRequested as it is, so the handler reads its 33047 reply according to
            // whatever flow ran last.
            case R.id.rl_version:
                if(upToDate){
                    ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.sys_info_new));
                }else{
                    final MessageDialog dialog = new MessageDialog();
                    dialog.showConfirmDialog(BellSystemInfoActivity.this, getString(R.string.sys_info_nvr_updata), upgradeNote,
                            getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(isDeviceReady(BellSystemInfoActivity.this, device)){
                                        loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                        loadingDialog.show();
                                        byte[] controlBytesDown = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0, (byte)1, (byte)channel);
                                        CommandRequest request = new CommandRequest(deviceId, 0,
                                                33046,
                                                controlBytesDown);
                                        avManager.sendCommand(request);
                                    }
                                    dialog.dismiss();
                                }
                            }
                    );
                }
                break;
            case R.id.tv_check_up:
                // Reset before sending so that the 33047 reply is read as a check result and opens
                // an offer dialog rather than an outcome toast.
                upgradeRequested = 0;
                if(isDeviceReady(this,device)){
                    loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    byte[] controlBytes = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0, (byte)1, (byte)channel);
                    CommandRequest request = new CommandRequest(deviceId, 0,
                            33046,
                            controlBytes);
                    avManager.sendCommand(request);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_info);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The offset view is assigned inside the call so that the translucent status-bar helper
        // and the field refer to the same view.
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));

        deviceId = getIntent().getStringExtra("_did");
        channel = getIntent().getIntExtra("chn", 0);
        // Must run before initViews, which reads this host's camera list.
        device = HostFragment.findHost(this, deviceId);
        avManager = DeviceClient.getInstance();
        // With no client the activity stops here, so the views are never wired and no request is
        // sent.
        if(avManager == null){
            ProtocolMessages.showToast(BellSystemInfoActivity.this, getString(R.string.init_fail));
            return;
        }
        initViews();
        // isDeviceReady runs after initViews, so its toasts appear on a laid-out screen; the
        // loading dialog opened here is closed by the 33113 reply, by a status-0 disconnect or by
        // the password reply.
        upgradeNote = this.getString(R.string.dev_upgrade_note);

        if(isDeviceReady(BellSystemInfoActivity.this, device)){
            loadingDialog = new CountdownProgressDialog(BellSystemInfoActivity.this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            byte[] controlBytes = AVIOCTRLDEFs.SMsgAVIoctrlGetDevofcamInfoReq.createBuff(channel);
            CommandRequest request = new CommandRequest(deviceId, 0,
                    33112,
                    controlBytes);
            avManager.sendCommand(request);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(avManager != null){
            // Registering here, rather than in onCreate, makes this activity the client's callback
            // again each time it returns to the foreground.
            avManager.setCallback(this);
        }
    }

}
