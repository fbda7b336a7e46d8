/*
 * Lets the user confirm an existing push phone number or email with a verification code and then
 * set a new one, or set one directly when none exists. The starting panel depends on the intent
 * extras. If an old account is present (flowType 1), a code is first requested and checked for
 * that account, then a second panel slides in for the new account (flowType 2). Each network step
 * runs through HttpTask, which reports back to the shared handler under its own what code. The
 * handler updates the shared state (codeSent, vfAccount, sid, countdownSeconds) that later clicks
 * depend on, so a code must be requested successfully before it can be checked, and checked before
 * the change is submitted.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;

import java.util.HashMap;
import java.util.Map;

import app.ui.CountdownProgressDialog;

import app.codec.LanguageUtil;
import app.codec.AppUtils;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

/**
 * Acts as its own click listener, so a single switch on the view id serves the next, both get-code
 * and confirm buttons; the toolbar back arrow has a separate listener that only finishes.
 */
public class EditPushPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleTextView;
    private TextView oldAccountTextView;
    /**
     * Requests a code for the old account on the first panel; getVfcodeButton1 does the same for
     * the typed new account on the second panel.
     */
    private Button getVfcodeButton;
    private Button getVfcodeButton1;
    private EditText newAccountEditText;
    private CountdownProgressDialog dialog;
    /**
     * Taken from the "msg" extra; when it is empty or equals the unbind label, there is nothing to
     * confirm and the first panel is skipped.
     */
    private String oldAccount;
    private TextView tip;
    private LinearLayout vfcodeLayout;
    private LinearLayout chang_pwd_layout;
    private Button next_but;
    private EditText et_vf_in;
    private Button sure_chang;
    /**
     * Re-read from the new-account field on each get-code or confirm click; a successful check in
     * flowType 2 submits this value.
     */
    private String newAccount;
    private String mode;
    /**
     * Data field of the last code-request response with status "0"; it is sent back with the code
     * check so the server can match the code, and stays null until such a response arrives.
     */
    private String sid;
    private EditText et_vfcode1;
    // Account the current code was sent to
    private String vfAccount;
    /**
     * Set only when a code request returns status "0"; cleared after the first panel's check
     * succeeds, so the second panel needs a code of its own.
     */
    private boolean codeSent = false;

    /**
     * Accounts already present, from the "phones" extra; a new account equal to one of them is
     * rejected before any request is sent.
     */
    private String[] token_phones;

    /**
     * 1 while confirming the old account, 2 while entering the new one; it decides which button
     * the countdown updates and whether a successful check advances the panel or submits the
     * change.
     */
    private int flowType = 1;
    /**
     * Intent extra with a default of 0; sent as phoneId when submitting in phone mode.
     */
    private int pushPhoneId;

    // Countdown seconds until a new verification code may be requested
    private static int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chang_phone_number);
        initViews();
    }

    /**
     * Must run after setContentView, since the findViewById lookups need the inflated layout.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vfcodeLayout = (LinearLayout) findViewById(R.id.ll_get_vfcode);
        chang_pwd_layout = (LinearLayout) findViewById(R.id.ll_chang_pwd);
        next_but = (Button) findViewById(R.id.btn_next);
        next_but.setOnClickListener(this);
        oldAccountTextView = (TextView) findViewById(R.id.tv_old_msg);
        tip = (TextView) findViewById(R.id.tv_tishi);
        getVfcodeButton = (Button) findViewById(R.id.btn_get_vfcode);
        getVfcodeButton1 = (Button) findViewById(R.id.btn_get_vfcode1);
        sure_chang = (Button) findViewById(R.id.btn_sure);
        et_vf_in = (EditText) findViewById(R.id.et_vfcode_in);
        et_vfcode1 = (EditText) findViewById(R.id.et_vfcode1);
        newAccountEditText = (EditText) findViewById(R.id.et_new_pwd);
        getVfcodeButton1.setOnClickListener(this);
        getVfcodeButton.setOnClickListener(this);
        sure_chang.setOnClickListener(this);
        mode = getIntent().getStringExtra("mode");
        oldAccount = getIntent().getStringExtra("msg");
        pushPhoneId = getIntent().getIntExtra("pushPhoneId", 0);
        token_phones = getIntent().getStringArrayExtra("phones");

        // No old account to confirm: show the new-account panel at once and start in flowType 2
        // with no code pending.
        if (TextUtils.isEmpty(oldAccount) | getString(R.string.unbind).equals(oldAccount)) {
            vfcodeLayout.setVisibility(View.GONE);
            chang_pwd_layout.setVisibility(View.VISIBLE);
            codeSent = false;
            flowType = 2;
            // Only the exact value "phone" selects phone labels; any other mode gets the email
            // labels.
            if (mode.equals("phone")) {
                titleTextView.setText(R.string.input_phone);
                tip.setText(R.string.input_phoe_tip);
            } else {
                titleTextView.setText(R.string.input_email);
                tip.setText(R.string.input_email_tip);
            }
        } else {
            // An old account exists: flowType keeps its initial 1, and the old value is shown
            // after the confirm prefix.
            if (mode.equals("phone")) {
                titleTextView.setText(R.string.change_phone);
                oldAccountTextView.setText(getString(R.string.comfirm_old_phone) + oldAccount);
                tip.setText(R.string.comfirm_push_phone_tip);
            } else {
                titleTextView.setText(R.string.change_email);
                oldAccountTextView.setText(getString(R.string.comfirm_old_email) + oldAccount);
                tip.setText(R.string.comfirm_old_email_tip);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Checks the code only after one was sent; otherwise an empty field gives the
                // invalid-code toast and a filled one the expired toast, because no code is
                // pending.
                if (codeSent) {
                    String inputCode = et_vf_in.getText().toString();
                    checkVfCode(inputCode);
                } else {
                    String vfcode = et_vf_in.getText().toString();
                    if (TextUtils.isEmpty(vfcode)) {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_invalid));
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_over_time));
                    }
                }
                break;
            case R.id.btn_get_vfcode:
                // Sends the code to the old account; flowType is left as it is, so the countdown
                // runs on this button.
                requestVfCode(oldAccount, mode);
                break;
            case R.id.btn_get_vfcode1:
                newAccount = newAccountEditText.getText().toString();

                // The new account must pass either the phone or the email format check before
                // anything is sent.
                if (PrefsUtil.isPhoneNumber(newAccount) || PrefsUtil.isEmail(newAccount)) {
                    flowType = 2;
                    // Resets the countdown to the full 60 before a new request, so the next run of
                    // ticks starts from 60 again.
                    countdownSeconds = 60;
                    boolean tokenPhoneIsExit = false;
                    // Exact string match against each known account; for example, if "13800000000"
                    // is already in the list, typing it shows a toast and no request is made.
                    if (token_phones != null && token_phones.length > 0) {
                        for (String token_phone : token_phones) {
                            if (token_phone.equals(newAccount)) {
                                tokenPhoneIsExit = true;
                                break;
                            }
                        }
                    }
                    if (!tokenPhoneIsExit) {
                        requestVfCode(newAccount, mode);
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, "此手机号已被添加过");
                    }

                } else {
                    ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.login_account_rule));
                }
                break;
            case R.id.btn_sure:
                newAccount = newAccountEditText.getText().toString();
                if (PrefsUtil.isPhoneNumber(newAccount) || PrefsUtil.isEmail(newAccount)) {
                    String VfCode = et_vfcode1.getText().toString();
                    // The typed account must equal the one the pending code was sent to. If a code
                    // is requested for A and the field is then changed to B, the check is refused
                    // with the invalid-code toast.
                    if (codeSent && newAccount.equals(vfAccount)) {
                        checkVfCode(VfCode);
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_invalid));
                    }
                } else {
                    ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.login_account_rule));
                }
                break;
        }
    }


    /**
     * Created when the activity is constructed, so it runs on the main thread. It receives
     * HttpTask results under what codes 2 to 5 and its own countdown ticks under 1; msg.obj
     * carries the response text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The field is static, so its current value is shared by every instance of this
                // activity.
                case 1:
                    // Decrements before displaying, so the first tick, one second after a send,
                    // shows "59s". After 60 ticks countdownSeconds reaches 0, the button is reset and
                    // countdownSeconds returns to 60.
                    countdownSeconds--;
                    // In flowType 1 the first panel's button shows the seconds and stays disabled
                    // until 0. Otherwise only the second panel's label counts down, and at 0 both
                    // buttons get the get-code text back.
                    if (flowType == 1) {
                        getVfcodeButton.setText(countdownSeconds + "s");
                        if (countdownSeconds > 0) {
                            // Each tick schedules the next one a second later, so the chain stops
                            // by itself once the count reaches 0.
                            Message message = handler.obtainMessage(1);
                            handler.sendMessageDelayed(message, 1000);
                            getVfcodeButton.setEnabled(false);
                        } else {
                            getVfcodeButton.setEnabled(true);
                            getVfcodeButton.setText(R.string.get_vf_code);
                            countdownSeconds = 60;
                        }
                    } else {
                        getVfcodeButton1.setText(countdownSeconds + "s");
                        if (countdownSeconds > 0) {
                            Message message = handler.obtainMessage(1);
                            handler.sendMessageDelayed(message, 1000);
                        } else {
                            getVfcodeButton.setEnabled(true);
                            getVfcodeButton.setText(R.string.get_vf_code);
                            getVfcodeButton1.setText(R.string.get_vf_code);
                            countdownSeconds = 60;
                        }
                    }
                    break;
                case 2:
                    // Every response case dismisses and drops the loading dialog first, so the
                    // next request builds a fresh one.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic type for Gson. The status is read as a
                        // string and compared with string literals.
                        GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = result.getStatus();

                        // Success marks a code as pending, records which account it belongs to and
                        // stores the session id, then starts the countdown. Statuses not listed
                        // show nothing.
                        if ("0".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, "验证码已发送，请注意查收");
                            codeSent = true;
                            // Records the new-account field as it stands when the response
                            // arrives; btn_sure compares against it.
                            vfAccount = newAccount;
                            sid = result.getData();
                            Message message = handler.obtainMessage(1);
                            handler.sendMessageDelayed(message, 1000);
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.phone_number_wrong));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.get_verify_code_too_frequent));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.email_or_phone_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 3:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = result.getStatus();
                        // Each failure status maps to a toast; only "0" moves the flow on.
                        if ("-6".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_invalid));
                        } else if ("-7".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_over_time));
                        } else if ("0".equals(status)) {
                            // First panel done: slide in the new-account panel and clear codeSent,
                            // so the confirm button needs a fresh code for the new account.
                            if (flowType == 1) {
                                showChangePwdPanel();
                                codeSent = false;
                            } else {
                                //提交修改
                                String newValue = newAccount;
                                // Guards against a value that is blank after trimming, e.g. "  ",
                                // before submitting.
                                if (!newValue.trim().equals("")) {
                                    submitChange(newValue);
                                } else {
                                    ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.phone_empt));
                                }
                            }
                        } else if ("-2".equals(status) || "-3".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.verification_code_overdue));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.verification_code_error));
                        }
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 4:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = result.getStatus();
                        // On success the caller gets RESULT_OK and the screen closes; any other
                        // status shows the server's error text.
                        if ("0".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, "编辑成功");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, result.getError());
                        }
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.system_error_please_connect_system_managers));
                    }
                    break;
                case 5:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        GsonResultBean<?> result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = result.getStatus();

                        // Status "-3" leads straight to a code request for newAccount. "-2", "-4"
                        // and "-5" show their own toasts.
                        if ("-3".equals(status)) {
                            requestVfCode(newAccount, mode);
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.email_or_phone_invalid));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.the_phone_or_email_can_use));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.the_user_has_been_existed));
                        } else if ("-5".equals(status)) {
                            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.the_email_or_phone_is_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.sys_err));
                    }
                    break;
            }
            // Passes the message on to the base Handler after the switch has handled it.
            super.handleMessage(msg);
        }
    };

    /**
     * Shows the loading dialog and posts the change with the stored "token" pref; the result comes
     * back under what 4. Phone mode sends pushPhoneId and the newAccount field as new_phone, while
     * email mode sends the parameter as email.
     */
    private void submitChange(String newValue) {
        dialog = new CountdownProgressDialog(this,
                getString(R.string.dialog_loading), false);
        dialog.show();
        String token = AppUtils.getStringPref(this, "token");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        if (mode.equals("phone")) {
            params.put("phoneId", String.valueOf(pushPhoneId));
            params.put("new_phone", newAccount);
            Map<String, String> url = new HashMap<>();
            url.put("url", "https://api.service.example/notify/edit/pushphone.html");
            HttpTask task = new HttpTask(handler, 4);
            task.execute(url, params);
        } else {
            params.put("email", newValue);
            Map<String, String> url = new HashMap<>();
            url.put("url", "https://api.service.example/user/modemail.html");
            HttpTask task = new HttpTask(handler, 4);
            task.execute(url, params);
        }
    }

    /**
     * An empty code is rejected locally with no request. Otherwise the code, app key and sid go
     * out, and the result comes back under what 3.
     */
    private void checkVfCode(String vfcode) {
        if (TextUtils.isEmpty(vfcode)) {
            ProtocolMessages.showToast(EditPushPhoneActivity.this, getString(R.string.vf_code_input));
        } else {
            dialog = new CountdownProgressDialog(EditPushPhoneActivity.this,
                    getString(R.string.dialog_loading), false);
            dialog.show();
            Map<String, String> params = new HashMap<>();
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_APP_SECRET");
            params.put("vfcode", vfcode);
            Map<String, String> url = new HashMap<>();
            url.put("url", "https://api.service.example/user/check_vfcode.html");
            Map<String, String> sidMap = new HashMap<>();
            // Callers reach this only when codeSent is true, so sid holds the value from the
            // latest successful code request.
            sidMap.put("sid", sid);
            HttpTask task = new HttpTask(handler, 3);
            task.execute(url, params, sidMap);
        }
    }

    /**
     * Returns without a dialog or request if the account or mode is null. The result comes back
     * under what 2.
     */
    private void requestVfCode(String userName, String mode) {
        if (userName == null || mode == null) {
            return;
        }
        String type = null;
        // Mode "email" maps to type "4" and "phone" to "2"; any other mode leaves type null in the
        // params.
        if ("email".equals(mode)) {
            type = "4";
        }
        if ("phone".equals(mode)) {
            type = "2";
        }
        dialog = new CountdownProgressDialog(this,
                getString(R.string.dialog_loading), false);
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("email_phone", userName);
        params.put("type", type);
        // Sends the device language along with the account and type.
        params.put("lang", LanguageUtil.getLanguage(this));
        Map<String, String> url = new HashMap<>();
        url.put("url", "https://api.service.example/user/getvfcode.html");
        HttpTask task = new HttpTask(handler, 2);
        task.execute(url, params);
    }

    /**
     * Slides the first panel out while the new-account panel slides in. The listener is attached
     * right after startAnimation, and the animation only begins on a later frame, so its start
     * callback still fires.
     */
    private void showChangePwdPanel() {
        final Animation in = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_in);
        final Animation out = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_out);
        vfcodeLayout.startAnimation(out);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the outgoing animation starts, so both panels move together.
                chang_pwd_layout.setVisibility(View.VISIBLE);
                chang_pwd_layout.startAnimation(in);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The old panel is removed from layout only after its slide-out ends, so it stays
                // visible during the animation.
                vfcodeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
