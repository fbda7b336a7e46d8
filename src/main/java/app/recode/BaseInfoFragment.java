/*
 * Shows the signed-in user's profile (nickname, phone, email), opens an edit screen for each item,
 * and reads the answers back in onActivityResult by request code, copying changed values into
 * AppUtils static fields and preferences. Logout and account deletion clear local session state;
 * deletion and old-style push unbinding go through HttpTask, whose replies come back on the
 * fragment's handler with what 17 or 16. A worker thread checks for app updates by scraping a
 * store page, compares version numbers and posts its dialogs back through the same handler.
 * loadingDialog is shared: a click creates it and whichever path finishes dismisses it and sets it
 * to null. The avatar flow depends on order: preparePhotoFile must set photoFile before takePhoto,
 * pickPhoto or cropPhoto read it.
 */
package app.recode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltazo.acebell.LanguageSettingActivity;
import com.raltazo.acebell.LoginActivity;
import com.raltazo.acebell.NickNameChangeActivity;
import com.raltazo.acebell.PersonSettingActivity;
import com.raltazo.acebell.PhoneNumberChangeActivity;
import com.raltazo.acebell.PwdChangeActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.SplashScreenActivity;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.codec.AppUtils;
import app.db.ConfigStore;
import app.net.HttpTask;
import app.net.HttpUtil;
import app.sync.MappingSync;
import app.ui.CountdownProgressDialog;
import app.ui.AlertDialogHelper;
import app.ui.ListDialog;
import app.ui.MessageDialog;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

/**
 * The constructor that takes a Context is why the ValidFragment lint check is suppressed. The
 * class also receives the ListDialog callbacks used for choosing a language.
 */
@SuppressLint("ValidFragment")
public class BaseInfoFragment extends Fragment implements View.OnClickListener, ListDialog.ListDialogListener {
    /**
     * Set only by the one-argument constructor. initViews reads resources and preferences through
     * it, so instances need to come from newInstance or that constructor, not the empty one.
     */
    private Context context;
    private RelativeLayout baseInfoLayout;
    /**
     * Assigned only in preparePhotoFile. takePhoto and pickPhoto pass it as the output target,
     * cropPhoto writes over it, and result code 10 builds its Uri from it.
     */
    private File photoFile;
    private LinearLayout maskLayout;
    private RelativeLayout nickNameLayout, phoneLayout, emailLayout, languageLayout, pwdLayout, addressLayout;
    private RelativeLayout appUpdateLayout;// 应用版本更新
    private Button logoutButton, deleteButton;
    /**
     * Created by the update and delete clicks. It is dismissed and set to null by checkAppUpdate
     * or by the handler, whichever reports the outcome.
     */
    private CountdownProgressDialog loadingDialog;

    private TextView nickNameText, phoneText, emailText, languageText;
    private ListDialog languageAdapter = new ListDialog();
    /**
     * Each item map carries an "isChecked" entry of "1" or "0"; onItemClick rewrites them all so
     * that only one item reads "1".
     */
    private List<Map<String, String>> languageData = new ArrayList<>();
    private TextView tv_title;
    /**
     * An empty photoPath means the avatar file has not been prepared yet; preparePhotoFile fills
     * it in only once.
     */
    private String photoPath = "", oldPassword; // 保存照片路径,旧密码
    private String nickName; // 昵称
    private PopupWindow popupWindow;  // 选择方式弹出框
    private RelativeLayout settingLayout;
    private Uri imageUri = null; // 照片保存路径

    /**
     * Chosen in onItemClick and written to the "app_lang" preference only when onRightClick
     * confirms a changed choice.
     */
    private String languageCode = Locale.CHINESE.getLanguage();
    /**
     * language_index is the applied choice and befor_check_index the last one tapped; onRightClick
     * acts only when the two differ.
     */
    private int language_index = 0, befor_check_index = 0;// 语言中英标致,选择语言之前的

    private SwitchButton st_google;
    private RelativeLayout rl_google;

    private Toolbar toolbar;
    /**
     * Width and height in pixels of the cropped avatar, so the crop produces a 230 by 230 image.
     */
    private int ICON_SIZE = 230;

    private View view_need_offset;

    private TextView appUpdateLine ;

    public BaseInfoFragment() {
    }

    /**
     * Attaches an empty argument Bundle. Nothing is stored in it; the context travels through the
     * constructor instead.
     */
    public static BaseInfoFragment newInstance(Context context) {
        BaseInfoFragment baseInfoFragment = new BaseInfoFragment(context);
        Bundle args = new Bundle();
        baseInfoFragment.setArguments(args);
        return baseInfoFragment;
    }

    @SuppressLint("ValidFragment")
    public BaseInfoFragment(Context context) {
        this.context = context;
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // 获取偏移视图，增加顶部高度
       View view = inflater.inflate(R.layout.layout_base_info, container, false);
       view_need_offset = view.findViewById(R.id.view_need_offset);
       // StatusBarUtil makes the status bar translucent with alpha 0 and uses view_need_offset as
       // the view that takes up the status bar's height.
       StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 0, view_need_offset);

        initViews(view);
        return view;
    }

    /**
     * Binds every row, fills the profile values and attaches listeners. The cast below requires
     * the host activity to be an AppCompatActivity, or it throws ClassCastException.
     */
    private void initViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(R.string.base_info);
        baseInfoLayout = view.findViewById(R.id.ll_base_info);
        maskLayout =  view.findViewById(R.id.ll_mask);
        // 昵称
        nickNameLayout =  view.findViewById(R.id.rl_nike_name);
        nickNameText =  view.findViewById(R.id.tv_nick_name);
        // 手机号
        phoneLayout =  view.findViewById(R.id.rl_phone_number);
        phoneText =  view.findViewById(R.id.tv_phone_number);
        // 电子邮件
        emailLayout =  view.findViewById(R.id.rl_email);
        emailText =  view.findViewById(R.id.tv_email);
        // 语言设置
        languageLayout =  view.findViewById(R.id.rl_language_settings);
        languageText =  view.findViewById(R.id.tv_language);
        // A stored "Auto" or the follow-system label is shown as the first entry of
        // R.array.language; any other stored label is shown as it is.
        String language = AppUtils.getStringPref(context,"language");
        String [] languages = context.getResources().getStringArray(R.array.language);
        if(!(language==null||TextUtils.isEmpty(language))){
            if ("Auto".equals(language) || "跟随系统".equals(language)) {
                languageText.setText(languages[0]);//跟随系统
            } else {
                languageText.setText(language);
            }
        }else {
            // 给个默认值
            languageText.setText(languages[0]);
            // Writes the default back, so later reads of "language" find the same label the screen
            // shows.
            AppUtils.setStringPref(context, "language", languageText.getText().toString().trim());
        }

        // 修改密码
        pwdLayout =  view.findViewById(R.id.rl_pwd);
        // 收货地址
        addressLayout =  view.findViewById(R.id.rl_shouhuo_address);
        // 登出
        logoutButton =  view.findViewById(R.id.btn_logout);
        deleteButton =  view.findViewById(R.id.btn_delete);
        // 应用版本
        appUpdateLayout =  view.findViewById(R.id.rl_app_update);
        appUpdateLine =  view.findViewById(R.id.tv_appupdate_line);
        appUpdateLayout.setOnClickListener(this);
        // The "os" preference defaults to an empty string, so the update row stays visible only
        // when "1" was stored.
        String os = PrefsUtil.getString(getContext(),"os","");
        if (!os.equals("1")) { // os 不为 1 时隐藏版本更新功能
            appUpdateLayout.setVisibility(View.GONE);
            appUpdateLine.setVisibility(View.GONE);
        }


        // 设置监听
        logoutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);

        rl_google = view.findViewById(R.id.rl_google);
        st_google = view.findViewById(R.id.st_google);
        // The stored value is three-way: 0 hides the row, 1 means off and 2 means on. The listener
        // writes back only 1 or 2.
        int enable_google = PrefsUtil.getInt(getContext(), "enable_google");
        if (enable_google==0) {
            rl_google.setVisibility(View.GONE);
        } else {
            boolean isChecked = false;
            if (enable_google == 2) {
                isChecked = true;
            }
            Log.i("aaaa", "enable_google:" + enable_google + "--setChecked:" + isChecked);
            st_google.setChecked(isChecked);
            // Each toggle saves the new value right away and then shows a single-button notice;
            // dismissing it does not undo the change.
            st_google.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int value = 1;//未打开false
                    if (isChecked) {
                        value = 2;//打开true
                    }
                    PrefsUtil.putInt(getContext(), "enable_google", value);
                    AlertDialogHelper helper = new AlertDialogHelper();
                    helper.showSingleButtonDialog(getContext(), getText(R.string.dialog_hint).toString(), getString(R.string.user_google_notifiy_tip), getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helper.dismiss();
                        }
                    });
                }
            });
        }

        // The screen width scaled from a 1080-pixel base; a 1440-pixel-wide screen gives
        // 1440*180/1080 = 240.
        int width = (getResources().getDisplayMetrics().widthPixels*180/1080);

        settingLayout = view.findViewById(R.id.rl_setting);
        settingLayout.setOnClickListener(this);

        // Values copied from AppUtils at view creation; the password is later passed to the
        // password screen, and the nickname names the avatar file.
        oldPassword = AppUtils.userPwd;
        nickName = AppUtils.nickname;
        nickNameText.setText(nickName);


        // Fallback order: AppUtils.userPhone, then the "user_phone" preference, then the unbound
        // label. With an empty static field and a stored "123", the row shows "123".
        if (TextUtils.isEmpty(AppUtils.userPhone)) {
            if (TextUtils.isEmpty(PrefsUtil.getString(getContext(), "user_phone", ""))) {
                phoneText.setText(R.string.unbind);
            } else {
                phoneText.setText(PrefsUtil.getString(getContext(),"user_phone",""));
            }
        } else {
            phoneText.setText(AppUtils.userPhone);
        }

        // Same fallback order as the phone row, using AppUtils.userEmail and the "user_email"
        // preference.
        if (TextUtils.isEmpty(AppUtils.userEmail)) {
            if (TextUtils.isEmpty(PrefsUtil.getString(getContext(), "user_email", ""))) {
                emailText.setText(R.string.unbind);
            } else {
                emailText.setText(PrefsUtil.getString(getContext(),"user_email",""));
            }
        } else {
            emailText.setText(AppUtils.userEmail);
        }
        // Both rows are hidden after setup regardless of the values read above, so their listeners
        // stay attached but the rows cannot be tapped.
        rl_google.setVisibility(View.GONE);//Google推送，开关去掉
        languageLayout.setVisibility(View.GONE); // 去掉语言选择的功能
    }

    @Override
    public void onLeftClick() {
    }

    @Override
    public void onRightClick() {
        // Applies the choice only if the tapped index differs from the applied one, then restarts
        // at the splash screen so the new language takes effect.
        if (language_index != befor_check_index) {

            language_index = befor_check_index;

            AppUtils.setStringPref(getActivity(),"app_lang",languageCode);
            EventBus.getDefault().post("EVENT_REFRESH_LANGUAGE"); // 刷新语言
            Intent intent = new Intent(getContext(),SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);

        }
    }

    /**
     * Position 0 selects Chinese and any other position selects English. For position 1 of two
     * items, item 0 gets "0", item 1 gets "1" and languageCode becomes "en".
     */
    @Override
    public void onItemClick(int position) {
        for (int i = 0; i < languageData.size(); i++) {
            if (i == position) {
                if (position == 0) {
                    // 中文简体
                    languageCode = Locale.CHINESE.getLanguage();
                }else {
                    // 英文
                    languageCode = Locale.ENGLISH.getLanguage();

                }
                languageData.get(i).put("isChecked", "1");
            } else {
                languageData.get(i).put("isChecked", "0");
            }
        }
        // 赋值选择过的位置
        befor_check_index = position;
        languageAdapter.updateItems(languageData);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 or a cancelled result returns before any handling, so
        // super.onActivityResult is skipped for it as well.
        if (resultCode == 1 || resultCode == Activity.RESULT_CANCELED) return;
        // Request codes: 10 camera, 11 gallery, 12 crop, 13 nickname, 14 phone or email, 15
        // personal settings, 17 language.
        switch (requestCode) {
            case 10:
            case 11:
                // The camera writes straight into photoFile, so its Uri is rebuilt from the file.
                // The gallery returns its Uri in data, and a missing Uri skips cropping.
                if (requestCode == 10) {
                    imageUri = Uri.fromFile(photoFile);
                    cropPhoto(imageUri);
                } else {
                    if (data != null  && data.getData() != null) {
                        imageUri = data.getData();
                        cropPhoto(imageUri);
                    }
                }
                break;
            // The crop has already written over photoFile; this result only closes the popup.
            case 12:
                popupWindow.dismiss();
                break;
            // The new nickname goes to the field, to AppUtils and to the row, so the next avatar
            // file name and other screens use it.
            case 13:
                if (data != null) {
                    nickName = data.getStringExtra("nick_name");
                    AppUtils.nickname = nickName;
                    nickNameText.setText(nickName);
                }
                break;
            // Phone and email share request code 14. A "mode" of "phone" updates the phone row,
            // and any other mode is treated as email. Each value is kept in AppUtils and in
            // preferences, where initViews will find it next time.
            case 14:
                if (data != null) {
                    String mode = data.getStringExtra("mode");
                    String message = data.getStringExtra("phone_emali");
                    if ("phone".equals(mode)) {
                        phoneText.setText(message);
                        AppUtils.userPhone = message;
                        PrefsUtil.putString(getContext(), "user_phone", message);
                    } else {
                        emailText.setText(message);
                        AppUtils.userEmail = message;
                        PrefsUtil.putString(getContext(), "user_email", message);
                    }
                }
                break;
            // Only a "logout" extra equal to "yes" goes to the login screen and finishes the host
            // activity; other values do nothing.
            case 15:
                if (data != null) {
                    String isLogout = data.getStringExtra("logout");
                    if (!TextUtils.isEmpty(isLogout)) {
                        if ("yes".equals(isLogout)) { // 退出
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            getActivity().finish();
                        }
                    }
                }
                break;
            // Maps the chosen label to the SP_LANGUAGE and SP_COUNTRY preferences. A label outside
            // the three cases leaves them as they were but is still saved below. An empty label
            // returns before super is called.
            case 17: // 语言选择返回
                if (data != null) {
                    String language = data.getStringExtra("language");
                    if (language == null || TextUtils.isEmpty(language)) return;
                    // 分类操作
                    switch (language) {
                        case "Auto":
                        case "跟随系统":// 跟随系统语言
                            AppUtils.setStringPref(context,"SP_LANGUAGE","");
                            AppUtils.setStringPref(context,"SP_COUNTRY","");
                            break;
                        case "中文":// 中文
                            AppUtils.setStringPref(context,"SP_LANGUAGE","zh");
                            AppUtils.setStringPref(context,"SP_COUNTRY","CN");
                            break;
                        case "English":
                            AppUtils.setStringPref(context,"SP_LANGUAGE","en");
                            AppUtils.setStringPref(context,"SP_COUNTRY","US");
                            break;
                    }
                    // Saves the label for initViews, marks that the language changed, and restarts
                    // at the splash screen in a cleared task so every screen is rebuilt.
                    AppUtils.setStringPref(context,"language",language);
                    // 记录是否跟随了系统语言变化
                    AppUtils.setStringPref(context,"LANGUAGE_CHANGE","yes");
                    EventBus.getDefault().post("EVENT_REFRESH_LANGUAGE");
                    Intent intent = new Intent(context, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 修改头像
     */
    public void cropPhoto(Uri uri) {

        // Asks the system crop activity for a square 1:1 crop of ICON_SIZE pixels, written over
        // photoFile; the result comes back under request code 12.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("output", Uri.fromFile(photoFile));
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ICON_SIZE);
        intent.putExtra("outputY", ICON_SIZE);
        startActivityForResult(intent, 12);
    }

    /**
     * Only the first call builds the path. With a card available and the nickname "Tom", it is the
     * ICare folder in external storage plus "Tom_user_head_photo.jpg". Without a card, savePath
     * stays empty and the file name is relative. Later calls keep the existing photoFile and only
     * show the toast.
     */
    public void preparePhotoFile() {
        if (photoPath.equals("")) {
            String savePath = "";
            if (PrefsUtil.isSdCardAvailable()) {
                savePath = Environment.getExternalStorageDirectory() + File.separator + "ICare" + File.separator;

                File savedir = new File(savePath);

                if (!savedir.exists()) {
                    // mkdir creates only the last directory level, so the external storage root
                    // must already exist.
                    savedir.mkdir();
                }
            }

            //保存路径用 外部存储目录
            photoPath = savePath + nickName + "_user_head_photo.jpg";
            photoFile = new File(photoPath);

        } else {
            ProtocolMessages.showToast(getActivity(), context.getString(R.string.insert_sdcare));
        }
    }

    public void takePhoto() {
        // The camera app saves the full-size picture into photoFile; the result comes back under
        // request code 10.
        Intent takeintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(takeintent, 10);
    }

    public void pickPhoto() {
        // The picked image's Uri comes back in the result data under request code 11; the output
        // extra here points at photoFile.
        Intent pickintent = new Intent(Intent.ACTION_PICK);
        pickintent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pickintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(pickintent, 11);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Intent intent;
        // Dispatches every click by view id. Rows that return data use startActivityForResult with
        // the codes handled in onActivityResult.
        switch (v.getId()) {
            case R.id.tv_photo_by_cam: // 拍照选择头像
                preparePhotoFile();
                takePhoto();
                break;
            case R.id.tv_photo_by_xiangce: // 相册选择头像
                preparePhotoFile();
                pickPhoto();
                break;
            // Closes the avatar chooser if it is open and restores full window opacity.
            case R.id.tv_cancle: // 选择方式弹出框
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                setWindowAlpha((float) 1.0);
                break;
            case R.id.rl_nike_name: // 昵称修改
                intent = new Intent(getActivity(), NickNameChangeActivity.class);
                intent.putExtra("nick_name", nickNameText.getText().toString());
                startActivityForResult(intent, 13);
                break;
            // The phone and email rows open the same screen and differ only by "mode"; the reply
            // comes back under code 14 carrying that mode.
            case R.id.rl_phone_number: // 手机号修改
                intent = new Intent(getActivity(), PhoneNumberChangeActivity.class);
                intent.putExtra("mode", "phone");
                intent.putExtra("msg", phoneText.getText());
                startActivityForResult(intent, 14);
                break;
            case R.id.rl_email: // 电子邮箱
                intent = new Intent(getActivity(), PhoneNumberChangeActivity.class);
                intent.putExtra("mode", "email");
                intent.putExtra("msg", emailText.getText());
                startActivityForResult(intent, 14);
                break;
            case R.id.rl_pwd: // 密码修改
                // Started without a result code, so this screen does not refresh anything after a
                // password change.
                intent = new Intent(getActivity(), PwdChangeActivity.class);
                // Passes the password captured in initViews from AppUtils.userPwd.
                intent.putExtra("old_pwd", oldPassword);
                intent.putExtra("email", emailText.getText().toString());
                intent.putExtra("phone", phoneText.getText().toString());
                startActivity(intent);
                break;
            case R.id.rl_language_settings: // 语言设置
                intent = new Intent(getActivity(), LanguageSettingActivity.class);
                intent.putExtra("mode", "language");
                intent.putExtra("msg", languageText.getText());
                startActivityForResult(intent, 17);
                break;
            case R.id.btn_logout: // 退出登录

                // Logout runs only after the confirm button; the cancel button just closes the
                // dialog.
                MessageDialog messageDialog=new MessageDialog();
                messageDialog.showConfirmDialog(getActivity(),getText(R.string.dialog_hint).toString(),
                        getText(R.string.message).toString(), getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                messageDialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View pview) {
                                messageDialog.dismiss();
                                logout();
                            }
                        });
                break;
            case R.id.rl_setting: // 个人设置
                intent = new Intent(getActivity(),PersonSettingActivity.class);
                startActivityForResult(intent, 15);
                break;
            case R.id.rl_app_update:

                // The loading dialog is shown before the thread starts; checkAppUpdate dismisses
                // it on every outcome.
                loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.dialog_loading), true);
                loadingDialog.show();
                new Thread(() -> checkAppUpdate()).start();
                break;
            case R.id.btn_delete:
                // Deletion is confirmed first. Then the stored token is posted to the unregister
                // endpoint, and the reply is handled by the handler under what 17, which calls
                // logout on success.
                MessageDialog messageDialog1=new MessageDialog();
                messageDialog1.showConfirmDialog(getActivity(),getText(R.string.dialog_hint).toString(),
                        getText(R.string.del_message).toString(), getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                messageDialog1.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View pview) {
                                messageDialog1.dismiss();
                                loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.dialog_loading), false);
                                loadingDialog.show();

                                String token = AppUtils.getStringPref(getContext(), "token");
                                Map playLoad = new HashMap();
                                playLoad.put("token", token);
                                Map<String, String> get_urls = new HashMap<>();
                                get_urls.put("url", "https://inside.vendor-api.example/user/unregister.html");
                                new HttpTask(handler, 17).execute(get_urls, playLoad);
                            }
                        });
                break;
        }
    }
    /**
     * Clears the token and the stored phone and email, resets the P2P state and the mapping sync
     * state, and unregisters push for each device before the device list is emptied. Both
     * unbindPushMappings and the loop below iterate hostDevices, so they must run before
     * hostDevices.clear(). Last, it opens a new login task and finishes the host activity.
     */
    private void logout() {
        AppUtils.setStringPref(getActivity(), "token", "");
        PrefsUtil.putString(getActivity(), "user_phone", "");
        PrefsUtil.putString(getActivity(), "user_email", "");

        HostFragment.resetP2P();
        MappingSync.syncState = 0;

        unbindPushMappings();
        for (HostDevBean dev : HostFragment.hostDevices) {
            // A device uses the new push scheme when its "_isnewpush" preference holds its own did
            // followed by "_isnewpush"; only those devices whose switch is 1 are unsubscribed
            // here.
            String isnewpush = AppUtils.getStringPref(getContext(), dev.did + "_isnewpush");
            if (isnewpush.equals(dev.did + "_isnewpush")) {//新的推送

                if (PrefsUtil.getInt(getActivity(), dev.did + "_switch") == 1) {//如果打开了，则关闭掉
                    Log.i("aaaa", "账号注销，反注册推送:" + dev.did);
                    AppUtils.unsubscribeDevice(getActivity(), dev.did);//反注册
                }
            }
        }
        // The config store and the device list are cleared only when devices were loaded.
        if (HostFragment.hostDevices.size() > 0) {
            ConfigStore.getInstance(getActivity()).clear();
            HostFragment.hostDevices.clear();
        }
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }
    // Unbind the old push mapping ids.
    private boolean unbindPushMappings() {
        // Gathers the stored mapping id of each old-scheme device into a comma-separated list. Ids
        // "a" and "b" build "a,b," and the trailing comma is cut to "a,b". Returns true only when
        // a request was sent; its reply arrives on the handler as what 16.
        if (HostFragment.hostDevices != null && HostFragment.hostDevices.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for (HostDevBean dev : HostFragment.hostDevices) {
                String isnewpush = AppUtils.getStringPref(getContext(), dev.did + "_isnewpush");
                if (!isnewpush.equals(dev.did + "_isnewpush")) {//老的推送
                    String mid = PrefsUtil.getString(getActivity(), dev.did + "_m", "");
                    if (mid != null && !"".equals(mid)) {//存在
                        buffer.append(mid);
                        buffer.append(",");
                    }
                }

            }
            if (buffer.length() > 0) {
                String midRes = buffer.substring(0, buffer.length() - 1);
                Map playLoad = new HashMap();
                playLoad.put("mids", midRes);
                Log.i("aaaa", "老推送反注册mappingids:" + buffer);
                Map<String, String> get_urls = new HashMap<>();
                get_urls.put("url", "http://push.vendor-push.example/icp/delmappings.html");
                new HttpTask(handler, 16).execute(get_urls, playLoad);
                return true;
            }
        }
        return false;
    }
    /**
     * Runs on the worker thread started from the update click, so the network fetch stays off the
     * main thread. Every dialog and message is posted back through the fragment's handler and
     * shown only while the fragment is still added (the user may have left meanwhile).
     */
    private void checkAppUpdate() {
        /**验证应用是否更新的值**/
        String mLatestVersionName = null;


        // Fetches the store page through HttpUtil.serverUrl with a 7-second timeout and a desktop
        // browser user agent; network failures fall through to the IOException catch.
        try {
            Element doc = Jsoup.connect(HttpUtil.serverUrl("https://play.google.com/store/apps/details?id=com.raltazo.acebell"))
                    .timeout(7000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com").get();
            if (doc != null) {
                // For each element whose own text contains "Current Version", every sibling's text
                // is assigned in turn, so the last sibling of the last match wins.
                for (Element el : doc.getElementsContainingOwnText("Current Version")) {
                    if (el.siblingElements() != null) {
                        for (Element e : el.siblingElements()) {
                            mLatestVersionName = e.text();
                        }
                    }
                }
            }
            // The dialog is dismissed before the outcome is reported, and set to null so the
            // handler does not dismiss it a second time.
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }

            Log.i("aaaa", "check mLatestVersionName:" + mLatestVersionName);
            if (mLatestVersionName != null && mLatestVersionName.length() > 0) {
                String currentAppVersion = "1.8.6.28";

                String[] previousStr = currentAppVersion.split("\\.");
                int currentVersion = 100 * Integer.parseInt(previousStr[0]) + 10 * Integer.parseInt(previousStr[1]) + Integer.parseInt(previousStr[2]);
                final int currentAppversion = currentVersion;

                String[] currentStr = mLatestVersionName.split("\\.");
                // The fetched name is reduced the same way, so both sides compare as plain
                // integers. It needs at least three numeric parts; otherwise the handler below
                // takes it as a failed fetch.
                int newestVersion = 100 * Integer.parseInt(currentStr[0]) + 10 * Integer.parseInt(currentStr[1]) + Integer.parseInt(currentStr[2]);
                final int latestAppversion = newestVersion;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        // Only a strictly greater value shows the update dialog. "1.8.7" gives 187
                        // > 186 and asks the user; an equal or lower value shows the up-to-date
                        // toast.
                        if (latestAppversion > currentAppversion) {

                            MessageDialog messageDialog=new MessageDialog();
                            messageDialog.showConfirmDialog(getContext(),getText(R.string.dialog_hint).toString(),
                                    getString(R.string.check_new_app_update), getText(R.string.cancel).toString(),
                                    getText(R.string.ok).toString(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            messageDialog.dismiss();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View pview) {
                                            messageDialog.dismiss();
                                            //跳转至Google Play
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Restricts the view intent to the store app's package
                                            // so that resolveActivity checks whether that app is
                                            // installed.
                                            intent.setPackage("com.android.vending");
                                            String osString = PrefsUtil.getString(getContext(),"os","");
                                            // The store app is used only when it resolves and the
                                            // "os" preference is "1". Otherwise the intent is
                                            // redirected to the browser package, and a failure to
                                            // start it falls back to the up-to-date toast.
                                            if (intent.resolveActivity(getActivity().getPackageManager()) != null && osString.equals("1")) { // 存在，尝试安卓平台应用市场
                                                //网页跳转
                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.raltazo.acebell"));
                                                startActivity(intent);
                                            } else { // android 尝试打开浏览器
                                                intent.setPackage("com.android.browser");
                                                try {
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.raltazo.acebell"));
                                                    startActivity(intent);
                                                } catch (Exception ex) {
                                                    ProtocolMessages.showToast(getActivity(), getString(R.string.sys_info_new));
                                                }
                                            }
                                        }
                                    });
                        } else {
                            ProtocolMessages.showToast(getActivity(), getString(R.string.sys_info_new));
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        ProtocolMessages.showToast(getActivity(), getString(R.string.sys_info_new));
                    }
                });
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {

            // A failed fetch closes the loading dialog; it, or a version name that is not three
            // numbers, shows the same message as "already up to date".
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    ProtocolMessages.showToast(getActivity(), getString(R.string.sys_info_new));
                }
            });
            Log.i("aaaa", "check error:" + e.toString());
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // The reply is parsed as a GsonResultBean; a status of "0" needs no further
                // action, and other statuses are not acted on either.
                case 16: {//unbindpushmapping
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        TypeToken<GsonResultBean<String>> typeReference = new TypeToken<GsonResultBean<String>>() {
                        };
                        GsonResultBean<String> status = gson.fromJson(msg.obj.toString(), typeReference.getType());
                        if (status != null) {
                            String statusStr = status.getStatus();
                            if ("0".equals(statusStr)) {
                                // 成功时无需处理
                            }
                        }
                    }

                    break;
                }
                // Status "0" confirms deletion and logs out. Status "-3" means the token expired:
                // a dialog is shown and logout runs when it is closed. Any other status shows a
                // failure toast. A reply without a "status" key, or one that does not parse, is
                // only logged.
                case 17:

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        Log.i("aaaa", "unregobj:" + msg.obj.toString());

                        JSONObject object = null;
                        try {
                            object = new JSONObject(msg.obj.toString());
                            if (object.has("status")) {
                                String status = object.getString("status");

                                if (status != null) {
                                    // 注销账户成功
                                    if ("0".equals(status)) {
                                        ProtocolMessages.showToast(getContext(), getString(R.string.host_delete_success));
                                        logout();
                                    } else {
                                        // Token过期检测
                                        if ("-3".equals(status)) {
                                            AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
                                            alertDialogHelper.showSingleButtonDialog(getContext(), getText(R.string.dialog_hint).toString(), getText(R.string.the_token_overdue_invalid).toString(),
                                                    getText(R.string.ok).toString(), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            alertDialogHelper.dismiss();
                                                            logout();
                                                        }

                                                    });
                                        } else {
                                            ProtocolMessages.showToast(getContext(), getString(R.string.delete_account_failed));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("aaaa", "object:" + e);


                            e.printStackTrace();
                        }


                    } else {
                        // A null reply object means the request produced no body, so a generic
                        // system error toast is shown.
                        ProtocolMessages.showToast(getActivity(), getString(R.string.sys_err));
                    }

                    break;
            }
        }
    };

    /**
     * 设置添加屏幕的背景透明度
     */
    public void setWindowAlpha(float bgAlpha) {
        // Sets the alpha on the host activity's window; the cancel click passes 1.0 to return to
        // full opacity.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
    }


}
