/*
 * Each task fixes a handler, what and arg1. execute reads the url, params and cookies from its map
 * arguments on the calling thread, then runs HttpUtil.post on the shared EXECUTOR pool. The body,
 * or null, reaches the handler's thread as a Message; HttpGetTask reuses both the pool and
 * deliver.
 */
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
 * new HttpTask(handler, what[, arg1]).execute(urlMap, params[, cookies]) (or the maps as one
 * array): urlMap holds the address under "url", params the form fields, cookies (e.g. the
 * verification-code session "sid") go out as cookies. When the request ends, handler receives
 * Message(what, arg1 (0 when not given), obj = reply body as a String), obj null when the request
 * failed.
 */
public class HttpTask {
    /** The threads every request of the app (HttpTask, HttpGetTask) runs on. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Daemon threads do not keep the process alive; the cached pool creates threads as needed
        // and reuses idle ones.
        Thread t = new Thread(r, "http-task");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler;
    private final int what;
    private final int arg1;

    public HttpTask(Handler handler, int what) {
        this(handler, what, 0);
    }

    public HttpTask(Handler handler, int what, int arg1) {
        this.handler = handler;
        this.what = what;
        this.arg1 = arg1;
    }

    /** maps: urlMap, params and, when given, cookies. */
    @SafeVarargs
    public final void execute(Map<String, ?>... maps) {
        // With no maps, a null first map or no "url" key, url is null: no request is made and the
        // handler still gets a null body.
        final Object url = maps.length == 0 || maps[0] == null ? null : maps[0].get("url");
        final Map<String, ?> params = maps.length > 1 ? maps[1] : null;
        // Maps past the third are ignored.
        final Map<String, ?> cookies = maps.length > 2 ? maps[2] : null;
        EXECUTOR.execute(() -> {
            String body = url == null ? null : HttpUtil.post(url.toString(), params, cookies);
            Log.i("aaaa", "HttpTask " + what + " " + url + " -> " + (body == null ? "failed" : body.length() + " chars"));
            deliver(handler, what, arg1, body);
        });
    }

    /** Sends Message(what, body) to handler; body null means the request failed. */
    public static void deliver(Handler handler, int what, String body) {
        deliver(handler, what, 0, body);
    }

    private static void deliver(Handler handler, int what, int arg1, String body) {
        // With a null handler the result is dropped.
        if (handler != null) {
            // arg2 is always 0.
            Message msg = Message.obtain(handler, what, arg1, 0, body);
            handler.sendMessage(msg);
        }
    }
}
