/*
 * A process-wide singleton that holds push state: static fields for the active channel and tokens,
 * and an instance with the DPS subscription list and per-device server info. init must run first,
 * because start, register and the prefs writes need its context. register then gets or reuses the
 * DPS token, saves it, starts DPS_Service and triggers a subscription sync. checkSubscribe,
 * enableSubscribe and requestServerInfo POST to the DPS push server through request(). They run
 * synchronously while holding the instance lock, so they block each other and belong off the main
 * thread.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import android.content.Intent;

import com.torbemex.ppcs_api.DPS_API;
import com.torbemex.ppcs_api.DPS_Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.codec.AppUtils;
import app.net.HttpUtil;
import app.recode.HostFragment;
import app.util.PrefsUtil;

/**
 * Push state of the app: which vendor channel delivers alerts and its token, and the app side of
 * the DPS push server's per-device subscriptions (new-style devices).
 *
 * The DPS token comes from the DPS client library (DPS_API) and DPS_Service receives the notices;
 * subscriptions and server info are asked of the DPS push server over HTTP. Its address is
 * DPS_SERVER; the "acebell.server" setting points it at this machine.
 */
public class PushConfig {

    /** Push app name and event channel the subscriptions are made under. */
    public static final String APP_NAME = "YOUR_PUSH_APP_NAME";
    /**
     * Callers pass this as eventChannel, which goes out as the "ch" field.
     */
    public static final int EVENT_CHANNEL = 10001;

    /** The DPS push server, for the DPS client and the subscription requests. */
    public static final String DPS_SERVER = "http://203.0.113.10:32750/";
    /**
     * Passed to DPS_Initialize together with the host and port from dpsServer().
     */
    public static final String DPS_SERVER_NAME = "YOUR_DPS_SERVER_NAME";

    // DPS client error codes (as listed by the DPS service).
    public static final int ERROR_DPS_NOT_INITIALIZED = -1;
    /**
     * Returned by enableSubscribe and requestServerInfo when the push server gives no usable
     * reply.
     */
    public static final int ERROR_DPS_FAILED_TO_CONNECT_SERVER = -7;
    /** checkSubscribe(): the server's list could not be synced, subscribe locally. */
    public static final int ERROR_SYNC_FAILED = -113;

    /**
     * A private prefs file that keeps the DPS token and the last synced subscription list across
     * restarts.
     */
    private static final String DPS_PREFS = "AiPN_Client_DPS";
    private static final String KEY_DPS_TOKEN = "dps_Token";
    private static final String KEY_SUBSCRIPTIONS = "dps_subscriptions";

    /** Vendor channel in use: "FCM", "DPS", "MI", "VIVO", "OPPO"... */
    public static String channel = "";
    /** Push token of the channel in use. */
    public static String token = "";
    /** Push app key; empty until init(). */
    public static String appKey = "";
    /** The key DPS_Service receives notices with: the DPS token. */
    public static String recvKey = "";

    /**
     * Created lazily, under the class lock, on the first getInstance call.
     */
    private static PushConfig instance;

    /** Devices subscribed on the push server, as the server lists them (one entry per DID). */
    public JSONArray subscriptions = new JSONArray();

    /**
     * Per-DID info attached to subscribe requests; it lives only in memory and is filled by
     * requestServerInfo or setServerInfo.
     */
    private final Map<String, String> serverInfos = new HashMap<>();
    private Context context;
    /**
     * Stops start from launching DPS_Service a second time.
     */
    private boolean started;

    public static synchronized PushConfig getInstance() {
        if (instance == null) {
            instance = new PushConfig();
        }
        return instance;
    }

    private PushConfig() {
    }

    /** The DPS push server's address as the setting gives it. */
    public static URI dpsServer() {
        return URI.create(HttpUtil.serverUrl(DPS_SERVER));
    }

    /** Loads the saved DPS token and subscription list. */
    public synchronized void init(Context ctx) {
        // Keeps the application context when there is one, so the singleton does not hold on to
        // the calling screen.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        appKey = "YOUR_PUSH_APP_KEY";
        SharedPreferences sp = context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_SUBSCRIPTIONS, "");
        // An empty saved list keeps the current one, and an unparsable one resets it to empty.
        if (saved.length() > 0) {
            try {
                subscriptions = new JSONArray(saved);
            } catch (JSONException e) {
                subscriptions = new JSONArray();
            }
        }
        // The saved token is restored only when DPS is the active channel and no token has been
        // set yet.
        if ("DPS".equals(channel) && token.length() == 0) {
            token = sp.getString(KEY_DPS_TOKEN, "");
        }
    }

    /** Starts DPS_Service, which receives the DPS notices, once a DPS token is known. */
    public synchronized void start() {
        // Needs init first; once a start has succeeded, further calls do nothing.
        if (started || context == null) {
            return;
        }
        String saved = context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE).getString(KEY_DPS_TOKEN, "");
        // Without a saved token the service is not started, and start can be called again later,
        // as register does.
        if (saved.length() == 0) {
            Log.i("aaaa", "PushConfig start: no DPS token yet, channel:" + channel);
            return;
        }
        // recvKey is set before the service starts, so the service can read it.
        recvKey = saved;
        started = true;
        context.startService(new Intent(context, DPS_Service.class));
    }

    /**
     * Gets the DPS token (DPS channel): a token saved earlier is reused, else the DPS client acquires
     * one from the server. The token is saved, the receiving service started and the devices' subscriptions
     * synced; 0 on success, else the DPS client's error code.
     */
    public synchronized int register() {
        if (context == null) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        SharedPreferences sp = context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_DPS_TOKEN, "");
        // The DPS client is only initialized when no token is stored; a stored token goes straight
        // to start and sync.
        if (saved.length() == 0) {
            URI server = dpsServer();
            int ret = DPS_API.DPS_Initialize(server.getHost(), server.getPort(), DPS_SERVER_NAME, 0);
            // Any negative result except -2 aborts with that code; -2 continues to the token
            // request.
            if (ret < 0 && ret != -2) {
                Log.i("aaaa", "DPS register failed: " + ret);
                return ret;
            }
            byte[] buf = new byte[128];
            ret = DPS_API.DPS_TokenAcquire(buf, buf.length);
            // The client is shut down right after the token request, whether or not that request
            // succeeded.
            DPS_API.DPS_DeInitialize();
            if (ret < 0) {
                Log.i("aaaa", "DPS token failed: " + ret);
                return ret;
            }
            int len = 0;
            // The token is zero-terminated inside the 128-byte buffer: len stops at the first zero
            // byte or at 128.
            while (len < buf.length && buf[len] != 0) {
                len++;
            }
            saved = new String(buf, 0, len, StandardCharsets.UTF_8);
            // apply writes to disk asynchronously, but the prefs object already holds the new
            // value when start reads it below.
            sp.edit().putString(KEY_DPS_TOKEN, saved).apply();
        }
        token = saved;
        start();
        // the token reaches the devices' subscriptions as the other channels' tokens do
        if (HostFragment.instance != null) {
            HostFragment.instance.syncPushSubscription(2);
        }
        return 0;
    }

    /**
     * Syncs subscriptions with the push server: 1 when the list was read into subscriptions,
     * ERROR_SYNC_FAILED when the server could not be reached.
     */
    public synchronized int checkSubscribe() {
        if (token == null || token.length() == 0) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        JSONObject reply = request("dps/subscriptions", null, null);
        // status is compared as a string; optString turns a numeric 1 into "1", so both forms
        // pass.
        if (reply == null || !"1".equals(reply.optString("status"))) {
            return ERROR_SYNC_FAILED;
        }
        // A reply without a data array clears the list.
        subscriptions = reply.optJSONArray("data") == null ? new JSONArray() : reply.optJSONArray("data");
        if (context != null) {
            // Saved so that the next init starts from this list.
            context.getSharedPreferences(DPS_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_SUBSCRIPTIONS, subscriptions.toString()).apply();
        }
        return 1;
    }

    /**
     * Turns a device's alerts on or off on the push server: 1 on success. The callers keep the
     * local subscription list.
     */
    public synchronized int enableSubscribe(boolean enable, String did, String appName, int eventChannel) {
        if (did == null || token == null || token.length() == 0) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        Map<String, String> params = new HashMap<>();
        params.put("enable", enable ? "1" : "0");
        params.put("app", appName);
        params.put("ch", String.valueOf(eventChannel));
        // Server info is only sent for devices whose info is known.
        if (serverInfos.containsKey(did)) {
            params.put("info", serverInfos.get(did));
        }
        JSONObject reply = request("dps/subscribe", did, params);
        Log.i("aaaa", "enableSubscribe " + enable + " did:" + did + " app:" + appName + " ch:" + eventChannel + " -> " + reply);
        if (reply == null) {
            return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
        }
        // A reply without a status yields -1.
        return Integer.parseInt(reply.optString("status", "-1"));
    }

    /**
     * Asks the push server which server handles a device; the answer is saved as the
     * "<did>serverinfo" / "<did>serverinfotime" prefs. 1 on success.
     */
    public synchronized int requestServerInfo(String did) {
        JSONObject reply = request("dps/serverinfo", did, null);
        if (reply == null || !"1".equals(reply.optString("status"))) {
            Log.i("aaaa", "requestServerInfo did:" + did + " -> " + reply);
            return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
        }
        String info = reply.optString("data");
        setServerInfo(did, info);
        if (context != null) {
            AppUtils.setStringPref(context, did + "serverinfo", info);
            // Stored as seconds since the epoch, cast to int.
            PrefsUtil.putInt(context, did + "serverinfotime", (int) (System.currentTimeMillis() / 1000));
        }
        return 1;
    }

    /** Uses server info saved earlier for a device. */
    public synchronized void setServerInfo(String did, String info) {
        serverInfos.put(did, info);
    }

    /** POSTs token, did and params to the DPS push server; its JSON reply, null when it is not reached. */
    private JSONObject request(String path, String did, Map<String, String> params) {
        // A caller's params map is reused, and token and did are put straight into it.
        Map<String, String> form = params == null ? new HashMap<String, String>() : params;
        form.put("token", token);
        if (did != null) {
            form.put("did", did);
        }
        // HttpUtil.post applies serverUrl, so the server setting moves these requests too; a reply
        // that is not JSON is treated like no reply.
        String reply = HttpUtil.post(DPS_SERVER + path, form, null);
        try {
            return reply == null ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }
}
