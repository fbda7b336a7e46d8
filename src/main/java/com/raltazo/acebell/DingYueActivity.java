/*
 * Shows a fixed list of ten subscription entries in a grid. onCreate fills zhiboList first and
 * then builds the views. The adapter is handed that same list, so the grid starts with all ten
 * entries. Every entry shares one image URL, built from AppUtils.iconName, and one stream address.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.ZhiboBean;

import java.util.ArrayList;
import java.util.List;

import app.codec.AppUtils;
import app.ui.ZhiboAdapter;
import app.util.ProtocolMessages;

public class DingYueActivity extends BaseShareActivity {
    /**
     * Filled once in initZhiboList and read by the ZhiboAdapter created in initViews. It must be
     * filled before initViews runs.
     */
    private List<ZhiboBean> zhiboList = new ArrayList<> ();
    private GridView gridView;

    private TextView titleView;

    private void initViews() {
        Toolbar toget = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The toolbar's own title is blanked below, so this TextView is the only visible heading.
        titleView.setText("我的订阅");

        toget.setTitle("");
        setSupportActionBar(toget);
        toget.setNavigationIcon(R.mipmap.ibtn_back_title);
        // The back arrow only closes this activity and passes no result.
        toget.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.gv);
        // The adapter is built over the list filled just before in onCreate, so nothing else has
        // to refresh it here.
        gridView.setAdapter(new ZhiboAdapter(this, zhiboList));

        ProtocolMessages.showToast(this, "DingYueActivity执行");
    }

    /**
     * Adds ten entries in declaration order. The first two are identical, so the grid shows a
     * duplicate. Calling this twice would append ten more, because the list is never cleared.
     */
    private void initZhiboList () {
        String url = "http://images.vendor.example/" + AppUtils.iconName + ".jpg";
        ZhiboBean zhiboBean = new ZhiboBean(url, "TT", 1230, "rtmp://media.vendor.example/live/stream5", "0");
        ZhiboBean zhiboBean1 = new ZhiboBean(url, "TT", 1230, "rtmp://media.vendor.example/live/stream5", "0");
        ZhiboBean zhiboBean2 = new ZhiboBean(url, "小明", 450, "rtmp://media.vendor.example/live/stream5", "1");
        ZhiboBean zhiboBean3 = new ZhiboBean(url, "小涛", 130, "rtmp://media.vendor.example/live/stream5", "0");
        ZhiboBean zhiboBean4 = new ZhiboBean(url, "json", 8888, "rtmp://media.vendor.example/live/stream5", "1");
        ZhiboBean zhiboBean5 = new ZhiboBean(url, "哈哈", 12300, "rtmp://media.vendor.example/live/stream5", "1");
        ZhiboBean zhiboBean6 = new ZhiboBean(url, "王请", 12365, "rtmp://media.vendor.example/live/stream5", "1");
        ZhiboBean zhiboBean7 = new ZhiboBean(url, "yy22", 789, "rtmp://media.vendor.example/live/stream5", "0");
        ZhiboBean zhiboBean8 = new ZhiboBean(url, "rr789", 123, "rtmp://media.vendor.example/live/stream5", "0");
        ZhiboBean zhiboBean9 = new ZhiboBean(url, "iii", 456, "rtmp://media.vendor.example/live/stream5", "0");

        zhiboList.add(zhiboBean);
        zhiboList.add(zhiboBean1);
        zhiboList.add(zhiboBean2);
        zhiboList.add(zhiboBean3);
        zhiboList.add(zhiboBean4);
        zhiboList.add(zhiboBean5);
        zhiboList.add(zhiboBean6);
        zhiboList.add(zhiboBean7);
        zhiboList.add(zhiboBean8);
        zhiboList.add(zhiboBean9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ding_yue);

        // Must come before initViews, so the adapter is created over an already populated list.
        initZhiboList();
        initViews();
    }
}
