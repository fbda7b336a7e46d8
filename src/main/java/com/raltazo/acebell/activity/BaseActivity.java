package com.raltazo.acebell.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.raltazo.acebell.R;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Registered here and unregistered in onDestroy, so every subclass receives events for its
        // whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        switch (event) {
            case "EVENT_REFRESH_LANGUAGE":
                // Only recreates on API levels above P; on P and below, the language event is
                // ignored here.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                    recreate();
                break;
            default:
                break;
        }
    }
}
