/*
 * Shows the about page: the installed version name read from the package manager, a link to the
 * privacy policy, and a back button. Back finishes with result code 15 and the extra logout set to
 * "no". onCreate sets the layout, makes the status bar translucent over view_need_offset, binds
 * the views through initViews and then initializes DeviceClient. messageHandler accepts messages
 * with what 1 and 2, and acts on them only while cacheClearEnabled is true.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.activity.BaseActivity;
import com.jaeger.library.StatusBarUtil;

import app.device.DeviceClient;

import java.io.File;

public class PersonSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView versionView;
    private View offsetView;
    private TextView policyView;
    private RelativeLayout useGuideLayout;
    /**
     * A public flag checked by messageHandler. When it is false, messages 1 and 2 are ignored.
     */
    public boolean cacheClearEnabled = true;
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if (cacheClearEnabled){
                        // the cache helper is never set on this page, so this always fails
                        throw new NullPointerException();
                    }
                    break;
                case 2:
                    // For what 2, msg.obj must be a File or null. Any other object makes the cast
                    // throw ClassCastException before the flag is checked.
                    File cacheDir=(File)msg.obj;
                    if (cacheClearEnabled){
                        // the cache helper is never set on this page, so this always fails
                        throw new NullPointerException();
                    }
                    break;
            }
            // Every message, handled or not, is passed on to the base Handler.
            super.handleMessage(msg);
        }
    };

    private void initViews() {
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        titleView=findViewById(R.id.tv_title);
        titleView.setText(R.string.about);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("logout","no");
                // Result code 15 with logout "no" is set before finish, so the calling activity
                // receives it.
                setResult(15,intent);
                finish();
            }
        });
        versionView=findViewById(R.id.tv_version);
        policyView=findViewById(R.id.tv_policy);
        policyView.setOnClickListener(this);
        useGuideLayout=findViewById(R.id.rl_use_shouce);
        useGuideLayout.setOnClickListener(this);
        showVersion();

    }
    private void showVersion() {
        try {
            // Both values come from this app's own package info. If the package cannot be found,
            // the stack trace is printed and versionView keeps its layout text.
            String verson = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            int versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
            Log.i("aaaa","versionName: "+verson);
            Log.i("aaaa","versionCode: "+versionCode);
            versionView.setText(getString(R.string.version)+" "+verson);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_policy:
                Intent intent=new Intent(this,PrivacyPolicyActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center_setting);
        // offsetView is assigned inline, so it is set before initViews runs. Alpha 0 makes the
        // status bar fully transparent.
        StatusBarUtil.setTranslucentForImageView(this,0,offsetView=findViewById(R.id.view_need_offset));
        initViews();
        DeviceClient.getInstance().initialize();

    }

}
