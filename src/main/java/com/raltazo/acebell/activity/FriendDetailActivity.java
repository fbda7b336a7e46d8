/*
 * Shows one person's details in one of two modes, picked by the "flg" extra. Mode 0 shows an
 * existing friend from the "friends" extra and offers delete and note editing through the options
 * menu. Any other value shows a user from the "user" extra, with a button that sends a friend
 * application. Each network action opens loadingDialog and starts an HttpTask whose reply reaches
 * the shared handler as message 0 (add), 2 (delete) or 3 (rename), and the handler also reads a
 * message 1 as a user-info reply. newNickName, set from the note dialog, decides whether
 * finishWithRefresh asks the caller to refresh.
 */
package com.raltazo.acebell.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.dto.Friends;
import com.raltazo.acebell.dto.User;

import app.net.HttpTask;

import java.util.HashMap;
import java.util.Map;

import app.codec.AppUtils;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.util.ProtocolMessages;

import com.google.gson.reflect.TypeToken;

import com.jaeger.library.StatusBarUtil;

public class FriendDetailActivity extends AppCompatActivity {
    /**
     * 0 means an existing friend, anything else a user to add. onCreateOptionsMenu reads it again,
     * so only mode 0 gets the menu.
     */
    private int mode;
    /**
     * Set only in mode 0. The delete and rename actions read its ids from here.
     */
    private Friends friend;
    /**
     * Set only outside mode 0. The apply button's OK handler reads its id and name.
     */
    private User user;
    private TextView nickNameView;
    private TextView accountView;
    private Button applyButton;
    private CountdownProgressDialog loadingDialog;
    /**
     * Last name taken from the note dialog. When it is non-null, finishWithRefresh returns
     * isRefresh to the caller.
     */
    private String newNickName = null;
    private View offsetView;
    /**
     * Each case dismisses loadingDialog first, so a dialog opened by the request never outlives
     * its reply. A null msg.obj falls to the failure toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reply to requestAddFriend. Statuses "0" and "-4" both show the add-success
                // toast, "-5" shows the already-added toast, and anything else shows add-fail. The
                // screen stays open in every case.
                case 0:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object friends_obj = msg.obj;
                    if (friends_obj != null) {
                        Log.i("TT123456", "friends_obj == " + friends_obj.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<String>> type = new TypeToken<GsonResultBean<String>>() {
                        };
                        // An empty reply makes Gson return null, which lands in the request-failed
                        // branch. Text that is not valid JSON makes fromJson throw instead.
                        GsonResultBean<String> friendsBean = gson.fromJson(new String(friends_obj.toString()), type.getType());

                        if (friendsBean != null) {
                            if ("0".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.add_friend_success));
                            } else if ("-4".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.add_friend_success));
                            } else if ("-5".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.user_center_friend_added));
                            } else {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.add_fail));
                            }
                        } else {
                            ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.http_request_failed));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.http_request_failed));
                    }
                    break;
                // Reply carrying a User. On status "0" the account view is updated, and the local
                // user here shadows the field, which stays unchanged. Any other status toasts the
                // server's own error text.
                case 1:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object user_info_obj = msg.obj;
                    if (user_info_obj != null) {
                        Log.i("TT123456", "friend_info_obj == " + user_info_obj.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<User>> type = new TypeToken<GsonResultBean<User>>() {
                        };
                        GsonResultBean<User> userBean = gson.fromJson(new String(user_info_obj.toString()), type.getType());
                        if (userBean != null) {
                            if ("0".equals(userBean.getStatus())) {
                                User user = userBean.getData();
                                // The phone is used whenever it is not null, so an empty phone is
                                // shown as empty rather than falling back to email.
                                accountView.setText(user.getPhone() != null ? user.getPhone() : user.getEmail());
                            } else {
                                ProtocolMessages.showToast(FriendDetailActivity.this, userBean.getError());
                            }
                        } else {
                            ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                    }
                    break;
                // Reply to deleteFriend. On status "0" the screen finishes straight away with
                // isRefresh true, bypassing finishWithRefresh, so the caller refreshes even
                // without a rename.
                case 2:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object friends_del_obj = msg.obj;
                    if (friends_del_obj != null) {
                        Log.i("TT123456", "friends_del_obj == " + friends_del_obj.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<String>> type = new TypeToken<GsonResultBean<String>>() {
                        };
                        GsonResultBean<String> friendsBean = gson.fromJson(new String(friends_del_obj.toString()), type.getType());
                        if (friendsBean != null) {
                            if ("0".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.host_delete_success));
                                Intent intent = new Intent();
                                intent.putExtra("isRefresh", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.host_delete_fail));
                            }
                        } else {
                            ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                    }
                    break;
                // Reply to editNickName. Only status "0" shows the new name, but newNickName stays
                // set either way, so leaving later still returns isRefresh.
                case 3:
                    // dismiss loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object friends_name_obj = msg.obj;
                    if (friends_name_obj != null) {
                        Log.i("TT123456", "friends_name_obj == " + friends_name_obj.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<GsonResultBean<String>> type = new TypeToken<GsonResultBean<String>>() {
                        };
                        GsonResultBean<String> friendsBean = gson.fromJson(new String(friends_name_obj.toString()), type.getType());
                        if (friendsBean != null) {
                            if ("0".equals(friendsBean.getStatus())) {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.host_setting_success));
                                nickNameView.setText(newNickName);
                            } else {
                                ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.host_setting_fail));
                            }
                        } else {
                            ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                        }
                    } else {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.system_error_please_connect_system_managers));
                    }
                    break;
            }
        }
    };

    /**
     * Sends a friend application for userId, with userName as the proposed nickname. The reply
     * comes back as handler message 0.
     */
    private void requestAddFriend(int userId, String userName) {
        loadingDialog = new CountdownProgressDialog(FriendDetailActivity.this, this.getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("token", AppUtils.getStringPref(FriendDetailActivity.this, "token"));
        paramsMap.put("friendId", String.valueOf(userId));
        paramsMap.put("friendNickName", userName);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.example/friend/apply.html");

        HttpTask request_task = new HttpTask(handler, 0);
        request_task.execute(urlMap, paramsMap);
    }

    /**
     * Used by the toolbar arrow and the back key. A result is set only once newNickName is
     * non-null; otherwise finish leaves Android's default result, RESULT_CANCELED.
     */
    private void finishWithRefresh() {
        if (newNickName != null) {
            Intent intent = new Intent();
            intent.putExtra("isRefresh", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Called with the friend record's friendId, sent as friendId. The reply comes back as message
     * 2.
     */
    private void deleteFriend(int id) {
        loadingDialog = new CountdownProgressDialog(FriendDetailActivity.this, this.getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("token", AppUtils.getStringPref(FriendDetailActivity.this, "token"));
        paramsMap.put("friendId", String.valueOf(id));

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.example/friend/delete.html");

        HttpTask request_task = new HttpTask(handler, 2);
        request_task.execute(urlMap, paramsMap);
    }

    /**
     * Unlike delete, rename identifies the friendship by the record's own id, sent as shareId. The
     * reply comes back as message 3.
     */
    private void editNickName(int id, String nickName) {
        loadingDialog = new CountdownProgressDialog(FriendDetailActivity.this, this.getString(R.string.dialog_loading), false);
        loadingDialog.show();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("token", AppUtils.getStringPref(FriendDetailActivity.this, "token"));
        paramsMap.put("shareId", String.valueOf(id));
        paramsMap.put("nickName", nickName);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.example/friend/editNickName.html");

        HttpTask request_task = new HttpTask(handler, 3);
        request_task.execute(urlMap, paramsMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        //set status bar transparent
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));

        Toolbar main_toolbar = (Toolbar) findViewById(R.id.toolbar);
        // set tool bar
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(this.getString(R.string.user_center_friend_detail));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        main_toolbar.setNavigationIcon(R.mipmap.ibtn_back_white);
        main_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithRefresh();
            }
        });

        // Init fields.
        nickNameView = (TextView) this.findViewById(R.id.tv_nick_name);
        accountView = (TextView) this.findViewById(R.id.tv_account_val);
        applyButton = (Button) this.findViewById(R.id.btn_apply_friend);

        Intent intent = getIntent();
        if (intent != null) {
            // "flg" 0 shows an existing friend, any other value a user that can be asked to be a friend
            mode = intent.getIntExtra("flg", 0);
            if (mode == 0) {
                // If the extra is missing, friend stays null and both text views keep their layout
                // text.
                friend = intent.getParcelableExtra("friends");
                if (friend != null) {
                    // Display nick name
                    nickNameView.setText(friend.getFriendNickName());
                    // The phone is shown only when non-empty. An empty phone falls back to email,
                    // and with neither set the account view is left unchanged.
                    if (friend.getUser() != null && friend.getUser().getPhone() != null && friend.getUser().getPhone().length() > 0) {
                        accountView.setText(friend.getUser().getPhone());
                    } else if (friend.getUser() != null && friend.getUser().getEmail() != null) {
                        accountView.setText(friend.getUser().getEmail());
                    }
                }
                // Hide add friend button.
                applyButton.setVisibility(View.GONE);
            } else {
                user = getIntent().getParcelableExtra("user");
                Log.i("aaaa", "user:" + user);
                if (user != null) {
                    // Display nick name
                    nickNameView.setText(user.getUsername());
                    // An empty phone falls back to email here too, and setText receives that email
                    // even when it is null.
                    accountView.setText(user.getPhone() != null && user.getPhone().length() > 0 ? user.getPhone() : user.getEmail());
                }
            }
        }

        // The listener is set in both modes, but in mode 0 the button is GONE and cannot be
        // tapped.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a warning dialog whose cancel button does nothing. Only its OK button
                // sends the application.
                me.leefeng.promptlibrary.PromptDialog promptDialog = new me.leefeng.promptlibrary.PromptDialog(
                    FriendDetailActivity.this);
                me.leefeng.promptlibrary.PromptButton promptButton02 = new me.leefeng
                    .promptlibrary.PromptButton(getString(R.string.ok), new me.leefeng.promptlibrary
                                                .PromptButtonListener() {
                    @Override
                    public void onClick(me.leefeng.promptlibrary.PromptButton button) {
                        // Reads the user field, which onCreate fills only outside mode 0 and only
                        // when the "user" extra is present.
                        requestAddFriend(user.getId(), user.getUsername());
                    }
                });
                promptButton02.setFocusBacColor(Color.parseColor("#FAFAD2"));
                promptDialog.showWarnAlert("" + getString(R.string.user_center_req_friend), new me.leefeng.promptlibrary
                                   .PromptButton(getString(R.string.cancel), new me.leefeng.promptlibrary
                                        .PromptButtonListener() {
                                        @Override
                                        public void onClick(me.leefeng.promptlibrary.PromptButton button) {
                                        }
                                    }),
                               promptButton02);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only an existing friend gets the detail menu. mode is already set because onCreate runs
        // before the options menu is built.
        if (mode == 0) {
            getMenuInflater().inflate(R.menu.main_friend_detail, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delete entry of the action sheet. It asks again in a confirm dialog, and only that dialog's
     * OK button calls deleteFriend, skipping the call when friend is null.
     */
    private me.leefeng.promptlibrary.PromptButtonListener deleteListener = new me.leefeng.promptlibrary.PromptButtonListener() {
        @Override
        public void onClick(me.leefeng.promptlibrary.PromptButton button) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(FriendDetailActivity.this, FriendDetailActivity.this.getText(R.string.dialog_hint).toString(), FriendDetailActivity.this.getString(R.string.user_center_friend_delete_notice),
                                     FriendDetailActivity.this
                                     .getText(R.string.cancel).toString(), FriendDetailActivity
                                     .this.getText(R.string.ok)
                                     .toString(), new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             dialog.dismiss();
                                         }
                                     }, new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             if (friend != null) {
                                                 deleteFriend(friend.getFriendId());
                                             }
                                             dialog.dismiss();
                                         }
                                     });
        }
    };

    private me.leefeng.promptlibrary.PromptButtonListener noteListener = new me.leefeng.promptlibrary.PromptButtonListener() {
        @Override
        public void onClick(me.leefeng.promptlibrary.PromptButton button) {
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputNameDialog(FriendDetailActivity.this, getString(R.string.user_center_friend_edit_notes), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears newNickName and hides the keyboard. Unless a later OK sets the
                    // name again, finishWithRefresh then sends no refresh.
                    newNickName = null;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: empty, any space, characters flagged by
                    // containsInvalidChar, then more than 20 bytes in the default charset (UTF-8
                    // on Android). For example, 7 characters of 3 bytes each give 21 bytes and are
                    // rejected. Each failure toasts and keeps the dialog open.
                    newNickName = dialog.getInputText();
                    if (newNickName == null || "".equals(newNickName)) {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.nick_name_empt));
                        return;
                    } else if (newNickName.contains(" ")) {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.nick_name_space));
                        return;
                    } else if (ProtocolMessages.containsInvalidChar(newNickName.trim())) {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.nick_name_emoji));
                        return;
                    } else if (newNickName.trim().getBytes().length > 20) {
                        ProtocolMessages.showToast(FriendDetailActivity.this, FriendDetailActivity.this.getString(R.string.nick_name_exceed));
                        return;
                    }

                    dialog.dismissDialog();
                    InputMethodManager imm = (InputMethodManager)
                        getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Sends newNickName untrimmed, keyed by friend.getId(). This needs friend to
                    // be non-null, which holds in mode 0 when the "friends" extra was present.
                    editNickName(friend.getId(), newNickName);
                }
            }, 1, 12);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Builds an action sheet with cancel, delete and edit-note buttons. Cancel has no
        // listener, while delete and edit-note use deleteListener and noteListener.
        if (id == R.id.action_friend_detail) {
            me.leefeng.promptlibrary.PromptDialog promptDialog = new me.leefeng.promptlibrary.PromptDialog(FriendDetailActivity.this);

            promptDialog.getDefaultBuilder().round(10).sheetCellPad(1.0f * 10);
            me.leefeng.promptlibrary.PromptButton promptButton01 = new me.leefeng.promptlibrary.PromptButton(this.getString(R.string.cancel), null);
            promptButton01.setTextColor(getResources().getColor(R.color.color_text1));

            me.leefeng.promptlibrary.PromptButton promptButton02 = new me.leefeng
                    .promptlibrary.PromptButton(this.getString(R.string.host_delete), deleteListener);
            promptButton02.setTextColor(getResources().getColor(R.color.color_text1));

            me.leefeng.promptlibrary.PromptButton promptButton03 = new me.leefeng
                    .promptlibrary.PromptButton(this.getString(R.string.user_center_friend_note), noteListener);
            promptButton03.setTextColor(getResources().getColor(R.color.color_text1));

            promptDialog.showAlertSheet("", true, promptButton01, promptButton02, promptButton03);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithRefresh();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
