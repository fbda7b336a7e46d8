/*
 * Shows a static Wi-Fi requirements screen whose content all comes from its layout; the toolbar's
 * back arrow just finishes it and sets no result.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WifiConfigOneDetailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView titleView;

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
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing in the layout is filled in from code.
        setContentView(R.layout.activity_wifi_config_tip_detail);
        initToolbar();
    }

}
