/*
 * Shows a date picker, with an optional time picker, limited to the minimum and maximum times
 * parsed at construction. The constructor posts the first step to the main looper, so the mode
 * setters and the start time set right after it are read when the dialog is built. In range mode,
 * OK on the first step opens a second step with the start text, and the listener gets both texts
 * in time order. Cancel and back both call onCanceled.
 */
package com.raltazo.acebell.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.raltazo.acebell.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date (and time) picker between minTime and maxTime ("yyyy-MM-dd HH:mm"). In range mode the
 * user picks a start and then an end, reported by onDateRange as two "yyyy-MM-dd HH:mm" texts;
 * otherwise one day is picked and reported by onDateSelected(year, month, day). The dialog opens
 * by itself once the caller's current step is over, so the setters called right after the
 * constructor apply to it.
 */
public class DurationPickerDialog {

    /**
     * onDateRange is called only in range mode, and onDateSelected only otherwise.
     */
    public interface DateRangeListener {
        void onDateRange(String startDate, String endDate);

        /** year, month 1-12, day 1-31 */
        void onDateSelected(int year, int month, int day);
    }

    /**
     * Called once for each dismissal by Cancel or back, in either step.
     */
    public interface DurationListener {
        void onCanceled();
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Activity activity;
    private final DateRangeListener rangeListener;
    private final DurationListener durationListener;
    private final String title;
    /**
     * The same pattern parses the limits and formats the results, so reported texts can be passed
     * back in as limits or as the start time.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.getDefault());
    private long minTime;
    private long maxTime;
    private boolean rangeMode;
    private boolean showTime;
    /**
     * Starts at the current time unless setSelectedTime changes it; the first step reads and may
     * clamp this same object.
     */
    private final Calendar selected = Calendar.getInstance();

    public DurationPickerDialog(Activity activity, DateRangeListener rangeListener, DurationListener durationListener,
                                String title, String minTime, String maxTime) {
        this.activity = activity;
        this.rangeListener = rangeListener;
        this.durationListener = durationListener;
        this.title = title;
        this.minTime = parse(minTime, 0L);
        this.maxTime = parse(maxTime, System.currentTimeMillis());
        // Posting defers the dialog until the current main-thread message is done, and it is
        // skipped if the activity is finishing by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!DurationPickerDialog.this.activity.isFinishing()) {
                    showStep(true, null);
                }
            }
        });
    }

    /**
     * A null text throws NullPointerException inside parse and unreadable text throws
     * ParseException; both give the fallback. A null minimum becomes 0 and a null maximum becomes
     * the current time.
     */
    private long parse(String text, long fallback) {
        try {
            return format.parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            Log.i("aaaa", "DurationPickerDialog bad time:" + text);
            return fallback;
        }
    }

    public void setRangeMode(boolean rangeMode) {
        this.rangeMode = rangeMode;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /** The time the picker starts at, "yyyy-MM-dd HH:mm". */
    public void setSelectedTime(String time) {
        selected.setTimeInMillis(parse(time, System.currentTimeMillis()));
    }

    /**
     * One picking step: the start (or only) date first, then in range mode the end date.
     */
    private void showStep(final boolean first, final String startText) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        datePicker.setMinDate(minTime);
        datePicker.setMaxDate(maxTime);
        // The end step starts from the current time, not from the chosen start. A start after
        // maxTime is pulled back to maxTime so the picker opens inside its range.
        Calendar init = first ? selected : Calendar.getInstance();
        if (init.getTimeInMillis() > maxTime) {
            init.setTimeInMillis(maxTime);
        }
        // Calendar months are 0-based, as DatePicker expects, so no conversion is needed here.
        datePicker.init(init.get(Calendar.YEAR), init.get(Calendar.MONTH), init.get(Calendar.DAY_OF_MONTH), null);
        content.addView(datePicker);
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(init.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(init.get(Calendar.MINUTE));
        // The time picker is always built but hidden without showTime; its values are then
        // ignored.
        timePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        content.addView(timePicker);

        String stepTitle = title;
        if (rangeMode) {
            // In range mode the title becomes the caller's title, " - ", and the start or end
            // label.
            stepTitle = title + " - " + activity.getString(first ? R.string.duration_start_time : R.string.duration_end_time);
        }
        new AlertDialog.Builder(activity)
                .setTitle(stepTitle)
                .setView(content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (durationListener != null) {
                            durationListener.onCanceled();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (durationListener != null) {
                            durationListener.onCanceled();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar c = Calendar.getInstance();
                        // Without time, a start is taken at 00:00 and an end at 23:59, so a range
                        // of day A to day B covers both whole days.
                        int hour = showTime ? timePicker.getHour() : (first ? 0 : 23);
                        int minute = showTime ? timePicker.getMinute() : (first ? 0 : 59);
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, 0);
                        String text = format.format(new Date(c.getTimeInMillis()));
                        if (!rangeMode) {
                            if (rangeListener != null) {
                                // The picker's month is 0-based, so it is raised by one to match
                                // the 1-12 range promised by the interface.
                                rangeListener.onDateSelected(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                            }
                        } else if (first) {
                            // The start is only reported together with the end, so cancelling the
                            // second step reports no range at all.
                            showStep(false, text);
                        } else if (rangeListener != null) {
                            // an end before the start is given back in order
                            if (text.compareTo(startText) < 0) {
                                rangeListener.onDateRange(text, startText);
                            } else {
                                rangeListener.onDateRange(startText, text);
                            }
                        }
                    }
                })
                .show();
    }
}
