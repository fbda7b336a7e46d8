/*
 * Shows one life-circle topic with its pictures in a list, and lets the user like, share, reply to
 * or delete the topic, or delete their own replies. The topic bean and image list come from the
 * launching intent, and the adapter reports taps back through the CircleActionListener methods.
 * Each action posts form values to a forum endpoint through HttpTask with a request code from 1 to
 * 5, and the handler dispatches the server's answer on that code. Likes, new replies and reply
 * deletions change the local bean and refresh the list before any answer arrives. onCommentAction
 * sets the comment-box state (send button tag, replyToTopic, hint), and the send click uses it up.
 */
package com.raltazo.acebell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CircleListBean;
import com.raltazo.acebell.bean.GsonResultBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.ui.CircleListAdapter;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.util.ProtocolMessages;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

public class LifeCirclePictureDetails extends AppCompatActivity implements View.OnClickListener, CircleListAdapter.CircleActionListener {
    private TextView leftButton;
    private TextView titleView;
    private ListView listView;
    private LinearLayout commentLayout;
    private TextView sendButton;
    private EditText commentEdit;
    private CircleListAdapter adapter;
    private CountdownProgressDialog loadingDialog;
    private InputMethodManager inputMethodManager;

    /**
     * Starts from the topic's zanId in initData (non-zero means already liked) and is flipped by
     * every onZanClick, so it tracks the user's like state only within this screen.
     */
    private boolean liked = false;
    /**
     * Holds the last flag sent to the like endpoint: 1 adds a like and -1 removes one.
     */
    private int zanFlag = 0;
    /**
     * Set only when the topic itself is the reply target; the next send reads it, clears it and
     * then addresses the reply to user id 0.
     */
    boolean replyToTopic = false;
    private CircleListBean circleBean;
    private List<CircleListBean.Images> imageList;
    private TextView commentLine;

    /**
     * Binds the toolbar, list and comment-box views. It must run before initData, which attaches
     * the adapter to listView, and the send button and left button both route to onClick.
     */
    private void initViews(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        leftButton = (TextView) findViewById(R.id.tv_left);
        titleView = (TextView)findViewById(R.id.tv_title);
        leftButton.setText(R.string.finish);
        titleView.setText(R.string.picture_details);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        listView = (ListView)findViewById(R.id.lv_content);
        commentLayout = (LinearLayout) findViewById(R.id.ll_write_comment);
        commentEdit = (EditText)findViewById(R.id.et_comment);
        sendButton = (TextView)findViewById(R.id.tv_send_comment);
        sendButton.setOnClickListener(this);
        commentLine = (TextView)findViewById(R.id.tv_comment_line);
        listView = (ListView) findViewById(R.id.lv_content);
        leftButton.setOnClickListener(this);
    }

    /**
     * Expects the extras "lifeCircleBean" and "imageList" that a launching screen puts in the
     * intent. The adapter is built over the same bean object that later callbacks mutate, so
     * notifyDataSetChanged is enough to show local edits.
     */
    private void initData(){
        circleBean = (CircleListBean) getIntent().getSerializableExtra("lifeCircleBean");
        imageList = (List<CircleListBean.Images>) getIntent().getSerializableExtra("imageList");
        liked = circleBean.getZanId() != 0;
        Log.e("PictureDetails","点赞人数:"+circleBean.getZanCnt()+",,,,,,,,mCircelImageList.size的值:"+imageList.size());
        adapter = new CircleListAdapter(this,circleBean,imageList);
        listView.setAdapter(adapter);
        adapter.setCircleActionListener(this);
    }

    @Override
    public void onCommentAction(final int pos, final CircleListBean circleItem, int type) {
        commentLayout.setVisibility(View.VISIBLE);
        commentLine.setVisibility(View.VISIBLE);
        commentEdit.requestFocus();
        String createPersonName = circleItem.getCreatePersonName();
        if(type == 1){
            selectedReplyPos = pos;
            // A reply counts as the user's own when its author name matches AppUtils.nickname;
            // only then is deletion offered instead of a reply.
            if(circleItem.getReplys().get(pos).getCreatePersonName().equals(AppUtils.nickname)){
                final MessageDialog dialog = new MessageDialog();
                dialog.showConfirmDialog(this, getText(R.string.dialog_hint).toString(), "是否删除?", getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Map<String, String> values = new HashMap<>();
                        values.put("replyid",String.valueOf(circleItem.getReplys().get(pos).getId()));
                        Map<String, String> params = new HashMap<>();
                        params.put("url","http://bbs.forum.example/circle/deletereply.html");
                        // Request code 5 only logs the answer, so the reply is removed from the
                        // local list right away, without waiting for the server.
                        new HttpTask(handler, 5, 1).execute(params, values);
                        deleteReply(pos,circleItem);
                    }

                });
            } else {
                commentEdit.setHint("@"+circleItem.getReplys().get(pos).getCreatePersonName());
                // The tag carries the target item to the send click in onClick, which reads it
                // back with getTag.
                sendButton.setTag(circleItem);
                inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }else{
            replyToTopic = true;
            commentEdit.setHint("@"+createPersonName);
            sendButton.setTag(circleItem);
            inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDelete(final CircleListBean bean) {

        final MessageDialog dialog = new MessageDialog();
        dialog.showConfirmDialog(this, getText(R.string.dialog_hint).toString(), "是否删除?", getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Map<String, String> values = new HashMap<>();
                values.put("topicid",String.valueOf(bean.getId()));
                Map<String, String> params = new HashMap<>();
                params.put("url", "http://bbs.forum.example/topic/delete.html");
                new HttpTask(handler, 4, 1).execute(params, values);

            }
        });
    }

    @Override
    public void onPhotoClick(int pos, CircleListBean bean, List<CircleListBean.Images> ImageList, String imageUuid) {
        // Opens the full-size viewer only when there is at least one image, passing the tapped
        // image's uuid so the viewer can locate it in the list.
        if(ImageList != null && ImageList.size() > 0){
            Intent intent = new Intent(this,BigImageSeeActivity.class);
            intent.putExtra("imageType", 0);
            intent.putExtra("imageId",imageUuid);
            intent.putExtra("imageList", (Serializable)ImageList);
            intent.putExtra("isDetailPicture",true);
            Bundle bundle = new Bundle();
            bundle.putSerializable("lifeCircleBean",bean);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onZanClick(CircleListBean circleItem) {
        if (!liked) {
            zanFlag = 1;
            liked = true;
        } else{
            zanFlag = -1;
            liked = false;
        }
        Map<String, String> values = new HashMap<>();
        values.put("topicid",String.valueOf(circleItem.getId()));
        values.put("flg",String.valueOf(zanFlag));
        values.put("userid",AppUtils.userId);
        values.put("zanid",String.valueOf(circleItem.getZanId()));
        Map<String, String> params = new HashMap<>();
        params.put("url","http://bbs.forum.example/circle/zan.html");
        new HttpTask(handler, 1, 1).execute(params, values);
        int zanCount = Integer.valueOf(circleItem.getZanCnt());
        if(zanFlag == 1){
            circleItem.setZanCnt(zanCount+1);
        } else if(zanFlag == -1){
            circleItem.setZanCnt(zanCount-1);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideSoftKey(View editText) {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCommentBox();
            }
        }, 200);
    }

    @Override
    public void onAvatarClick(CircleListBean circleItem) {
    }

    @Override
    public void onShareClick(CircleListBean circleItem) {
        loadingDialog = new CountdownProgressDialog(this,"Loading...",false);
        loadingDialog.show();
        List<CircleListBean.Images> imageList = circleItem.getImgs();
        List<Map<String,String>> asList = new ArrayList<>();
        for(CircleListBean.Images image:imageList){
            Map<String,String> itemMap = new HashMap<>();
            itemMap.put("url",image.getImgUrl());
            asList.add(itemMap);
        }
        String image = null;
        if(asList.size() > 0){
            Gson gson = new Gson();
            image = gson.toJson(asList);
        }
        Map<String, String> values = new HashMap<>();
        values.put("topicid",String.valueOf(circleItem.getId()));
        values.put("content",circleItem.getTopicContent());
        values.put("ip", AppUtils.userIp);
        values.put("userid",AppUtils.userId);
        values.put("longitude",AppUtils.longitude);
        values.put("latitude",AppUtils.latitude);
        values.put("image",image);
        Map<String, String> params = new HashMap<>();
        params.put("url","http://bbs.forum.example/circle/share.html");
        new HttpTask(handler, 3, 1).execute(params, values);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_send_comment:
                String reply = commentEdit.getText().toString();
                Log.i("Lifeqq",reply);
                if(TextUtils.isEmpty(reply)==false){
                    CircleListBean circleItem = (CircleListBean) sendButton.getTag();
                    List<CircleListBean.Replys> replys = circleItem.getReplys();
                    int toPerson = 0;
                    // Reading replyToTopic clears it, so it applies to exactly one send. Otherwise
                    // the reply is addressed to the topic creator's id.
                    if (replyToTopic) {
                        replyToTopic = false;
                    } else {
                        toPerson = circleItem.getCreatePerson();
                    }
                    Map<String, String> values = new HashMap<>();
                    values.put("topicid",String.valueOf(circleItem.getId()));
                    values.put("touserid",String.valueOf(toPerson));
                    values.put("userid",AppUtils.userId);
                    values.put("content",reply);
                    values.put("ip", AppUtils.userIp);
                    Map<String, String> params = new HashMap<>();
                    params.put("url","http://bbs.forum.example/circle/reply.html");
                    new HttpTask(handler, 2, 1).execute(params, values);
                    // Builds the local copy of the reply so it shows at once. It temporarily
                    // carries the topic id as its id, and AppUtils.userId must parse as an int.
                    CircleListBean.Replys item = new CircleListBean.Replys();
                    item.setId(circleItem.getId());
                    item.setToPerson(toPerson);
                    item.setCreatePerson(Integer.parseInt(AppUtils.userId));
                    item.setReplyContent(reply);
                    item.setToPersonName(circleItem.getCreatePersonName());
                    item.setCreatePersonName(AppUtils.nickname);
                    item.setCreateTm(LanguageUtil.getCurrentTime());
                    replys.add(item);
                    circleItem.setReplys(replys);
                    adapter.notifyDataSetChanged();
                    // Resets the reply position and the comment-box state so the next
                    // onCommentAction starts from scratch.
                    selectedReplyPos = -1;
                    commentLayout.setVisibility(View.GONE);
                    sendButton.setTag(null);
                    commentEdit.setText("");
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    commentLine.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.life_circle_picture_detail);
        initViews();
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        initData();
    }

    /**
     * Receives HttpTask results with msg.what equal to the request code passed to the task and the
     * raw response in msg.obj. A null obj is treated as a failed request, and a parsed status of
     * "0" as success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://zan
                    Object result = msg.obj;
                    Log.e("FriendCircle", "ZAN_CIRCLE js:" + result);
                    if(result != null){
                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(result.toString(), new TypeToken<GsonResultBean<String>>() {

                        }.getType());
                        // A successful like needs no further work because the count was already
                        // changed locally in onZanClick. Only a missing response is reported.
                        if("0".equals(resultBean.getStatus())){
                        }
                    } else {
                        ProtocolMessages.showToast(LifeCirclePictureDetails.this, getString(R.string.click_up_failure));
                    }
                    break;
                case 2:
                    result = msg.obj;
                    if(result != null){
                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(result.toString(), new TypeToken<GsonResultBean<String>>() {

                        }.getType());
                        if("0".equals(resultBean.getStatus())){
                            // A reply sent from here carries the topic id until this answer gives it its own.
                            for (CircleListBean.Replys sent : circleBean.getReplys()) {
                                if (sent.getId() == circleBean.getId()) {
                                    // The response data is the new reply's id as a string, so it
                                    // must parse as an int. Only the first matching reply is
                                    // updated, because the loop breaks after it.
                                    sent.setId(Integer.parseInt(resultBean.getData()));
                                    break;
                                }
                            }
                            adapter.updateData(circleBean);
                        }
                    } else {
                        ProtocolMessages.showToast(LifeCirclePictureDetails.this, getString(R.string.send_comment_failure));
                    }
                    break;
                case 3:
                    // Closes the dialog from onShareClick and clears the field, so a second answer
                    // finds null and does nothing.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = msg.obj;
                    Log.e("FriendCircle", "TRANSMIT_CIRCLE js:" + result);
                    break;
                case 4:
                    result = msg.obj;
                    Log.e("FriendCircle", "TRANSMIT_CIRCLE js:" + result);
                    if(result != null){
                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(result.toString(), new TypeToken<GsonResultBean<String>>() {

                        }.getType());
                        if("0".equals(resultBean.getStatus())){
                            // A deleted topic has nothing left to show, so the screen closes after
                            // the toast.
                            ProtocolMessages.showToast(LifeCirclePictureDetails.this, getString(R.string.host_delete_success));
                            finish();
                        }
                    }
                    break;
                case 5:
                    result = msg.obj;
                    Log.e("FriendCircle", "DELETE_REPLY_CIRCLE js:" + result);
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Reads the id at pos, then removes every reply carrying that id, not only the one at pos. For
     * example, two unconfirmed replies that both still hold the topic id would both be removed.
     */
    public void deleteReply(int pos, CircleListBean bean){
        List<CircleListBean.Replys> replyList = bean.getReplys();
        int delReplyId = bean.getReplys().get(pos).getId();
        // iterate over a copy so that removing from the list is safe
        for(Object obj:replyList.toArray()){
            CircleListBean.Replys replyObject = (CircleListBean.Replys) obj;
            if(delReplyId == replyObject.getId()){
                replyList.remove(replyObject);
            }
        }
        bean.setReplys(replyList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Records the position of the tapped reply from onCommentAction; -1 means no reply is
     * selected, and a send resets it to -1.
     */
    private int selectedReplyPos = -1;

    public void hideCommentBox(){
        commentLayout.setVisibility(View.GONE);
        commentEdit.setHint(R.string.write_comment);
        commentLine.setVisibility(View.GONE);
    }

}
