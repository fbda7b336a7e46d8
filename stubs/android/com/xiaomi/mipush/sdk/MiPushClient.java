// Stand-in for MiPushClient of the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.mipush:sdk), which
// Maven Central does not serve. Only the member the app calls. There is no MiPush service here: the
// registration is logged and no register result (and so no token) ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {

    private static final String TAG = "MiPushClient";

    public static void registerPush(Context context, String appId, String appKey) {
        Log.i(TAG, "registerPush appId=" + appId + ": MiPush service not available, no registration");
    }
}
