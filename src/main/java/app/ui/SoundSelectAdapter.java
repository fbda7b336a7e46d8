/*
 * Lists selectable sounds from maps of strings, showing each entry's display name and a check icon
 * when it is marked selected. setItems swaps the list and redraws, and rows are recycled through a
 * ViewHolder in the view tag.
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

public class SoundSelectAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> items;
    private LayoutInflater inflater;
    public SoundSelectAdapter(Context context, List<Map<String, String>> items) {

        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void setItems(List<Map<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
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

    private class ViewHolder {
        private TextView textView;
        private ImageView checkIcon;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            // Shares its layout with ServiceDetailAdapter. With a null parent the layout's root
            // params are not applied to the row.
            view = inflater.inflate( R.layout.select_sound_item, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.tv_sound);
            holder.checkIcon = (ImageView) view.findViewById(R.id.iv_sound);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        Map<String, String> item = items.get(position);
        // A null map skips the update, so a recycled row keeps the text and check state it last
        // showed.
        if(item!=null){
            holder.textView.setText(item.get("showName"));
            // Only the exact string "1" under "isChecked" shows the icon. Missing or other values
            // hide it with INVISIBLE, which keeps its space so names stay aligned.
            if("1".equals(item.get("isChecked"))){
                holder.checkIcon.setVisibility(View.VISIBLE);
            }else{
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

}
