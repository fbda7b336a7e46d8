/*
 * Lists week entries, each a map with display text under val and an icon flag under flg. The flag
 * is shown as a left drawable on the text, and the row at the public selectedPosition field is
 * highlighted. Callers change selectedPosition directly and the adapter does not redraw by itself,
 * so a notify call is needed for the highlight to move.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public class WeekRepeatAdapter extends BaseAdapter {
    private List<Map<String, String>> items;
    private Context context;
    /**
     * Starts at 0, so the first row is highlighted until a caller sets another position.
     */
    public int selectedPosition;


    public WeekRepeatAdapter(Context context, List<Map<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * setCompoundDrawables draws with the bounds already set on the drawable, so the bounds are
     * first set to its minimum width and height.
     */
    public void setDrawableLeft(TextView tv, int drawable) {
        Drawable d = context.getResources().getDrawable(drawable);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        tv.setCompoundDrawables(d, null, null, null);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.recode_setting_week_item, null);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_recode_set_item);
            holder.weekText = (TextView) convertView.findViewById(R.id.tv_week);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> item = items.get(position);
        // flg must parse as an integer or parseInt throws. Values 0, 1 and 2 pick the unselected,
        // partly selected and selected icons; any other value leaves the recycled row's icon
        // unchanged.
        int typeIcon = Integer.parseInt(item.get("flg"));
        if (typeIcon == 0) {
            setDrawableLeft(holder.weekText, R.mipmap.recode_setting_week_time_no_select1);
        } else if (typeIcon == 1) {
            setDrawableLeft(holder.weekText, R.mipmap.recode_setting_week_time_part_select1);
        } else if (typeIcon == 2) {
            setDrawableLeft(holder.weekText, R.mipmap.recode_setting_week_time_select1);
        }
        // A selected position 0 gets its own background and other selected rows a common one,
        // while every unselected row gets the unselected background.
        if (selectedPosition == position) {
            if (position == 0)
                holder.itemLayout.setBackgroundResource(R.mipmap.sensor_setting_chazuo_item_bg);
            else
                holder.itemLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_select_bg);
        } else holder.itemLayout.setBackgroundResource(R.mipmap.sensor_setting_cam_no_select_bg);
        holder.weekText.setText(item.get("val"));
        return convertView;
    }

    class ViewHolder {
        TextView weekText;
        RelativeLayout itemLayout;
    }
}
