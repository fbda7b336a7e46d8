package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Push state of the app: which vendor channel delivers alerts and its token, and the app side of
 * the DPS push server's per-device subscriptions (new-style devices).
 *
 * The DPS server and its native client (DPS_API_PPCS) are not part of this build: register(),
 * enableSubscribe(), checkSubscribe() and requestServerInfo() keep the app's bookkeeping and
 * answer with the failure codes the callers handle.
 */
public class PushConfig {

    /** Push app name and event channel the subscriptions are made under. */
    public static final String APP_NAME = "YOUR_PUSH_APP_NAME";
    public static final int EVENT_CHANNEL = 10001;

    // DPS client error codes (as listed by the DPS service).
    public static final int ERROR_DPS_NOT_INITIALIZED = -1;
    public static final int ERROR_DPS_FAILED_TO_CONNECT_SERVER = -7;
    /** checkSubscribe(): the server's list could not be synced, subscribe locally. */
    public static final int ERROR_SYNC_FAILED = -113;

    private static final String DPS_PREFS = "AiPN_Client_DPS";
    private static final String KEY_DPS_TOKEN = "dps_Token";
    private static final String KEY_SUBSCRIPTIONS = "dps_subscriptions";

    /** Vendor channel in use: "FCM", "DPS", "MI", "VIVO", "OPPO"... */
    public static String channel = "";
    /** Push token of the channel in use. */
    public static String token = "";
    /** Push app key; empty until init(). */
    public static String appKey = "";

    private static PushConfig instance;

    /** Devices subscribed on the push server, as the server lists them (one entry per DID). */
    public JSONArray subscriptions = new JSONArray();

    private final Map<String, String> serverInfos = new HashMap<>();
    private Context context;
    private boolean started;

    public static synchronized PushConfig getInstance() {
        if (instance == null) {
            instance = new PushConfig();
        }
        return instance;
    }

    private PushConfig() {
    }

    /** Loads the saved DPS token and subscription list. */
    public synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        appKey = "YOUR_PUSH_APP_KEY";
        SharedPreferences sp = context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_SUBSCRIPTIONS, "");
        if (saved.length() > 0) {
            try {
                subscriptions = new JSONArray(saved);
            } catch (JSONException e) {
                subscriptions = new JSONArray();
            }
        }
        if ("DPS".equals(channel) && token.length() == 0) {
            token = sp.getString(KEY_DPS_TOKEN, "");
        }
    }

    /** Starts the push client. The DPS native client is absent here, so nothing is received. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Log.i("aaaa", "PushConfig start: DPS client not available in this build, channel:" + channel);
    }

    /**
     * Asks the DPS server for a token (DPS channel). A token saved earlier is reused; a new one
     * cannot be had without the server, and ERROR_DPS_NOT_INITIALIZED is returned.
     */
    public synchronized int register() {
        if (context != null) {
            String saved = context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE).getString(KEY_DPS_TOKEN, "");
            if (saved.length() > 0) {
                token = saved;
                return 0;
            }
        }
        Log.i("aaaa", "DPS register failed: " + ERROR_DPS_NOT_INITIALIZED);
        return ERROR_DPS_NOT_INITIALIZED;
    }

    /**
     * Syncs subscriptions with the push server: 1 when the list was read into subscriptions,
     * ERROR_SYNC_FAILED when the server could not be reached.
     */
    public synchronized int checkSubscribe() {
        if (token == null || token.length() == 0) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        return ERROR_SYNC_FAILED;
    }

    /**
     * Turns a device's alerts on or off on the push server: 1 on success. On success the local
     * subscription list follows; without the server the call fails.
     */
    public synchronized int enableSubscribe(boolean enable, String did, String appName, int eventChannel) {
        if (did == null || token == null || token.length() == 0) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        Log.i("aaaa", "enableSubscribe " + enable + " did:" + did + " app:" + appName + " ch:" + eventChannel
                + " server:" + serverInfos.get(did) + " -> " + ERROR_DPS_FAILED_TO_CONNECT_SERVER);
        return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
    }

    /**
     * Asks the push server which server handles a device; the answer would be saved as the
     * "<did>serverinfo" / "<did>serverinfotime" prefs. Without the server nothing is saved.
     */
    public synchronized int requestServerInfo(String did) {
        Log.i("aaaa", "requestServerInfo did:" + did + " -> " + ERROR_DPS_FAILED_TO_CONNECT_SERVER);
        return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
    }

    /** Uses server info saved earlier for a device. */
    public synchronized void setServerInfo(String did, String info) {
        serverInfos.put(did, info);
    }
}
