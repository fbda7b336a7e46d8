/*
 * Shows a device record screen: it keeps the did passed in the launching intent and sets up a
 * toolbar with a fixed heading and a back arrow that closes the activity.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HostLogActivity extends AppCompatActivity{
    private TextView titleView;
    private String did;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_recode);
        Intent intent = getIntent();
        // getStringExtra returns null when the intent carries no "did" extra.
        did = intent.getStringExtra("did");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("设备记录");
        // Clearing the toolbar's own title makes the tv_title view the only visible heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
