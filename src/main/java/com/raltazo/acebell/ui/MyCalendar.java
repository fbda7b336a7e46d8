/*
 * Rebuilds its whole content each time the data changes. setData or updateMonth set the first day
 * of the month to show and the day flags, then build replaces the child with a new 7-column grid
 * of cell strings. Each string "yyyy-MM,day,flag" is both what CalendarAdapter draws and what the
 * click handler splits to report the tapped date, so any change to that format must be made in
 * both places.
 */
package com.raltazo.acebell.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ui.CalendarAdapter;

/**
 * The day grid of one month (weeks start on Sunday, as the weekday labels above it), drawn by
 * CalendarAdapter. flag holds one byte per day of the month (index 0 = day 1): nonzero marks a day
 * that has recordings. A tap on a day reports "yyyy-MM-dd-<flag of that day>" with the tapped cell,
 * whose text view has the id tv_calendar_day.
 */
public class MyCalendar extends LinearLayout {

    public interface OnDaySelectListener {
        void onDaySelected(View v, String date);
    }

    private OnDaySelectListener listener;
    private Calendar month;
    /**
     * May be null or shorter than the month; any day without a byte counts as 0.
     */
    private byte[] flag;
    /**
     * Given to CalendarAdapter only when markSelected is true; otherwise no day is highlighted.
     */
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
        // The year comes from characters 0-3 and the month from 5-6, minus one because Calendar
        // months start at 0. A null or short string keeps the current month, moved to day 1.
        if (selectedDay != null && selectedDay.length() >= 10) {
            try {
                // The time of day is kept; build reads only the year, the month, the month length
                // and the weekday of day 1.
                c.set(Integer.parseInt(selectedDay.substring(0, 4)), Integer.parseInt(selectedDay.substring(5, 7)) - 1, 1);
            } catch (NumberFormatException e) {
                // parseInt throws before set runs, so bad digits also leave the current month,
                // moved to day 1.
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
        // The caller's Calendar is cloned, so moving to day 1 does not change it.
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        this.month = c;
        this.flag = flag;
        build();
    }

    /** One CalendarAdapter cell per day ("yyyy-MM,<day>,<flag>"), empty cells (" , ,0") before day 1. */
    private void build() {
        // Every call discards the old grid and its click listener before building new ones.
        removeAllViews();
        if (month == null) {
            return;
        }
        // Locale.US keeps ASCII digits on any device locale, so the click handler's parseInt can
        // read them back.
        final String yearMonth = String.format(Locale.US, "%04d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Sunday is 1, so the first row starts with (first weekday - 1) empty cells
        int lead = month.get(Calendar.DAY_OF_WEEK) - 1;
        final List<String> cells = new ArrayList<>();
        for (int i = 0; i < lead; i++) {
            // Spaces fill each field, so split still gives three parts and the click handler can
            // tell these cells apart by " ".
            cells.add(" , ,0");
        }
        for (int d = 1; d <= days; d++) {
            // Day d uses flag[d - 1]. A null or short array gives 0, and any nonzero byte,
            // including a negative one, becomes "1".
            int dayFlag = flag != null && d - 1 < flag.length ? flag[d - 1] : 0;
            cells.add(yearMonth + "," + d + "," + (dayFlag != 0 ? "1" : "0"));
        }
        NoScrollGridView grid = new NoScrollGridView(getContext());
        grid.setNumColumns(7);
        grid.setAdapter(new CalendarAdapter(getContext(), cells, markSelected ? selectedDay : null, true));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions match cells because the adapter got this same list. A cell
                // "yyyy-MM,7,1" is reported as "yyyy-MM-07-1": the day is padded to two digits,
                // and the last part is the 0/1 flag, not the raw byte.
                String[] cell = cells.get(position).split(",");
                if (listener != null && !cell[0].equals(" ")) {
                    listener.onDaySelected(v, String.format(Locale.US, "%s-%02d-%s", cell[0], Integer.parseInt(cell[1]), cell[2]));
                }
            }
        });
        // WRAP_CONTENT height works here because NoScrollGridView measures every row.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
