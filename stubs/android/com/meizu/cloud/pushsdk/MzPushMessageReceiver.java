// Stand-in for MzPushMessageReceiver of the Meizu push SDK (com.meizu.cloud.pushsdk), which Maven Central does
// not serve. The Meizu push service delivers to it by broadcast; here the broadcast carries a registration
// result (extras EXTRA_CODE and EXTRA_PUSH_ID) or a message (extra EXTRA_MESSAGE), and onReceive hands each to
// its callback. The other callbacks are the app's to override; nothing here calls them.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_CODE = "mz_code";
    public static final String EXTRA_PUSH_ID = "mz_push_id";
    public static final String EXTRA_MESSAGE = "mz_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_CODE)) {
            onRegisterStatus(context, new RegisterStatus(intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_PUSH_ID)));
        }
        if (intent.hasExtra(EXTRA_MESSAGE)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
        }
    }

    public void onMessage(Context context, String message) {
    }

    public void onMessage(Context context, Intent intent) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }

    public void onNotificationDeleted(Context context, MzPushMessage message) {
    }

    public void onNotifyMessageArrived(Context context, String message) {
    }

    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onUnRegister(Context context, boolean success) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }
}
