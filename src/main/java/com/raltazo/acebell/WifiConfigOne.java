/*
 * Fills the SSID field with the phone's current Wi-Fi network each time the screen resumes, checks
 * the SSID the user confirms, and passes SSID and password to ScanQRCodeActivity as request 3.
 * When that request returns OK without failed="true", its data is handed unchanged to this
 * activity's caller and the screen closes. The switch-Wi-Fi and tip links open the system Wi-Fi
 * settings and WifiConfigOneDetailActivity, and their results match no branch in onActivityResult.
 * deviceId comes from the launching intent and feeds a checksum computed just before launch.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.ProtocolMessages;

import java.util.List;

/**
 * WIFI配置
 */
public class WifiConfigOne extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView titleView;
    private EditText wifiSsidInput, wifiPwdInput;
    private TextView switchWifiView;
    private Button startConfigButton;
    private TextView tip2View;
    /**
     * Read from the "_did" extra in onCreate; stays null when the intent carries no extras.
     */
    private String deviceId;

    /**
     * Adds the bytes as signed values into an int, writes the sum in lowercase hex and keeps its
     * first three digits. Example: 17 ASCII '0' bytes give 17 × 48 = 816 = 0x330, so "330"; a sum
     * of 4660 = 0x1234 gives "123", keeping the leading digits rather than the trailing ones.
     */
    private String checksumHex(byte[] source) {
        int i, checksum = 0;
        for (i = 0; i < source.length; i++)
            checksum += source[i];
        return Integer.toHexString(checksum).substring(0, 3);
    }

    private void goBack() {
        finish();
    }

    /**
     * 获取当前连接WIFI的SSID
     */
    private String getWifiSsid() {

        // Tries several sources in turn: WifiInfo's SSID, then the Wi-Fi NetworkInfo extra when
        // that is null or the placeholder, then the saved network with the same network id; the
        // result is unquoted and never null.
        WifiManager wifiManager = (WifiManager) (getApplicationContext()).getSystemService(WIFI_SERVICE);
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiinfo != null) {
            ssid = wifiinfo.getSSID();

            if (ssid == null) {
                final ConnectivityManager connManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = netInfo.getExtraInfo();
            } else {
                // Android reports this placeholder in place of the real name when the SSID is
                // withheld from the app, so it gets the same fallback as a null SSID.
                String FAILED_SSID = "<unknown ssid>";
                if (ssid.equals(FAILED_SSID)) {
                    final ConnectivityManager connManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    ssid = netInfo.getExtraInfo();
                }
            }

            if (ssid == null || ssid.length() == 0) {
                int networkId = wifiinfo.getNetworkId();
                // Reading configured networks needs fine location permission; without it the user
                // sees a toast and the method returns an empty SSID at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ProtocolMessages.showToast(WifiConfigOne.this, getString(R.string.config_wifi_auth_tip));
                    return "";
                }
                List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
                if (wifiConfigList != null && wifiConfigList.size() > 0) {
                    for (WifiConfiguration wificonfig : wifiConfigList) {
                        if (wificonfig.networkId == networkId) {
                            ssid = wificonfig.SSID;
                            break;
                        }
                    }
                }
            }
            // getSSID wraps a UTF-8 name in double quotes, e.g. "\"HomeNet\"" becomes "HomeNet";
            // each end is stripped separately, so an unbalanced quote is removed too.
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length());
            }
            if (ssid != null && ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }

        }

        if (ssid == null) {
            ssid = "";
        }
        Log.i("aaaa", "wifissid：" + ssid);
        return ssid;
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wifi_connect);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 results are forwarded to the caller as they are. For request 3, a result with
        // failed="true" (the extra WifiConfigSetActivity's retry button sets) keeps this screen
        // open for another try; any other OK result, including one with no data, is forwarded and
        // the screen closes.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {

        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            boolean isFail = false;
            if (data != null) {
                String failed = data.getStringExtra("failed");
                if (failed != null && failed.equals("true")) {
                    isFail = true;
                }
            }
            if (!isFail) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_wifi_config:
                // An empty SSID or one longer than 32 characters is rejected with a toast before
                // anything is launched.
                if (wifiSsidInput.length() == 0) {
                    ProtocolMessages.showToast(this, getString(R.string.wifi_is_null));
                    return;
                }

                if (wifiSsidInput.length() > 32) {
                    ProtocolMessages.showToast(this, getString(R.string.ssid_is_overflow));
                    return;
                }

                String checksumbuf = "";
                // The checksum is computed only for a 17-character device id; otherwise it stays
                // empty.
                if (deviceId != null && deviceId.length() == 17) {
                    checksumbuf = checksumHex(deviceId.getBytes()).toUpperCase();
                }

                Log.i("aaaa", "devid checksum:" + checksumbuf);

                Bundle b = new Bundle();
                b.putString("SSID", wifiSsidInput.getText().toString());
                b.putString("PWD", wifiPwdInput.getText().toString());
                // SSID and password travel under the keys "SSID" and "PWD"; the reply comes back
                // to onActivityResult as request 3.
                Intent it1 = new Intent(WifiConfigOne.this, ScanQRCodeActivity.class);
                it1.putExtras(b);
                startActivityForResult(it1, 3);
                break;
            case R.id.tv_switch_wifi:
                // Requests 200 and 100 match no branch in onActivityResult; coming back from Wi-Fi
                // settings still refreshes the SSID through onResume.
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivityForResult(wifiSettingsIntent, 200);
                break;
            case R.id.tv_tip2:
                Intent intent = new Intent(this, WifiConfigOneDetailActivity.class);
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_one);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initToolbar();
        switchWifiView = findViewById(R.id.tv_switch_wifi);
        switchWifiView.setOnClickListener(this);
        tip2View = findViewById(R.id.tv_tip2);
        tip2View.setOnClickListener(this);
        tip2View.setText(getString(R.string.wifi_demands) + " >");
        wifiPwdInput = findViewById(R.id.et_wifi_pwd);
        wifiSsidInput = findViewById(R.id.et_wifi_ssid);
        startConfigButton = findViewById(R.id.start_wifi_config);
        startConfigButton.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("_did");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen through goBack, and the key event is then still passed to
            // super.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a network chosen in system settings appears
        // here, and any SSID the user typed is overwritten.
        wifiSsidInput.setText(getWifiSsid());
    }
}
