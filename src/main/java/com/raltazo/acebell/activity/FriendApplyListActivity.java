/*
 * Shows the pending friend applications and lets the user confirm one. onCreate sets up the
 * toolbar and a RecyclerView over the shared friends list, then loadApplyList starts a request
 * whose reply reaches the handler as message 0. Tapping add in the adapter calls onAddFriendClick,
 * which records selectedPosition and sends a confirm request answered as message 1. Both requests
 * open loadingDialog, and the handler dismisses it before parsing the JSON reply into a
 * GsonResultBean. Toolbar back, the back key and a successful confirm all leave through
 * finishWithResult, so the caller gets RESULT_OK.
 */
package com.raltazo.acebell.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.dto.Friends;

import com.jaeger.library.StatusBarUtil;

import app.net.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.AppUtils;
import app.ui.FriendApplyAdapter;
import app.ui.CountdownProgressDialog;
import app.util.ProtocolMessages;

import com.google.gson.reflect.TypeToken;

public class FriendApplyListActivity extends AppCompatActivity implements FriendApplyAdapter.OnFriendAddListener {
    /**
     * Backing list shared with the adapter. Replies to the list request are appended to it, not
     * swapped in.
     */
    private List<Friends> friends = new ArrayList<>();
    private RecyclerView recyclerView;
    private FriendApplyAdapter adapter;
    private CountdownProgressDialog loadingDialog;
    private View offsetView;
    /**
     * Row index recorded by onAddFriendClick and read back in the message 1 branch to mark that
     * row as added.
     */
    private int selectedPosition;

    /**
     * msg.what is the code given to HttpTask (0 for the list, 1 for a confirm) and msg.obj holds
     * the reply text. A null obj is treated as a failed request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reply to loadApplyList.
                case 0:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object friends_obj = msg.obj;
                    if (friends_obj != null) {
                        Log.i("TT123456", "friends_obj == " + friends_obj.toString());
                        // Dates in the reply are parsed with this pattern. The anonymous TypeToken
                        // keeps the generic List<Friends> type, which erasure would otherwise hide
                        // from Gson.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<List<Friends>>> type = new TypeToken<GsonResultBean<List<Friends>>>() {
                        };
                        GsonResultBean<List<Friends>> friendsBean = gson.fromJson(new String(friends_obj.toString()), type.getType());
                        if (friendsBean != null) {
                            // Status "0" appends the returned applications and redraws the list.
                            // "-2" only shows the no-new-friends toast, and any other status shows
                            // nothing.
                            if ("0".equals(friendsBean.getStatus())) {
                                friends.addAll(friendsBean.getData());
                                adapter.setFriends(friends);
                                adapter.notifyDataSetChanged();
                            } else if ("-2".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.user_center_friend_no_new));
                            }
                        } else {
                            ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.http_request_failed));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.http_request_failed));
                    }
                    break;
                // Reply to confirmFriend.
                case 1:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object friends_obj_02 = msg.obj;
                    if (friends_obj_02 != null) {
                        Log.i("TT123456", "friends_obj == " + friends_obj_02.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<String>> type = new TypeToken<GsonResultBean<String>>() {
                        };
                        GsonResultBean<String> friendsBean_02 = gson.fromJson(new String(friends_obj_02.toString()), type.getType());
                        if (friendsBean_02 != null) {
                            if ("0".equals(friendsBean_02.getStatus())) {
                                // Uses the index stored at tap time, so the row still has to sit
                                // at that position in friends when the reply arrives.
                                Friends friend = friends.get(selectedPosition);
                                if (friend != null) {
                                    friend.setAdded(true);
                                }
                                adapter.notifyDataSetChanged();
                                ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.add_success));
                                // A successful confirm closes the screen at once, returning
                                // RESULT_OK to the opener.
                                finishWithResult();
                            } else if ("-2".equals(friendsBean_02.getStatus())) {
                                ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.user_center_search_no_user));
                            } else {
                                ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.add_fail));
                            }
                        } else {
                            ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.http_request_failed));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.http_request_failed));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_apply_list);

        // set status bar transparent
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));

        // set tool bar
        Toolbar main_toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(this.getString(R.string.user_center_new_friend));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        main_toolbar.setNavigationIcon(R.mipmap.ibtn_back_white);
        main_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        adapter = new FriendApplyAdapter(this, friends);
        adapter.setListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_friend_apply);
        // Init layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setAdapter(adapter);
        // With no item animator, notifyDataSetChanged redraws the rows without change animations.
        recyclerView.setItemAnimator(null);

        // Loading starts only after the adapter is attached, so the message 0 branch always has an
        // adapter to update.
        loadApplyList();
    }

    /**
     * Sets RESULT_OK with no extras on every exit, so the result does not tell the caller whether
     * a friend was confirmed.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sends the confirm request with state "1". The application's id goes as shareId, and the key
     * friendNickNmae is sent as written. The reply comes back as handler message 1.
     */
    private void confirmFriend(int shareId, int friendId, String friendNickName) {
        loadingDialog = new CountdownProgressDialog(FriendApplyListActivity.this, this.getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("token", AppUtils.getStringPref(FriendApplyListActivity.this, "token"));
        paramsMap.put("shareId", String.valueOf(shareId));
        paramsMap.put("friendId", String.valueOf(friendId));
        paramsMap.put("friendNickNmae", friendNickName);
        paramsMap.put("state", "1");

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.example/friend/confirm.html");

        HttpTask request_task = new HttpTask(handler, 1);
        request_task.execute(urlMap, paramsMap);
    }

    /**
     * Requests applications with state "0", and the reply comes back as handler message 0.
     */
    private void loadApplyList() {
        loadingDialog = new CountdownProgressDialog(FriendApplyListActivity.this, this.getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("token", AppUtils.getStringPref(FriendApplyListActivity.this, "token"));
        paramsMap.put("state", "0");

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.example/friend/applylist.html");

        HttpTask request_task = new HttpTask(handler, 0);
        request_task.execute(urlMap, paramsMap);
    }

    @Override
    public void onAddFriendClick(int position) {
        this.selectedPosition = position;
        Friends friends = this.friends.get(position);
        if (friends != null) {
            confirmFriend(friends.getId(), friends.getUserId(), friends.getUser().getUsername());
        } else {
            ProtocolMessages.showToast(FriendApplyListActivity.this, FriendApplyListActivity.this.getString(R.string.system_error_please_connect_system_managers));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
