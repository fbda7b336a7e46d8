/*
 * Lists help menu rows, each built from a map carrying a text description and an icon resource id.
 * Rows are recycled through a ViewHolder held in the view tag, and the list is read directly on
 * every call.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.codec.ViewUtils;
import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public class HelpAdapter extends BaseAdapter {
    /**
     * Public, so callers can swap or edit the list in place, but they then need
     * notifyDataSetChanged for the list to redraw.
     */
    public Context         context;
    public List<Map<String, Object>> items;

    public HelpAdapter(Context context, List<Map<String, Object>> items) {
        super();
        this.items = items;
        this.context = context;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_list_help, null);
            holder.iconImageView = (ImageView) ViewUtils.findView(view, R.id.iv_icon);
            holder.itemNameTextView = (TextView) ViewUtils.findView(view,
                    R.id.item_name);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Each map needs a "desc" string and an "icon" Integer. A missing icon makes the unboxing
        // throw NullPointerException, and a non-Integer value throws ClassCastException.
        Map<String, Object> m = items.get(position);
        String name = (String) m.get("desc");
        int imgId = (Integer) m.get("icon");

        holder.iconImageView.setImageResource(imgId);
        holder.itemNameTextView.setText(name);
        return view;
    }
    class ViewHolder {
        ImageView iconImageView;
        TextView itemNameTextView;
    }
}
