/*
 * Drives the live-stream playback screen. Its buttons and text views share one click handler,
 * which switches between a portrait layout with chat and a bottom menu and a full-screen landscape
 * layout, and lets the user follow, like once, attach a gallery photo or open a settings panel.
 * onCreate inflates the layout, binds the views and fetches the input method manager that onClick
 * needs for the comment box. Several ImageButtons keep a 0/1 toggle in their view tag: onClick
 * flips it, and onConfigurationChanged resets the back and rotate tags to match the new
 * orientation. Tapping the video area, sending a comment or returning from the gallery restores
 * the normal bar after a 100 ms delay.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

/***
 * 直播播放Activity
 */
public class ZhiboPlayActivity extends BaseShareActivity implements View.OnClickListener {

    private ImageButton leftButton;//返回键

    private LinearLayout menuLayout;//横屏菜单
    private LinearLayout commentLayout;//评论输入框布局
    private LinearLayout liveCommunicationLayout;//直播聊天布局
    private ScrollView scrollPanel;//设置菜单panel
    private LinearLayout bottomMenuLayout;//底部菜单布局

    /**
     * Last orientation reported to onConfigurationChanged. It starts as landscape, so onKeyDown
     * treats the screen as landscape until the first change arrives.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    private ListView communicationList;//聊天框

    /***
     * 视频画面区域
     */
    private SurfaceView surfaceView;
    private RelativeLayout surfaceContainer;

    /**
     * Used only to post delayed UI runnables; its handleMessage adds nothing to the default.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /***
     * 横屏时显示的按钮
     */
    private ImageButton shareButton;//分享
    private ImageButton followButton;//关注
    private ImageButton settingButton;//设置

    private ImageButton rightButton;//竖屏、横屏
    private ImageButton lockScreenButton;//锁屏

    private TextView communicationText;//直播聊天
    private TextView sendGiftText;//打赏
    private TextView zhuboText;//主播
    private TextView guanzhuText;//关注
    private TextView zanNumberText;//点赞数目
    private TextView seePeopleText;//观看人数
    private TextView msgText;//聊天消息
    private ImageButton addPhotoButton;//添加照片
    private TextView takePhotoText;//快照
    private TextView shareText;//分享
    private TextView recordText;//录像
    private TextView sendCommentText;//发表

    /**
     * Follow state toggled by either follow control; both the portrait text and the landscape
     * button are restyled from it.
     */
    private boolean followed = false;
    /**
     * Set once the like count has been raised and never cleared here, so each instance of this
     * screen allows one like.
     */
    private boolean liked = false;

    /**
     * Sets or clears FLAG_FULLSCREEN on the window attributes, and adds or clears
     * FLAG_LAYOUT_NO_LIMITS, so that in landscape the content can extend under the system bars.
     */
    private void setFullscreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Binds views from activity_zhibo_play and registers this activity as their click listener, so
     * it must run after setContentView. The back, rotate and lock buttons start with tag 0, the
     * state onClick reads to choose their action.
     */
    private void initViews() {
        leftButton = (ImageButton) findViewById(R.id.ibtn_left);
        leftButton.setTag(0);
        leftButton.setOnClickListener(this);
        shareButton = (ImageButton) findViewById(R.id.ibtn_lan_share);
        followButton = (ImageButton) findViewById(R.id.ibtn_lan_guanzhu);
        settingButton = (ImageButton) findViewById(R.id.ibtn_lan_setting);
        rightButton = (ImageButton) findViewById(R.id.ibtn_right);
        lockScreenButton = (ImageButton) findViewById(R.id.ibtn_lan_lock_screen);
        addPhotoButton = (ImageButton) findViewById(R.id.ibtn_add_photo);

        // Tag 0 means portrait for the rotate button and locked to landscape for the lock button;
        // onClick flips each to 1.
        rightButton.setTag(0);
        rightButton.setOnClickListener(this);
        lockScreenButton.setTag(0);
        lockScreenButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        followButton.setOnClickListener(this);

        liveCommunicationLayout = (LinearLayout) findViewById(R.id.ll_live_communication);
        communicationList = (ListView) findViewById(R.id.lv_communication);

        bottomMenuLayout = (LinearLayout) findViewById(R.id.ll_buttom_menu);

        surfaceView = (SurfaceView) findViewById(R.id.sf_surface_view);
        surfaceContainer = (RelativeLayout) findViewById(R.id.rl_sf);
        // Tapping the video area closes the keyboard, the comment box and the settings panel.
        surfaceView.setOnClickListener(this);

        menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
        commentLayout = (LinearLayout) findViewById(R.id.ll_et);
        scrollPanel = (ScrollView) findViewById(R.id.sv);

        communicationText = (TextView) findViewById(R.id.tv_communication);
        sendGiftText = (TextView) findViewById(R.id.tv_send_gift);
        zhuboText = (TextView) findViewById(R.id.tv_zhubo);
        guanzhuText = (TextView) findViewById(R.id.tv_guanzhu);
        zanNumberText = (TextView) findViewById(R.id.tv_zan_number);
        seePeopleText = (TextView) findViewById(R.id.tv_see_people);
        msgText = (TextView) findViewById(R.id.tv_msg);
        takePhotoText = (TextView) findViewById(R.id.tv_take_photo);
        shareText = (TextView) findViewById(R.id.tv_share);
        recordText = (TextView) findViewById(R.id.tv_recode);
        sendCommentText = (TextView) findViewById(R.id.tv_send_comment);

        communicationText.setOnClickListener(this);
        sendGiftText.setOnClickListener(this);
        zhuboText.setOnClickListener(this);
        guanzhuText.setOnClickListener(this);
        zanNumberText.setOnClickListener(this);
        msgText.setOnClickListener(this);
        takePhotoText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        recordText.setOnClickListener(this);
        sendCommentText.setOnClickListener(this);

    }

    /***
     * 隐藏自定义ScrollPanel
     */
    private void hideScrollPanel() {
        // Slides the settings panel out. It is made visible and any running animation is cleared
        // so the new one starts cleanly, and the listener sets it to GONE once the animation ends.
        Animation backAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_hanf_in);
        scrollPanel.setVisibility(View.VISIBLE);
        scrollPanel.clearAnimation();

        backAnimation.reset();
        scrollPanel.startAnimation(backAnimation);
        backAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                scrollPanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Empty until createShareFile has run, and createShareFile builds the path only while it is
     * empty.
     */
    private String sharePath = "";
    private File shareFile;

    /**
     * Builds the share image path once. If PrefsUtil reports external storage, the file goes in a
     * folder under the external storage root, created with mkdir if absent; otherwise the file
     * name has no directory. On every later call the stored path is kept and a toast with
     * R.string.insert_sdcare is shown instead.
     */
    public void createShareFile() {
        if (sharePath.equals("")) {
            String path = "";
            if (PrefsUtil.isSdCardAvailable()) {
                path = Environment.getExternalStorageDirectory() + File.separator + "ICare" + File.separator;

                File file = new File(path);
                if (!file.exists()) {
                    file.mkdir();
                }
            }
            sharePath = path + "_share.jpg";
            shareFile = new File(sharePath);
        } else {
            ProtocolMessages.showToast(this, getString(R.string.insert_sdcare));
        }
    }

    /**
     * Opens the gallery picker for images under request code 11, which onActivityResult matches.
     * shareFile comes from createShareFile, called just before this in the add-photo click, and is
     * passed as EXTRA_OUTPUT.
     */
    public void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(shareFile));
        startActivityForResult(pickIntent, 11);
    }

    /***
     * 显示自定义scrollPanel
     */
    public void showScrollPanel() {
        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_hanf_out);
        Animation backAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_hanf_in);
        inAnimation.reset();

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                scrollPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                scrollPanel.clearAnimation();
            }
        });
        scrollPanel.startAnimation(inAnimation);
    }

    /**
     * Last image URI returned by the gallery picker, kept only in memory.
     */
    private Uri imageUri = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgText.setVisibility(View.VISIBLE);
                    shareText.setVisibility(View.VISIBLE);
                    recordText.setVisibility(View.VISIBLE);
                    takePhotoText.setVisibility(View.VISIBLE);
                    addPhotoButton.setVisibility(View.GONE);
                    commentLayout.setVisibility(View.GONE);
                    sendCommentText.setVisibility(View.GONE);
                }
            }, 100);
            if (data != null) {
                if (data.getData() != null) {
                    imageUri = data.getData();
                    ProtocolMessages.showToast(this, "nadao==" + imageUri.toString());
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                        if (bitmap != null) {
                            ProtocolMessages.showToast(this, "nadao");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every request is passed on to the superclass after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sf_surface_view:
                // The keyboard is hidden first, and the handler restores the layout 100 ms later.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        msgText.setVisibility(View.VISIBLE);
                        shareText.setVisibility(View.VISIBLE);
                        recordText.setVisibility(View.VISIBLE);
                        takePhotoText.setVisibility(View.VISIBLE);
                        addPhotoButton.setVisibility(View.GONE);
                        commentLayout.setVisibility(View.GONE);
                        sendCommentText.setVisibility(View.GONE);
                    }
                }, 100);
                // Only a visible panel is animated out, so tapping the video while the panel is
                // hidden plays no animation.
                if (scrollPanel.getVisibility() == View.VISIBLE) {
                    hideScrollPanel();
                }
                break;
            case R.id.ibtn_add_photo:
                // The share file must be set up before the picker intent is built, since pickImage
                // reads shareFile.
                createShareFile();
                pickImage();
                break;
            case R.id.tv_msg:
                // Switches the bar into comment mode: the action texts hide, the photo button,
                // input box and send text appear, and the soft keyboard is toggled.
                msgText.setVisibility(View.GONE);
                shareText.setVisibility(View.GONE);
                recordText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.GONE);
                addPhotoButton.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.VISIBLE);
                sendCommentText.setVisibility(View.VISIBLE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.tv_send_comment:
                // The same toggle call closes the keyboard opened in comment mode, and the layout
                // switches back after the delay.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        msgText.setVisibility(View.VISIBLE);
                        shareText.setVisibility(View.VISIBLE);
                        recordText.setVisibility(View.VISIBLE);
                        takePhotoText.setVisibility(View.VISIBLE);
                        addPhotoButton.setVisibility(View.GONE);
                        commentLayout.setVisibility(View.GONE);
                        sendCommentText.setVisibility(View.GONE);
                    }
                }, 100);
                break;
            case R.id.tv_take_photo:
                ProtocolMessages.showToast(this, "快照正在开发");
                break;
            case R.id.tv_recode:
                ProtocolMessages.showToast(this, "录像正在开发");
                break;
            case R.id.ibtn_left:
                // Tag 0 (portrait) closes the screen; tag 1, set on entering landscape, requests
                // sensor portrait instead. Example: in landscape the tag is 1, so a tap rotates to
                // portrait, and onConfigurationChanged then resets the tag to 0.
                if ((Integer) v.getTag() == 0) {
                    finish();
                    v.setTag(1);
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                v.setTag(0);
                break;
            case R.id.ibtn_lan_setting:
                showScrollPanel();
                break;
            case R.id.ibtn_right:
                // Tag 0 requests sensor landscape and stores 1; tag 1 returns to sensor portrait
                // and stores 0.
                if ((Integer) v.getTag() == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    v.setTag(1);
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                v.setTag(0);
                break;
            case R.id.ibtn_lan_lock_screen:
                // Tag 0 shows the unlocked icon, allows free sensor rotation and stores 1. Tag 1
                // shows the locked icon, pins orientation to sensor landscape and stores 0.
                // onConfigurationChanged does not reset this tag.
                if ((Integer) v.getTag() == 0) {
                    lockScreenButton.setImageResource(R.mipmap.zhibo_play_no_lock_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    v.setTag(1);
                    return;
                }
                lockScreenButton.setImageResource(R.mipmap.zhibo_play_lock_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                v.setTag(0);
                break;
            case R.id.tv_communication:
                ProtocolMessages.showToast(this, "聊天正在开发");
                break;
            case R.id.tv_send_gift:
                ProtocolMessages.showToast(this, "打赏正在开发");
                break;
            case R.id.tv_zhubo:
                ProtocolMessages.showToast(this, "主播正在开发");
                break;
            // The landscape button and the portrait text share one toggle, so following in one
            // orientation shows as followed in the other.
            case R.id.ibtn_lan_guanzhu:
            case R.id.tv_guanzhu:
                if (!followed) {
                    guanzhuText.setBackgroundColor(getResources().getColor(R.color.white));
                    guanzhuText.setTextColor(getResources().getColor(R.color.color_below_theme_black));
                    followButton.setBackgroundResource(R.mipmap.zhibo_play_lan_guanzhu_select);
                    AppUtils.setLeftDrawable(this, guanzhuText, R.mipmap.zhibo_play_guanzhu_select);
                    ProtocolMessages.showToast(this, "关注成功");
                    followed = true;
                } else {
                    followed = false;
                    guanzhuText.setBackgroundColor(getResources().getColor(R.color.color_red_theme_us));
                    guanzhuText.setTextColor(getResources().getColor(R.color.white));
                    followButton.setBackgroundResource(R.mipmap.zhibo_play_lan_guanzhu_no_select);
                    AppUtils.setLeftDrawable(this, guanzhuText, R.mipmap.zhibo_play_guanzhu_no_select);
                    ProtocolMessages.showToast(this, "取消关注成功");
                }
                break;
            case R.id.tv_zan_number:
                if (!liked) {
                    // The count text must hold a decimal integer, or parseInt throws
                    // NumberFormatException. Example: 41 becomes 42, and liked then blocks a
                    // second increment.
                    int number = Integer.parseInt(zanNumberText.getText().toString()) + 1;
                    zanNumberText.setText(String.valueOf(number));
                    liked = true;
                } else {
                    ProtocolMessages.showToast(this, "已经点赞过了");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            shareButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);

            rightButton.setImageResource(R.drawable.btn_zhibo_no_full_screen);
            lockScreenButton.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);

            // Both tags are set to 1, so the next rotate tap returns to portrait and the back
            // button rotates rather than closes.
            rightButton.setTag(1);
            leftButton.setTag(1);

            liveCommunicationLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            liveCommunicationLayout.setVisibility(View.GONE);

            // In landscape the video container fills its parent.
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            surfaceContainer.setLayoutParams(contentLayoutParams);

            setFullscreen(true);
        } else {
            //竖屏
            scrollPanel.setVisibility(View.GONE);

            shareButton.setVisibility(View.GONE);
            followButton.setVisibility(View.GONE);
            settingButton.setVisibility(View.GONE);

            rightButton.setImageResource(R.drawable.btn_zhibo_play_full_screen);
            lockScreenButton.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);

            // Tags reset to 0, so the rotate button asks for landscape and the back button closes
            // the screen.
            rightButton.setTag(0);
            leftButton.setTag(0);

            liveCommunicationLayout.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.VISIBLE);
            liveCommunicationLayout.setVisibility(View.VISIBLE);

            // In portrait the video area is 200 dp tall, converted to pixels for the layout
            // params.
            int height = LanguageUtil.dpToPx(this, 200.0F);
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            surfaceContainer.setLayoutParams(contentLayoutParams);

            setFullscreen(false);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhibo_play);
        initViews();

        // Fetched after initViews. onClick uses it, and clicks can only arrive after onCreate
        // returns.
        inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }

    private InputMethodManager inputMethodManager;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, back first hands orientation control to the sensor and then still passes
        // the key to the superclass for its default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏时按返回键，方向改由传感器决定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        return super.onKeyDown(keyCode, event);
    }

}
