/*
 * Android fragment that reads, edits and writes a camera's recording settings: a quality value (0
 * or 1), a mode value (0, 1 or 2) and a 336-byte schedule of seven days with 48 slot bytes each,
 * held in recodePlan. When the view is built, the week list and slot grid are wired up and
 * requestSettings sends command 1109 through the shared DeviceClient. Device callbacks
 * (onResponse, onConnectionStatus) are wrapped into Messages and handled in messageHandler, which
 * tracks the host's online state, closes the loading dialog and, on reply 1110, loads quality,
 * mode and the schedule into the views. Clicks change quality, mode, recodePlan and the per-day
 * "flg" states, and saveSettings sends them with command 1111, answered by 1112. The fragment
 * receives callbacks only between onResume and onPause.
 */
package app.recode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltazo.acebell.R;
import com.raltazo.acebell.RecodeDateActivity;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.codec.AppUtils;
import app.codec.BitUtil;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.TimeGridAdapter;
import app.ui.WeekRepeatAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecodeSettingFragment extends Fragment implements DeviceCallback,OnClickListener {


    /**
     * Detail panels on the right side; onClick shows one group (quality, mode, or the schedule
     * title plus content) and hides the others.
     */
    private LinearLayout ll_quality,ll_mode,ll_title,ll_content;

    //录像画质
    private RelativeLayout rl_quality,rl_mode,rl_date;
    /**
     * Left-hand tab labels; clicking one switches which panel in ll_quality, ll_mode or
     * ll_title/ll_content is visible.
     */
    private TextView tv_recode_quality,tv_recode_mode,tv_recode_date;
    /**
     * Radio-style options; quality 0 pairs with the sd view and 1 with the hd view, both in
     * onClick and when a 1110 reply is shown.
     */
    private TextView tv_recode_quality_sd,tv_recode_quality_hd;

    //录像模式
    private TextView tv_recode_mdoe_close,tv_recode_mode_full,tv_recode_mode_plan;

    /**
     * Day list and slot grid of the schedule; the list picks the day, and the grid shows that
     * day's 48 slots.
     */
    private ListView ls_week;
    private GridView gv_time;
    private WeekRepeatAdapter mWeekAdapter;
    private TimeGridAdapter mTimeAdapter;

    //星期和24s
    private TextView tv_week,tv_24;
    /**
     * Used by checkOnline for toasts and dialogs; only the two-argument constructor sets it.
     */
    private Context context;
    private DeviceClient deviceClient=null;
    private String deviceId;
    /**
     * Null means no dialog is open; the handler relies on this to show the connecting dialog only
     * once and to dismiss only an open one.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Seven day labels in list order, index 0 to 6, matching the day offsets index*48 into
     * recodePlan.
     */
    private String[] weekNames ;
    /**
     * Backing data of WeekRepeatAdapter: each map has "val" for the label and "flg" for the day
     * state, so every change here needs mWeekAdapter.notifyDataSetChanged to show.
     */
    private List<Map<String,String>> weekItems = new ArrayList<Map<String,String>>();
    /**
     * Scratch buffer for one day's 48 slots; the same array is handed to TimeGridAdapter, and
     * applyDayFlags copies a day into it before calling setDayFlags.
     */
    private byte[] itemData = new byte[48];
    //录像质量，录像模式
    private int quality = 0,mode = 0;
    //录像计划
    private byte[] recodePlan = new byte[336];

    /**
     * Recomputed from recodePlan at the start of every week-toggle click, so its stored value is
     * not carried into the next click.
     */
    private boolean week_selected = true;

    //全天选择切换标志
    private boolean time_selected = true;

    public RecodeSettingFragment() {
    }

    /**
     * Keeps the context and device id and builds the seven day labels from resources; onCreateView
     * loops over weekNames, which only this constructor fills.
     */
    @SuppressLint("ValidFragment")
    public RecodeSettingFragment(Context context,String id) throws Exception {
        this.context = context;
        this.deviceId = id;
        weekNames = new String[]{context.getString(R.string.mon),context.getString(R.string.tru),context.getString(R.string.wen)
                ,context.getString(R.string.thr),context.getString(R.string.fir),context.getString(R.string.sat),context.getString(R.string.sun)};
    }


    @Override
    public void onRequestSent(DeviceEvent event) {
    }

    /**
     * Returns true only when bean.online is 2. For 1 it shows a connecting toast; for 3 it asks
     * for a new password; for 0 it offers a reconnect. In every case but 2 it returns false right
     * away, and any reconnect happens later from the dialog buttons, so callers must not send
     * commands on false.
     */
    public boolean checkOnline(Context ctx, final HostDevBean bean){
        if(bean.online==2){
            return true;
        }
        if(bean.online==1){
            ProtocolMessages.showToast(ctx, ctx.getString(R.string.connstus_connecting));
        }else if(bean.online==3){
            // On OK the password is stored and online is set to 1 before reconnecting; the casts
            // need bean to be a CameraData.
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputDialog(ctx, getString(R.string.host_input_correct_pwd)
                    , getString(R.string.cancel), getString(R.string.ok)
                    , new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                            ((CameraData)bean).online = 1;
                            ((CameraData)bean).pw = dialog.getInputText();
                            // Type "A1" is checked by sending the password as command 16, with its
                            // reply handled in messageHandler; type "00" reconnects with the new
                            // password instead.
                            if("A1".equals(bean.dev_type)) {
                                CommandRequest cmdreq = new CommandRequest(((CameraData)bean).did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(((CameraData)bean).pw.getBytes()));
                                deviceClient.sendCommand(cmdreq);
                            }else if("00".equals(bean.dev_type)){
                                deviceClient.disconnect(bean.did);
                                deviceClient.connect(((CameraData)bean).did,((CameraData)bean).pw);
                            }
                        }
                    });
        }else if(bean.online==0){
            // Confirming drops any existing link, re-adds the device and connects again with the
            // stored password.
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(ctx,ctx.getText(R.string.dialog_hint).toString(), ctx.getString(R.string.check_host_state_tip)
                    ,ctx.getText(R.string.cancel).toString(), ctx.getText(R.string.ok).toString()
                    , new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            deviceClient.disconnect(bean.did);
                            deviceClient.addDevice(bean.did);
                            deviceClient.connect(((CameraData)bean).did,((CameraData)bean).pw);
                        }
                    });
        }
        return false;
    }


    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {

    }
    /**
     * Loads day index (0 to 6) from recodePlan into the grid; for index 3 it copies bytes 144 to
     * 191 into itemData. An index of 7 or more changes nothing.
     */
    public void applyDayFlags(int index){
        if(index<7) {
            System.arraycopy(recodePlan, index * itemData.length, itemData, 0, itemData.length);
            mTimeAdapter.setDayFlags(itemData);
        }
    }
    /**
     * Stops before sending anything when the host is not online. Otherwise it opens a loading
     * dialog and sends command 1109 for RecodeDateActivity.recordTarget; the reply code 1110 is
     * handled in messageHandler, which fills the views and closes the dialog.
     */
    public void requestSettings(){
        HostDevBean bean = HostFragment.findHost(getContext(), deviceId);
        if(!checkOnline(context, bean)){
            return;
        }
        loadingDialog = new CountdownProgressDialog(getActivity(),getActivity().getString(R.string.dialog_loading),false);
        loadingDialog.show();
        CommandRequest req = new CommandRequest(deviceId,0, 1109, ProtocolMessages.RecordPlanGet.toBytes(RecodeDateActivity.recordTarget));
        deviceClient.sendCommand(req);
    }
    /**
     * Sends command 1111 with the current mode, quality and all 336 schedule bytes for the same
     * record target; reply 1112 closes the dialog and reports success or failure.
     */
    public void saveSettings(){
        HostDevBean bean = HostFragment.findHost(getContext(), deviceId);
        if(!checkOnline(context, bean)){
            return;
        }
        loadingDialog = new CountdownProgressDialog(getActivity(),getActivity().getString(R.string.dialog_loading),false);
        loadingDialog.show();
        CommandRequest req = new CommandRequest(deviceId,0, 1111, ProtocolMessages.RecordPlanSet.toBytes(RecodeDateActivity.recordTarget,mode,quality,recodePlan));
        deviceClient.sendCommand(req);
    }
    /**
     * Moves a device reply onto messageHandler; the first response code becomes msg.what, and the
     * payload and device id travel in the Bundle.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        if(event==null){
            return;
        }
        ResponseData resp = event.response;
        byte[] data = resp.data;
        int[] respCodes = resp.codes;
        String id = event.did;

        Bundle bundle = new Bundle();
        bundle.putString("did", id);
        bundle.putByteArray("resp", data);

        Message msg = messageHandler.obtainMessage();
        msg.what = respCodes[0];
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * fragment; view updates in handleMessage run there and not on the callback's thread.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("resp");
            String id = bundle.getString("did");
            // Events for hosts that HostFragment cannot find are dropped before any state change.
            HostDevBean bean = HostFragment.findHost(getContext(), id);
            if(bean==null){
                return;
            }
            // Values 0 to 3 are connection statuses passed on by onConnectionStatus with no
            // payload; 16, 1110 and 1112 are reply codes from onResponse and read data.
            switch(msg.what){
                case 0:
                    // A connecting dialog is shown only for this fragment's device and only when
                    // no dialog is already open; events for other hosts just update their online
                    // state.
                    if(id.equals(deviceId)&& loadingDialog==null){
                        loadingDialog = new CountdownProgressDialog(getActivity(),getString(R.string.dev_is_connectiong),true, 0);
                        loadingDialog.show();
                    }
                    bean.online = 0;
                    break;
                case 1:
                    bean.online = 1;
                    break;
                case 2:
                    // For type "00", status 2 means the host is usable. For "A1" the link is up
                    // but the password still has to pass command 16, so online stays 1 until that
                    // reply arrives.
                    if("00".equals(bean.dev_type)){

                        if(id.equals(deviceId)&& loadingDialog!=null){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(),getString(R.string.connstus_connected));
                        }
                        bean.online = 2;
                    }else if("A1".equals(bean.dev_type)){
                        bean.online = 1;
                        CommandRequest req = new CommandRequest(id, 0, 16,ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes()));
                        deviceClient.sendCommand(req);
                    }
                    break;
                case 3:
                    bean.online = 3;
                    ProtocolMessages.showToast(getActivity(),getString(R.string.connstus_wrong_password));
                    break;
                case 16:
                    // The first int of the reply decides the state: 0 means accepted (online 2);
                    // any other value is treated as a wrong password (online 3).
                    if(ByteUtil.readInt(data, 0)==0){
                        bean.online = 2;
                        if(id.equals(deviceId)&& loadingDialog!=null){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(),getString(R.string.connstus_connected));
                        }
                    }else{
                        bean.online = 3;
                        if(id.equals(deviceId)&& loadingDialog!=null){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(getActivity(),getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                // The dialog is closed before the length check, so a short or empty reply still
                // clears it.
                case 1110:
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The layout is mode int at offset 0, quality int at offset 4, then schedule
                    // bytes from offset 8.
                    if(data==null || data.length<8){
                        break;
                    }
                    int m = ByteUtil.readInt(data, 0);
                    int q = ByteUtil.readInt(data, 4);
                    //录像画质和模式值加载界面设定值
                    quality = q;
                    mode = m;
                    //接受时间模板数据
                    System.arraycopy(data, 8, recodePlan, 0, Math.min(data.length-8, recodePlan.length));

                    // Only mode 2 shows the schedule tab. Other values outside 0 to 2 are still
                    // stored in mode, but the radio icons stay unchanged.
                    if(m ==0){
                        rl_date.setVisibility(View.GONE);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_no_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_no_select_bg);
                    }else if(m ==1){
                        rl_date.setVisibility(View.GONE);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_no_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_no_select_bg);
                    }else if(m ==2){
                        rl_date.setVisibility(View.VISIBLE);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_no_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_no_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_select_bg);
                    }
                    if(q==0){
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_sd, R.mipmap.sensor_set_item_radio_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_hd, R.mipmap.sensor_set_item_radio_no_select_bg);
                    }else if(q==1){
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_sd, R.mipmap.sensor_set_item_radio_no_select_bg);
                        AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_hd, R.mipmap.sensor_set_item_radio_select_bg);
                    }
                    // Relies on weekItems holding all seven day entries, which onCreateView puts in.
                    for(int i=0;i<7;i++){
                        System.arraycopy(recodePlan, (i+0)*itemData.length, itemData, 0, itemData.length);
                        Map<String,String>map = weekItems.get(i);
                        // Classifies each day from the text form of its slots: a day like [1, 0,
                        // 0, …] has both digits and gets "1"; all ones gets "2"; all zeros gets
                        // "0".
                        if(Arrays.toString(itemData).contains("1") && Arrays.toString(itemData).contains("0")){
                            map.put("flg","1");
                        }else if(Arrays.toString(itemData).contains("1") && !Arrays.toString(itemData).contains("0")){
                            map.put("flg","2");
                        }else if(!Arrays.toString(itemData).contains("1") && Arrays.toString(itemData).contains("0")){
                            map.put("flg","0");
                        }
                    }
                    // Shows the slots of the day currently picked in the list, then redraws the
                    // list with the new flags.
                    applyDayFlags(mWeekAdapter.selectedPosition);
                    mWeekAdapter.notifyDataSetChanged();

                    break;
                case 1112:
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A first int of 0 means the device accepted the save; any other value is
                    // reported as failure.
                    if(ByteUtil.readInt(data, 0)==0){
                        ProtocolMessages.showToast(getActivity(),getActivity().getString(R.string.host_setting_success));
                    }else{
                        ProtocolMessages.showToast(getActivity(),getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
            }
        }
    };
    /**
     * Statuses carry no payload, so "resp" is null; the status cases 0 to 3 in messageHandler do
     * not read it.
     */
    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if(event==null){
            return;
        }
        String id = event.did;

        Bundle bundle = new Bundle();
        bundle.putString("did", id);
        bundle.putByteArray("resp", null);

        Message msg = messageHandler.obtainMessage();
        msg.what = event.status;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * Timeouts are ignored here, so they do not clear loadingDialog.
     */
    @Override
    public void onTimeout(DeviceEvent event) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //录像画质
            case R.id.tv_recode_quality:
                // Highlights the quality tab and shows only the quality panel; the other two tabs
                // follow the same pattern for their own panels.
                rl_quality.setBackgroundResource(R.mipmap.sensor_setting_left_chazuo_select_bg);
                rl_mode.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rl_date.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                ll_quality.setVisibility(View.VISIBLE);
                ll_mode.setVisibility(View.GONE);
                ll_title.setVisibility(View.GONE);
                ll_content.setVisibility(View.GONE);
                break;
            //录像模式
            case R.id.tv_recode_mode:
                rl_quality.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rl_mode.setBackgroundResource(R.mipmap.sensor_setting_left_cam_select_bg);
                rl_date.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                ll_quality.setVisibility(View.GONE);
                ll_mode.setVisibility(View.VISIBLE);
                ll_title.setVisibility(View.GONE);
                ll_content.setVisibility(View.GONE);
                break;
            //录像计划
            case R.id.tv_recode_date:
                rl_quality.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rl_mode.setBackgroundResource(R.mipmap.sensor_setting_left_no_select_bg);
                rl_date.setBackgroundResource(R.mipmap.recode_setting_date_select);
                ll_quality.setVisibility(View.GONE);
                ll_mode.setVisibility(View.GONE);
                ll_title.setVisibility(View.VISIBLE);
                ll_content.setVisibility(View.VISIBLE);
                break;
            //高清标清
            case R.id.tv_recode_quality_hd:
                // Only changes the local value and icons; nothing is sent until saveSettings runs.
                quality = 1;
                AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_sd, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_hd, R.mipmap.sensor_set_item_radio_select_bg);
                break;
            case R.id.tv_recode_quality_sd:
                quality = 0;
                AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_hd, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_quality_sd, R.mipmap.sensor_set_item_radio_select_bg);
                break;
            //录像模式关闭
            case R.id.tv_recode_mdoe_close:
                // Mode 0 and mode 1 hide the schedule tab (rl_date); only mode 2 shows it.
                mode = 0;
                rl_date.setVisibility(View.GONE);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_select_bg);
                break;
            case R.id.tv_recode_mode_full:
                mode = 1;
                rl_date.setVisibility(View.GONE);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_select_bg);
                break;
            //录像计划
            case R.id.tv_recode_mode_plan:
                mode = 2;
                rl_date.setVisibility(View.VISIBLE);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_full, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mdoe_close, R.mipmap.sensor_set_item_radio_no_select_bg);
                AppUtils.setLeftDrawable(getActivity(), tv_recode_mode_plan, R.mipmap.sensor_set_item_radio_select_bg);
                break;
            //星期
            case R.id.tv_week:
                // When the bit-string form of recodePlan contains a 0, the whole week is filled:
                // all 336 bytes become 1 and every day gets "2". Otherwise every byte and day flag
                // is cleared, so repeated clicks alternate between full and empty.
                week_selected = BitUtil.toBitString(recodePlan).contains("0");
                if(!week_selected){
                    for(Map<String,String>map : weekItems){
                        map.put("flg","0");
                    }
                    for(int i=0;i<recodePlan.length;i++){
                        recodePlan[i] = (byte)(0);
                    }
                } else {
                    for(Map<String,String>map : weekItems){
                        map.put("flg","2");
                    }
                    for(int i=0;i<recodePlan.length;i++){
                        recodePlan[i] = (byte)(1);
                    }
                }
                week_selected = !week_selected;
                // Copies the selected day's slots into a fresh buffer so the grid shows the new
                // state of that day.
                byte[] dayflg = new byte[48];
                System.arraycopy(recodePlan,mWeekAdapter.selectedPosition*itemData.length,dayflg,0,itemData.length);
                mTimeAdapter.setDayFlags(dayflg);
                mWeekAdapter.notifyDataSetChanged();
                break;
            //24s
            case R.id.tv_24:
                // Toggles only the selected day. time_selected is shared by all days, starts true
                // and flips on each click, so the first click fills a day with ones and the next
                // clears whichever day is selected then.
                byte[] dayFlags = new byte[48];
                Map<String,String>item = weekItems.get(mWeekAdapter.selectedPosition);
                System.arraycopy(recodePlan,mWeekAdapter.selectedPosition*itemData.length,dayFlags,0,itemData.length);
                if(!time_selected){
                    for(int i=0;i<dayFlags.length;i++){
                        dayFlags[i] = 0;
                    }
                    item.put("flg","0");
                }else{
                    for(int i=0;i<dayFlags.length;i++){
                        dayFlags[i] = 1;
                    }
                    item.put("flg","2");
                }
                time_selected = !time_selected;
                // Writes the 48 changed bytes back at the day's offset, for example bytes 96 to
                // 143 for day 2.
                System.arraycopy(dayFlags,0,recodePlan,mWeekAdapter.selectedPosition*itemData.length,dayFlags.length);
                mTimeAdapter.setDayFlags(dayFlags);
                mWeekAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared client is used by onResume, onPause and both send methods.
        deviceClient = DeviceClient.getInstance();
        if(deviceClient==null){
            ProtocolMessages.showToast(getActivity(),getString(R.string.init_fail));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final  View view = inflater.inflate(R.layout.recode_setting_fragment, container, false);
        // Fills the list with one entry per day name each time the view is built. The "flg" values
        // are the 0/1/2 day states used throughout.
        weekItems.clear();
        for(String name : weekNames){
            Map<String,String> item = new HashMap<String,String>();
            item.put("val",name);
            item.put("flg","0");//"0-none 1-half-selected 2-all_selected"
            weekItems.add(item);
        }

        tv_recode_quality = (TextView) view.findViewById(R.id.tv_recode_quality);
        tv_recode_mode = (TextView) view.findViewById(R.id.tv_recode_mode);
        tv_recode_date = (TextView) view.findViewById(R.id.tv_recode_date);
        rl_quality = (RelativeLayout) view.findViewById(R.id.rl_recode_quality);
        rl_mode = (RelativeLayout) view.findViewById(R.id.rl_recode_mode);
        rl_date = (RelativeLayout) view.findViewById(R.id.rl_recode_date);
        ll_quality = (LinearLayout) view.findViewById(R.id.ll_quality);
        ll_mode = (LinearLayout) view.findViewById(R.id.ll_mode);
        ll_title = (LinearLayout) view.findViewById(R.id.ll_recode_title);
        ll_content = (LinearLayout) view.findViewById(R.id.ll_recode_content);

        tv_recode_quality_sd = (TextView) view.findViewById(R.id.tv_recode_quality_sd);
        tv_recode_quality_hd = (TextView) view.findViewById(R.id.tv_recode_quality_hd);
        tv_recode_quality_sd.setOnClickListener(this);
        tv_recode_quality_hd.setOnClickListener(this);

        tv_recode_mdoe_close = (TextView) view.findViewById(R.id.tv_recode_mdoe_close);
        tv_recode_mode_full = (TextView) view.findViewById(R.id.tv_recode_mode_full);
        tv_recode_mode_plan = (TextView) view.findViewById(R.id.tv_recode_mode_plan);
        tv_recode_mdoe_close.setOnClickListener(this);
        tv_recode_mode_full.setOnClickListener(this);
        tv_recode_mode_plan.setOnClickListener(this);


        ls_week = (ListView) view.findViewById(R.id.ls_week);
        gv_time = (GridView) view.findViewById(R.id.gv_time);
        tv_recode_quality.setOnClickListener(this);
        tv_recode_mode.setOnClickListener(this);
        tv_recode_date.setOnClickListener(this);


        tv_week = (TextView) view.findViewById(R.id.tv_week);
        tv_24 = (TextView) view.findViewById(R.id.tv_24);
        tv_week.setOnClickListener(this);
        tv_24.setOnClickListener(this);

        // Both adapters hold shared arrays: the list adapter uses weekItems and the grid adapter
        // uses itemData, so later changes to those need only a notify or setDayFlags call.
        mWeekAdapter = new WeekRepeatAdapter(getActivity(),weekItems);
        ls_week.setAdapter(mWeekAdapter);
        mTimeAdapter = new TimeGridAdapter(getActivity(),itemData);
        //用item中的自定义数组串联起各个timeflags中的值
        gv_time.setAdapter(mTimeAdapter);

        ls_week.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored in the adapter's public field, and the onClick toggles
                // and the grid's click index into recodePlan with it.
                mWeekAdapter.selectedPosition = position;
                RelativeLayout rl_recode_set_item = (RelativeLayout) view.findViewById(R.id.rl_recode_set_item);
                // Sets the tapped row's background at once from its "flg"; a state of 0 gets the
                // unselected image, and the first day uses its own selected image.
                if(Integer.parseInt(weekItems.get(position).get("flg"))==0){
                    rl_recode_set_item.setBackgroundResource(R.mipmap.sensor_setting_cam_no_select_bg);
                }else{
                    if(position==0){
                        rl_recode_set_item.setBackgroundResource(R.mipmap.sensor_setting_chazuo_item_bg);
                    }else{
                        rl_recode_set_item.setBackgroundResource(R.mipmap.sensor_setting_cam_select_bg);
                    }
                }
                mWeekAdapter.notifyDataSetChanged();
                applyDayFlags(position);
            }
        });
        /*
        Time对应表（每az0.5小时的标识的flag为：
        0 00.00~00.30 8 04.00~04.30 16 08.00~08.30; 17 08.30~09.00
        */
        gv_time.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
                // The tag holds the slot's current state as 0 or 1. A tap flips it in recodePlan
                // at selectedPosition*48+position, for example day 1, slot 17 gives byte 65.
                if(Integer.valueOf(tv_time.getTag().toString())== 0){
                    //更新到recodePlan指针中
                    recodePlan[mWeekAdapter.selectedPosition*48+position] = 1;
                    tv_time.setTag((int)1);
                    AppUtils.setLeftDrawable(getActivity(), tv_time, R.mipmap.recode_setting_week_time_select);

                }else{
                    recodePlan[mWeekAdapter.selectedPosition*48+position] = 0;
                    tv_time.setTag((int)0);
                    AppUtils.setLeftDrawable(getActivity(), tv_time, R.mipmap.recode_setting_week_time_no_select);
                }
                //更新星期项的标志
                byte[] dayFlags = new byte[48];
                // Re-reads the whole day after the change so its list state becomes "0", "1" or
                // "2" by the same rule used when a 1110 reply is loaded.
                Map<String,String>item = weekItems.get(mWeekAdapter.selectedPosition);
                System.arraycopy(recodePlan,mWeekAdapter.selectedPosition*48,dayFlags,0,48);
                if(Arrays.toString(dayFlags).contains("1") && Arrays.toString(dayFlags).contains("0")){
                    item.put("flg","1");
                }else if(Arrays.toString(dayFlags).contains("1") && !Arrays.toString(dayFlags).contains("0")){
                    item.put("flg","2");
                }else if(!Arrays.toString(dayFlags).contains("1") && Arrays.toString(dayFlags).contains("0")){
                    item.put("flg","0");
                }
                mWeekAdapter.notifyDataSetChanged();
                //刷新时间布局的显示
                mTimeAdapter.setDayFlags(dayFlags);
            }
        });

        // Runs each time the view is built, so every re-creation asks the device for the current
        // settings again.
        requestSettings();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches this fragment from DeviceClient events while it is not in the foreground;
        // onResume attaches it again.
        deviceClient.setCallback(null);

    }

    @Override
    public void onResume() {

        super.onResume();
        deviceClient.setCallback(this);

    }

}
