/*
 * Keeps its own 48-byte copy of the flags, so later changes to the caller's array show only after
 * setDayFlags. Each cell's time label is computed from its position. The cell's flag is stored as
 * the tag of tv_time, so the state of each cell can be read back from its view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.Locale;

import app.codec.AppUtils;

/**
 * The 48 half hours of one day of the record plan: cell i covers i*30 minutes to (i+1)*30.
 * A cell's tv_time holds its flag (1 recorded, 0 not) as tag and shows it by its left icon.
 */
public class TimeGridAdapter extends BaseAdapter {
    private final Context context;
    private final byte[] dayFlags = new byte[48];

    public TimeGridAdapter(Context context, byte[] dayFlags) {
        this.context = context;
        setFlags(dayFlags);
    }

    /** Shows another day's 48 flags. */
    public void setDayFlags(byte[] flags) {
        setFlags(flags);
        notifyDataSetChanged();
    }

    private void setFlags(byte[] flags) {
        // Clearing first means a shorter or null array leaves the remaining cells at 0, and bytes
        // past 48 are ignored; 10 bytes fill cells 0 to 9, and cells 10 to 47 stay 0.
        java.util.Arrays.fill(dayFlags, (byte) 0);
        if (flags != null) {
            System.arraycopy(flags, 0, dayFlags, 0, Math.min(flags.length, dayFlags.length));
        }
    }

    @Override
    public int getCount() {
        return dayFlags.length;
    }

    @Override
    public Object getItem(int position) {
        return dayFlags[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_recode_time, parent, false);
        TextView time = view.findViewById(R.id.tv_time);
        int from = position * 30;
        int to = from + 30;
        // Cell 47 spans minute 1410 to 1440, and to / 60 % 24 wraps hour 24 to 0, giving
        // "23:30-00:00".
        time.setText(String.format(Locale.US, "%02d:%02d-%02d:%02d", from / 60, from % 60, to / 60 % 24, to % 60));
        // Any nonzero byte counts as recorded.
        int flag = dayFlags[position] != 0 ? 1 : 0;
        time.setTag(flag);
        AppUtils.setLeftDrawable(context, time, flag == 1 ? R.mipmap.recode_setting_week_time_select : R.mipmap.recode_setting_week_time_no_select);
        return view;
    }
}
