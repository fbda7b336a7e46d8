/*
 * Binds a list of string maps to rows of two text views and colors the row whose index equals
 * selectedPosition red, the rest black. Views are recycled through a ViewHolder stored as the
 * view's tag, so getView inflates only when the list hands it no reusable row.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.codec.ViewUtils;
import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {
    public Context context;
    public List<Map<String, String>> mListItem = null;
    // Shared by all instances of this adapter
    public static int selectedPosition = -1;

    public DeviceListAdapter(Context context, List<Map<String, String>> mListItem) {
        this.mListItem = mListItem;
        this.context = context;
    }

    /**
     * Writes the static field, so the change shows in every live instance after its next redraw;
     * ChooseCameraDialog follows a tap with notifyDataSetChanged to repaint.
     */
    public void setSelectedPosition(int pos) {
        DeviceListAdapter.selectedPosition = pos;
    }

    @Override
    public int getCount() {
        return mListItem.size();
    }

    @Override
    public Object getItem(int position) {
        return mListItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder vh;
        if (convertView != null) {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        } else {
            vh = new ViewHolder();
            view = View.inflate(context, R.layout.item_multi_view, null);

            // The holder fields and the map keys cross twice: the "name" value ends up in the
            // item_name view and the "did" value in the item_did view.
            vh.name_tv = (TextView) ViewUtils.findView(view, R.id.item_did);
            vh.did_tv = (TextView) ViewUtils.findView(view, R.id.item_name);

            view.setTag(vh);
        }
        // 文字
        Map<String, String> map = mListItem.get(position);
        String did_str = map.get("name");
        String name_str = map.get("did");

        vh.did_tv.setText(did_str);
        vh.name_tv.setText(name_str);

        // Both texts are recolored on every bind, because a recycled view may still carry the
        // highlight of an earlier row.
        if (position == selectedPosition) {
            vh.did_tv.setTextColor(context.getResources().getColor(R.color.color_red_theme_us));
            vh.name_tv.setTextColor(context.getResources().getColor(R.color.color_red_theme_us));
        } else {
            vh.did_tv.setTextColor(context.getResources().getColor(R.color.color_below_theme_black));
            vh.name_tv.setTextColor(context.getResources().getColor(R.color.color_below_theme_black));
        }
        return view;
    }

    class ViewHolder {
        TextView name_tv;
        TextView did_tv;

    }
}
