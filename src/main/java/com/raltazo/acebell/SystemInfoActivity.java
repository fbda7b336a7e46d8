/*
 * Shows a host's system details and runs its firmware check and upgrade: onCreate looks up the
 * host by the intent's id and, when checkHostReady reports it ready, shows a loading dialog and
 * sends a channel query. DeviceClient callbacks become Messages keyed by response code or
 * connection status, and a main-looper handler updates the host's state, fills the views or opens
 * upgrade dialogs. Requests show loadingDialog first and the handler dismisses and nulls it;
 * upgradeMode tells it how to read an upgrade status. A background HTTP fetch compares versions
 * and sets isLatest, which gates the version row.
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

import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

import app.net.HttpUtil;
import app.recode.HostFragment;
import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 系统信息界面
 */
public class SystemInfoActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener {

    /**
     * At most one loading dialog is tracked; every handler branch that dismisses it also sets it
     * to null, so a later reply or status cannot dismiss it a second time.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Host id from the "_did" extra; handler branches only dismiss the loading dialog or show
     * their toast when the message's did equals this value.
     */
    private String deviceId;
    /**
     * Type from the "dev_type" extra; checkHostReady compares it with "C1" when choosing how to
     * retry a password.
     */
    private String deviceType;
    private View offsetView;
    private TextView runTimeText;
    private TextView modeText;
    private TextView vendorText;
    private TextView versionText;
    private TextView totalSizeText;
    private TextView availableSizeText;
    private TextView checkUpText;
    private TextView titleText;
    private TextView nvrVersionText;
    /**
     * Host record found by deviceId in onCreate; checkHostReady reads its online state before
     * every request sent from this screen.
     */
    private HostDevBean hostDevice;
    /**
     * Shared DeviceClient instance; when getInstance returns null, onCreate stops before binding
     * views and onResume never registers the callback.
     */
    private DeviceClient deviceManager = null;

    public boolean isAvailable = true;
    /**
     * Written by the background version check: true when the fetched version is not newer than the
     * device's, false when it is; it stays false if the fetch or parse fails. The version row
     * offers an upgrade only while it is false.
     */
    private boolean isLatest = false;
    /**
     * Decides how the next 33047 reply is read. The check button and the version row put it back to 0.
     */
    private int upgradeMode = 0;//0:检查更新 1：立即更新

    private RelativeLayout versionLayout;
    /**
     * Message text for the version-row dialog, loaded once in onCreate.
     */
    private String upgradeNote;


    /**
     * Binds the text views and toolbar and routes both the check text and the version row to this
     * activity's onClick; it must run before any reply reaches the handler, which writes into
     * these views.
     */
    private void initViews() {

        runTimeText = (TextView) findViewById(R.id.tv_run_time);
        modeText = (TextView) findViewById(R.id.tv_mode);
        vendorText = (TextView) findViewById(R.id.tv_vendor);
        versionText = (TextView) findViewById(R.id.tv_version);
        totalSizeText = (TextView) findViewById(R.id.tv_total_size);
        checkUpText = (TextView) findViewById(R.id.tv_check_up);
        availableSizeText = (TextView) findViewById(R.id.tv_avilible_size);
        nvrVersionText = findViewById(R.id.tv_nvr_version);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(R.string.sys_info);
        // The toolbar's own title is blanked so only the custom title text view shows the heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        versionLayout = findViewById(R.id.rl_version);
        versionLayout.setOnClickListener(this);
        checkUpText.setOnClickListener(this);


    }

    /**
     * Returns true only when bean.online is 2. Any other state returns false at once: 1 shows a
     * connecting toast, 3 asks for a new password and 0 offers to reconnect. Those dialogs act
     * later through their OK buttons, so callers must send again once the state reaches 2. Values
     * outside 0–3 return false with no feedback.
     */
    public boolean checkHostReady(Context context, final HostDevBean bean) {
        if (bean.online == 2) {
            return true;
        } else if (bean.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (bean.online == 3) {
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                            // State goes to 1 at once, so further requests are refused with the
                            // connecting toast until a status or a code 16 reply sets it again.
                            bean.online = 1;
                            bean.pw = dialog.getInputText();
                            // A1 hosts check the password with command 16 carrying the padded
                            // password bytes; the handler's case 16 reads the result.
                            if ("A1".equals(bean.dev_type)) {
                                byte[] payload = ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes());
                                CommandRequest req = new CommandRequest(bean.did, 0, 16, payload);
                                deviceManager.sendCommand(req);
                            } else if ("B1".equals(bean.dev_type) || "C1".equals(deviceType)) {
                                deviceManager.disconnect(bean.did);
                                deviceManager.connect(bean.did, bean.pw);
                            }
                        }
                    });
        } else if (bean.online == 0) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(context,
                    context.getText(R.string.dialog_hint).toString(),
                    context.getString(R.string.check_host_state_tip),
                    context.getText(R.string.cancel).toString(),
                    context.getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Disconnect, re-add and connect, in that order, restart the session
                            // with the stored password; the outcome arrives later as a connection
                            // status.
                            deviceManager.disconnect(bean.did);
                            deviceManager.addDevice(bean.did);
                            deviceManager.connect(bean.did, bean.pw);
                        }
                    });
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_info);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        offsetView = findViewById(R.id.view_need_offset);
        // Status bar styling uses offsetView as the view to keep clear of the bar.
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);

        this.deviceId = getIntent().getStringExtra("_did");
        this.deviceType = getIntent().getStringExtra("dev_type");

        hostDevice = HostFragment.findHost(this, deviceId);

        deviceManager = DeviceClient.getInstance();
        // Without a client nothing can be sent, so the activity stops here with a toast and leaves
        // its views unbound; since onResume also skips registering the callback, the handler
        // receives no messages.
        if (deviceManager == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            return;
        }

        initViews();

        upgradeNote = getString(R.string.dev_upgrade_note);

        // The host's channel number is sent as int bytes with command 33106; the loading dialog
        // stays up until a handler branch for a status or reply dismisses it.
        if (checkHostReady(this, hostDevice)) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            byte data[] = ProtocolMessages.IntToBytes.toBytes(hostDevice.ch);
            CommandRequest cmd = new CommandRequest(deviceId, 0, 33106, data);
            deviceManager.sendCommand(cmd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the DeviceClient callback on each resume, so replies come
        // here again whenever it returns to the foreground.
        if (deviceManager != null) {
            deviceManager.setCallback(this);
        }
    }

    /**
     * Bound to the main looper, so view updates and dialogs run on the UI thread whichever thread
     * posts the callbacks. Each message carries a did and an optional resp byte array; messages
     * for a did with no host record are dropped.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            HostDevBean host = HostFragment.findHost(SystemInfoActivity.this, did);
            if (host == null)
                return;

            // Values 0–3 are handled as connection states that update host.online; the larger
            // codes are responses whose payload is length-checked before it is read.
            switch (msg.what) {
                case 0:
                    host.online = 0;
                    // Only the host this screen shows clears the loading dialog and gets the
                    // disconnected toast; other hosts just record state 0.
                    if (did.equals(deviceId) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ProtocolMessages.showToast(SystemInfoActivity.this, getString(R.string.connstus_disconnect));
                    }
                    break;
                case 1:
                    host.online = 1;
                    break;
                case 2:
                    // Only B1 and C1 hosts count as ready on this status; an "03" host must still
                    // pass the code 16 password check, and other types keep their current state.
                    if (!"B1".equals(host.dev_type) && !"C1".equals(host.dev_type)) {
                        if ("03".equals(host.dev_type)) {
                            host.online = 1;
                            byte[] payload = ProtocolMessages.PaddedBlockBytes.toBytes(host.pw.getBytes());
                            CommandRequest req = new CommandRequest(did, 0, 16, payload);
                            deviceManager.sendCommand(req);
                        }
                    } else {
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(SystemInfoActivity.this, getString(R.string.connstus_connected));
                        }
                        host.online = 2;
                    }
                    break;
                case 3:
                    host.online = 3;
                    ProtocolMessages.showToast(SystemInfoActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                case 16:
                    // A reply shorter than one int is ignored and leaves the state unchanged.
                    if (resp == null || resp.length < 4) {
                        break;
                    }
                    // A first int of 0 sets state 2 with the connected toast; any other value sets
                    // state 3 with the wrong-password toast.
                    if (ByteUtil.readInt(resp, 0) == 0) {
                        host.online = 2;
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(SystemInfoActivity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        host.online = 3;
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(SystemInfoActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 817:
                    if (resp == null || resp.length < 8) {
                        break;
                    }
                    // Two ints at offsets 0 and 4 go into the host record only; no view on this
                    // screen shows them.
                    host.power = ByteUtil.readInt(resp, 0);
                    host.led_temp = ByteUtil.readInt(resp, 4);
                    break;
                case 33041:
                    // The dialog is dismissed before the length check, so a short or empty reply
                    // still ends the loading state.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Layout read below, 56 bytes: model text at 0–15, vendor text at 16–31, an
                    // int at 32, ints at 36, 40 and 44, and an 8-byte block at 48 whose first
                    // three shorts form the leading parts of the version.
                    if (resp == null || resp.length < 56) {
                        break;
                    }
                    byte[] devMode = new byte[16];
                    byte[] factoryName = new byte[16];
                    byte[] version = new byte[4];
                    byte[] verTotalSize = new byte[4];
                    byte[] totalSize = new byte[4];
                    byte[] availSize = new byte[4];
                    byte[] vTime = new byte[8];
                    System.arraycopy(resp, 0, devMode, 0, 16);
                    System.arraycopy(resp, 16, factoryName, 0, 16);
                    System.arraycopy(resp, 32, version, 0, 4);
                    System.arraycopy(resp, 36, verTotalSize, 0, 4);
                    System.arraycopy(resp, 40, totalSize, 0, 4);
                    System.arraycopy(resp, 44, availSize, 0, 4);
                    System.arraycopy(resp, 48, vTime, 0, 8);

                    modeText.setText(ProtocolMessages.bytesToCString(devMode));
                    vendorText.setText(ProtocolMessages.bytesToCString(factoryName));
                    String v1 = Integer.toString(ByteUtil.readInt(version));
                    // Version text is V followed by the three shorts from the 8-byte block and
                    // then the int at offset 32; shorts 5, 1, 20 and int 7 give V5.1.20.7.
                    short v2 = ByteUtil.readShort(Arrays.copyOfRange(vTime, 0, 2), 0);
                    short v3 = ByteUtil.readShort(Arrays.copyOfRange(vTime, 2, 4), 0);
                    short v4 = ByteUtil.readShort(Arrays.copyOfRange(vTime, 4, 6), 0);
                    int v5 = ByteUtil.readInt(version);
                    Log.i("aaaa", "v1:" + v2 + "--v2:" + v3 + "--v3:" + v4 + "--v4:" + v5);
                    versionText.setText("V" + v2 + "." + v3 + "." + v4 + "." + v1);
                    // Only the int at offset 40 decides whether storage is shown; 0 puts the
                    // no-disk text in both size fields.
                    int verTotalSizeInt = ByteUtil.readInt(totalSize);
                    if (verTotalSizeInt == 0) {
                        totalSizeText.setText(R.string.sys_no_yingpan);
                        availableSizeText.setText(R.string.sys_no_yingpan);
                    } else {
                        DecimalFormat df = new DecimalFormat("0.00");
                        // Values are divided by 1024 and printed with two decimals plus G, so
                        // 30720 shows 30.00G and 1536 shows 1.50G.
                        float v6 = verTotalSizeInt / 1024f;
                        String totalSizeStr = df.format(v6);
                        totalSizeText.setText(totalSizeStr + "G");
                        int availableSizeInt = ByteUtil.readInt(availSize);
                        float v7 = availableSizeInt / 1024f;
                        String availableSizeStr = df.format(v7);
                        availableSizeText.setText(availableSizeStr + "G");
                    }

                    // 芯片号补足四位，用于拼接版本查询地址
                    String chipStr = Integer.toString(v2);
                    // Left-pads with zeros: 5 becomes 0005 and 42 becomes 0042, while four or more
                    // digits are used as they are.
                    if (chipStr.length() == 1) {
                        chipStr = "000" + Integer.toString(v2);
                    } else if (chipStr.length() == 2) {
                        chipStr = "00" + Integer.toString(v2);
                    } else if (chipStr.length() == 3) {
                        chipStr = "0" + Integer.toString(v2);
                    }
                    // The third short and the int at offset 32 are copied into finals so the
                    // background thread can compare them with the fetched version.
                    final short finalV = v4;
                    final int build = v5;
                    String url = "http://updates.example/avsversion/GKW/Chip" + chipStr + "/AvsVersion.html";
                    if (url.length() > 0) {
                        // The fetch runs off the main thread because this handler runs on the UI
                        // thread; the view update is posted back with runOnUiThread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A null body, fewer than two "-" parts, fewer than four dot
                                // parts, or non-numeric parts end the thread and leave isLatest as
                                // it was.
                                String newversion = HttpUtil.get(url, null);
                                Log.i("aaaa", "newversion:" + newversion);
                                if (newversion == null) {
                                    return;
                                }
                                String[] array = newversion.split("-");
                                if (array.length < 2) {
                                    return;
                                }
                                String version = array[1];
                                String[] str = version.split("\\.");
                                if (str.length < 4) {
                                    return;
                                }

                                int newMid;
                                int newBuild;
                                try {
                                    newMid = Integer.parseInt(str[2]);
                                    newBuild = Integer.parseInt(str[3]);
                                } catch (NumberFormatException e) {
                                    return;
                                }

                                // Compared as (third part, build) pairs: with the device at 20 and
                                // build 7, a fetched 21, or 20 with build 8, clears isLatest and
                                // shows the new-version text; 20 with build 7 or less, or any
                                // third part below 20, sets isLatest.
                                if (newMid <= finalV) {
                                    if (newMid == finalV) {
                                        if (newBuild <= build) {
                                            isLatest = true;
                                        } else {
                                            isLatest = false;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    nvrVersionText.setText(R.string.have_new_version);
                                                }
                                            });
                                        }

                                    } else {
                                        isLatest = true;
                                    }
                                } else {
                                    isLatest = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nvrVersionText.setText(R.string.have_new_version);
                                        }
                                    });
                                }

                            }
                        });
                        t.start();
                    } else {
                        isLatest = true;
                    }
                    break;
                case 33107:
                    // As above, the dialog is cleared before the reply is checked; replies under
                    // 96 bytes leave the views unchanged.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (resp == null || resp.length < 96) {
                        break;
                    }
                    // Layout: 24 bytes at 0, a 16-byte mode text at 24, 24 bytes at 40, a 24-byte
                    // text at 64, and little-endian ints at 88 and 92; only the mode text, the
                    // text at 64 and the int at 92 reach the views.
                    byte[] usedSize = new byte[24];
                    byte[] mode1 = new byte[16];
                    byte[] version1 = new byte[24];
                    byte[] model = new byte[24];
                    System.arraycopy(resp, 0, usedSize, 0, 24);
                    System.arraycopy(resp, 24, mode1, 0, 16);
                    System.arraycopy(resp, 40, version1, 0, 24);
                    System.arraycopy(resp, 64, model, 0, 24);
                    Packet.byteArrayToInt_Little(resp, 88);
                    int iRunTime = Packet.byteArrayToInt_Little(resp, 92);

                    modeText.setText(ProtocolMessages.bytesToCString(mode1));
                    // The int at 92 is split by 60 into quotient and remainder as hours and
                    // minutes, so 125 shows 2 hours 5 minutes.
                    runTimeText.setText(iRunTime / 60 + getString(R.string.hours) + iRunTime % 60 + getString(R.string.min));
                    // The text at offset 64 replaces whatever the version row showed before.
                    versionText.setText(ProtocolMessages.bytesToCString(model));
                    break;

                case 33047:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (resp == null || resp.length < 4) {
                        break;
                    }
                    // The same status is read two ways: with upgradeMode 0 it picks a dialog,
                    // otherwise it reports whether the upgrade started.
                    int status = ByteUtil.readInt(resp, 0);
                    if (upgradeMode == 0) {
                        switch (status) {
                            // Status 0 only informs with a one-button dialog; 1, 2 and 3 each ask
                            // to upgrade with their own message; any other status shows nothing.
                            case 0:
                                AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                                alertDialog.showSingleButtonDialog(SystemInfoActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.sys_info_new).toString(), getText(R.string.recode_setting_off).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                break;
                            case 1:
                                MessageDialog dialog1 = new MessageDialog();
                                dialog1.showConfirmDialog(SystemInfoActivity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getText(R.string.sys_info_update_new_gateway).toString(),
                                        getText(R.string.cancel).toString(),
                                        getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog1.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Confirming re-checks readiness, switches to mode 1
                                                // so the next 33047 reply is read as an upgrade
                                                // result, and sends 33046 with 1 as the first
                                                // argument instead of the 0 a check uses.
                                                if (checkHostReady(SystemInfoActivity.this, hostDevice)) {
                                                    upgradeMode = 1;
                                                    loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte) 0, (byte) 0);
                                                    CommandRequest req = new CommandRequest(deviceId, 0, 33046, payload);
                                                    deviceManager.sendCommand(req);
                                                }
                                                dialog1.dismiss();
                                            }
                                        });
                                break;
                            case 2:
                                MessageDialog dialog2 = new MessageDialog();
                                dialog2.showConfirmDialog(SystemInfoActivity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getText(R.string.sys_info_update_new_doorbell).toString(),
                                        getText(R.string.cancel).toString(),
                                        getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog2.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Same steps as the first confirm path: mode 1, a
                                                // loading dialog and a 33046 request with 1.
                                                if (checkHostReady(SystemInfoActivity.this, hostDevice)) {
                                                    upgradeMode = 1;
                                                    loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte) 0, (byte) 0);
                                                    CommandRequest req = new CommandRequest(deviceId, 0, 33046, payload);
                                                    deviceManager.sendCommand(req);
                                                }
                                                dialog2.dismiss();
                                            }
                                        });
                                break;
                            case 3:
                                MessageDialog dialog3 = new MessageDialog();
                                dialog3.showConfirmDialog(SystemInfoActivity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getText(R.string.sys_info_update_new_gateway_doorbell).toString(),
                                        getText(R.string.cancel).toString(),
                                        getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog3.dismiss();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Same steps again: mode 1, a loading dialog and a
                                                // 33046 request with 1.
                                                if (checkHostReady(SystemInfoActivity.this, hostDevice)) {
                                                    upgradeMode = 1;
                                                    loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                                    loadingDialog.show();
                                                    byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(1, (byte) 0, (byte) 0);
                                                    CommandRequest req = new CommandRequest(deviceId, 0, 33046, payload);
                                                    deviceManager.sendCommand(req);
                                                }
                                                dialog3.dismiss();
                                            }
                                        });
                                break;

                        }
                    } else {
                        // Status 0 shows the upgrading toast and any other value the failure
                        // toast; upgradeMode stays 1 until the check text or the version row sets
                        // it back.
                        switch (status) {
                            case 0:
                                ProtocolMessages.showToast(SystemInfoActivity.this, getText(R.string.sys_info_updateing).toString());
                                break;
                            default:
                                ProtocolMessages.showToast(SystemInfoActivity.this, getText(R.string.sys_info_update_fail).toString());
                                break;

                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Session open, session close and device list events are not used here; connection changes
     * arrive through onConnectionStatus.
     */
    @Override
    public void onSessionOpened(DeviceEvent event) {

    }

    @Override
    public void onSessionClosed(DeviceEvent event) {
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {

    }

    /**
     * Packs the device id and reply bytes into a Bundle and posts them to the handler with the
     * first response code as what; any further codes are ignored and a null event is dropped.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            byte[] resp = event.response.data;
            int[] cmds = event.response.codes;
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", resp);
            Message msg = messageHandler.obtainMessage();
            msg.what = cmds[0];
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the connection status as what with a null resp, so the handler's cases 0–3 see no
     * payload.
     */
    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if (event != null) {
            int error = event.status;
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = error;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Both targets send the same 33046 request with 0 as first argument in mode 0; the check text
     * sends at once, while the version row first asks for confirmation and only when isLatest is
     * false.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_check_up) {
            // Reset before the readiness check, so even a refused request leaves the next reply
            // read as a check.
            upgradeMode = 0;
            if (checkHostReady(this, hostDevice)) {
                loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0, (byte) 0, (byte) 0);
                CommandRequest req = new CommandRequest(deviceId, 0, 33046, payload);
                deviceManager.sendCommand(req);
            }
        } else if (id == R.id.rl_version) {
            // When the background check found nothing newer, only the newest-version toast is
            // shown and nothing is sent.
            if (!isLatest) {
                final MessageDialog dialog = new MessageDialog();
                dialog.showConfirmDialog(this,
                        getString(R.string.sys_info_nvr_updata),
                        upgradeNote,
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This sends a check request, so upgradeMode goes back to 0 and the
                                // reply is read as a check.
                                if (checkHostReady(SystemInfoActivity.this, hostDevice)) {
                                    upgradeMode = 0;
                                    loadingDialog = new CountdownProgressDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                                    loadingDialog.show();
                                    byte[] payload = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0, (byte) 0, (byte) 0);
                                    CommandRequest req = new CommandRequest(deviceId, 0, 33046, payload);
                                    deviceManager.sendCommand(req);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                ProtocolMessages.showToast(this, getString(R.string.sys_info_new));
            }
        }

    }
}
