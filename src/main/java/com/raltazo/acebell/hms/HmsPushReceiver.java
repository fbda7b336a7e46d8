package com.raltazo.acebell.hms;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.api.HuaweiApiAvailability;

/**
 * Huawei (HMS) push registration. The app's HMS SDK here is only the availability check
 * (HuaweiApiAvailability); it has no push kit that could hand out a token, so requestToken ends with a
 * log line and no token is stored. The other vendors' receivers show where a token would go
 * (prefs gcm_token / os, PushConfig, MappingSync).
 */
public class HmsPushReceiver {

    /** Lowest HMS Core version the app asks for (same value as the callers' own check). */
    private static final int MIN_HMS_VERSION = 60600300;

    /**
     * Asks HMS for a push token. Runs the check on a worker thread, as a token request must not block
     * the UI thread.
     */
    public static void requestToken(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context, MIN_HMS_VERSION);
                if (code != HuaweiApiAvailability.SUCCESS) {
                    Log.i("aaaa", "hms not available, code=" + code + ", no token");
                    return;
                }
                // 没有HMS推送服务，拿不到token
                Log.i("aaaa", "hms push kit not in this build, no token");
            }
        }).start();
    }
}
