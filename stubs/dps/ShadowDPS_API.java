/*
 * Stands in for the native library behind com.torbemex.ppcs_api.DPS_API (libDPS_API_PPCS, the DPS push
 * client), which can't be had here. A Robolectric shadow of DPS_API's native methods, registered by
 * DpsShadowProvider, so the start and the tests run the app's own DPS_API and DPS_Service. It talks HTTP to the DPS push server's stand-in, a part of BackendServer, at the address
 * DPS_Initialize is given: a token from /dps/token, notices from /dps/recv. Return values are the DPS
 * error codes DPS_Service lists (0 success, -1 not initialized, -2 already initialized, -7 server not
 * reached, -8 receive failed, -9 buffer too small, -11 invalid token).
 */
package acebell.stubs;

import com.torbemex.ppcs_api.DPS_API;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@Implements(DPS_API.class)
public class ShadowDPS_API {

    private static String server;
    private static HttpURLConnection receiving;

    @Implementation
    protected static synchronized int DPS_Initialize(String host, int port, String serverName, int timeout) {
        if (server != null) {
            return -2;
        }
        server = "http://" + host + ":" + port;
        return 0;
    }

    @Implementation
    protected static int DPS_DeInitialize() {
        HttpURLConnection pending;
        synchronized (ShadowDPS_API.class) {
            if (server == null) {
                return -1;
            }
            server = null;
            pending = receiving;
        }
        if (pending != null) {
            pending.disconnect();
        }
        return 0;
    }

    @Implementation
    protected static int DPS_TokenAcquire(byte[] token, int size) {
        String base = base();
        if (base == null) {
            return -1;
        }
        JSONObject reply = post(base + "/dps/token", "", 0);
        if (reply == null) {
            return -7;
        }
        byte[] bytes = reply.optString("data").getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= size) {
            return -9;
        }
        System.arraycopy(bytes, 0, token, 0, bytes.length);
        token[bytes.length] = 0;
        return 0;
    }

    /** Blocks until a notice for recvKey (the DPS token) arrives, the timeout passes (-3) or DPS_DeInitialize ends it (-1). */
    @Implementation
    protected static int DPS_RecvNotify(String recvKey, byte[] notify, int[] size, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            String base = base();
            if (base == null) {
                return -1;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -3;
            }
            JSONObject reply = post(base + "/dps/recv", "token=" + encode(recvKey) + "&timeout=" + Math.min(left, 30000), 40000);
            if (reply == null) {
                return base() == null ? -1 : -8;
            }
            String status = reply.optString("status");
            if (status.equals("-11")) {
                return -11;
            }
            if (status.equals("1")) {
                byte[] bytes = reply.optString("data").getBytes(StandardCharsets.UTF_8);
                if (bytes.length > size[0]) {
                    return -9;
                }
                System.arraycopy(bytes, 0, notify, 0, bytes.length);
                size[0] = bytes.length;
                return 0;
            }
        }
    }

    /** After each test: no server, as before DPS_Initialize; a receive still waiting ends. */
    @Resetter
    public static void reset() {
        DPS_DeInitialize();
    }

    private static synchronized String base() {
        return server;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs the form, the reply's JSON or null when the server is not reached. */
    private static JSONObject post(String url, String form, int readTimeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(readTimeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            synchronized (ShadowDPS_API.class) {
                if (readTimeout > 0) {
                    receiving = c;
                }
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            synchronized (ShadowDPS_API.class) {
                if (receiving == c) {
                    receiving = null;
                }
            }
        }
    }
}
