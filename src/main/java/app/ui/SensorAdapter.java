/*
 * Lists SensorCatalog.SensorType entries, one row per entry with its name and icon resource. Rows
 * are recycled through a ViewHolder held in the view tag. Each bind stores the entry's type as the
 * name view's tag, so code holding that view can read the type back.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;

import app.util.SensorCatalog;

import java.util.List;

public class SensorAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<SensorCatalog.SensorType> sensors;

	private Context context;

	public SensorAdapter(Context context,List<SensorCatalog.SensorType> data) {
		this.sensors=data;
		this.context=context;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return sensors.size();
	}

	@Override
	public Object getItem(int position) {
		return sensors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.add_sensor_pop_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_sensor_name);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			holder.container = (LinearLayout) convertView
					.findViewById(R.id.ll_name_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SensorCatalog.SensorType sensor=sensors.get(position);

		// A null entry leaves the row untouched, so a recycled view keeps the name, tag and icon
		// of the entry it last showed.
		if(sensor!=null){
			holder.nameView.setText(sensor.name);
			holder.nameView.setTag(sensor.type);
			holder.iconView.setImageResource(sensor.iconRes);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView nameView;
		public ImageView iconView;
		LinearLayout container;
	}
}
