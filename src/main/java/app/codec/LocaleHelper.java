/*
 * Reads the device-wide locale from the system resources and forces a chosen locale onto both the
 * JVM default and a context's resources.
 */
package app.codec;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/** The system's locale and switching the app's resources to a chosen one. */
public class LocaleHelper {

    /** The phone's language, not the one the app switched to. */
    public static Locale getSystemLocale() {
        LocaleList list = Resources.getSystem().getConfiguration().getLocales();
        // An empty list falls back to the JVM default, which applyLocale may already have changed.
        return list.isEmpty() ? Locale.getDefault() : list.get(0);
    }

    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context, Locale locale) {
        // Setting the JVM default too makes locale-dependent formatting elsewhere follow the
        // chosen language.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The current configuration is copied so that only the locale changes.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Affects only this context's Resources. Views already inflated keep their old text until
        // they are recreated.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
