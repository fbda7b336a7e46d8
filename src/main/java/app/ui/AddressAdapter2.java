/*
 * Binds address beans to list rows, each showing the receiver name and phone on one line and the
 * joined province, city, county and street on another. Rows are recycled: the holder keeps the two
 * text views in the view's tag. Tapping a row passes the texts as displayed, plus the bean's id,
 * to the abstract onAddressSelected hook, so every subclass must supply it.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

public abstract class AddressAdapter2 extends BaseAdapter {

	private List<AddressBean> addresses = new ArrayList<AddressBean>();


	public Context context;

	/**
	 * Keeps the caller's list by reference and replaces the empty list from the field initializer,
	 * so later edits to that list appear once the adapter is notified.
	 */
	public AddressAdapter2(Context context,List<AddressBean> addresses) {
		this.context = context;
		this.addresses = addresses;
	}
	
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		AddressHolder holder;
		if (convertView == null) {
			holder = new AddressHolder();
			convertView = View.inflate(context, R.layout.item_detalis_address, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv__name_phone);
			holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		} else {
			holder = (AddressHolder) convertView.getTag();
		}

		final AddressBean address = addresses.get(position);

		holder.nameText.setText(address.getReceiptName() + "   " + address.getReceiptPhone());
		// A getIsDefault() value of 0 puts the defalut_address string in front of the address, and
		// any other value shows the address alone. The parts are concatenated with no separator.
		if (address.getIsDefault() == 0) {
			String addressStr = context.getString(R.string.defalut_address) + address.getProvince() + address.getCity() + address.getCounty() + address.getAddress();
			holder.addressText.setText(addressStr);
		} else {
			String addressStr = address.getProvince() + address.getCity() + address.getCounty() + address.getAddress();
			holder.addressText.setText(addressStr);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the holder's texts when the tap happens, so the name passed on includes
				// the three-space gap and the address may include the prefix from above.
				onAddressSelected(holder.nameText.getText().toString(), holder.addressText.getText().toString(), address.getId());
			}
		});
		return convertView;
	}

	protected abstract void onAddressSelected(String name, String address, int id);
	class AddressHolder {
		TextView nameText;
		TextView addressText;
	}
}
