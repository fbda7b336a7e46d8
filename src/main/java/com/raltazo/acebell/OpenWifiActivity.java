/*
 * Turns a Wi-Fi hotspot on or off using a name, a password and a security type picked on screen.
 * The three check boxes act as a single choice and store it as cipherIndex: 0 for open, 1 for WPA,
 * 2 for WPA2. The open button calls toggleHotspot with the opposite of hotspotEnabled.
 * toggleHotspot builds a WifiConfiguration for the chosen type and calls WifiManager's
 * setWifiApEnabled through reflection. Only a true result flips hotspotEnabled, and with it the
 * button label.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Method;

import app.util.ProtocolMessages;

public class OpenWifiActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText wifiNameInput;
    private EditText wifiPwdInput;
    private CheckBox noPwdCheck;
    private CheckBox wpaCheck;
    private CheckBox wpa2Check;
    private Button openWifiButton;
    private WifiManager wifiManager;
    WifiCipher cipher;
    /**
     * Stays -1 until a box is clicked. With -1, toggleHotspot matches none of its cases, so the
     * configuration keeps every key-management, cipher and protocol set cleared.
     */
    private int cipherIndex = -1;
    /**
     * Hotspot state, flipped when a click of the open button succeeds.
     */
    private boolean hotspotEnabled = false;

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("打开wifi热点");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        wifiNameInput = (EditText) findViewById(R.id.et_wifi_name);     // wifi名称
        wifiPwdInput = (EditText) findViewById(R.id.et_wifi_pwd);       // wifi密码
        noPwdCheck = (CheckBox) findViewById(R.id.cd_no_pwd);            // 没有密码
        wpaCheck = (CheckBox) findViewById(R.id.cd_wpa);            // wpa加密
        wpa2Check = (CheckBox) findViewById(R.id.cd_wpa2);            //  wpa2加密
        openWifiButton = (Button) findViewById(R.id.btn_open_wifi);   // 打开按钮

        openWifiButton.setOnClickListener(this);
        noPwdCheck.setOnClickListener(this);
        wpaCheck.setOnClickListener(this);
        wpa2Check.setOnClickListener(this);
    }

    /**
     * 打开wifi热点
     *
     * @param enable          true:打开 false:关闭
     * @param SSID          热点名称
     * @param preSharedKey 密码
     * @return false:失败 true:成功
     */
    private boolean toggleHotspot(boolean enable, String SSID, String preSharedKey, int cipher) {
        if (enable) {
            wifiManager.setWifiEnabled(false); // 需要打开热点时，系统必须关闭wifi
        }
        // 配置热点的名称和密码
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = new String(SSID);
        configuration.networkId = 1;
        // Every set is cleared first so that only the bits chosen below end up in the
        // configuration.
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();

        if (cipher == 0) {
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.wepKeys[0] = "";
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
        } else if (cipher == 1) {   // wpa
            // A null key or one shorter than 8 characters is not stored; WPA passphrases must be 8
            // to 63 characters.
            if (preSharedKey != null && preSharedKey.length() >= 8) {
                configuration.preSharedKey = preSharedKey;
            }
            configuration.hiddenSSID = false;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            // CCMP is added next to TKIP, so with the WPA protocol both the group and pairwise
            // sets allow either cipher.
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        } else if (cipher == 2) {   //wpa2
            if (preSharedKey != null && preSharedKey.length() >= 8) {
                configuration.preSharedKey = preSharedKey;
            }
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // WPA and RSN are both set, so the WPA2 choice also admits WPA in the protocol set.
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            configuration.allowedKeyManagement.set(4); // WPA2_PSK (hidden constant)
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }

        // 返回热点打开状态
        try {
            // setWifiApEnabled is looked up by name and parameter types at run time because it is
            // not part of the public WifiManager API. Any exception, including one thrown inside
            // the invoked call, is logged and reported as false.
            Method method = wifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, configuration, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_wifi:
                String wifiName = wifiNameInput.getText().toString();
                String pwd = wifiPwdInput.getText().toString();
                // Empty fields only raise a message and the toggle still runs; with an empty
                // password no key is stored for WPA or WPA2.
                if (TextUtils.isEmpty(wifiName)) {
                    ProtocolMessages.showToast(OpenWifiActivity.this, "wifi名字为空");
                }

                if (TextUtils.isEmpty(pwd)) {
                    ProtocolMessages.showToast(OpenWifiActivity.this, "wifi密码为空");
                }
                // The state and the label change only when toggleHotspot reports success.
                if (toggleHotspot(!hotspotEnabled, wifiName, pwd, cipherIndex)) {
                    // Each success flips the flag, so successful clicks alternate between on and
                    // off; the first click asks for on because the flag starts false.
                    hotspotEnabled = !hotspotEnabled;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label names the action the next click will take: close while the
                        // hotspot is on, open while it is off.
                        if (hotspotEnabled) {
                            openWifiButton.setText("关闭热点");
                        } else {
                            openWifiButton.setText("打开热点");
                        }
                    }
                });
                break;
            case R.id.cd_no_pwd:   //无密码
                // Clicking a box unchecks the other two, so at most one stays checked; the index
                // records the last box clicked even if that click unchecked it.
                cipherIndex = 0;
                cipher = WifiCipher.WIFICIPHER_NOPASS;
                wpaCheck.setChecked(false);
                wpa2Check.setChecked(false);
                break;
            case R.id.cd_wpa:    //wpa加密
                cipherIndex = 1;
                cipher = WifiCipher.WIFICIPHER_WPA;
                noPwdCheck.setChecked(false);
                wpa2Check.setChecked(false);
                break;
            case R.id.cd_wpa2:    //wpa2加密
                cipherIndex = 2;
                cipher = WifiCipher.WIFICIPHER_WPA2;
                noPwdCheck.setChecked(false);
                wpaCheck.setChecked(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_wifi);
        // Taken from the application context so that the service reference does not hold on to
        // this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initViews();
    }

    //wifi热点的加密方式
    public enum WifiCipher {
        WIFICIPHER_NOPASS,  // 无密码
        WIFICIPHER_WPA,  // wpa加密
        WIFICIPHER_WPA2  // wpa2 加密
    }
}
