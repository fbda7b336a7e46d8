package app.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form fields to the backend off the main thread and hands the reply to a Handler.
 *
 * new HttpTask(handler, what).execute(urlMap, params[, cookies]): urlMap holds the address under
 * "url", params the form fields, cookies (e.g. the verification-code session "sid") go out as
 * cookies. When the request ends, handler receives Message(what, obj = reply body as a String),
 * obj null when the request failed.
 */
public class HttpTask {
    /** The threads every request of the app (HttpTask, HttpGetTask) runs on. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-task");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler;
    private final int what;

    public HttpTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void execute(Map<String, ?> urlMap, Map<String, ?> params) {
        execute(urlMap, params, null);
    }

    public void execute(Map<String, ?> urlMap, Map<String, ?> params, Map<String, ?> cookies) {
        final Object url = urlMap == null ? null : urlMap.get("url");
        EXECUTOR.execute(() -> {
            String body = url == null ? null : HttpUtil.post(url.toString(), params, cookies);
            Log.i("aaaa", "HttpTask " + what + " " + url + " -> " + (body == null ? "failed" : body.length() + " chars"));
            deliver(handler, what, body);
        });
    }

    /** Sends Message(what, body) to handler; body null means the request failed. */
    public static void deliver(Handler handler, int what, String body) {
        if (handler != null) {
            Message msg = Message.obtain(handler, what, body);
            handler.sendMessage(msg);
        }
    }
}
