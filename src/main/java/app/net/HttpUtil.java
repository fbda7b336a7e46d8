/*
 * Every request goes through request(): get builds a query string, post a form body, and both pass
 * the URL through serverUrl first, so the server property redirects every call at request time.
 * Everything blocks the calling thread, which is why HttpTask and HttpGetTask call in from their
 * pool. Any failure, including a non-2xx status, comes back as a null return.
 */
package app.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The one place the app's HTTP requests are made (HttpTask, HttpGetTask and the synchronous get
 * below all end here). Form fields go out as application/x-www-form-urlencoded UTF-8; the reply
 * body comes back as a string, null when the request fails or the status is not 2xx.
 *
 * Java system property "acebell.server" (e.g. http://127.0.0.1:8480) replaces the scheme and host
 * of every URL; unset, the code's own URL stands.
 */
public class HttpUtil {
    public static final String SERVER_PROPERTY = "acebell.server";
    /**
     * In milliseconds: ten seconds to connect and fifteen seconds between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Replaces scheme and host (and port) of url with the "acebell.server" base when that is set.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        // The property is read on every call, so a change takes effect from the next request on.
        if (base == null || base.trim().isEmpty() || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        // A URL without a scheme is returned unchanged.
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        String rest = pathStart < 0 ? "/" : url.substring(pathStart);
        base = base.trim();
        // Trailing slashes are stripped so that joining base and rest never doubles the slash.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + rest;
    }

    /**
     * GET, with params (may be null) appended as the query string. Runs on the calling thread.
     */
    public static String get(String url, Map<String, ?> params) {
        String query = formEncode(params);
        if (query.length() > 0) {
            // Uses & when the URL already has a query: "...?a=1" with params {b: 2} gives
            // "...?a=1&b=2".
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        return request("GET", url, null, null);
    }

    /**
     * POST of the form fields in params, the entries of cookies (may be null) sent as cookies.
     * Runs on the calling thread.
     */
    public static String post(String url, Map<String, ?> params, Map<String, ?> cookies) {
        return request("POST", url, formEncode(params), cookies);
    }

    private static String request(String method, String url, String form, Map<String, ?> cookies) {
        if (url == null) {
            return null;
        }
        String target = serverUrl(url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            String cookie = cookieHeader(cookies);
            if (cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // form is null only for GET; post always passes a string, possibly empty, so a POST
            // without params still sends a zero-length body.
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length mode sends the body with its Content-Length instead of buffering it
                // or chunking it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // An error status returns null without reading the response body.
            if (code < 200 || code >= 300) {
                Log.i("aaaa", "http " + method + " " + target + " -> " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.i("aaaa", "http " + method + " " + target + " failed: " + e);
            return null;
        } finally {
            // Runs on every path and releases the connection whether or not the body was read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** name=value&... with UTF-8 URL encoding; entries whose value is null are left out. */
    static String formEncode(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            // Entries follow the map's iteration order, and URLEncoder turns spaces into +, so {q:
            // "a b", x: null} gives q=a+b.
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String cookieHeader(Map<String, ?> cookies) {
        StringBuilder sb = new StringBuilder();
        if (cookies != null) {
            for (Map.Entry<String, ?> e : cookies.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                // Names and values go in unencoded, joined by "; ": {sid: 42, a: b} gives sid=42;
                // a=b, in map order.
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }
}
