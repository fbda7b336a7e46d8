// Stand-in for DebugLogger of the Meizu push SDK (com.meizu.cloud.pushinternal), which Maven Central does not
// serve: writes to the Android log.
package com.meizu.cloud.pushinternal;

import android.util.Log;

public class DebugLogger {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
