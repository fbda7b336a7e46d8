/*
 * Binds a RecyclerView of hosts with one row per AuthHeader. Each row shows a decoded name, a
 * connected or disconnected label taken from sessionId, and a snapshot thumbnail whose file path
 * is looked up in preferences. Taps on the settings button, the playback button and the thumbnail
 * go to a HostItemListener by position, once ClickGuard allows them. setListener must run before
 * rows are bound, because listeners are attached only during binding.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;

import app.codec.AppUtils;
import app.codec.ClickGuard;
import app.util.ProtocolMessages;

import java.util.List;

/**
 * 主机列表
 */
public class HostListAdapter extends RecyclerView.Adapter<HostListAdapter.HostViewHolder> {
	private Context context;
	/**
	 * One row per AuthHeader. Its payload is the display name and its version (channel) keys the snapshot.
	 */
	private List<ProtocolMessages.AuthHeader> hosts;
	private LayoutInflater inflater;
	private HostItemListener listener;
	private String snapshotDir;
	public HostListAdapter(Context context, List<ProtocolMessages.AuthHeader> data, String pathDir) {
		this.context = context;
		this.hosts = data;
		snapshotDir = pathDir;
		inflater = LayoutInflater.from(context);
	}


	@Override
	public void onBindViewHolder( HostViewHolder viewHolder,final int position) {
		ProtocolMessages.AuthHeader host = hosts.get(position);
		Log.i("aaaa","doorlist position:"+position);
		Log.i("aaaa", "stcamera: "+host.sequence+" = "+host.version+" = "+ProtocolMessages.decodeUtf8(host.payload)+" = "+host.channelId);
		Log.i("aaaa", "stcamera.type: "+host.version);

		viewHolder.nameView.setText(ProtocolMessages.decodeUtf8(host.payload));
		// Only sessionId (online state) 1 shows as connected. Every other value shows as disconnected.
		if(host.sessionId == 1) {
			viewHolder.stateView.setText(R.string.connstus_connected);
		}else {
			viewHolder.stateView.setText(R.string.connstus_disconnect);
		}
		// Pref key is snapshotDir + version + "snapshot". For example, dir "cam/" and
		// version 2 give "cam/2snapshot".
		String path = AppUtils.getStringPref(context, snapshotDir + host.version + "snapshot");
		// A stored path that is null, empty or only spaces falls back to the default device image.
		// decodeFile returns null for a missing or unreadable file, and setImageBitmap(null) then
		// leaves the thumbnail empty instead of showing the default.
		if(null != path && !"".equals(path.trim())){
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			viewHolder.thumbView.setImageBitmap(bitmap);
		}else {
			viewHolder.thumbView.setImageResource(R.mipmap.dev_image);
		}

		// With no listener set at bind time the row gets no click handlers. Rows bound earlier
		// gain them only when they are rebound after setListener.
		if(listener!=null){
			viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap passes through ClickGuard.isClickAllowed before reaching the listener.
					// The listener receives the position captured at bind time.
					if (ClickGuard.isClickAllowed()){
						listener.onSettingClick(position);
					}
				}
			});
			viewHolder.playbackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ClickGuard.isClickAllowed()){
						listener.onPlaybackClick(position);
					}
				}
			});
			viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ClickGuard.isClickAllowed()){
						listener.onThumbClick(position);
					}

				}
			});
		}
	}

	@Override
	public int getItemViewType(int position) {
		// There is a single view type, so every row is created from host_list_item_new.
		return 0;
	}


	@Override
	public HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.host_list_item_new, null);
		return new HostViewHolder(view);
	}

	/**
	 * Looks up the row's views once per created holder. RecyclerView reuses holders across
	 * positions, and onBindViewHolder rewrites their content.
	 */
	class HostViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout contentLayout;
		TextView nameView;
		TextView stateView;
		ImageView thumbView;
		private LinearLayout settingButton;
		private LinearLayout playbackButton;
		public HostViewHolder(View itemView) {
			super(itemView);
			contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_index_content);
			nameView = (TextView) itemView.findViewById(R.id.tv_dev_name);
			stateView = (TextView) itemView.findViewById(R.id.tv_dev_state);
			thumbView = (ImageView) itemView.findViewById(R.id.iv_video_thumb);
			settingButton = (LinearLayout) itemView.findViewById(R.id.ll_setting);
			playbackButton  = (LinearLayout) itemView.findViewById(R.id.ll_playback);

		}
	}


	public void setListener(HostItemListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return hosts.size();
	}

	/**
	 * Each callback receives a position that indexes the hosts list passed to the constructor.
	 */
	public interface HostItemListener{
		void onSettingClick(int position);
		void onPlaybackClick(int position);
		void onThumbClick(int position);
	}
}
