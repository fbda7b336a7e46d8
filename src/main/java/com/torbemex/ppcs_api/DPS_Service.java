/*
 * Runs a sticky foreground Android service that keeps one background thread blocked in the native
 * DPS_RecvNotify call and turns each received push into a system notification. onCreate and
 * onStartCommand start the receive thread, guarded by the shared running flag. The thread resets
 * DPS through initDps, loops on DPS_RecvNotify, reconnects after network-type errors and stops on
 * -12. showNotification parses each payload and picks the target activity and notification channel
 * from its etype field. A partial wake lock is taken on the first start command and released in
 * onDestroy, which also asks the platform to start the service again.
 */
package com.torbemex.ppcs_api;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrelor.ipcam.lib.util.AESUtil;
import com.google.gson.Gson;
import com.raltazo.acebell.EventList00Activity;
import com.raltazo.acebell.RealLive00Activity;
import com.raltazo.acebell.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import com.google.gson.reflect.TypeToken;
import app.push.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

import app.codec.AppUtils;

public class DPS_Service extends Service {

    /**
     * Filled in onCreate from the private AiPN_Client_DPS preferences; it is an empty string when
     * nothing is saved under dps_Token.
     */
    String token;
    /**
     * Host and port come from PushConfig.dpsServer() when the service object is constructed,
     * before onCreate. initDps passes them unchanged to DPS_Initialize.
     */
    String serverHost = PushConfig.dpsServer().getHost();
    String serverName = PushConfig.DPS_SERVER_NAME;
    int serverPort = PushConfig.dpsServer().getPort();
    /**
     * Shared by the main thread and the receive thread. onCreate and onStartCommand set it true
     * before starting a thread, and the loop runs while it stays true. It becomes false in
     * onDestroy, after a -12 result, or when the loop exits normally.
     */
    Boolean running = false;	// recvTask 运行标识
    /**
     * Guards initDps: once it is true, DPS_Initialize is skipped until one of the DeInitialize
     * paths clears it.
     */
    private boolean dpsInitialized = false; // DPS_Initialize() 已执行标志

    private Intent serviceIntent;           // 当前服务的Intent
    private PowerManager.WakeLock wakeLock = null;  // 电源管理

	Thread recvThread;
	public String logTag = "DPS_Service";
    /**
     * Used as the id of the foreground notification in onStartCommand.
     */
    private final int processId = android.os.Process.myPid();// pid

    // 服务创建时
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref", "DefaultLocale"})
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.v(logTag, "onCreate");

        /*- 取出保存的Token -*/
        SharedPreferences sharePreferences;
        sharePreferences = this.getSharedPreferences("AiPN_Client_DPS", Context.MODE_PRIVATE);
        this.token = sharePreferences.getString("dps_Token", "");   // dps_token

        /*- 初始化DPS -*/
        this.initDps();

        /*- 启动DPS_RecvNotify() -*/
        this.running = true;                            // 设置Thread Run标志
        // onCreate has already initialized DPS at this point, but the thread tears that session
        // down and initializes again as its first step.
        this.recvThread = new Thread(recvTask);         // 创建接收Thread
        Log.v(logTag, "onCreate - readthread.start");
        this.recvThread.start();                        // 启动接收Thread
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only the first start command creates and acquires the lock, because acquireWakeLock does
        // nothing while the field is non-null.
        acquireWakeLock();
        serviceIntent = intent;
        Log.v(logTag, "onStartCommand");

        if(!this.running){  // 防止多次启动DPS recvThread
            this.running = true;
            this.recvThread = new Thread(recvTask);
            Log.v(logTag, "onStartCommand - readthread.start");
            this.recvThread.start();
        }

        // Foreground Notification
        startForeground(processId, createForegroundNotification(intent));

        return START_STICKY;    // onStartCommand()返回此值, 当Android杀死进程后,保持Service状态为开始状态，但不保留传递过来的intent对象
    }

    /**
     * Runs on recvThread. It resets and initializes the native DPS session, then blocks in
     * DPS_RecvNotify until running turns false. Whether the loop ends or an exception escapes, the
     * final DeInitialize closes the session and clears dpsInitialized.
     */
    private Runnable recvTask = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] notifyBuffer = new byte[1408];   // 存储推送内容
                int notifySize[] = new int[1];
                int ret = 0;

                // onCreate left dpsInitialized true, so the flag is cleared here. Without this,
                // initDps would log AlreadyInitialized and return -1 without calling
                // DPS_Initialize.
                DPS_API.DPS_DeInitialize();
                dpsInitialized = false;

                logDebug("DPS_RecvNotify Thread - Init: " + initDps());

                // Loop
                while (DPS_Service.this.running) {
                    // 接收推送内容
                    Arrays.fill(notifyBuffer, (byte) 0);
                    // notifySize[0] goes in as the buffer capacity (1408 bytes) and comes back as
                    // the received length, so it must be reset before every call.
                    notifySize[0] = notifyBuffer.length;
                    Log.d("DPS_Service", "will DPS_RecvNotify " + PushConfig.recvKey);
                    // 24 * 3600000 ms is a 24-hour timeout, so a single call can wait up to a day
                    // for a push.
                    ret = DPS_API.DPS_RecvNotify(PushConfig.recvKey, notifyBuffer, notifySize, 24 * 3600000);   // 阻塞式接收
                    Log.d("DPS_Service", "did DPS_RecvNotify return " + ret);

                    // 异常处理
                    if(ret < 0) {
                        // Negative results other than -12, -1, -8 and -7 match neither branch, so
                        // the loop calls DPS_RecvNotify again at once with no pause.
                        logDebug("DPS_RecvNotify Thread ret: " + ret);

                        if (ret == -12) {    // ERROR_DPS_OnRecvNotify, 在收取notify时调用DPS_RecvNotify
                            DPS_Service.this.running = false;   // 停止调用DPS_RecvNotify
                        }
                        else if(ret == -1 || ret == -8 || ret == -7){   // -1:被外部调用的DPS_DeInitialize()中断 ; -8:接收数据失败 ; -7:网络连接不上
                            // DPS_RecvNotify被外部的DPS_DeInitialize中断, 此时,必须重新Init
                            DPS_API.DPS_DeInitialize();
                            dpsInitialized = false;

                            logDebug("DPS_RecvNotify Thread - reInit in thread: " + initDps()); // 重连
                            // Waits 20 seconds before the next attempt. An interrupt from
                            // onDestroy during this sleep throws InterruptedException, which jumps
                            // to the outer catch and then to the final DeInitialize.
                            Thread.sleep(20*1000);
                        }
                    }
                    else{
                        // DPS_RecvNotify()返回成功
                        int recvSize = Math.max(0, Math.min(notifySize[0], notifyBuffer.length));
                        // recvSize clamps the reported length into 0..1408; for example, a
                        // reported 2000 gives 1408 and -3 gives 0. The bytes are decoded with the
                        // platform default charset.
                        String str = new String(Arrays.copyOf(notifyBuffer, recvSize));

                        Log.v(logTag, "DPS_RecvNotify:\n" + str);                                     // get Notify
                        int type = (int) System.currentTimeMillis();

                        try {
                            // Catching RuntimeException here keeps one malformed push from ending
                            // the receive thread.
                            showNotification(getBaseContext(), str, type, 1);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                    }
                } // end while

                // Reached only when the loop exits normally. If an exception escapes, the catch
                // below runs instead and running is not reset here.
                DPS_Service.this.running = false;   // 接收线程不运行
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every exit from run(), normal or exceptional, so the native session is
            // closed whenever the thread ends.
            DPS_API.DPS_DeInitialize();
            dpsInitialized = false;
        } // run()

    }; // recvTask


    @Override
    public void onDestroy() {
        // The flag stops the loop only after the current DPS_RecvNotify returns. The interrupt
        // below cuts short a pending 20-second reconnect sleep.
        this.running = false;       // 停止接收线程标志

        this.recvThread.interrupt();
        this.recvThread = null;

        releaseWakeLock();

        // 销毁服务后被再次启动
        // startService()启动：每次startService()均会调用一次onStartCommand，但只会生成一个Service对象
        Intent intent = new Intent() ;
        intent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
        // Restricting the intent to this app's package keeps the restart request inside the app.
        intent.setPackage(getPackageName()) ;
        // Requests a new start while this instance is being destroyed. If the request resolves to
        // this service, a new instance runs onCreate and starts a fresh receive thread.
        startService(intent);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is used only through start requests.
        return null;
    }
    
    /**
     * Reads content as the notification text, decodes custom_content with AESUtil.decode64 into a
     * string map holding did, dname, etype, dsIndex and timescale, and logs a URL built from an
     * optional SPS object. It then chooses the tap target by etype and posts a notification.
     */
    private static void showNotification(Context context, String dps_msg_json, int id, int ist)
    {
        String did = "", devName="", message="", mesg_type="", dsIndex="",timescale = "";

        // If content, title or custom_content is missing, a JSONException skips every map read.
        // did, devName and mesg_type stay empty, no branch below matches, and a notification with
        // the text " " and no tap action is still posted.
        try {
            JSONObject json = new JSONObject(dps_msg_json);
            String content = json.getString("content");
            json.getString("title");
            String custom_content = json.getString("custom_content");
            message = content;

            String mesg = AESUtil.decode64(custom_content);

            Log.i("aaaa", "mesg:"+mesg);
            // A null or empty decode result ends the method with no notification.
            if(mesg == null || mesg.length() == 0) {
                return;
            }

            Map<String,String> map = null;
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            // Expects a flat JSON object of string values, such as {"did":"x","etype":"1"}. A null
            // or empty map also ends the method without a notification.
            map = gson.fromJson(mesg, type);
            if(map == null || map.size() == 0) {
                return;
            }

            did = map.get("did");
            devName = map.get("dname");
            mesg_type = map.get("etype");
            dsIndex = map.get("dsIndex");
            timescale = map.get("timescale");
            // getJSONObject throws when SPS is absent, so the catch is taken. The map fields are
            // already read by then, so the notification still goes out.
            if(json.getJSONObject("SPS") != null){
                json = json.getJSONObject("SPS");
                String dlInfo = json.getString("DLInfo");
                String fileName = json.getString("FileName");
                // split("P") on "aPb" gives ["a","b"], and index 1 becomes the host part of the
                // logged URL. A DLInfo with no P throws ArrayIndexOutOfBoundsException, which the
                // JSONException catch does not handle.
                String [] new_dlInfo = dlInfo.split("P");

                String url = "http://"+new_dlInfo[1]+"/"+fileName;
                Log.v("DPS_Service", "URL :"+url);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Decodes %XX escapes and '+', so "Front+door%21" becomes "Front door!". devName is
            // null-checked because map.get returns null when dname is absent.
            message = URLDecoder.decode(message,"UTF-8");
            if (devName != null) devName = URLDecoder.decode(devName,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i("aaaa", "firebase notify did="+did+"--devName="+devName+"--message="+message+"--mesg_type="+mesg_type+"--dsindex:"+dsIndex+"--timescale="+timescale);

        // etype must be present, and dsIndex and timescale numeric where parsed. Otherwise a
        // NullPointerException or NumberFormatException leaves this method and the receive
        // loop drops that push.
        Intent intent = null;
        // etype 0 and 4 open RealLive00Activity with dsIndex as an int. etype 1, 2 and 3 open
        // EventList00Activity with dsIndex as a string, plus timescale and etype. etype 5, 6 and
        // unknown values leave intent null, so the notification has no tap action.
        if(mesg_type.equals("0")) {
            intent = new Intent(context, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex",Integer.parseInt(dsIndex));

        }else if(mesg_type.equals("1")) {
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex",dsIndex);
            intent.putExtra("timescale",Integer.parseInt(timescale));
            intent.putExtra("mesg_type",mesg_type);
        }else if(mesg_type.equals("2")) {
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex",dsIndex);
            intent.putExtra("timescale",Integer.parseInt(timescale));
            intent.putExtra("mesg_type",mesg_type);
        }else if(mesg_type.equals("3")) {
            intent = new Intent(context, EventList00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex",dsIndex);
            intent.putExtra("timescale",Integer.parseInt(timescale));
            intent.putExtra("mesg_type",mesg_type);
        }else if(mesg_type.equals("4")) {
            intent = new Intent(context, RealLive00Activity.class);
            intent.putExtra("did", did);
            intent.putExtra("devName", devName);
            intent.putExtra("pushflag", true);
            intent.putExtra("dsIndex",Integer.parseInt(dsIndex));
            intent.putExtra("timescale",Integer.parseInt(timescale));
        }else if(mesg_type.equals("5")) {
        }else if(mesg_type.equals("6")) {
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, call pushes (etype 0 or 4) use channel calling001 with the bundled
        // calling sound. All other pushes go to channel alarm001 with the default notification
        // sound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(mesg_type.equals("4")||mesg_type.equals("0")){// 使用呼叫铃声的通知通道
                Uri notification_sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + com.raltazo.acebell.R.raw.calling_sound);
                Log.i("aaaa", "n_sound:"+notification_sound);
                String name = context.getString(com.raltazo.acebell.R.string.event_calling);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("calling001", name,importance);
                // Configure the notification channel.
                mChannel.setSound(notification_sound,null);
                mChannel.enableVibration(true);
                // Creating a channel whose id already exists does not change its sound or
                // importance, so changes to these settings only take effect where calling001 does
                // not yet exist.
                nm.createNotificationChannel(mChannel);
                // The request code is random for each notification, so FLAG_UPDATE_CURRENT does
                // not overwrite the extras of an earlier, still-visible notification that targets
                // the same activity.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calling001")
                        .setSmallIcon(com.raltazo.acebell.R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText( devName + " " + message)
                        .setWhen(System.currentTimeMillis())
                        .setSound(notification_sound)
                        .setAutoCancel(true)
                        .setContentIntent(intent == null ? null : PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // The notification id is taken from AppUtils.getMillisecondsOfUptime rather than
                // the id argument.
                nm.notify(AppUtils.getMillisecondsOfUptime(), builder.build());
            }else {
                Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm001")
                        .setSmallIcon(com.raltazo.acebell.R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText( devName + " " + message)
                        .setWhen(System.currentTimeMillis())
                        .setSound(notification_sound)
                        .setAutoCancel(true)
                        .setContentIntent(intent == null ? null : PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                nm.notify(AppUtils.getMillisecondsOfUptime(), builder.build());
            }
        }else {
            // Before API 26 there are no channels, so the sound is set on the notification itself.
            // Calls use the packaged resource AppUtils.soundResIds[1]; everything else uses the
            // default notification tone.
            Uri notification_sound = null;
            if(mesg_type.equals("4")||mesg_type.equals("0")) {
                notification_sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + AppUtils.soundResIds[1]);
            }else{
                notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            Log.i("aaaa","n_sound:"+notification_sound);

                //创建 Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(com.raltazo.acebell.R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText( devName + " " + message)
                .setWhen(System.currentTimeMillis())
                .setSound(notification_sound)
                .setAutoCancel(true)
                .setContentIntent(intent == null ? null : PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

            nm.notify(AppUtils.getMillisecondsOfUptime(), builder.build());
        }
    }

    private static void logDebug(String sLog) {
        Log.d("DPS_Service", sLog);
    }

    /**
     * Calls DPS_Initialize with a timeout of 0 only while dpsInitialized is false, and returns its
     * code; otherwise it returns -1 without a native call. The flag is set true even when
     * initialization fails, so a retry happens only after a DeInitialize path clears it.
     */
    @SuppressLint("DefaultLocale")
    public int initDps()
    {
        int ret = -1;
        if(!this.dpsInitialized) {
            ret = DPS_API.DPS_Initialize(this.serverHost, this.serverPort, this.serverName, 0);
            // -2 (already initialized) is not logged as a failure.
            if (ret < 0 && ret != -2)
                logDebug(String.format("DPS_Initialize fail ret=%d[%s]", ret, errorCodeToString(ret)));
            this.dpsInitialized = true;
        }
        else {
            logDebug("DPS_Initialize AlreadyInitialized.");
        }

        return ret;
    }
    
    /**
     * Positive values get a generic message because they are not error codes. Zero and negative
     * values map to the names below; for example, -7 gives ERROR_DPS_FailedToConnectServer, and
     * unlisted negatives give the default text.
     */
    private String errorCodeToString(int error)
    {
        String str = "";

        if(error > 0) return("UnknownError, May be a handle value or Data Size!");

        switch(error) {
            case 0:     str ="NDT_ERROR_NoError"; break;
            case -1:    str = "ERROR_DPS_NotInitialized"; break;
            case -2:    str = "ERROR_DPS_AlreadyInitialized"; break;
            case -3:    str = "ERROR_DPS_TimeOut"; break;
            case -4:    str = "ERROR_DPS_FailedToResolveHostName"; break;
            case -5:    str = "ERROR_DPS_FailedToCreateSocket"; break;
            case -6:    str = "ERROR_DPS_FailedToBindPort"; break;
            case -7:    str = "ERROR_DPS_FailedToConnectServer"; break;
            case -8:    str = "ERROR_DPS_FailedToRecvData"; break;
            case -9:    str = "ERROR_DPS_NotEnoughBufferSize"; break;
            case -10:   str = "ERROR_DPS_InvalidAES128Key"; break;
            case -11:   str = "ERROR_DPS_InvalidToken"; break;
            case -12:   str = "ERROR_DPS_OnRecvNotify"; break;
            case -13:   str = "ERROR_DPS_OnAcquireToken"; break;
            case -14:   str = "ERROR_DPS_NotOnRecvNotify"; break;
            default:str ="Unknown, something is wrong!";break;
        }

        return str;
    }

    private void  acquireWakeLock(){
        if (null == wakeLock){
            PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. acquire() is
            // called without a timeout, so the lock is held until releaseWakeLock runs in
            // onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK| PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (null != wakeLock){
                Log.i("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock(){
        // Clearing the field after release lets a later acquireWakeLock create a new lock.
        if (null != wakeLock && wakeLock.isHeld()){
            Log.i("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Builds the minimal notification required by startForeground: the app's own icon and label,
     * posted on channel mykj.stg.aipn.id.
     */
    private Notification createForegroundNotification(Intent intent){
        PackageManager packageManager = this.getApplication().getPackageManager();
        ApplicationInfo applicationInfo = this.getApplication().getApplicationInfo();
        this.getApplication().getApplicationInfo().loadIcon(this.getPackageManager());

        int smallIcon = applicationInfo.icon;    // 应用图标
        String appName = applicationInfo.loadLabel(packageManager).toString(); // appName

        // 创建通知通道
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before startForeground posts to it. Creating
        // it again on each start command keeps the existing channel with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("mykj.stg.aipn.id", "mykj.stg.aipn.name", NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // 创建Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"mykj.stg.aipn.id");
        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setContentTitle(appName);
        return notificationBuilder.build();
    }

}
