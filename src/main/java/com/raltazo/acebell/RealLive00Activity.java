/*
 * Shows the live video of one channel of a paired camera or doorbell host, and runs the answer,
 * reject and hang-up flow when the screen is opened from a push notification. onCreate works out
 * the device id and channel from intent extras or an encoded payload, looks up the host, and
 * attaches the OpenGL views to the DeviceClient singleton; onResume then starts the stream and
 * onPause stops it. Device replies arrive through DeviceCallback, are re-posted to uiHandler keyed
 * by the first response code, and move the state held in hostDevBean.online (0, 1, 2, 3), which
 * checkOnline uses to gate user actions. Server replies over HTTP go to legacyHandler, which can
 * unlink a device the account no longer lists. Recording, snapshot and speaking states are kept as
 * integer tags on their buttons.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.util.AESUtil;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView265Hw;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.greenrobot.eventbus.EventBus;
import com.raltazo.acebell.activity.BaseActivity;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.db.ConfigStore;

import app.device.CameraInfo;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.ui.UnlockPwdDialog;

import app.event.SnapshotEvent;

import app.recode.HostFragment;

import app.net.CryptoUtil;
import app.net.HttpTask;
import app.net.ImageLoader;

import app.push.PushConfig;

import app.sync.MappingSync;

import app.codec.AppUtils;
import app.codec.ClickGuard;

import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves as the device callback, click and touch listener, gesture listener and GL
 * frame callback, so DeviceClient and both GL views all call back into it. setCallback is called
 * both in initViews and in onResume, so the callback is restored whenever the screen comes back.
 */
public class RealLive00Activity extends BaseActivity implements DeviceCallback, View.OnClickListener,  View.OnTouchListener,
        GestureDetector.OnGestureListener, OpenGLCameraCallback, RealLiveInfoInterface {
    /**
     * Set to 1 in onCreate and back to 0 in onDestroy, so other code can tell whether this screen
     * exists.
     */
    public static int isLiveActive;

    private RelativeLayout rlTitle;
    private TextView tvTitle;

    private TextView tvScale;
    private ImageView ivTmp;
    private OpenGLCameraView glCameraView;
    private OpenGLCameraView265Hw glCameraView265;
    private LinearLayout llRecordTime;
    private TextView tvRecordTime;


    private LinearLayout llMenu, llQuality;

    private ImageView ivLiveFullscreen, ivSpeak, ivUnlock,ivBack;//底部控制按钮

    private ImageView ivRecord, ivSnapshot;//视频,截图
    private TextView tvQuality,tvQualityHd,tvQualityQvga;//画质

    private RelativeLayout rlCalling,rlCameraBg;
    private TextView tvAnswer,tvReject,tvHangup,tvCallingStatus;
    private ImageView ivRecordPoint,ivCalling;
    /**
     * A single progress dialog shared by whichever request is pending. Each reply path dismisses
     * it and sets it to null, so every new request assigns a fresh dialog.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * DeviceClient singleton. onCreate finishes the screen when it is null, so the rest of the
     * class assumes it is set.
     */
    private DeviceClient cameraManager = null;
    /**
     * Last frame size reported by onFrameSizeChanged. toggleRecording refuses to start until both
     * values are positive, and a restarted recording reuses them.
     */
    private int videoWidth,videoHeight;
    /**
     * initViews and onConfigurationChanged overwrite this with Configuration.ORIENTATION_* values
     * (portrait 1, landscape 2), which are the values every comparison in this class checks.
     */
    private int orientation = 1; //ACT_ORIENTATION_VERTICAL = 1; ACT_ORIENTATION_LANDSCAPE = 2;
    /**
     * Stream quality sent in the start command. 1 highlights the HD entry and 2 the QVGA entry,
     * and switchQuality ignores a request for the current value.
     */
    private int quality = 2;//视频质量

    /**
     * Static, so it keeps the last viewed host between instances. The reply handlers and
     * onBitmapCaptured read it, and onCreate returns early when the lookup gives null.
     */
    private static HostDevBean hostDevBean;
    /**
     * Set only by exitLive in portrait. It stops a second exit, keeps onPause from stopping the
     * stream again, and makes onBitmapCaptured save the frame as the device thumbnail instead of a
     * user photo.
     */
    private boolean isFinishing = false;
    /**
     * True when the screen was opened by a push, either through the flag extra or through a
     * decoded payload. It selects the call UI, suppresses the loading dialog when the stream
     * starts, and changes how exitLive tears things down.
     */
    private boolean isPushLaunch = false;
    /**
     * True between onResume and onPause. Connection toasts, and the automatic stream request after
     * authentication, happen only while it is set.
     */
    private boolean isResumed = false;
    /**
     * Cleared in onResume. When it is set, stopLive puts 2 instead of 0 in the second field of the
     * stop command.
     */
    private boolean isSpeakingStop = false;
    /**
     * Set when the user answers a call. onResume then shows the call-ended dialog instead of
     * restarting the stream, and in portrait a tap reveals the menu.
     */
    private boolean isDoorbellCall = false;
    private String hostName,did;
    /**
     * Index into hostDevBean's camera list. It becomes 1000 when the channel extra is absent; 1000
     * fails the size checks before lookups, so the unlock button then keeps its layout default.
     */
    private int channel = -1;
    /**
     * Audio format value passed in the speak start command and the reject command.
     */
    private int speakFormat = 82;
    private boolean isMenuVisible = false;
    /**
     * Built with this activity as its listener. onTouch feeds it every touch on either GL view,
     * and only single taps are acted on.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Read once in onCreate and only logged; each decision calls getConnectMode instead.
     */
    private int connMode = -1;
    private byte connFlag = 2;
    /**
     * Media selector packed into the start-stream command. The initial start and quality changes
     * both send SIO_TYPE_ALL.
     */
    private int mediaType = ProtocolMessages.SioType.SIO_TYPE_ALL.getValue();
    /**
     * Filled by updateScreenSize. In landscape with a navigation bar, the width includes the bar
     * height so the video spans the whole display.
     */
    private int screenWidth = 0,screenHeight = 0;
    /**
     * Handles replies to HttpTask and ImageLoader requests. what 2 is the device-list reply from
     * fetchDeviceList, and what 4 is the reply to deleting a push mapping id. Exceptions in either
     * branch are printed and swallowed, so a malformed reply does not crash the main thread.
     */
    private Handler legacyHandler = new Handler(){
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // The loading dialog is closed before parsing, so it is gone even when parsing
                    // opens a dialog of its own.
                    case 2:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null)
                            parseDeviceList(msg.obj.toString());

                        break;
                    case 4:
                        if (msg.obj != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(msg.obj.toString());
                                // A missing status key counts as a failed request. Only status "0"
                                // or "-2" removes the mid from the local store.
                                if (jsonObj.has("status")) {
                                    String status = jsonObj.getString("status");
                                    if (status != null) {
                                        if ("0".equals(status) || "-2".equals(status)) {
                                            String mid = jsonObj.getString("mid");
                                            Log.i("aaaa", "del mid:" + mid);
                                            // parseInt throws on a non-numeric mid; the
                                            // surrounding catch absorbs it and nothing is deleted.
                                            long isok = ConfigStore.getInstance(RealLive00Activity.this).deleteDelMid(Integer.parseInt(mid));
                                            if (isok > 0) {
                                                Log.i("aaaa", "del_delMid:" + mid + " ok");
                                            }
                                        }
                                    } else {
                                        ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getString(R.string.sys_err));
                                    }
                                } else {
                                    ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getString(R.string.http_request_failed));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Checks whether the server still lists the viewed host for this account; if not, removes the
     * host from the local store, prefs, DeviceClient and the cached host list, then tells the user
     * and exits. Status "0" with a non-empty list searches for a matching did. Status "0" with an
     * empty list, and status "-2", remove the host. Status "-1" only shows a toast. Status "-3"
     * and "-4" clear the token and all mappings. Other status values do nothing.
     */
    private void parseDeviceList(String r_msg){
        // Each entry is a string map. uid and pwd arrive encrypted and are decrypted with
        // CryptoUtil before the did comparison.
        GsonResultBean<List<Map<String, String>>> resultBean = new Gson().fromJson(r_msg, new TypeToken<GsonResultBean<List<Map<String, String>>>>() {
        }.getType());
        if ("0".equals(resultBean.getStatus())) {
            List<Map<String, String>> list = resultBean.getData();
            if (list != null && list.size() > 0) {
                boolean isExsit = false;
                for (Map<String, String> inst : list) {
                    // Integer.parseInt on id and shareDeviceId throws if either key is missing.
                    // The exception reaches the outer catch in legacyHandler, and the rest of the
                    // parse is skipped.
                    HostDevBean mhostDevBean = new HostDevBean(Integer.parseInt(inst.get("id")),
                            CryptoUtil.decrypt(inst.get("uid")), CryptoUtil.decrypt(inst.get("pwd")),
                            inst.get("name"), inst.get("type"),
                            Boolean.parseBoolean(inst.get("isShareDevice")));
                    mhostDevBean.shareDeviceId = Integer.parseInt(inst.get("shareDeviceId"));
                    Log.i("aaaa", "device id :" + mhostDevBean.id + "---did:" + mhostDevBean.did
                            + "--name:" + mhostDevBean.name + "--type:" + mhostDevBean.dev_type + "---isShareDevice:" +mhostDevBean.isShareDevice);
                    // Matching is by decrypted did only, and the first hit ends the loop.
                    if (mhostDevBean.did.equals(hostDevBean.did)) {
                        isExsit = true;
                        break;
                    }
                }
                // The host is missing from a valid list, so it is unlinked locally and from the
                // device client before the user is told.
                if (!isExsit) {
                    ConfigStore.getInstance(RealLive00Activity.this).deleteDevice(hostDevBean.id);
                    PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_switch");
                    cameraManager.removeDevice(hostDevBean.did);
                    cameraManager.disconnect(hostDevBean.did);
                    HostFragment.hostDevices.clear();
                    AppUtils.setStringPref(RealLive00Activity.this, hostDevBean.did + "snapshot", "");
                    // When the stored "_isnewpush" value equals its own key, the else branch runs
                    // instead. Otherwise the saved mapping id, if any, is deleted on the server
                    // and from the local store.
                    String newpush = AppUtils.getStringPref(RealLive00Activity.this, hostDevBean.did + "_isnewpush");
                    if (!newpush.equals(hostDevBean.did + "_isnewpush")) {
                        String mid = PrefsUtil.getString(RealLive00Activity.this, hostDevBean.did + "_m", "");
                        if (mid.length() > 0) {
                            // The server reply comes back to legacyHandler as what 4, which calls
                            // deleteDelMid for the same mid on status "0" or "-2".
                            ImageLoader.requestDeleteMid(RealLive00Activity.this, mid, legacyHandler, 4);
                            PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_m");
                            long isok = ConfigStore.getInstance(RealLive00Activity.this).deleteAddMid(mid);
                            if (isok > 0) {
                                Log.i("aaaa", "推送设备不存在移除Mid:" + mid + " ok");
                            }
                        }

                    } else {
                        if (PrefsUtil.getInt(RealLive00Activity.this, hostDevBean.did + "_switch") == 1) {
                            AppUtils.unsubscribeDevice(RealLive00Activity.this, hostDevBean.did);
                        }
                    }
                    // Single-button dialog whose button both exits the live view and dismisses the
                    // dialog.
                    final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                    alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), getString(R.string.the_device_is_limited), getString(R.string.recode_setting_off)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeAfterDialog();
                                    alertDialog.dismiss();
                                }
                            });
                }

            } else {
                ConfigStore.getInstance(RealLive00Activity.this).deleteDevice(hostDevBean.id);
                PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_switch");
                cameraManager.removeDevice(hostDevBean.did);
                cameraManager.disconnect(hostDevBean.did);
                HostFragment.hostDevices.clear();
                AppUtils.setStringPref(RealLive00Activity.this, hostDevBean.did + "snapshot", "");
                String mid = PrefsUtil.getString(RealLive00Activity.this, hostDevBean.did + "_m", "");
                if (mid.length() > 0) {
                    ImageLoader.requestDeleteMid(RealLive00Activity.this, mid, legacyHandler, 4);
                    PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_m");
                    long isok = ConfigStore.getInstance(RealLive00Activity.this).deleteAddMid(mid);
                    if (isok > 0) {
                        Log.i("aaaa", "del_addMid111:" + mid + " ok");
                    }
                }
                final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off)
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeAfterDialog();
                                alertDialog.dismiss();
                            }
                        });
            }
        } else {
            String status = resultBean.getStatus();
            if ("-1".equals(status)) {
                ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getString(R.string.platform_error));
            } else if ("-2".equals(status)) {
                // Status "-2" also deletes the host's app directory. Nothing happens when
                // hostDevBean is null.
                if (hostDevBean != null) {
                    ConfigStore.getInstance(RealLive00Activity.this).deleteDevice(hostDevBean.id);
                    PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_switch");
                    cameraManager.removeDevice(hostDevBean.did);
                    cameraManager.disconnect(hostDevBean.did);
                    AppUtils.setStringPref(RealLive00Activity.this, hostDevBean.did + "snapshot", "");
                    String mid = PrefsUtil.getString(RealLive00Activity.this, hostDevBean.did + "_m", "");
                    String pathFile = AppUtils.ensureAppDir(RealLive00Activity.this, hostDevBean.did);
                    if (pathFile != null) {
                        AppUtils.deletePath(pathFile);
                    }
                    AppUtils.setStringPref(RealLive00Activity.this, hostDevBean.did + "snapshot", "");
                    if (mid.length() > 0) {
                        ImageLoader.requestDeleteMid(RealLive00Activity.this, mid, legacyHandler, 4);
                        PrefsUtil.remove(RealLive00Activity.this, hostDevBean.did + "_m");
                        long isok = ConfigStore.getInstance(RealLive00Activity.this).deleteAddMid(mid);
                        if (isok > 0) {
                            Log.i("aaaa", "del_addMid:" + mid + " ok");
                        }
                    }

                    HostFragment.hostDevices.clear();
                    final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                    alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeAfterDialog();
                                    alertDialog.dismiss();
                                }
                            });
                }
            } else if ("-3".equals(status) || "-4".equals(status)) {
                // Runs before the cached host list is cleared below, because it reads that list to
                // collect the mapping ids.
                removeMappings();
                AppUtils.setStringPref(RealLive00Activity.this, "token", "");
                HostFragment.resetP2P();
                MappingSync.syncState = 0;
                HostFragment.hostDevices.clear();
                final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off)
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeAfterDialog();
                                alertDialog.dismiss();
                            }
                        });
            }
        }
    }
    /**
     * Every dialog button in parseDeviceList calls this, so they all leave through the normal exit
     * path.
     */
    private void closeAfterDialog(){
        RealLive00Activity.this.exitLive();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_live00);
        // Set before the early returns; onDestroy still resets it after finish is called here.
        isLiveActive = 1;
        cameraManager = DeviceClient.getInstance();
        Log.i("aaaa","m_IpCamManager == null----"+(cameraManager == null));
        if (cameraManager == null) {
            ProtocolMessages.showToast(this,getString(R.string.init_fail));
            finish();
            return;
        }
        // 设置横竖屏状态
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A stored "os" value of "8" reads everything through getExtras(); any other value uses
        // the typed Intent getters. Both branches accept the same three launch shapes.
        String os = PrefsUtil.getString(this, "os", "");
        Log.d("aaaa", "RealLive00Activity: os: "+os);
        if(os.equals("8")) {
            Intent mintent = getIntent();
            // 接收通知跳转传递过来的参数
            Bundle extras = mintent.getExtras();
            Log.i("aaaa", "mintent:" + extras);
            // The push flag may arrive as a boolean extra or as the string "true". The string form
            // is honoured only when the boolean read gave false.
            isPushLaunch = getIntent().getBooleanExtra("pushflag", false);
            if ("true".equals(getIntent().getStringExtra("pushflag"))&&isPushLaunch==false) {
                isPushLaunch = true;
            }
            // Base64-encoded JSON map, used when the launch carries a payload instead of separate
            // extras.
            String payload = extras.getString("payload","");
            // Push extras are devName, did and dsIndex. A non-empty string dsIndex overrides the
            // int read; for example "2" sets channel to 2.
            if (isPushLaunch) {
                hostName = extras.getString("devName");
                did = extras.getString("did");
                channel = extras.getInt("dsIndex", 1000);
                String timestr = extras.getString("timescale","");
                String dsIndex = getIntent().getStringExtra("dsIndex");
                if (dsIndex!=null&&dsIndex.length()>0)
                {
                    channel = Integer.parseInt(dsIndex);
                }

                // A push launch may find the host cache empty, so it is reloaded from the local
                // store before findHost runs.
                if (HostFragment.hostDevices.size()==0){
                    HostFragment.hostDevices  = ConfigStore.getInstance(getApplicationContext()).getDevices(0);
                }
                Log.i("aaaa","88888hostName:"+hostName+"DID:"+did+"chn:"+channel+"ispush:"+isPushLaunch+"time:"+timestr);
                // Asks the server whether the host is still on the account. The request is only
                // sent when MainActivity reports itself inactive.
                fetchDeviceList();
            }
            else
            {
                if (payload!=null&&payload.length()>0){
                    // The decoded payload is JSON with did, dsname, dsIndex and timescale, and
                    // dsIndex must parse as an integer.
                    String mesg = AESUtil.decode64(payload);
                    Log.i("aaaa","mesg:"+mesg);
                    Map<String, String> mPayload = new Gson().fromJson(mesg, new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (mPayload.size()>0){
                        did = mPayload.get("did");
                        hostName = mPayload.get("dsname");
                        channel = Integer.parseInt(mPayload.get("dsIndex"));
                        String timestr = mPayload.get("timescale");
                        isPushLaunch = true;
                        if (HostFragment.hostDevices.size()==0){
                            HostFragment.hostDevices  = ConfigStore.getInstance(getApplicationContext()).getDevices(0);
                        }
                        Log.i("aaaa","88888hostName:"+hostName+"DID:"+did+"chn:"+channel+"ispush:"+isPushLaunch+"time:"+timestr);
                        fetchDeviceList();
                    } else {
                        // An empty payload map falls back to the _did and hostName extras.
                        extras = getIntent().getExtras();
                        did = extras.getString("_did");
                        hostName = extras.getString("hostName");
                    }
                } else {
                    // Regular launch from the device list: _did, _chn (default 1000) and hostName.
                    extras = getIntent().getExtras();
                    did = extras.getString("_did");
                    channel = extras.getInt("_chn", 1000);
                    hostName = extras.getString("hostName");
                }
            }
        } else {
            isPushLaunch = getIntent().getBooleanExtra("pushflag", false);
            if ("true".equals(getIntent().getStringExtra("pushflag"))&&isPushLaunch==false) {
                isPushLaunch = true;
            }
            String payload = getIntent().getStringExtra("payload");
            if (isPushLaunch) {
                hostName = getIntent().getStringExtra("devName");
                did = getIntent().getStringExtra("did");
                channel = getIntent().getIntExtra("dsIndex", 1000);
                String dsIndex = getIntent().getStringExtra("dsIndex");
                if (dsIndex!=null&&dsIndex.length()>0) {
                    channel = Integer.parseInt(dsIndex);
                }
                if (HostFragment.hostDevices.size()==0){
                    HostFragment.hostDevices  = ConfigStore.getInstance(getApplicationContext()).getDevices(0);
                }
                fetchDeviceList();
            }
            else
            {
                if (payload!=null&&payload.length()>0){
                    String mesg = AESUtil.decode64(payload);
                    Log.i("aaaa","mesg:"+mesg);
                    Map<String, String> mPayload = new Gson().fromJson(mesg, new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (mPayload.size()>0){
                        did = mPayload.get("did");
                        hostName = mPayload.get("dsname");
                        channel = Integer.parseInt(mPayload.get("dsIndex"));
                        String timestr = mPayload.get("timescale");
                        isPushLaunch = true;
                        Log.i("aaaa","88888hostName:"+hostName+"DID:"+did+"chn:"+channel+"ispush:"+isPushLaunch+"time:"+timestr);
                        if (HostFragment.hostDevices.size()==0){
                            HostFragment.hostDevices  = ConfigStore.getInstance(getApplicationContext()).getDevices(0);
                        }
                        fetchDeviceList();
                    } else {
                        Bundle extras = getIntent().getExtras();
                        did = extras.getString("_did");
                        hostName = extras.getString("hostName");
                    }
                } else {
                    Bundle extras = getIntent().getExtras();
                    did = extras.getString("_did");
                    channel = extras.getInt("_chn", 1000);
                    hostName = extras.getString("hostName");
                }
            }
        }

        Log.i("aaaa", "from push mesg---> did " + did + ",mHostDatas.size:" + HostFragment.hostDevices.size() + "pushflag:" + isPushLaunch+"--chn:"+channel);
        // findHost looks the did up among the cached hosts. If it fails, the app restarts from the
        // splash screen.
        hostDevBean = HostFragment.findHost(RealLive00Activity.this, did);

        if (hostDevBean == null) {
            startActivity(new Intent(this,SplashScreenActivity.class));
            finish();
            return;
        }
        Log.i("aaaa", "Reallive.hostDevBean.stCamera.size: "+ RealLive00Activity.hostDevBean.getstCamList().size());
        if (isPushLaunch) {
            // CameraInfo is read before init and configure, so an existing registration for the
            // did is detected first.
            CameraInfo cameraInfo = DeviceClient.getInstance().getCameraInfo(hostDevBean.did);
            DeviceClient.getInstance().init(this.getApplicationContext());
            DeviceClient.getInstance().configure(this.getApplicationContext(), AppUtils.getClientConfig(this));
            // Only a device the client does not know yet is registered with connect mode 126 and
            // connected with the stored password.
            if (cameraInfo == null) {
                cameraManager.addDevice(hostDevBean.did);
                cameraManager.setConnectMode(hostDevBean.did, 126);
                cameraManager.connect(hostDevBean.did, hostDevBean.pw);
            }
        }
        // Static flag on DeviceClient, set once the live view is committed to this host.
        DeviceClient.liveViewActive = true;
        connMode = cameraManager.getConnMode(did);
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Communication mode routes audio for two-way talk. exitLive, onPause and onStop switch it
        // back to a non-call mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(dm);
        //屏幕宽度
        screenWidth = dm.widthPixels;

        initViews(orientation);
        // The portrait video box is 16:9 of the screen width; for example, 1080 px wide gives
        // 1080*9/16 = 607 px high after integer division.
        glCameraView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
        glCameraView265.setViewSize(screenWidth, screenWidth * 9 / 16, false);
        // For push launches the video is anchored under the title bar instead of centred
        // vertically, which leaves room for the call panel.
        if (isPushLaunch) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlCameraBg.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.BELOW, rlTitle.getId());
            rlCameraBg.setLayoutParams(params);
        }

        // Guards against an empty or short camera list. The same check runs again when the
        // camera-list reply (33111) fills the list.
        if (hostDevBean.getstCamList().size() > channel) {
            // the unlock button is only offered for these channel types
            int channeltype = hostDevBean.getstCamList().get(channel).channelId;
            if (channeltype==0||channeltype==2||
                    channeltype==16||channeltype==18||
                    channeltype==100||channeltype==102 ||
                    channeltype==116 ||channeltype==118)
            {
                ivUnlock.setVisibility(View.VISIBLE);

            }
            else {
                ivUnlock.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // Always call the superclass
        isLiveActive = 0;
        isPushLaunch = false;
    }

    /**
     * Reads a vendor system property by reflection on the hidden android.os.SystemProperties.get
     * and returns it when non-empty. Any failure or empty value gives "", which callers treat as a
     * generic device.
     */
    private String getEmuiVersion() {
        Class<?> c;
        String emuiVersion = "";
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            emuiVersion = (String) get.invoke(c, "ro.build.version.emui");
            Log.i("aaaa", "get EMUI version is:" + emuiVersion);
            if (!TextUtils.isEmpty(emuiVersion)) {
                return emuiVersion;
            }

        } catch (ClassNotFoundException e) {
            Log.i("aaaa", " getEmuiVersion wrong, ClassNotFoundException");
        } catch (LinkageError e) {
            Log.i("aaaa", " getEmuiVersion wrong, LinkageError");
        } catch (NoSuchMethodException e) {
            Log.i("aaaa", " getEmuiVersion wrong, NoSuchMethodException");
        } catch (NullPointerException e) {
            Log.i("aaaa", " getEmuiVersion wrong, NullPointerException");
        } catch (Exception e) {
            Log.i("aaaa", " getEmuiVersion wrong");
        }
        return "";

    }
    /**
     * In landscape with a navigation bar, adds the bar height to the reported width so fullscreen
     * video also covers the area under the bar. The height stays as reported.
     */
    private void updateScreenSize() {
        int deet = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppUtils.hasNavigationBar(this)) {
            deet = AppUtils.getNavigationBarHeight(this);
        }
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(dm);
        //屏幕宽度
        screenWidth = dm.widthPixels + deet;
        //屏幕高度
        screenHeight =  dm.heightPixels;

    }

    /**
     * Binds views and listeners, attaches both GL views to the device's CameraInfo, and applies
     * the portrait or landscape layout. Requires hostDevBean and a CameraInfo for did, because
     * both are dereferenced here.
     */
    private void initViews(int orientation) {
        // Takes the real current orientation, so the layout matches the screen even when the
        // activity starts in landscape.
        this.orientation = getResources().getConfiguration().orientation;
        updateScreenSize();
        tvScale = findViewById(R.id.tv_scale);
        ivTmp = findViewById(R.id.iv_tmp);
        glCameraView = findViewById(R.id.glCameraView);
        glCameraView265 = findViewById(R.id.glCameraView265);
        rlCameraBg = findViewById(R.id.glCameraViewBG);
        llRecordTime = findViewById(R.id.ll_recode_time);
        tvRecordTime = findViewById(R.id.tv_recode_time);
        rlTitle = findViewById(R.id.rl_title);
        llMenu = findViewById(R.id.ll_menu);
        llQuality = findViewById(R.id.ll_quality);
        tvQualityHd = findViewById(R.id.tv_quality_hd);
        tvQualityQvga = findViewById(R.id.tv_quality_qvga);
        ivBack = findViewById(R.id.iv_back);
        tvAnswer = findViewById(R.id.tv_answer);
        tvReject = findViewById(R.id.tv_reject);
        tvHangup = findViewById(R.id.tv_hangup);
        rlCalling = findViewById(R.id.rl_calling);
        tvCallingStatus = findViewById(R.id.tv_calling_status);
        ivCalling = findViewById(R.id.iv_calling);
        // Push launch shows the call panel. Answer and reject are enabled here only if the host is
        // already authenticated (online 2); otherwise reply 16 or reply 33111 enables them later.
        if (isPushLaunch) {
            rlCalling.setVisibility(View.VISIBLE);
            if (hostDevBean.online == 2) {
                tvCallingStatus.setText(getString(R.string.live_calling_notice));
                tvAnswer.setEnabled(true);
                tvReject.setEnabled(true);
            }
            llMenu.setVisibility(View.GONE);
        }


        ivSpeak = findViewById(R.id.iv_speak);
        ivUnlock = findViewById(R.id.iv_unlock);
        ivRecord = findViewById(R.id.iv_recode);
        ivSnapshot = findViewById(R.id.iv_snapshot);
        tvQuality = findViewById(R.id.tv_quality);
        ivLiveFullscreen = findViewById(R.id.iv_live_fs);
        tvTitle = findViewById(R.id.tv_title1);
        tvTitle.setText(hostName);
        ivRecordPoint = findViewById(R.id.iv_recode_point);

        ivSpeak.setOnClickListener(this);
        ivUnlock.setOnClickListener(this);
        ivRecord.setOnClickListener(this);
        ivSnapshot.setOnClickListener(this);
        tvQuality.setOnClickListener(this);
        ivLiveFullscreen.setOnClickListener(this);
        tvQualityHd.setOnClickListener(this);
        tvQualityQvga.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvHangup.setOnClickListener(this);
        tvReject.setOnClickListener(this);
        tvAnswer.setOnClickListener(this);


        // Portrait margins for the bottom controls; landscape uses 50/28.
        setIconMargins(20,12);
        hostDevBean.dev_type.equals("03");

        // Routes all device events to this activity. The client is then put in mode 1 for this
        // did.
        cameraManager.setCallback(this);
        CameraInfo cameraInfo = cameraManager.getCameraInfo(did);
        // Both views are registered on the same CameraInfo. onFrameSizeChanged later shows only
        // the one that matches the stream codec.
        cameraInfo.setGlView(glCameraView);
        cameraInfo.setGlView265(glCameraView265);
        cameraManager.setMode(did, 1);

        glCameraView.initView(cameraInfo);
        glCameraView265.initRenderer(cameraInfo);
        glCameraView.setOpenGLCamraInterface(this);
        glCameraView.setOnTouchListener(this);
        glCameraView265.setOpenGLCamraInterface(this);
        glCameraView265.setOnTouchListener(this);
        // Started in landscape: the screen stays on, immersive mode is set, the title overlay is
        // hidden, the video fills the screen, and the menu is pinned to the bottom and hidden
        // until a tap.
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.setKeepScreenOn(this, true);
            ivTmp.setVisibility(View.GONE);
            AppUtils.setImmersiveMode(this);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlTitle.getLayoutParams();
            params.topMargin = 0;
            rlTitle.setLayoutParams(params);
            rlTitle.setBackgroundResource(R.color.half_translate_50);
            tvTitle.setTextColor(getResources().getColor(R.color.white));
            rlTitle.setVisibility(View.GONE);
            glCameraView.setAutoSize(screenWidth, screenHeight, true);
            glCameraView265.setViewSize(screenWidth, screenHeight, true);

            RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) rlCameraBg.getLayoutParams();
            paramsBg.width = screenWidth;
            paramsBg.height = screenHeight;
            rlCameraBg.setLayoutParams(paramsBg);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) llMenu.getLayoutParams();
            // Rule value 0 clears the BELOW anchor so that ALIGN_PARENT_BOTTOM takes effect.
            params2.addRule(RelativeLayout.BELOW, 0);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llMenu.setLayoutParams(params2);
            llMenu.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            llMenu.setVisibility(View.GONE);
            isMenuVisible = false;
            setIconMargins(50,28);
            ivLiveFullscreen.setImageResource(R.mipmap.live_small);
            rlCalling.setVisibility(View.GONE);
        } else {
            // Portrait: the title sits below the status bar, whose height becomes its top margin,
            // and the status bar is made translucent over the image.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlTitle.getLayoutParams();
            params.topMargin = PrefsUtil.getStatusBarHeight(this);
            rlTitle.setLayoutParams(params);
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        }
    }



    /**
     * Runs only while the main screen is inactive. It starts the push service and posts the saved
     * token with empty did and type filters; the reply reaches legacyHandler as what 2 and then
     * parseDeviceList.
     */
    private void fetchDeviceList() {
        if (MainActivity.isActive == 0) {
            PushConfig.getInstance().init(this);
            PushConfig.getInstance().start();
            Map<String, String> postData = new HashMap<>();
            postData.put("token", AppUtils.getStringPref(this, "token"));
            postData.put("did", "");
            postData.put("type", "");
            Map<String, String> paramsUrl = new HashMap<String, String>();
            paramsUrl.put("url", "https://devices.example/device/queryDevs.html");
            new HttpTask(legacyHandler, 2).execute(paramsUrl, postData);
            Log.i("aaaa", "getDevList");
        }
    }
    /**
     * Applies the same margins, in pixels as passed, to all six bottom controls. The casts require
     * each control's parent to be a LinearLayout.
     */
    private void setIconMargins(int hm,int vm){
        LinearLayout.LayoutParams paramsIvSpeak = (LinearLayout.LayoutParams) ivSpeak.getLayoutParams();
        paramsIvSpeak.setMargins(hm, vm, hm, vm);
        ivSpeak.setLayoutParams(paramsIvSpeak);
        LinearLayout.LayoutParams paramsIvUnlock = (LinearLayout.LayoutParams) ivUnlock.getLayoutParams();
        paramsIvUnlock.setMargins(hm, vm, hm, vm);
        ivUnlock.setLayoutParams(paramsIvUnlock);
        LinearLayout.LayoutParams paramsIvRecord = (LinearLayout.LayoutParams) ivRecord.getLayoutParams();
        paramsIvRecord.setMargins(hm, vm, hm, vm);
        ivRecord.setLayoutParams(paramsIvRecord);
        LinearLayout.LayoutParams paramsIvsnapshot = (LinearLayout.LayoutParams) ivSnapshot.getLayoutParams();
        paramsIvsnapshot.setMargins(hm, vm, hm, vm);
        ivSnapshot.setLayoutParams(paramsIvsnapshot);
        LinearLayout.LayoutParams paramsTvQuality = (LinearLayout.LayoutParams) tvQuality.getLayoutParams();
        paramsTvQuality.setMargins(hm, vm, hm, vm);
        tvQuality.setLayoutParams(paramsTvQuality);
        LinearLayout.LayoutParams paramsIvLiveFs = (LinearLayout.LayoutParams) ivLiveFullscreen.getLayoutParams();
        paramsIvLiveFs.setMargins(hm, vm, hm, vm);
        ivLiveFullscreen.setLayoutParams(paramsIvLiveFs);
    }
    /**
     * The snapshot button's tag is 0 when idle and 1 while a capture is pending, so repeated taps
     * are ignored until onBitmapCaptured resets it. On the non-265 view, portrait calls snapShot2
     * and landscape calls snapShot; the 265 view uses requestSnapshot in both orientations. The
     * chosen view is the one not set to GONE.
     */
    private void takeSnapshot() {
        int snapstus = Integer.parseInt(ivSnapshot.getTag().toString());
        if (snapstus == 0)
        {
            loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.live_snapshooting).toString(),true);
            loadingDialog.show();
            ivSnapshot.setTag(1);
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (glCameraView.getVisibility() == View.GONE) {
                    glCameraView265.requestSnapshot();
                } else {
                    glCameraView.snapShot2();
                }
            }
            else {
                if (glCameraView.getVisibility() == View.GONE) {
                    glCameraView265.requestSnapshot();
                } else {
                    glCameraView.snapShot();
                }
            }
        }
    }
    /**
     * Marks the live stream active without sending a start command. onResume uses it when the
     * connect mode is not 1.
     */
    private void enableStreamState() {
        cameraManager.setLiveState(hostDevBean.did, true,(byte)0,(byte)0);
    }

    /**
     * Starts the stream at the current quality, but only once the host is authenticated (online
     * 2). The loading dialog is shown only outside push launches, where the call panel reports
     * status instead; message 123456 on the first frame dismisses it.
     */
    private void requestConnection()
    {
        if (hostDevBean.online==2) {
            Log.i("aaaa", "CONN_MODE:" + connMode);
            // Stream flag 0, stream code 20, isOnvif 256 and isEncrypt 1 are passed through to
            // startStream as given.
            if (startStream(quality, connFlag,(byte)0,20,256,1)) {
                if (!isPushLaunch) {
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(), true);
                    loadingDialog.show();
                }
            }
        }
    }

    /**
     * Stores the stream parameters on the client, then sends command 1 whose body packs quality,
     * media type and channel as three ints. It returns true on every path, so callers' checks
     * never fail.
     */
    private boolean startStream(int startQuality, byte connectionFlag, byte streamFlag, int mStreamCode, int isOnvif, int isEncrypt) {
        cameraManager.setStreamParams(did,mStreamCode, isOnvif, isEncrypt,streamFlag, startQuality);
        Log.i("aaaa", "chn:"+channel);
        byte[] body = ProtocolMessages.ThreeIntBytes.toBytes(startQuality, mediaType, channel);
        CommandRequest cmdRequest = new CommandRequest(did, 0, 1, body);
        cameraManager.sendCommand(cmdRequest);
        return true;
    }
    /**
     * Only hosts of dev_type "03" that are online can talk; all others return silently. It marks
     * the mic on (tag 1), sends command 6 with the channel's version field, speakFormat, 320 and
     * flag 0 when the connect mode is 1, and enables speaking on the client. The reply is handled
     * as case 6.
     */
    private void startSpeaking() {
        if (hostDevBean.dev_type.equals("03")) {
            if (!checkOnline(RealLive00Activity.this, hostDevBean)) {
                return;
            }
        } else {
            return;
        }
        ivSpeak.setTag(1);
        ivSpeak.setImageResource(R.mipmap.live_mic_on);
        // During a push call, talking unlocks rotation so the user can go fullscreen.
        if (isPushLaunch) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (cameraManager.getConnectMode(did) == 1) {
            Log.i("aaaa","hostDevBean.stCamList.size(): "+ hostDevBean.getstCamList().size());
            Log.i("aaaa","hostDevBean.stCamList.chn: "+ String.valueOf(hostDevBean.getstCamList().get(channel)));
            Log.i("aaaa","hostDevBean.stCamList.chn.index: "+ hostDevBean.getstCamList().get(channel).version);
            byte[] body = ProtocolMessages.TripleIntBytes.toBytes(hostDevBean.getstCamList().get(channel).version, speakFormat, 320, (byte)0);
            CommandRequest cmdRequest = new CommandRequest(did, 0, 6, body);
            cameraManager.sendCommand(cmdRequest);
        }
        cameraManager.setSpeaking(this.did, true);
    }

    /**
     * Collects the saved mapping id (the "did_m" pref) of every cached host, skipping empty ones,
     * and posts them comma-joined. For example, ids a and b build "a,b," and cutting the last
     * comma gives "a,b". The request uses what 99999, which legacyHandler's switch does not match.
     */
    private void removeMappings(){
        if (HostFragment.hostDevices!=null&&HostFragment.hostDevices.size()>0){
            StringBuffer sb = new StringBuffer();
            for (HostDevBean item : HostFragment.hostDevices) {
                String mid = PrefsUtil.getString(this, item.did+"_m", "");
                if (mid==null||"".equals(mid))
                {
                    continue;
                }
                sb.append(mid);
                sb.append(",");
            }
            if (sb.length()>0){
                String mids = sb.substring(0,sb.length()-1);
                Map<String, String> postData = new HashMap<>();
                postData.put("mids",mids);
                Log.i("aaaa","mids:"+sb);
                Map<String, String> paramsUrl = new HashMap<>();
                paramsUrl.put("url", "http://push.example/mapping/delmappings.html");
                new HttpTask(legacyHandler, 99999).execute(paramsUrl, postData);
            }
        }
    }

    /**
     * Mirror of startSpeaking, with the same dev_type and online guards. When the connect mode is
     * 1 it sends command 7 with the channel's version field.
     */
    private void stopSpeaking() {
        if (hostDevBean.dev_type.equals("03")) {
            if (!checkOnline(RealLive00Activity.this, hostDevBean)) {
                return;
            }
        } else {
            return;
        }
        ivSpeak.setTag(0);
        ivSpeak.setImageResource(R.mipmap.live_mic_off);
        if (cameraManager.getConnectMode(did) == 1) {
            byte[] body = ProtocolMessages.IntToBytes.toBytes(hostDevBean.getstCamList().get(channel).version);
            CommandRequest continez = new CommandRequest(did, 0, 7, body);
            cameraManager.sendCommand(continez);
        }
        cameraManager.setSpeaking(did, false);
    }

    /**
     * Stops everything running for this channel. It marks live off, sends commands 3 and 5 for the
     * channel when online, disables audio, ends talking if the mic tag is 1 (command 7), and ends
     * recording if the record tag is 1. A second call resends the online commands, but the tags
     * are already 0, so it does not end talking or recording again.
     */
    private void stopLive() {
        cameraManager.setLiveState(hostDevBean.did, false,(byte)0,(byte)0);
        if (hostDevBean.online==2)
        {
            // The second field is 2 when isSpeakingStop is set, and 0 otherwise.
            byte[] body = ProtocolMessages.TwoIntBytes.toBytes(channel, isSpeakingStop?2:0);
            CommandRequest cmdRequest1 = new CommandRequest(did,0,3, body);
            cameraManager.sendCommand(cmdRequest1);
        }
        if (hostDevBean.online==2){
            byte[] body = ProtocolMessages.IntToBytes.toBytes(channel);
            CommandRequest cmdRequest = new CommandRequest(did,0,5,body);
            cameraManager.sendCommand(cmdRequest);
        }
        cameraManager.setAudioEnabled(did, false);
        int spckstus = Integer.parseInt(ivSpeak.getTag().toString());
        if (spckstus == 1) {
            if (hostDevBean.online==2){
                byte[] body = ProtocolMessages.IntToBytes.toBytes(channel);
                CommandRequest cmdRequest = new CommandRequest(did,0,7,body);
                cameraManager.sendCommand(cmdRequest);
            }
            ivSpeak.setTag(0);
            ivSpeak.setImageResource(R.mipmap.live_mic_off);
            cameraManager.setSpeaking(did, false);
            // Stops the call timer during push launches.
            if (isPushLaunch){
                uiHandler.removeCallbacks(callTicker);
            }
        }
        int rcrdstus = Integer.parseInt(ivRecord.getTag().toString());
        if (rcrdstus == 1)
        {
            ivRecord.setTag(0);
            String sdpath = AppUtils.ensureVideoDir(this,did);
            cameraManager.setRecording(did, false,sdpath,0,0);
            llRecordTime.setVisibility(View.GONE);
            uiHandler.removeCallbacks(recordTicker);
            ivRecord.setImageResource(R.mipmap.live_record);
            // Resets the elapsed counter so the next recording starts from 00:00:00.
            recordTimeBuilder.setLength(0);
            recordSeconds = 0;
        }
        Log.i("aaaa","stoplive");
    }
    /**
     * Asks for a PIN and sends unlock command 33076 for this channel; the result comes back as
     * case 33077. Online state is checked both before the dialog opens and again on confirm,
     * because the connection can change while the dialog is open.
     */
    private void unlockDoor() {
        if(!checkOnline(RealLive00Activity.this,hostDevBean))
            return;
        final UnlockPwdDialog unlockDialog = new UnlockPwdDialog();
         unlockDialog.showUnlockDialog(RealLive00Activity.this,new View.OnClickListener(){

             @Override
             public void onClick(View v) {
                 if (!checkOnline(RealLive00Activity.this,hostDevBean))
                     return;
                 String pwd = unlockDialog.getPin();
                 // Exactly four characters are required. Anything else leaves the dialog open and
                 // shows an error toast.
                 if (pwd != null && !"".equals(pwd) && pwd.length() == 4) {
                     loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(),true);
                     loadingDialog.show();
                     byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetOpenLockReq.createBuff(channel, pwd.length(), pwd.getBytes());
                     String user = PrefsUtil.getString(RealLive00Activity.this, "user_name", "");
                     Log.i("aaaa","account:"+ProtocolMessages.decodeUtf8(user.getBytes())+"--type:"+RealLive00Activity.hostDevBean.getstCamList().get(channel).channelId);
                     byte[] bodyad = AVIOCTRLDEFs.SMsgAVIoctrlSetOpenLockReq.createBuff(channel, pwd.length(), pwd.getBytes(),user.getBytes());
                     // Channels whose channelId is 100 or more get the body that also carries the
                     // stored user name. Lower ids get the PIN-only body.
                     CommandRequest cmdRequest = new CommandRequest(did, 0, 33076, hostDevBean.getstCamList().get(channel).channelId >= 100 ?bodyad:data);
                     cameraManager.sendCommand(cmdRequest);
                     unlockDialog.dismissDialog();
                     StatusBarUtil.setTranslucentForImageView(RealLive00Activity.this, 0, null);
                 } else {
                     ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getString(R.string.live_unlock_error));
                 }
             }
         });

    }
    /**
     * Has three outcomes. A push launch with the main screen inactive stops and releases the whole
     * client, then finishes. Otherwise, portrait saves a last frame as the thumbnail and finishes.
     * Landscape only rotates back to portrait and, after 2 s, re-enables sensor rotation without
     * leaving.
     */
    private void exitLive(){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Ringtone mode undoes the communication mode set in onCreate.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        if (isPushLaunch&&MainActivity.isActive==0){
            Log.i("aaaa", "liveview finish");
            stopLive();
            if (glCameraView != null) {
                glCameraView.releaseGl();
                glCameraView.setOpenGLCamraInterface(null);
                glCameraView = null;
            }
            if (glCameraView265 != null) {
                glCameraView265.releaseResources();
                glCameraView265.setOpenGLCamraInterface(null);
                glCameraView265 = null;
            }
            // Reached only while MainActivity is inactive. Streams are stopped first, then
            // connections, then the client itself is released.
            cameraManager.stopAll();
            cameraManager.disconnectAll();
            cameraManager.release();
            if (HostFragment.hostDevices!=null) {
                if (HostFragment.hostDevices.size()>0)
                    HostFragment.hostDevices.clear();
            }
            finish();

        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Stops a second exit, for example when back and hang-up both fire.
                if (this.isFinishing) {
                    return;
                }
                this.isFinishing = true;

                this.stopLive();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (glCameraView != null) {
                    // Captures a frame from the visible view before release. isFinishing is
                    // already true, so onBitmapCaptured stores the frame as the device's
                    // thumbnail.
                    if (glCameraView.getVisibility() == View.VISIBLE)
                        glCameraView.snapShot2();
                    glCameraView.releaseGl();
                    glCameraView = null;
                }
                if (glCameraView265 != null) {
                    if (glCameraView265.getVisibility() == View.VISIBLE)
                        glCameraView265.requestSnapshot();
                    glCameraView265.releaseResources();
                    glCameraView265 = null;
                }
                this.finish();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Portrait is forced first, and the sensor is re-enabled after 2 s, so the
                // rotation completes before sensor control returns.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                },2000);
            }
        }
    }

    /**
     * Restarts the stream at a new quality. It refuses when offline, when the quality is
     * unchanged, or while recording. In connect mode 1 it sends stop commands 3 (channel, 1) and
     * 5, then marks live off. 400 ms later it re-sends start command 1 with the new quality, saves
     * the quality under did + "_quality", and marks live on.
     */
    private void switchQuality(final int newQuality) {
        if (!checkOnline(RealLive00Activity.this, hostDevBean))
            return;
        if (this.quality == newQuality)
            return;
        if (Integer.parseInt(ivRecord.getTag().toString()) == 1) {
            ProtocolMessages.showToast(this, getString(R.string.recode_stop_recording));
            return;
        }
        loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(),true);
        loadingDialog.show();
        this.quality = newQuality;
        byte[] body = ProtocolMessages.TwoIntBytes.toBytes(channel, 1);
        if (cameraManager.getConnectMode(did) == 1) {
            CommandRequest cmdRequest = new CommandRequest(did, 0, 3, body);
            cameraManager.sendCommand(cmdRequest);
            body = ProtocolMessages.IntToBytes.toBytes(channel);
            CommandRequest cmdRequest1 = new CommandRequest(did, 0, 5, body);
            cameraManager.sendCommand(cmdRequest1);
            cameraManager.setAudioEnabled(did, false);
        }
        // Quality 1 gives the HD entry text_color and the QVGA entry white; any other value does
        // the reverse.
        if (quality == 1) {
            tvQualityHd.setTextColor(getResources().getColor(R.color.text_color));
            tvQualityQvga.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvQualityHd.setTextColor(getResources().getColor(R.color.white));
            tvQualityQvga.setTextColor(getResources().getColor(R.color.text_color));
        }

        cameraManager.setLiveState(hostDevBean.did, false,(byte)0,(byte)0);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvQuality.setTag(0);
                if (newQuality == 1) {
                    tvQuality.setText(getString(R.string.live_quality_hd));
                } else {
                    tvQuality.setText(getString(R.string.live_quality_qvga));
                }
                llQuality.setVisibility(View.GONE);

                AppUtils.saveIntPref(RealLive00Activity.this, did + "_quality", quality);
                byte[] body = ProtocolMessages.ThreeIntBytes.toBytes(newQuality, mediaType, channel);
                CommandRequest cmdRequest = new CommandRequest(did, 0, 1, body);
                cameraManager.sendCommand(cmdRequest);
                cameraManager.setLiveState(hostDevBean.did, true,(byte)0,(byte)0);
            }
        }, 400);
    }
    /**
     * Shows or hides the quality list, refreshing which entry is highlighted each time it opens.
     */
    private void toggleQualityMenu() {
        if (llQuality.getVisibility() == View.GONE) {
            llQuality.setVisibility(View.VISIBLE);
            if (quality == 1) {
                tvQualityHd.setTextColor(getResources().getColor(R.color.text_color));
                tvQualityQvga.setTextColor(getResources().getColor(R.color.white));
            } else {
                tvQualityHd.setTextColor(getResources().getColor(R.color.white));
                tvQualityQvga.setTextColor(getResources().getColor(R.color.text_color));
            }

        } else {
            llQuality.setVisibility(View.GONE);
        }
    }
    /**
     * Record tag 0 starts recording and tag 1 stops it. A start needs a video directory and a
     * known frame size; the client answers through onInitMp4Res, which flips the tag and starts
     * the timer. Each call rebuilds hostDevBean.filename as hostName, an underscore, the current
     * milliseconds and ".mp4".
     */
    private void toggleRecording() {
        int recodstus = Integer.parseInt(ivRecord.getTag().toString());
        if (!checkOnline(RealLive00Activity.this, hostDevBean))
            return;
        String sdpath = AppUtils.ensureVideoDir(this,did);
        if (sdpath == null) {
            ProtocolMessages.showToast(this, this.getText(R.string.insert_sdcare).toString());
            return;
        }
        hostDevBean.path = sdpath;
        hostDevBean.filename = hostName + "_" + new Date().getTime() + ".mp4";
        String filePath = sdpath + hostDevBean.filename;
        if (recodstus == 0) {
            loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(),true);
            loadingDialog.show();
            // The frame size comes from onFrameSizeChanged; zero means no frame has arrived yet.
            if (videoWidth > 0 && videoHeight > 0) {
                cameraManager.setRecording(did,true,filePath,videoWidth,videoHeight);
                Log.i("aaaa", "startRecode:"+did+"--path:"+filePath+"--videoWidth:"+videoWidth+"--videoHeight:"+videoHeight);
            } else {
                ProtocolMessages.showToast(this, this.getText(R.string.live_init_mp4_fail).toString());
            }
        } else {
            ivRecord.setTag(0);
            ivRecord.setImageResource(R.mipmap.live_record);
            cameraManager.setRecording(did, false,filePath,0,0);
            llRecordTime.setVisibility(View.GONE);
            uiHandler.removeCallbacks(recordTicker);
            recordTimeBuilder.setLength(0);
            recordSeconds = 0;
            ProtocolMessages.showToast(this, getString(R.string.save_success));
        }
    }
    @Override
    public void onClick(View view) {
        // ClickGuard rate-limits every click before the dispatch below.
        if (!ClickGuard.isClickAllowed())
            return;
        switch (view.getId()) {
            case R.id.iv_back:
                exitLive();
                break;

            case R.id.iv_speak:
                // Talking needs RECORD_AUDIO. Request code 200 is handled in
                // onRequestPermissionsResult, which starts talking once permission is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    List<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 200);
                }
                else {
                    // Mic tag 0 means idle and 1 means talking.
                    int spckstus = Integer.parseInt(ivSpeak.getTag().toString());
                    if (spckstus == 0) {
                        startSpeaking();
                    } else {
                        stopSpeaking();
                    }
                }
                break;

            case R.id.iv_live_fs:
                // The opposite orientation is forced, then SENSOR is restored after 1 s, so the
                // rotation takes effect before the sensor controls it again.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                },1000);
                break;
            case R.id.iv_unlock:
                unlockDoor();
                break;
            case R.id.iv_recode:
                toggleRecording();
                break;
            case R.id.iv_snapshot:
                if(!checkOnline(RealLive00Activity.this,hostDevBean))
                    return;
                takeSnapshot();
                break;
            case R.id.tv_quality:
                if(!checkOnline(RealLive00Activity.this,hostDevBean))
                    return;
                toggleQualityMenu();
                break;
            case R.id.tv_quality_hd:
                switchQuality(1);
                break;
            case R.id.tv_quality_qvga:
                switchQuality(2);
                break;
            // Answer records that the call was taken, then starts talking. The speak reply (case
            // 6) replaces answer and reject with the hang-up button and starts the call timer.
            case R.id.tv_answer:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    List<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 200);
                }
                else {
                    isDoorbellCall = true;
                    startSpeaking();
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(),true);
                    loadingDialog.show();
                }
                break;
            case R.id.tv_reject:
                // Reject sends the speak command with a final flag of 1 instead of 0, then leaves.
                if (cameraManager.getConnectMode(did) == 1) {
                    byte[] body = ProtocolMessages.TripleIntBytes.toBytes(hostDevBean.getstCamList().get(channel).version, speakFormat, 320, (byte)1);
                    CommandRequest cmdRequest = new CommandRequest(did, 0, 6, body);
                    cameraManager.sendCommand(cmdRequest);
                }
                exitLive();
                break;
            case R.id.tv_hangup:
                exitLive();
                break;
            // Requests the camera list again with command 33110 and hostDevBean.ch; the reply is
            // handled as case 33111.
            case R.id.ibtn_refresh_network:
                Log.i("aaaa", "ibtn_refresh_network");
                if (checkOnline(RealLive00Activity.this, hostDevBean)) {
                    byte[] body = ProtocolMessages.IntBufferBytes.toBytes(hostDevBean.ch);
                    CommandRequest cmdReq = new CommandRequest(hostDevBean.did, 0, 33110, body);
                    cameraManager.sendCommand(cmdReq);
                    loadingDialog = new CountdownProgressDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_loading).toString(),true);
                    loadingDialog.show();
                }
                break;
            case R.id.ibtn_left:
                // In portrait, leaving is blocked with a toast while recording.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && Integer.parseInt(ivRecord.getTag().toString()) == 1) {
                    ProtocolMessages.showToast(this, getString(R.string.is_recording));
                    return;
                } else {
                    exitLive();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionStatus(final DeviceEvent param) {
        if (param !=null){
            final String did = param.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The status applies to whichever host the event names. hostDevBean is updated
                    // as well only when it is the viewed host.
                    final HostDevBean bean = HostFragment.findHost(RealLive00Activity.this, did);
                    if (bean == null)
                        return;
                    switch ( param.status) {
                        case 1:
                            bean.online = 1;
                            if (did.equals(hostDevBean.did)) {
                                hostDevBean.online = 1;
                                if (!isPushLaunch){
                                    if (isResumed)
                                        ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.connstus_connecting));
                                } else {
                                    tvCallingStatus.setText(getString(R.string.connstus_connecting));
                                }
                            }
                            break;
                        case 2:
                            // In connect mode 1 the link is not usable until the password is
                            // accepted. online stays 1 and command 16 sends the padded password;
                            // reply case 16 sets online to 2.
                            if (cameraManager.getConnectMode(RealLive00Activity.this.did) == 1){
                                bean.online = 1;
                                CommandRequest cmdRequest = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes()));
                                cameraManager.sendCommand(cmdRequest);
                            }else{
                                if (did.equals(RealLive00Activity.this.did)) {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                        if (isResumed){
                                            ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.connstus_connected));
                                        }
                                    }
                                }
                                // Other connect modes treat the link as ready at once.
                                bean.online = 2;
                            }

                            break;
                        case 0:
                        {
                            bean.online = 0;
                            if (did.equals(hostDevBean.did)) {
                                hostDevBean.online = 0;
                                Log.i("TTTUUUU","----DEV_DISCONNECT-----111===did = "+did+"---flg_is_disconnect_suddenly = "+wasDisconnectedSuddenly);
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                if (!isPushLaunch){
                                    if (isResumed)
                                        ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.connstus_disconnect));
                                } else {
                                    tvCallingStatus.setText(getString(R.string.connstus_disconnect));
                                }

                                // Stopping here resets the mic and recording UI to match the lost
                                // link.
                                stopLive();
                            }
                            break;
                        }
                        // Wrong password: prompts for a new one. Confirming stores it on the bean
                        // and resends command 16; cancel only closes the dialog and leaves online
                        // at 3.
                        case 3:
                            bean.online = 3;
                            final PasswordInputDialog passwordDialog = new PasswordInputDialog();
                            passwordDialog.showInputDialog(RealLive00Activity.this, getString(R.string.host_input_correct_pwd)
                                    , getString(R.string.cancel), getString(R.string.ok)
                                    , new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            passwordDialog.dismissDialog();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            passwordDialog.dismissDialog();
                                            bean.pw = passwordDialog.getInputText();
                                            bean.online = 1;
                                            CommandRequest cmdRequest = new CommandRequest(bean.did,0,16,ProtocolMessages.PaddedBlockBytes.toBytes(bean.pw.getBytes()));
                                            cameraManager.sendCommand(cmdRequest);

                                        }
                                    });
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onUserState(long i_user_state) {

    }
    @Override
    public void onDeviceEvent(DeviceEvent param) {

    }

    @Override
    public void onUpdateFpsAndOnlines(int videoResolution, int fps, int videoDataRate) {

    }

    @Override
    public void onResponse(DeviceEvent param) {
        if (param != null){
            ResponseData response = param.response;
            final byte[] buffer = response.data;
            final int[] actionTypes = response.codes;
            final String did = param.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", buffer);
            final Message msg = uiHandler.obtainMessage();
            msg.what = actionTypes[0];
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }
    @Override
    public void onDeviceData(DeviceEvent param) {

    }
    @Override
    public void onDeviceList(ArrayList<DeviceInfo> param) {

    }

    @Override
    public void onInitMp4Res(final int result) {
       this.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if (loadingDialog != null) {
                   loadingDialog.dismiss();
                   loadingDialog = null;
               }
               if (result == 1) {
                   ivRecord.setTag(1);
                   ivRecord.setImageResource(R.mipmap.live_record_stop);
                   llRecordTime.setVisibility(View.VISIBLE);
                   uiHandler.post(recordTicker);
               } else {
                   ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.live_init_mp4_fail).toString());
               }
           }
       });

    }

    @Override
    public void onDecoderFailed(String s) {
        Log.i("aaaa", "decode failed!!!!!!!!!");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT && Integer.parseInt(ivRecord.getTag().toString()) == 1) {
                ProtocolMessages.showToast(this, getString(R.string.is_recording));
                return  true;
            } else {
                exitLive();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing) {
            AudioManager sameaudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            String emuiVersion = getEmuiVersion();
            // For a value such as prefix_11.0.0, the text between the first "_" and the first "."
            // is parsed, giving 11. Versions of 11 and above get MODE_NORMAL; lower ones get
            // MODE_RINGTONE.
            if (emuiVersion.length() > 0 && emuiVersion.contains("EmotionUI_")) {//EmotionUI_11.0.+
                int vlg = Integer.parseInt(emuiVersion.substring(emuiVersion.indexOf("_") + 1, emuiVersion.indexOf(".")));
                if (vlg >= 11) {
                    sameaudioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    sameaudioManager.setMode(AudioManager.MODE_RINGTONE);
                }
            } else {
                sameaudioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            stopLive();
            isResumed = false;
        }
        Log.i("aaaa", "liveview onPause audio mode:+audioManager.getMode()");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                if(checkOnline(RealLive00Activity.this,hostDevBean)) {
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            startSpeaking();
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            ProtocolMessages.showToast(this, getString(R.string.live_not_access_mic));
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (isPushLaunch&&isDoorbellCall) {
            final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
            alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), this.getText(R.string.doorbell_has_down).toString(), RealLive00Activity.this.getText(R.string.recode_setting_off).toString()
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ClickGuard.isClickAllowed())
                                return;
                            exitLive();
                            alertDialog.dismiss();
                        }
                    });
            return;
        }
        cameraManager.setCallback(this);
        isSpeakingStop = false;
        isResumed = true;
        if (cameraManager.getConnectMode(did) == 1) {
            requestConnection();
        } else {
            enableStreamState();
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        Log.i("aaaaa","audioManager.getMode():" + am.getMode());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isMenuVisible) {
                isMenuVisible = false;
                Animation a = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_1_to_0);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llMenu.setVisibility(View.VISIBLE);
                        rlTitle.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llMenu.setVisibility(View.GONE);
                        rlTitle.setVisibility(View.GONE);
                        llQuality.setVisibility(View.GONE);
                    }
                });
                rlTitle.startAnimation(a);
                llMenu.startAnimation(a);
                if (llQuality.getVisibility() == View.VISIBLE) {
                    llQuality.startAnimation(a);
                }
            } else {
                isMenuVisible = true;
                rlTitle.setVisibility(View.VISIBLE);
                llMenu.setVisibility(View.VISIBLE);
                Animation a = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_0_to_1);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                rlTitle.startAnimation(a);
                llMenu.startAnimation(a);
            }
        } else if (isDoorbellCall){
            llMenu.setVisibility(View.VISIBLE);
        }
        return true;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        glCameraView.setisbigscreen(orientation!=Configuration.ORIENTATION_PORTRAIT);
        glCameraView265.setisbigscreen(orientation!=Configuration.ORIENTATION_PORTRAIT);
        updateScreenSize();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppUtils.setKeepScreenOn(this, false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlTitle.getLayoutParams();
            params.topMargin = PrefsUtil.getStatusBarHeight(this);
            rlTitle.setLayoutParams(params);
            rlTitle.setBackgroundResource(R.mipmap.bar);
            tvTitle.setTextColor(getResources().getColor(R.color.white));
            rlTitle.setVisibility(View.VISIBLE);
            ivTmp.setVisibility(View.VISIBLE);
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
            glCameraView.setAutoSize(screenWidth,screenWidth*9/16,true);
            glCameraView265.setViewSize(screenWidth,screenWidth*9/16,true);
            if (isPushLaunch) {
                RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) rlCameraBg.getLayoutParams();
                paramsBg.addRule(RelativeLayout.BELOW, rlTitle.getId());
                rlCameraBg.setLayoutParams(paramsBg);
            }

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) llMenu.getLayoutParams();
            // Value 0 removes the landscape ALIGN_PARENT_BOTTOM rule before the menu is anchored
            // below whichever GL view is visible.
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            if (glCameraView.getVisibility() == View.VISIBLE) {
                params2.addRule(RelativeLayout.BELOW,R.id.glCameraView);
            } else {
                params2.addRule(RelativeLayout.BELOW,R.id.glCameraView265);
            }
            llMenu.setLayoutParams(params2);
            llMenu.setBackgroundColor(getResources().getColor(R.color.color_gray_70));
            llMenu.setVisibility(View.VISIBLE);
            llQuality.setVisibility(View.GONE);
            setIconMargins(20,12);
            ivLiveFullscreen.setImageResource(R.mipmap.live_full);
            if (isPushLaunch) {
                rlCalling.setVisibility(View.VISIBLE);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils.setImmersiveMode(this);
            ivTmp.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlTitle.getLayoutParams();
            params.topMargin = 0;
            rlTitle.setLayoutParams(params);
            rlTitle.setBackgroundResource(R.color.half_translate_50);
            tvTitle.setTextColor(getResources().getColor(R.color.white));
            rlTitle.setVisibility(View.GONE);

            // Landscape also passes a 16:9 box here, for example 2340 px wide gives 2340*9/16 =
            // 1316 px high.
            glCameraView.setAutoSize(screenWidth,screenWidth*9/16,true);
            glCameraView265.setViewSize(screenWidth,screenWidth*9/16,true);

            if (isPushLaunch) {
                RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) rlCameraBg.getLayoutParams();
                paramsBg.removeRule(RelativeLayout.BELOW);
                rlCameraBg.setLayoutParams(paramsBg);
            }
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) llMenu.getLayoutParams();
            params2.addRule(RelativeLayout.BELOW,0);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llMenu.setLayoutParams(params2);
            llMenu.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
            llMenu.setVisibility(View.GONE);
            isMenuVisible = false;

            llQuality.setVisibility(View.GONE);
            setIconMargins(50,28);
            AppUtils.setKeepScreenOn(this, true);
            ivLiveFullscreen.setImageResource(R.mipmap.live_small);
            rlCalling.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioManager sameaudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        String emuiVersion = getEmuiVersion();
        if (emuiVersion.length() > 0) {
            int vlg = Integer.parseInt(emuiVersion.substring(emuiVersion.indexOf("_") + 1, emuiVersion.indexOf(".")));
            if (vlg >= 11) {
                sameaudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                sameaudioManager.setMode(AudioManager.MODE_RINGTONE);
            }
        } else {
            sameaudioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        Log.i("aaaa", "onStop audio mode:" + sameaudioManager.getMode());
    }

    /**
     * recordSeconds is the elapsed count that drives the timer; the other three are recomputed
     * from it on every tick.
     */
    private int recordSeconds, recordSecs, recordMinutes, recordHours;
    private StringBuffer recordTimeBuilder = new StringBuffer();
    /**
     * Redraws the timer once a second and reposts itself until stopLive or toggleRecording removes
     * it; onInitMp4Res starts it. For example, 75 gives secs 15, minutes 1 and hours 0, shown as
     * "00:01:15". The red dot shows on even counts and hides on odd ones, so it blinks.
     */
    private Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            recordTimeBuilder.setLength(0);
            if (recordSeconds % 2 == 1) {
                ivRecordPoint.setVisibility(View.GONE);
            } else {
                ivRecordPoint.setVisibility(View.VISIBLE);
            }
            recordSecs = recordSeconds % 60;
            recordMinutes = recordSeconds / 60;
            recordHours = recordMinutes / 60;

            if (recordHours < 10) {
                recordTimeBuilder.append("0"+recordHours);
            } else {
                recordTimeBuilder.append(recordHours);
            }
            recordTimeBuilder.append(":");
            if (recordMinutes < 10) {
                recordTimeBuilder.append("0" + recordMinutes);
            } else {
                recordTimeBuilder.append(recordMinutes);
            }
            recordTimeBuilder.append(":");
            if (recordSecs < 10) {
                recordTimeBuilder.append("0" + recordSecs);
            } else {
                recordTimeBuilder.append(recordSecs);
            }


            tvRecordTime.setText(recordTimeBuilder);
            recordSeconds++;

            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Call timer state. Case 6 resets it to 0 when the speak reply confirms an answered call.
     */
    private int callSeconds = 0;
    private int callSecs = 0,callMinutes = 0;
    private StringBuffer callTimeBuilder = new StringBuffer();
    /**
     * Shows the elapsed talk time as mm:ss in the call status text and reposts itself every
     * second; for example, 125 gives "02:05". stopLive removes it when talking ends during a push
     * call.
     */
    private Runnable callTicker = new Runnable() {
        @Override
        public void run() {

            callTimeBuilder.setLength(0);

            callSecs = callSeconds % 60;
            callMinutes = callSeconds / 60;

            if (callMinutes < 10) {
                callTimeBuilder.append("0"+callMinutes);
            } else {
                callTimeBuilder.append(callMinutes);
            }
            callTimeBuilder.append(":");
            if (callSecs < 10) {
                callTimeBuilder.append("0" + callSecs);
            } else {
                callTimeBuilder.append(callSecs);
            }


            tvCallingStatus.setText(callTimeBuilder);
            callSeconds++;

            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Only printed in the disconnect log line; nothing in this class sets it.
     */
    private boolean wasDisconnectedSuddenly = false;
    /**
     * Main-thread dispatcher for device replies, where what is the response code from onResponse.
     * It also handles two internal messages: 123456 from onFrameSizeChanged closes the loading
     * dialog, and RECORD_FILE_ENDED restarts recording into a new file after 300 ms. Reply cases
     * read ints from the payload with ByteUtil.readInt and ignore hosts that findHost cannot
     * resolve.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 123456){
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                return;
            } else if (msg.what == DeviceClient.RECORD_FILE_ENDED) {
                // A new file named hostName, an underscore, the current milliseconds and ".mp4" is
                // started with the last known frame size.
                new Handler().postDelayed(new Runnable() {

                    @Override

                    public void run() {

                        String sdpath = AppUtils.ensureVideoDir(RealLive00Activity.this, did);
                        String path = sdpath + hostName + "_" + new Date().getTime() + ".mp4";
                        cameraManager.setRecording(did, true, path, videoWidth, videoHeight);
                        Log.i("aaaa", "startRecode stop:" + did + "path:" + path);

                    }

                },300);

                return;
            }
            Bundle bundle = msg.getData();
            byte[] buffer = bundle.getByteArray("resp");
            final String did = bundle.getString("did");
            final HostDevBean bean = HostFragment.findHost(RealLive00Activity.this, did);
            if (bean == null)
                return;
            switch (msg.what) {
                case 16:
                {
                    // Reply to password command 16: an int 0 at offset 0 means accepted (online
                    // 2); anything else means wrong password (online 3).
                    if (ByteUtil.readInt(buffer, 0) == 0) {
                        bean.online = 2;
                        if (did.equals(RealLive00Activity.this.did)) {
                            hostDevBean.online = 2;
                            if (isPushLaunch) {
                                // For push launches, an empty camera list is fetched first with
                                // 33110, and that reply starts the stream. With a list already
                                // present, the stream starts at once and the answer controls are
                                // enabled.
                                if (hostDevBean.getstCamList().size()==0){
                                    byte[] body = ProtocolMessages.IntBufferBytes.toBytes(hostDevBean.ch);
                                    CommandRequest cmdReq = new CommandRequest(hostDevBean.did, 0, 33110, body);
                                    cameraManager.sendCommand(cmdReq);
                                } else {
                                    requestConnection();
                                    tvAnswer.setEnabled(true);
                                    tvReject.setEnabled(true);
                                    tvCallingStatus.setText(getString(R.string.live_calling_notice));
                                }
                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                // Outside push launches, the stream starts here only while
                                // resumed; otherwise onResume starts it.
                                if (isResumed){
                                    requestConnection();
                                    ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.connstus_connected));
                                }
                            }
                        }
                    } else {
                        bean.online = 3;
                        if (did.equals(RealLive00Activity.this.did)) {
                            hostDevBean.online = 3;
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                }
                    break;
                case 6:
                    // Speak reply: a negative result turns the mic off and shows a dialog whose
                    // button exits. Success during a push call switches to the hang-up layout and
                    // starts the call timer.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(buffer, 0) < 0) {
                        ivSpeak.setTag(0);
                        ivSpeak.setImageResource(R.mipmap.live_mic_off);
                        cameraManager.setSpeaking(RealLive00Activity.this.did, false);
                        final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                        alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), RealLive00Activity.this.getText(R.string.live_speak_failed).toString(), RealLive00Activity.this.getText(R.string.recode_setting_off).toString()
                                , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        exitLive();
                                    }
                                });
                    } else {
                        if (isPushLaunch) {
                            llMenu.setVisibility(View.VISIBLE);
                            tvReject.setVisibility(View.GONE);
                            tvAnswer.setVisibility(View.GONE);
                            tvHangup.setVisibility(View.VISIBLE);
                            ((RelativeLayout.LayoutParams)ivCalling.getLayoutParams()).setMargins(0,20,0,0);
                            // The counter reset still comes before the first tick, because the
                            // posted runnable only runs after this message finishes.
                            uiHandler.post(callTicker);
                            callSeconds = 0;
                        }
                    }
                    break;
                case 7:
                    ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.live_speak_stop));
                    break;
                case 33077:
                    // Unlock reply to command 33076: an int 0 at offset 0 means success and sets
                    // the unlock tag to 1.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(buffer, 0) == 0) {
                        ivUnlock.setTag(1);
                        ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.unlock_success));
                        ivUnlock.setImageResource(R.mipmap.live_unlock);
                    } else {
                        ProtocolMessages.showToast(RealLive00Activity.this, getString(R.string.unlock_failed));
                    }
                    break;
                case 33111: {
                    // Camera-list reply: an int count at offset 0, followed by fixed-size
                    // AuthHeader entries from offset 4. The count is clamped to what the buffer
                    // holds; for example, with 60-byte entries and 184 bytes, (184 - 4) / 60 = 3
                    // entries at most even if the count says 5. The list is cleared first, so a
                    // short reply leaves it empty.
                    Log.i("aaaa","GET_CAMERA_LIST_RESP:" + Arrays.toString(buffer));
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int nCount = ByteUtil.readInt(buffer, 0);
                    bean.clearstCamList();
                    if (nCount > 0 && buffer.length >= 44) {
                        byte[] temp = new byte[ProtocolMessages.AuthHeader.getSize()];
                        int entrySize = ProtocolMessages.AuthHeader.getSize();
                        int maxCount = entrySize > 0 ? (buffer.length - 4) / entrySize : 0;
                        int count = Math.min(nCount, maxCount);
                        for (int i = 0; i < count; i++) {
                            System.arraycopy(buffer, i * entrySize + 4, temp, 0, entrySize);
                            ProtocolMessages.AuthHeader stNCamera = new ProtocolMessages.AuthHeader(temp);
                            Log.i("aaaa","cam name = " + ProtocolMessages.decodeUtf8(stNCamera.payload));
                            bean.addStCamera(stNCamera);
                        }
                    }
                    // Repeats the unlock visibility check from onCreate now that the list is
                    // filled.
                    if (hostDevBean.getstCamList().size() > channel) {
                        int channeltype = hostDevBean.getstCamList().get(channel).channelId;
                        if (channeltype==0||channeltype==2||
                                channeltype==16||channeltype==18||
                                channeltype==100||channeltype==102 ||
                                channeltype==116 ||channeltype==118)
                            {
                            ivUnlock.setVisibility(View.VISIBLE);
                        } else {
                            ivUnlock.setVisibility(View.GONE);
                        }
                    }
                    // The stream starts once the list arrives, whether or not this is a push
                    // launch.
                    requestConnection();
                    tvAnswer.setEnabled(true);
                    tvReject.setEnabled(true);
                    tvCallingStatus.setText(getString(R.string.live_calling_notice));
                }
                    break;
                case 0:
                    // An int of 1 at offset 0 forces portrait and shows a dialog whose button
                    // exits the live view.
                    if (ByteUtil.readInt(buffer, 0) == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        final AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                        alertDialog.showSingleButtonDialog(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.dialog_hint).toString(), RealLive00Activity.this.getText(R.string.doorbell_has_down).toString(), RealLive00Activity.this.getText(R.string.recode_setting_off).toString()
                                , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitLive();
                                        alertDialog.dismiss();
                                    }
                                });
                    }
                    break;
                case 2:
                    // Video info reply of at least 16 bytes: width at offset 4 and height at
                    // offset 8. The ints at offsets 0 and 12 are read but not used.
                    if (buffer!=null&&buffer.length>=16) {
                        ByteUtil.readInt(buffer, 0);
                        int videoWidth = ByteUtil.readInt(buffer, 4);
                        int videoHeight = ByteUtil.readInt(buffer, 8);
                        ByteUtil.readInt(buffer, 12);
                        Log.i("aaaa", "VideoWidth:" + videoWidth + "--VideoHeight:" + videoHeight);
                        // An optional byte at offset 16, when non-negative, is saved as the host's
                        // "defaultindex" pref only if no value is stored yet.
                        if (buffer.length > 16 && buffer[16] >= 0) {
                            String defaultindex = AppUtils.getStringPref(RealLive00Activity.this, bean.did + "defaultindex");
                            if (defaultindex.length() == 0) {
                                AppUtils.setStringPref(RealLive00Activity.this, bean.did + "defaultindex", String.valueOf(buffer[16]));
                            }
                        }

                        CameraInfo cameraInfo = cameraManager.getCameraInfo(did);
                        if (cameraInfo != null) {
                            cameraInfo.setVideoSize(videoWidth, videoHeight);
                        }
                        // Marks live on, sends command 4 with body 0, then enables audio for the
                        // viewed did.
                        cameraManager.setLiveState(hostDevBean.did,true,(byte)0,(byte)0);
                        byte[] data = ProtocolMessages.IntToBytes.toBytes(0);
                        CommandRequest cmdRequest3 = new CommandRequest(RealLive00Activity.this.did, 0, 4, data);
                        cameraManager.sendCommand(cmdRequest3);
                        cameraManager.setAudioEnabled(RealLive00Activity.this.did, true);
                    }
                break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onBitmapCaptured(final Bitmap bitmap) {
        if (bitmap != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing) {
                        String sdpath = AppUtils.ensureAppDir(RealLive00Activity.this,did);
                        if (sdpath == null) {
                            ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.insert_sdcare).toString());
                        }
                        if (AppUtils.saveBitmapToFileLowQuality(bitmap, sdpath, "snapshot.png")) {
                            AppUtils.setStringPref(RealLive00Activity.this, did + "snapshot", sdpath + "snapshot.png");
                            hostDevBean.path = sdpath + "snapshot.png";
                            EventBus.getDefault().post(new SnapshotEvent(did));
                        }
                    } else {
                        String sdpath = AppUtils.getImageDirPath(RealLive00Activity.this,did);
                        if (sdpath == null) {
                            ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.insert_sdcare).toString());
                        }
                        String filenamepng = hostName + "_" + new Date().getTime() + ".png";
                        if (AppUtils.saveBitmapToFile(bitmap, sdpath, filenamepng)) {
                            RealLive00Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.live_snapshoot_yes).toString());
                                    // Resetting the tag to 0 re-enables the snapshot button.
                                    ivSnapshot.setTag(0);
                                }
                            });
                        } else {
                            RealLive00Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.insert_sdcare).toString());
                                }
                            });

                        }
                    }
                }
            }).start();
        } else {
            RealLive00Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (!isFinishing)
                        ProtocolMessages.showToast(RealLive00Activity.this, RealLive00Activity.this.getText(R.string.live_snapshoot_no).toString());
                }
            });
        }
    }


    /**
     * Returns true only when the host's online state is 2. States 1, 3 and 0 show their
     * connecting, wrong-password or disconnected toast, and any other value returns false with no
     * toast.
     */
    public boolean checkOnline(Context context, HostDevBean hostDevBean) {

        if (hostDevBean.online == 2) {
            return true;
        } else if (hostDevBean.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (hostDevBean.online == 3) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
        } else if (hostDevBean.online == 0) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {

    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }
    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onFrameSizeChanged(int nWidth, int nHeight, final boolean is265) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RealLive00Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("aaaa", "onShowVideo is265:" + is265);
                    if (is265) {
                        if (glCameraView != null)
                            glCameraView.setVisibility(View.GONE);
                        if (glCameraView265 != null)
                            glCameraView265.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) llMenu.getLayoutParams();
                        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                        params2.addRule(RelativeLayout.BELOW,R.id.glCameraView265);
                        llMenu.setLayoutParams(params2);
                    } else {
                        if (glCameraView != null)
                            glCameraView.setVisibility(View.VISIBLE);
                        if (glCameraView265 != null)
                            glCameraView265.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) llMenu.getLayoutParams();
                        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                        params2.addRule(RelativeLayout.BELOW,R.id.glCameraView);
                        llMenu.setLayoutParams(params2);
                    }
                }
            });
        }
        videoWidth = nWidth;
        videoHeight = nHeight;
        uiHandler.sendEmptyMessage(123456);
        // If portrait was forced, switches to USER so the user can rotate once video is showing.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
