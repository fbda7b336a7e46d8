/*
 * Registers a device that announces itself over UDP on port 8899 during AP-mode set-up, and
 * returns its id to the calling screen. A background thread receives datagrams until
 * configFinished is set. A packet framed by the marker text at both ends yields a device id. An id
 * that is already known gets its password reset locally and remotely and is returned at once; a
 * new id triggers an add-device request, whose reply netHandler handles on the main thread. A
 * once-a-second tick drives a countdown, and when time runs out it stops listening and shows the
 * retry/exit panel; configFinished, isSuccess and the socket are shared by the thread, the tick
 * and the lifecycle callbacks.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.king.view.circleprogressview.CircleProgressView;

import app.codec.AppUtils;
import app.recode.HostFragment;
import app.ui.AlertDialogHelper;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.device.DeviceClient;
import app.net.CryptoUtil;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;
import app.db.ConfigStore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Every way out sets RESULT_OK; the caller tells outcomes apart by the extras: a "did" bundle on
 * success, "failed"="true" for retry, and no intent for exit or an already-added device.
 */
public class WifiConfigSetActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView titleView;
    private CircleProgressView progressView;
    private RelativeLayout timeoutLayout;
    private ImageView waveView;
    private ImageView waveView2;
    public AnimationDrawable waveAnimation;
    public AnimationDrawable waveAnimation2;
    private Handler uiHandler = new Handler();
    /**
     * Seconds elapsed, counted by the tick in onCreate; compared against timeout, which is also
     * the countdown's starting label.
     */
    private int timer;
    private int timeout = 200;
    /**
     * Volatile because the listener thread polls it while the main thread, the tick and onDestroy
     * set it to stop the loop.
     */
    private volatile boolean configFinished = false;
    private boolean isSuccess = false;
    /**
     * Id from the last accepted packet, kept for the add-device reply and for the key that
     * midRequest's "mid" is stored under.
     */
    private String configDid = null;
    private DeviceClient dev_mgr = null;
    private int Fail_Try_Cnt = 0;
    /**
     * These three values go out as Message.what with each HttpTask so netHandler can tell the
     * replies apart.
     */
    private final int editPwdRequest = 2;
    private final int postAddDevice = 1;
    private final int midRequest = 3;
    private Lock findData = new ReentrantLock();
    private int lastResult = -1;
    /**
     * Written by the listener thread and closed from the main thread; closing it makes a blocked
     * receive throw, which is how the other paths wake the loop.
     */
    private DatagramSocket wifiDatagramSocket = null;

    /**
     * The address the set-up listens on for the device's announcement: the broadcast address, or
     * the device's host when the setting "acebell.device" (host:port) names one.
     */
    private static String listenAddress() {
        String device = System.getProperty("acebell.device");
        // Keeps what comes before the last ':', so "gateway.local:9000" gives "gateway.local"; a
        // value with no ':' makes substring throw, and the listener's catch logs it before the
        // loop tries again.
        return device == null ? "255.255.255.255" : device.substring(0, device.lastIndexOf(':'));
    }

    /**
     * 完成配网相关程序
     */
    private void finishSetup() {
        // Only the first end marks success, so a later call cannot overwrite an outcome already
        // reached; leaving early this way also makes the tick stop quietly instead of showing the
        // timeout panel.
        if (!configFinished) {
            isSuccess = true;
            configFinished = true;
        }
        if (wifiDatagramSocket != null) {
            wifiDatagramSocket.close();
            wifiDatagramSocket = null;
        }
        finish();
    }

    /**
     * 修改设备密码
     */
    private void sendEditPwd(HostDevBean dev) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("utoken", AppUtils.getStringPref(this, "token"));
        // Id and password are both sent through CryptoUtil.encrypt; the reply comes back to
        // netHandler tagged editPwdRequest.
        params.put("did", CryptoUtil.encrypt(dev.did));
        params.put("pwd", CryptoUtil.encrypt(dev.pw));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", "https://api.vendor.example/device/editDevPwd.html");
        new HttpTask(netHandler, editPwdRequest).execute(map, params);
    }

    /**
     * 返回配置结果给上层
     */
    private void returnResult(String did, String pwd, String devName, String deviceType) {
        // Called from the listener thread for a known device and from netHandler after a
        // successful add; finish() ends the set-up in both cases.
        Log.i("aaaa", "WifiConfigSetActivity--->>>Result");
        Bundle data = new Bundle();
        data.putString("did", did);
        data.putString("dev_name", devName);
        data.putString("dev_pwd", pwd);
        data.putString("type", deviceType);

        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wifi_ap_mode);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's back arrow goes through the same end path as the Back key.
                finishSetup();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                setResult(RESULT_OK, null);
                finish();
                break;
            case R.id.btn_retry:
                Intent ret_intent = new Intent();
                // This extra is the only thing that tells a retry apart from btn_exit, which
                // returns no intent.
                ret_intent.putExtra("failed", "true");
                setResult(RESULT_OK, ret_intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_set);
        progressView = findViewById(R.id.cpv);
        Bundle bundle = this.getIntent().getExtras();
        String SSID_PWD = "";
        if (bundle != null) {
            SSID_PWD = bundle.getString("SSID_PWD");
        }
        initToolbar();
        dev_mgr = DeviceClient.getInstance();
        // Without the client the screen shows a toast and starts neither the listener nor the
        // countdown.
        if (dev_mgr == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            return;
        }
        findViewById(R.id.btn_exit).setOnClickListener(this);
        findViewById(R.id.btn_retry).setOnClickListener(this);
        timeoutLayout = findViewById(R.id.rl_timeout);
        waveView = findViewById(R.id.anni_wave);
        waveView2 = findViewById(R.id.anni_wave2);
        // Both wave drawables are started here and keep running until the activity finishes.
        waveAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config);
        waveAnimation2 = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config2);
        waveView.setBackground(waveAnimation);
        waveView2.setBackground(waveAnimation2);
        waveAnimation.start();
        waveAnimation2.start();
        // Cleared before the thread starts so the loop runs at least once.
        configFinished = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int testCount = 0;
                // Each pass blocks in receive until a packet arrives or another path closes the
                // socket.
                while (!configFinished) {
                    testCount++;
                    Log.i("aaaa", "read landata:" + testCount);
                    try {
                        if (wifiDatagramSocket == null) {
                            // Bound on the first pass, and bound again whenever another path has
                            // closed and cleared the socket while the loop is still running.
                            wifiDatagramSocket = new DatagramSocket(8899, InetAddress.getByName(listenAddress()));
                            wifiDatagramSocket.setReuseAddress(true);
                        }
                        byte[] b = new byte[100];
                        // The length of 41 caps what receive writes, which is just enough for
                        // bytes 0 to 40 read below.
                        DatagramPacket dp = new DatagramPacket(b, 41);
                        wifiDatagramSocket.receive(dp);
                        byte[] source = dp.getData();
                        if (source.length > 0) {
                            // Bytes 0–10 hold the 11-character opening marker, 12–28 the 17-byte
                            // id, and 30–40 the closing marker; trim drops padding around each
                            // part, and bytes 11 and 29 are never read.
                            String check_head = new String(Arrays.copyOfRange(source, 0, 11)).trim();
                            String did = new String(Arrays.copyOfRange(source, 12, 29)).trim();
                            String check_tail = new String(Arrays.copyOfRange(source, 30, 41)).trim();
                            Log.i("aaaa", "startflag:" + check_head + "--did:" + did + "--endflag:" + check_tail);
                            boolean isDuplicated = false;
                            if (check_head.equalsIgnoreCase("iotcare_lan")
                                    && check_tail.equalsIgnoreCase("iotcare_lan")){
                                Log.i("aaaa", "sender return back");
                                // Compares ignoring case and stops at the first match, so only one
                                // stored device is updated.
                                for (HostDevBean dev : HostFragment.hostDevices) {
                                    if (did.equalsIgnoreCase(dev.did)) {
                                        isDuplicated = true;
                                        dev.pw = "888888";
                                        // The new password is saved locally under the device's row
                                        // id before the server is told through sendEditPwd.
                                        ConfigStore.getInstance(WifiConfigSetActivity.this).updatePassword(dev.pw, dev.id);
                                        sendEditPwd(dev);
                                        break;
                                    }
                                }
                                //if it's duplicated return
                                if(isDuplicated) {
                                    //cancel
                                    if(wifiDatagramSocket != null) {
                                        wifiDatagramSocket.close();
                                        wifiDatagramSocket = null;
                                    }
                                    Log.i("aaaa,", "duplicated device");
                                    // A known device comes back with an empty name and type,
                                    // unlike the "gateway"/"03" of a new one; the return ends the
                                    // thread.
                                    returnResult(did, "888888", "", "");
                                    return;
                                }

                                configDid = did;
                                // Each value is escaped; the id and password are then also
                                // encrypted, while the name is sent escaped but not encrypted.
                                String devName = PrefsUtil.escapeText("gateway");
                                String user = PrefsUtil.escapeText(configDid);
                                String pwd = PrefsUtil.escapeText("888888");
                                Map<String, Object> pars = new HashMap<String, Object>();
                                pars.put("utoken", AppUtils.getStringPref(WifiConfigSetActivity.this, "token"));//token
                                pars.put("did", CryptoUtil.encrypt(user));//did
                                pars.put("name", devName);//dev nick name
                                pars.put("pwd", CryptoUtil.encrypt(pwd));//dev pwd
                                pars.put("type", "03");
                                pars.put("brand", "ExampleBrand");
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("url", "https://api.vendor.example/device/addDev2.html");
                                // The reply comes back to netHandler tagged postAddDevice; success
                                // is only decided there.
                                new HttpTask(netHandler, postAddDevice).execute(params, pars);
                                // Set before the reply arrives so the loop stops after this pass;
                                // isSuccess stays false until the server accepts.
                                configFinished = true;
                                if(wifiDatagramSocket != null) {
                                    wifiDatagramSocket.close();
                                    wifiDatagramSocket = null;
                                }
                            } else {
                                //failed
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.add_fail));
                                    }
                                });
                            }
                        } else {
                            Log.i("aaaa", "resp data error");
                        }
                    } catch (Exception ex) {
                        // Any failure, including a receive woken by closing the socket, lands
                        // here; the loop then re-checks configFinished and either exits or tries
                        // again.
                        System.out.println("线程出错 " + ex);
                    }
                }
            }
        }).start();

        isSuccess = false;
        timeout = 200;
        // A zero delay makes the first tick run at once, showing 200 on the label.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(timer);
                // With timeout 200, ticks at timer 0 to 200 keep counting, and the tick at timer
                // 201, about 201 seconds in, takes this branch unless success came first.
                if (timer > timeout || isSuccess) {
                    // Drops any pending tick, so no further ones run.
                    uiHandler.removeCallbacks(this);
                    // The tick already runs on the main thread, where uiHandler was created, so
                    // this block runs straight away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer > timeout && !isSuccess) {
                                // the listening ends here too, so that a retry can listen again
                                configFinished = true;
                                if(wifiDatagramSocket != null) {
                                    wifiDatagramSocket.close();
                                    wifiDatagramSocket = null;
                                }
                                // The retry/exit panel fades in over 300 ms; btn_retry and
                                // btn_exit then decide the result.
                                timeoutLayout.setVisibility(View.VISIBLE);
                                AnimationSet set = new AnimationSet(true);
                                Animation alpha = new AlphaAnimation(0, 1);
                                alpha.setDuration(300);
                                set.addAnimation(alpha);
                                timeoutLayout.startAnimation(set);
                            } else {
                                // isSuccess is set only together with configFinished, and whoever
                                // set them has already finished the activity, so nothing more is
                                // needed.
                                if (configFinished) {
                                    return;
                                } else {
                                    ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.Configured_fail));
                                }
                                if(wifiDatagramSocket != null) {
                                    wifiDatagramSocket.close();
                                    wifiDatagramSocket = null;
                                }
                                finishSetup();
                                Log.i("aaaa", "timer ended");
                            }
                        }
                    });
                } else {
                    // The label counts down: at timer 0 it shows 200, and at timer 200 it shows 0.
                    progressView.setLabelText("" + (timeout - timer));
                    uiHandler.postDelayed(this, 1000);
                }
                // Advances after every tick, the final one included.
                timer++;
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        // Stops the listener loop, and the line after it cancels every pending tick, so neither
        // outlives the screen.
        configFinished = true;
        uiHandler.removeCallbacksAndMessages(null);
        // Closing the socket wakes a receive still blocked in the listener thread.
        if (wifiDatagramSocket != null) {
            wifiDatagramSocket.close();
            wifiDatagramSocket = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Ends the set-up first, then lets the default Back handling run.
                finishSetup();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the main looper so toasts, dialogs and finish() run on the UI thread even when
     * HttpTask replies from elsewhere.
     */
    private Handler netHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case postAddDevice: {
                    Object ret = msg.obj;
                    if (ret != null) {
                        String result = ret.toString();
                        Log.i("aaaa", "req_add_host:" + result);
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type, so Gson can
                        // build GsonResultBean with a Map payload.
                        TypeToken<GsonResultBean<Map<String, String>>> typeReference = new TypeToken<GsonResultBean<Map<String, String>>>() {
                        };
                                        GsonResultBean<Map<String, String>> reqDevRet = null;
                        try {
                            reqDevRet = gson.fromJson(result, typeReference.getType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A body that Gson rejects, or one that parses to null, ends up here with
                        // the same toast as no response at all.
                        if (reqDevRet == null) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.http_request_failed));
                            break;
                        }
                        Map<String, String> reqDataMap = reqDevRet.getData();
                        String status = reqDevRet.getStatus();
                        // Status "0" means the server accepted the device; the result then carries
                        // the fixed name "gateway" and type "03" that were sent in the request.
                        if ("0".equals(status)) {
                            try {
                                isSuccess = true;
                                configFinished = true;
                                returnResult(configDid, "888888", "gateway", "03");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("-1".equals(status)) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.did_invalid));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.device_name_invalid));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.device_password_invalid));
                        } else if ("-5".equals(status)) {
                            // Already-added device: the dialog button ends the set-up with no
                            // result data, the same as btn_exit.
                            final AlertDialogHelper dialog_is_added = AlertDialogHelper.getInstance();
                            dialog_is_added.showSingleButtonDialog(WifiConfigSetActivity.this, getString(R.string.dialog_hint),
                                    getString(R.string.is_added), getString(R.string.recode_setting_off),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog_is_added.dismiss();
                                            setResult(RESULT_OK, null);
                                            finish();
                                        }
                                    });
                        } else if ("-6".equals(status)) {
                            ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.not_login));
                        } else if ("-7".equals(status)) {
                            // Expired token: the P2P state is reset, and the dialog button only
                            // dismisses, leaving the screen open.
                            HostFragment.resetP2P();
                            final AlertDialogHelper dialog_token_overdue = AlertDialogHelper.getInstance();
                            dialog_token_overdue.showSingleButtonDialog(WifiConfigSetActivity.this, getString(R.string.dialog_hint),
                                    getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog_token_overdue.dismiss();
                                        }
                                    });
                        }
                    } else {
                        ProtocolMessages.showToast(WifiConfigSetActivity.this, getString(R.string.http_request_failed));
                    }

                }
                break;
                case midRequest: {
                    Object ret = msg.obj;
                    if (ret != null) {
                        try {
                            JSONObject jobj = new JSONObject(ret.toString());
                            if (jobj.has("status")) {
                                String status = jobj.getString("status");
                                // For status "0" the "mid" value is saved under the device id plus
                                // "_m", so id "ABC" gets key "ABC_m".
                                if (status.length() > 0 && "0".equals(status)) {
                                    String mid = jobj.getString("mid");
                                    Log.i("aaaa", "mid:" + mid);
                                    PrefsUtil.putString(WifiConfigSetActivity.this, configDid + "_m", mid);
                                }
                            }
                        } catch (Exception ex) {
                            // Malformed JSON, or a missing "mid", is printed and nothing is
                            // stored.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    };

}
