/*
 * startSync picks the devices that still need mapping, marks the sync as running and sends one
 * HTTP request per device. Each reply comes back through the main-thread handler. onMappingReply
 * counts the replies down, and any reply without status "0", mid and did, or not JSON at all,
 * marks the whole run failed. When the last reply is in, finish records the outcome in syncState
 * and the prefs. The singleton holds the context, the pending count and the failure flag that
 * these steps share, so only one run may be in progress at a time.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raltazo.acebell.bean.HostDevBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.db.ConfigStore;
import app.net.HttpTask;
import app.recode.HostFragment;
import app.util.PrefsUtil;

/**
 * Binds the phone's push token to every old-style device of the account on the push-mapping
 * service (POST /icp/mapping.html per device). Each reply's mid is kept as the "<did>_m" pref and
 * in ConfigStore; when every device is mapped the "mapping_ok" pref becomes "ok".
 */
public class MappingSync {

    /** 0 not synced, 1 syncing, 2 synced. */
    public static int syncState = 0;

    private static final String MAPPING_URL = "http://push.notifycloud.example/icp/mapping.html";
    private static MappingSync instance;

    private Context context;
    private int pending;
    private boolean failed;

    /**
     * Each reply that HttpTask posts is handled here on the main thread; a null obj is passed on
     * as null and counts as a failure.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMappingReply(msg.obj == null ? null : msg.obj.toString());
        }
    };

    public static synchronized MappingSync getInstance() {
        if (instance == null) {
            instance = new MappingSync();
        }
        return instance;
    }

    private MappingSync() {
    }

    public synchronized void startSync(Context ctx) {
        // A second start while requests are out would reset pending and lose count of the earlier
        // replies.
        if (syncState == 1) {
            Log.i("aaaa", "mapping sync already running");
            return;
        }
        // The application context is kept, where there is one, because the singleton outlives the
        // caller.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        String token = PrefsUtil.getString(context, "gcm_token", "");
        // Without a token nothing can be bound, so syncState stays as it was and no prefs are
        // written.
        if (token.length() == 0) {
            Log.i("aaaa", "mapping sync: no push token yet");
            return;
        }
        String os = PrefsUtil.getString(context, "os", "");
        if (os.length() == 0) {
            // When no os pref is stored, a token containing "@" sends os "3" and any other token
            // sends "1".
            os = token.contains("@") ? "3" : "1";
        }
        List<HostDevBean> devices = new ArrayList<>();
        for (HostDevBean dev : HostFragment.hostDevices) {
            // A device is skipped when its "<did>_isnewpush" pref holds that same key; for
            // example, did "A1" with the pref value "A1_isnewpush" is skipped.
            if (!AppUtils.getStringPref(context, dev.did + "_isnewpush").equals(dev.did + "_isnewpush")) {
                devices.add(dev);
            }
        }
        if (devices.isEmpty()) {
            // Having nothing to map counts as success, so mapping_ok becomes "ok" right away.
            finish(true);
            return;
        }
        syncState = 1;
        // pending is set to one per request before any request goes out, so a fast reply cannot
        // finish the run early.
        pending = devices.size();
        failed = false;
        for (HostDevBean dev : devices) {
            Map<String, String> params = new HashMap<>();
            params.put("pkgname", context.getPackageName());
            params.put("token", token);
            params.put("imei", AppUtils.getDeviceImei(context));
            params.put("os", os);
            params.put("did", dev.did);
            params.put("lang", LanguageUtil.getLanguage(context));
            params.put("devtype", dev.dev_type == null ? "" : dev.dev_type);
            Map<String, String> url = new HashMap<>();
            url.put("url", MAPPING_URL);
            new HttpTask(handler, 1).execute(url, params);
        }
    }

    private synchronized void onMappingReply(String body) {
        boolean ok = false;
        if (body != null) {
            try {
                JSONObject json = new JSONObject(body);
                if ("0".equals(json.optString("status")) && json.has("mid") && json.has("did")) {
                    String mid = json.getString("mid");
                    String did = json.getString("did");
                    PrefsUtil.putString(context, did + "_m", mid);
                    ConfigStore.getInstance(context).insertAddMid(mid, did);
                    Log.i("aaaa", "mapping did:" + did + " mid:" + mid);
                    ok = true;
                }
            } catch (JSONException e) {
                Log.i("aaaa", "mapping reply not json: " + body);
            }
        }
        if (!ok) {
            failed = true;
        }
        // Example: three devices replying ok, fail, ok take pending from 3 to 2 to 1 to 0 and end
        // in finish(false), since a single failure fails the whole run.
        if (--pending <= 0) {
            finish(!failed);
        }
    }

    private void finish(boolean ok) {
        // A failed run returns to 0 so a later startSync can retry; issynspush is cleared only
        // after success.
        syncState = ok ? 2 : 0;
        PrefsUtil.putString(context, "mapping_ok", ok ? "ok" : "");
        if (ok) {
            PrefsUtil.putString(context, "issynspush", "");
        }
        Log.i("aaaa", "mapping sync done, ok:" + ok);
    }
}
