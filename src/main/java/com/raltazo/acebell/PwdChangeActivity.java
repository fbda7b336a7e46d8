/*
 * Checks the old, new and repeated passwords on the device, then posts the change with the
 * account's phone or email through HttpTask, and handles the reply on the main-thread handler.
 * onCreate picks the account from the intent extras. onClick runs its checks in a fixed order:
 * empty fields, then old password against AppUtils.userPwd, then the password rule, then the
 * repeat. The first check that fails shows its toast and no request is sent. On status "0" the
 * handler saves a returned token if it is not empty, updates AppUtils.userPwd and finishes; any
 * other status shows a toast.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltazo.acebell.bean.GsonResultBean;

import java.util.HashMap;
import java.util.Map;

import app.codec.AppUtils;
import app.net.CryptoUtil;
import app.net.HttpTask;
import app.ui.CountdownProgressDialog;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

/**
 * Changes the login password: old, new and a repeat of the new one, sent to
 * /user/forgetpwd.html with the account (extra "phone", else "email") as ForgetPWDActivity does.
 * An old password that does not match the one in force (AppUtils.userPwd, as the server keeps it:
 * CryptoUtil.encode) is refused without a request. The reply's data is the new token.
 */
public class PwdChangeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The what code for the reply; other messages are ignored.
     */
    private static final int REQ_CHANGE_PWD = 1;

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private String account;
    /**
     * Set while a request is in flight; cleared once the reply arrives.
     */
    private CountdownProgressDialog loadingDialog;

    /**
     * A Handler built without a Looper uses the looper of the thread creating the activity, which
     * is the main thread for activities, so the reply handling can touch views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != REQ_CHANGE_PWD) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (msg.obj == null) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.http_request_failed));
                return;
            }
            GsonResultBean<String> re = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
            }.getType());
            String status = re.getStatus();
            if ("0".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.pwd_change_succes));
                // Only a non-empty data value replaces the stored token; a null or empty one
                // leaves the previous token in place.
                if (re.getData() != null && !re.getData().isEmpty()) {
                    AppUtils.setStringPref(PwdChangeActivity.this, "token", re.getData());
                }
                // The stored password becomes the encoded text now in the new-password field, the
                // same form that onClick compares the old password against on a later change.
                AppUtils.userPwd = CryptoUtil.encode(newPwdInput.getText().toString());
                finish();
            } else if ("-2".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.login_account_rule));
            } else if ("-3".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.the_token_overdue_invalid));
            } else if ("-4".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.not_login));
            } else if ("-5".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.old_pwd_error));
            } else if ("-6".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.the_new_password_or_the_old_password_is_empty));
            } else if ("-7".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.host_setting_pwd_rule));
            } else if ("-9".equals(status)) {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.update_token_failed));
            } else {
                ProtocolMessages.showToast(PwdChangeActivity.this, getString(R.string.update_pwd_fail_please_try_again_later));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_change);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title is cleared because the screen's title is shown in tv_title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.pwd_change_title);
        oldPwdInput = (EditText) findViewById(R.id.et_old_pwd);
        newPwdInput = (EditText) findViewById(R.id.et_new_pwd);
        confirmPwdInput = (EditText) findViewById(R.id.et_confirm_pwd);
        Button sureButton = (Button) findViewById(R.id.btn_sure_pwd);
        sureButton.setOnClickListener(this);

        String phone = getIntent().getStringExtra("phone");
        String email = getIntent().getStringExtra("email");
        account = phone != null && !phone.trim().isEmpty() && !phone.equals(getString(R.string.unbind)) ? phone.trim() : (email == null ? "" : email.trim());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_sure_pwd) {
            return;
        }
        if (!PrefsUtil.isNetworkAvailable(this)) {
            ProtocolMessages.showToast(this, getString(R.string.net_work_err));
            return;
        }
        // The passwords are not trimmed, unlike the account, so leading or trailing spaces count
        // as characters.
        String oldPwd = oldPwdInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();
        String confirmPwd = confirmPwdInput.getText().toString();
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
            ProtocolMessages.showToast(this, getString(R.string.login_pwd_empt));
        } else if (!CryptoUtil.encode(oldPwd).equalsIgnoreCase(AppUtils.userPwd)) {
            ProtocolMessages.showToast(this, getString(R.string.old_pwd_error));
        } else if (!PrefsUtil.isValidPassword(newPwd)) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_pwd_rule));
        } else if (!newPwd.equals(confirmPwd)) {
            ProtocolMessages.showToast(this, getString(R.string.forgot_pwd_err));
        } else {
            // Request body: the stored token, the package name as appkey, the account, and the new
            // and old passwords each passed through CryptoUtil.encrypt.
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AppUtils.getStringPref(this, "token"));
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_APP_SECRET");
            params.put("email_phone", account);
            params.put("newp", CryptoUtil.encrypt(newPwd));
            params.put("oldp", CryptoUtil.encrypt(oldPwd));
            // The URL goes in a separate map, which is HttpTask.execute's first argument.
            Map<String, String> urlMap = new HashMap<String, String>();
            urlMap.put("url", "https://backend.example/user/forgetpwd.html");
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            new HttpTask(handler, REQ_CHANGE_PWD).execute(urlMap, params);
        }
    }
}
