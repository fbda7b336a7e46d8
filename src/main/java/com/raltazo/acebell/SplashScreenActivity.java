/*
 * Splash screen that registers a push channel, sets up the device client, asks for consent on
 * first run, then checks a saved login token and opens either the main or the login screen.
 * onCreate starts PushConfig, may call initPush, and then either shows the consent panel or calls
 * checkLoginToken right away; the agree button stores consent and calls checkLoginToken as well.
 * checkLoginToken hands the token to an HttpTask whose reply comes back through loginHandler,
 * which fills the static user fields on AppUtils or clears local login and device state. initPush
 * chooses FCM or a vendor channel and records the channel and token in PushConfig statics and
 * prefs. thirdPartyLoginHandler runs a chain of WeChat requests that ends in openMain once a
 * nickname arrives.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.raltazo.acebell.activity.BaseActivity;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.hms.HmsPushReceiver;
import com.raltazo.acebell.oppo.PushMessageService;
import com.vivo.push.ups.CodeResult;
import com.vivo.push.ups.TokenResult;
import com.vivo.push.ups.UPSRegisterCallback;
import com.vivo.push.ups.UPSTurnCallback;
import com.vivo.push.ups.VUpsManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.ui.CountdownProgressDialog;
import app.codec.AppConfig;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.recode.HostFragment;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.sync.MappingSync;
import app.http.HttpGetTask;
import app.net.HttpTask;
import app.device.DeviceClient;
import com.google.gson.reflect.TypeToken;
import app.push.PushConfig;
import app.db.ConfigStore;
import app.wechat.WeChatAuth;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity implements View.OnClickListener {

    private Context context = this;
    private TextView versionText;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private RelativeLayout permissionLayout;
    private CountdownProgressDialog loadingDialog;

    /**
     * Bound to the main looper, so it may touch views. msg.what -1 closes the screen, 1 carries
     * the token-check reply from the HttpTask built in checkLoginToken (a null obj means no
     * response arrived), and 9 is only logged.
     */
    private Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                finish();

            } else if (msg.what == 1) {
                // The dialog is dismissed and nulled before parsing, so every outcome below,
                // including the login fallbacks, leaves no dialog on screen.
                progressBar.setVisibility(View.GONE);
                Object object = msg.obj;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (object != null) {
                    Log.i("aaaa", "login resp received");
                    try {
                        Gson gson = new Gson();
                        String json = object.toString();
                        // A TypeToken is needed because a plain class literal loses the generic
                        // Map<String, String> type of the data field.
                        GsonResultBean<Map<String, String>> result = gson.fromJson(json, new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType());
                        // Status "0" accepts the token. Any other status, for example "3", clears
                        // local login state and shows the error_code text followed by "3" before
                        // going to login.
                        if ("0".equals(result.getStatus())) {
                            Map<String, String> data = result.getData();
                            // These are static fields, so later screens such as SuggestionActivity
                            // read them. Only the name is passed through PrefsUtil.decode; the
                            // other values are stored as received.
                            AppUtils.nickname = PrefsUtil.decode(data.get("name"));
                            AppUtils.userIp = data.get("ip");
                            AppUtils.userId = data.get("id");
                            AppUtils.userPhone = data.get("phone");
                            AppUtils.userEmail = data.get("email");
                            AppUtils.userPwd = data.get("pwd");
                            openMain(AppUtils.nickname);

                        } else {
                            // With the token blanked, checkLoginToken on the next launch sees an
                            // empty token and goes straight to login without a network call.
                            AppUtils.setStringPref(SplashScreenActivity.this, "token", "");
                            //清空推送
                            ArrayList<HostDevBean> devBeans = ConfigStore.getInstance(SplashScreenActivity.this).getDevices(0);
                            for (HostDevBean bean : devBeans) {
                                // Only devices whose "<did>_switch" int pref equals 1 are
                                // unsubscribed; devices with any other value are left alone.
                                int enable = PrefsUtil.getInt(SplashScreenActivity.this, bean.did + "_switch");
                                if (enable == 1) {
                                    Log.i("aaaa", "账号在其他手机登录，反注册推送:" + bean.did);
                                    AppUtils.unsubscribeDevice(SplashScreenActivity.this, bean.did);
                                }
                            }
                            //清空db
                            if (devBeans.size() > 0) {
                                // Stored devices are removed only after the unsubscribe loop,
                                // because that loop needs the device list from the store.
                                ConfigStore.getInstance(SplashScreenActivity.this).clearDevices();
                                Log.i("aaaa", "账号在其他手机登录，清楚本地db设备");
                            }

                            ProtocolMessages.showToast(SplashScreenActivity.this, SplashScreenActivity.this.getString(R.string.error_code) + result.getStatus());
                            goToLogin();
                        }
                    } catch (JsonSyntaxException error) {
                        // A malformed body is logged and routed to login.
                        error.printStackTrace();
                        goToLogin();
                    }

                } else {
                    ProtocolMessages.showToast(SplashScreenActivity.this, SplashScreenActivity.this.getString(R.string.error_code)
                            + SplashScreenActivity.this.getString(R.string.net_work_err));
                    goToLogin();
                }

            } else if (msg.what == 9) {
                // Logs the payload only; no navigation follows.
                Log.i("AAAAAA", "999----object.toString() = " + msg.obj.toString());
            }
        }
    };

    private boolean initialized = false;

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and the no-title feature are set before super.onCreate and setContentView,
        // because requestWindowFeature throws once content has been added.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // PushConfig is initialised and started before initPush runs, because the Meizu path calls
        // its register method and the other paths write its static channel and token.
        PushConfig.getInstance().init(getApplicationContext()); // 初始化推送配置
        PushConfig.getInstance().start();
        Log.i("aaaa", "splash onCreate");

        // Push registration from this screen happens only when the "checkPermission" pref is 1 and
        // external-storage write permission is already granted. Otherwise no channel is registered
        // here.
        int checkPermission = AppUtils.getIntPref(this, "checkPermission");
        if (checkPermission == 1) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                initPush();
            }
        }

        //去除状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The force-not-fullscreen flag is cleared so that the fullscreen flag added just above
        // takes effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        versionText = (TextView) findViewById(R.id.tv_ver);
        progressBar = (ProgressBar) findViewById(R.id.pbar_login);

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            // A versionName of "2.1" is shown as "V2.1". If the package lookup fails, the layout's
            // own text stays.
            versionText.setText("V" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout pointContainer = (LinearLayout) findViewById(R.id.ll_point);
        viewPager = (ViewPager) findViewById(R.id.view_pager1);

        // init gets the application context before configure receives the client config, so
        // configure runs on an initialised client.
        DeviceClient.getInstance().init(IhomeCareApp.getInstance().getApplicationContext());

        DeviceClient.getInstance().configure(getApplicationContext(), AppUtils.getClientConfig(this));

        permissionLayout = (RelativeLayout) findViewById(R.id.rl_permission);
        TextView agreeButton = (TextView) findViewById(R.id.tv_permission_agree);
        TextView cancelButton = (TextView) findViewById(R.id.tv_permission_not_agree);
        cancelButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);

        // The pref reads 0 until the agree button stores 1. In that case the login check waits for
        // onClick, and on later launches it starts at once.
        int agreeSpecialPermission = AppUtils.getIntPref(this, "agreePermission");
        if (agreeSpecialPermission == 0) {

            permissionLayout.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.tv_permission_two);

            String nr = getString(R.string.user_permission_content_two);
            SpannableString spannableString = new SpannableString(nr);

            int startPos;
            int endPos;
            int startPos2;
            int endPos2;
            // These are character offsets into user_permission_content_two for each language, and
            // each span covers start up to but not including end. For "ch" the links are
            // characters 10–15 and 17–22. If the string resource changes, these numbers must
            // change with it, or the wrong words become links, or setSpan throws when an end
            // offset passes the text length.
            if (LanguageUtil.getLanguage(this).equals("ch")) {
                startPos = 10;
                endPos = 16;
                startPos2 = 17;
                endPos2 = 23;
            } else {
                startPos = 19;
                endPos = 33;
                startPos2 = 38;
                endPos2 = 52;
            }

            // Each span carries the text of a string resource, and AgreementSpan.onClick compares
            // against that text to choose the screen it opens.
            spannableString.setSpan(new AgreementSpan(this.getString(R.string.register_rule)), startPos, endPos, spannableString.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AgreementSpan(this.getString(R.string.privacy_policy)), startPos2, endPos2, spannableString.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(spannableString);
            // Without LinkMovementMethod, taps never reach the ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            checkLoginToken();
        }
    }

    /**
     * Passes the nickname as an extra, fades between screens, and finishes so that Back does not
     * return to the splash.
     */
    private void openMain(String nickname) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("nickname", nickname);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    // 初始化推送平台
    private void initPush() {
        // The "enable_google" pref is 0 until a choice is made, and the choice is then stored
        // once: 1 means vendor push, 2 means FCM. A stored FCM token with os "1" gives 2, a stored
        // token with another os gives 1, and no stored token gives 1 for "ch" and 2 otherwise. For
        // example, a first run in a non-"ch" language stores 2 and requests an FCM token.
        if (checkGooglePlayServices()) {
            Log.i("aaaa", "splash--->use GCM");
            int enableGCM = PrefsUtil.getInt(this, "enable_google");
            if (enableGCM == 0) {
                String gcm_push = PrefsUtil.getString(context, "gcm_token", "");
                String type = PrefsUtil.getString(context, "os", "");
                if (gcm_push.length() > 0) {//已经注册GCM
                    if (type.equals("1")) {//是GCM
                        enableGCM = 2;
                    } else {
                        enableGCM = 1;
                    }
                    Log.i("aaaa", "新 app:" + enableGCM);
                } else {//还未注册过
                    enableGCM = LanguageUtil.getLanguage(this).equals("ch") ? 1 : 2;
                    Log.i("aaaa", "新 app:" + enableGCM);
                }
                PrefsUtil.putInt(this, "enable_google", enableGCM);
            }

            if (enableGCM == 1) {
                registerVendorPush();
            } else {
                Log.i("aaaa", "正常打开:" + enableGCM);
                // The token arrives asynchronously. A failed task or an empty token falls back to
                // registerVendorPush. On success, os "1" is stored, which makes later runs choose
                // FCM and stops the vivo callback from overwriting the token.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.i("aaaa", "getInstanceId failed", task.getException());
                            registerVendorPush();//尝试注册厂商推送
                            return;
                        }
                        String token = task.getResult();

                        if (token != null && token.length() > 0) {
                            PushConfig.channel = "FCM";
                            PushConfig.token = token;
                            AppConfig.pushType = "gcm_push";
                            PrefsUtil.putString(SplashScreenActivity.this, "gcm_token", token);
                            PrefsUtil.putString(SplashScreenActivity.this, "os", "1");
                            Log.i("aaaa", "default token: " + token);
                        } else {
                            registerVendorPush();//尝试注册厂商推送
                        }
                    }
                });
            }
        } else {
            registerVendorPush();//尝试注册厂商推送
        }
    }

    /**
     * Picks the vendor channel from Build.BRAND, testing in this order: Meizu, then Xiaomi/Redmi,
     * then an EMUI version property, then vivo, then OPPO/OnePlus. Only the first match registers,
     * and a brand matching none registers nothing.
     */
    private void registerVendorPush() {
        String brand = Build.BRAND;
        Log.i("aaaa", "android.os.Build.BRAND:" + brand);
        if (brand != null && brand.toLowerCase().contains("meizu")) {
            Log.i("aaaa", "splash --->use dps push");
            PushConfig.channel = "DPS";
            PushConfig.getInstance().register();
        } else if (brand.contains("Xiaomi") || brand.contains("xiaomi") || brand.contains("Redmi")) {//Redmi说到底也是小米
            Log.i("aaaa", "splash --->use Mi push");
            PushConfig.channel = "MI";
            MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        } else if (getEmuiVersion().length() > 0) {//华为
            // The HMS token is requested only when isHuaweiMobileServicesAvailable does not return
            // 1.
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this, 60600300) != 1) {
                Log.i("aaaa", "splash --->use Hms push");
                HmsPushReceiver.requestToken(IhomeCareApp.getInstance().getApplicationContext());
            }

        } else if (brand.contains("vivo") || brand.contains("Vivo")) {


            // Push is turned on first; registerToken below then supplies the regID through its
            // callback.
            VUpsManager.getInstance().turnOnPush(this, new UPSTurnCallback() {
                @Override
                public void onResult(CodeResult result) {
                    if (result.getReturnCode() == 0) {
                        Log.d("aaaa", "初始化成功");
                    } else {
                        Log.d("aaaa", "初始化失败");
                    }
                }
            });

            VUpsManager.getInstance().registerToken(this, "YOUR_VIVO_APP_ID", "YOUR_VIVO_APP_KEY"/*vivo推送平台上分配的appkey*/, "YOUR_VIVO_APP_SECRET"/*vivo推送平台上分配的APPSECRET*/,
                    new UPSRegisterCallback() {
                        @Override
                        public void onResult(TokenResult result) {
                            if (result.getReturnCode() == 0) {
                                Log.d("aaaa", "注册成功 regID = " + result.getToken());
                                String gcm_push = PrefsUtil.getString(context, "gcm_token", "");
                                String type = PrefsUtil.getString(context, "os", "");
                                // The vivo token is stored unless an FCM token is already recorded
                                // with os "1". When it is stored, os becomes "7" and an existing
                                // HostFragment is asked to resync with code 4.
                                if (gcm_push == null || !type.equals("1")) {
                                    PrefsUtil.putString(context, "gcm_token", result.getToken());
                                    PrefsUtil.putString(context, "os", "7");
                                    PushConfig.token = result.getToken();
                                    PushConfig.channel = "VIVO";
                                    HostFragment hostFragment = HostFragment.instance;
                                    if (hostFragment != null) {
                                        hostFragment.syncPushSubscription(4);
                                    }
                                    Log.i("aaaa", "default token: " + result.getToken());
                                    String synsPushFlag = PrefsUtil.getString(context, "issynspush", "");
                                    String Registersynspush = PrefsUtil.getString(context, "mapping_ok", "");//查看这次登录时，是否已同步设备和推送代号对照表
                                    // && binds tighter than ||. A resync starts when mapping_ok is
                                    // not "ok" and at least one host device exists, or whenever
                                    // issynspush is "yes", whatever the device count.
                                    if (!Registersynspush.equals("ok") && HostFragment.hostDevices.size() > 0 || synsPushFlag.equals("yes")) {//等待token更新，之后在同步
                                        Log.i("aaaa", "获取token在同步之后，需要重新同步");
                                        //同步推送
                                        MappingSync.getInstance().startSync(context);
                                    }
                                }

                            }
                        }
                    });


        } else if (brand.contains("OPPO") || brand.contains("oppo") || brand.contains("OnePlus")) {
            Log.i("aaaa", "splash --->use oppo push");
            new PushMessageService().register(getApplicationContext());
        }
    }

    /**
     * Without a network, or with a null or empty saved token, it goes to login at once. Otherwise
     * it shows a loading dialog and passes the target address under "url" and the token under "tk"
     * to an HttpTask built with loginHandler and code 1. loginHandler dismisses the dialog when
     * the reply comes.
     */
    private void checkLoginToken() {
        if (PrefsUtil.isNetworkAvailable(this)) {
            String token = AppUtils.getStringPref(this, "token");
            Log.i("aaaa", "user token loaded");
            if (token != null && !"".equals(token)) {
                loadingDialog = new CountdownProgressDialog(this, this.getString(R.string.dialog_loading), true);
                loadingDialog.show();

                Map<String, String> params = new HashMap<>();
                params.put("tk", token);

                Map<String, String> headers = new HashMap<>();
                headers.put("url", "https://inside.service.example/user/checktoken.html");

                HttpTask httpTask = new HttpTask(loginHandler, 1);
                httpTask.execute(headers, params);
            } else {
                goToLogin();
            }

        } else {
            ProtocolMessages.showToast(this, getString(R.string.error_code) + getString(R.string.net_work_err));
            goToLogin();
        }
    }

    //检查 google service 是否正常
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(this);
        // On an error the user cannot resolve, the screen finishes, yet false is still returned,
        // so initPush goes on to registerVendorPush.
        if (result != ConnectionResult.SUCCESS) {
            if (!instance.isUserResolvableError(result)) {
                finish();
            }
            Log.i("aaaa", "splash--->no use GCM");
            return false;
        }
        return true;
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection to read the EMUI property.
     * Any failure or an empty value returns "", so the caller's length() > 0 test means the
     * property is present.
     */
    private String getEmuiVersion() {
        String emUiVersion = "";
        Class<?>[] clsStr = new Class[1];
        String[] parameter = new String[1];
        clsStr[0] = String.class;
        parameter[0] = "ro.build.version.emui";
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method method = properties.getDeclaredMethod("get", clsStr);
            // get is static, so the receiver passed to invoke is ignored.
            emUiVersion = (String) method.invoke(properties, (Object[]) parameter);
            Log.i("aaaa", "get EMUI version is:" + emUiVersion);
            if (!TextUtils.isEmpty(emUiVersion)) {
                return emUiVersion;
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
     * 跳转到登录界面
     */
    private void goToLogin() {
        // Hides the progress bar, opens the login screen and finishes this one, so Back does not
        // return here.
        progressBar.setVisibility(View.GONE);
        Intent loginAct = new Intent(this, LoginActivity.class);
        startActivity(loginAct);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The span chooses its screen by comparing its stored text with the two agreement string
     * resources. A text matching neither does nothing on tap.
     */
    class AgreementSpan extends ClickableSpan {
        private String spanText;

        public AgreementSpan(String text) {
            spanText = text;
        }

        @Override
        public void onClick(View widget) {
            if (spanText.equals(getString(R.string.register_rule))) {
                Intent intent = new Intent(SplashScreenActivity.this, Product_Introduction.class);
                startActivity(intent);
            } else if (spanText.equals(getString(R.string.privacy_policy))) {
                Intent intent = new Intent(SplashScreenActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Every span is drawn in the same colour; it is underlined only when the language is
            // not "ch".
            ds.setColor(Color.parseColor("#2fc8f2"));
            if (LanguageUtil.getLanguage(SplashScreenActivity.this).equals("ch")) {
                ds.setUnderlineText(false);
            } else {
                ds.setUnderlineText(true);
            }


        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Only the two consent buttons register this listener in onCreate, and any other id
        // throws. Declining closes the app screen. Agreeing hides the panel, stores 1 so later
        // launches skip it, and starts the token check.
        switch (view.getId()) {

            default:
                throw new IllegalStateException("Unexpected value: " + view.getId());
            case R.id.tv_permission_not_agree:
                finish();
                break;
            case R.id.tv_permission_agree:

                permissionLayout.setVisibility(View.GONE);
                AppUtils.saveIntPref(this, "agreePermission", 1);


                checkLoginToken();


                break;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler thirdPartyLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {//handler接收到消息后就会执行此方法
            // 此方法在ui线程运行
            super.handleMessage(msg);
            // Any parse or cast error in the cases below is only printed, and the screen stays
            // where it is.
            try {
                switch (msg.what) {
                    case 4:
                        openMain(msg.obj.toString());
                        break;
                    case 0:
                        JSONObject json0 = (JSONObject) msg.obj;
                        if (json0.has("nickname")) {
                            try {
                                String name = json0.getString("nickname");
                                openMain(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 7:
                        String json7 = msg.obj.toString();
                        JSONObject jsonObject7 = new JSONObject(json7);
                        if (jsonObject7.has("nickname")) {
                            String name = jsonObject7.getString("nickname");

                            openMain(name);
                        } else {
                            String refreshToken = WeChatAuth.getToken(SplashScreenActivity.this, "wx_refresh_token");
                            if (refreshToken != null && !"".equals(refreshToken)) {
                                HttpGetTask ethread = new HttpGetTask(this, 8);
                                ethread.execute(WeChatAuth.getRefreshUrl(refreshToken));
                            }
                        }
                        break;
                    case 8:
                        String json = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(json);
                        // A refresh reply missing any of the three keys ends the chain without
                        // navigating.
                        if (jsonObject.has("access_token") && jsonObject.has("openid") && jsonObject.has("refresh_token")) {
                            String token = jsonObject.getString("access_token");
                            String openid = jsonObject.getString("openid");
                            String refreshToken = jsonObject.getString("refresh_token");
                            WeChatAuth.saveTokens(SplashScreenActivity.this, token, refreshToken, openid);
                            HttpGetTask ethread = new HttpGetTask(this, 7);
                            ethread.execute(WeChatAuth.getUserInfoUrl(token, openid));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
