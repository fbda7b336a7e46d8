/*
 * Handles vivo push callbacks: a notification click is only logged, while a newly received
 * registration id is saved as the app's push token unless the stored os marker is "1". Saving also
 * publishes the token and channel through PushConfig and asks the live HostFragment, if any, to
 * resync its push subscription. It may then start a MappingSync run.
 */
package com.raltazo.acebell.vivo;

import app.recode.HostFragment;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import app.util.PrefsUtil;

import app.sync.MappingSync;

import app.push.PushConfig;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    public static final String TAG = PushMessageReceiverImpl.class.getSimpleName();

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        String customContentString = msg.getSkipContent();
        String notifyString = "通知点击 msgId " + msg.getMsgId() + " ;customContent=" +customContentString;
        Log.d(TAG, notifyString);
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.i("aaaa",regId);
        updateContent(context, regId);
    }

    /**
     * Only a stored os of "1" makes this return early. Any other value is overwritten with this
     * token and os "7", so the sync check below runs only after such a save.
     */
    private void updateContent(Context context, String regId) {
        String oldToken = PrefsUtil.getString(context,"gcm_token","");
        String oldOs = PrefsUtil.getString(context,"os","");
        boolean isUpdate = false;
        if (oldToken != null && oldOs.equals("1")) {
            isUpdate = true;
        }
        if (isUpdate) {
            return;
        } else {
            //如果没有保存push token，则需要保存
            PrefsUtil.putString(context,"gcm_token",regId);
            PrefsUtil.putString(context,"os","7");
            PushConfig.token = regId;
            PushConfig.channel="VIVO";
            HostFragment cache = HostFragment.instance;
            if(cache != null)
                cache.syncPushSubscription(4);
            Log.i("aaaa","default token: "+regId);
        }
        String binded=PrefsUtil.getString(context,"mapping_ok","");
        String issyncBason= PrefsUtil.getString(context,"issynspush","");
        //如果需要同步
        if((!binded.equals("ok")&&HostFragment.hostDevices.size()>0)||issyncBason.equals("yes")){
            Log.i("aaaa","获取token在同步之后，需要重新同步");
            MappingSync.getInstance().startSync(context);
        }
    }

}
