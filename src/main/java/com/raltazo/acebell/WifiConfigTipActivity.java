/*
 * Shows a two-page illustrated guide for adding a device, with two dot icons marking the selected
 * page, and opens the next setup step from a button. Pages come from a list of maps that the inner
 * pager adapter inflates into views. On each resume with no timer pending, a self-reposting task
 * on the main-thread handler flips the pager between pages every two seconds, and onDestroy
 * cancels it. The Next button and the scanner both start their activities with request code 0, so
 * an OK result from either is handed back to this activity's caller before it closes.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ProtocolMessages;

import com.raltazo.acebell.adapter.WrapContentHeightViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加设备页面
 */
public class WifiConfigTipActivity extends AppCompatActivity implements View.OnClickListener {
    
    private Toolbar toolbar;
    private TextView titleView;
    private WrapContentHeightViewPager viewPager;
    private Button nextButton;
    private ImageView firstDot;
    private ImageView secondDot;
    /**
     * Each entry maps "img" to a drawable resource id and "tip" to the caption text, and list
     * order is page order.
     */
    private List<Map<String, Object>> tipItems =new ArrayList<>();
    private TipPagerAdapter tipAdapter;
    /**
     * A permission result carrying this code opens the scanner when granted and shows a toast when
     * refused.
     */
    private final int permissionRequestCode = 4;
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so the auto-scroll task can call the pager directly.
     */
    private Handler handler = new Handler();
    /**
     * Only the auto-scroll task changes this value, so after a manual swipe the next tick still
     * toggles from the page it last chose.
     */
    private int currentPage = 0;
    /**
     * Null means no auto-scroll chain is scheduled, which lets onResume start exactly one chain
     * and lets onDestroy know there is something to cancel.
     */
    private Runnable autoScrollTask = null;
    private final int defaultPage = 0;
    
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.wifi_setup_device);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiConfigTipActivity.this.finish();
            }
        });
    }
    
    private void openScanner() {
        Intent cIntent = new Intent(Intent.ACTION_VIEW);
        // setClassName with a Context resolves the class name inside this app's own package, and
        // the "from" extra tells the capture screen which screen opened it.
        cIntent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        cIntent.putExtra("from", "wifi_config_tip");
        startActivityForResult(cIntent,0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the guide open; an OK result from request 0 is passed
        // on with its Intent and ends this screen.
        if ((requestCode==0)&&(resultCode== RESULT_OK)){
            setResult(RESULT_OK,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            Intent intent = new Intent(this, WifiConfigOne.class);
            startActivityForResult(intent,0);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_tip);
        initToolbar();
        viewPager = (WrapContentHeightViewPager) findViewById(R.id.vp_tip);
        nextButton = (Button) findViewById(R.id.btn_next);
        firstDot = (ImageView) findViewById(R.id.iv_tuoyuan_1);
        secondDot = (ImageView) findViewById(R.id.iv_tuoyuan_2);
        Map<String, Object> first_tipObj=new HashMap<>();
        first_tipObj.put("img",R.mipmap.setup_device_1);
        // getText keeps any styling, but instantiateItem later calls toString on it, which yields
        // plain text.
        first_tipObj.put("tip",getText(R.string.wifi_config_setup_device_notice_one));
        tipItems.add(first_tipObj);
        Map<String, Object> second_tipObj=new HashMap<>();
        second_tipObj.put("img",R.mipmap.setup_device_2);
        second_tipObj.put("tip",getText(R.string.wifi_config_setup_device_notice_two));
        tipItems.add(second_tipObj);
        tipAdapter=new TipPagerAdapter(tipItems);
        viewPager.setAdapter(tipAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
            }
    
            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 and 1 fall back to the same dots as page 0.
                if (position == 0) {
                    firstDot.setImageResource(R.mipmap.point_selected);
                    secondDot.setImageResource(R.mipmap.point_normal);
                } else if (position == 1) {
                    secondDot.setImageResource(R.mipmap.point_selected);
                    firstDot.setImageResource(R.mipmap.point_normal);
                } else {
                    firstDot.setImageResource(R.mipmap.point_selected);
                    secondDot.setImageResource(R.mipmap.point_normal);
                }
            }
    
            @Override
            public void onPageScrollStateChanged(int state) {
        
            }
        });
        
        nextButton.setOnClickListener(this);
    }
    
    /**
     * The pager asks this adapter for page views, and each page's view object also serves as its
     * key.
     */
    class TipPagerAdapter extends PagerAdapter {
        private List<Map<String, Object>> tips;
    
        public TipPagerAdapter(List<Map<String, Object>> objects) {
            tips=objects;
        }
    
        @Override
        public int getCount() {
            // The count comes from the list given to the constructor, two in this activity.
            return tips.size();
        }
    
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Because instantiateItem returns the view itself as the key, an identity check
            // matches a page to its view.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With a null parent, the layout_* attributes on the item layout's root are not
            // applied when it is inflated, and addView then uses the container's default params.
            View view = getLayoutInflater().inflate(R.layout.item_add_device_tip, null);
            Map<String, Object> tipObj=tipItems.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv);
            TextView textView = (TextView) view.findViewById(R.id.tv_msg);
            // The resource id is boxed as an Integer, and toString followed by parseInt turns it
            // back into the int id.
            imageView.setImageResource(Integer.parseInt(tipObj.get("img").toString()));
            textView.setText(tipObj.get("tip").toString());
            container.addView(view);
            return view;
        }
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback ends the chain, since each run re-posts itself only when
        // it runs.
        if (autoScrollTask != null) {
            handler.removeCallbacks(autoScrollTask);
            autoScrollTask = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Android delivers empty result arrays when a request is interrupted, so the length
            // check treats that case as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  //权限被用户同意
                openScanner();
            } else { //权限被用户拒绝
                ProtocolMessages.showToast(this,"您拒绝了应用请求摄像头的权限");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground, and without this guard each return
        // would start another chain and the pages would flip more often. onPause does not stop the
        // chain.
        if (autoScrollTask == null) {
            autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    // Alternates between the two pages: 0 becomes 1, and 1 (or any other value)
                    // becomes 0.
                    if (currentPage == 0) {
                        currentPage = 1;
                    } else {
                        currentPage = 0;
                    }
                    viewPager.setCurrentItem(currentPage);
                    // Re-posting this task 2000 ms ahead keeps the loop going until onDestroy
                    // removes it.
                    handler.postDelayed(this, 2000);
                }
            };
            handler.postDelayed(autoScrollTask, 2000);
        }
    }
}
