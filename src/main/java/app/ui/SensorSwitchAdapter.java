/*
 * Drives four sensor setting lists with one adapter, chosen by mode: 1 camera presets and 4
 * sensitivity levels come from a string list, while 2 sockets and 3 alarms come from a list of
 * sensor beans. Each constructor fills only one of the two lists, so the mode must match the
 * constructor used. Any other mode shows zero rows. In every mode, a selection field left at -1
 * marks the row that matches the setting stored on the sensor found by did. A value from the
 * matching setter marks that position instead. In socket mode, a switch toggles the sensor's
 * socketActivated value.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.SensorListActivity;
import com.raltazo.acebell.bean.SensorBaseBean;
import com.kyleduo.switchbutton.SwitchButton;

import app.util.ProtocolMessages;

import java.util.ArrayList;
import java.util.List;

public class SensorSwitchAdapter extends BaseAdapter {

    private Context context;
    private List<SensorBaseBean> sensors;
    private List<String> presets;
    private SensorBaseBean sensor;
    //1：摄像头预置位，2：插座，3：报警器，4：灵敏度
    private int mode;
    /**
     * Each of these is read only in its own mode. -1 means the user has not chosen yet, so the
     * stored setting decides.
     */
    private int selectedPreset = -1;
    private int selectedSocket = -1;
    private int selectedAlarm = -1;
    private int selectedSensitivity = -1;

    /**
     * For modes 2 and 3. The preset list stays null, so modes 1 and 4 would fail here.
     */
    public SensorSwitchAdapter(Context context, ArrayList<SensorBaseBean> sensors, String did, int mode) {
        this.context = context;
        this.sensors = sensors;
        this.sensor = SensorListActivity.findSensorByDid(did);
        this.mode = mode;
    }

    /**
     * For modes 1 and 4. The sensor list stays null, so modes 2 and 3 would fail here.
     */
    public SensorSwitchAdapter(Context context, List<String> presets, String did, int mode) {
        this.context = context;
        this.presets = presets;
        this.sensor = SensorListActivity.findSensorByDid(did);
        this.mode = mode;
    }

    public void setSelectedPreset(int selected) {
        selectedPreset = selected;
    }

    public void setSelectedSocket(int selected) {
        selectedSocket = selected;
    }

    public void setSelectedAlarm(int selected) {
        selectedAlarm = selected;
    }

    public void setSelectedSensitivity(int selected) {
        selectedSensitivity = selected;
    }

    public void setLeftDrawable(TextView textView,int id){
        Drawable mDrawable = context.getResources().getDrawable(id);
        mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
        textView.setCompoundDrawables(mDrawable,null,null,null);
    }

    @Override
    public int getCount() {
        // Modes 1 and 4 count the string list. Modes 2 and 3 count the sensor list.
        if(mode == 1)
            return presets.size();
        else if(mode == 2)
            return sensors.size();
        else if(mode == 3)
            return sensors.size();
        else if(mode == 4)
            return presets.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for a mode outside 1 to 4, matching the zero count above.
        if(mode == 1)
            return presets.get(i);
        else if(mode == 2)
            return sensors.get(i);
        else if(mode == 3)
            return sensors.get(i);
        else if(mode == 4)
            return presets.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        SensorSwitchHolder holder;
        if (view == null) {
            holder = new SensorSwitchHolder();
            view = View.inflate(context, R.layout.sensor_setting_item, null);
            holder.parentLayout = (RelativeLayout) view.findViewById(R.id.sensor_setting_cam_parent);
            holder.nameText = (TextView) view.findViewById(R.id.tv_link_cam_name);
            holder.switchButton = (SwitchButton) view.findViewById(R.id.st_vilibale);
            view.setTag(holder);
        } else {
            holder = (SensorSwitchHolder) view.getTag();
        }

        if(mode == 1) {

            String preset = presets.get(position);

            if (sensor != null) {
                if (selectedPreset == -1) {
                    // The stored preset is compared with the position directly. For example, a
                    // camPreset of 2 marks the third row.
                    if (position == sensor.getCamPreset()) {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                } else {
                    if (position == selectedPreset) {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                }
                holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_right_bg);
                // In preset mode, the text is set only when the sensor was found, so without a
                // sensor the row keeps the layout's text.
                holder.nameText.setText(preset);
            }
        }else if(mode == 2) {
            // Uses the none string when the decoded name is blank after trimming, and otherwise
            // shows the untrimmed decoded name.
            holder.nameText.setText(ProtocolMessages.decodeUtf8Terminated(sensors.get(position).getSzDevName()).trim().length() == 0 ? context.getString(R.string.none) : ProtocolMessages.decodeUtf8Terminated(sensors.get(position).getSzDevName()));   //传感器名称
            if(sensor != null){
                if (selectedSocket == -1) {
                    // Compares the sensor's linked socket id with this row's device id, both
                    // decoded, to find the stored choice. The matching row shows the switch.
                    if(ProtocolMessages.decodeUtf8(sensor.getLinkSocket()).equals(ProtocolMessages.decodeUtf8(sensors.get(position).getSzDevID()))){
                        holder.switchButton.setVisibility(View.VISIBLE);
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    }else{
                        holder.switchButton.setVisibility(View.INVISIBLE);
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                } else {
                    if (position == selectedSocket) {
                        holder.switchButton.setVisibility(View.VISIBLE);
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        holder.switchButton.setVisibility(View.INVISIBLE);
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                }
                // Detaches the switch listener before restoring its state, so binding does not
                // toggle the sensor.
                holder.switchButton.setOnCheckedChangeListener(null);
                // Every row's switch shows the same sensor value. Only the marked row makes it
                // visible.
                if(sensor.getSocketActivated() == 0){
                    holder.switchButton.setChecked(false);
                }else{
                    holder.switchButton.setChecked(true);
                }
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Flips the stored value without reading isChecked: 0 becomes 1, and any
                        // other value becomes 0. The redraw then shows the new state on every row.
                        if(sensor.getSocketActivated()==0)
                            sensor.setSocketActivated(1);
                        else
                            sensor.setSocketActivated(0);
                        notifyDataSetChanged();
                    }
                });
                holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_chazuo_item_bg);
                // The first row never shows the switch, even when it is the selected one.
                if(position == 0){
                    holder.switchButton.setVisibility(View.GONE);
                }
            }
        }else if(mode == 3){
            holder.nameText.setText(ProtocolMessages.decodeUtf8Terminated(sensors.get(position).getSzDevName()).trim().length() == 0 ? context.getString(R.string.none) : ProtocolMessages.decodeUtf8Terminated(sensors.get(position).getSzDevName()));   //传感器名称
            if(sensor != null){
                if (selectedAlarm == -1) {
                    // Matches the sensor's linked alarm id with this row's device id, both decoded
                    // as text.
                    String sensor_link_alarm_id = ProtocolMessages.decodeUtf8(sensor.getLinkAlarm());
                    String sensor_name = ProtocolMessages.decodeUtf8(sensors.get(position).getSzDevID());
                    Log.i("tt777","sensor_link_alarm_id = "+sensor_link_alarm_id+"--linkAlarmId="+sensor_name);
                    if(sensor_link_alarm_id.equals(sensor_name)){
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    }else{
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                } else {
                    if (position == selectedAlarm) {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                }
                holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_chazuo_item_bg);
            }
        }else if(mode == 4){
            String preset = presets.get(position);
            holder.nameText.setText(preset);
            if(sensor != null){
                if (selectedSensitivity == -1) {
                    // Stored sensitivity maps to rows as 2 × position + 1. For example, a value of
                    // 5 marks row 2, and an even value marks no row.
                    if (sensor.getSensitivity() == 1 + position + position) {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                } else {
                    if (position == selectedSensitivity) {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_select_bg);
                    } else {
                        setLeftDrawable(holder.nameText,R.mipmap.sensor_set_item_radio_no_select_bg);
                    }
                }
                // Alarm and sensitivity modes reuse the socket row background. Without a sensor,
                // no background is set.
                holder.parentLayout.setBackgroundResource(R.mipmap.sensor_setting_chazuo_item_bg);
            }
        }
        return view;
    }

    class SensorSwitchHolder {
        RelativeLayout parentLayout;
        TextView nameText;
        SwitchButton switchButton;
    }

}
