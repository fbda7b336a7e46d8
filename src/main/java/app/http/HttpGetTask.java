/*
 * Each execute call queues one GET on the shared HttpTask pool. The result goes back through the
 * handler and the what code fixed at construction, so one task can be reused.
 */
package app.http;

import android.os.Handler;
import android.util.Log;

import app.net.HttpTask;
import app.net.HttpUtil;

/**
 * GETs a URL off the main thread; handler receives Message(what, obj = reply body as a String),
 * obj null when the request failed.
 */
public class HttpGetTask {
    private final Handler handler;
    private final int what;

    public HttpGetTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void execute(String url) {
        HttpTask.EXECUTOR.execute(() -> {
            // No parameters are appended, so url must already hold its whole query.
            String body = HttpUtil.get(url, null);
            Log.i("aaaa", "HttpGetTask " + what + " -> " + (body == null ? "failed" : body.length() + " chars"));
            HttpTask.deliver(handler, what, body);
        });
    }
}
