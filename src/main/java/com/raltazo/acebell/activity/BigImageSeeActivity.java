package com.raltazo.acebell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.raltazo.acebell.BaseShareActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CircleListBean;
import com.raltazo.acebell.bean.TopicListBean;

import app.codec.AppInfoUtil;
import app.ui.ImagePagerAdapter;
import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.List;

public class BigImageSeeActivity extends BaseShareActivity implements ViewPager.OnPageChangeListener ,View.OnClickListener {
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private RelativeLayout rootLayout;
    private String appPath;
    private Toolbar toolbar;
    private TextView titleView,countView;
    private ImageView detailsButton;
    private LinearLayout maskLayout;
    private List<CircleListBean.Images> circleImages;
    private List<TopicListBean.Images> topicImages;
    private Boolean isDetail = false;

    private int startIndex = 0;
    private int currentIndex;

    /**
     * Only 0 selects the circle-image mode; every other value, including the -1 default, is
     * treated as the topic-image mode.
     */
    private int imageType = -1;  //0为人生圈图片模式
    private String imageId;
    private CircleListBean circleBean;
    private TopicListBean topicBean;
    /**
     * Touches detailsButton, so it must run after initViews.
     */
    private void readIntent() {
        imageType = getIntent().getIntExtra("imageType", -1);
        imageId = getIntent().getStringExtra("imageId");
        circleBean = (CircleListBean)getIntent().getSerializableExtra("lifeCircleBean");
        topicBean = (TopicListBean)getIntent().getSerializableExtra("topicListBean");
        isDetail = getIntent().getBooleanExtra("isDetailPicture",false);
        // Detail views hide the button with INVISIBLE, which keeps its layout space.
        if(isDetail){
            detailsButton.setVisibility(View.INVISIBLE);
        }
    }
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);
        rootLayout = (RelativeLayout)findViewById(R.id.rl_parent);
        detailsButton = (ImageView)findViewById(R.id.picture_details);
        detailsButton.setOnClickListener(this);
        maskLayout = (LinearLayout)findViewById(R.id.ll_mask);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        rootLayout.setBackgroundColor(getResources().getColor(R.color.half_translate));
        titleView = (TextView)findViewById(R.id.tv_title);
        countView = (TextView)findViewById(R.id.tv_picture_number);
        titleView.setTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.real_live_land_back);

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.picture_details){
            Intent intent = new Intent(BigImageSeeActivity.this, LifeCirclePictureDetails.class);
            // Details only open in mode 0; in topic mode the tap does nothing.
            if(imageType == 0){
                intent.putExtra("imageList",(Serializable) circleImages);
                intent.putExtra("imageType",0);
                Bundle b=new Bundle();      //创建Bundle对象
                b.putSerializable("lifeCircleBean",circleBean);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_big_image);
        initViews();
        readIntent();
        // Mode 0 needs the imageList, imageId and lifeCircleBean extras; a missing one throws
        // here.
        if(imageType == 0){
            circleImages = (List<CircleListBean.Images>)getIntent().getSerializableExtra("imageList");
            pagerAdapter = new ImagePagerAdapter(Glide.with(this), circleImages,imageType);
            // No break, so if several ids match, the last one wins. With no match, startIndex
            // stays 0.
            for(int i = 0;i < circleImages.size();i ++){
                if(imageId.equals(circleImages.get(i).getId())){
                    startIndex = i;
                }
            }
            // The counter is 1-based: index 2 of 5 images shows "3/5".
            countView.setText((startIndex+1)+"/"+circleImages.size());
            titleView.setText(circleBean.getCreateTm());
        }else {
            // Topic mode always opens on the first image, matching the "1/n" counter.
            topicImages = (List<TopicListBean.Images>)getIntent().getSerializableExtra("imageList");
            pagerAdapter = new ImagePagerAdapter(Glide.with(this),topicImages);
            countView.setText("1/"+topicImages.size());
            titleView.setText(topicBean.getCreatetm());
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startIndex);
        // Kept in step with the pager by onPageSelected.
        currentIndex = startIndex;
        viewPager.setOnPageChangeListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        appPath = AppInfoUtil.getDefaultDir();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        // noinspection SimplifiableIfStatement

        int id = item.getItemId();

        if (id == R.id.action_menu) {
            // Consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
        if(imageType == 0){
            // Recomputes the 1-based counter from the list of the current mode.
            countView.setText((i+1)+"/"+circleImages.size());
        }else {
            countView.setText((i+1)+"/"+topicImages.size());
        }
        this.currentIndex = i;
        // Rebuilds the options menu each time the page changes.
        invalidateOptionsMenu();
    }
}
