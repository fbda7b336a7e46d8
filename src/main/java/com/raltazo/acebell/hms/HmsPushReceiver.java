/*
 * Runs a one-shot background request for an HMS push token. When a token comes, it records it in
 * prefs and PushConfig and may start a mapping sync. Every failure path only logs under the tag
 * "aaaa" and returns, so the values stored earlier stay. The worker thread holds the given context
 * until it ends.
 */
package com.raltazo.acebell.hms;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import app.push.PushConfig;
import app.recode.HostFragment;
import app.sync.MappingSync;
import app.util.PrefsUtil;

/**
 * Huawei (HMS) push registration: asks the HMS push kit for a token and stores what it gives as the
 * other vendors' receivers do (prefs gcm_token / os, PushConfig, MappingSync).
 */
public class HmsPushReceiver {

    /** Lowest HMS Core version the app asks for (same value as the callers' own check). */
    private static final int MIN_HMS_VERSION = 60600300;
    private static final String APP_ID = "YOUR_HMS_APP_ID";

    /**
     * Asks HMS for a push token. Runs the check on a worker thread, as a token request must not block
     * the UI thread.
     */
    public static void requestToken(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any result other than SUCCESS, including an HMS Core older than MIN_HMS_VERSION,
                // ends the attempt before any token request.
                int code = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context, MIN_HMS_VERSION);
                if (code != HuaweiApiAvailability.SUCCESS) {
                    Log.i("aaaa", "hms not available, code=" + code + ", no token");
                    return;
                }
                String token;
                try {
                    // Asks with the "HCM" scope. An ApiException ends the attempt with only a log
                    // line.
                    token = HmsInstanceId.getInstance(context).getToken(APP_ID, "HCM");
                } catch (ApiException e) {
                    Log.i("aaaa", "hms token request failed: " + e.getMessage());
                    return;
                }
                // An empty string is treated the same as null: nothing is stored.
                if (token == null || token.length() == 0) {
                    Log.i("aaaa", "hms gave no token");
                    return;
                }
                // When prefs "os" already holds "1", the token is dropped. Any other value,
                // including "" when unset, is replaced with "6" below.
                if (PrefsUtil.getString(context, "os", "").equals("1")) {
                    return;
                }
                // gcm_token is the key the other receivers use too, so this token replaces
                // whichever one was saved there before.
                PrefsUtil.putString(context, "gcm_token", token);
                PrefsUtil.putString(context, "os", "6");
                // PushConfig keeps the token and channel in static fields for the rest of the
                // process.
                PushConfig.token = token;
                PushConfig.channel = "HMS";
                // Java precedence groups this as (mapping_ok not "ok" AND at least one host
                // device) OR issynspush "yes". So issynspush "yes" syncs even when mapping_ok is
                // "ok", while an unset mapping with no hosts and no issynspush does not sync.
                if (!PrefsUtil.getString(context, "mapping_ok", "").equals("ok") && HostFragment.hostDevices.size() > 0
                        || PrefsUtil.getString(context, "issynspush", "").equals("yes")) {
                    MappingSync.getInstance().startSync(context);
                }
            }
        }).start();
    }
}
