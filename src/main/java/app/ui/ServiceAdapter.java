/*
 * Lists either service options or host devices, each with a checkbox, chosen by mode. Mode 0 shows
 * MoreServiceDetailBean options for the MoreServiceBean given to the constructor, and any other
 * mode shows HostDevBean devices. Each constructor fills only its own list and leaves the other
 * null. getView recycles rows through a ViewHolder, builds each label from localized strings, sets
 * the box from the bean's isCheck, and forwards row taps with the position to onServiceClick or
 * onDeviceClick.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;

import java.util.List;
import java.util.Random;

/**
 * 主机服务设备列表数据适配器
 */
public abstract class ServiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<MoreServiceDetailBean> services;
	private List<HostDevBean> devices;

	private Context context;
	private MoreServiceBean service;
	private int mode = 0;

	/**
	 * These are indexed by nextInt(4), which yields 0 to 3.
	 */
	private int[] pointIcons = new int[]{
			R.mipmap.add_point1,
			R.mipmap.add_point2,
			R.mipmap.add_point3,
			R.mipmap.add_point4
	};

	/**
	 * Picks a fresh icon on every bind, so service rows may change icon when redrawn. setBounds is
	 * needed because setCompoundDrawables draws with the drawable's bounds.
	 */
	public void applyRandomIcon(TextView tv) {
		int ranNum = new Random().nextInt(4);
		Drawable drawable = context.getResources().getDrawable(pointIcons[ranNum]);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		tv.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
		tv.setCompoundDrawables(drawable , null, null, null);
	}
	public ServiceAdapter(Context context,List<MoreServiceDetailBean> data, MoreServiceBean service) {
		this.services = data;
		this.context = context;
		this.service = service;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * services stays null here, so this constructor needs a nonzero mode.
	 */
	public ServiceAdapter(Context context, List<HostDevBean> list, MoreServiceBean service, int mode) {
		this.mode = mode;
		this.devices = list;
		this.service = service;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int count;
		if (mode == 0)
			count = services.size();
		else
			count = devices.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object item;
		if (mode == 0)
			item = services.get(position);
		else
			item = devices.get(position);
		return item;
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
			convertView = inflater.inflate(R.layout.item_fuwu, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_select_all);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (mode == 0) {
				// This local service is the detail row, while this.service is the parent
				// MoreServiceBean whose service number picks the label format.
				final MoreServiceDetailBean service = services.get(position);
				// For code P001 or V001 the label is the circular_storage text, then the validity
				// time, then the service_month text; for example, validity 12 puts 12 between
				// those two strings. Other services show the message, the service_number text, a
				// space, the price and the yuan text.
				if (this.service.getServiceno().equals("P001") || this.service.getServiceno().equals("V001")) {
					holder.nameView.setText(context.getString(R.string.circular_storage)+service.getVilidetime()+context.getString(R.string.service_month));
					applyRandomIcon(holder.nameView);
					holder.selectBox.setChecked(service.isCheck());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onServiceClick(service, position);
						}
					});
				} else {
					holder.nameView.setText(service.getMesg() + context.getString(R.string.service_number) +" "+ service.getPrice() + context.getString(R.string.yuan));
					applyRandomIcon(holder.nameView);
					holder.selectBox.setChecked(service.isCheck());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onServiceClick(service, position);
						}
					});
				}
		} else {
				// Device rows get no random icon and read as name, two spaces, then did. Mode is
				// fixed per adapter, so device rows never mix with service rows.
				final HostDevBean device = devices.get(position);
				holder.nameView.setText(device.name+"  "+device.did);
				// The box is set from the bean on every bind, so a recycled row shows its current
				// bean's state, not the previous one's.
				holder.selectBox.setChecked(device.isCheck());
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDeviceClick(device, position);
					}
				});
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView nameView;
		public CheckBox selectBox;
	}

	public abstract void onServiceClick(MoreServiceDetailBean detail, int position);
	public abstract void onDeviceClick(HostDevBean device, int position);

}
