// Stand-in for PushManager of the Meizu push SDK (com.meizu.cloud.pushsdk), which Maven Central does not serve.
// Only the member the app calls. There is no Meizu push service here: the switch is logged.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void switchPush(Context context, String appId, String appKey, String pushId, boolean on) {
        Log.i("MzPush", "switchPush " + on + " pushId=" + pushId + ": Meizu push service not available");
    }
}
