/*
 * Binds a list of HostDevBean items to rows of the item_album_host layout. Holder caches each
 * row's thumbnail and name views. Each bind shows the device name, decodes the snapshot file at
 * dev.path at reduced size, and sets a click that reports the bound position to the listener.
 * setData swaps the list without notifying the RecyclerView.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.HostDevBean;

import java.io.File;
import java.util.List;

/**
 * One row per host device in an album tab: the device's last snapshot (if any) and its name.
 * A tap reports the row position.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<HostDevBean> devices;
    private OnItemClickListener listener;

    public AlbumAdapter(Context context, List<HostDevBean> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Does not notify the RecyclerView, so the caller has to trigger the redraw.
     */
    public void setData(List<HostDevBean> devices) {
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;

        Holder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_album_thumb);
            nameView = (TextView) itemView.findViewById(R.id.tv_album_name);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_host, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        HostDevBean dev = devices.get(position);
        // The name falls back to the did when it is null or empty.
        holder.nameView.setText(dev.name != null && !dev.name.isEmpty() ? dev.name : dev.did);
        Bitmap thumb = null;
        // Only an existing regular file is decoded; a missing path or a failed decode leaves thumb
        // null, and the default picture is shown.
        if (dev.path != null && new File(dev.path).isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 4 divides the width and height by four, so a 1280x720 snapshot decodes
            // to 320x180, one sixteenth of the pixels.
            opts.inSampleSize = 4;
            thumb = BitmapFactory.decodeFile(dev.path, opts);
        }
        if (thumb != null) {
            holder.thumbView.setImageBitmap(thumb);
        } else {
            holder.thumbView.setImageResource(R.mipmap.album_default_thumb);
        }
        // listener is read at click time, so a listener set after binding still receives the
        // click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return devices == null ? 0 : devices.size();
    }
}
