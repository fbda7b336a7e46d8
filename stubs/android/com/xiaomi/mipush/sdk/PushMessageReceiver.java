// Stand-in for PushMessageReceiver of the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.mipush:sdk), which
// Maven Central does not serve. The MiPush service delivers to it by broadcast; here the broadcast carries a
// MiPushMessage (extra EXTRA_MESSAGE, a pass-through message) or a MiPushCommandMessage (extra EXTRA_COMMAND, a
// register result), and onReceive hands each to its callback. The other callbacks are the app's to override.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_MESSAGE = "mipush_message";
    public static final String EXTRA_COMMAND = "mipush_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (message instanceof MiPushMessage) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        }
        if (command instanceof MiPushCommandMessage) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    /**
     * Never called by this stub's onReceive, whereas the MiPush SDK also hands command results
     * such as a register result to this callback.
     */
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
