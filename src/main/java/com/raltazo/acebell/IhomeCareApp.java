/*
 * Keeps a static Application instance, applies the saved or system locale to the app and to each
 * created activity, and manages P2P connections by foreground state. Started activities are
 * counted; when the count drops to 0 a disconnect of all hosts is scheduled 30 seconds later. When
 * a resumed activity finds the count at 1, with hosts present and MainActivity active, the pending
 * disconnect is cancelled, the client re-initialized, missing hosts re-added and offline ones
 * reconnected. It also registers a receiver for the app's notify broadcast, which shows each
 * message's action and value as a toast.
 */
package com.raltazo.acebell;

import app.codec.AppUtils;
import app.codec.LocaleHelper;
import app.recode.HostFragment;
import app.startup.StartupHelper;
import app.util.ProtocolMessages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.heytap.msp.push.HeytapPushManager;
import com.raltazo.acebell.bean.HostDevBean;
import com.p2p.pppp_api.AVNotify;
import com.tencent.bugly.crashreport.CrashReport;

import app.device.DeviceClient;

import java.util.Locale;

public class IhomeCareApp extends Application {
    /**
     * Set in onCreate and cleared only by exitRunnable; getInstance returns null before onCreate,
     * including during attachBaseContext.
     */
    private static volatile IhomeCareApp instance = null;
    private Handler handler;
    /**
     * Activities between onStart and onStop; 0 means no activity is started, which both runnables
     * check before acting.
     */
    public int activityCount = 0;

    /**
     * Set when the app goes to the background while MainActivity.instance exists, cleared when the
     * count returns to 1 on resume.
     */
    public boolean pendingExit = false;

    private AvNotifyReceive avNotifyReceiver;

    public static IhomeCareApp getInstance() {
        return instance;
    }

    /* 动态切换不同国家语言  start */
    @Override
    protected void attachBaseContext(Context base) {
        // StartupHelper receives this Application before its base context is attached by
        // super.attachBaseContext below.
        StartupHelper.init(this);

        String sp_language = AppUtils.getStringPref(base, "SP_LANGUAGE");
        String sp_country = AppUtils.getStringPref(base, "SP_COUNTRY");

        Log.i("aaaa", "Application:attachBaseContext: sp_language: " + sp_language + "  ==  sp_country: " + sp_country);

        Locale sys_locale = LocaleHelper.getSystemLocale();
        String sys_language = sys_locale.getLanguage();
        String sys_country = sys_locale.getCountry();

        Log.i("aaaa", "Application:sysLanguage  " + sys_language);
        Log.i("aaaa", "Application:sysCountry  " + sys_country);

        Locale newLocale = null;
        // An empty saved language means follow the system, e.g. a system set to de-AT gives
        // Locale("de", "AT"); a saved language is paired with the saved country, which may be
        // empty.
        if (TextUtils.isEmpty(sp_language)) {
            newLocale = new Locale(sys_language, sys_country);
        } else {
            newLocale = new Locale(sp_language, sp_country);
        }

        Configuration cfg = new Configuration();
        cfg.setLocale(newLocale);

        // The base context is replaced by one carrying the chosen locale, so resources resolved
        // through the Application use it.
        Context context = base.createConfigurationContext(cfg);

        super.attachBaseContext(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //跟随系统语言变化 重新绑定Configuration
        String sp_language = AppUtils.getStringPref(this, "SP_LANGUAGE");
        String sp_country = AppUtils.getStringPref(this, "SP_COUNTRY");

        Locale newLocale = null;
        // Only an empty language selects the system locale here; a saved language with an empty
        // country is applied as is.
        if (TextUtils.isEmpty(sp_language)) {
            newLocale = LocaleHelper.getSystemLocale();
        } else {
            newLocale = new Locale(sp_language, sp_country);
        }

        LocaleHelper.applyLocale(this, newLocale);
    }
    /* 动态切换不同国家语言  end */

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Crash reporting starts only if phone-state permission is already granted at launch;
        // otherwise it stays off for this process.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }

        // Created on the main thread, so the delayed disconnect runs on the same thread as the
        // lifecycle callbacks that change activityCount.
        handler = new Handler();

        instance.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            /* 动态切换不同国家语言  start */
                            String sp_language = AppUtils.getStringPref(activity, "SP_LANGUAGE");
                            String sp_country = AppUtils.getStringPref(activity, "SP_COUNTRY");

                            Log.i("aaaa", "onActivityCreated  sp_language: " + sp_language + " ===== sp_country: " + sp_country);

                            // Unlike attachBaseContext, a missing country also falls back to the
                            // system locale, e.g. a saved "fr" with no country gives the system
                            // locale for the activity but French for the application context.
                            if (TextUtils.isEmpty(sp_language) || TextUtils.isEmpty(sp_country)) {
                                Locale sys_locale=LocaleHelper.getSystemLocale();
                                String sys_language = sys_locale.getLanguage();
                                String sys_country = sys_locale.getCountry();
                                Log.i("aaaa", "onActivityCreated  sysLanguage: " + sys_language + " ===== sysCountry: " + sys_country);
                                LocaleHelper.applyLocale(activity, new Locale(sys_language,sys_country));
                            }
                            else{
                                Locale newLocale = new Locale(sp_language, sp_country);
                                LocaleHelper.applyLocale(activity, newLocale);
                            }
                            /* 动态切换不同国家语言  end */
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                            ++activityCount;

                            Log.i("aaaa", "onActivityStarted mFinalCount:" + activityCount);
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            Log.i("aaaa", "onActivityResumed mFinalCount:" + activityCount);
                            // A count of 1 at resume is treated as a return from the background (0
                            // to 1). A disconnect still within its 30 seconds is cancelled, the
                            // client is initialized, hosts unknown to it are re-added, then hosts
                            // marked offline (0) reconnect with their stored passwords.
                            if (activityCount == 1) {
                                IhomeCareApp.this.pendingExit = false;
                                if (HostFragment.hostDevices.size() > 0) {
                                    if (MainActivity.isActive == 1) {
                                        IhomeCareApp.this.handler.removeCallbacks(disconnectRunnable);

                                        /* 每次进入前台的时候 未找到的设备重新添加 */
                                        DeviceClient.getInstance().initialize();
                                        for (HostDevBean info : HostFragment.hostDevices) {
                                            if (DeviceClient.getInstance().getCameraInfo(info.did) == null) {
                                                DeviceClient.getInstance().addDevice(info.did);
                                            }

                                            /* 每次进入前台的时候 已断开连接就去重新连接 */
                                            if (info.online == 0) {
                                                Log.i("aaaa", "回到前台重新连接:" + info.did);
                                                DeviceClient.getInstance().connect(info.did, info.pw);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            --activityCount;

                            Log.i("aaaa", "onActivityStopped mFinalCount:" + activityCount);
                            // At 0 no activity is started; hosts are disconnected only after 30
                            // seconds so that a quick return can cancel the wait in
                            // onActivityResumed.
                            if (activityCount == 0) {
                                // 应用退到背景
                                if (activityCount == 0 && MainActivity.instance != null) {
                                    IhomeCareApp.this.pendingExit = true;
                                }

                                if (HostFragment.hostDevices.size() > 0) {
                                    // 30秒之后断开所有连接
                                    IhomeCareApp.this.handler.postDelayed(disconnectRunnable, 30 * 1000);
                                }
                            }
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity,
                                                                Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                        }
                    }
        );

        HeytapPushManager.init(this, true);

        avNotifyReceiver = new AvNotifyReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raltazo.acebell.avnotify");
        // The app's own broadcast: a receiver says that no other app sends to it (a flag from Android 13,
        // required from Android 14 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(avNotifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(avNotifyReceiver, filter);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android calls onTerminate only in emulated process environments, so on devices the
        // receiver stays registered for the life of the process.
        if (avNotifyReceiver != null) {
            unregisterReceiver(avNotifyReceiver);
        }
    }

    /**
     * Handles the app's notify broadcast by toasting the parcelable "av_notify_msg" extra as its
     * action and value joined by "----".
     */
    public class AvNotifyReceive extends BroadcastReceiver {
        IhomeCareApp app = IhomeCareApp.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("aaaa", "SIoctrlNotifyMessage in");
            if (intent != null) {
                if ("com.raltazo.acebell.avnotify".equals(intent.getAction())) {
                    AVNotify.SIoctrlNotifyMessage avNotifyMsg = (AVNotify.SIoctrlNotifyMessage) intent.getParcelableExtra("av_notify_msg");
                    Log.i("aaaa", "SIoctrlNotifyMessage:" + avNotifyMsg);
                    ProtocolMessages.showToast(app, avNotifyMsg.action + "----" + avNotifyMsg.value);
                }
            }
        }
    }

    /**
     * Re-checks activityCount when it runs, so connections stay open if an activity has started in
     * the meantime. Each host is disconnected and marked offline (0), which lets the resume path
     * reconnect it, and the client is released after all hosts.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityCount == 0) {
                for(HostDevBean info: HostFragment.hostDevices) {
                    DeviceClient.getInstance().disconnect(info.did);
                    /* 断开P2P连接刷新HostFragment.hostDevices里面设备的online状态 */
                    info.online = 0;
                }
                DeviceClient.getInstance().release();
                Log.i("aaaa", "进入背景断开连接释放P2P完成");
            }
        }
    };

    /**
     * Does nothing while any activity is started; otherwise finishes MainActivity, clears the
     * static instance and kills this process, so nothing after killProcess runs.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityCount == 0) {
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                if (instance != null) {
                    instance = null;
                }
                Log.i("aaaa", "app 完全退出");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
}
