/*
 * Shows and edits one sensor under a host: its name and, for sensor type 13 only, a list of up to
 * five timers. User actions build CommandRequests that go out through the shared DeviceClient.
 * Connection events and replies come back through the DeviceCallback methods, which repack them
 * into Messages for the handler, keyed by status or reply code. The handler updates the host's
 * online state, dismisses the shared progress dialog and applies each reply to the static timer
 * list. Commands that need a login go through ensureOnline first, and the callback is registered
 * only between onResume and onPause.
 */
package app.recode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltazo.acebell.AddDingShiActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.SensorListActivity;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.SensorBaseBean;

import app.codec.BitUtil;
import app.codec.LanguageUtil;
import app.callback.ScheduleListener;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.ScheduleAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class SensorSettingFragment extends Fragment implements DeviceCallback, ScheduleListener {
    /**
     * Host ID: every command is addressed to it, and the handler shows or ends connection progress
     * only for events from this host.
     */
    private String did;
    /**
     * Sensor ID, used in onCreate to find the sensor record and passed on to the timer editor.
     */
    private String sensorDid;
    private Context context;
    /**
     * Day names from Monday to Sunday, in the order formatRepeat indexes them by bit position.
     */
    private String[] weekdays;
    private DeviceClient client = null;
    private int sensorType;
    private SensorBaseBean sensor;
    /**
     * Static, so one progress dialog is shared by all instances. Each reply case that ends a
     * request dismisses it and sets it back to null, and status 0 opens a new one only when none
     * is showing.
     */
    private static CountdownProgressDialog loadingDialog;
    private ListView timerListView;
    private ImageButton addTimerButton;
    /**
     * Static list shared with the adapter: case 1579 rebuilds it, case 1583 removes from it, and
     * onDestroy empties it.
     */
    public static List<ProtocolMessages.ScheduleRecord> timerList = new ArrayList();
    private ScheduleAdapter timerAdapter;
    /**
     * Record chosen in the delete dialog; case 1583 removes it from timerList once the host
     * reports success.
     */
    private ProtocolMessages.ScheduleRecord pendingDeleteTimer;
    private EditText nameEdit;
    private TextView line1Text;
    private TextView line2Text;
    private LinearLayout titleLayout;
    private LinearLayout addTimerLayout;
    /**
     * Receives what the callbacks post. msg.what is a connection status (0 to 3) or the first code
     * of a reply, the "did" extra names the host, and "resp" holds the reply bytes, which are null
     * for status events. Events for hosts that HostFragment.findHost does not know are dropped.
     * ensureOnline accepts only online state 2, and state 3 marks a refused password.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle localBundle = msg.getData();
            byte[] respData = localBundle.getByteArray("resp");
            String requestDid = localBundle.getString("did");
            HostDevBean host = HostFragment.findHost(getContext(), requestDid);
            if (host == null)
                return;
            switch (msg.what) {
                case 0:
                    // connecting: show progress for the current host
                    if (requestDid.equals(did) && loadingDialog == null) {
                        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.dev_is_connectiong), true, 0);
                        loadingDialog.show();
                    }
                    // Status 0 leaves the host in state 0, which ensureOnline answers with a
                    // reconnect prompt.
                    host.online = 0;
                    return;
                case 1:
                    host.online = 1;
                    return;
                case 2:
                    // For status 2, hosts of type "00" are ready at once. Type "A1" must still log
                    // in: it is put back to state 1 and sent command 16, whose reply is handled
                    // under case 16.
                    if ("00".equals(host.dev_type)) {
                        if (requestDid.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_connected));
                        }
                        host.online = 2;
                        return;
                    }
                    if ("A1".equals(host.dev_type)) {
                        host.online = 1;
                        // The login payload is the stored password's bytes padded into a block by
                        // PaddedBlockBytes.
                        CommandRequest localCommandRequest = new CommandRequest(requestDid, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(host.pw.getBytes()));
                        client.sendCommand(localCommandRequest);
                    }
                    return;
                case 16:
                    // login result
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        host.online = 2;
                        if (requestDid.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_connected));
                        }
                    } else {
                        host.online = 3;
                        if (requestDid.equals(did) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_wrong_password));
                        }
                    }
                    return;
                // Status 3 reports a refused password, and its toast shows even when the host is
                // not the current one.
                case 3:
                    host.online = 3;
                    ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_wrong_password));
                    return;
                // Replies to the rename commands 1077 and 1081 sent by saveSensorName.
                case 1078:
                case 1082:
                    // sensor name saved: close the screen on success
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_success));
                        // The one-second delay lets the success toast be seen before the activity
                        // closes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }, 1000L);
                    } else {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_fail));
                    }
                    return;
                case 1579:
                    // timer list: count followed by fixed-size records
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    timerList.clear();
                    int count = 0;
                    if (respData != null && respData.length >= 4) {
                        count = ByteUtil.readInt(respData, 0);
                        // The reply is a 4-byte count followed by records of
                        // ScheduleRecord.getSize() bytes each, and the count is capped at the
                        // number of whole records present. With a record size S, a reply of 4 + 2S
                        // bytes gives 2, so a claimed count of 3 reads only 2 records. A null
                        // reply, or one shorter than 4 bytes, leaves the count at 0 and shows the
                        // no-timer toast.
                        int available = (respData.length - 4) / ProtocolMessages.ScheduleRecord.getSize();
                        if (count > available) {
                            count = available;
                        }
                    }
                    if (count <= 0) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.sensor_socket_no_timeing));
                    }
                    if (count > 0) {
                        // One buffer is reused for every record, each copied from offset 4 + i *
                        // size before being parsed.
                        byte[] recordBytes = new byte[ProtocolMessages.ScheduleRecord.getSize()];
                        for (int i = 0; i < count; i++) {
                            System.arraycopy(respData, ProtocolMessages.ScheduleRecord.getSize() * i + 4, recordBytes, 0,
                                    ProtocolMessages.ScheduleRecord.getSize());
                            ProtocolMessages.ScheduleRecord record = new ProtocolMessages.ScheduleRecord(recordBytes);
                            timerList.add(record);
                        }
                        timerAdapter.notifyDataSetChanged();
                    }
                    return;
                case 1581:
                    // timer saved
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Zero in the first int means the host stored the timer. The list is not
                    // touched here; the caller has already changed the record in place.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_fail));
                    }
                    return;
                case 1583:
                    // timer deleted
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_delete_success));
                        // Removes the record that the delete dialog stored in pendingDeleteTimer.
                        timerList.remove(pendingDeleteTimer);
                        timerAdapter.notifyDataSetChanged();
                    } else {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_delete_fail));
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Empty constructor for the framework. It leaves the host and sensor IDs, the type, the
     * context and the day names unset.
     */
    public SensorSettingFragment() {
    }

    /**
     * Stores the host and sensor IDs and the sensor type that decides whether timers are shown,
     * and builds the day names from context.
     */
    public SensorSettingFragment(Context context, String did, int sensorType, String sensorDid) {
        this.context = context;
        this.did = did;
        this.sensorType = sensorType;
        this.sensorDid = sensorDid;
        weekdays = new String[]{
                context.getString(R.string.mon),
                context.getString(R.string.tru),
                context.getString(R.string.wen),
                context.getString(R.string.thr),
                context.getString(R.string.fir),
                context.getString(R.string.sat),
                context.getString(R.string.sun)
        };
    }

    /**
     * Turns a weekday bit mask into text. Each entry from BitUtil.toBits that is "1" or "49" (the
     * character code of '1') adds the day name at that position. If every entry is set, the result
     * is the every-day string; if none is, the result is empty. The switch handlers use that empty
     * result to tell one-shot timers from repeating ones.
     */
    public String formatRepeat(byte[] daysB) {
        StringBuffer localStringBuffer = new StringBuffer();
        String[] daysArr = BitUtil.toBits(daysB).split(",");
        boolean mkdays = true;
        for (int i = 0; i < daysArr.length; i++) {

            if (daysArr[i].equals("1") || daysArr[i].equals("49")) {
                localStringBuffer.append(weekdays[i] + " ");
            } else {
                mkdays = false;
            }
        }
        if (mkdays) {
            return getActivity().getString(R.string.every_day);
        }
        return localStringBuffer.toString();
    }

    /**
     * Returns true only when the host is in state 2. Every other state returns false: state 1
     * shows a toast, state 3 asks for a new password and state 0 offers to reconnect. The caller
     * then drops its command, and the user retries after the login finishes.
     */
    public boolean ensureOnline(Context context, final HostDevBean bean) {
        if (bean.online == 2)
            return true;
        if (bean.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (bean.online == 3) {
            final PasswordInputDialog dlg = new PasswordInputDialog();
            dlg.showInputDialog(context, getString(R.string.host_input_correct_pwd),
                    getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dlg.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new password is kept on the bean, and state 1 marks a login in progress.
                    // "A1" hosts get login command 16 over the existing link, while "00" hosts are
                    // disconnected and connected again with the new password.
                    dlg.dismissDialog();
                    bean.online = 1;
                    bean.pw = dlg.getInputText();
                    if ("A1".equals(bean.dev_type)) {
                        CommandRequest request = new CommandRequest(bean.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes()));
                        client.sendCommand(request);
                    } else if ("00".equals(bean.dev_type)) {
                        client.disconnect(bean.did);
                        client.connect(bean.did, bean.pw);

                    }
                }
            });
        } else if (bean.online == 0) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(context, context.getText(R.string.dialog_hint).toString(), context.getString(R.string.check_host_state_tip), context.getText(R.string.cancel).toString(), context.getText(R.string.ok).toString(), new View.OnClickListener() {

                @Override
                public void onClick(View paramAnonymousView) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View paramAnonymousView) {
                    // Removes the host from the client and connects afresh with the stored
                    // password; progress then comes back through onConnectionStatus.
                    dialog.dismiss();
                    client.disconnect(bean.did);
                    client.removeDevice(bean.did);
                    client.connect(bean.did, bean.pw);
                }
            });
            return false;


        }
        return false;
    }

    /**
     * save timer to host
     */

    public void saveTimer(byte[] sensorId, ProtocolMessages.ScheduleRecord record) {
        // Shows the progress dialog, then sends command 1580 with the sensor ID and the record;
        // case 1581 dismisses the dialog and reports the result. Unlike the other senders, this
        // method does not call ensureOnline.
        loadingDialog = new CountdownProgressDialog(getActivity(), getActivity().getString(R.string.dialog_setting), false);
        loadingDialog.show();
        byte[] payload = ProtocolMessages.RecordBytes.toBytes(sensorId, record);
        CommandRequest request = new CommandRequest(did, 0, 1580, payload);

        client.sendCommand(request);
    }

    /**
     * remove timer from host
     */

    public void deleteTimer(byte[] sensorId, int timerId) {
        // Sends command 1582 only when ensureOnline passes. The payload is the sensor's ID
        // followed by the timer ID, and the answer is handled as 1583.
        HostDevBean host = HostFragment.findHost(getContext(), did);
        if (ensureOnline(context, host)) {
            byte[] param = ProtocolMessages.PrefixedIntBytes.toBytes(sensor.getSzDevID(), timerId);
            CommandRequest request = new CommandRequest(did, 0, 1582, param);
            client.sendCommand(request);
        }
    }

    /**
     * An empty name stops with a toast before any dialog opens. Type 13 sends command 1077 and
     * type 14 sends command 1081, each carrying the sensor ID and the name bytes in its own
     * layout. The replies 1078 and 1082 share one handler case, which closes the screen on
     * success.
     */
    public void saveSensorName(int sensorType) {
        HostDevBean device = HostFragment.findHost(getContext(), did);
        if (ensureOnline(context, device)) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.sensor_door_name_input));
                return;
            }
            loadingDialog = new CountdownProgressDialog(getActivity(), getActivity().getString(R.string.dialog_setting), false);
            loadingDialog.show();

            if (sensorType == 13) {
                byte[] param1080 = ProtocolMessages.PairBlockBytesAlt.toBytes(sensor.getSzDevID(), name.getBytes());
                CommandRequest localCommandRequest = new CommandRequest(did, 0, 1077, param1080);
                client.sendCommand(localCommandRequest);
            } else if (sensorType == 14) {
                byte[] param1081 = ProtocolMessages.PairBlockBytes.toBytes(sensor.getSzDevID(), name.getBytes());
                CommandRequest localCommandRequest = new CommandRequest(did, 0, 1081, param1081);
                client.sendCommand(localCommandRequest);
            }
        }
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> arg0) {
    }

    @Override
    public void onConnectionStatus(DeviceEvent e) {
        if (e == null) {
            return;
        }
        String requestDid = e.did;
        Bundle bundle = new Bundle();
        bundle.putString("did", requestDid);
        bundle.putByteArray("resp", null);
        Message message = this.handler.obtainMessage();
        message.what = e.status;
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    @Override
    public void onRequestCancelled(DeviceEvent e) {
    }

    @Override
    public void onRequestFinished(DeviceEvent e) {
    }

    @Override
    public void onResponse(DeviceEvent event) {
        if (event == null) {
            return;
        }
        ResponseData response = event.response;
        byte[] resp = response.data;
        int[] respCmd = response.codes;
        String requestDid = event.did;
        Bundle bundle = new Bundle();
        bundle.putString("did", requestDid);
        bundle.putByteArray("resp", resp);
        Message message = this.handler.obtainMessage();
        message.what = respCmd[0];
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    /**
     * changed  timer switch
     */
    @Override
    public void onEnableChanged(ProtocolMessages.ScheduleRecord record, boolean enabled) {
        // Called by the adapter when a timer's enable switch is toggled; the record is changed in
        // place and saved at once.
        if (enabled) {
            // enabled is stored as the characters '1' and '0', unlike endValue.
            record.enabled = 49;// 1
        } else {
            record.enabled = 48;// 0
        }
        int startAt = record.count;
        // For a repeating timer, count holds seconds into the day and is sent as today's date at
        // that hour and minute. For example, 30600 becomes "<today> 8:30:00". The original value
        // is restored once the record has been serialised, so the list keeps showing it.
        if (!formatRepeat(record.weekDays).trim().equals("")) {
            long diffHours = startAt / 3600;
            long diffMinutes = (startAt % 3600 / 60);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
            calendar.setTime(LanguageUtil.parseDateTime(LanguageUtil.currentDate() + " " + diffHours + ":" + diffMinutes + ":00"));
            record.count = (int) (calendar.getTimeInMillis() / 1000L);
        }
        saveTimer(sensor.getSzDevID(), record);
        record.count = startAt;
    }

    /**
     * changed  timer switch status
     */
    @Override
    public void onStatusClick(ProtocolMessages.ScheduleRecord record, boolean on) {

        if (on) {
            // endValue (what the socket is switched to) is stored as plain 1 and 0.
            record.endValue = 1;

        } else {
            record.endValue = 0;

        }
        // Uses the same conversion as onEnableChanged: a repeating timer is sent as today's date
        // at its stored time of day, and the stored seconds are put back after saving.
        int startAt = record.count;
        if (!formatRepeat(record.weekDays).trim().equals("")) {
            long diffHours = startAt / 3600;
            long diffMinutes = (startAt % 3600 / 60);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
            calendar.setTime(LanguageUtil.parseDateTime(LanguageUtil.currentDate() + " " + diffHours + ":" + diffMinutes + ":00"));
            record.count = (int) (calendar.getTimeInMillis() / 1000L);
        }

        saveTimer(sensor.getSzDevID(), record);
        record.count = startAt;
    }

    /**
     * view timer details
     */
    @Override
    public void onItemClick(ProtocolMessages.ScheduleRecord paramScheduleRecord) {
        // Opens the timer editor with the tapped record under "plugTime", together with the sensor
        // and host IDs, so the editor works on that existing timer.
        Intent intent = new Intent(getActivity(), AddDingShiActivity.class);
        intent.putExtra("plugTime", paramScheduleRecord);
        intent.putExtra("sensor_did", sensorDid);
        intent.putExtra("did", did);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.client = DeviceClient.getInstance();
        // If there is no client, only a toast is shown, and the sensor lookup and window setup are
        // skipped.
        if (this.client == null) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.init_fail));
            return;
        }
        // The sensor record is found by sensorDid; onCreateView reads its name from it, and every
        // command takes its ID from it.
        sensor = SensorListActivity.findSensorByDid(sensorDid);
        // The window resizes for the keyboard, and the keyboard starts hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View localView = paramLayoutInflater.inflate(R.layout.sensor_setting_sos_fragment, paramViewGroup, false);
        // The stored name bytes are decoded as UTF-8 up to their terminator, and the cursor is
        // placed after the last character.
        String name = ProtocolMessages.decodeUtf8Terminated(sensor.getSzDevName());
        nameEdit = (EditText) localView.findViewById(R.id.et_sensor_name);
        nameEdit.setText(name);
        nameEdit.setSelection(name.length());
        addTimerButton = (ImageButton) localView.findViewById(R.id.ibtn_add_dingshi);
        timerListView = (ListView) localView.findViewById(R.id.lv_chatou);
        line1Text = (TextView) localView.findViewById(R.id.tv_line1);
        line2Text = (TextView) localView.findViewById(R.id.tv_line2);
        titleLayout = (LinearLayout) localView.findViewById(R.id.ll_chazuo_title);
        addTimerLayout = (LinearLayout) localView.findViewById(R.id.ll_add_dingshi);
        // timers are only available for sensor type 13
        if (sensorType == 13) {
            addTimerButton.setVisibility(View.VISIBLE);
            timerListView.setVisibility(View.VISIBLE);
            line1Text.setVisibility(View.VISIBLE);
            line2Text.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            addTimerLayout.setVisibility(View.VISIBLE);
            addTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With five entries already in timerList, the add button only shows a toast,
                    // so at most five timers can be created.
                    if (timerList != null && timerList.size() >= 5) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.sensor_socket_timing_five));
                    } else {
                        Intent intent = new Intent(getActivity(), AddDingShiActivity.class);
                        intent.putExtra("sensor_did", sensorDid);
                        intent.putExtra("did", did);
                        getActivity().startActivity(intent);
                    }
                }
            });
            // The adapter shares timerList and reports switch, status, tap and long-press events
            // back to this fragment.
            timerAdapter = new ScheduleAdapter(getActivity(), timerList);
            timerAdapter.setListener(this);
            timerListView.setAdapter(timerAdapter);
        } else {
            addTimerButton.setVisibility(View.GONE);
            timerListView.setVisibility(View.GONE);
            line1Text.setVisibility(View.GONE);
            line2Text.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            addTimerLayout.setVisibility(View.GONE);
        }
        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the static list when this screen is destroyed, so the next one starts with no
        // timers.
        timerList.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the callback stops events from reaching this fragment while it is not in
        // front; onResume attaches it again.
        this.client.setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.client.setCallback(this);
        // Only type 13 has timers, asked for on each resume so that one set meanwhile shows. The
        // list is requested only when the host is already logged in, and the reply is 1579.
        if (this.sensorType == 13) {
            HostDevBean host = HostFragment.findHost(getContext(), this.did);
            if (this.ensureOnline(context, host)) {
                // Command 1578 carries only the sensor's ID.
                byte[] data = ProtocolMessages.HeaderBytes.toBytes(sensor.getSzDevID());
                CommandRequest localCommandRequest = new CommandRequest(this.did, 0, 1578, data);
                this.client.sendCommand(localCommandRequest);
            }
        }
    }

    @Override
    public void onItemLongClick(ProtocolMessages.ScheduleRecord schedule) {
        // Asks for confirmation first. On OK, the delete command goes out with the record's
        // startValue as the timer ID, and the record is remembered for case 1583.
        final MessageDialog dialog = new MessageDialog();
        dialog.showConfirmDialog(getActivity(), getText(R.string.dialog_hint).toString(), getActivity().getString(R.string.host_delete_dev), getText(R.string.cancel).toString(),
                getText(R.string.ok).toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        dialog.dismiss();
                        deleteTimer(sensor.getSzDevID(), schedule.startValue);
                        pendingDeleteTimer = schedule;
                    }
                });
    }
}
