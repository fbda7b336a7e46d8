/*
 * Feeds a RecyclerView with one row per host device, showing its name, a connection state label
 * and a share icon that differs for shared devices. Rows are looked up by device id through
 * findPositionByDid, so notifyDeviceChanged can rebind a single row when one device changes. An
 * OnHostActionListener receives setting, share and item taps by position. It must be registered
 * before rows are bound, because click handlers are attached only when a listener is present at
 * bind time.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.codec.AppUtils;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.HostDevBean;

import java.util.List;

public class HostListAdapter2 extends RecyclerView.Adapter<HostListAdapter2.ViewHolder> {

    private Context context;
    private List<HostDevBean> hosts;
    private LayoutInflater inflater;

    public HostListAdapter2(Context context, List<HostDevBean> hosts) {
        this.hosts = hosts;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Linear scan that returns the first index whose did equals the given id, or -1 for a null or
     * empty list or no match. Each entry's did must be non-null, since equals is called on it.
     */
    private int findPositionByDid(String did) {
        if (hosts != null && hosts.size() > 0) {
            for (int i = 0; i < hosts.size(); i++) {
                if (hosts.get(i).did.equals(did)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void notifyDeviceChanged(String did) {
        int pos = findPositionByDid(did);
        // An id not in the list is ignored rather than triggering a full refresh.
        if (pos > -1) {
            notifyItemChanged(pos);
        }
    }

    public interface OnHostActionListener {
        public void onSettingClick(int position);

        public void onItemClick(int position);

        public void onShareClick(int position);
    }

    private OnHostActionListener listener;

    public void setOnActionListener(OnHostActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter afterwards, as no redraw is
     * requested here.
     */
    public void setHosts(List<HostDevBean> hosts) {
        this.hosts = hosts;
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }

    /**
     * Entries whose platform is exactly "ppcs" get type 0 and all others get type 1;
     * onCreateViewHolder inflates the same layout for both types.
     */
    @Override
    public int getItemViewType(int position) {
        if ("ppcs".equals(hosts.get(position).getPlatForm())) {
            return 0;
        } else {
            return 1;
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, stateText;
        RelativeLayout contentLayout;
        ImageButton settingButton, shareButton;

        public ViewHolder(View view) {
            super(view);
            contentLayout = (RelativeLayout) view.findViewById(R.id.rl_index_content);
            nameText = (TextView) view.findViewById(R.id.tv_dev_name);
            stateText = (TextView) view.findViewById(R.id.tv_dev_state);
            settingButton = (ImageButton) view.findViewById(R.id.ibtn_setting);
            shareButton = (ImageButton) view.findViewById(R.id.ibtn_share);
        }

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HostDevBean host = hosts.get(position);
        final String did = host.did;
        holder.nameText.setText(host.name);
        // States 0 to 3 map to the disconnected, connecting, connected and wrong password labels;
        // other values keep whatever text the recycled row already had.
        int connectedState = host.online;
        if (connectedState == 2) {
            holder.stateText.setText(R.string.connstus_connected);
        } else if (connectedState == 1) {
            holder.stateText.setText(R.string.connstus_connecting);
        }else if (connectedState == 3){
            holder.stateText.setText(R.string.connstus_wrong_password);
        }else if (connectedState == 0){
            holder.stateText.setText(R.string.connstus_disconnect);
        }
        AppUtils.getStringPref(context, host.did + "snapshot");

        if(host.isShareDevice){
            holder.shareButton.setImageResource(R.mipmap.shared);
        }else{
            holder.shareButton.setImageResource(R.mipmap.share);
        }
        // Handlers capture the position passed to this bind, so the index they report is the one
        // the row was last bound at.
        if(listener!=null){
            holder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSettingClick(position);
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShareClick(position);
                }
            });
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.host_list_item, parent, false);
        return new ViewHolder(view);
    }
}
