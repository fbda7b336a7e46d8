/*
 * Records once per process the Application and the elapsed-realtime clock reading at that moment.
 */
package app.startup;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

/**
 * First thing the Application runs (from attachBaseContext, before it has a base context, so
 * nothing here touches resources or prefs): remembers the Application and when the process started.
 */
public class StartupHelper {

    private static Application application;
    private static long startUptime;

    public static void init(Application app) {
        // Only the first call counts, so a repeated init keeps the first Application and the first
        // start time.
        if (application != null) {
            return;
        }
        application = app;
        startUptime = SystemClock.elapsedRealtime();
        Log.i("aaaa", "app process start at uptime " + startUptime);
    }
}
