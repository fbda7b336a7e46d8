package app.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.HttpUtil;

/**
 * GETs a URL off the main thread; handler receives Message(what, obj = reply body as a String),
 * obj null when the request failed.
 */
public class HttpGetTask {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-get-task");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler;
    private final int what;

    public HttpGetTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void execute(String url) {
        EXECUTOR.execute(() -> {
            String body = HttpUtil.get(url, null);
            Log.i("aaaa", "HttpGetTask " + what + " -> " + (body == null ? "failed" : body.length() + " chars"));
            if (handler != null) {
                handler.sendMessage(Message.obtain(handler, what, body));
            }
        });
    }
}
