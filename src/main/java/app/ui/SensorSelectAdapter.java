/*
 * Feeds a single-label list in one of two modes fixed at construction, drawing both from the same
 * popup row layout. Each row shows a title and stores a value in the label's tag. That value is
 * the sensor type's type field in mode 0, or the text after the comma in the other mode, so
 * readers must know the mode to cast the tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.List;

import app.util.SensorType;

/**
 * Mode 0 lists SensorSelectType items; any other mode lists "label,tag" strings. Only the list for the
 * chosen mode is set, and the other stays null.
 */
public class SensorSelectAdapter extends BaseAdapter {
    private Context context;
    private List<SensorType.SensorSelectType> typeItems;
    private List<String> stringItems;
    private LayoutInflater inflater;
    /**
     * Starts at -1, but each constructor overwrites it. It selects which list getCount, getItem
     * and getView read.
     */
    private int mode = -1;

    public SensorSelectAdapter(Context context, List<SensorType.SensorSelectType> items) {
        this.typeItems = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = 0;
    }

    /**
     * Any mode other than 0 makes the adapter read the string list.
     */
    public SensorSelectAdapter(Context context, List<String> items, int mode) {
        this.stringItems = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return this.mode == 0 ? this.typeItems.size() : this.stringItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mode == 0 ? this.typeItems.get(position) : this.stringItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorSelectHolder sensorSelectHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sensor_pop_item, null);
            sensorSelectHolder = new SensorSelectHolder();
            sensorSelectHolder.label = (TextView) convertView.findViewById(R.id.tv_sensor_name);
            convertView.setTag(sensorSelectHolder);
        } else {
            sensorSelectHolder = (SensorSelectHolder) convertView.getTag();
        }
        if (this.mode == 0) {
            SensorType.SensorSelectType sensorType = this.typeItems.get(position);
            // A null type entry leaves the reused row's previous label and tag.
            if (sensorType != null) {
                sensorSelectHolder.label.setText(sensorType.title);
                sensorSelectHolder.label.setTag(sensorType.type);
            }
        } else {
            // Entries have the form "label,tag"
            String typeName = this.stringItems.get(position);
            // For "Door,3" the label shows Door and the tag holds the string "3". Text after a
            // second comma is dropped.
            String[] temp = typeName.split(",");
            sensorSelectHolder.label.setText(temp[0]);
            sensorSelectHolder.label.setTag(temp[1]);
        }
        return convertView;
    }

    public final class SensorSelectHolder {
        public TextView label;
    }
}
