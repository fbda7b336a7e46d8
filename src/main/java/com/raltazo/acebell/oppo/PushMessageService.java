/*
 * Registers the app with OPPO HeyTap push and stores the returned register ID as the device token.
 * register keeps the given context in appContext before it calls the SDK, and the callback later
 * uses that context to save the token. Because of this, register must run before any registration
 * callback arrives. Saving also records the token and the "OPPO" channel in PushConfig, refreshes
 * the push subscription through HostFragment when it exists, and can start a mapping sync.
 */
package com.raltazo.acebell.oppo;

import app.recode.HostFragment;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

import app.util.PrefsUtil;

import app.codec.AppUtils;

import app.push.PushConfig;

import app.sync.MappingSync;

/**
 * oppo message.
 */
public class PushMessageService extends CompatibleDataMessageCallbackService {
    /**
     * Set only by register. The onRegister callback reads it, so it stays null until register has
     * been called.
     */
    private Context appContext = null;

    private ICallBackResultService callbackService = new ICallBackResultService() {

        @Override
        public void onSetPushTime(int i, String s) {
            Log.i("SetPushTime", "code=" + i + ",result:" + s);
        }

        @Override
        public void onError(int i, String s) {

        }

        @Override
        public void onRegister(int code, String s) {
            // Code 0 means success; any other code is logged and no token is saved.
            if (code == 0) {
                Log.i("aaaa", "oppo registerId:" + s);

                // The token is saved before push is resumed, so the subscription sync inside
                // saveToken runs with the new PushConfig values.
                saveToken(appContext, s);
                // 注册成功后恢复推送
                HeytapPushManager.resumePush();

            } else {
                Log.i("aaaa", "oppo code=" + code + ",msg=" + s);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                Log.i("注销成功", "code=" + code);
            } else {
                Log.i("注销失败", "code=" + code);
            }
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            if (code == 0 && status == 0) {
                Log.i("Push状态正常", "code=" + code + ",status=" + status);
            } else {
                Log.i("Push状态错误", "code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            if (code == 0 && status == 0) {
                Log.i("通知状态正常", "code=" + code + ",status=" + status);
            } else {
                Log.i("通知状态错误", "code=" + code + ",status=" + status);
            }
        }

    };

    private void saveToken(Context context, String token) {

        final String default_token = PrefsUtil.getString(context, "gcm_token", "");
        final String sos = PrefsUtil.getString(context, "os", "");

        // The same rule as the Meizu receiver applies here: when "os" is "1", the existing token
        // wins and nothing else in this method runs.
        if ((default_token != null) && (sos.equals("1"))) {
            return;
        }

        PrefsUtil.putString(context, "gcm_token", token);
        PrefsUtil.putString(context, "os", "8");
        PushConfig.token = token;
        PushConfig.channel = "OPPO";
        // The subscription refresh is skipped when no HostFragment instance exists. The
        // preferences and PushConfig are still updated.
        if (HostFragment.instance != null)
            HostFragment.instance.syncPushSubscription(3);
        Log.i("aaaa", "oppo default token: " + token);

        String issynspush = PrefsUtil.getString(context, "issynspush", "");
        String issuccess = PrefsUtil.getString(context, "mapping_ok", "");
        if ((!issuccess.equals("ok") && HostFragment.hostDevices.size() > 0) || issynspush.equals("yes")) {
            Log.i("aaaa", "获取token在同步之后，需要重新同步");
            MappingSync.getInstance().startSync(context);
        }
    }

    /**
     * oppo注册使用设置AppID，secretKey以及制定的回调
     */
    public void register(Context context) {
        appContext = context;
        // Registration errors are printed and swallowed. No callback may follow, and then no token
        // is saved.
        try {
            HeytapPushManager.register(context, AppUtils.secretKey, AppUtils.signKey, callbackService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接受应用消息
     *
     * @param context     上下文对象
     * @param dataMessage 应用消息
     */
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        // Hands the SDK the application context instead of the caller's context.
        super.processMessage(context.getApplicationContext(), dataMessage);
    }


}
