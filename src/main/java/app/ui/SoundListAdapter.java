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

/**
 * Ringtone rows of SoundPickerDialog: the "soundName" of each map, with a check mark where
 * "select" is "1".
 */
public class SoundListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> sounds;

    public SoundListAdapter(Context context, List<Map<String, Object>> sounds) {
        this.sounds = sounds;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Object getItem(int position) {
        return sounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.select_sound_item, parent, false);
        }
        TextView nameView = (TextView) view.findViewById(R.id.tv_sound);
        ImageView checkIcon = (ImageView) view.findViewById(R.id.iv_sound);
        Map<String, Object> sound = sounds.get(position);
        Object name = sound.get("soundName");
        nameView.setText(name == null ? "" : name.toString());
        checkIcon.setVisibility("1".equals(String.valueOf(sound.get("select"))) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
