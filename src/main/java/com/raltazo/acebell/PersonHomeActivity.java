/*
 * Shows another user's profile page: avatar, name, follow or unfollow buttons, and that user's
 * topics, loaded from the forum server five at a time. Every request goes through HttpTask, which
 * reports back to topicHandler with what 0 for a topic page, 1 for a follow and 2 for an unfollow.
 * Topic pages are appended to allTopics, which the adapter displays, and each topic is flagged
 * when it starts a new month. pageNo and noMoreData are shared by the refresh handler, the
 * load-more listener and topicHandler. A refresh resets both and clears the list, while load more
 * advances the page.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.TopicListAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.google.gson.Gson;
import com.raltazo.acebell.activity.BigImageSeeActivity;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.TopicListBean;

import app.net.HttpTask;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import app.util.ProtocolMessages;

import com.google.gson.reflect.TypeToken;

import com.chanven.lib.cptr.PtrDefaultHandler;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import app.codec.AppUtils;
import app.codec.LanguageUtil;

public class PersonHomeActivity extends AppCompatActivity implements View.OnClickListener {
    private String avatarUrl;
    private String userName;
    private int userId;
    private String followState;//关注状态
    private Toolbar toolbar;
    private TextView titleView;
    private TextView nameView;
    private ImageView avatarView;
    private ListView topicListView;
    private TextView privateMsgView;
    private TextView privateMsgUnattentionView;
    private TextView attentionView;
    private TextView unattentionView;
    private DisplayMetrics displayMetrics;
    private int avatarSize;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Year and month of the previous topic during the grouping pass; -1 means there is none yet.
     */
    private int lastMonth =-1;
    private int lastYear = -1;
    private TopicListAdapter topicAdapter;
    /**
     * Holds only the latest page parsed by the handler, while allTopics keeps every page.
     */
    private List<TopicListBean>topics=new ArrayList<>();

    private List<TopicListBean> allTopics =new ArrayList<>();
    /**
     * Set when the server answers with status "-2". Load more then stops requesting pages until a
     * refresh clears the flag.
     */
    private boolean noMoreData=false;

    /**
     * Runs on the main thread, so it may update views. msg.obj carries the raw response text, and
     * a null msg.obj is treated as a failure.
     */
    private Handler topicHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://话题列表
                    Object mTopicListObj=msg.obj;
                    if (mTopicListObj!=null){
                        Log.e("PersonHomeActivity","mTopicListObj  的值:"+mTopicListObj);
                        // The response is parsed as a status plus a list of topics.
                        GsonResultBean<List<TopicListBean>> mTopicGsonBean=new Gson()
                                .fromJson(mTopicListObj.toString(),new TypeToken<GsonResultBean<List<TopicListBean>>>(){}.getType());
                        // Status "0" is a page of data. An empty page adds nothing but still ends
                        // the refresh and load-more indicators.
                        if ("0".equals(mTopicGsonBean.getStatus())){
                            topics=mTopicGsonBean.getData();
                            if (topics.size()>0){
                                allTopics.addAll(topics);
                                // the whole list is walked again, so start from no previous month
                                lastMonth =-1;
                                lastYear =-1;
                                // Example: months 3, 3, 2 of the same year give first = true,
                                // false, true, so a month header shows before the first and third
                                // topics. Only neighbours are compared, so two runs of the same
                                // month separated by another month are each flagged.
                                for (TopicListBean topicListBean:allTopics){
                                    int month = LanguageUtil.getMonth(topicListBean.getCreatetm());
                                    int year = LanguageUtil.getYear(topicListBean.getCreatetm());
                                    if (lastYear==year && lastMonth ==month){
                                        topicListBean.setFirst(false);
                                    }else {
                                        topicListBean.setFirst(true);
                                    }
                                    lastYear=year;
                                    lastMonth =month;
                                }
                                // Hands the whole accumulated list to the adapter to redraw.
                                topicAdapter.setTopics(allTopics);
                            }
                            refreshLayout.refreshComplete();
                            refreshLayout.loadMoreComplete(true);
                        }else if ("-2".equals(mTopicGsonBean.getStatus())){
                            // Status "-2" ends paging, and loadMoreComplete(false) tells the
                            // layout there is nothing more to load.
                            noMoreData=true;
                            refreshLayout.loadMoreComplete(false);
                            ProtocolMessages.showToast(PersonHomeActivity.this,"数据已加载完");
                        }
                    }else {
                        refreshLayout.refreshComplete();
                        refreshLayout.loadMoreComplete(true);
                        ProtocolMessages.showToast(PersonHomeActivity.this, getString(R.string.sys_err));
                    }
                    break;
                // Follow and unfollow answers are only logged, because the buttons were already
                // switched in onClick.
                case 1:
                    Object mTopicConcernObj=msg.obj;
                    if (mTopicConcernObj!=null){
                        Log.e("PersonHomeActivity","mTopicConcernObj  的值:"+mTopicConcernObj);
                    }
                    break;
                case 2:
                    Object mTopicuNnConcernObj=msg.obj;
                    if (mTopicuNnConcernObj!=null){
                        Log.e("PersonHomeActivity","mTopicuNnConcernObj  的值:"+mTopicuNnConcernObj);
                    }
                    break;
            }
        }
    };

    /**
     * The page being requested. It starts at 1, is raised only by load more and goes back to 1 on
     * refresh.
     */
    private int pageNo=1;

    /**
     * 刷新列表
     */
    private void initRefreshLayout() {
        refreshLayout=findViewById(R.id.custom_view);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setLoadMoreEnable(true);
        // A refresh restarts from page 1 with an empty list, so the pages that arrive afterwards
        // rebuild it from scratch.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
               pageNo=1;
               noMoreData=false;
               allTopics.clear();
               loadTopics(pageNo);
            }

        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Once the last page is known, no request is made and only refreshComplete is
                // called.
                if (noMoreData){
                    refreshLayout.refreshComplete();
                }else {
                    pageNo+=1;
                    loadTopics(pageNo);
                }
            }
        });
    }

    private void initToolbarViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView=findViewById(R.id.tv_title);
        titleView.setText(R.string.my_album);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topicListView=findViewById(R.id.lv_info);
        avatarView=findViewById(R.id.iv_touxiang);
        privateMsgView=findViewById(R.id.tv_private_mesg);
        privateMsgUnattentionView=findViewById(R.id.tv_private_mesg_unattention);
        nameView=findViewById(R.id.tv_name);
        attentionView =findViewById(R.id.tv_attention);
        unattentionView=findViewById(R.id.tv_unattention);
        attentionView.setOnClickListener(this);
        unattentionView.setOnClickListener(this);
        privateMsgView.setOnClickListener(this);

        // Needs avatarSize, so it relies on onCreate computing that value first. The image is
        // cropped to a square of that size and cached on disk, with a placeholder shown until it
        // loads.
        Glide.with(PersonHomeActivity.this)
                .asBitmap().load(avatarUrl).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(avatarSize, avatarSize)
                .placeholder(R.mipmap.navigation_view_default_icon)
                .into(new BitmapImageViewTarget(avatarView));
        nameView.setText(userName);

    }

    /**
     * 一次最多加载5条
     */
    private void loadTopics(int pageNumber) {
        // Asks for page pageNumber of userId's topics. The what code 0 routes the answer to the
        // topic-list branch of topicHandler.
        Map<String,String>mParams=new HashMap<>();
        mParams.put("userid",String.valueOf(userId));
        mParams.put("pageno",String.valueOf(pageNumber)); //页码
        mParams.put("pagesize","5");
        Map<String,String> urls=new HashMap<>();
        urls.put("url","http://bbs.forum.example/topic/list.html");
        new HttpTask(topicHandler,0,1).execute(urls,mParams);
    }

    @Override
    public void onClick(View v) {
        // The same broadcast, with action "Flash Attention List", is sent after both follow and
        // unfollow, for any receiver registered for that action.
        Intent intent=new Intent();
        intent.setAction("Flash Attention List");
        switch (v.getId()){
            case R.id.tv_attention:
                // The buttons switch at once, before the server answers, and the reply does not
                // change them again.
                attentionView.setVisibility(View.GONE);
                privateMsgView.setVisibility(View.GONE);
                unattentionView.setVisibility(View.VISIBLE);
                privateMsgUnattentionView.setVisibility(View.VISIBLE);
                //网络接口
                Map<String,String>mParams=new HashMap<>();
                // State "0" asks the server to follow userId on behalf of AppUtils.userId. The
                // unfollow branch sends "1" with the same ids.
                mParams.put("userid",AppUtils.userId);
                mParams.put("followuserid",String.valueOf(userId));
                mParams.put("state","0");
                Map<String,String>urls=new HashMap<>();
                urls.put("url","http://bbs.forum.example/follow/concern.html");
                new HttpTask(topicHandler,1,1).execute(urls,mParams);
                sendBroadcast(intent);
                break;
            case R.id.tv_unattention:
                attentionView.setVisibility(View.VISIBLE);
                privateMsgView.setVisibility(View.VISIBLE);
                unattentionView.setVisibility(View.GONE);
                privateMsgUnattentionView.setVisibility(View.GONE);
                //网络接口
                Map<String,String>fmParams=new HashMap<>();
                fmParams.put("userid",AppUtils.userId);
                fmParams.put("followuserid",String.valueOf(userId));
                fmParams.put("state","1");
                Map<String,String>furls=new HashMap<>();
                furls.put("url","http://bbs.forum.example/follow/concern.html");
                new HttpTask(topicHandler,2,1).execute(furls,fmParams);
                sendBroadcast(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_home);
        displayMetrics=getResources().getDisplayMetrics();
        // The avatar edge is 180/1080 of the screen width, and multiplying before dividing keeps
        // integer precision. For example, a 720 px wide screen gives 720*180/1080 = 120 px.
        avatarSize=displayMetrics.widthPixels*180/1080;
        avatarUrl=getIntent().getStringExtra("url");
        userName=getIntent().getStringExtra("name");
        // userId defaults to -1 when the extra is missing.
        userId=getIntent().getIntExtra("userId",-1);
        followState=getIntent().getStringExtra("followState");
        Log.e("PersonHomAc","followState 的值:"+followState);
        initToolbarViews();
        // On one's own profile, all four buttons are hidden. followState "0" shows the unfollow
        // pair, and any other value, including null, shows the follow pair. INVISIBLE keeps the
        // follow pair's space in the layout, while GONE frees it.
        if (String.valueOf(userId).equals(AppUtils.userId)){
            attentionView.setVisibility(View.INVISIBLE);
            privateMsgView.setVisibility(View.INVISIBLE);
            unattentionView.setVisibility(View.GONE);
            privateMsgUnattentionView.setVisibility(View.GONE);
        }else if ("0".equals(followState)){
                attentionView.setVisibility(View.INVISIBLE);
                privateMsgView.setVisibility(View.INVISIBLE);
                unattentionView.setVisibility(View.VISIBLE);
                privateMsgUnattentionView.setVisibility(View.VISIBLE);
        }else {
            attentionView.setVisibility(View.VISIBLE);
            privateMsgView.setVisibility(View.VISIBLE);
            unattentionView.setVisibility(View.GONE);
            privateMsgUnattentionView.setVisibility(View.GONE);
        }
        // The first page is requested before the adapter exists. Its answer is handled later
        // through topicHandler on the main thread, after onCreate has set topicAdapter and
        // refreshLayout.
        loadTopics(pageNo);
        initRefreshLayout();
        topicAdapter=new TopicListAdapter(this,allTopics);
        topicListView.setAdapter(topicAdapter);
        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly onto allTopics. Only topics with images open the image
                // viewer, which receives the image list and the whole topic as serializable
                // extras.
                TopicListBean topicListBean=allTopics.get(position);
                if (topicListBean!=null){
                    List<TopicListBean.Images> imgLists=topicListBean.getImgs();
                    if (imgLists!=null&&imgLists.size()>0){
                        Intent intent=new Intent(PersonHomeActivity.this,BigImageSeeActivity.class);
                        intent.putExtra("imageList",(Serializable) imgLists);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("topicListBean",topicListBean);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });

    }
}
