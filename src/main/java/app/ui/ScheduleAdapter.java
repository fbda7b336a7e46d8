/*
 * Lists timer schedules as rows, each showing a time, its repeat days or one-off date, an on/off
 * action pair and an enable switch. describeRepeat turns each record's repeat bytes into day
 * names. A non-blank result marks a weekly schedule whose count is seconds since midnight, while a
 * blank one marks a one-off whose count is a Unix time in seconds. Every bind first restores the
 * row's look from the record, then attaches new handlers that capture that record. All user
 * actions go to the listener set through setListener, which must be set before any row is tapped.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.callback.ScheduleListener;
import app.codec.BitUtil;
import app.codec.LanguageUtil;
import app.util.ProtocolMessages;

public class ScheduleAdapter extends BaseAdapter {
    private Context context;
    private String[] weekNames;
    private List<ProtocolMessages.ScheduleRecord> items;
    private ScheduleListener listener;

    public ScheduleAdapter(Context context, List<ProtocolMessages.ScheduleRecord> items) {
        this.items = items;
        this.context = context;
        // Order matters: entry i of the repeat bit list is labelled with weekNames[i].
        this.weekNames = new String[]{
                this.context.getString(R.string.mon), this.context.getString(R.string.tru),
                this.context.getString(R.string.wen), this.context.getString(R.string.thr),
                this.context.getString(R.string.fir), this.context.getString(R.string.sat),
                this.context.getString(R.string.sun)
        };
    }

    /**
     * Builds the label by walking the comma-separated list from BitUtil.toBits. Each set entry
     * appends its day name and a space, and any unset entry clears the all-days flag. For entries
     * 1,0,1,0,0,0,0 the result is the first and third names, each followed by a space. When every
     * entry is set, the every-day string is returned instead. When none is set, the result is
     * empty, and getView treats that as a one-off schedule.
     */
    public String describeRepeat(byte[] repeatDays) {
        StringBuffer stringBuffer = new StringBuffer();
        String[] weekDays = BitUtil.toBits(repeatDays).split(",");
        boolean weekFalg = true;
        for (int i = 0; i < weekDays.length; i++) {
            // A set day arrives either as "1" or as the character code 49
            if (weekDays[i].equals("1") || weekDays[i].equals("49")) {
                stringBuffer.append(weekNames[i] + " ");
            } else {
                weekFalg = false;
            }
        }
        // Reached only when no entry was unset, so a list with every day set never shows the
        // individual names.
        if (weekFalg) {
            return context.getString(R.string.every_day);
        }
        return stringBuffer.toString();
    }

    public void setListener(ScheduleListener listener) {
        this.listener = listener;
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
        final ScheduleHolder holder;
        if (convertView == null) {
            holder = new ScheduleHolder();
            convertView = View.inflate(context, R.layout.item_chazuo_setting, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.weekView = (TextView) convertView.findViewById(R.id.tv_week);
            holder.switchView = (SwitchButton) convertView.findViewById(R.id.st_vilibale);
            holder.onButton = (TextView) convertView.findViewById(R.id.itbn_status_on);
            holder.offButton = (TextView) convertView.findViewById(R.id.itbn_status_off);
            convertView.setTag(holder);
        } else {
            holder = (ScheduleHolder) convertView.getTag();
        }
        final ProtocolMessages.ScheduleRecord scheduleRecord = items.get(position);
        // endValue 0 highlights the off button and 1 highlights the on button; the highlighted one
        // gets white text and the other grey.
        if (scheduleRecord.endValue == 0) {
            holder.onButton.setBackgroundResource(R.mipmap.chatou_left_off);
            holder.offButton.setBackgroundResource(R.mipmap.chatou_right_on);
            holder.onButton.setTextColor(context.getResources().getColor(R.color.color_gray_6a));
            holder.offButton.setTextColor(context.getResources().getColor(R.color.white));
        } else if (scheduleRecord.endValue == 1) {
            holder.onButton.setBackgroundResource(R.mipmap.chatou_left_on);
            holder.offButton.setBackgroundResource(R.mipmap.chatou_right_off);
            holder.onButton.setTextColor(context.getResources().getColor(R.color.white));
            holder.offButton.setTextColor(context.getResources().getColor(R.color.color_gray_6a));
        }
        // The listener is dropped before setChecked so that restoring the state from data does not
        // fire a listener a reused row kept from its previous record.
        holder.switchView.setOnCheckedChangeListener(null);
        // enabled is compared with the characters '0' and '1', not with the numbers.
        if (scheduleRecord.enabled == '0') {
            holder.switchView.setChecked(false);
        } else if (scheduleRecord.enabled == '1') {
            holder.switchView.setChecked(true);
        }

        String weekString = describeRepeat(scheduleRecord.weekDays);

        // Repeating schedules hold seconds of the day, one-off schedules a timestamp in seconds
        if (!"".equals(weekString.trim())) {
            // Weekly case: 30600 seconds gives hour 30600 / 3600 = 8 and minute 1800 / 60 = 30,
            // shown as 08:30. Single digits get a leading zero.
            int hour = scheduleRecord.count / 3600;
            int min = scheduleRecord.count % 3600 / 60;
            holder.timeView.setText(new StringBuilder().append(hour < 10 ? "0" + hour : String.valueOf(hour)).append(":").append(min < 10 ? "0" + min : String.valueOf(min)).toString());
            holder.weekView.setText(weekString);
        } else {
            Calendar calendar = Calendar.getInstance();
            // Multiplying by 1000L makes the product a long, so timestamps past about 2,147,483
            // seconds do not overflow int. Calendar then yields the hour and minute in the
            // device's default time zone.
            calendar.setTimeInMillis(scheduleRecord.count * 1000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            holder.timeView.setText(new StringBuilder().append(hour < 10 ? "0" + hour : String.valueOf(hour)).append(":").append(min < 10 ? "0" + min : String.valueOf(min)).toString());
            // The date line comes from LanguageUtil.formatDate for the same instant.
            holder.weekView.setText(LanguageUtil.formatDate(new Date(scheduleRecord.count * 1000L)));
        }
        holder.onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap updates the button styling at once, before the listener hears of it, so
                // the row shows the new action even if the record is not refreshed.
                holder.onButton.setBackgroundResource(R.mipmap.chatou_left_on);
                holder.offButton.setBackgroundResource(R.mipmap.chatou_right_off);
                holder.onButton.setTextColor(context.getResources().getColor(R.color.white));
                holder.offButton.setTextColor(context.getResources().getColor(R.color.color_gray_6a));
                listener.onStatusClick(scheduleRecord, true);
            }
        });
        holder.offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.onButton.setBackgroundResource(R.mipmap.chatou_left_off);
                holder.offButton.setBackgroundResource(R.mipmap.chatou_right_on);
                holder.onButton.setTextColor(context.getResources().getColor(R.color.color_gray_6a));
                holder.offButton.setTextColor(context.getResources().getColor(R.color.white));
                listener.onStatusClick(scheduleRecord, false);
            }
        });
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reports the switch's new state together with the record captured at this bind.
                listener.onEnableChanged(scheduleRecord, isChecked);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(scheduleRecord);
                // Returning true consumes the long press, so the row's click handler does not also
                // run.
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(scheduleRecord);
            }
        });
        return convertView;
    }


    class ScheduleHolder {
        TextView timeView;
        TextView weekView;
        SwitchButton switchView;
        TextView onButton;
        TextView offButton;
    }
}
