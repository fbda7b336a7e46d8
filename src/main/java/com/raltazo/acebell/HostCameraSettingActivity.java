/*
 * Lets the user rename one camera channel of a host device and change its password by sending
 * commands through the shared DeviceClient and handling its replies. The host is found by the did
 * in the launching intent, and checkDeviceOnline lets a command go out only when that host is
 * logged in; otherwise it starts a password prompt or a reconnect. Device callbacks arrive in
 * onResponse and onConnectionStatus, which put the did and payload into a Bundle and post it to
 * handler, keyed by response code or connection status. handler then updates the host's online
 * state, closes loadingDialog and shows result toasts. The activity is registered as callback from
 * onResume until onPause.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.recode.HostFragment;
import app.ui.ChangePwdDialog;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import com.raltazo.acebell.bean.HostDevBean;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HostCameraSettingActivity extends AppCompatActivity implements View.OnClickListener, DeviceCallback {
    private TextView titleView,pwdSettingView;
    private ImageButton nameButton;
    private EditText nameEdit;
    private String[] pwdOptions={"0","25","75","100"};
    private RelativeLayout wifiSettingView;
    /**
     * cameraName, pwd, did and the channel come from intent extras; newName keeps the last
     * submitted name so the handler can store it when the device reports success.
     */
    private String cameraName,pwd,did,newName;
    /**
     * Shared by the request methods, which create and show it, and the handler, which dismisses
     * it; null means no dialog is open.
     */
    private CountdownProgressDialog loadingDialog = null;
    private DeviceClient deviceManager = null;
    /**
     * channel defaults to 0 when the intent has no "ch" extra; camPosition is filled from a device
     * reply and saved to preferences.
     */
    private int channel = 0,camPosition;
    private List<Map<String, Object>> camInfoList = new ArrayList<>();
    HostDevBean devBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.host_camera_setting_activity);
        Intent intent = getIntent();
        if (intent != null) {
            cameraName = intent.getStringExtra("name");
            pwd = intent.getStringExtra("pwd");
            did = intent.getStringExtra("did");
            channel = intent.getIntExtra("ch", 0);
        }
        devBean= HostFragment.findHost(this, did);
        initViews();
        // If getInstance yields null, only a toast is shown and the screen stays open.
        deviceManager = DeviceClient.getInstance();
        if (deviceManager == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));}

    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.cam_setting_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameEdit = (EditText)findViewById(R.id.et_s_camera_name);
        pwdSettingView = (TextView)(findViewById(R.id.tv_cam_pwd_setting));

        wifiSettingView = (RelativeLayout)(findViewById(R.id.rl_cam_wifi_setting));
        nameButton= (ImageButton)(findViewById(R.id.ibtn_setting_cam_name));
        pwdSettingView.setOnClickListener(this);
        wifiSettingView.setOnClickListener(this);
        nameButton.setOnClickListener(this);
        nameEdit.setText(cameraName);
}

    /**
     * The back key finishes the activity, and the event is still passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Returns true only for online state 2; each other state returns false after starting a UI
     * step, so the caller sends nothing and the user must act again once the host is logged in.
     */
    public boolean checkDeviceOnline(final Context context, final HostDevBean dev) {
        if (dev.online == 2) {     //在线
            return true;
        } else if (dev.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (dev.online == 3) {
            final PasswordInputDialog passwordDialog = new PasswordInputDialog();
            passwordDialog.showInputDialog(context, getString(R.string.host_input_correct_pwd),
                getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            passwordDialog.dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            passwordDialog.dismissDialog();
                            // Marking the host as connecting means a second tap shows the
                            // connecting toast instead of another password dialog.
                            dev.online = 1;
                            dev.pw = passwordDialog.getInputText();
                            // A1 hosts are checked by sending command 16 with the padded password,
                            // and handler case 16 records the result; 00 hosts are reconnected
                            // using the new password.
                            if ("A1".equals(dev.dev_type)) {
                                CommandRequest cmd = new CommandRequest(dev.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(dev.pw.getBytes()));
                                deviceManager.sendCommand(cmd);
                            } else if ("00".equals(dev.dev_type)) {
                                deviceManager.disconnect(dev.did);
                                deviceManager.connect(dev.did, dev.pw);
                            }
                        }
                    });
        } else if (dev.online == 0) { //离线
            final MessageDialog confirmDialog = new MessageDialog();
            confirmDialog.showConfirmDialog(context,
                context.getText(R.string.dialog_hint).toString(),
                context.getString(R.string.check_host_state_tip),
                context.getText(R.string.cancel).toString(), context.getText(R.string.ok).toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // The offline host is dropped, added back to the client and connected
                        // again with its stored password.
                        deviceManager.disconnect(dev.did);
                        deviceManager.addDevice(dev.did);
                        deviceManager.connect(dev.did, dev.pw);
                    }
                }
            );
        }
        return false;
    }
    /**
     * Created on the UI thread with the default constructor, so every message is handled on the
     * main looper. Connection statuses 0 to 3 and device response codes share this single switch
     * on msg.what.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String targetId = bundle.getString("did");
            // Each message looks up its own host by did, so events for hosts that findHost cannot
            // resolve are ignored.
            HostDevBean dev = HostFragment.findHost(HostCameraSettingActivity.this, targetId);
            if (dev == null) {
                return;
            }
            switch (msg.what) {
                // 请求连接设备
                case 0: {
                    // 调用显示连接设备的进度框
                    if (targetId.equals(did)) {
                        // The connecting dialog is shown only for this screen's host and only if
                        // none is already open.
                        if (loadingDialog == null) {loadingDialog = new CountdownProgressDialog(HostCameraSettingActivity.this,
                                    HostCameraSettingActivity.this.getString(R.string.dev_is_connectiong), true, 0);
                            loadingDialog.show();
                    }}
                    dev.online = 0;
                    break;
                }
                case 1: {
                    dev.online = 1;
                    break;
                }
                case 2: {
                    // 设备登录成功
                    if ("00".equals(dev.dev_type)) {
                        if (targetId.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();loadingDialog = null;
                            ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.connstus_connected));
                        }
                        dev.online = 2;
                    } else if ("A1".equals(dev.dev_type)) {
                        dev.online = 1;
                        CommandRequest cmd = new CommandRequest(targetId, 0,
                                16, ProtocolMessages.PaddedBlockBytes.toBytes(dev.pw.getBytes()));
                        deviceManager.sendCommand(cmd);
                    }
                    break;
                }
                case 3: {
                    dev.online = 3;
                    ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                }

                // 验证密码结果
                case 16: {
                    // A first int of 0 means the password was accepted; any other value sets state
                    // 3, so the next checkDeviceOnline call opens the password dialog.
                    if (ByteUtil.readInt(resp, 0)==0) {
                        dev.online = 2;
                        if (targetId.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.connstus_connected));
                    }} else {
                        dev.online = 3;
                        if (targetId.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.connstus_wrong_password));}
                    }
                    break;
                }
                // Reads the payload's leading int, two 32-byte blocks and the flag bytes at
                // offsets 64 to 66, so the payload must hold at least 67 bytes.
                case 1168: {
                    byte[] no = new byte[32];
                    byte[] pwd = new byte[32];
                    int channelCount = 0,
                            channelSelect = 0,
                            permitPeer = 0,
                            extraFlag = 0;
                    // 取消加载对话框
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // 返回的结果
                    channelCount = ByteUtil.readInt(resp, 0);
                    System.arraycopy(resp, 0, no, 0, 32);
                    System.arraycopy(resp, 32, pwd, 0, 32);
                    channelSelect = resp[64];
                    permitPeer = resp[65];
                    extraFlag = resp[66];
                break;
                }
                case 1106: {
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }
                    int result = -1;
                    result =ByteUtil.readInt(resp, 0);
                    if(result==0){
                        // On success, the matching channel in devBean's list gets newName as UTF-8
                        // bytes, so the cached channel list shows the rename.
                        List<ProtocolMessages.ChannelInfo> channels = devBean.getCamList();
                        for (int i = 0; i < channels.size(); i++) {
                            ProtocolMessages.ChannelInfo ch = channels.get(i);
                            if (ch.channel == channel) {
                                try {
                                    ch.username = newName.getBytes("utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.host_setting_success));
                    }else{
                        ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }//设备改机器名称
                case 1174:{
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }
                    // The first int of the reply is stored in preferences under the given key.
                    camPosition =ByteUtil.readInt(resp,0);
                    PrefsUtil.putInt(HostCameraSettingActivity.this,  "cam_postion_zhence",camPosition);
                    break;
                }
                // Both codes are handled alike: a first int of 0 shows the success toast and
                // anything else shows the failure toast.
                case 1176:
                case 1282:{
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }
                    if(ByteUtil.readInt(resp,0)==0){
                        ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.host_setting_success));
                    }else {
                        ProtocolMessages.showToast(HostCameraSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
            }
        }
    };
    @Override
    public void onDeviceList(ArrayList<DeviceInfo> deviceEvent) {
    }

    // 把设备的响应转交给 handler 处理
    @Override
    public void onResponse(DeviceEvent deviceEvent) {
        if (deviceEvent != null) {
            ResponseData resp = deviceEvent.response;
            byte[] backBytes = resp.data;
            int[] operation = resp.codes;
            String targetDid = deviceEvent.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", targetDid);
            bundle.putByteArray("resp", backBytes);
            Message msg = handler.obtainMessage();
            msg.what = operation[0];
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent deviceEvent) {
        if (deviceEvent != null) {
            String targetDid = deviceEvent.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", targetDid);
            // The payload is left null, which is fine because the status cases 0 to 3 never read
            // resp.
            bundle.putByteArray("resp", null);
            Message msg = handler.obtainMessage();
            msg.what = deviceEvent.status;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent deviceEvent) {
    }

    @Override
    public void onRequestSent(DeviceEvent deviceEvent) {
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_cam_pwd_setting:
                    final ChangePwdDialog changePwdDialog = new ChangePwdDialog();
                        changePwdDialog.show(this,
                                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changePwdDialog.dismiss();
                        }
                    },
                                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // changePassword runs its own checks, and the dialog closes whether or
                            // not they pass.
                            changePassword(changePwdDialog.getOldPassword(), changePwdDialog.getNewPassword(), changePwdDialog.getConfirmPassword());
                            changePwdDialog.dismiss();
                        }
                    });
       break;
        case     R.id.rl_cam_wifi_setting:
                     // This row only shows a fixed toast and sends nothing.
                     ProtocolMessages.showToast(HostCameraSettingActivity.this,"正在开发");
                break;

        case R.id.ibtn_setting_cam_name:
                 changeName();
            break;
        default:
        break;
    }
    }
    /**
     * The name field is read into newName before any check, so the handler's success branch later
     * stores exactly this text. For example, "Door" becomes 4 UTF-8 bytes and is packed with the
     * channel number into a command 1105 payload.
     */
    private void changeName() {
        newName=nameEdit.getText().toString();
        // An empty name is rejected with a toast, and no dialog or command follows.
        if(TextUtils.isEmpty(newName)){
            ProtocolMessages.showToast(this,getString(R.string.nick_name_empt));
            return;
        }
        // Nothing is sent unless the host is already logged in; the loading dialog is created only
        // on that path.
        if (checkDeviceOnline(HostCameraSettingActivity.this, devBean)) {
            loadingDialog=new  CountdownProgressDialog(this,getString(R.string.dialog_loading),false);
            loadingDialog.show();
            try {
                byte[] camrono = ProtocolMessages.SmallBlockBytes.toBytes(channel, newName.getBytes("utf-8"));
                CommandRequest cmd = new CommandRequest(did, 0, 1105, camrono);
                deviceManager.sendCommand(cmd);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks run in order: old password present and equal to pwd from the intent, new password
     * present, confirmation present and equal to the new one, and the new one different from the
     * old. Only the first failing check shows a toast.
     */
    private void changePassword( String oldPassword,  String newPassword,  String confirmPassword) {
            if( oldPassword==null|| oldPassword.trim().equals("")) {
                ProtocolMessages.showToast(this,getString(R.string.host_setting_old_pwd_err));
                return;
            }else if(!oldPassword.trim().equals(pwd)){
                ProtocolMessages.showToast(this,getString(R.string.host_setting_old_pwd_err));
                return;
            }else if( newPassword==null|| newPassword.trim().equals("")) {
                ProtocolMessages.showToast(this,getString(R.string.host_setting_old_pwd_empt));
                return;
            }else if( confirmPassword==null|| confirmPassword.trim().equals("")|| !newPassword.trim().equals(confirmPassword.trim())) {
                ProtocolMessages.showToast(this,getString(R.string.host_setting_comfirm_err));
                return;
            }else if( oldPassword.trim().equals(confirmPassword)||oldPassword.trim().equals(newPassword)  ) {
                ProtocolMessages.showToast(this,getString(R.string.host_setting_new_old_same));
                return;
            }
        if( checkDeviceOnline(this, devBean)){
            loadingDialog=new  CountdownProgressDialog(this,getString(R.string.dialog_loading),false);
            loadingDialog.show();
            try {
                // The bytes come from newPassword as typed, without trimming, and are packed with
                // the channel into a command 1281 payload; the reply is handled by the shared
                // 1176/1282 branch.
                byte[] pwBytes = ProtocolMessages.MediumBlockBytes.toBytes(channel, newPassword.getBytes("UTF-8"));
                CommandRequest cmd = new CommandRequest(did, 0, 1281, pwBytes);
                deviceManager.sendCommand(cmd);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback while paused keeps device events from reaching this handler while
        // other screens are in front.
        deviceManager.setCallback(null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume means this screen receives events again after returning from
        // the background.
        deviceManager.setCallback(this);
    }


}
