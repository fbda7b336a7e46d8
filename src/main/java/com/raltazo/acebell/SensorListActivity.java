/*
 * Shows the sensors attached to one alarm host and lets the user filter them by type, switch them,
 * delete them, open their settings or add new ones. On resume the activity registers itself as the
 * DeviceClient callback and sends six list requests. onResponse and onConnectionStatus repackage
 * every event into a Message for messageHandler, whose list cases parse fixed-size records into
 * the static sensorList and count replies in onSensorLoadStep. Every host command first passes
 * ensureHostOnline, which returns true only when the host's online state is 2 and otherwise
 * prompts the user to reconnect or re-enter the password. Switch and delete actions remember their
 * target in selectedDid so the later reply can find the sensor again.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.SensorBaseBean;
import com.kyleduo.switchbutton.SwitchButton;

import app.recode.HostFragment;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.ui.HelpDialog;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.SensorListAdapter;
import app.ui.SensorSelectAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;
import app.util.SensorType;

import app.callback.SensorListListener;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the DeviceClient callback, receiving host events, and as the adapter's
 * SensorListListener, receiving row clicks, switch toggles and delete taps.
 */
public class SensorListActivity extends AppCompatActivity implements DeviceCallback, SensorListListener {

    /**
     * Host record looked up from the "_did" intent extra; ensureHostOnline reads its online field
     * and the list requests send its ch value.
     */
    private HostDevBean host = null;
    /**
     * Null whenever no progress dialog is up; every path that dismisses it also nulls it, so case
     * 0 can tell whether a new connecting dialog is needed.
     */
    private CountdownProgressDialog loadingDialog = null;
    private Toolbar toolbar;
    private PopupWindow typePopup;
    private Handler messageHandler;
    private TextView titleView;
    private SensorListAdapter adapter;
    /**
     * Static so that findSensorByDid and getSensorsByType can be called without an instance;
     * requestSensorList clears it and the six list-reply cases append to it.
     */
    public static List<SensorBaseBean> sensorList = new ArrayList<SensorBaseBean>();
    private ListView sensorListView;
    /**
     * Filter entries for the type popup; the popup's row position is used directly as an index
     * into this list.
     */
    private List<SensorType.SensorSelectType> sensorTypes;
    private SensorSelectAdapter popupAdapter;
    private ListView popupListView;
    private View popupView;
    /**
     * Decoded device ID of the sensor last targeted by a toggle or delete; cases 1094 and 1286
     * look the sensor up again through it.
     */
    private String selectedDid;
    private PtrClassicFrameLayout ptrFrame;
    private DeviceClient hostManager = null;
    private LayoutInflater inflater;
    /**
     * Target of every command sent from this screen, and the key used to decide whether a
     * connection event concerns this screen's host.
     */
    private String hostDid;
    /**
     * Number of list replies received since the last complete load; it returns to 0 after six
     * replies and on pause.
     */
    private int loadCount;

    /**
     * Sets the defaults and builds messageHandler, which receives every event that onResponse and
     * onConnectionStatus forward.
     */
    public SensorListActivity() {
        host = null;
        loadingDialog = null;
        selectedDid = "";
        sensorTypes = new ArrayList<SensorType.SensorSelectType>();
        loadCount = 0;
        // Handles connection states and host responses on the main thread
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                byte[] resp = b.getByteArray("resp");
                String did = b.getString("did");
                // Events for a did that HostFragment does not know are dropped entirely, including
                // the super call at the end.
                HostDevBean hostBean = HostFragment.findHost(SensorListActivity.this, did);
                if (hostBean != null) {
                    switch (msg.what) {
                        // Cases 0 to 3 come from onConnectionStatus as event.status; the others
                        // are response codes from onResponse, so both kinds share one number
                        // space.
                        case 0:
                            // Only this screen's host gets a connecting dialog, and only when none
                            // is already showing; other hosts just have their online state
                            // updated.
                            if (did.equals(hostDid) && loadingDialog == null) {
                                loadingDialog = new CountdownProgressDialog(SensorListActivity.this, getString(R.string.dev_is_connectiong), true, 0);
                                loadingDialog.show();
                            }
                            hostBean.online = 0;
                            break;

                        case 2:
                            // A "00" host counts as connected as soon as status 2 arrives, while
                            // an "A1" host stays at 1 until the login reply in case 16 accepts the
                            // password.
                            if ("00".equals(hostBean.dev_type)) {
                                if (did.equals(hostDid) && loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.connstus_connected));
                                }
                                hostBean.online = 2;
                            } else if ("A1".equals(hostBean.dev_type)) {
                                hostBean.online = 1;
                                // sends the stored password to the host
                                CommandRequest cmd = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hostBean.pw.getBytes()));
                                hostManager.sendCommand(cmd);
                            }
                            break;

                        case 1:
                            hostBean.online = 1;
                            break;

                        case 16:
                            // The first int of the login reply is the result: 0 moves the host to
                            // 2, any other value to 3, which makes ensureHostOnline offer the
                            // password dialog next time.
                            if (ByteUtil.readInt(resp, 0) == 0) {
                                hostBean.online = 2;
                                if (did.equals(hostDid) && loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.connstus_connected));
                                }
                            } else {
                                hostBean.online = 3;
                                if (did.equals(hostDid) && loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.connstus_wrong_password));
                                }
                            }
                            break;

                        case 3:
                            hostBean.online = 3;
                            // Unlike case 16, this toast appears for any known host, not only the
                            // one this screen shows.
                            ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.connstus_wrong_password));
                            break;

                        case 1040:
                            // The byte order is swapped in place before the count is read; record
                            // idx then starts at offset 4 + idx * size. With record size S and a
                            // payload of 4 + 3S bytes, counts 1 to 3 are parsed, while 0 or 4 skip
                            // parsing.
                            ByteUtil.swapBytes(resp);
                            int infoCount = ByteUtil.readInt(resp, 0);
                            if (infoCount > 0 && infoCount <= (resp.length - 4) / ProtocolMessages.SensorInfo.getSize()) {
                                byte[] infoBuf = new byte[ProtocolMessages.SensorInfo.getSize()];
                                for (int idx = 0; idx < infoCount; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorInfo.getSize() * idx + 4, infoBuf, 0, ProtocolMessages.SensorInfo.getSize());
                                    ProtocolMessages.SensorInfo sensorInfo = new ProtocolMessages.SensorInfo(infoBuf);
                                    // The type tag is what getSensorsByType filters on, so each
                                    // record kind gets its own tag.
                                    sensorInfo.setType(5);
                                    sensorList.add(sensorInfo);
                                }
                            }
                            // Runs even when the count check fails, so an empty or malformed reply
                            // still counts as one of the six expected replies.
                            onSensorLoadStep();
                            break;

                        case 1044:
                            ByteUtil.swapBytes(resp);
                            // Unlike the other list cases, which accept any count that fits, this
                            // one needs the integer-divided record count to equal the header: a
                            // payload of 4 + 2S + 1 bytes parses with count 2 but not with count
                            // 1.
                            int fullV2Count = ByteUtil.readInt(resp, 0);
                            // only parse when the payload holds exactly the announced number of records
                            if (fullV2Count > 0 && (resp.length - 4) / ProtocolMessages.SensorFullInfoV2.getSize() == fullV2Count) {
                                byte[] fullV2Buf = new byte[ProtocolMessages.SensorFullInfoV2.getSize()];
                                for (int idx = 0; idx < fullV2Count; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorFullInfoV2.getSize() * idx + 4, fullV2Buf, 0, ProtocolMessages.SensorFullInfoV2.getSize());
                                    ProtocolMessages.SensorFullInfoV2 sensorFullV2 = new ProtocolMessages.SensorFullInfoV2(fullV2Buf);
                                    sensorFullV2.setType(7);
                                    sensorList.add(sensorFullV2);
                                }
                            }
                            onSensorLoadStep();
                            break;

                        case 1048:
                            ByteUtil.swapBytes(resp);
                            int fullCount = ByteUtil.readInt(resp, 0);
                            if (fullCount > 0 && fullCount <= (resp.length - 4) / ProtocolMessages.SensorFullInfo.getSize()) {
                                byte[] fullBuf = new byte[ProtocolMessages.SensorFullInfo.getSize()];
                                for (int idx = 0; idx < fullCount; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorFullInfo.getSize() * idx + 4, fullBuf, 0, ProtocolMessages.SensorFullInfo.getSize());
                                    ProtocolMessages.SensorFullInfo sensorFull = new ProtocolMessages.SensorFullInfo(fullBuf);
                                    // Each reply kind carries a different record layout, so each
                                    // case uses its own record class and size for the copy and
                                    // parse.
                                    sensorFull.setType(6);
                                    sensorList.add(sensorFull);
                                }
                            }
                            onSensorLoadStep();
                            break;

                        case 1062:
                            ByteUtil.swapBytes(resp);
                            int deviceCount = ByteUtil.readInt(resp, 0);
                            if (deviceCount > 0 && deviceCount <= (resp.length - 4) / ProtocolMessages.SensorDevice.getSize()) {
                                byte[] sensorBuf = new byte[ProtocolMessages.SensorDevice.getSize()];
                                for (int idx = 0; idx < deviceCount; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorDevice.getSize() * idx + 4, sensorBuf, 0, ProtocolMessages.SensorDevice.getSize());
                                    ProtocolMessages.SensorDevice sensorDev = new ProtocolMessages.SensorDevice(sensorBuf);
                                    // Records are appended, never replaced, so the list holds the
                                    // union of all six replies in arrival order.
                                    sensorDev.setType(0);
                                    sensorList.add(sensorDev);
                                }
                            }
                            onSensorLoadStep();
                            break;

                        case 1076:
                            ByteUtil.swapBytes(resp);
                            int linkCount = ByteUtil.readInt(resp, 0);
                            if (linkCount > 0 && linkCount <= (resp.length - 4) / ProtocolMessages.SensorLinkInfo.getSize()) {
                                byte[] linkBuf = new byte[ProtocolMessages.SensorLinkInfo.getSize()];
                                for (int idx = 0; idx < linkCount; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorLinkInfo.getSize() * idx + 4, linkBuf, 0, ProtocolMessages.SensorLinkInfo.getSize());
                                    ProtocolMessages.SensorLinkInfo sensorLink = new ProtocolMessages.SensorLinkInfo(linkBuf);
                                    sensorLink.setType(13);
                                    sensorList.add(sensorLink);
                                }
                            }
                            onSensorLoadStep();
                            break;

                        case 1080:
                            ByteUtil.swapBytes(resp);
                            int devInfoCount = ByteUtil.readInt(resp, 0);
                            if (devInfoCount > 0 && devInfoCount <= (resp.length - 4) / ProtocolMessages.SensorDeviceV2.getSize()) {
                                byte[] devBuf = new byte[ProtocolMessages.SensorDeviceV2.getSize()];
                                for (int idx = 0; idx < devInfoCount; idx++) {
                                    System.arraycopy(resp, ProtocolMessages.SensorDeviceV2.getSize() * idx + 4, devBuf, 0, ProtocolMessages.SensorDeviceV2.getSize());
                                    ProtocolMessages.SensorDeviceV2 sensorDevInfo = new ProtocolMessages.SensorDeviceV2(devBuf);
                                    sensorDevInfo.setType(14);
                                    sensorList.add(sensorDevInfo);
                                }
                            }
                            onSensorLoadStep();
                            break;

                        case 1094:
                            // The switch reply closes the dialog shown by onSwitchToggled whether
                            // or not the command succeeded.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            int switchResult = ByteUtil.readInt(resp, 0);
                            SensorBaseBean sensorBaseBean = findSensorByDid(selectedDid);
                            // On success the stored switch value is inverted locally rather than
                            // read from the reply: a sensor at 0 becomes 1 and anything else
                            // becomes 0.
                            if (switchResult == 0) {
                                if (sensorBaseBean != null) {
                                    if (sensorBaseBean.getSensorSwitch() == 0) {
                                        sensorBaseBean.setSensorSwitch(1);
                                    } else {
                                        sensorBaseBean.setSensorSwitch(0);
                                    }
                                    // sockets and alarms are switched on/off, other sensors made available/unavailable
                                    if (sensorBaseBean.getType() == SensorType.SocketSensorType.TYPE || sensorBaseBean.getType() == SensorType.AlarmSensorType.TYPE) {
                                        if (sensorBaseBean.getSensorSwitch() == 1) {
                                            ProtocolMessages.showToast(SensorListActivity.this, ProtocolMessages.decodeUtf8Terminated(sensorBaseBean.getSzDevName()) + " " + getString(R.string.sensor_list_open));
                                        } else {
                                            ProtocolMessages.showToast(SensorListActivity.this, ProtocolMessages.decodeUtf8Terminated(sensorBaseBean.getSzDevName()) + " " + getString(R.string.sensor_list_close));
                                        }
                                    } else if (sensorBaseBean.getSensorSwitch() == 1) {
                                        ProtocolMessages.showToast(SensorListActivity.this, ProtocolMessages.decodeUtf8Terminated(sensorBaseBean.getSzDevName()) + " " + getString(R.string.sensor_list_avalible));
                                    } else {
                                        ProtocolMessages.showToast(SensorListActivity.this, ProtocolMessages.decodeUtf8Terminated(sensorBaseBean.getSzDevName()) + " " + getString(R.string.sensor_list_unavilible));
                                    }
                                }
                            } else {
                                ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_setting_fail));
                            }
                            // The rows are redrawn after both success and failure.
                            adapter.notifyDataSetChanged();
                            break;

                        case 1286:
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            // A result of 0 removes the sensor that selectedDid names from
                            // sensorList; any other value leaves the list as it was.
                            int deleteResult = ByteUtil.readInt(resp, 0);
                            if (deleteResult == 0) {
                                SensorBaseBean deleted = findSensorByDid(selectedDid);
                                sensorList.remove(deleted);
                                ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_delete_success));
                            } else {
                                ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_delete_fail));
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                    // Reached only for known hosts, after the switch has handled the known codes.
                    super.handleMessage(msg);
                }
            }
        };
    }

    @Override
    public void onDeleteClick(final String did) {
        // Stored before the dialog opens so that the 1286 reply can later find the deleted sensor.
        selectedDid = did;
        final MessageDialog messageDialog = new MessageDialog();
        messageDialog.showConfirmDialog(SensorListActivity.this, getText(R.string.dialog_hint).toString(), getString(R.string.host_delete_dev),
            getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    // The lookup uses the did captured by this listener, which is the same value
                    // stored in selectedDid.
                    SensorBaseBean found = findSensorByDid(did);
                    if (ensureHostOnline(SensorListActivity.this, host)) {
                        loadingDialog = new CountdownProgressDialog(SensorListActivity.this, getString(R.string.dialog_deleteing), false);
                        loadingDialog.show();
                        // The payload combines the raw did bytes with the sensor's type tag; the
                        // reply is handled as code 1286.
                        byte[] data = ProtocolMessages.TailIntBytes.toBytes(did.getBytes(), found.getType());
                        CommandRequest cmd = new CommandRequest(hostDid, 0, 1285, data);
                        hostManager.sendCommand(cmd);
                        // Switch listeners are detached after sending, so toggling a switch does
                        // not send another command while this one is pending.
                        setSwitchListeners(false);
                    } else {
                        ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_dev_reconnect));
                    }
                }
            });
    }

    @Override
    public void onSwitchToggled(int sensorType, String did) {
        // Records the target for the 1094 reply, then sends a command only if the host is online
        // and the sensor is in the list.
        selectedDid = did;
        SensorBaseBean found = findSensorByDid(did);
        if (ensureHostOnline(SensorListActivity.this, host)) {
            if (found != null) {
                loadingDialog = new CountdownProgressDialog(SensorListActivity.this, getString(R.string.dialog_setting), false);
                loadingDialog.show();
                // The requested state is the inverse of the stored one: stored 0 sends 1, any
                // other value sends 0.
                byte[] data = ProtocolMessages.TrailerBytes.toBytes(did.getBytes(), found.getSensorSwitch() == 0 ? 1 : 0, sensorType);
                CommandRequest cmd = new CommandRequest(hostDid, 0, 1093, data);
                hostManager.sendCommand(cmd);
                setSwitchListeners(false);
            }
        } else {
            ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_dev_reconnect));
        }
    }

    @Override
    public void onSensorClick(int type, String did) {
        Intent intent = new Intent(SensorListActivity.this, SensorSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("sensor_type", type);
        // findSensorByDid matches on the decoded device ID, so the value passed here equals did
        // whenever a sensor was found.
        bundle.putSerializable("sensor_did", ProtocolMessages.decodeUtf8(SensorListActivity.findSensorByDid(did).getSzDevID()));
        bundle.putString("_did", hostDid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Scans the whole list without stopping, so the last matching sensor wins; returns null for an
     * empty list or no match.
     */
    public static SensorBaseBean findSensorByDid(String did) {
        SensorBaseBean result = null;
        if (sensorList != null && sensorList.size() > 0) {
            for (int i = 0; i < sensorList.size(); i++) {
                if (ProtocolMessages.decodeUtf8(sensorList.get(i).getSzDevID()).equals(did)) {
                    result = sensorList.get(i);
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Window features have to be requested before setContentView adds content, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sensor_list_activity);

        // Views, the popup and the sensor types are set up only when a DeviceClient instance
        // exists.
        hostManager = DeviceClient.getInstance();
        if (hostManager == null) {
            ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.init_fail));
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                hostDid = b.getString("_did");
                host = HostFragment.findHost(SensorListActivity.this, hostDid);
            }
            initViews();
            initSensorTypes();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is set here and cleared in onPause, so host events reach this screen only
        // while it is in the foreground.
        hostManager.setCallback(this);
        // This dialog is closed by onSensorLoadStep after six replies, or at once by
        // requestSensorList when the host is not online.
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
        requestSensorList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hostManager.setCallback(null);
        // Resetting the count keeps replies counted before the pause from adding to the next
        // load's count.
        loadCount = 0;
        setSwitchListeners(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_sensor_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_host) {
            Intent intent = new Intent(this, AddSensorActivity.class);
            intent.putExtra("_did", hostDid);
            // Returning from the add screen runs onResume, which reloads the whole list.
            startActivityForResult(intent, 0);
            return true;
        } else if (id == R.id.action_help) {
            showHelpDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Only the first response code becomes the message's what; the payload and the did travel
        // in the Bundle.
        if (event != null) {
            ResponseData response = event.response;
            byte[] payload = response.data;
            int[] codes = response.codes;
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", payload);
            Message message = messageHandler.obtainMessage();
            message.what = codes[0];
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if (event != null) {
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            // Connection status messages carry no payload; the cases they reach (0 to 3) never
            // read resp.
            bundle.putByteArray("resp", null);
            Message message = messageHandler.obtainMessage();
            message.what = event.status;
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onRequestFinished(DeviceEvent event) {
    }

    @Override
    public void onRequestCancelled(DeviceEvent event) {
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {
    }

    /**
     * Walks only the currently visible rows and attaches or removes the switch listener that calls
     * onSwitchToggled.
     */
    public void setSwitchListeners(boolean enable) {
        int firstVisible = sensorListView.getFirstVisiblePosition();
        for (int childIndex = 0; childIndex < sensorListView.getChildCount(); childIndex++) {
            View view = sensorListView.getChildAt(childIndex);
            int position = childIndex + firstVisible;
            // A row's list index is its child index plus the first visible position, clamped to
            // the last index: with first visible 5 and child 2 the position is 7, and with 7
            // sensors the index becomes 6.
            int sensorIndex = position >= sensorList.size() ? sensorList.size() - 1 : position;
            final SensorBaseBean sensor = sensorList.get(sensorIndex);
            SwitchButton swb = (SwitchButton) view.findViewById(R.id.stb_statue);
            if (enable) {
                swb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onSwitchToggled(sensor.getType(), ProtocolMessages.decodeUtf8(sensor.getSzDevID()));
                    }
                });
            } else {
                swb.setOnCheckedChangeListener(null);
            }
        }
    }

    // online: 0 offline, 1 connecting, 2 connected, 3 wrong password
    public boolean ensureHostOnline(Context context, final HostDevBean targetHost) {
        // Returns true only for state 2; states 0, 1 and 3 show a toast or a dialog and return
        // false, so the caller sends nothing now.
        int online = targetHost.online;
        if (online == 2) {
            return true;
        } else if (online == 1) {
            String tip = context.getString(R.string.connstus_connecting);
            ProtocolMessages.showToast(context, tip);
            return false;
        } else if (online == 3) {
            final PasswordInputDialog pswInputDlg = new PasswordInputDialog();
            String title = getString(R.string.host_input_correct_pwd);
            String btnLeft = getString(R.string.cancel);
            String btnRight = getString(R.string.ok);
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pswInputDlg.dismissDialog();
                }
            };
            View.OnClickListener confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pswInputDlg.dismissDialog();
                    // The state is set to 1 before retrying, so until a reply arrives further
                    // actions only get the connecting toast.
                    targetHost.online = 1;
                    targetHost.pw = pswInputDlg.getInputText();
                    // An "A1" host gets the new password as a login command over the existing
                    // link, while a "00" host is reconnected with it.
                    if ("A1".equals(targetHost.dev_type)) {
                        CommandRequest loginCmd = new CommandRequest(targetHost.did, 0, 16,
                            ProtocolMessages.PaddedBlockBytes.toBytes(targetHost.pw.getBytes()));
                        hostManager.sendCommand(loginCmd);
                    } else if ("00".equals(targetHost.dev_type)) {
                        hostManager.disconnect(targetHost.did);
                        hostManager.connect(targetHost.did, targetHost.pw);
                    }
                }
            };
            pswInputDlg.showInputDialog(context, title, btnLeft, btnRight, cancelListener, confirmListener);
        } else if (online == 0) {
            final MessageDialog HostsStatusDialog = new MessageDialog();
            String title = context.getText(R.string.dialog_hint).toString();
            String tip = context.getString(R.string.check_host_state_tip);
            String btnLeft = context.getText(R.string.cancel).toString();
            String btnRight = context.getText(R.string.ok).toString();
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HostsStatusDialog.dismiss();
                }
            };
            View.OnClickListener confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HostsStatusDialog.dismiss();
                    // The offline retry disconnects, removes the device and then connects again
                    // with the stored password, in that order.
                    hostManager.disconnect(targetHost.did);
                    hostManager.removeDevice(targetHost.did);
                    hostManager.connect(targetHost.did, targetHost.pw);
                }
            };
            HostsStatusDialog.showConfirmDialog(context, title, tip, btnLeft, btnRight, cancelListener, confirmListener);
        }
        // Every state other than 2 ends here, including values outside 0 to 3, which show nothing.
        return false;
    }

    /**
     * Returns a new list holding the sensors whose type tag equals type; it is empty when none
     * match or the list is empty.
     */
    public static ArrayList<SensorBaseBean> getSensorsByType(int type) {
        ArrayList<SensorBaseBean> list = new ArrayList<SensorBaseBean>();
        if (sensorList != null && sensorList.size() > 0) {
            for (int i = 0; i < sensorList.size(); i++) {
                if (sensorList.get(i).getType() == type) {
                    list.add(sensorList.get(i));
                }
            }
        }
        return list;
    }

    private void initPtrFrame() {
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.custom_view);
        // A pull-down reloads the list; refreshComplete is called either by onSensorLoadStep after
        // six replies or by the offline branch of requestSensorList.
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestSensorList();
            }
        });
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.sensor_all);
        AppUtils.setRightDrawable(this, titleView, R.mipmap.sensor_list_drop_down);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });
        sensorListView = (ListView) findViewById(R.id.ls_sensor);
        adapter = new SensorListAdapter(SensorListActivity.this, sensorList);
        adapter.setListener(this);
        sensorListView.setAdapter(adapter);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The popup content is inflated once and reused each time showTypePopup opens the popup.
        popupView = inflater.inflate(R.layout.popwindowlayout, null);
        popupListView = (ListView) popupView.findViewById(R.id.lv_popwin_list);
        typePopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        typePopup.setFocusable(true);
        typePopup.setOutsideTouchable(true);
        // Setting a background drawable lets the focusable, outside-touchable PopupWindow close
        // when the user touches outside it.
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        initPtrFrame();
    }

    /**
     * Sends all six list requests in a row; the replies arrive one by one through messageHandler
     * and are counted by onSensorLoadStep.
     */
    public void requestSensorList() {
        if (ensureHostOnline(this, host)) {
            // The list is cleared before sending so that the reply cases append to an empty list
            // rather than duplicate the old entries.
            sensorList.clear();
            // The first request carries 0, while the other five carry the host's ch value, each
            // built by its own encoder.
            byte[] bytes = ProtocolMessages.IntBytesLast.toBytes(0);
            CommandRequest req = new CommandRequest(hostDid, 0, 1033, bytes);
            hostManager.sendCommand(req);
            byte[] bytes2 = ProtocolMessages.IntBytesPlain.toBytes(host.ch);
            CommandRequest req2 = new CommandRequest(hostDid, 0, 1075, bytes2);
            hostManager.sendCommand(req2);
            byte[] bytes3 = ProtocolMessages.IntBytesCore.toBytes(host.ch);
            CommandRequest req3 = new CommandRequest(hostDid, 0, 1043, bytes3);
            hostManager.sendCommand(req3);
            byte[] bytes4 = ProtocolMessages.IntBytesStandard.toBytes(host.ch);
            CommandRequest req4 = new CommandRequest(hostDid, 0, 1047, bytes4);
            hostManager.sendCommand(req4);
            byte[] bytes5 = ProtocolMessages.IntBytesCommon.toBytes(host.ch);
            CommandRequest req5 = new CommandRequest(hostDid, 0, 1079, bytes5);
            hostManager.sendCommand(req5);
            byte[] bytes6 = ProtocolMessages.IntBytesPacked.toBytes(host.ch);
            CommandRequest req6 = new CommandRequest(hostDid, 0, 1061, bytes6);
            hostManager.sendCommand(req6);
        } else {
            // No replies will arrive on this path, so the dialog and the pull-down spinner are
            // ended here instead of in onSensorLoadStep.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            ptrFrame.refreshComplete();
            ProtocolMessages.showToast(SensorListActivity.this, getString(R.string.host_dev_reconnect));
        }
    }

    // Six list requests are sent; the refresh ends once all six have answered
    private void onSensorLoadStep() {
        // If one of the six replies never arrives, the count stops at 5 and neither the dialog
        // dismissal nor refreshComplete happens until onPause resets it.
        loadCount = loadCount + 1;
        if (loadCount == 6) {
            loadCount = 0;
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (sensorList.size() == 0) {
                ProtocolMessages.showToast(this, getString(R.string.sensor_list_no_sebsor));
            }
            // The adapter is notified only once per load, after all six replies, not after each
            // one.
            adapter.notifyDataSetChanged();
            ptrFrame.refreshComplete();
        }
    }

    /**
     * The order of these entries is the order of the popup rows, since the click handler indexes
     * sensorTypes by row position.
     */
    private void initSensorTypes() {
        sensorTypes.add(new SensorType.DoorSensorType(this));
        sensorTypes.add(new SensorType.SocketSensorType(this));
        sensorTypes.add(new SensorType.MotionSensorType(this));
        sensorTypes.add(new SensorType.SmokeSensorType(this));
        sensorTypes.add(new SensorType.GasSensorType(this));
        sensorTypes.add(new SensorType.WaterSensorType(this));
        sensorTypes.add(new SensorType.AlarmSensorType(this));
        popupAdapter = new SensorSelectAdapter(this, sensorTypes);
        popupListView.setAdapter(popupAdapter);
    }

    private void showTypePopup() {
        int width = titleView.getWidth();
        int popupWidth = LanguageUtil.dpToPx(this, 150.0F);
        // centers the popup under the title
        typePopup.showAsDropDown(titleView, -(popupWidth - width) / 2, 0);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorType.SensorSelectType sa = sensorTypes.get(position);
                titleView.setText(sa.title);
                // -1 selects all sensors
                if (sa.type == -1) {
                    // Type -1 shows the complete list; any other type shows a filtered copy from
                    // getSensorsByType.
                    adapter.updateItems(sensorList);
                } else {
                    ArrayList<SensorBaseBean> tempList = SensorListActivity.getSensorsByType(sa.type);
                    adapter.updateItems(tempList);
                }
                typePopup.dismiss();
            }
        });
    }

    private void showHelpDialog() {
        // Builds six help entries, each a map with a "desc" string and an "icon" drawable id, in
        // the order passed to HelpDialog.
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        Map<String, Object> temp = new HashMap<String, Object>();
        String desc = getString(R.string.You_can_choose_different_type_to_look_up_sensor_list);
        temp.put("desc", desc);
        temp.put("icon", R.mipmap.help_drop_down);
        items.add(temp);
        temp = new HashMap<String, Object>();
        String desc2 = getString(R.string.It_means_sensor_type);
        temp.put("desc", desc2);
        temp.put("icon", R.mipmap.help_door);
        items.add(temp);
        temp = new HashMap<String, Object>();
        desc2 = getString(R.string.It_means_sensor_power);
        temp.put("desc", desc2);
        temp.put("icon", R.mipmap.help_battary);
        items.add(temp);
        temp = new HashMap<String, Object>();
        desc2 = getString(R.string.It_means_sensor_signal);
        temp.put("desc", desc2);
        temp.put("icon", R.mipmap.help_signal);
        items.add(temp);
        temp = new HashMap<String, Object>();
        desc2 = getString(R.string.You_can_control_the_sensor_status_the_status_are_turn_on_or_turn_off_if_sensor_type_are_socket_and_alarm_or_else_available_or_unavailable);
        temp.put("desc", desc2);
        temp.put("icon", R.mipmap.help_sensor_switch);
        items.add(temp);
        temp = new HashMap<String, Object>();
        desc2 = getString(R.string.You_can_remove_the_sensor_from_the_device);
        temp.put("desc", desc2);
        temp.put("icon", R.mipmap.seneor_list_delete);
        items.add(temp);
        new HelpDialog().showHelpDialog(this, items);
    }
}
