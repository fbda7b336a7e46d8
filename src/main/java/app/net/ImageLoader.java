/*
 * Static helpers that queue backend POSTs through HttpTask and report to the caller's Handler. The
 * payment and bought-services calls wrap one JSON string as the single form field "data";
 * payStatusRequest and buildServiceQuery build that string. payStatusRequest reads the static
 * order id lists held by ZhifuActivity, so it only carries ids once an order has been made there.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.raltazo.acebell.ZhifuActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend requests of the old push-mapping service and of the payment check. (The image-loading chains
 * imported under other packages as ImageLoader are Glide, not this class.)
 */
public class ImageLoader {

    /**
     * Deletes the push mapping mid on the server: POST /icp/delmappings.html {mids}. The flat
     * reply {"status", "mid", ...} reaches handler as Message(what, body string), null on failure.
     */
    public static void requestDeleteMid(Activity activity, String mid, Handler handler, int what) {
        Map<String, String> params = new HashMap<>();
        // mids carries a single mid here.
        params.put("mids", mid);
        Map<String, String> url = new HashMap<>();
        url.put("url", "http://push.vendor-push.example/icp/delmappings.html");
        new HttpTask(handler, what).execute(url, params);
    }

    /**
     * The payment check of the orders ZhifuActivity made (its shopOrderIds / serviceOrderIds, comma lists):
     * {"shoporderids": "..", "serorderids": ".."}, for sendRequest.
     */
    public static String payStatusRequest() {
        JSONObject json = new JSONObject();
        try {
            // The lists are read at call time; a null list is sent as an empty string rather than
            // left out.
            json.put("shoporderids", ZhifuActivity.shopOrderIds == null ? "" : ZhifuActivity.shopOrderIds.toString());
            json.put("serorderids", ZhifuActivity.serviceOrderIds == null ? "" : ZhifuActivity.serviceOrderIds.toString());
        } catch (JSONException e) {
            // A null return makes the later POST go out without a data field, because formEncode
            // drops null values.
            return null;
        }
        return json.toString();
    }

    /**
     * Asks whether the orders of payStatusRequest are paid: POST /order/paystatus.html {data}. The reply
     * {"status"} ("0" paid, "-4" not yet) reaches handler as Message(what, body), null on failure.
     */
    public static void sendRequest(String request, Handler handler, int what) {
        post("http://shop.service.example/order/paystatus.html", request, handler, what);
    }

    /** The query of the services the account bought for its devices: {"token", "pkgname", "lang"}, for postRequest. */
    public static String buildServiceQuery(Context context, String packageName, String lang) {
        JSONObject json = new JSONObject();
        try {
            // The token saved in prefs, or empty when none has been stored.
            json.put("token", app.util.PrefsUtil.getString(context, "token", ""));
            json.put("pkgname", packageName);
            json.put("lang", lang);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * The services bought: POST /service/bought.html {data}. The reply {"status", "count", "data": [{notifyid
     * or storageid, did, type}]} reaches handler as Message(what, body), null on failure.
     */
    public static void postRequest(String json, Handler handler, int what) {
        post("http://shop.service.example/service/bought.html", json, handler, what);
    }

    private static void post(String address, String data, Handler handler, int what) {
        Map<String, String> params = new HashMap<>();
        params.put("data", data);
        Map<String, String> url = new HashMap<>();
        url.put("url", address);
        // The reply arrives asynchronously on the handler; nothing here parses it.
        new HttpTask(handler, what).execute(url, params);
    }
}
