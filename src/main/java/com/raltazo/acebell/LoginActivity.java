/*
 * Runs the sign-in screen. The user types a phone number or email and a password. login() checks
 * both locally, shows a loading dialog and sends the request through HttpTask, whose reply comes
 * back to the main-thread handler as message 3. On status "0" the handler copies the returned
 * account fields into AppUtils statics and preferences, stores the token, then opens MainActivity
 * and finishes this screen; other outcomes show a toast. The handler also takes message 5, which
 * stores a token and opens MainActivity under pendingName, and the registration screen is started
 * for a result so that a RESULT_OK from it closes this screen as well.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.UserInfo;

import java.util.HashMap;
import java.util.Map;

import app.codec.AppUtils;
import com.google.gson.reflect.TypeToken;
import app.net.CryptoUtil;
import app.net.HttpTask;
import app.session.SessionState;
import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private Button loginButton;
    private EditText nameEdit;
    private EditText pwdEdit;
    private TextView hidePwdView;
    private TextView registerText;
    private RelativeLayout parentLayout;
    private String deviceModel = null;
    /**
     * Created by each login() call and dismissed and cleared to null by the message 3 branch, so
     * it is non-null only while a login request is pending.
     */
    private CountdownProgressDialog loadingDialog;
    private TextView forgetPwdView;
    /**
     * Static and public so it can be set from outside; the message 5 branch passes it to
     * MainActivity as the nickname. It starts as an empty string.
     */
    public static String pendingName = "";

    /**
     * Bound to the main looper so that replies posted by HttpTask update views on the UI thread.
     * msg.what picks the kind of reply and msg.obj holds the response text, or null when the
     * request failed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The dialog is closed before the reply is examined, so it goes away on success,
                // on a rejected login and on a null reply alike.
                case 3:
                    if(loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if(msg.obj != null){
                        // the response carries the password and token, so only its arrival is logged
                        Log.i("aaaa", "login resp received");
                        Gson gson = new Gson();
                        GsonResultBean<UserInfo> resultBean = null;
                        try {
                            // A malformed body leaves resultBean null, which gives a null status
                            // and ends in the generic login_failed toast instead of an exception.
                            resultBean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<UserInfo>>() {}.getType());
                        } catch (JsonParseException e) {
                            Log.i("aaaa", "login resp unreadable");
                        }
                        String status = resultBean == null ? null : resultBean.getStatus();
                        if("0".equals(status)){
                            UserInfo bean = resultBean.getData();
                            AppUtils.userId = bean.getId();
                            AppUtils.userPhone = bean.getPhone();
                            AppUtils.userEmail = bean.getEmail();
                            AppUtils.userPwd = bean.getPwd();
                            AppUtils.userIp = bean.getIp();
                            PrefsUtil.putString(LoginActivity.this, "user_id", bean.getId());
                            PrefsUtil.putString(LoginActivity.this, "user_phone", bean.getPhone());
                            PrefsUtil.putString(LoginActivity.this, "user_email", bean.getEmail());
                            PrefsUtil.putString(LoginActivity.this, "user_pwd", bean.getPwd());
                            PrefsUtil.putString(LoginActivity.this, "user_ip", bean.getIp());
                            // The nickname comes from PrefsUtil.decode of the returned username.
                            // It is kept only in memory and handed to MainActivity, not written to
                            // preferences.
                            AppUtils.nickname = PrefsUtil.decode(bean.getUsername());
                            String accessKey = bean.getToken();
                            AppUtils.setStringPref(LoginActivity.this, "token", accessKey);
                            // user_name, which initViews uses to pre-fill the name field, prefers
                            // the phone number. When the phone comes back as "", the next line
                            // overwrites it with the email, so an email-only account sees its
                            // email next time.
                            PrefsUtil.putString(LoginActivity.this, "user_name", AppUtils.userPhone);
                            if(AppUtils.userPhone.length() == 0){
                                PrefsUtil.putString(LoginActivity.this, "user_name", AppUtils.userEmail);
                            }
                            PrefsUtil.putString(LoginActivity.this, "issynspush", "");
                            openMainActivity(AppUtils.nickname);
                        }else if("-2".equals(status)){
                            ProtocolMessages.showToast(LoginActivity.this,getString(R.string.user_name_or_password_invalid));
                        }else{
                            ProtocolMessages.showToast(LoginActivity.this,getString(R.string.login_failed));
                        }
                    }else{
                        ProtocolMessages.showToast(LoginActivity.this,getString(R.string.http_request_failed));
                    }
                    break;
                // Message 5 reads a reply whose data is a flat string map. The token is saved even
                // when it is empty, but MainActivity opens only for a non-empty token, after which
                // the id, phone and email statics are blanked. Statuses "-2" and "-3" show their
                // own toasts; any other non-zero status shows nothing.
                case 5:

                    if(msg.obj != null){
                        Gson gson = new Gson();
                        GsonResultBean<Map<String, String>> resultBean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<Map<String, String>>>() {}.getType());
                        String status = resultBean.getStatus();
                        if("0".equals(status)){
                            String pwd = resultBean.getData().get("pwd");
                            String token = resultBean.getData().get("token");

                            AppUtils.setStringPref(LoginActivity.this, "token", token);
                            if(!TextUtils.isEmpty(token)){
                                openMainActivity(pendingName);
                                AppUtils.userId = "";
                                AppUtils.userPhone = "";
                                AppUtils.userEmail = "";
                            }

                        }else if("-2".equals(status)){
                            ProtocolMessages.showToast(LoginActivity.this,getString(R.string.user_name_invalid));
                        }else if("-3".equals(status)){
                            ProtocolMessages.showToast(LoginActivity.this,getString(R.string.password_invalid));
                        }
                    }else{
                        ProtocolMessages.showToast(LoginActivity.this,getString(R.string.sys_err));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pre-fills the name field from the saved user_name (empty before the first successful login).
     * The register link, login button, eye toggle and background all route to onClick, while the
     * forgot-password link opens its own screen.
     */
    private void initViews(){
        hidePwdView = (TextView) findViewById(R.id.tv_hide);
        registerText = (TextView) findViewById(R.id.tv_mesg2);
        loginButton = (Button) findViewById(R.id.btn_login);
        nameEdit = (EditText) findViewById(R.id.et_login_name);
        pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
        nameEdit.setText(PrefsUtil.getString(LoginActivity.this, "user_name", ""));
        registerText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        hidePwdView.setOnClickListener(this);
        forgetPwdView = (TextView) findViewById(R.id.tv_forget_pwd);
        forgetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgetPWDActivity.class));
            }
        });
        parentLayout = findViewById(R.id.rl_parent);
        parentLayout.setOnClickListener(this);
    }

    /**
     * Calls finish() after startActivity so that pressing back in MainActivity does not return to
     * the login form.
     */
    private void openMainActivity(String name){
        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
        intent.putExtra("nickname", name);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
    /**
     * Both checks run before any network work, and each failure shows a one-button hint dialog and
     * returns. For example, "abc" as a name fails both isPhoneNumber and isEmail, so the
     * account-rule dialog appears and no request is sent.
     */
    private void login(){
        String name = nameEdit.getText().toString(),pwd = pwdEdit.getText().toString();

        if(!PrefsUtil.isPhoneNumber(name) && !PrefsUtil.isEmail(name)){
            final AlertDialogHelper dialogHelper = AlertDialogHelper.getInstance();
            dialogHelper.showSingleButtonDialog(LoginActivity.this,getText(R.string.dialog_hint).toString(), getText(R.string.login_account_rule).toString(), getText(R.string.recode_setting_off).toString(),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHelper.dismiss();
                }
            });
            return;
        }

        if(!PrefsUtil.isValidPassword(pwd)){
            final AlertDialogHelper dialogHelper = AlertDialogHelper.getInstance();
            dialogHelper.showSingleButtonDialog(LoginActivity.this,getText(R.string.dialog_hint).toString(), getText(R.string.host_setting_pwd_rule).toString(), getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHelper.dismiss();
                }
            });
            return;
        }

        // Hides the soft keyboard so it does not cover the loading dialog that follows.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            IBinder iBinder = parentLayout.getWindowToken();
            if( iBinder != null){
                imm.hideSoftInputFromWindow(iBinder,0);//强制隐藏键盘
            }
        }
        AppUtils.setStringPref(this, "loignUse", "ic");
        // Must exist before the request starts, because the message 3 branch is the only place
        // that dismisses it.
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
        Map<String, Object> param = new HashMap<>();
        param.put("appkey",getPackageName());
        param.put("secret", "YOUR_APP_SECRET");
        param.put("name", name);
        // Only the password goes through CryptoUtil.encode; the name is sent exactly as typed.
        param.put("pwd", CryptoUtil.encode(pwd));

        Map<String, String> request = new HashMap<>();
        request.put("url", "https://login-server.example/user/login.html");

        // The handler and what-code 3 route the reply to the login branch. The first map carries
        // the URL and the second the request fields.
        new HttpTask(handler, 3).execute(request, param);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE. Together with the fullscreen flag, it must be
        // requested before setContentView for the window to use it.
        supportRequestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_activity);
        deviceModel = Build.MODEL;
        // Marks the session inactive for as long as the login screen is the entry point.
        SessionState.setActive(Boolean.FALSE);
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode){
            // Finishes the activity, then still passes the key to the superclass.
            case KeyEvent.KEYCODE_BACK:
                finish();
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_mesg2:
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_login:
                if(PrefsUtil.isNetworkAvailable(this)) {
                    login();
                }else{
                    ProtocolMessages.showToast(LoginActivity.this,getString(R.string.net_work_err));
                }
                break;
            case R.id.tv_hide:
                // The visibility toggle does nothing but show a toast while the password field is
                // empty.
                if(pwdEdit.getText().toString().length() == 0){
                    ProtocolMessages.showToast(LoginActivity.this,getString(R.string.login_pwd_empt));
                    return;
                }
                // The tag must already hold a number, as it is parsed on every click. 0 means
                // masked: the click sets 1, switches the icon and shows plain text. Any other
                // value sets 0 and masks the text again.
                if(Integer.parseInt(hidePwdView.getTag().toString()) == 0) {
                    hidePwdView.setTag(1);
                    hidePwdView.setBackgroundResource(R.mipmap.add_hidepwd_icon);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    hidePwdView.setTag(0);
                    hidePwdView.setBackgroundResource(R.mipmap.add_showpwd_icon);
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            // Tapping outside the inputs dismisses the keyboard in the same way login() does.
            case R.id.rl_parent:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){
                    IBinder iBinder = parentLayout.getWindowToken();
                    if( iBinder != null){
                        imm.hideSoftInputFromWindow(iBinder,0);//强制隐藏键盘
                    }
                }
                break;
                default:
                    break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Request code 1 matches the registration screen started in onClick. RESULT_OK closes
            // the login screen too, while a cancelled registration leaves it open.
            case 1:
                if(resultCode == RESULT_OK)
                    finish();
                break;
        }
    }

}
