// Stand-in for HeytapPushManager of the HeyTap (OPPO) push SDK (com.heytap.msp.push, com.heytap.msp:push),
// which Maven Central does not serve. Only the members the app calls. There is no HeyTap push service
// here: register answers the callback, on the main thread after it returns, with the error code
// CODE_NOT_AVAILABLE and no register id; resumePush does nothing.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    /** Code of every register result: the HeyTap push service is not available. */
    public static final int CODE_NOT_AVAILABLE = -1;

    private static final String TAG = "HeytapPushManager";

    private static boolean initialized = false;

    public static void init(Context context, boolean debug) {
        initialized = true;
        Log.i(TAG, "init debug=" + debug);
    }

    /**
     * appKey and appSecret are ignored here; the SDK sends them to the push service to identify
     * the app.
     */
    public static void register(Context context, String appKey, String appSecret, final ICallBackResultService callback) {
        Log.i(TAG, "register (init called: " + initialized + "): HeyTap push service not available");
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(CODE_NOT_AVAILABLE, null);
            }
        });
    }

    public static void resumePush() {
        Log.i(TAG, "resumePush: HeyTap push service not available");
    }
}
