/*
 * Drives a single-choice list that shows either sound-style map entries or service offers, with a
 * check mark on the chosen row. The constructor taking maps sets mode 0 and reads items. The one
 * taking MoreServiceDetailBean objects and a mode reads services, and mode steers getCount,
 * getItem and getView between the two lists. Both paths reuse the select_sound_item layout and a
 * ViewHolder kept in the view tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.MoreServiceDetailBean;

import java.util.List;
import java.util.Map;

public class ServiceDetailAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	public ServiceDetailAdapter(Context context, List<Map<String, Object>> items) {

		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This constructor leaves services null, so every later read must go through the mode 0
		// branches.
		mode =0;
	}
	List<MoreServiceDetailBean> services;
	/**
	 * The initializer runs before either constructor body, so -1 is always overwritten. Any mode
	 * other than 0 makes getCount and getItem read services, which must then be non-null.
	 */
	private int mode = -1;

	@Override public int getCount() {
		if(mode==0)
			return items.size();
		else
			return services.size();
	}


	@Override public Object getItem(int position) {
		if(mode==0)
			return items.get(position);
		else
			return services.get(position);
	}


	@Override public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView checkIcon;
	}
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			view = inflater.inflate( R.layout.select_sound_item, null);
			holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.tv_sound);
			holder.checkIcon = (ImageView) view.findViewById(R.id.iv_sound);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		if(mode==0) {
			Map<String, Object> item = items.get(position);
			if (item != null) {
				// In mode 0 each map needs "soundName" and "select" entries; toString on a missing
				// one throws NullPointerException. Only the text "1" shows the check mark.
				holder.textView.setText(item.get("soundName").toString());
				String check=item.get("select").toString();
				if(check!=null&&"1".equals(check))
				{
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		else if(mode==1)
		{
			MoreServiceDetailBean item = services.get(position);
			// Service types "0" and "1" show the message, a count label and the price; any other
			// type shows a cycle label with its validity in months and the price.
			if("0".equals(item.getServicetype())||"1".equals(item.getServicetype()))
			{
				holder.textView.setText(((MoreServiceDetailBean) item).getMesg()+context.getString(R.string.service_number) +" "+ context.getString(R.string.price_unit)+((MoreServiceDetailBean) item).getPrice());
			}
			else {
				holder.textView.setText(context.getString(R.string.order_commit_xunhuan)+" " + ((MoreServiceDetailBean) item).getVilidetime() + " " + context.getString(R.string.month) + "   " + context.getString(R.string.price_unit) + ((MoreServiceDetailBean) item).getPrice());
			}
			// INVISIBLE rather than GONE keeps the icon's space, so row text does not shift as the
			// selection changes.
			if(((MoreServiceDetailBean) item).isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if(mode==2)
		{
			// Modes 2 through 8 all render the same way, with description text and the check flag.
			// A mode outside 0 to 8 leaves the recycled row's content unchanged.
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if(mode==3)
		{
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}else if(mode==4){
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if(mode==5){
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if(mode==6){
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if(mode==7){
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}else if(mode==8){
			MoreServiceDetailBean item = services.get(position);
			holder.textView.setText(item.getDes());
			if(item.isCheck())
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}

		return view;

	}

	/**
	 * The mode is stored as given; values 1 to 8 are rendered, and the services list must be
	 * non-null because getCount reads its size.
	 */
	public ServiceDetailAdapter(Context context, List<MoreServiceDetailBean> services,int mode) {

		this.context = context;
		this.services = services;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mode =mode;
	}


}
