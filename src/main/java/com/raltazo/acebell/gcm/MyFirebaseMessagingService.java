/*
 * Turns incoming Firebase data messages into system notifications and keeps the push token in
 * preferences and PushConfig. onMessageReceived passes any non-empty data map to showNotification.
 * That method reads the event fields from an encoded JSON payload or from flat keys, then picks a
 * label and target activity by event type and posts the notification. On Android 8.0 and later,
 * types 0 and 4 use a high-importance channel with the doorbell sound. onNewToken stores the token
 * and restarts the push mapping sync when stored state calls for it.
 */
package com.raltazo.acebell.gcm;

import app.recode.HostFragment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrelor.ipcam.lib.util.AESUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.raltazo.acebell.EventList00Activity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.RealLive00Activity;
import com.raltazo.acebell.SplashScreenActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;

import com.google.gson.reflect.TypeToken;

import app.util.PrefsUtil;
import app.push.PushConfig;
import app.sync.MappingSync;
import app.codec.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every field starts as an empty string, but a key missing from the map makes the field null,
     * not empty.
     */
    private void showNotification(Map<String, String> map) {
        String mesg = "";
        String did = "";
        String devName = "";
        String message = "";
        String mesg_type = "";
        String dsIndex = "";
        String timescale = "";

        // With a payload key, the event fields come from the JSON object of string values produced
        // by AESUtil.decode64, yet the shown text still comes from the outer body key. Without a
        // payload, every field comes from flat keys and the text is sensorName.
        if (map.containsKey("payload")) {
            String _mesg = map.get("payload");
            mesg = AESUtil.decode64(_mesg);
            Log.i("aaaa", "mesg:" + mesg);
            //解析json
            Gson gson = new Gson();
            Map<String, String> _map = gson.fromJson(mesg, new TypeToken<Map<String, String>>() {
            }.getType());

            did = _map.get("did");
            devName = _map.get("dname");
            message = map.get("body");
            //判断类型
            mesg_type = _map.get("etype");
            dsIndex = _map.get("dsIndex");
            timescale = _map.get("timescale");
        } else {
            did = map.get("did");
            devName = map.get("devName");
            message = map.get("sensorName");
            //判断类型
            mesg_type = map.get("mesg_type");
            //判断通道
            dsIndex = map.get("dsIndex");
            //判断事件时间
            timescale = map.get("timescale");
        }
        try {
            // Both values are URL-decoded as UTF-8, so "Front%20Door" becomes "Front Door"; a null
            // devName is left as it is.
            message = URLDecoder.decode(message, "UTF-8");
            if (devName != null) devName = URLDecoder.decode(devName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String content = "";
        Intent intent = null;

        Log.i("aaaa", "firebase notify did=" + did + "--devName=" + devName + "--message=" + message + "--mesg_type=" + mesg_type + "--dsindex:" + dsIndex + "--timescale=" + timescale);

        // Types 0 and 4 open RealLive00Activity with dsIndex as an int. Types 1 to 3 open
        // EventList00Activity with dsIndex kept as a String and timescale as an int. Type 5 opens
        // SplashScreenActivity with no extras, type 6 only sets a label, and any other value
        // leaves content empty and intent null.
        if (mesg_type.equals("0")) {
            content = getString(R.string.event_0);
            intent = new Intent(this, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            // parseInt needs a decimal integer string; a missing or non-numeric dsIndex or
            // timescale throws NumberFormatException and no notification is posted.
            intent.putExtra("dsIndex", Integer.parseInt(dsIndex));
        } else if (mesg_type.equals("1")) {
            content = getString(R.string.event_1);
            intent = new Intent(this, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale", Integer.parseInt(timescale));
            intent.putExtra("mesg_type", mesg_type);
        } else if (mesg_type.equals("2")) {
            content = getString(R.string.event_2);
            intent = new Intent(this, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale", Integer.parseInt(timescale));
            intent.putExtra("mesg_type", mesg_type);
        } else if (mesg_type.equals("3")) {
            content = getString(R.string.event_3);
            intent = new Intent(this, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", dsIndex);
            intent.putExtra("timescale", Integer.parseInt(timescale));
            intent.putExtra("mesg_type", mesg_type);
        } else if (mesg_type.equals("4")) {
            content = getString(R.string.event_4);
            intent = new Intent(this, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex", Integer.parseInt(dsIndex));
            intent.putExtra("timescale", Integer.parseInt(timescale));
        } else if (mesg_type.equals("5")) {
            content = getString(R.string.event_5);
            intent = new Intent(this, SplashScreenActivity.class);
        } else if (mesg_type.equals("6")) {
            content = getString(R.string.event_6);
        }
        // Only the flat-key format gets the label appended: sensor "Front Door" with type 1 shows
        // "Front Door " followed by the event_1 string.
        if (!map.containsKey("payload")) {
            message = message + " " + content;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri n_sound;
            // Types 0 and 4 count as calls and get the bundled raw/doorbell sound, vibration and
            // the calling001 channel.
            if (mesg_type.equals("4") || mesg_type.equals("0")) {
                String pkg = getPackageName();
                String path = "android.resource://" + pkg + "/raw/doorbell";
                n_sound = Uri.parse(path);
                Log.i("aaaa", "8.0以上 呼叫n_sound:" + n_sound);
                NotificationCompat.Builder builder = null;
                String id1 = "calling001";
                String name_calling = getString(R.string.event_calling);
                NotificationChannel channel001 = new NotificationChannel(id1, name_calling, NotificationManager.IMPORTANCE_HIGH);
                channel001.setSound(n_sound, null);
                channel001.enableVibration(true);
                // Creating a channel whose id already exists does not change its sound or
                // importance, so changing the sound needs a new channel id.
                notificationManager.createNotificationChannel(channel001);
                // Call notifications use setAutoCancel(false), so they stay in the shade after
                // being tapped.
                builder = new NotificationCompat.Builder(this, id1)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(devName)
						.setContentText(message)
						.setWhen(System.currentTimeMillis())
						.setSound(n_sound)
						.setAutoCancel(false);
                // Only types 0 to 4 get a tap action here, so type 5 opens nothing on this path
                // even though it built an intent.
                if(Integer.parseInt(mesg_type)<5) {
					// Android 12 and later require an explicit mutability flag, so that branch
					// passes FLAG_MUTABLE alone instead of FLAG_UPDATE_CURRENT.
					builder.setContentIntent( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) ? PendingIntent.getActivity( this, AppUtils.getMillisecondsOfUptime(), intent, PendingIntent.FLAG_MUTABLE ) : PendingIntent.getActivity( this, AppUtils.getMillisecondsOfUptime(), intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
				}
				// Posting with an id that is already showing replaces that notification.
				notificationManager.notify( AppUtils.getMillisecondsOfUptime(), builder.build() );
			}else {
	            n_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	            String id = "alarm001";
	            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(devName)
						.setContentText(message)
						.setWhen(System.currentTimeMillis())
						.setSound(n_sound)
						.setAutoCancel(true);
				if(Integer.parseInt(mesg_type)<5) {
					builder.setContentIntent( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) ? PendingIntent.getActivity( this, AppUtils.getMillisecondsOfUptime(), intent, PendingIntent.FLAG_MUTABLE ) : PendingIntent.getActivity( this, AppUtils.getMillisecondsOfUptime(), intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
				}
				notificationManager.notify( AppUtils.getMillisecondsOfUptime(), builder.build() );
			}

		} else {
            // Before Android 8.0 sound is set per notification: call types use the resource id
            // AppUtils.soundResIds[1], others the default notification sound.
            Uri defaultSoundUri ;
            if (mesg_type.equals("4") || mesg_type.equals("0")) {
                defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + AppUtils.soundResIds[1]);
            } else {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            Log.i("aaaa", "8.0 以下n_sound:" + defaultSoundUri);
            // Here a tap action is attached whenever an intent exists, so type 5 does open
            // SplashScreenActivity. The random UUID hash as request code makes it unlikely that
            // two PendingIntents match and share extras.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(devName)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setSound(defaultSoundUri)
                    .setAutoCancel(true)
                    .setContentIntent( intent == null ? null : PendingIntent.getActivity( this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT ) );

            notificationManager.notify( AppUtils.getMillisecondsOfUptime(), notificationBuilder.build() );
        }
    }

    /**
     * A message with an empty data map posts nothing from here.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.i("aaaa", "Message data payload: " + message.getData());
            showNotification(message.getData());
        }
        message.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token != null) {
            Log.i("aaaa", "MyFirebaseMessagingService: gcm_token: " + token);
            // The token is saved under gcm_token with os set to 1, and is copied into PushConfig's
            // static fields with channel FCM.
            PrefsUtil.putString( this, "gcm_token", token );
            PrefsUtil.putString( this, "os", "1" );
            Log.i("aaaa","default new fcm token: "+token);
            PushConfig.token = token;
            PushConfig.channel = "FCM";
            String issyn= PrefsUtil.getString(this,"issynspush","");
            // Resync happens when mapping_ok is not "ok" while HostFragment.hostDevices has
            // entries, or when issynspush is "yes"; otherwise the token is only stored.
            if( (!PrefsUtil.getString(this,"mapping_ok","").equals("ok") && HostFragment.hostDevices.size()>0) ||issyn.equals("yes") )
            {
                Log.i("aaaa","获取token在同步之后，需要重新同步");
                // startSync is posted to run later on the main thread, while
                // syncPushSubscription(1) below runs at once on the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run() {
						MappingSync.getInstance().startSync(MyFirebaseMessagingService.this);
					}
				});
                // The subscription update is skipped when HostFragment.instance is null, but the
                // posted mapping sync still runs.
                HostFragment host = HostFragment.instance;
                if(host!=null)
                {
                     host.syncPushSubscription(1);
                }
            }
        }
    }

}
