/*
 * Lists Wi-Fi access points given as AVIOCTRLDEFs.SWifiAp entries, reusing row views through a
 * holder kept in the view's tag. Each row shows the SSID, converted from bytes by
 * ProtocolMessages.bytesToCString. It also shows a state icon, a lock icon and one of four signal
 * images, each picked from the access point's fields.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ProtocolMessages;

import com.raltazo.acebell.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
	
	private List<AVIOCTRLDEFs.SWifiAp> wifiList;
	private Context context;

	public WifiListAdapter(Context ctx, List<AVIOCTRLDEFs.SWifiAp> wifiList){
		this.context = ctx;
		this.wifiList = wifiList;
	}
	@Override
	public int getCount() {
		return wifiList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return wifiList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	static class WifiViewHolder{
		TextView tvName;
		ImageView ivSignal;
		ImageView ivLock;
		ImageView ivState;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup arg2) {
		View contentView = null;
		WifiViewHolder holder;
		if (convertView == null) {
			holder = new WifiViewHolder();
			contentView = View.inflate(context, R.layout.wifi_list_item, null);
			holder.tvName = (TextView)contentView.findViewById(R.id.tv_wifi_name);
			holder.ivSignal = (ImageView)contentView.findViewById(R.id.iv_wifi_signle);
			holder.ivLock = (ImageView)contentView.findViewById(R.id.iv_wifi_lock);	
			holder.ivState = (ImageView)contentView.findViewById(R.id.iv_wifi_state);	
			contentView.setTag(holder);
		}else{
			contentView = convertView;
			holder = (WifiViewHolder) contentView.getTag();
		}
		AVIOCTRLDEFs.SWifiAp ap = wifiList.get(index);
		int signal = (int)ap.signal;
		int status = ap.status;
		int enctype = ap.enctype;
		String name = ProtocolMessages.bytesToCString(ap.ssid);

		holder.tvName.setText(name);
		// Status values 1 and 3 show the state icon. Other values make it INVISIBLE, which unlike
		// GONE keeps its space in the row.
		if (status == 1 || status == 3) { 
			holder.ivState.setVisibility(View.VISIBLE);
		}else{
			holder.ivState.setVisibility(View.INVISIBLE);
		}
		// Encryption types below 2 hide the lock icon; all others show it.
		if (enctype < 2) {
			holder.ivLock.setVisibility(View.INVISIBLE);
		}else{
			holder.ivLock.setVisibility(View.VISIBLE);
		}
		
		// The signal picks an image by range: 0 gives image 0, 1 to 33 image 1, 34 to 66 image 2,
		// and 67 or more image 3. For example, 50 lands in the third branch. A negative value
		// matches no branch and leaves the image the view already had.
		if (signal == 0) {
			holder.ivSignal.setImageResource(R.mipmap.wifi_signle_0);
		}else if (signal > 0 && signal < 34) {
			holder.ivSignal.setImageResource(R.mipmap.wifi_signle_1);
		}else if (signal >= 34 && signal < 67) {
			holder.ivSignal.setImageResource(R.mipmap.wifi_signle_2);
		}else if (signal >= 67){
			holder.ivSignal.setImageResource(R.mipmap.wifi_signle_3);
		}
		return contentView;
	}

}
