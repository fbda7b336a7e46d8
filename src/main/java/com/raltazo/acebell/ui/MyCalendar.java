package com.raltazo.acebell.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The day grid of one month (weeks start on Sunday, as the weekday labels above it). flag holds
 * one byte per day of the month (index 0 = day 1): nonzero marks a day that has recordings.
 * A tap on a day reports "yyyy-MM-dd-<flag of that day>" with the tapped cell, whose text view
 * has the id tv_calendar_day.
 */
public class MyCalendar extends LinearLayout {

    public interface OnDaySelectListener {
        void onDaySelected(View v, String date);
    }

    private OnDaySelectListener listener;
    private Calendar month;
    private byte[] flag;
    private String selectedDay;
    private boolean markSelected;

    public MyCalendar(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnDaySelectListener(OnDaySelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the month of selectedDay ("yyyy-MM-dd"); with markSelected that day is highlighted.
     */
    public void setData(byte[] flag, String selectedDay, boolean markSelected) {
        this.flag = flag;
        this.selectedDay = selectedDay;
        this.markSelected = markSelected;
        Calendar c = Calendar.getInstance();
        if (selectedDay != null && selectedDay.length() >= 10) {
            try {
                c.set(Integer.parseInt(selectedDay.substring(0, 4)), Integer.parseInt(selectedDay.substring(5, 7)) - 1, 1);
            } catch (NumberFormatException e) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        month = c;
        build();
    }

    /** Shows another month with its flags. */
    public void updateMonth(Calendar calendar, byte[] flag) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        this.month = c;
        this.flag = flag;
        build();
    }

    private void build() {
        removeAllViews();
        if (month == null) {
            return;
        }
        int year = month.get(Calendar.YEAR);
        int mon = month.get(Calendar.MONTH) + 1;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Sunday is 1, so the first row starts with (first weekday - 1) empty cells
        int lead = month.get(Calendar.DAY_OF_WEEK) - 1;
        int cells = lead + days;
        int rows = (cells + 6) / 7;
        float density = getResources().getDisplayMetrics().density;
        int day = 1;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int col = 0; col < 7; col++) {
                FrameLayout cell = new FrameLayout(getContext());
                LayoutParams lp = new LayoutParams(0, (int) (44 * density), 1f);
                row.addView(cell, lp);
                int index = r * 7 + col;
                if (index < lead || day > days) {
                    continue;
                }
                final int thisDay = day++;
                TextView tv = new TextView(getContext());
                tv.setId(R.id.tv_calendar_day);
                tv.setGravity(Gravity.CENTER);
                tv.setText(String.valueOf(thisDay));
                int dayFlag = flag != null && thisDay - 1 < flag.length ? flag[thisDay - 1] : 0;
                final String date = String.format(Locale.US, "%04d-%02d-%02d", year, mon, thisDay);
                if (dayFlag != 0) {
                    tv.setTextColor(Color.parseColor("#2fc8f2"));
                } else {
                    tv.setTextColor(Color.GRAY);
                }
                if (markSelected && date.equals(selectedDay)) {
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundColor(Color.parseColor("#2fc8f2"));
                }
                cell.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                final String reported = date + "-" + (dayFlag != 0 ? "1" : "0");
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDaySelected(v, reported);
                        }
                    }
                });
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
