/*
 * Adds a phone number for push notifications in three server round trips: it requests a
 * verification code for the typed number, checks the code the user enters, then registers the
 * number. Each request runs in an HttpTask, which posts its reply to the shared handler under one
 * of three message codes. The handler parses the JSON reply and either shows an error toast or
 * starts the next step. The sid and sidPhone fields carry state from the first reply into the
 * later steps, so a code check is only meaningful after a code request has succeeded. On final
 * success the activity returns RESULT_OK to its caller and closes.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class AddPushPhoneActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText newPhoneInput;
    private EditText vfcodeInput;
    private Button getVfcodeButton;
    private Button sureButton;

    private CountdownProgressDialog loadingDialog;

    /**
     * Session id returned by a successful code request and sent with the code check; it is null
     * until a code request succeeds.
     */
    private String sid;

    /**
     * Number most recently sent for a code; it is copied into sidPhone only once the server
     * accepts the request.
     */
    private String requestedPhone;

    /**
     * Number bound to the current sid; this, not the text field, is what gets registered after a
     * passed check, so editing the field after requesting a code does not change the number that
     * is added.
     */
    private String sidPhone;

    /**
     * Numbers passed by the caller as the "phones" extra; this is null when the extra is absent,
     * which the duplicate check allows for.
     */
    private String[] existingPhones;

    /**
     * Each code is passed to HttpTask so the handler can tell which request a reply belongs to.
     */
    private final int MSG_GET_VFCODE = 0;
    private final int MSG_CHECK_VFCODE = 1;
    private final int MSG_ADD_PHONE = 2;
    /**
     * Handles replies on the thread whose looper created the handler, so it can update dialogs and
     * toasts directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_VFCODE:
                    // Every branch first closes the spinner opened for its request and clears the
                    // field, so the next step can open a fresh one.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object vfcodeObj = msg.obj;
                    if (vfcodeObj != null) {
                        Log.i("TT123456", "vfcode_obj == " + vfcodeObj.toString());
                        // The reply is read as a flat string map where a status of "0" means
                        // success and any other status carries a message under "error"; for
                        // example, {"status":"0","data":"abc"} stores "abc" as sid.
                        Map<String, String> vfcodeMap = new Gson().fromJson(vfcodeObj.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (vfcodeMap != null && vfcodeMap.size() > 0) {
                            if (vfcodeMap.containsKey("status") && "0".equals(vfcodeMap.get("status"))) {
                                // The session id is needed later to check the code
                                sid = vfcodeMap.get("data");
                                // Binds the accepted number to the new sid.
                                sidPhone = requestedPhone;
                                ProtocolMessages.showToast(AddPushPhoneActivity.this, "验证码已发送，请注意查收");
                            } else {
                                // The toast text comes straight from the server reply.
                                ProtocolMessages.showToast(AddPushPhoneActivity.this, vfcodeMap.get("error"));
                            }
                        } else {
                            ProtocolMessages.showToast(AddPushPhoneActivity.this, getString(R.string.http_request_failed));
                        }
                    } else {
                        ProtocolMessages.showToast(AddPushPhoneActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
                case MSG_CHECK_VFCODE:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object vfObj = msg.obj;
                    if (vfObj != null) {
                        Log.i("TT123456", "vfcode_obj == " + vfObj.toString());
                        Map<String, String> vfcodeMap = new Gson().fromJson(vfObj.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (vfcodeMap != null && vfcodeMap.size() > 0) {
                            if (vfcodeMap.containsKey("status") && "0".equals(vfcodeMap.get("status"))) {
                                // A passed check immediately chains into the add request, so the
                                // user experiences checking and registering as one action.
                                loadingDialog = new CountdownProgressDialog(AddPushPhoneActivity.this, "正在添加", false);
                                loadingDialog.show();
                                addPushPhone(sidPhone);
                            } else {
                                ProtocolMessages.showToast(AddPushPhoneActivity.this, vfcodeMap.get("error"));
                            }
                        } else {
                            ProtocolMessages.showToast(AddPushPhoneActivity.this, getString(R.string.http_request_failed));
                        }
                    } else {
                        ProtocolMessages.showToast(AddPushPhoneActivity.this, getString(R.string.http_request_failed));
                    }
                    break;
                case MSG_ADD_PHONE:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object addObj = msg.obj;
                    if (addObj != null) {
                        Log.i("TT123456", "add_phone_obj == " + addObj.toString());
                        // Unlike the other two replies, this one is parsed into GsonResultBean,
                        // and its status and error are read through getters.
                        GsonResultBean<String> gsonResultBean = new Gson().fromJson(addObj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        if (gsonResultBean != null) {
                            String statusStr = gsonResultBean.getStatus();
                            if ("0".equals(statusStr)) {
                                ProtocolMessages.showToast(AddPushPhoneActivity.this ,"添加成功");
                                // Tells the calling screen that a number was added.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ProtocolMessages.showToast(AddPushPhoneActivity.this, gsonResultBean.getError());
                            }
                        } else {
                            ProtocolMessages.showToast(AddPushPhoneActivity.this, getString(R.string.http_request_failed));
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_push_phone);
        // This is null when the caller supplies no list.
        existingPhones = getIntent().getStringArrayExtra("phones");
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("新增推送手机号");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        // The back arrow closes the screen without setting a result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        newPhoneInput = (EditText) findViewById(R.id.et_new_phone);
        vfcodeInput = (EditText) findViewById(R.id.et_vfcode);
        getVfcodeButton = (Button) findViewById(R.id.btn_get_vfcode);
        sureButton = (Button) findViewById(R.id.btn_sure);
        getVfcodeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_get_vfcode:
                requestVfcode();
                break;
            case R.id.btn_sure:
                checkVfcode();
                break;
        }
    }

    private void requestVfcode() {
        String newPhoneStr = newPhoneInput.getText().toString();
        // The number must pass PrefsUtil.isPhoneNumber and must not exactly equal any entry in
        // existingPhones; the comparison is plain string equality, so the same number written with
        // different formatting counts as new.
        if (newPhoneStr != null && PrefsUtil.isPhoneNumber(newPhoneStr)) {
            boolean isExistPhone = false;
            if (existingPhones != null && existingPhones.length > 0) {
                for (String existPhone : existingPhones) {
                    if (existPhone.equals(newPhoneStr)) {
                        isExistPhone = true;
                        break;
                    }
                }
            }
            if (!isExistPhone) {
                loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
                loadingDialog.show();

                Map<String, String> params = new HashMap<>();
                params.put("email_phone", newPhoneStr);
                params.put("type", "2");
                params.put("lang", LanguageUtil.getLanguage(this));
                Map<String, String> configMap = new HashMap<>();
                configMap.put("url", "https://service.example/user/getvfcode.html");
                // Recorded before the request is sent so the handler can bind it to the sid in the
                // reply.
                requestedPhone = newPhoneStr;
                // configMap supplies the URL and params the form fields; the reply arrives later
                // as MSG_GET_VFCODE.
                new HttpTask(handler, MSG_GET_VFCODE).execute(configMap, params);
            } else {
                ProtocolMessages.showToast(this, "此手机号已被添加过");
            }
        } else {
            ProtocolMessages.showToast(this, "请输入有效的手机号");
        }
    }

    private void checkVfcode() {
        // Locks the phone field as soon as confirm is tapped, before the code itself is validated.
        newPhoneInput.setEnabled(false);
        String vfcodeStr = vfcodeInput.getText().toString();
        // Only input made up entirely of digits is sent; anything else shows a toast and sends
        // nothing.
        if (vfcodeStr != null && AppUtils.isAllDigits(vfcodeStr)) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            Map<String, String> params = new HashMap<>();
            params.put("appkey", getPackageName());
            params.put("secret", "YOUR_SECRET");
            params.put("vfcode", vfcodeStr);
            Map<String, String> configMap = new HashMap<>();
            configMap.put("url", "https://service.example/user/check_vfcode.html");

            Map<String, String> headers = new HashMap<>();
            // Carries the session id from the code request; it is null if no code request has
            // succeeded yet.
            headers.put("sid", sid);
            new HttpTask(handler, MSG_CHECK_VFCODE).execute(configMap, params, headers);
        } else {
            ProtocolMessages.showToast(AddPushPhoneActivity.this, "请输入有效的验证码");
        }
    }

    /**
     * Registers the given number against the user's stored token; the reply arrives as
     * MSG_ADD_PHONE.
     */
    private void addPushPhone(String phone) {
        // Dismisses any spinner still showing, such as the one the check handler opened just
        // before calling here, so that only one spinner stays visible.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> params = new HashMap<>();
        // The token is read from app preferences through AppUtils.getStringPref.
        params.put("token", AppUtils.getStringPref(this, "token"));
        params.put("phone", phone);
        Map<String, String> configMap = new HashMap<>();
        configMap.put("url", "https://service.example/notify/add/pushphone.html");
        new HttpTask(handler, MSG_ADD_PHONE).execute(configMap, params);
    }
}
