// Stand-in for OpenClientPushMessageReceiver of the vivo push SDK (com.vivo.push.sdk), which Maven Central does
// not serve. The vivo push service delivers to it by broadcast; here the broadcast carries a registration id
// (extra EXTRA_REG_ID) or a clicked notification (extras EXTRA_MSG_ID and EXTRA_SKIP_CONTENT), and onReceive
// hands each to its callback.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_REG_ID = "vivo_reg_id";
    public static final String EXTRA_MSG_ID = "vivo_msg_id";
    public static final String EXTRA_SKIP_CONTENT = "vivo_skip_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        }
        if (intent.hasExtra(EXTRA_MSG_ID)) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(intent.getLongExtra(EXTRA_MSG_ID, 0),
                    intent.getStringExtra(EXTRA_SKIP_CONTENT)));
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
