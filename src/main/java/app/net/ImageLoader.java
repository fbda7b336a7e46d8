package app.net;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend requests of the old push-mapping service. (The image-loading chains imported under other
 * packages as ImageLoader are Glide, not this class.)
 */
public class ImageLoader {

    /**
     * Deletes the push mapping mid on the server: POST /icp/delmappings.html {mids}. The flat
     * reply {"status", "mid", ...} reaches handler as Message(what, body string), null on failure.
     */
    public static void requestDeleteMid(Activity activity, String mid, Handler handler, int what) {
        Map<String, String> params = new HashMap<>();
        params.put("mids", mid);
        Map<String, String> url = new HashMap<>();
        url.put("url", "http://push.vendor-push.example/icp/delmappings.html");
        new HttpTask(handler, what).execute(url, params);
    }
}
