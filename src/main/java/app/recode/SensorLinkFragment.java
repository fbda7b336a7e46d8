/*
 * Edits the link settings of one sensor attached to a host device and sends them to that host.
 * onCreate looks up the host and sensor records and the socket and alarm candidates. onCreateView
 * fills the form and puts a "none" choice at the front of the camera, socket and alarm lists. Four
 * tab rows then swap the shared list view between camera, socket, alarm and sensitivity choices,
 * and each click writes straight into the sensor record. saveSensorSetting packs that record in a
 * layout chosen by sensor type and sends it through the shared DeviceClient. Replies and
 * connection changes reach this fragment only while it is resumed; they are passed to a Handler
 * that updates the host's online state and closes the activity after a successful save.
 */
package app.recode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltazo.acebell.R;
import com.raltazo.acebell.SensorListActivity;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.SensorBaseBean;

import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.ui.SensorCamAdapter;
import app.ui.SensorSwitchAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SensorLinkFragment extends Fragment implements DeviceCallback, View.OnClickListener {

    private TextView tvLinkPosition, tvLink, tvLinkPosition1, tvDescHint;
    private EditText etSensorName;
    private TextView tvLinkCam, tvLinkSocket, tvLinkAlarm;
    private ListView lsLinkCam, lsLinkPosition;
    private RelativeLayout rlLinkCam, rlLinkSocket, rlLinkAlarm, rlLinkLingming;
    private LinearLayout llLinkPosition, llSelectOption, llCam;

    /**
     * Shared client from DeviceClient.getInstance(). It sends every command, and it delivers
     * events to this fragment only between onResume and onPause.
     */
    private DeviceClient client = null;
    /**
     * Sensor record found by sensorDid in onCreate. The tab listeners change it in place, and
     * saveSensorSetting serializes whatever it holds when Save runs.
     */
    private SensorBaseBean sensor;
    /**
     * Host record. Its online field decides whether saving is allowed, and its camera list feeds
     * the camera tab.
     */
    private HostDevBean host;
    private String sensorDid,hostDid;
    private Context context;
    private int sensorType;
    // all-zero device ID, used for the "none" entries
    private byte[] zeroId;

    /**
     * Static, so one dialog reference is shared by every instance. saveSensorSetting and the
     * status handler set it, and the reply cases dismiss it and reset it to null so the next save
     * can show a fresh one.
     */
    private static CountdownProgressDialog loadingDialog;
    /**
     * Host camera channels. While the fragment is started, a "none" entry with channel -1 sits at
     * index 0, so adapter positions are list positions and not channel numbers.
     */
    private List<ProtocolMessages.ChannelInfo> camList;
    private SensorCamAdapter camAdapter;

    private String linkTypeNames[] = new String[] {
            "无   ", "Socket"
    };

    private List<String> presetNames = new ArrayList<String>();
    private List<String> sensitivityNames = new ArrayList<String>();

    /**
     * Camera list position picked during this session, or -1 when no camera row has been clicked.
     * Saving and the other tabs use -1 to tell an untouched camera link from a chosen one.
     */
    private int selectedCamIndex = -1;

    /**
     * Only stores the arguments. The host, sensor and candidate lists are looked up in onCreate,
     * once the fragment is attached and the client exists.
     */
    public SensorLinkFragment(Context context, String hostDid, int sensorType, String sensorDid){
        this.context = context;
        this.hostDid = hostDid;
        this.sensorType = sensorType;
        this.sensorDid = sensorDid;
    }
    /**
     * Finds the views in the inflated layout and registers this fragment as click listener for the
     * four tab rows. The camera row starts with its selected background because onCreateView
     * installs the camera list first.
     */
    private void bindViews(View parent) {
        etSensorName = (EditText) parent.findViewById(R.id.et_sensor_name);
        tvLinkCam = (TextView) parent.findViewById(R.id.tv_link_cam);
        tvLinkSocket = (TextView) parent.findViewById(R.id.tv_link_chatou);
        tvLinkAlarm = (TextView) parent.findViewById(R.id.tv_link_alarm);
        lsLinkCam = (ListView) parent.findViewById(R.id.ls_link_cam);
        lsLinkPosition = (ListView) parent.findViewById(R.id.ls_link_positon);

        rlLinkCam = (RelativeLayout) parent.findViewById(R.id.rl_link_cam);
        rlLinkSocket = (RelativeLayout) parent.findViewById(R.id.rl_link_chatou);
        rlLinkAlarm = (RelativeLayout) parent.findViewById(R.id.rl_link_alarm);
        rlLinkLingming = (RelativeLayout) parent.findViewById(R.id.rl_link_lingming);
        rlLinkCam.setOnClickListener(this);
        rlLinkCam.setBackgroundResource(R.mipmap.sensor_setting_left_cam_select_bg);
        rlLinkSocket.setOnClickListener(this);
        rlLinkAlarm.setOnClickListener(this);
        rlLinkLingming.setOnClickListener(this);

        llLinkPosition = (LinearLayout) parent.findViewById(R.id.ll_link_postion);
        llSelectOption = (LinearLayout) parent.findViewById(R.id.ll_select_option);
        llCam = (LinearLayout) parent.findViewById(R.id.ll_cam);

        tvLinkPosition = (TextView) parent.findViewById(R.id.tv_link_postion);
        tvLink = (TextView) parent.findViewById(R.id.tv_link);
        tvLinkPosition1 = (TextView) parent.findViewById(R.id.tv_link_postion1);
        // Only sensor types 6 and 7 show the sensitivity tab. They are also the only types whose
        // save layout carries a sensitivity value.
        if(sensorType == 7||sensorType == 6){
            rlLinkLingming.setVisibility(View.VISIBLE);
        }
        tvDescHint=(TextView) parent.findViewById(R.id.tv_desc_hint);
    }

    /**
     * Clears the list first, so opening the tab again does not duplicate labels. The four labels
     * are stored in positions 0 to 3, which the sensitivity click handler turns into values.
     */
    private void loadSensitivityOptions() {
        sensitivityNames.clear();
        sensitivityNames.add(0, getActivity().getString(R.string.one_m));
        sensitivityNames.add(1, getActivity().getString(R.string.three_m));
        sensitivityNames.add(2, getActivity().getString(R.string.five_m));
        sensitivityNames.add(3, getActivity().getString(R.string.seven_m));
    }

    /**
     * Resets the presets to a single "none" entry. The preset list then has one row, and a click
     * on it stores preset 0.
     */
    private void loadPresetOptions() {
        presetNames.clear();
        presetNames.add(0, getActivity().getString(R.string.none));
    }

    /**
     * 判断主机是否在线
     * */
    public boolean checkHostOnline(Context context, final HostDevBean bean) {
        // Returns true only when online is 2. For 1 it shows a toast, for 3 it opens a password
        // prompt and for 0 a reconnect confirmation, and in each of these it returns false at once
        // without waiting for the dialog. Any other value also returns false with no message. The
        // dialogs only start a reconnect, so the caller has to run again once the handler has
        // moved online to 2.
        if (bean.online == 2) {
            return true;
        } else if (bean.online == 1) {
            ProtocolMessages.showToast(context,
                    context.getString(R.string.connstus_connecting));
            return false;
        } else if (bean.online == 3) {
            final PasswordInputDialog passwordDialog = new PasswordInputDialog();
            passwordDialog.showInputDialog(context, getString(R.string.host_input_correct_pwd),getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    passwordDialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismissDialog();
                    // Marks the host as in progress before reconnecting. The handler later sets 2
                    // or 3 when a status or the password reply arrives.
                    bean.online = 1;
                    bean.pw = passwordDialog.getInputText();

                    // A1 hosts receive the new password as command 16 on the open link, and the
                    // handler judges the reply. 00 hosts are instead disconnected and connected
                    // again with the new password.
                    if ("A1".equals(bean.dev_type)) {
                        CommandRequest request = new CommandRequest(bean.did, 0,
                                16,
                                ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes()));

                        client.sendCommand(request);
                    } else if ("00".equals(bean.dev_type)) {
                        client.disconnect(bean.did);
                        client.connect(bean.did, bean.pw);
                    }
                }
            });
        } else if (bean.online == 0) {
            final MessageDialog confirmDialog = new MessageDialog();
            confirmDialog.showConfirmDialog(context,
                    context.getText(R.string.dialog_hint).toString(),
                    context.getString(R.string.check_host_state_tip),
                    context.getText(R.string.cancel).toString(),
                    context.getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            // Drops the device from the client and adds it back with the stored
                            // password. The resulting status events then move online through the
                            // handler.
                            client.disconnect(bean.did);
                            client.removeDevice(bean.did);
                            client.connect(bean.did, bean.pw);
                        }
                    });
        }

        return false;
    }
    /**
     * Tells whether the sensor's stored alarm ID equals the ID of any entry in alarmList. Both IDs
     * are compared after decodeUtf8Terminated and not as byte arrays. An empty list gives false.
     */
    public boolean hasAlarmLink() {
        for(SensorBaseBean bean : alarmList) {
            if(ProtocolMessages.decodeUtf8Terminated(sensor.getLinkAlarm()).equals(ProtocolMessages.decodeUtf8Terminated(bean.getSzDevID()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Treats the stored camera value as channel + 1: a stored 3 matches an entry with channel 2. A
     * stored 0 matches only the "none" entry (channel -1), and only once that entry is in camList.
     */
    public boolean hasCameraLink() {
        for(ProtocolMessages.ChannelInfo info : camList) {
            if(info.channel == sensor.getLinkCamera() -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test as hasAlarmLink, against the socket candidates and the sensor's socket link.
     */
    public boolean hasSocketLink() {
        for(SensorBaseBean bean : socketList) {
            if(ProtocolMessages.decodeUtf8Terminated(sensor.getLinkSocket()).equals(ProtocolMessages.decodeUtf8Terminated(bean.getSzDevID()))) {
                return true;
            }
        }


        return false;
    }

    /**
     * Saving needs the host at state 2; otherwise a reconnect toast appears after checkHostOnline
     * may have opened its own dialog. The progress dialog is shown before the name check, so an
     * empty name has to dismiss it and clear the shared reference. The sensor type picks both the
     * packing layout and the command code, and types other than 5, 0, 6 and 7 send nothing.
     */
    public void saveSensorSetting(int sensorType) throws UnsupportedEncodingException {
        if (checkHostOnline(context, host) == true) {
            // Kept in the static field so the handler can dismiss it when the save reply arrives.
            loadingDialog = new CountdownProgressDialog(getActivity(),
                    getActivity().getString(R.string.dialog_setting), false);
            loadingDialog.show();
            String sensor_name = etSensorName.getText().toString();
            if(TextUtils.isEmpty(sensor_name)){
                loadingDialog.dismiss();
                loadingDialog = null;
                ProtocolMessages.showToast(getActivity(),getActivity().getString(R.string.sensor_door_name_input));
                return;
            }

            // no camera picked in this session: keep the adapter's current selection
            if(selectedCamIndex == -1 && camAdapter.lastSelected != -1) {
                // Example: lastSelected 2 pointing at an entry with channel 1 stores 1, which the
                // packing below sends as 2. This reads from whichever camAdapter was created last.
                sensor.setLinkCamera(camList.get(camAdapter.lastSelected).channel);
            }

            switch(sensorType) {
                case 5:
                    // Only this branch catches the encoding exception; the other branches pass it
                    // on through the method's throws clause.
                    try {
                        // Every layout receives the camera as the stored value + 1. So the "none"
                        // choice (-1) is sent as 0, and channel 0 is sent as 1.
                        byte data[] = ProtocolMessages.BlockBytesNoTail.toBytes(sensor.getSzDevID(), sensor_name.getBytes("utf-8"), sensor.getLinkCamera()+1,
                                sensor.getCamPreset(), sensor.getLinkSocket(), sensor.getSocketActivated(), sensor.getLinkAlarm());
                        CommandRequest request = new CommandRequest(hostDid, 0, 1041, data);
                        client.sendCommand(request);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;

                case 0:
                    // Type 0 packs the same seven fields as type 5, but uses LargeBlockBytes and
                    // command 1063.
                    byte data[] = ProtocolMessages.LargeBlockBytes.toBytes(sensor.getSzDevID(), sensor_name.getBytes("utf-8"), sensor.getLinkCamera()+1,
                            sensor.getCamPreset(), sensor.getLinkSocket(), sensor.getSocketActivated(), sensor.getLinkAlarm());
                    CommandRequest request = new CommandRequest(hostDid, 0, 1063, data);
                    client.sendCommand(request);
                    break;
                case 6:
                    // Types 6 and 7 add the sensitivity chosen in the sensitivity tab as an eighth
                    // field. They differ only in layout class and command code.
                    data = ProtocolMessages.ExtendedBlockBytes.toBytes(sensor.getSzDevID(), sensor_name.getBytes("utf-8"), sensor.getLinkCamera()+1,
                            sensor.getCamPreset(), sensor.getLinkSocket(), sensor.getSocketActivated(), sensor.getLinkAlarm(),
                            sensor.getSensitivity());
                    request = new CommandRequest(hostDid, 0, 1049, data);
                    client.sendCommand(request);
                    break;
                case 7:
                    data = ProtocolMessages.ExtendedBlockBytesAlt.toBytes(sensor.getSzDevID(), sensor_name.getBytes("utf-8"), sensor.getLinkCamera()+1,
                            sensor.getCamPreset(), sensor.getLinkSocket(), sensor.getSocketActivated(), sensor.getLinkAlarm(),
                            sensor.getSensitivity());
                    request = new CommandRequest(hostDid, 0, 1045, data);
                    client.sendCommand(request);
                    break; }
        } else {
            ProtocolMessages.showToast(getActivity(),getActivity().getString(R.string.host_dev_reconnect));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.rl_link_lingming:
                tvDescHint.setText(getString(R.string.sensor_door__setting_hint3));
                rlLinkCam.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkSocket.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkAlarm.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkLingming.setBackgroundResource(R.mipmap.sensor_setting_left_lingming_select_bg);
                tvLinkPosition.setVisibility(View.GONE);
                llLinkPosition.setVisibility(View.GONE);
                tvLinkPosition1.setVisibility(View.GONE);
                // Rebuilt on every visit to the tab, so the adapter always starts from exactly
                // four labels.
                loadSensitivityOptions();
                final SensorSwitchAdapter lingming = new SensorSwitchAdapter(getActivity(),
                        sensitivityNames, sensorDid, 4);
                // The sensitivity choices reuse lsLinkCam; any earlier camera, socket or alarm
                // adapter is replaced.
                lsLinkCam.setAdapter(lingming);
                lsLinkCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // list positions 0..3 map to sensitivity values 1, 3, 5, 7
                        sensor.setSensitivity(position + position + 1);
                        // A link camera of 0, as set when no channel matched, becomes -1 here, so
                        // saving sends -1 + 1 = 0. Any other value is kept, as is a picked channel 0.
                        sensor.setLinkCamera(sensor.getLinkCamera() == 0 && selectedCamIndex == -1 ? -1 : sensor.getLinkCamera());
                        lingming.setSelectedSensitivity(position);
                        lingming.notifyDataSetChanged();
                    }
                });
                break;
            case R.id.rl_link_cam:
                tvDescHint.setText(getString(R.string.sensor_door__setting_hint));
                rlLinkCam.setBackgroundResource(R.mipmap.sensor_setting_left_cam_select_bg);
                rlLinkSocket.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkAlarm.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkLingming.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                tvLink.setText(getActivity().getString(R.string.sensor_door_link_camera));
                tvLinkPosition.setText(getActivity().getString(R.string.sensor_door_link_postion));
                tvLinkPosition.setVisibility(View.VISIBLE);
                llLinkPosition.setVisibility(View.VISIBLE);
                tvLinkPosition1.setVisibility(View.GONE);
                // Resets the presets to the single "none" entry before the adapter is built.
                loadPresetOptions();
                final SensorSwitchAdapter collectionSeries = new SensorSwitchAdapter(getActivity(),
                        presetNames, sensorDid, 1);
                lsLinkPosition.setAdapter(collectionSeries);
                lsLinkPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the list position as the preset number. With the one-row list
                        // this can only be 0.
                        sensor.setCamPreset(position);
                        collectionSeries.setSelectedPreset(position);
                        collectionSeries.notifyDataSetChanged();
                    }
                });
                // link cam
                final List<ProtocolMessages.ChannelInfo> cams = host.getCamList();
                // camList already holds the "none" entry here, so a stored 0 counts as a link,
                // unlike the check in onCreateView, which runs before the entry is added.
                if(hasCameraLink() == false) {
                    sensor.setLinkCamera(0);
                    lsLinkPosition.setVisibility(View.INVISIBLE);
                }
                // Replaces camAdapter. saveSensorSetting then reads lastSelected from this new
                // adapter.
                camAdapter = new SensorCamAdapter(getActivity(), cams, sensorDid);
                lsLinkCam.setAdapter(camAdapter);
                lsLinkCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the "none" entry, so the preset list is hidden for it.
                        if(position == 0) {
                            lsLinkPosition.setVisibility(View.INVISIBLE);
                        } else {
                            lsLinkPosition.setVisibility(View.VISIBLE);
                        }

                        selectedCamIndex = position;
                        // Stores the raw channel; the packing in saveSensorSetting adds 1 when
                        // sending.
                        sensor.setLinkCamera(cams.get(position).channel);
                        camAdapter.setSelectedPosition(position);
                        camAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case R.id.rl_link_chatou:
                tvDescHint.setText(getString(R.string.sensor_door__setting_hint1));
                rlLinkSocket.setBackgroundResource(R.mipmap.sensor_setting_left_chazuo_select_bg);
                rlLinkCam.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkAlarm.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkLingming.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                tvLink.setText(R.string.sensor_door_link_socket);
                tvLinkPosition.setVisibility(View.VISIBLE);
                tvLinkPosition.setText(R.string.sensor_door_socket_statue);
                llLinkPosition.setVisibility(View.GONE);
                tvLinkPosition1.setVisibility(View.VISIBLE);
                // Shows socketList, whose position 0 is the "none" entry that carries zeroId.
                final SensorSwitchAdapter socketAdapter = new SensorSwitchAdapter(getActivity(),
                        socketList, sensorDid, 2);
                lsLinkCam.setAdapter(socketAdapter);
                lsLinkCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the ID from getSzDevID of the picked device. Picking the "none"
                        // row stores zeroId.
                        sensor.setLinkSocket(socketList.get(position).getSzDevID());
                        // Same adjustment of an untouched camera link as in the sensitivity tab,
                        // so a save after this click sends 0 for it.
                        sensor.setLinkCamera(sensor.getLinkCamera() == 0 && selectedCamIndex == -1 ? -1 : sensor.getLinkCamera());
                        socketAdapter.setSelectedSocket(position);
                        socketAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case R.id.rl_link_alarm:
                tvDescHint.setText(getString(R.string.sensor_door__setting_hint2));
                // Alarm tab: the list shows alarmList, and no position or preset rows are needed.
                rlLinkAlarm.setBackgroundResource(R.mipmap.sensor_setting_left_alarm_select_bg);
                rlLinkCam.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkSocket.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rlLinkLingming.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                tvLink.setText(R.string.sensor_door_link_alarm);
                tvLinkPosition.setVisibility(View.GONE);
                llLinkPosition.setVisibility(View.GONE);
                tvLinkPosition1.setVisibility(View.GONE);
                final SensorSwitchAdapter alarmLink = new SensorSwitchAdapter(getActivity(),
                        alarmList, sensorDid, 3);
                lsLinkCam.setAdapter(alarmLink);
                lsLinkCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking the "none" row at position 0 stores zeroId as the alarm link.
                        sensor.setLinkAlarm(alarmList.get(position).getSzDevID());
                        sensor.setLinkCamera(sensor.getLinkCamera() == 0 && selectedCamIndex == -1 ? -1 : sensor.getLinkCamera());
                        alarmLink.setSelectedAlarm(position);
                        alarmLink.notifyDataSetChanged();
                    }
                });
                break;
            default:

        }
    }

    /**
     * Sensors of types 13 and 14, fetched in onCreate. onCreateView prepends a "none" entry to
     * each list.
     */
    ArrayList<SensorBaseBean> socketList;
    ArrayList<SensorBaseBean> alarmList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = DeviceClient.getInstance();
        if (client == null) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.init_fail));
            return;
        }

        host = HostFragment.findHost(getContext(), hostDid);
        sensor = SensorListActivity.findSensorByDid(sensorDid);
        socketList = SensorListActivity.getSensorsByType(13);
        alarmList = SensorListActivity.getSensorsByType(14);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensor_setting_menci_fragment, container, false);
        bindViews(view);
        // Also used as the ID of the "none" socket and alarm entries, so choosing them stores this
        // same array.
        zeroId = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        etSensorName.setText(ProtocolMessages.decodeUtf8Terminated(sensor.getSzDevName()));
        camList = host.getCamList();
        if(hasCameraLink() == false) {
            sensor.setLinkCamera(0);
            // With no linked camera there is nothing to pick a preset for.
            lsLinkPosition.setVisibility(View.INVISIBLE);
        }

        if(hasAlarmLink() == false) {
            try {
                sensor.setLinkAlarm(zeroId);
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        if(hasSocketLink() == false) {
            try {
                sensor.setLinkSocket(zeroId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // prepend a "none" entry to each selectable list
        ProtocolMessages.ChannelInfo channelInfo = new ProtocolMessages.ChannelInfo();
        // Channel -1 means that picking this row sends 0 as the camera, because saving adds 1.
        channelInfo.channel = -1;
        channelInfo.username = (getActivity().getString(R.string.none)).getBytes();
        camList.add(0, channelInfo);

        SensorBaseBean baseBean = new SensorBaseBean();
        baseBean.setSzDevName((getActivity().getString(R.string.none)).getBytes());
        baseBean.setSzDevID(zeroId);
        socketList.add(0, baseBean);

        SensorBaseBean info = new SensorBaseBean();
        info.setSzDevName((getActivity().getString(R.string.none)).getBytes());
        info.setSzDevID(zeroId);
        alarmList.add(0, info);

        camAdapter = new SensorCamAdapter(getActivity(), camList, sensorDid);
        lsLinkCam.setAdapter(camAdapter);
        // Same behaviour as the camera tab's listener, but reading channels from camList.
        lsLinkCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    lsLinkPosition.setVisibility(View.INVISIBLE);
                } else {
                    lsLinkPosition.setVisibility(View.VISIBLE);
                }

                selectedCamIndex = position;
                sensor.setLinkCamera(camList.get(position).channel);
                camAdapter.setSelectedPosition(position);
                camAdapter.notifyDataSetChanged();
            }
        });
        loadPresetOptions();
        final SensorSwitchAdapter adapter = new SensorSwitchAdapter(getActivity(),
                presetNames, sensorDid, 1);
        lsLinkPosition.setAdapter(adapter);
        // Same single-row preset list as the camera tab; a click stores preset 0.
        lsLinkPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sensor.setCamPreset(position);
                adapter.setSelectedPreset(position);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> devices) { }

    /**
     * A Handler built with no Looper argument runs on the thread that created the fragment, so the
     * dialog and toast calls made for device callbacks run there. msg.what is either a connection
     * status or a response code, so both kinds share one switch.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The payload is under "resp" and the device ID under "did". Events from onConnectionStatus
            // carry a null payload.
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            // The local host shadows the field and holds the record for the sender's ID. Messages
            // for an unknown ID are dropped before any case runs.
            HostDevBean host = HostFragment.findHost(SensorLinkFragment.this.getContext(), did);
            if(host == null) {
                return;
            }

            switch(msg.what){
                // Status 0: if the message is about this screen's host and no dialog is up, a
                // connecting dialog is shown. The host is set to 0 in every case, which makes
                // checkHostOnline offer a reconnect.
                case 0:
                    if(did.equals(hostDid)) {
                        if(loadingDialog == null) {
                            loadingDialog = new CountdownProgressDialog(getActivity(),
                                    getString(R.string.dev_is_connectiong), true, 0);
                            loadingDialog.show();
                        }
                    }

                    host.online = 0;
                    break;

                case 1:
                    host.online = 1;
                    break;

                case 3:
                    // State 3 makes the next save open the password prompt.
                    host.online = 3;
                    ProtocolMessages.showToast(SensorLinkFragment.this.getActivity(),
                            SensorLinkFragment.this.getString(R.string.connstus_wrong_password));
                    break;

                case 2:
                    // Status 2 means online only for 00 hosts. A1 hosts stay at 1 and are sent
                    // their stored password as command 16; the reply case below settles them.
                    if ("00".equals(host.dev_type)) {
                        host.online = 2;
                        if(did.equals(hostDid)) {
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(),
                                        getString(R.string.connstus_connected));
                            }
                        }

                    } else if ("A1".equals(host.dev_type)) {
                        host.online = 1;
                        CommandRequest request = new CommandRequest(did, 0,
                                16,
                                ProtocolMessages.PaddedBlockBytes.toBytes(host.pw.getBytes()));
                        client.sendCommand(request);
                    }
                    break;

                case 16:
                    // Reply to command 16: a result of 0 at offset 0 sets online to 2, and
                    // anything else sets it to 3, so the next save asks for a password.
                    if (ByteUtil.readInt(data, 0) == 0) {
                        host.online = 2;
                        if(did.equals(hostDid)) {
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(),
                                        getString(R.string.connstus_connected));
                            }
                        }
                    } else {
                        host.online = 3;
                        if(did.equals(hostDid)) {
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(),
                                        getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                // Save replies: each one dismisses the shared dialog and reads the result at
                // offset 0. A result of 0 shows success and finishes the activity after 1000 ms;
                // any other result leaves the screen open so the user can try again.
                case 1042:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int result = ByteUtil.readInt(data, 0);
                    if (result == 0) {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_success));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }, 1000);
                    } else {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
                case 1064:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = ByteUtil.readInt(data, 0);
                    if (result == 0) {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_success));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }, 1000);
                    } else {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
                case 1046:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = ByteUtil.readInt(data, 0);
                    if (result == 0) {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_success));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }, 1000);
                    } else {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
                case 1056:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = ByteUtil.readInt(data, 0);
                    if (result == 0) {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_success));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        }, 1000);
                    } else {
                        ProtocolMessages.showToast(getActivity(),
                                getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onResponse(DeviceEvent evt) {
        if(evt != null) {
            ResponseData resp = evt.response;
            byte[] data = resp.data;
            int code = resp.codes[0];
            String did = evt.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = handler.obtainMessage();
            msg.what = code;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent evt) {
        if(evt != null) {
            String did = evt.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = handler.obtainMessage();
            msg.what = evt.status;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCommandSent(DeviceEvent evt) { }

    @Override
    public void onCommandTimeout(DeviceEvent evt) { }

    @Override
    public void onPause() {
        super.onPause();
        client.setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        client.setCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts back the "none" entry that onStop removed when the view was kept.
        if(camList != null && (camList.isEmpty() || !getString(R.string.none).equals(
                ProtocolMessages.decodeUtf8(camList.get(0).username)))) {
            ProtocolMessages.ChannelInfo channelInfo = new ProtocolMessages.ChannelInfo();
            channelInfo.channel = -1;
            channelInfo.username = (getActivity().getString(R.string.none)).getBytes();
            camList.add(0, channelInfo);
            if(camAdapter != null) {
                camAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getString(R.string.none).equals(
                ProtocolMessages.decodeUtf8(camList.get(0).username))) {
            camList.remove(0);
        }
    }
}
