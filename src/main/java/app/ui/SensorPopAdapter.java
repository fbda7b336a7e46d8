/*
 * Lists channels as single-label rows for a selection popup. Each row shows the channel's decoded
 * user name and carries the channel value as the label's tag. A click handler can then read which
 * channel was picked from the view itself.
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

import app.util.ProtocolMessages;

public class SensorPopAdapter extends BaseAdapter {
    private Context context;
    private List<ProtocolMessages.ChannelInfo> items;
    private LayoutInflater inflater;

    public SensorPopAdapter(Context context, List<ProtocolMessages.ChannelInfo> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        SensorPopHolder sensorPopHolder = null;
        if (convertView == null) {
            // Inflating without a parent drops the layout's root layout attributes, and the list
            // view supplies default ones.
            convertView = inflater.inflate(R.layout.sensor_pop_item, null);
            sensorPopHolder = new SensorPopHolder();
            sensorPopHolder.label = (TextView) convertView.findViewById(R.id.tv_sensor_name);
            convertView.setTag(sensorPopHolder);
        } else {
            sensorPopHolder = (SensorPopHolder) convertView.getTag();
        }
        ProtocolMessages.ChannelInfo channelInfo = this.items.get(position);
        // A null entry leaves a reused row's previous text and tag in place.
        if (channelInfo != null) {
            sensorPopHolder.label.setText(ProtocolMessages.decodeUtf8(channelInfo.username));
            // The tag holds the channel value as an Object, so readers must cast it back to the
            // channel field's type.
            sensorPopHolder.label.setTag(channelInfo.channel);
        }
        return convertView;
    }

    public final class SensorPopHolder {
        public TextView label;
    }
}
