/*
 * Lists time zones, each a string map holding a "timezoom" display text and a "select" flag, and
 * shows a check icon beside the selected one. Rows reuse a holder stored in the view's tag. The
 * selection mark is read fresh from each map on every bind, so updating the maps and redrawing
 * moves the check.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public class TimezoneAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> items;
    private LayoutInflater inflater;

    public TimezoneAdapter(Context context, List<Map<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimezoneHolder timezoneHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_timezoom_item, null);
            timezoneHolder = new TimezoneHolder();
            timezoneHolder.text = (TextView) convertView.findViewById(R.id.tv_timezoom);
            timezoneHolder.icon = (ImageView) convertView.findViewById(R.id.iv_timezone);
            convertView.setTag(timezoneHolder);
        } else {
            timezoneHolder = (TimezoneHolder) convertView.getTag();
        }
        // Both keys must be present in each map, since toString is called on their values
        // directly.
        Map<String, String> timezoneBean = this.items.get(position);
        if (timezoneBean != null) {
            timezoneHolder.text.setText(timezoneBean.get("timezoom").toString());
            String select = timezoneBean.get("select").toString();
            // Only the exact string "1" marks a zone as selected; values such as "true" or " 1" do
            // not.
            if (select != null && "1".equals(select)) {
                timezoneHolder.icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the text stays in the same
                // place in every row.
                timezoneHolder.icon.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;

    }

    private class TimezoneHolder {
        private TextView text;
        private ImageView icon;
    }


}
