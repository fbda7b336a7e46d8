/*
 * Shows paired sensors as rows, each with a type icon and colour, name, id, signal and battery
 * icons, and an on/off switch for switchable types. Each bind decodes the byte-array name and id
 * through ProtocolMessages and looks up the icon and background by type through SensorType. It
 * then attaches listeners that capture the sensor's type and decoded id. Row taps, switch toggles
 * and delete taps all go to the one listener set by setListener, which is read when each event
 * fires. updateItems swaps the list and asks the view to redraw.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.SensorBaseBean;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

import app.callback.SensorListListener;
import app.util.ProtocolMessages;
import app.util.SensorType;

public class SensorListAdapter extends BaseAdapter {

    private Context context;
    private List<SensorBaseBean> items;
    private LayoutInflater inflater;
    private SensorListListener listener;
    /**
     * Indexed by getBattery() / 20 - 1, clamped at 0 from below: 0 to 39 gives the first icon, 40
     * to 59 the second, and so on up to 100 to 119 for the fifth.
     */
    private int[] batteryIcons = new int[]{
            R.mipmap.sensor_battery_1, R.mipmap.sensor_battery_2,
            R.mipmap.sensor_battery_3, R.mipmap.sensor_battery_4,
            R.mipmap.sensor_battery_5
    };

    /**
     * Six icons, indexes 0 to 5, picked directly by the signal level.
     */
    private int[] signalIcons = new int[]{
            R.mipmap.sensor_single_0, R.mipmap.sensor_single_1,
            R.mipmap.sensor_single_2, R.mipmap.sensor_single_3,
            R.mipmap.sensor_single_4, R.mipmap.sensor_single_5
    };

    public SensorListAdapter(Context context, List<SensorBaseBean> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(List<SensorBaseBean> items) {
        this.items = items;
        // Replaces the list reference and triggers a redraw. getView reads items at bind time, so
        // the new list takes effect on the next draw.
        notifyDataSetChanged();
    }

    public void setListener(SensorListListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorListHolder sensorListHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sensor_list_item, null);
            sensorListHolder = new SensorListHolder();
            sensorListHolder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
            sensorListHolder.msgLayout = (RelativeLayout) convertView.findViewById(R.id.rl_sensor_msg);
            sensorListHolder.leftBg = (RelativeLayout) convertView.findViewById(R.id.iv_sensor_left_bg);
            sensorListHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_sensor_icon);
            sensorListHolder.nameView = (TextView) convertView.findViewById(R.id.tv_sensor_name);
            sensorListHolder.idView = (TextView) convertView.findViewById(R.id.tv_sensor_id);
            sensorListHolder.signalView = (ImageView) convertView.findViewById(R.id.iv_sensor_single);
            sensorListHolder.batteryView = (ImageView) convertView.findViewById(R.id.iv_sensor_battery);
            sensorListHolder.nextButton = (ImageButton) convertView.findViewById(R.id.iv_sensor_next);
            sensorListHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.ibtn_delete);
            sensorListHolder.switchButton = (SwitchButton) convertView.findViewById(R.id.stb_statue);
            convertView.setTag(sensorListHolder);
        } else {
            sensorListHolder = (SensorListHolder) convertView.getTag();
        }
        final SensorBaseBean sensorItem = this.items.get(position);
        // A null entry leaves the row showing whatever the reused view held before.
        if (sensorItem != null) {
            sensorListHolder.iconView.setImageResource(SensorType.getInfo(sensorItem.getType(), context).iconRes);
            sensorListHolder.nameView.setText(ProtocolMessages.decodeUtf8Terminated(sensorItem.getSzDevName()));
            sensorListHolder.idView.setText(ProtocolMessages.decodeUtf8(sensorItem.szDevID));
            // Negative signal levels fall back to the first icon; other levels index the array
            // directly, so they must stay within 0 to 5.
            sensorListHolder.signalView.setImageResource(signalIcons[sensorItem.getSignal() < 0 ? 0 : sensorItem.getSignal()]);
            // One battery icon per 20 percent
            sensorListHolder.batteryView.setImageResource(batteryIcons[sensorItem.getBattery() / 20 - 1 < 0 ? 0 : sensorItem.getBattery() / 20 - 1]);
            sensorListHolder.leftBg.setBackgroundResource(SensorType.getInfo(sensorItem.getType(), context).backgroundRes);
            // The click listener copies the type and decoded id now, so a later tap reports this
            // sensor even if the row is not rebound.
            sensorListHolder.parentLayout.setOnClickListener(new SensorClickListener(sensorItem.getType(), ProtocolMessages.decodeUtf8(sensorItem.getSzDevID())));

            // NO_SWITCH types hide the switch and drop its listener, so a hidden switch reports
            // nothing.
            if (sensorItem.getType() == SensorType.Kind.NO_SWITCH) {
                sensorListHolder.switchButton.setVisibility(View.GONE);
                sensorListHolder.switchButton.setOnCheckedChangeListener(null);
            } else {
                sensorListHolder.switchButton.setVisibility(View.VISIBLE);
                // a reused row's listener still reports the sensor it showed before: setting the switch must not fire it
                sensorListHolder.switchButton.setOnCheckedChangeListener(null);
                // Any nonzero switch value shows as on.
                if (sensorItem.getSensorSwitch() == 0) {
                    sensorListHolder.switchButton.setChecked(false);
                } else {
                    sensorListHolder.switchButton.setChecked(true);
                }
                sensorListHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the sensor's type and id are passed; the new checked state is not.
                        listener.onSwitchToggled(sensorItem.getType(), ProtocolMessages.decodeUtf8(sensorItem.getSzDevID()));
                    }
                });
            }
            // Delete is wired for every non-null sensor, whether or not it has a switch.
            sensorListHolder.deleteButton.setOnClickListener(new DeleteClickListener(ProtocolMessages.decodeUtf8(sensorItem.getSzDevID())));
        }

        return convertView;

    }

    /**
     * Holds the values captured at bind time. The listener is read from the adapter when the tap
     * happens, so setting it after binding still takes effect.
     */
    class SensorClickListener implements View.OnClickListener {
        public int type;
        public String sensorId;

        public SensorClickListener(int type, String sensorId) {
            this.type = type;
            this.sensorId = sensorId;
        }

        @Override
        public void onClick(View v) {
            listener.onSensorClick(type, sensorId);
        }
    }

    /**
     * Follows the same pattern as SensorClickListener, carrying only the decoded id to
     * onDeleteClick.
     */
    class DeleteClickListener implements View.OnClickListener {
        public String sensorId;

        public DeleteClickListener(String sensorId) {
            this.sensorId = sensorId;
        }

        @Override
        public void onClick(View v) {

            listener.onDeleteClick(sensorId);
        }
    }


    public final class SensorListHolder {
        public RelativeLayout parentLayout;
        public RelativeLayout msgLayout;
        public RelativeLayout leftBg;
        public ImageView iconView;
        public TextView nameView;
        public TextView idView;
        public ImageView signalView;
        public ImageView batteryView;
        public ImageButton nextButton;
        public ImageButton deleteButton;
        public SwitchButton switchButton;
    }
}
