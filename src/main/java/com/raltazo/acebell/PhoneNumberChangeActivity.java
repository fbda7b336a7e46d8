/*
 * Lets the user replace the phone number or e-mail bound to their account through a chain of
 * server requests, then returns the new value to the calling activity. When the intent carries a
 * bound account, step 1 sends a code to that old account and checks it, then slides over to the
 * panel for the new account; otherwise the screen opens on that panel directly in step 2. For the
 * new account it asks the server whether the value is free, requests a code to it, checks the code
 * typed back and submits the change. Every request runs through HttpTask and reports to the single
 * handler, whose cases share the step, sid, canChangeAccount and account fields.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import com.jaeger.library.StatusBarUtil;

import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.codec.AppUtils;
import app.codec.LanguageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * All four clickable controls share onClick below, which branches on the view id.
 */
public class PhoneNumberChangeActivity extends AppCompatActivity implements View.OnClickListener {
    private View offsetView;
    private TextView titleText;

    private Button nextButton;
    private Button getVfCodeButton;
    private Button getVfCodeButton1;
    private Button sureButton;
    private TextView oldAccountText;
    private EditText vfCodeInput;
    private EditText vfCodeInput1;
    private EditText newAccountInput;
    private TextView tipText;
    /**
     * Read from the intent's "mode" extra; only "phone" selects phone texts and endpoints, and any
     * other value is handled as e-mail.
     */
    private String mode;
    /**
     * The currently bound value from the "msg" extra; an empty value or one equal to the unbind
     * string means there is no old account to verify.
     */
    private String oldAccount;
    /**
     * Static, so one count is shared by every instance in the process; it is reset to 60 when a
     * count runs out and when a code for the new account is requested.
     */
    private static int countdown = 60;
    private LinearLayout vfCodeLayout;
    private LinearLayout pwdLayout;
    /**
     * loadingDialog covers the code check started by the next button; checkingDialog covers the
     * availability check for the new account.
     */
    private CountdownProgressDialog loadingDialog;
    private CountdownProgressDialog checkingDialog;
    /**
     * Taken from the data of a successful code-request reply and sent as a header with the later
     * code check; null until such a reply arrives.
     */
    private String sid;

    /**
     * account holds the value being worked on, requestedAccount the target of the latest code
     * request, and codeAccount is set from it only when that request succeeds.
     */
    private String account, requestedAccount, codeAccount;
    /**
     * Becomes true once a code request succeeds; btn_sure refuses to check a code until then, and
     * it is cleared after the old account is verified so the new account needs its own code.
     */
    private boolean canChangeAccount = false;
    /**
     * 1 while the old account is being verified, 2 for the new account; it picks which button the
     * countdown updates and what a successful code check does.
     */
    private int step = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_chang_phone_number);

        initViews();
    }

    private void initViews() {
        offsetView = findViewById(R.id.view_need_offset);
        // An alpha of 0 makes the status bar fully see-through, and offsetView is shifted so
        // content is not drawn beneath it.
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tv_title);
        // The toolbar's own title is blanked so that only titleText shows the heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finishing so it does not stay open over the
                // previous screen; getCurrentFocus can be null, hence the guards.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                finish();
            }
        });

        vfCodeLayout = (LinearLayout) findViewById(R.id.ll_get_vfcode);
        pwdLayout = (LinearLayout) findViewById(R.id.ll_chang_pwd);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        oldAccountText = (TextView) findViewById(R.id.tv_old_msg);
        tipText = (TextView) findViewById(R.id.tv_tishi);

        getVfCodeButton = (Button) findViewById(R.id.btn_get_vfcode);
        getVfCodeButton1 = (Button) findViewById(R.id.btn_get_vfcode1);
        sureButton = (Button) findViewById(R.id.btn_sure);

        vfCodeInput = (EditText) findViewById(R.id.et_vfcode_in);
        vfCodeInput1 = (EditText) findViewById(R.id.et_vfcode1);
        newAccountInput = (EditText) findViewById(R.id.et_new_pwd);

        getVfCodeButton1.setOnClickListener(this);
        getVfCodeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        Intent in = getIntent();
        // mode must be non-null, since both branches below call mode.equals on it.
        mode = in.getStringExtra("mode");
        oldAccount = in.getStringExtra("msg");

        // Chooses the starting step: for example, an empty "msg" extra skips the old-account check
        // and opens straight in step 2.
        if (!TextUtils.isEmpty(oldAccount) && !getString(R.string.unbind).equals(oldAccount)) {
            if (mode.equals("phone")) {
                titleText.setText(R.string.change_phone);
                oldAccountText.setText(getString(R.string.comfirm_old_phone) + oldAccount);
                tipText.setText(R.string.comfirm_old_phone_tip);
                newAccountInput.setHint(R.string.input_phone);
            } else {
                titleText.setText(R.string.change_email);
                oldAccountText.setText(getString(R.string.comfirm_old_email) + oldAccount);
                tipText.setText(R.string.comfirm_old_email_tip);
                newAccountInput.setHint(R.string.input_email);
            }

        } else {
            // The new-account panel is shown without animation, and canChangeAccount stays false
            // so btn_sure still demands a code sent to the new value.
            vfCodeLayout.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.VISIBLE);
            canChangeAccount = false;
            step = 2;
            if (mode.equals("phone")) {
                titleText.setText(R.string.change_phone);
                tipText.setText(R.string.input_phoe_tip);
                newAccountInput.setHint(R.string.input_phone);
            } else {
                titleText.setText(R.string.change_email);
                tipText.setText(R.string.input_email_tip);
                newAccountInput.setHint(R.string.input_email);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                String vfcode = vfCodeInput.getText().toString();
                // Accepts one to six characters; for example "1234567" gets the hint dialog and no
                // request is sent.
                if (!TextUtils.isEmpty(vfcode) && vfcode.length() <= 6) {
                    //验证验证码是否正确
                    checkVfCode(vfcode);
                    // The request starts before the dialog exists, but the handler runs on the
                    // main thread, so its reply cannot be handled before this click returns and
                    // loadingDialog is already set when case 3 dismisses it.
                    loadingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this,
                            getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                } else {
                    final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                    helper.showSingleButtonDialog(PhoneNumberChangeActivity.this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.vf_code_input).toString(),
                            getText(R.string.recode_setting_off).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    helper.dismiss();
                                }
                            });
                }
                break;

            case R.id.btn_get_vfcode:
                //保存当前是根据旧手机号、邮箱获取验证码的
                account = oldAccount;
                // requestVfCode validates the account field rather than its argument, so account
                // has to hold the identifier before this call.
                requestVfCode(account, mode);
                break;

            case R.id.btn_get_vfcode1:
                account = newAccountInput.getText().toString();
                // Either format is accepted whatever mode is; anything else gets the account-rule
                // dialog and no request.
                if (PrefsUtil.isPhoneNumber(account) || PrefsUtil.isEmail(account)) {
                    checkingDialog = new CountdownProgressDialog(PhoneNumberChangeActivity.this,
                            getString(R.string.dialog_checking), false);
                    checkingDialog.show();
                    // Switching to step 2 makes countdown ticks update getVfCodeButton1 and makes
                    // a successful code check submit the change; the shared countdown is restarted
                    // at 60 for the code about to be sent.
                    step = 2;
                    //保存当前是根据新手机号、邮箱获取验证码的
                    countdown = 60;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email_phone", account);
                    //路径 地址
                    Map<String, String> http_url = new HashMap<String, String>();
                    http_url.put("url", "https://api.service.example/user/checkaccount.html");
                    // The reply is parsed in case 5, which requests a code for this account only
                    // when the status is "-3".
                    new HttpTask(handler, 5).execute(http_url, params);
                } else {
                    final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                    helper.showSingleButtonDialog(PhoneNumberChangeActivity.this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.login_account_rule).toString(),
                            getText(R.string.recode_setting_off).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    helper.dismiss();
                                }
                            });
                }
                break;

            case R.id.btn_sure:
                account = newAccountInput.getText().toString();
                if (PrefsUtil.isPhoneNumber(account) || PrefsUtil.isEmail(account)) {
                    // Without a successful code request for the new account there is nothing to
                    // check, so only the hint dialog is shown.
                    if (canChangeAccount) {
                        String code = vfCodeInput1.getText().toString();
                        // No loading dialog is created on this path, so the dismiss in case 3
                        // finds nothing to close.
                        checkVfCode(code);
                    } else {
                        final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                        helper.showSingleButtonDialog(PhoneNumberChangeActivity.this,
                                getText(R.string.dialog_hint).toString(),
                                getText(R.string.vf_code_input).toString(),
                                getText(R.string.recode_setting_off).toString(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        helper.dismiss();
                                    }
                                });
                    }
                } else {
                    final AlertDialogHelper helper = AlertDialogHelper.getInstance();
                    helper.showSingleButtonDialog(PhoneNumberChangeActivity.this,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.login_account_rule).toString(),
                            getText(R.string.recode_setting_off).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    helper.dismiss();
                                }
                            });
                }
                break;
        }

    }

    private void requestVfCode(String identifier, String type) {
        // Both callers pass the account field as identifier, so this check and the value sent
        // agree.
        if (!PrefsUtil.isPhoneNumber(account) && !PrefsUtil.isEmail(account)) {
            final AlertDialogHelper helper = AlertDialogHelper.getInstance();
            helper.showSingleButtonDialog(PhoneNumberChangeActivity.this,
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.login_account_rule).toString(),
                    getText(R.string.recode_setting_off).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helper.dismiss();

                        }
                    });
        } else {
            String type1;
            // Maps the mode to the server's type value: "email" gives "4", "phone" gives "2", and
            // any other mode sends null.
            if ("email".equals(type)) {
                type1 = "4";
            } else {
                type1 = null;
            }

            if ("phone".equals(type)) {
                type1 = "2";
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("email_phone", identifier);
            params.put("type", type1);
            params.put("lang", LanguageUtil.getLanguage(this));
            //路径 地址
            Map<String, String> http_url = new HashMap<String, String>();
            http_url.put("url",
                    "https://api.service.example/user/getvfcode.html");
            // Recorded before sending and copied to codeAccount only when case 2 sees status "0",
            // so the later submit uses the account the code actually went to.
            requestedAccount = identifier;
            // The 2 matches the handler case that parses this reply.
            new HttpTask(handler, 2).execute(http_url, params);
            Log.e("PhoneNumberCh", "getVfCode email_phone的值:" + identifier + ",,,,,,," +
                    "type的值:" + type1 + "..........lang的值:" + LanguageUtil.getLanguage(this));
        }
    }

    /**
     * 验证验证码是否正确
     *
     * @param vcode 用户输入的验证码
     */
    private void checkVfCode(String vcode) {
        // An empty code only shows a toast; no request is sent.
        if (TextUtils.isEmpty(vcode)) {
            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.vf_code_input));
        } else {
            Map<String, String> params = new HashMap<String, String>();
            // The app's package name is sent as appkey.
            params.put("appkey", PhoneNumberChangeActivity.this.getPackageName());
            params.put("secret", "YOUR_APP_SECRET");
            params.put("vfcode", vcode);
            //路径 地址
            Map<String, String> http_url = new HashMap<String, String>();
            http_url.put("url", "https://api.service.example/user/check_vfcode.html");

            Map<String, String> headers = new HashMap<String, String>();
            // sid ties this check to the code request whose reply supplied it; if no request has
            // succeeded yet it is null.
            headers.put("sid", sid);

            new HttpTask(handler, 3).execute(http_url, params, headers);
            Log.e("PhoneNumb", "sid的值:" + (sid == null ? "null" : "***"));
        }
    }

    private void switchToPwdPanel() {
        // Declared final because the listener below starts it on the incoming panel.
        final Animation rightInAnim = AnimationUtils.loadAnimation(
                PhoneNumberChangeActivity.this, R.anim.anim_right_to_left_in);
        Animation rightOutAnim = AnimationUtils.loadAnimation(
                PhoneNumberChangeActivity.this, R.anim.anim_right_to_left_out);
        vfCodeLayout.startAnimation(rightOutAnim);

        // The listener is attached after startAnimation but still in time, because the animation
        // only begins on the next draw on this same thread.
        rightOutAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The new panel becomes visible as the old one starts to leave, so both
                        // slide together; the old panel is removed only once its animation ends.
                        pwdLayout.setVisibility(View.VISIBLE);
                        pwdLayout.startAnimation(rightInAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vfCodeLayout.setVisibility(View.GONE);
                    }
                });

    }

    private void submitNewAccount(String account) {
        // The stored login token is what identifies the account being changed.
        String token = AppUtils.getStringPref(PhoneNumberChangeActivity.this, "token");
        Map<String, String> prams = new HashMap<>();
        prams.put("token", token);
        Map<String, String> http_url;
        // mode chooses both the parameter name and the endpoint; either reply is handled in case
        // 4.
        if (mode.equals("phone")) {
            prams.put("phone", account);
            http_url = new HashMap<String, String>();
            http_url.put("url", "https://api.service.example/user/modphone.html");
            new HttpTask(handler, 4).execute(http_url, prams);
        } else {
            prams.put("email", account);
            http_url = new HashMap<String, String>();
            http_url.put("url", "https://api.service.example/user/modemail.html");
            new HttpTask(handler, 4).execute(http_url, prams);
        }
    }

    /**
     * Created without a looper while the activity is built, so it runs on the main thread and
     * every case can touch views directly; msg.what tells countdown ticks apart from replies to
     * each request.
     */
    Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // countdown tick of the verification code button
                case 1:
                    // Decrements before displaying, so the first tick shows "59s"; on the sixtieth
                    // tick countdown reaches 0, the button text is restored and the count reset to
                    // 60. Each tick schedules the next one second later.
                    countdown--;
                    if (step == 1) {
                        getVfCodeButton.setText(countdown + "s");
                        if (countdown > 0) {
                            Message msg1 = handler.obtainMessage(1);
                            handler.sendMessageDelayed(msg1, 1 * 1000);
                            getVfCodeButton.setEnabled(false);
                        } else {
                            getVfCodeButton.setEnabled(true);
                            getVfCodeButton.setText(R.string.get_vf_code);
                            countdown = 60;
                        }
                    } else {
                        getVfCodeButton1.setText(countdown + "s");
                        if (countdown > 0) {
                            Message msg1 = handler.obtainMessage(1);
                            handler.sendMessageDelayed(msg1, 1 * 1000);
                        } else {
                            // When the step-2 count ends both buttons are restored, including the
                            // old-account one.
                            getVfCodeButton.setEnabled(true);
                            getVfCodeButton.setText(R.string.get_vf_code);
                            getVfCodeButton1.setText(R.string.get_vf_code);
                            countdown = 60;
                        }
                    }
                    break;

                // result of requesting a verification code
                case 2:
                    Object obj = msg.obj;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A null reply means the request itself failed.
                    if (obj != null) {

                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(
                                obj.toString(),
                                new TypeToken<GsonResultBean<String>>() {
                                }.getType());

                        String result = resultBean.getStatus();

                        // Status "0" stores sid and codeAccount, allows the change and schedules
                        // the first countdown tick one second later; statuses not listed here are
                        // ignored without a message.
                        if ("0".equals(result)) {
                            canChangeAccount = true;
                            sid = resultBean.getData();
                            codeAccount = requestedAccount;
                            Message msg1 = handler.obtainMessage(1);
                            handler.sendMessageDelayed(msg1, 1 * 1000);
                        } else if ("-2".equals(result) || "-4".equals(result)) {
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.login_account_rule));
                        } else if ("-3".equals(result)) {
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.get_verify_code_too_frequent));
                        }
                    } else {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.http_request_failed));
                    }
                    break;

                // result of checking the verification code
                case 3:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    String r = msg.obj.toString();
                    Log.e("PhoneNumbe", "CHECK_VFCODE js:" + r);
                    Gson gson = new Gson();
                    GsonResultBean<String> resultBean = gson.fromJson(
                            r,
                            new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                    String status2 = resultBean.getStatus();
                    // Each failure status maps to its own toast: "-6", "-7", "-2" or "-3", and
                    // "-4"; any status not listed does nothing.
                    if ("-6".equals(status2)) {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.vf_code_invalid));
                    } else if ("-7".equals(status2)) {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.vf_code_over_time));
                    } else if ("0".equals(status2)) {
                        // Old account verified: slide to the new-account panel and clear
                        // canChangeAccount, so a fresh code must be requested for the new value.
                        if (step == 1) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            switchToPwdPanel();
                            canChangeAccount = false;
                        } else {
                            // The new account is the one the checked code was sent to, not
                            // whatever the field holds when the check returns.
                            account = codeAccount;
                            String newAccount = codeAccount;
                            // A codeAccount that is blank after trimming, such as "  ", is not
                            // submitted and gets the empty-value toast.
                            if (!newAccount.trim().equals("")) {
                                submitNewAccount(newAccount);
                                Log.e("PhoneNumbe", "执行修改手机号");
                            } else {
                                ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.phone_empt));
                            }
                        }
                    } else if ("-2".equals(status2) || "-3".equals(status2)) {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.verification_code_overdue));
                    } else if ("-4".equals(status2)) {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.verification_code_error));
                    }
                    break;

                // result of changing the phone number or e-mail
                case 4:
                    Object toModify = msg.obj;
                    if (toModify != null) {

                        Gson gson1 = new Gson();
                        GsonResultBean<String> resultBean1 = gson1.fromJson(toModify.toString(),
                                new TypeToken<GsonResultBean<String>>() {
                                }.getType());

                        String result = resultBean1.getStatus();

                        // On success the keyboard is hidden and the caller receives RESULT_OK with
                        // the mode under "mode" and the new value under "phone_emali", keys it
                        // must read exactly; account equals codeAccount at this point.
                        if ("0".equals(result)) {
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.host_setting_success));
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm.isActive() && getCurrentFocus() != null) {
                                if (getCurrentFocus().getWindowToken() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            }
                            Intent data = new Intent();
                            data.putExtra("mode", mode);
                            data.putExtra("phone_emali", account);
                            setResult(RESULT_OK, data);
                            finish();
                        } else if ("-2".equals(result)) {
                            // "-2" and "-3" get their own toasts; any other status leaves the
                            // screen as it is.
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.system_error_please_connect_system_managers));
                        } else if ("-3".equals(result)) {
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.the_token_overdue_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.http_request_failed));
                    }
                    break;

                // result of checking whether the new account is still free
                case 5:
                    // Dismissed only if it is still showing; the field is cleared so a later check
                    // creates a new dialog.
                    if (!(checkingDialog == null) && checkingDialog.isShowing()) {
                        checkingDialog.dismiss();
                        checkingDialog = null;
                    }
                    Object obj1 = msg.obj;
                    if (obj1 != null) {
                        Gson gson2 = new Gson();
                        GsonResultBean<String> resultBean2 = gson2.fromJson(
                                obj1.toString(),
                                new TypeToken<GsonResultBean<String>>() {
                                }.getType());
                        String s = resultBean2.getStatus();
                        // "-3" is the only status that goes on to request a code for the typed
                        // account; "-4" shows the already-bound message, chosen by the account's
                        // format rather than by mode; every other status gets the account-rule
                        // toast.
                        if ("-3".equals(s)) {
                            requestVfCode(account, mode);
                        } else if ("-4".equals(s)) {
                            if (PrefsUtil.isEmail(account)) {
                                ProtocolMessages.showToast(PhoneNumberChangeActivity.this,
                                        getString(R.string.the_email_has_been_bound));
                            } else {
                                ProtocolMessages.showToast(PhoneNumberChangeActivity.this,
                                        getString(R.string.the_phone_has_been_bound));
                            }
                        } else {
                            ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.login_account_rule));
                        }
                    } else {
                        // A null reply means the availability request failed, and the system-error
                        // toast is shown.
                        ProtocolMessages.showToast(PhoneNumberChangeActivity.this, getString(R.string.sys_err));
                    }
                    break;
            }

            // Passed on to the base class once the switch has handled the message.
            super.handleMessage(msg);
        }
    };
}
