/*
 * Receives callbacks from the Meizu push SDK, and most of them only write a log line. A successful
 * registration status is the one that changes state. It switches push on for the returned push ID,
 * then passes the ID to saveTokenAndSync. That method stores the ID in preferences as the device
 * token and may start a mapping sync. onUpdateNotificationBuilder sets the status bar icon used
 * for this app's notifications.
 */
package com.raltazo.acebell.meizu;

import app.recode.HostFragment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltazo.acebell.R;
import com.meizu.cloud.pushinternal.DebugLogger;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import app.util.PrefsUtil;

import app.codec.AppUtils;

import app.sync.MappingSync;

public class PushMsgReceiver extends MzPushMessageReceiver {

    @Override
    public void onMessage(Context context, String s) {
        Log.i("aaaa", "onMessage " + s);

    }

    // 通知到达
    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        DebugLogger.i("aaaa", "onNotificationArrived title " + mzPushMessage.getTitle()
                + "content " + mzPushMessage.getContent() + " selfDefineContentString "
                + mzPushMessage.getSelfDefineContentString()
                + " notifyId " + mzPushMessage.getNotifyId());

    }

    //点击通知
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        DebugLogger.i("aaaa", "onNotificationClicked title " + mzPushMessage.getTitle()
                + "content " + mzPushMessage.getContent() + " selfDefineContentString "
                + mzPushMessage.getSelfDefineContentString()
                + " notifyId " + mzPushMessage.getNotifyId());

    }

    // 删除通知
    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        DebugLogger.i("aaaa", "onNotificationDeleted title " + mzPushMessage.getTitle()
                + "content " + mzPushMessage.getContent() + " selfDefineContentString "
                + mzPushMessage.getSelfDefineContentString() + " notifyId " + mzPushMessage.getNotifyId());

    }

    @Override
    public void onNotifyMessageArrived(Context context, String s) {
        Log.i("aaaa", "onNotifyMessageArrived messsage " + s);

    }

    @Override
    public void onMessage(Context context, Intent intent) {
        Log.i("aaaa", "flyme3 onMessage " );
        intent.getExtras().toString();
    }

    // 接受状态消息
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    /**
     * Success is detected by comparing the status code with the string "200". Any other code is
     * only logged and nothing is stored.
     */
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.i("aaaa", "onRegisterStatus push id = " +
                registerStatus.getPushId() + "---code = " + registerStatus.getCode());

        // 先判断注册是否成功
        if ("200".equals(registerStatus.getCode())) {

            // 保存pushID，服务器注册的token使用
            String pushID = registerStatus.getPushId();

            // 打开推送
            PushManager.switchPush(context, AppUtils.appCode, AppUtils.appKey, pushID, true);

            // switchPush above runs even when the push ID is null, but only a non-null ID is saved
            // as the token.
            if (pushID != null) {
                saveTokenAndSync(context, pushID);
            }
        }
    }

    /**
     * 保存默认token，必要时重新同步
     *
     * @param token 默认token
     */
    private void saveTokenAndSync(Context context, String token) {
        // Both reads default to the empty string, so with nothing stored the early-return test
        // below fails and the new token is written.
        final String default_token = PrefsUtil.getString(context, "gcm_token", "");
        final String sos = PrefsUtil.getString(context, "os", "");
        // When "os" is already "1", the token stored there is kept and this push ID is dropped,
        // with no sync started.
        if ((default_token != null) && sos.equals("1")) {
            return;
        }
        // Overwrites any earlier token and marks its source as "5". The OPPO service writes "8" to
        // the same key.
        PrefsUtil.putString(context, "gcm_token", token);
        PrefsUtil.putString(context, "os", "5");
        Log.i("aaaa", "default token: " + token);

        String issynspush = PrefsUtil.getString(context, "issynspush", "");
        String issuccess = PrefsUtil.getString(context, "mapping_ok", "");
        // A resync starts when mapping is not yet "ok" and at least one host device is listed, or
        // whenever "issynspush" is "yes". For example, mapping_ok "" with two host devices syncs,
        // while mapping_ok "ok" with issynspush "" does not.
        if ((!issuccess.equals("ok") && HostFragment.hostDevices.size() > 0) || issynspush.equals("yes")) {
            Log.i("aaaa", "获取token在同步之后，需要重新同步");
            MappingSync.getInstance().startSync(context);
        }
    }

    // 订阅
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        Log.i("aaaa", "onSubTagsStatus " + subTagsStatus + " " + context.getPackageName());

    }

    // 别名
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        Log.i("aaaa", "onSubAliasStatus " + subAliasStatus + " " + context.getPackageName());

    }

    // 接受PushID
    @Override
    public void onRegister(Context context, String s) {
        Log.i("aaaa", "onRegister pushID " + s);

    }

    // 注销消息
    @Override
    public void onUnRegister(Context context, boolean b) {
        Log.i("aaaa", "onUnRegister " + b);

    }

    // 注销状态
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        Log.i("aaaa", "onUnRegisterStatus " + unRegisterStatus + " " + context.getPackageName());

    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        // Called by the SDK while it builds a notification, so every Meizu notification shows the
        // launcher icon.
        pushNotificationBuilder.setStatusBarIcon(R.mipmap.ic_launcher);
    }
}
