/*
 * Shows a fixed list of ten ZhiboBean entries in a list view through ZhiboAdapter, under a toolbar
 * whose back arrow closes the screen.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.ZhiboBean;

import java.util.ArrayList;
import java.util.List;

import app.ui.ZhiboAdapter;
import app.codec.AppUtils;

public class PlayAlarmActivity extends BaseShareActivity {

    private TextView titleText;
    private ListView alarmListView;
    private ZhiboAdapter alarmAdapter;
    /**
     * Created empty with the activity and filled once by loadAlarmData; the adapter is given this
     * same list instance.
     */
    private List<ZhiboBean> alarmList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paly_alarm);
        // The list is filled before initViews creates the adapter, so the adapter has all ten
        // entries from the start and needs no data-changed notification.
        loadAlarmData();
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("开播提醒");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alarmListView = (ListView) findViewById(R.id.lv_alarm);
        alarmAdapter = new ZhiboAdapter(this, alarmList);
        alarmListView.setAdapter(alarmAdapter);
    }


    private void loadAlarmData() {

        // Every entry uses this one icon address, built from AppUtils.iconName.
        String icon = "http://api.service.example/" + AppUtils.iconName + ".jpg";

        ZhiboBean b1 = new ZhiboBean("0", icon, "教育1", "北京斗地主1", "1001", "0");
        ZhiboBean b2 = new ZhiboBean("1", icon, "教育2", "北京斗地主2", "1001", "0");
        ZhiboBean b3 = new ZhiboBean("0", icon, "教育3", "北京斗地主3", "1001", "0");
        ZhiboBean b4 = new ZhiboBean("1", icon, "教育4", "北京斗地主4", "1001", "0");
        ZhiboBean b5 = new ZhiboBean("0", icon, "教育5", "北京斗地主5", "1001", "0");
        ZhiboBean b6 = new ZhiboBean("1", icon, "教育6", "北京斗地主6", "1001", "0");
        ZhiboBean b7 = new ZhiboBean("0", icon, "教育7", "北京斗地主7", "1001", "0");
        ZhiboBean b8 = new ZhiboBean("0", icon, "教育8", "北京斗地主89", "1001", "0");
        ZhiboBean b9 = new ZhiboBean("1", icon, "教育9", "北京斗地主9", "1001", "0");
        ZhiboBean b10 = new ZhiboBean("0", icon, "教育10", "北京斗地主8", "1001", "0");

        // Entries are added in declaration order, so the list shows b1 through b10 from top to
        // bottom.
        alarmList.add(b1);
        alarmList.add(b2);
        alarmList.add(b3);
        alarmList.add(b4);
        alarmList.add(b5);
        alarmList.add(b6);
        alarmList.add(b7);
        alarmList.add(b8);
        alarmList.add(b9);
        alarmList.add(b10);

    }
}
