/*
 * Lists the Wi-Fi access points a device reports and sends the chosen network's password to the
 * device through the shared DeviceClient. Command 832 asks for the list and command 834 sets the
 * network. The device's replies come back in onResponse and its connection changes in
 * onConnectionStatus, and both are packed into a Bundle holding "did" and "resp" and posted to
 * responseHandler. The handler switches on one number that is either a response code or a
 * connection status, updates the online field of the host record for that did, closes the loading
 * dialog and redraws the list. Before each request, checkDeviceOnline checks that the host's
 * online value is 2; for other values it shows a prompt or a retry dialog instead.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.WifiListAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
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

public class WifiSettingActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener {

    private TextView titleView;
    private View offsetView;
    private ListView wifiListView;
    private ImageButton refreshButton;
    private WifiListAdapter wifiAdapter;
    private HostDevBean hostDevice;
    private String deviceDid;
    /**
     * This stays null when getInstance returns null, and in that case onCreate returns before the
     * views are set up.
     */
    private DeviceClient deviceClient = null;
    /**
     * The adapter is built on this same list, so the 833 handler changes it in place and
     * notifyDataSetChanged shows the new entries.
     */
    private List<AVIOCTRLDEFs.SWifiAp> wifiList = new ArrayList<>();
    /**
     * The 835 handler compares entries with this by reference, so if the list is refilled between
     * the tap and the reply, no entry matches and every entry gets status 2.
     */
    private AVIOCTRLDEFs.SWifiAp selectedAp;
    private CountdownProgressDialog loadingDialog = null;

    /**
     * Moves callback data onto the thread whose looper created this handler, the main thread, so
     * dialogs, toasts and the list are only touched there.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp_data = bundle.getByteArray("resp");
            String listener_did = bundle.getString("did");
            // Messages for a did with no matching host record are dropped before the switch, so
            // the list is not redrawn for them.
            CameraData listener = HostFragment.findHost(WifiSettingActivity.this, listener_did);
            if(listener == null) return;

            switch (msg.what){
                case 833: // wifi list response
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    wifiList.clear();
                    int iWifiCount = 0;
                    // The reply is a 4-byte count followed by fixed-size access-point records. The
                    // count is limited to the number of whole records present: with record size S,
                    // a count of 10 in a buffer of 4 + 3·S bytes reads only 3 records.
                    if (resp_data != null && resp_data.length >= 4) {
                        iWifiCount = ByteUtil.readInt(resp_data, 0);
                        int maxWifiCount = (resp_data.length - 4) / AVIOCTRLDEFs.SWifiAp.getTotalSize();
                        if (iWifiCount > maxWifiCount) {
                            iWifiCount = maxWifiCount;
                        }
                    }
                    // One scratch buffer is refilled for each record before an SWifiAp is built
                    // from it.
                    byte[] byTemp = new byte[AVIOCTRLDEFs.SWifiAp.getTotalSize()];
                    // The count > 0 test skips the loop when readInt yields a negative count; a
                    // null or short reply leaves the count at 0, so nothing is copied.
                    for (int i = 0; iWifiCount > 0 && i < iWifiCount; i++) {
                        System.arraycopy(resp_data, 4 + i * AVIOCTRLDEFs.SWifiAp.getTotalSize(), byTemp, 0,
                                AVIOCTRLDEFs.SWifiAp.getTotalSize());
                        AVIOCTRLDEFs.SWifiAp stWifiAp = new AVIOCTRLDEFs.SWifiAp(byTemp);
                        wifiList.add(stWifiAp);
                    }
                    break;
                case 835: // set wifi response
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // A first int of 0 counts as success. The selected access point is then given
                    // status 1 and every other entry status 2, and the redraw at the end of the
                    // handler shows the change.
                    if (ByteUtil.readInt(resp_data, 0) == 0){
                        ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.host_setting_success));
                        for (int k = 0; k < wifiList.size(); k++) {
                            AVIOCTRLDEFs.SWifiAp ap = wifiList.get(k);
                            if (ap == selectedAp) {
                                ap.status = 1;
                            } else {
                                ap.status = 2;
                            }
                        }
                    }else{
                        ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                case 1: // connecting
                    listener.online = 1;
                    break;
                case 2: // connected
                    listener.online = 2;
                    // The link is up, but a login status of 1 keeps online at 1 and sends command
                    // 16 with the stored password padded by PaddedBlockBytes. Its reply then
                    // arrives as case 16.
                    if (deviceClient.getLoginStatus(listener_did) == 1) {
                        // 未登录
                        listener.online = 1;
                        CommandRequest commandRequest = new CommandRequest(listener_did, 0, 16,
                                ProtocolMessages.PaddedBlockBytes.toBytes(listener.pw.getBytes()));
                        deviceClient.sendCommand(commandRequest);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        // 已登录
                        if (listener_did.equals(deviceDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.connstus_connected));
                        }
                    }
                    break;
                case 0: // disconnected
                    if (listener_did.equals(deviceDid) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.connstus_disconnect));
                    }
                    listener.online = 0;
                    break;
                case 16: // login response
                    // A result of 0 marks the host online (2). Any other result sets 3, so the
                    // next checkDeviceOnline call asks for the password again.
                    if (ByteUtil.readInt(resp_data, 0) == 0) {
                        listener.online = 2;
                        if (listener_did.equals(deviceDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        listener.online = 3;
                        if (listener_did.equals(deviceDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 3: // wrong password
                    listener.online = 3;
                    ProtocolMessages.showToast(WifiSettingActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                default:
                    break;
            }
            // This runs after every message that reaches the switch, including unknown codes, so
            // status-only changes also redraw the list.
            wifiAdapter.notifyDataSetChanged();

            super.handleMessage(msg);
        }
    };

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_setting_wifi);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiSettingActivity.this.finish();
            }
        });

        wifiListView = (ListView) findViewById(R.id.lv_wifi);
        refreshButton = (ImageButton) findViewById(R.id.ibtn_refresh_network);
        refreshButton.setOnClickListener(this);

        // The list is fetched on open only when the host is online; otherwise checkDeviceOnline
        // has already shown a toast or dialog.
        if (checkDeviceOnline(this, hostDevice)) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            // The reply to command 832 comes back through onResponse as code 833.
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent();
            CommandRequest commandRequest = new CommandRequest(deviceDid, 0, 832, data);
            deviceClient.sendCommand(commandRequest);
        }

        wifiAdapter = new WifiListAdapter(this, wifiList);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (checkDeviceOnline(WifiSettingActivity.this, hostDevice)) {
                    // Position indexes wifiList directly, since the adapter displays that same
                    // list.
                    selectedAp = wifiList.get(position);

                    final PasswordInputDialog psDialog = new PasswordInputDialog();
                    // The dialog title is the prompt text followed by the SSID bytes converted as
                    // a C string.
                    psDialog.showInputDialogWithIcon(WifiSettingActivity.this,
                            getString(R.string.wifi_setting_connet_wifi) + ProtocolMessages.bytesToCString(selectedAp.ssid), getString(R.string.cancel),
                            getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    psDialog.dismissDialog();
                                }
                            }, new View.OnClickListener() {
                                public void onClick(View view) {
                                    psDialog.dismissDialog();
                                    String password = psDialog.getInputText();
                                    loadingDialog = new CountdownProgressDialog(WifiSettingActivity.this,
                                            WifiSettingActivity.this.getString(R.string.dialog_loading), false);
                                    loadingDialog.show();
                                    try {
                                        // The password is encoded as UTF-8, while the SSID, mode
                                        // and encryption type are sent back exactly as the device
                                        // reported them. The reply comes back as code 835.
                                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(selectedAp.ssid,
                                                password.getBytes("utf-8"), selectedAp.mode, selectedAp.enctype);
                                        CommandRequest commandRequest = new CommandRequest(deviceDid, 0, 834, data);
                                        deviceClient.sendCommand(commandRequest);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new View.OnClickListener() {
                                public void onClick(View v) {
                                    psDialog.togglePasswordVisibility(WifiSettingActivity.this);
                                }
                            });
                }
            }
        });
    }

    /**
     * Returns true only when online is 2, and every other value returns false, so callers send
     * nothing when it is false. A value of 1 shows a toast, 3 opens a password dialog whose
     * confirm retries with the new password, 0 offers to reconnect, and any other value returns
     * false with no prompt.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean device) {
        if (device.online == 2) {
            // online
            return true;
        } else if (device.online == 1) {
            // connecting state
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (device.online == 3) {
            // wrong password
            final PasswordInputDialog psDialog = new PasswordInputDialog();
            psDialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel),
                    getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    psDialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                public void onClick(View view) {
                    psDialog.dismissDialog();
                    // Setting the state to 1 before retrying means further taps show the
                    // connecting toast until a login or status reply changes it.
                    device.online = 1;
                    device.pw = psDialog.getInputText();

                    // Device type "A1" sends only a new login command on the existing link, "00"
                    // reconnects with the new password, and other types only store the password.
                    if ("A1".equals(device.dev_type)) {
                        CommandRequest commandRequest = new CommandRequest(device.did, 0, 16,
                                ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes()));
                        deviceClient.sendCommand(commandRequest);
                    } else if ("00".equals(device.dev_type)) {
                        deviceClient.disconnect(device.did);
                        deviceClient.connect(device.did, device.pw);
                    }
                }
            });

            return false;
        } else if (device.online == 0) {
            // offline
            final MessageDialog msgDialog = new MessageDialog();
            msgDialog.showConfirmDialog(context, context.getText(R.string.dialog_hint).toString(),
                    context.getString(R.string.check_host_state_tip), context.getText(R.string.cancel).toString(),
                    context.getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            msgDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            msgDialog.dismiss();
                            // Disconnecting first and re-adding the did before connect makes the
                            // client start a fresh session for this device with the stored
                            // password.
                            deviceClient.disconnect(device.did);
                            deviceClient.addDevice(device.did);
                            deviceClient.connect(device.did, device.pw);
                        }
                    });
        }

        return false;
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> deviceInfos) {

    }

    @Override
    public void onResponse(DeviceEvent e) {
        if(e != null) {
            ResponseData resd = e.response;
            byte[] respBody = resd.data;
            // codes[0] becomes msg.what, so response codes such as 833 and 835 share the handler's
            // switch with the status values posted by onConnectionStatus.
            int[] respArgs = resd.codes;
            String showDid = e.did;

            Bundle bdl = new Bundle();
            bdl.putString("did", showDid);
            bdl.putByteArray("resp", respBody);

            Message msg = responseHandler.obtainMessage();
            msg.what = respArgs[0];
            msg.setData(bdl);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent e) {
    }

    @Override
    public void onDeviceReport(DeviceEvent e) {
    }

    @Override
    public void onConnectionStatus(DeviceEvent e) {
        if (e != null) {
            String showDid = e.did;

            Bundle bdl = new Bundle();
            bdl.putString("did", showDid);
            // Status messages carry no body; the status cases in the handler do not read "resp".
            bdl.putByteArray("resp", null);

            Message msg = responseHandler.obtainMessage();
            // Status values 0 to 3 land on the handler's matching disconnected, connecting,
            // connected and wrong-password cases.
            msg.what = e.status;
            msg.setData(bdl);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_refresh_network) {
            if (checkDeviceOnline(WifiSettingActivity.this, hostDevice)) {
                loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent();
                CommandRequest commandRequest = new CommandRequest(deviceDid, 0, 832, data);
                deviceClient.sendCommand(commandRequest);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        offsetView = findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);

        deviceClient = DeviceClient.getInstance();
        // With no client the screen stays with only its content view, and onResume skips callback
        // registration because the field is null.
        if (deviceClient == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            return;
        }

        Intent intent = getIntent();
        deviceDid = intent.getStringExtra("_did");
        // The did from the Intent is the device every command here is sent to, and the handler
        // compares incoming dids against it before closing dialogs.
        hostDevice = HostFragment.findHost(this, deviceDid);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceClient != null) {
            // Registering in onResume makes this activity the client's callback whenever it
            // returns to the foreground.
            deviceClient.setCallback(this);
        }
    }
}
