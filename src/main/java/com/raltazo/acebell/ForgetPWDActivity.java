/*
 * Runs a two-stage password reset on one screen: the user first enters an email or phone number
 * and asks for a verification code, then enters that code, and on success the code panel is
 * swapped for a password panel whose values are sent to the server. Each request is an HttpTask
 * given the shared handler and a number that matches a case in the handler's switch, where the
 * JSON reply is parsed into a GsonResultBean and its status string chooses a toast or the next
 * step. The steps depend on each other in order: the account check (1) leads to the code request
 * (3), which stores sessionId for the code check (4), whose success opens the password submit (5).
 * changePwdMode records which panel is showing and is read by both back paths.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import com.jaeger.library.StatusBarUtil;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.ui.AlertDialogHelper;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import app.net.CryptoUtil;
import app.net.HttpTask;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * 忘记密码界面
 */
public class ForgetPWDActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText accountInput; // 输入帐号
    private EditText vfCodeInput; // 输入验证码
    private TextView titleView;
    private LinearLayout getVfCodeLayout;
    private LinearLayout changePwdLayout;
    private Button getVfCodeButton;
    private Button nextButton;
    private TextView toggleOldPwdView; // 旧密码，是否显示隐藏按钮
    private TextView toggleNewPwdView; // 新密码，是否显示隐藏
    private TextView noticeView;
    private Button sureButton;
    private EditText oldPwdInput; // 旧密码
    private EditText newPwdInput;
    private RelativeLayout parentLayout;
    private String tag = "ForgetPWDActivity";
    /**
     * Filled only by sendVerifyCode, so it stays null until a code request has been made, and it
     * is the account sent with the new password in step five.
     */
    private String accountValue; // 帐号
    /**
     * Set from the data of a status "0" reply to the code request and sent as the "sid" header
     * when the code is checked; still null if no code was issued.
     */
    private String sessionId = null; // sessionId
    /**
     * Static, so one counter is shared by every instance of this activity in the process; it
     * counts down from 60 through handler message 2 and is set back to 60 when it reaches zero.
     */
    private static int countdownSeconds = 60; // 倒计时
    /**
     * False while the account and code panel shows, true while the password panel shows; only
     * toggleChangePwdMode flips it.
     */
    private boolean changePwdMode = false; // 修改密码模式
    private View offsetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget_pwd);
        offsetView = findViewById(R.id.view_need_offset);
        // offsetView has to be looked up first because the status bar helper receives it as the
        // view to offset.
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);
        // Every new instance starts on the code panel, whatever an earlier instance left behind.
        changePwdMode = false;
        init(); // 初始化工具条
        initViews(); // 初始化Views
    }

    @Override
    public void onBackPressed() {
        // In password mode the back key returns to the code panel instead of leaving the screen,
        // matching the toolbar arrow in onBackClicked.
        if (changePwdMode) {
            toggleChangePwdMode();
        } else {
            this.finish();
            super.onBackPressed();
        }
    }

    /**
     * Built with the no-argument constructor during activity setup, so it runs on the main
     * thread's looper and may touch views directly in handleMessage.
     */
    Handler handler = new Handler() {
        @SuppressWarnings({ "unchecked", "unchecked" })
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1: // 校验帐号
                    // A null reply object is treated as a failed request and only a toast is
                    // shown.
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic argument, so data is read as a String
                        // rather than left to Gson's default mapping.
                        GsonResultBean<String> re = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String getMsg = re.getStatus();
                        // Only status "-4" from the account check goes on to send a code; "-2",
                        // "-3" and "-5" show the account rule toast, and any other status, "0"
                        // included, shows nothing.
                        if ("-4".equals(getMsg)) {
                            sendVerifyCode();
                        } else if ("-2".equals(getMsg) || "-5".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.login_account_rule));
                        } else if ("-3".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.login_account_rule));
                        }
                    } else {
                        ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
                case 2: // 倒计时
                    // Each tick lowers the counter, shows it, and posts itself again one second
                    // later while it is above zero. From 60, the first tick shows "59s", the 59th
                    // shows "1s", and the 60th reaches 0, shows "0s" briefly, then re-enables the
                    // button, restores its label and resets to 60.
                    countdownSeconds--;
                    getVfCodeButton.setText(countdownSeconds + "s");
                    if (countdownSeconds > 0) {
                        android.os.Message message = handler.obtainMessage(2);
                        handler.sendMessageDelayed(message, 1000);
                        // The button is disabled only from the first tick, which arrives one
                        // second after the click.
                        getVfCodeButton.setEnabled(false);
                    } else {
                        getVfCodeButton.setEnabled(true);
                        getVfCodeButton.setText(getString(R.string.get_vf_code));
                        countdownSeconds = 60;
                    }
                    break;
                case 3: // 获取验证码
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> re = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String getMsg = re.getStatus();
                        if ("0".equals(getMsg)) {
                            // This session id must be kept because checkVerifyCode sends it back
                            // as a header; without it the code check carries a null sid.
                            sessionId = re.getData();
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.verification_code_sended));
                        } else if ("-2".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.login_account_rule));
                        } else if ("-3".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.get_verify_code_too_frequent));
                        } else if ("-4".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.login_account_rule));
                        }
                    } else {
                        ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
                case 4: // 校验验证码
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> re = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String getMsg = re.getStatus();
                        // Status "0" opens the password panel; changePwdMode is false at this
                        // point in the usual flow, so the toggle shows the password panel.
                        if ("0".equals(getMsg)) {
                            // 显示修改密码界面
                            toggleChangePwdMode();
                        } else if ("-2".equals(getMsg) || "-3".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.verification_code_overdue));
                        } else if ("-4".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.vf_code_input));
                        }
                    } else {
                        ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
                case 5: // 忘记密码 2.提交新密码
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> re = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String getMsg = re.getStatus();
                        if ("0".equals(getMsg)) {
                            ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.pwd_change_succes));
                            // The token in the reply replaces the stored one that step five read
                            // before sending, and the screen closes right after.
                            AppUtils.setStringPref(ForgetPWDActivity.this, "token", re.getData());
                            ForgetPWDActivity.this.finish();
                        } else {
                            if ("-2".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.login_account_rule));
                            } else if ("-3".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.the_token_overdue_invalid));
                            } else if ("-4".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.not_login));
                            } else if ("-5".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.old_pwd_error));
                            }
                            // A separate chain from the one above, but because each status matches
                            // only one string, at most one toast appears for any reply.
                            if ("-6".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.the_new_password_or_the_old_password_is_empty));
                            } else if ("-7".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.host_setting_pwd_rule));
                            } else if ("-8".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.update_pwd_fail_please_try_again_later));
                            } else if ("-9".equals(getMsg)) {
                                ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.update_token_failed));
                            }
                        }

                    } else {
                        ProtocolMessages.showToast(ForgetPWDActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 第一步，申请验证码
    private void requestVerifyCode() {
        // 验证账号
        String accountText = accountInput.getText().toString();
        // An account passes if PrefsUtil accepts it as either a phone number or an email address;
        // anything else gets only a toast and no countdown.
        if (PrefsUtil.isPhoneNumber(accountText) || PrefsUtil.isEmail(accountText)) {
            // The countdown is started here, before the server answers, so it runs whether or not
            // the account check leads to a code being sent.
            Message msg = handler.obtainMessage(2);
            handler.sendMessageDelayed(msg, 1 * 1000);
            Map<String, String> httpMap = new HashMap<String, String>();
            httpMap.put("email_phone", accountText);
            Map<String, String> urlMap = new HashMap<String, String>();
            urlMap.put("url", "https://backend.example/user/checkaccount.html");
            // The reply comes back as case 1, which calls sendVerifyCode only for status "-4".
            new HttpTask(handler, 1).execute(urlMap, httpMap);
        } else {
            ProtocolMessages.showToast(this, getString(R.string.login_account_rule));
        }
    }

    // 第二步，验证验证码
    private void checkVerifyCode() {
        // 验证验证码
        String vfCode = vfCodeInput.getText().toString();
        // This step checks the account with PrefsUtil.isAccount, not the phone or email test of
        // step one; the first failing check shows its dialog and nothing is sent.
        if (!PrefsUtil.isAccount(accountInput.getText().toString())) {
            // The helper is obtained through getInstance and kept final so the button listener can
            // dismiss the same dialog it showed.
            final AlertDialogHelper helper = AlertDialogHelper.getInstance();
            helper.showSingleButtonDialog(this,
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.login_account_rule).toString(),
                    getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helper.dismiss();
                        }
                    });
        } else if (TextUtils.isEmpty(vfCode)) {
            final AlertDialogHelper helper = AlertDialogHelper.getInstance();
            helper.showSingleButtonDialog(this,
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.vf_code_input).toString(),
                    getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helper.dismiss();
                        }
                    });
        } else {
            // The code and app identity go in the body while the session id goes in a separate
            // header map, passed as a third argument to HttpTask.
            Map<String, String> httpMap = new HashMap<String, String>();
            httpMap.put("appkey", getPackageName());
            httpMap.put("secret", "YOUR_APP_SECRET");
            httpMap.put("vfcode", vfCode);
            Map<String, String> urlMap = new HashMap<String, String>();
            urlMap.put("url", "https://backend.example/user/check_vfcode.html");
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("sid", sessionId);
            // The reply is handled as case 4, which switches panels on status "0".
            new HttpTask(handler, 4).execute(urlMap, httpMap, headerMap);
        }
    }

    // 发送验证码
    private void sendVerifyCode() {
        // The account is read again from the field here rather than passed in, so edits made after
        // the check are what get stored and sent.
        accountValue = accountInput.getText().toString();
        if (accountValue != null) {
            Map<String, String> httpMap = new HashMap<String, String>();
            httpMap.put("email_phone", accountValue); // 邮箱或电话号码
            httpMap.put("type", "1");
            // The language from LanguageUtil is sent with the request alongside the account and
            // type.
            String lang = LanguageUtil.getLanguage(this);
            httpMap.put("lang", lang); // 语言
            Map<String, String> urlMap = new HashMap<String, String>();
            urlMap.put("url", "https://backend.example/user/getvfcode.html");
            // The reply is handled as case 3, which stores sessionId on status "0".
            new HttpTask(handler, 3).execute(urlMap, httpMap);
        }
    }

    // 切换验证码验证和修改密码界面
    private void toggleChangePwdMode() {
        // Flips both panels, the notice text and the mode flag together, so the three always
        // agree; it is called from the back key, the toolbar arrow and a successful code check.
        if (!changePwdMode) {
            noticeView.setText(getString(R.string.host_setting_pwd_rule));
            getVfCodeLayout.setVisibility(View.GONE);
            changePwdLayout.setVisibility(View.VISIBLE);
            changePwdMode = true;
        } else {
            noticeView.setText(getString(R.string.forget_pwd_hint));
            getVfCodeLayout.setVisibility(View.VISIBLE);
            changePwdLayout.setVisibility(View.GONE);
            changePwdMode = false;
        }
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.forgot_pwd_back);
        // The toolbar title is cleared so only titleView's text shows once the toolbar becomes the
        // action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        // The arrow goes through onBackClicked so it behaves like the back key: password mode
        // returns to the code panel, otherwise the screen closes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
    }

    private void onBackClicked() {
        if (changePwdMode) {
            toggleChangePwdMode();
        } else {
            finish();
        }
    }

    private void initViews() {
        toggleOldPwdView = (TextView) findViewById(R.id.tv_hideold);
        toggleNewPwdView = (TextView) findViewById(R.id.tv_hidenew);
        accountInput = (EditText) findViewById(R.id.et_account);
        vfCodeInput = (EditText) findViewById(R.id.et_vfcode_in);
        getVfCodeButton = (Button) findViewById(R.id.btn_get_vfcode);
        nextButton = (Button) findViewById(R.id.btn_next);

        // This activity is the one listener for every clickable view and tells them apart by id in
        // onClick.
        getVfCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        getVfCodeLayout = (LinearLayout) findViewById(R.id.ll_get_vfcode);
        changePwdLayout = (LinearLayout) findViewById(R.id.ll_chang_pwd);

        noticeView = (TextView) findViewById(R.id.tv_notice_pwd);
        sureButton = (Button) findViewById(R.id.btn_sure_pwd);
        sureButton.setOnClickListener(this);

        oldPwdInput = (EditText) findViewById(R.id.et_old_pwd);
        newPwdInput = (EditText) findViewById(R.id.et_new_pwd);
        parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        // Clicks on the background layout reach onClick and hide the soft keyboard.
        parentLayout.setOnClickListener(this);

        toggleOldPwdView.setOnClickListener(this);
        toggleNewPwdView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // 网络判断
        if (!PrefsUtil.isNetworkAvailable(this)) {
            ProtocolMessages.showToast(this, getString(R.string.net_work_err));
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.btn_next:
                checkVerifyCode();
                break;
            case R.id.btn_get_vfcode: // 获取验证码
                requestVerifyCode();
                break;
            case R.id.btn_sure_pwd: // 设置新密码
                String oldPwd = oldPwdInput.getText().toString();
                String newPwd = newPwdInput.getText().toString();
                // The old password field must pass isValidPassword, and then both fields must hold
                // exactly the same text; only when both checks pass is the request sent.
                if (!PrefsUtil.isValidPassword(oldPwd)) {
                    final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                    helper.showSingleButtonDialog(this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.host_setting_pwd_rule).toString(),
                            getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    helper.dismiss();
                                }
                            });
                } else if (!oldPwd.equals(newPwd)) {
                    final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                    helper.showSingleButtonDialog(this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.forgot_pwd_err).toString(),
                            getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    helper.dismiss();
                                }
                            });
                } else {
                    // The token read here is whatever was stored before; a successful reply
                    // replaces it in case 5.
                    String token = AppUtils.getStringPref(this, "token");
                    Map<String, String> httpMap = new HashMap<String, String>();
                    httpMap.put("token", token);
                    httpMap.put("appkey", getPackageName());
                    httpMap.put("secret", "YOUR_APP_SECRET");
                    // accountValue comes from sendVerifyCode, so it holds the account as it was
                    // when the code was requested.
                    httpMap.put("email_phone", accountValue);
                    // Both passwords are passed through CryptoUtil.encrypt before they are put in
                    // the request body.
                    httpMap.put("newp", CryptoUtil.encrypt(newPwd));
                    httpMap.put("oldp", CryptoUtil.encrypt(oldPwd));
                    Map<String, String> urlMap = new HashMap<String, String>();
                    urlMap.put("url", "https://backend.example/user/forgetpwd.html");
                    new HttpTask(handler, 5).execute(urlMap, httpMap);
                }

                break;
            case R.id.rl_parent: // 设置点击外部软键盘消失
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input manager is active and the layout
                // already has a window token.
                if (inputMethodManager.isActive()) {
                    IBinder iBinder = parentLayout.getWindowToken();
                    if (iBinder != null) {
                        inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
                    }
                }
                break;
            case R.id.tv_hideold: // 显示隐藏旧密码
                String oldPasString = oldPwdInput.getText().toString();
                // An empty field blocks the toggle with a toast, so the icon and masking stay
                // unchanged.
                if (oldPasString.length() == 0) {
                    ProtocolMessages.showToast(this, getString(R.string.login_pwd_empt));
                    return;
                }
                // The tag works as a flag where 0 means masked: a click on 0 unmasks the text and
                // stores 1, any other value masks it and stores 0. The tag must already hold a
                // number when first clicked, since toString is called on it.
                if (Integer.parseInt(toggleOldPwdView.getTag().toString()) == 0) {
                    toggleOldPwdView.setTag(1);
                    toggleOldPwdView.setBackgroundResource(R.mipmap.add_hidepwd_icon);
                    oldPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    toggleOldPwdView.setTag(0);
                    toggleOldPwdView.setBackgroundResource(R.mipmap.add_showpwd_icon);
                    oldPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.tv_hidenew: // 显示隐藏新密码
                String newPasString = newPwdInput.getText().toString();
                // Same rule as the old password toggle: nothing changes while the field is empty.
                if (newPasString.length() == 0) {
                    ProtocolMessages.showToast(this, getString(R.string.login_pwd_empt));
                    return;
                }
                // Mirrors the old password toggle using this view's own tag, so the two fields are
                // shown or hidden independently.
                if (Integer.parseInt(toggleNewPwdView.getTag().toString()) == 0) {
                    toggleNewPwdView.setTag(1);
                    toggleNewPwdView.setBackgroundResource(R.mipmap.add_hidepwd_icon);
                    newPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    toggleNewPwdView.setTag(0);
                    toggleNewPwdView.setBackgroundResource(R.mipmap.add_showpwd_icon);
                    newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

        }
    }
}
