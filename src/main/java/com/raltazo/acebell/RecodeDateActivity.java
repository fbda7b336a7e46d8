/*
 * Hosts a two-tab pager for one device's recordings: a page of record files and a page for the
 * record plan. The intent's channel goes into static fields that the pages read. Each time either
 * page resumes, a fragment lifecycle callback makes this activity the device client's callback
 * again, and onResponse and onConnectionStatus pass every event to both pages in list order. The
 * OK menu item asks the plan page to save.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.recode.RecodeListFragment;
import app.recode.RecodeSettingFragment;
import app.ui.FragmentTabAdapter;

/**
 * The recordings screen of one device (extra "_did", channel "ch", 0 when absent). Its two pages,
 * RecodeListFragment (a day's record files) and RecodeSettingFragment (the record plan, saved with
 * the OK item), are shown as MainActivity shows its tabs; what the pages share lives here. Both
 * pages are resumed together and each takes the device client's callback when it resumes: the
 * screen takes it back and hands every reply and connection state to both.
 */
public class RecodeDateActivity extends AppCompatActivity implements DeviceCallback {
    /** The device channel whose recordings and plan are shown. */
    public static int currentChannel = 0;
    /** True while a recording is being downloaded; the pages refuse another one. */
    public static boolean isDownloading = false;
    /** Start of the file names of downloaded recordings: prefix + channel + "_" + start time + "000". */
    public static String recordPrefix = "rec";
    /** The channel the record plan (1109/1111) is read and set for. */
    public static int recordTarget = 0;

    /**
     * Index 0 is the file list and index 1 is the plan page, in the same order as the tab titles
     * built below.
     */
    private List<Fragment> fragments;
    /**
     * Kept separately so the OK item can reach the plan page without a cast.
     */
    private RecodeSettingFragment settingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built anew below, so fragments saved by the system are not restored.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recode_date);
        String did = getIntent().getStringExtra("_did");
        currentChannel = getIntent().getIntExtra("ch", 0);
        // The record plan channel starts equal to the shown channel each time the screen opens.
        recordTarget = currentChannel;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fragments = new ArrayList<>();
        // If either page constructor throws, the screen closes and returns before the pager is
        // built, so no half-filled list reaches the adapter.
        try {
            fragments.add(new RecodeListFragment(this, did));
            settingPage = new RecodeSettingFragment(this, did);
            fragments.add(settingPage);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // onFragmentResumed runs after the fragment's own onResume, so the activity takes the
        // callback back from whichever page just set it. The false flag limits this to fragments
        // of the activity's own manager, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                DeviceClient.getInstance().setCallback(RecodeDateActivity.this);
            }
        }, false);
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.recode_tab_files));
        titles.add(getString(R.string.recode_tab_plan));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), this.getApplicationContext(), fragments, titles));
        tabLayout.setupWithViewPager(viewPager);
        // FragmentTabAdapter gives no page titles: the tabs get theirs here.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(titles.get(i));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_ok comes from menu_no_help; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_ok) {
            settingPage.saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Every page must implement DeviceCallback or the cast throws; the visible tab and the
        // hidden tab both receive the event.
        for (Fragment page : fragments) {
            ((DeviceCallback) page).onResponse(event);
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        for (Fragment page : fragments) {
            ((DeviceCallback) page).onConnectionStatus(event);
        }
    }
}
