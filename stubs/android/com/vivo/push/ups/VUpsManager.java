// Stand-in for VUpsManager of the vivo push SDK (com.vivo.push.ups, com.vivo.push:sdk), which Maven Central
// does not serve. Only the members the app calls. There is no vivo push service here: each request is
// answered, on the main thread after it returns, with the result code RESULT_NOT_AVAILABLE and no token.
package com.vivo.push.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VUpsManager {

    /** Result code of every request: the vivo push service is not available. */
    public static final int RESULT_NOT_AVAILABLE = -1;

    private static final String TAG = "VUpsManager";
    private static final VUpsManager INSTANCE = new VUpsManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static VUpsManager getInstance() {
        return INSTANCE;
    }

    public void turnOnPush(Context context, final UPSTurnCallback callback) {
        Log.i(TAG, "turnOnPush: vivo push service not available");
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(new CodeResult(RESULT_NOT_AVAILABLE));
            }
        });
    }

    /**
     * appKey and appSecret are ignored here and appId is only logged, unlike the vivo SDK, which
     * registers the app with them and answers with a real token.
     */
    public void registerToken(Context context, String appId, String appKey, String appSecret, final UPSRegisterCallback callback) {
        Log.i(TAG, "registerToken appId=" + appId + ": vivo push service not available");
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(new TokenResult(RESULT_NOT_AVAILABLE, null));
            }
        });
    }
}
