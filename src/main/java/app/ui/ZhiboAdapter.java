/*
 * Binds ZhiboBean items from the list given at construction, one inflated item_zhibo_alarm row
 * each. Each bind fills the name, the category line or the audience count, the reminder state and
 * the icon.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.ZhiboBean;

import java.util.List;

/** Rows of live rooms: picture, name, category and room number (or the audience of a subscribed room), and whether a start reminder is set. */
public class ZhiboAdapter extends BaseAdapter {
    private final Context context;
    private final List<ZhiboBean> rooms;

    public ZhiboAdapter(Context context, List<ZhiboBean> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getCount() {
        // The list is read on each call rather than copied, so it must not be null and changes to
        // it show on the next refresh.
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; every field is set again below so that no value carries over
        // from the previous room.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_zhibo_alarm, parent, false);
        ZhiboBean room = rooms.get(position);
        ((TextView) row.findViewById(R.id.tv_name)).setText(room.getName());
        // A subscribed room (DingYueActivity) has no category, room number or reminder: its audience shows instead.
        ((TextView) row.findViewById(R.id.tv_content)).setText(room.getType() != null ? room.getType() + "  " + room.getRoomId()
                : context.getString(R.string.zhibo_audience, room.getCount()));
        TextView state = row.findViewById(R.id.tv_state);
        // tv_state shows only when remind is non-null; the value "1" shows reminder on and any
        // other value shows off.
        state.setVisibility(room.getRemind() != null ? View.VISIBLE : View.GONE);
        state.setText("1".equals(room.getRemind()) ? R.string.zhibo_remind_on : R.string.zhibo_remind_off);
        ImageView icon = row.findViewById(R.id.iv_icon);
        // The default icon shows until Glide finishes loading the room's icon.
        Glide.with(context).load(room.getIcon()).placeholder(R.mipmap.navigation_view_default_icon).into(icon);
        return row;
    }
}
