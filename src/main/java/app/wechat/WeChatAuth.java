/*
 * Stores the three WeChat OAuth values in the app's shared settings and builds the request URLs
 * for token refresh and user info from them. It makes no network calls itself.
 */
package app.wechat;

import android.content.Context;
import android.net.Uri;

import app.util.PrefsUtil;

/** WeChat OAuth: the saved tokens and the open-platform URLs that refresh them and read the user. */
public class WeChatAuth {

    public static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String API = "https://api.weixin.qq.com/sns/";

    public static void saveTokens(Context context, String accessToken, String refreshToken, String openid) {
        // Each value is written with its own apply(), and a null Context makes all three writes do
        // nothing.
        PrefsUtil.putString(context, "wx_access_token", accessToken);
        PrefsUtil.putString(context, "wx_refresh_token", refreshToken);
        PrefsUtil.putString(context, "wx_openid", openid);
    }

    /** A saved token ("wx_access_token", "wx_refresh_token", "wx_openid"), "" if none. */
    public static String getToken(Context context, String key) {
        return PrefsUtil.getString(context, key, "");
    }

    public static String getRefreshUrl(String refreshToken) {
        return API + "oauth2/refresh_token?appid=" + APP_ID + "&grant_type=refresh_token&refresh_token="
                + Uri.encode(refreshToken);
    }

    public static String getUserInfoUrl(String accessToken, String openid) {
        return API + "userinfo?access_token=" + Uri.encode(accessToken) + "&openid=" + Uri.encode(openid);
    }
}
