/*
 * Lets the user add a device by typing or scanning its DID and entering its password, then sends
 * an add-device request through HttpTask and acts on the server's status. onClick checks the
 * input, keeps the DID and password in fields, shows a loading dialog and starts the request. The
 * reply comes back to netHandler on the main thread, which closes the dialog and reads the JSON
 * status: on "0" it returns the kept values to the caller and finishes, and on other codes it
 * shows a toast. The scan button starts a QR scanner, and onActivityResult copies its result into
 * the DID field.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
 * Adds a device by its DID (typed, or scanned from its QR code) and password: POST
 * /device/addDev2.html as WifiConfigSetActivity does. On success the screen closes with RESULT_OK
 * and the device (extras did, dev_pwd, dev_name, type), and HostFragment reloads its list.
 */
public class AddHostActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The what code the HttpTask reply carries; handleMessage ignores messages with any other
     * code.
     */
    private static final int REQ_ADD_DEVICE = 1;
    /**
     * Request code for the scanner; onActivityResult takes a result only when it matches this
     * code.
     */
    private static final int REQ_SCAN = 0;

    private EditText didInput;
    private EditText pwdInput;
    /**
     * Saved at the last add click so that the success branch returns the exact DID that was sent,
     * even if the field has been edited since.
     */
    private String did;
    private String pwd;
    /**
     * Non-null only while a request is in flight; the handler dismisses it and sets it back to
     * null.
     */
    private CountdownProgressDialog loadingDialog;

    /**
     * Bound to the main looper, so the reply is handled on the UI thread, where it can show toasts
     * and call finish.
     */
    private final Handler netHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != REQ_ADD_DEVICE) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // A null obj means no reply body came back, so it is reported as a failed request and
            // nothing is parsed.
            if (msg.obj == null) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.http_request_failed));
                return;
            }
            Log.i("aaaa", "req_add_host:" + msg.obj);
            // The reply is parsed as a status plus a string map; only the status is read here.
            GsonResultBean<Map<String, String>> ret = new Gson().fromJson(msg.obj.toString(),
                    new TypeToken<GsonResultBean<Map<String, String>>>() {
                    }.getType());
            String status = ret.getStatus();
            // Success: the result carries the name "gateway" and the type "03", which are the same
            // values sent in the request body.
            if ("0".equals(status)) {
                Intent data = new Intent();
                data.putExtra("did", did);
                data.putExtra("dev_pwd", pwd);
                data.putExtra("dev_name", "gateway");
                data.putExtra("type", "03");
                setResult(RESULT_OK, data);
                finish();
            } else if ("-1".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.platform_error));
            } else if ("-2".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.did_invalid));
            } else if ("-3".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.device_name_invalid));
            } else if ("-4".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.device_password_invalid));
            } else if ("-5".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.is_added));
            } else if ("-6".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.not_login));
            } else if ("-7".equals(status)) {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.the_token_overdue_invalid));
            } else {
                ProtocolMessages.showToast(AddHostActivity.this, getString(R.string.http_request_failed));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty toolbar title leaves room for the custom tv_title text set below.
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
        titleView.setText(R.string.add_host_title);
        didInput = (EditText) findViewById(R.id.et_did);
        pwdInput = (EditText) findViewById(R.id.et_dev_pwd);
        Button addButton = (Button) findViewById(R.id.btn_add_host);
        addButton.setOnClickListener(this);
        findViewById(R.id.btn_scan_did).setOnClickListener(this);
    }

    /** The QR scanner, started by class name as the other add screens do; its "RESULT" is the DID. */
    private void openQrScanner() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        startActivityForResult(intent, REQ_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one that returns no data, leaves the typed DID as it was.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            didInput.setText(data.getStringExtra("RESULT"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scan_did) {
            openQrScanner();
            return;
        }
        if (v.getId() != R.id.btn_add_host) {
            return;
        }
        // Checked first, so no input is read and no dialog is shown while offline.
        if (!PrefsUtil.isNetworkAvailable(this)) {
            ProtocolMessages.showToast(this, getString(R.string.net_work_err));
            return;
        }
        // The DID is trimmed and upper-cased, so " ab12 " becomes "AB12"; a space left inside it
        // after trimming fails the check below.
        did = didInput.getText().toString().trim().toUpperCase();
        pwd = pwdInput.getText().toString().trim();
        if (did.isEmpty() || did.contains(" ")) {
            ProtocolMessages.showToast(this, getString(R.string.did_invalid));
            return;
        }
        if (pwd.isEmpty()) {
            ProtocolMessages.showToast(this, getString(R.string.device_password_invalid));
            return;
        }
        // Request body: the DID and the password are escaped and then passed to
        // CryptoUtil.encrypt, the name is only escaped, and the user token comes from the "token"
        // preference.
        Map<String, Object> pars = new HashMap<String, Object>();
        pars.put("utoken", AppUtils.getStringPref(this, "token"));
        pars.put("did", CryptoUtil.encrypt(PrefsUtil.escapeText(did)));
        pars.put("name", PrefsUtil.escapeText("gateway"));
        pars.put("pwd", CryptoUtil.encrypt(PrefsUtil.escapeText(pwd)));
        pars.put("type", "03");
        pars.put("brand", "ExampleBrand");
        // The URL goes in its own map, which is the first argument to HttpTask.execute; the body
        // map is the second.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("url", "https://api.vendor.example/device/addDev2.html");
        // The dialog is shown before the task starts, so the handler always finds it to dismiss.
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
        new HttpTask(netHandler, REQ_ADD_DEVICE).execute(params, pars);
    }
}
