/*
 * Handles Xiaomi push callbacks. A successful register result saves the registration id as the
 * push token through the same steps as the vivo receiver, with os "4", channel "MI" and
 * subscription code 5. Other command results only update per-instance fields. A pass-through
 * message with extras is turned into a local notification: the JSON in its "extra" entry names the
 * device, sensor and message type, which pick the text, the activity opened on tap and the sound.
 * Notification arrival and click callbacks are only logged.
 */
package com.raltazo.acebell.xiaomi;

import app.recode.HostFragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.raltazo.acebell.EventList00Activity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.RealLive00Activity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import app.codec.AppUtils;
import app.util.PrefsUtil;

import app.push.PushConfig;

import app.sync.MappingSync;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /**
     * Hold the first argument of the last successful command of each kind, or both arguments for
     * accept-time.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;


    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v("aaaa", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // First command argument, or null when the list is null or empty; for a register command
        // it is the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if ("register".equals(command)) {
            // Result code 0 marks success; a failed registration saves nothing.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                Log.e("aaaa",cmdArg1);
                saveToken(context,mRegId);
            }
        }

    }

    private void saveToken(Context context, String regId){


        String oldToken = PrefsUtil.getString(context,"gcm_token","");

        String oldOs = PrefsUtil.getString(context,"os","");
        boolean isUpdate = false;


        // Only a stored os of "1" skips saving and leaves that token in place. Any other value is
        // overwritten with this id and os "4".
        if (oldToken != null && oldOs.equals("1")) {
            isUpdate = true;
        }

        if (isUpdate) {
            return;
        } else {
            //如果没有保存push token，则需要保存

            PrefsUtil.putString(context,"gcm_token",regId);
            PrefsUtil.putString(context,"os","4");
            PushConfig.token = regId;
            PushConfig.channel="MI";
            HostFragment cache = HostFragment.instance;
            if(cache != null)
                cache.syncPushSubscription(5);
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

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

        Log.i("aaaa", "onNotificationMessageArrived is called. " + message.toString());

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v("aaaa", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Second argument, used only by accept-time, which reports a start and an end time.
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }


    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v("aaaa", "onNotificationMessageClicked is called. " + message.toString()+"---content:"+message.getContent());

    }
    /*
   * 收到应用消息
   * */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v("aaaa", "onReceivePassThroughMessage is called. " + message.toString()+"---content:"+message.getContent());



        // Only messages carrying extras produce a notification; the payload is read from the
        // "extra" key.
        if (message.getExtra().size()>0){
            Map<String, String> messages = message.getExtra();
            showNotification(context,messages);
        }

    }

    /**
     * Builds and posts one notification from the push extras. The content text joins devName,
     * sensorName and the event text with spaces, and the message type decides which screen, if
     * any, a tap opens.
     */
    private void showNotification(Context context,Map<String, String> messages) {
        String did = null;
        String devName = null;


        String sound = null;
        String sensorName = null;
        String mesg_type = null;
        String dev_type = null;
        String dsIndex = null;
        String timescale=null;
        Intent intent = null;
        String text = "";

        Gson gson = new Gson();
        Map<String , String> maps;
        // The "extra" value is a JSON object of string fields, parsed with Gson into a map; keys
        // absent from it read as null.
        maps = gson.fromJson(messages.get("extra"),new TypeToken<Map<String, String>>(){}.getType());

        did = maps.get("did");
        devName = maps.get("devName");
        sensorName = maps.get("sensorName");
        mesg_type = maps.get("mesg_type");
        dev_type = maps.get("devType");
        dsIndex = maps.get("dsIndex");
        sound = maps.get("sound");
        timescale=maps.get("timescale");
        try {
            // Names arrive URL-encoded, e.g. "Front%20Door" decodes to "Front Door"; devName is
            // decoded only when present.
            sensorName = URLDecoder.decode(sensorName, "UTF-8");
            if (devName != null) devName = URLDecoder.decode(devName, "UTF-8");



        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("aaaa", "did="+did+"--devName="+devName+"--message="+sensorName+"--mesg_type="+mesg_type+"--dev_type="+dev_type+"--sound="+sound);


        // Per-device sound choice stored under did + "_soundIndex", later used as an index into
        // AppUtils.soundResIds.
        int audioindex= PrefsUtil.getInt(context,did+"_soundIndex");

        // Types "0" and "4" open RealLive00Activity, "1" to "3" open EventList00Activity, and "5"
        // only sets text; any other type leaves the text empty with no tap action. All intents
        // carry did, devName, dsIndex and pushflag true, and timescale is added for every type
        // except "0".
        if(mesg_type.equals("0")) {
            text = context.getString(R.string.event_0);
            intent = new Intent(context, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);

        }else if(mesg_type.equals("1")){
            text = context.getString(R.string.event_1);
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale",timescale);
        }else if(mesg_type.equals("2")){
            text = context.getString(R.string.event_2);
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale",timescale);
        }else if(mesg_type.equals("3")){
            text = context.getString(R.string.event_3);
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale",timescale);
        }else if(mesg_type.equals("4")){
            text = context.getString(R.string.event_4);
            intent = new Intent(context, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale",timescale);
        }else if(mesg_type.equals("5")){
            text = context.getString(R.string.event_5);
        }


        // Example: devName "Gate", sensorName "PIR" and type "1" give the text "Gate PIR "
        // followed by the event_1 string. Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(devName + " " + sensorName + " " + text)
                .setAutoCancel(true);/*点击消激活,消除通知*/

        // This value is both the PendingIntent request code and the notification id. Differing
        // values keep each notification and its extras separate. An equal value would make
        // FLAG_UPDATE_CURRENT replace the earlier extras and notify replace the earlier
        // notification.
        int notifyId = AppUtils.getMillisecondsOfUptime();
        if (intent != null) {
            // FLAG_IMMUTABLE stops other apps from altering the intent; Android 12 and later
            // require each PendingIntent to declare its mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,  //点击通知，启动一个新的界面
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        Notification notification = builder.build();

        // Sound is set on the built notification as an android.resource URI of the form
        // package/resourceId, chosen by the saved per-device index.
        notification.sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+AppUtils.soundResIds[audioindex]);


        Log.i("aaaa","sound path:"+notification.sound.toString());

        // Posts under notifyId, so the notification manager shows it alongside earlier ones with
        // other ids.
        notificationManager.notify(notifyId, notification);

    }





}
