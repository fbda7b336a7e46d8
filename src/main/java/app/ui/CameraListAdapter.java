/*
 * Adapts one of two lists for a ListView, picked by mode: mode 0 shows ScamraListBean entries by
 * camera ID, and any other mode shows CameraListItem entries by name. Each constructor fills only
 * its own list and leaves the other null. getView recycles rows through a ViewHolder kept in the
 * view tag, marks added entries, adds a random point icon, and forwards row taps to onCameraClick
 * or onSelectItem, which a subclass supplies.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.ScamraListBean;

import app.util.CameraListItem;

import java.util.List;
import java.util.Random;

/**
 * 摄像头列表数据适配器
 */
public abstract class CameraListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<ScamraListBean> cameras;
    private List<CameraListItem> selectedItems;
    private int mode = 0;
    private Context context;

    /**
     * applyRandomIcon indexes these with nextInt(4), which yields 0 to 3, so the array must keep
     * exactly four entries or that bound must change with it.
     */
    private int[] pointIcons = new int[]{
            R.mipmap.add_point1,
            R.mipmap.add_point2,
            R.mipmap.add_point3,
            R.mipmap.add_point4
    };

    /**
     * Picks a fresh icon on every call, so a row can show a different icon each time getView
     * rebinds it. setBounds is needed because setCompoundDrawables draws with the drawable's own
     * bounds. The two gravity flags use separate bits, so adding them is the same as OR-ing them
     * into centered gravity.
     */
    public void applyRandomIcon(TextView tv) {
        int ranNum = new Random().nextInt(4);
        Drawable drawable = context.getResources().getDrawable(pointIcons[ranNum]);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
        tv.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);
        tv.setCompoundDrawables(drawable , null, null, null);
    }

    public CameraListAdapter(Context context, List<ScamraListBean> data) {
        this.cameras = data;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * cameras stays null here, so this constructor needs a nonzero mode, or getCount and getView
     * would read the null camera list.
     */
    public CameraListAdapter(Context context, List<CameraListItem> list, int mode) {
        this.selectedItems = list;
        this.context = context;
        this.mode = mode;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int count;
        if (mode == 0)
            count = cameras.size();
        else
            count = selectedItems.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item;
        if (mode == 0)
            item = cameras.get(position);
        else
            item = selectedItems.get(position);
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
        // A row is inflated only when no recycled view is offered. The holder saved as the tag
        // spares later binds the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_host_cam_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_sensor_name);
            holder.addFlag = (TextView) convertView
                    .findViewById(R.id.tv_add_flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mode == 0) {
            final ScamraListBean device = cameras.get(position);
            holder.nameView.setText(device.getCamID());
            applyRandomIcon(holder.nameView);
            // INVISIBLE rather than GONE keeps the flag's space, so names line up whether or not
            // the entry is added.
            if (device.isAdded())
                holder.addFlag.setVisibility(View.VISIBLE);
            else
                holder.addFlag.setVisibility(View.INVISIBLE);
            // The listener is replaced on every bind, so a recycled row reports the entry it shows
            // now, not the one it was created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCameraClick(device);
                }
            });
        } else {
            final CameraListItem item = selectedItems.get(position);
            holder.nameView.setText(item.getName());
            applyRandomIcon(holder.nameView);
            if (item.isAdded())
                holder.addFlag.setVisibility(View.VISIBLE);
            else
                holder.addFlag.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectItem(item);
                }
            });

        }

        return convertView;
    }

    public final class ViewHolder {
        public TextView nameView;
        public TextView addFlag;
    }


    protected abstract void onCameraClick(ScamraListBean device);

    protected abstract void onSelectItem(CameraListItem item);

}
