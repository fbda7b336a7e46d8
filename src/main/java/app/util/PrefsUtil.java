/*
 * Wraps one private SharedPreferences file with typed get, put and remove calls that do nothing,
 * or return the default, when the Context is null. It also holds input checks for accounts and
 * passwords, network and storage probes, the status bar height and URL encoding of names. Writes
 * use apply(), so they show in memory at once and reach disk in the background. The two int
 * readers differ only in their default, 0 or 1, so a caller picks one by what an unwritten key
 * should mean.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * The app's settings store (one SharedPreferences file, shared with AppUtils' pref helpers) and the
 * small checks and text codecs the screens use.
 */
public class PrefsUtil {

    /** Name of the one preferences file every screen reads and writes. */
    public static final String PREFS_NAME = "acebell_config";

    /**
     * Optional leading plus, then 6 to 15 digits and nothing else: "+123456" passes, while "12345"
     * and "123-456" fail; the caller's text is trimmed before matching.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    // 6 to 16 characters: letters, digits and the usual printable symbols, no spaces.
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            return defValue;
        }
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(key, value).apply();
    }

    /** Stored int, 0 when the key was never written. */
    public static int getInt(Context context, String key) {
        if (context == null) {
            return 0;
        }
        return prefs(context).getInt(key, 0);
    }

    /**
     * Stored int, 1 when the key was never written: read for a device's "<did>_switch", whose
     * alerts are on (subscribed) until it is switched off.
     */
    public static int readInt(Context context, String key) {
        if (context == null) {
            return 1;
        }
        return prefs(context).getInt(key, 1);
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Removes a key whatever type it was stored with. */
    public static void remove(Context context, String key) {
        if (context == null) {
            return;
        }
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Same as remove, since SharedPreferences removes a key whatever type it holds.
     */
    public static void removeInt(Context context, String key) {
        remove(context, key);
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    /** An account name is a phone number or an e-mail address. */
    public static boolean isAccount(String text) {
        return isPhoneNumber(text) || isEmail(text);
    }

    public static boolean isValidPassword(String pwd) {
        // The password is not trimmed, unlike the account checks, so a leading or trailing space
        // fails: space lies outside the allowed range.
        return pwd != null && PASSWORD.matcher(pwd).matches();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static int getStatusBarHeight(Context context) {
        // The Context must not be null here. The system dimen is looked up by name, and a missing
        // resource gives id 0, so the method returns 0 pixels.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Names (nicknames, device names) travel to the backend URL-encoded in UTF-8, so any script
     * survives the form post; decode() is the reverse for names the backend sends back.
     */
    public static String escapeText(String text) {
        if (text == null) {
            return "";
        }
        try {
            // URLEncoder turns a space into "+" and other non-alphanumeric characters into %XX of
            // their UTF-8 bytes, so "a b" becomes "a+b". The catch exists only because the
            // signature declares the checked exception, and UTF-8 is always supported.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String decode(String text) {
        if (TextUtils.isEmpty(text)) {
            return text == null ? "" : text;
        }
        try {
            // "a+b" gives "a b" and "a%26b" gives "a&b". A "%" that is not followed by two hex
            // digits throws IllegalArgumentException, and the text then comes back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            Log.i("aaaa", "decode: not encoded text, kept as is");
            return text;
        }
    }
}
