/*
 * Manages who a single device is shared with. It reads the device identifiers from the launching
 * Intent, lists the accounts the device is already shared with, and lets the user add accounts or
 * remove them. Every server call is built as two maps, one holding the URL and one holding form
 * parameters that include the stored token, and is passed to HttpTask along with uiHandler and an
 * integer tag. uiHandler switches on msg.what, parses the JSON reply with Gson, then updates
 * sharedUsers and the count labels or shows a toast or dialog. The adapter, the share dialog's
 * duplicate check, the limit check in onClick and the handler all read the same sharedUsers field.
 */
package com.raltazo.acebell.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.UserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.AppUtils;
import app.recode.HostFragment;
import app.ui.AlertDialogHelper;
import app.ui.InputDialog;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.util.ProtocolMessages;

import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

/**
 * The activity is the click listener only for the share button, wired in initViews; onClick
 * applies the share limit before it looks at which view was clicked.
 */
public class DeviceShareActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Read from the "_did" extra. It is sent as "did" in every request and is the key used to look
     * up the host's password when sharing.
     */
    private String did; // 序列号
    /**
     * Sent as "deviceId" in the share request only.
     */
    private String deviceId; // 设备号
    /**
     * Shown once in devNameView by initViews, after a localized label and ": ".
     */
    private String hostName; // 设备名称
    private String devPassword; // 设备密码

    private TextView titleView; // 标题
    private TextView devNameView; // 设备名称
    private TextView sharedCountView; // 以共享给几人
    private TextView canShareView; // 还可以共享
    private RecyclerView usersList; // 共享用户列表
    private Button shareButton; // 确定共享按钮
    /**
     * The handler's list case replaces this field with a new list. The adapter reads the field on
     * every bind instead of keeping its own copy, which is how it sees the replacement.
     */
    private ArrayList<UserDto> sharedUsers = new ArrayList<>(); // 好友列表
    private ShareUserAdapter adapter;
    /**
     * Created and shown by loadSharedUsers. The handler dismisses and clears it at the start of
     * every message, whatever the tag.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Only the "can share" label is computed from this, as maxShareCount minus the list size. The
     * limit check in onClick compares against 15 directly, so changing this value alone changes
     * only that label.
     */
    private final int maxShareCount = 15; // 最大共享数15人

    /**
     * Set when the user confirms a removal. The unshare reply removes this object from sharedUsers
     * by equals on success and then clears it; the access reply writes accessLevel into it.
     */
    UserDto selectedUser = null;
    /**
     * Written into selectedUser when an access-change reply succeeds. This class never reassigns
     * it, so that reply always applies level 2.
     */
    private int accessLevel = 2; // 权限

    /**
     * 取消
     */
    final void unshareUser(UserDto user) {
        // Sends the share record id, the friend's user id and the device serial; the reply is
        // handled under tag 2. No loading dialog is shown here, but the handler will still dismiss
        // one left open by a pending list load.
        Map<String, String> params = new HashMap<>();
        params.put("token", AppUtils.getStringPref(this, "token"));
        params.put("shareId", String.valueOf(user.getSharedId()));
        params.put("friendId", String.valueOf(user.getId()));
        params.put("did", String.valueOf(did));
        Map<String, String> appUrl = new HashMap<>();
        appUrl.put("url", "https://api.service.example/deviceShare/unshare.html");
        // The tag 2 here matches the unshare case in uiHandler's switch.
        new HttpTask(uiHandler, 2).execute(appUrl, params);
    }

    /**
     * Binds sharedUsers rows and attaches a removal prompt to each row's delete icon.
     */
    public class ShareUserAdapter extends RecyclerView.Adapter<ShareUserAdapter.UserViewHolder> {

        class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            ImageView deleteView;
            TextView nameView;

            public UserViewHolder(View itemView) {
                super(itemView);
                photoView = (ImageView) itemView.findViewById(R.id.iv_user_photo);
                deleteView = (ImageView) itemView.findViewById(R.id.iv_del_shared);
                nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            }
        }

        @Override
        public ShareUserAdapter.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_shared_user, null);
            return new ShareUserAdapter.UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ShareUserAdapter.UserViewHolder holder, int position) {
            // A null entry leaves the holder as it is and gets no delete listener.
            final UserDto user = sharedUsers.get(position);
            if (user == null) {
                return;
            }
            holder.nameView.setText(TextUtils.isEmpty(user.getPhone()) ? user.getEmail() : user.getPhone());
            // Removal needs two steps: the icon opens a confirm dialog, and only its OK button
            // sends the request. Cancel just closes the dialog.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.showConfirmDialog(DeviceShareActivity.this, getText(R.string.dialog_hint).toString(),
                            getText(R.string.share_cancel_tip).toString(), getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // selectedUser must be set before the request is sent, because
                                    // the success branch of the unshare reply removes exactly this
                                    // object from the list.
                                    selectedUser = user;
                                    unshareUser(user); // 取消共享
                                }
                            });
                }
            });
        }


        @Override
        public int getItemCount() {
            return sharedUsers.size();
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can update views and
     * the adapter directly. A null msg.obj is treated as a network error in every case.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            switch (msg.what) {
                // Share reply. Status "0" reloads the whole list, because the reply's data is an
                // Integer and not a user record. "-6" and "-4" show the invalid-user toast, "-3"
                // resets P2P and shows the token-expired dialog, "-7" shows the already-shared
                // toast, and any other status gives no feedback.
                case 0: { // 共享
                    if (msg.obj == null) {
                        ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.net_work_err));
                    } else {
                        Log.i("aaaa", "req_input_account_share:" + msg.obj.toString());
                        Gson gson = new Gson();

                        GsonResultBean<Integer> retbean = null;
                        // A reply that is not valid JSON is caught here, which leaves retbean null
                        // and leads to the sys_err toast below.
                        try {
                            retbean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Integer>>(){}.getType()) ;
                        } catch (JsonSyntaxException e) {
                            Log.w("aaaa", "share response not parsable");
                        }
                        if (retbean != null) {
                            if("0".equals(retbean.getStatus())) {
                                ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.share_success));
                                // This starts a new list request and a new loading dialog, and the
                                // tag 1 reply then refreshes both counters.
                                loadSharedUsers();
                            } else if ("-6".equals(retbean.getStatus())||"-4".equals(retbean.getStatus())) {
                                ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.share_invalid_user));
                            }else if ("-3".equals(retbean.getStatus())) {
                                HostFragment.resetP2P();
                                final AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
                                alertDialogHelper.showSingleButtonDialog(DeviceShareActivity.this,getString(R.string.dialog_hint),getString(R.string.the_token_overdue_invalid),getString(R.string.recode_setting_off),new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialogHelper.dismiss();
                                    }
                                });
                            }else if ("-7".equals(retbean.getStatus())) {
                                ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.share_has_been_exist));
                            }
                        } else {
                            ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.sys_err));
                        }
                    }
                }
                    break;
                // Shared-user list reply. On status "0" it replaces the list and recomputes both
                // counters; for example, 4 users show "4" shared and "11" still available out of
                // 15.
                case 1: { // 已共享用户列表
                    if (msg.obj == null) {
                        ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.net_work_err));
                    } else {
                        Log.i("aaaaa", "object_shared:" +msg.obj.toString());
                        Gson gson = new Gson();

                        GsonResultBean<List<UserDto>> retbean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<List<UserDto>>>(){}.getType()) ;
                        if (retbean != null) {
                            if("0".equals(retbean.getStatus())) {
                                // Gson builds a declared List as an ArrayList by default, and that
                                // is what lets this cast hold.
                                sharedUsers = (ArrayList<UserDto>) retbean.getData();
                                adapter.notifyDataSetChanged();
                                sharedCountView.setText(String.valueOf(sharedUsers.size()));
                                canShareView.setText(String.valueOf(maxShareCount - sharedUsers.size()));
                            } else if ("-3".equals(retbean.getStatus())) {
                                HostFragment.resetP2P();
                                final AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
                                alertDialogHelper.showSingleButtonDialog(DeviceShareActivity.this,getString(R.string.dialog_hint),getString(R.string.the_token_overdue_invalid),getString(R.string.recode_setting_off),new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialogHelper.dismiss();
                                    }
                                });
                            }
                        } else {
                            ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.sys_err));
                        }
                    }
                }
                    break;

                // Unshare reply. On status "0" the confirmed user is removed locally without
                // reloading; for example, 5 users become 4 and the available count goes from 10 to
                // 11.
                case 2: //取消共享
                    if (msg.obj == null) {
                        ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.net_work_err));
                    } else {
                        Log.i("aaaa", msg.obj.toString());
                        Gson gson = new Gson();

                        GsonResultBean<String> retbean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>(){}.getType()) ;
                        if(retbean != null) {
                            if("0".equals(retbean.getStatus())) {
                                sharedUsers.remove(selectedUser);
                                adapter.notifyDataSetChanged();
                                selectedUser = null;
                                sharedCountView.setText(String.valueOf(sharedUsers.size()));
                                canShareView.setText(String.valueOf(maxShareCount - sharedUsers.size()));
                                // 取消成功
                                ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.cancel_success));
                            } else if ("-3".equals(retbean.getStatus())) {
                                HostFragment.resetP2P();
                                final AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
                                alertDialogHelper.showSingleButtonDialog(DeviceShareActivity.this,getString(R.string.dialog_hint),getString(R.string.the_token_overdue_invalid),getString(R.string.recode_setting_off),new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialogHelper.dismiss();
                                    }
                                });
                            }
                        } else {
                            ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.sys_err));
                        }
                    }
                    break;

                // Access-change reply. Success stores accessLevel on selectedUser and rebinds the
                // rows. Any non-zero status is only logged, with no toast.
                case 3://配置共享用户权限
                    if (msg.obj == null) {
                        ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.net_work_err));
                    } else {
                        Log.i("object_edit", msg.obj.toString());
                        Gson gson = new Gson();

                        GsonResultBean<String> retbean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>(){}.getType()) ;
                        if(retbean != null) {
                            if("0".equals(retbean.getStatus())) {
                                // 配置成功
                                selectedUser.setAccess(accessLevel);
                                adapter.notifyDataSetChanged();
                                ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.host_setting_success));
                            } else {
                                Log.i("aaaa", "edit_shared_authority:" + retbean.getError());
                            }
                        } else {
                            ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.sys_err));
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 已共享用户列表
     */
    private void loadSharedUsers() {
        Map<String, String> params = new HashMap<>();
        params.put("token", AppUtils.getStringPref(this, "token"));
        params.put("did", did);
        Map<String, String> appUrl = new HashMap<>();
        appUrl.put("url", "https://api.service.example/deviceShare/shareUserList.html");
        // The tag 1 here matches the list case in uiHandler.
        new HttpTask(uiHandler, 1).execute(appUrl, params);
        // The dialog is created after the request starts. Replies reach uiHandler on the main
        // thread, so none can be handled before this method returns and the dialog is already
        // assigned by then.
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getText(R.string.share_management).toString());

        // The toolbar's own title is blanked so that only the centered tv_title text shows.
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation simply closes the screen; nothing is saved or sent.
                finish();
            }
        });
    }

    private void initViews() {
        sharedCountView = (TextView) findViewById(R.id.tv_shared);
        canShareView = (TextView) findViewById(R.id.tv_can_share);
        usersList = (RecyclerView) findViewById(R.id.rv_had_shared_users);
        shareButton = (Button) findViewById(R.id.btn_account_share);
        devNameView = (TextView) findViewById(R.id.tv_dev_name);
        // hostName must already be read from the Intent, which is why onCreate reads the extras
        // before calling initViews.
        devNameView.setText(getString(R.string.dev_name) + ": " + hostName);

        // The adapter has to exist before onResume's first list reply arrives, because the handler
        // calls notifyDataSetChanged on it.
        adapter = new ShareUserAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        usersList.setLayoutManager(linearLayoutManager);
        usersList.setAdapter(adapter);
        shareButton.setOnClickListener(this);
    }

    /**
     * 共享
     */
    private void showShareDialog() {
        final InputDialog inputDialog = new InputDialog();
        inputDialog.show(DeviceShareActivity.this, getText(R.string.share_diag_title).toString() + ":",
                getString(R.string.cancel), getString(R.string.ok),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputDialog.dismiss();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On OK, the input is checked first against existing shares and then
                        // against the signed-in account. A match with an existing email or phone
                        // shows a toast and leaves the dialog open so the text can be edited. A
                        // match with the user's own email or phone closes the dialog and shows a
                        // rule dialog. A request is sent only if neither check matches.
                        boolean bIsHave = false;
                        String text = inputDialog.getInputText();
                        int type = inputDialog.getInputType();
                        if (sharedUsers.size() > 0) {
                            for (UserDto user : sharedUsers) {
                                if(user.getEmail().equals(text)||user.getPhone().equals(text)){
                                    ProtocolMessages.showToast(DeviceShareActivity.this, getString(R.string.share_has_been_exist));
                                    bIsHave = true;
                                    break;
                                }
                            }
                        }
                        /**
                         * 不能共享给自己
                         */
                        if (text.equals(AppUtils.userEmail) || text.equals(AppUtils.userPhone)) {
                            final AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
                            alertDialogHelper.showSingleButtonDialog(DeviceShareActivity.this,getString(R.string.dialog_hint),getString(R.string.host_setting_sharing_rule_owner),getString(R.string.recode_setting_off),new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialogHelper.dismiss();
                                }
                            });
                            inputDialog.dismiss();
                            bIsHave = true;
                        }

                        if(!bIsHave){
                            Map<String, String> params = new HashMap<>();
                            params.put("token", AppUtils.getStringPref(DeviceShareActivity.this, "token"));
                            params.put("did", did);
                            // The password sent comes from the host record that HostFragment finds
                            // for did, not from the "dev_pwd" extra.
                            params.put("pwd", HostFragment.findHost(DeviceShareActivity.this,did).pw);
                            params.put("toAccount", text);
                            params.put("deviceId", deviceId);
                            // The input type chosen in the dialog is sent as the new share's
                            // access level.
                            params.put("access", String.valueOf(type));
                            Map<String, String> appUrl = new HashMap<>();
                            appUrl.put("url", "https://api.service.example/deviceShare/v2/share.html");
                            Log.i("aaaa", "mapParams:" + params.toString());
                            // The tag 0 here matches the share case in uiHandler. The dialog is
                            // closed only after the request is started.
                            new HttpTask(uiHandler, 0).execute(appUrl, params);
                            inputDialog.dismiss();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The limit is checked before the view id, so once 15 or more users are listed the share
        // dialog never opens; with 14 listed it still opens.
        if(sharedUsers.size()>=15){
            final AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
            alertDialogHelper.showSingleButtonDialog(DeviceShareActivity.this,getText(R.string.dialog_hint).toString(),getString(R.string.the_token_share_limited),getString(R.string.recode_setting_off),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialogHelper.dismiss();
                }
            });
            return;
        }
        switch (v.getId()) {
            case R.id.btn_account_share:
                showShareDialog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        // The screen stays on for as long as this activity's window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // All four values come from the launching Intent's extras and are not saved across
        // recreation beyond what the Intent itself keeps.
        this.did = getIntent().getStringExtra("_did");
        this.hostName = getIntent().getStringExtra("hostName");
        this.deviceId = getIntent().getStringExtra("devId");
        this.devPassword = getIntent().getStringExtra("dev_pwd");
        initToolbar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched on every resume, not in onCreate, so it is refreshed whenever the
        // user returns to this screen.
        loadSharedUsers();
    }
}
