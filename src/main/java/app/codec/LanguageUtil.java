package app.codec;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's language code (sent to devices and the backend) and the date helpers of the record
 * screens. Dates travel as "yyyy-MM-dd" strings, months as "yyyy-MM".
 */
public class LanguageUtil {

    private static final String DAY = "yyyy-MM-dd";
    private static String today;

    /** "ch" for Chinese, otherwise the ISO language code ("en", "ru", "pt", "es"...). */
    public static String getLanguage(Context context) {
        String lang = AppUtils.getStringPref(context, "SP_LANGUAGE");
        if (lang.length() == 0) {
            lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        }
        return lang.startsWith("zh") ? "ch" : lang;
    }

    /** Today's date; kept until clearCache() so one search works on one day across midnight. */
    public static synchronized String getToday() {
        if (today == null) {
            today = new SimpleDateFormat(DAY, Locale.US).format(new Date());
        }
        return today;
    }

    public static synchronized void clearCache() {
        today = null;
    }

    public static String getCurrentMonth() {
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
    }

    /** Seconds since local midnight. */
    public static int getSecondsOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** The date of a "yyyy-MM-dd" string, null if it is not one. */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DAY, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar toCalendar(String date) {
        Calendar c = Calendar.getInstance();
        Date d = parseDate(date);
        if (d != null) {
            c.setTime(d);
        }
        return c;
    }

    public static int getYear(String date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /** Month 1..12. */
    public static int getMonth(String date) {
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(String date) {
        return toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static int getDaysInMonth(String date) {
        return toCalendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** "HH:mm:ss" of a time in milliseconds; utc formats in UTC instead of the local zone. */
    public static String formatDuration(long millis, boolean utc) {
        return format("HH:mm:ss", millis, utc);
    }

    /** "yyyy-MM-dd HH:mm:ss" of a time in milliseconds. */
    public static String formatTime(long millis, boolean utc) {
        return format("yyyy-MM-dd HH:mm:ss", millis, utc);
    }

    /** The day n days after the "yyyy-MM-dd" date (n may be negative), as "yyyy-MM-dd". */
    public static String addDays(String date, int n) {
        Calendar c = toCalendar(date);
        c.add(Calendar.DATE, n);
        return formatDate(c.getTime());
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** "yyyy-MM-dd" of a time in milliseconds. */
    public static String formatDate(long millis, boolean utc) {
        return format("yyyy-MM-dd", millis, utc);
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS" of a time in milliseconds. */
    public static String formatFullTime(long millis, boolean utc) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", millis, utc);
    }

    private static String format(String pattern, long millis, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f.format(new Date(millis));
    }

    /** The date and time of a "yyyy-MM-dd H:m:s" string in the local zone, null if it is not one. */
    public static Date parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.US).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Today's date, "yyyy-MM-dd", as it is now (getToday keeps the day a search started on). */
    public static String currentDate() {
        return formatDate(new Date());
    }

    /** "yyyy-MM-dd" of a date in the local zone. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DAY, Locale.US).format(date);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Pixels in dp of this screen, rounded. */
    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
