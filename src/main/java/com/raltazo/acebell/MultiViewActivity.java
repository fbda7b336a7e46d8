/*
 * Shows up to sixteen live camera feeds at once in a landscape grid of 1, 4, 8 or 16 cells.
 * onCreate reads the screen size, fills four parallel 16-entry view lists and a 16-entry device
 * list, and binds each device's camera info to the GL view at the same index, tagging that view
 * with the device id. Switching layouts stops the cameras in cells being hidden and records them
 * in pausedCameras, then replays the recorded ones whose cell comes back. A long press and the
 * picker dialog move devices out of and into the same list. Device callbacks are moved onto the
 * main thread; onPause stops every stream and onResume restarts the online ones that are not
 * paused.
 */
package com.raltazo.acebell;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.raltazo.acebell.bean.HostDevBean;

import app.recode.HostFragment;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.ui.ChooseCameraDialog;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.util.ProtocolMessages;
import app.util.PrefsUtil;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceInfo;
import app.device.DeviceEvent;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多画面监控页面
 */

public class MultiViewActivity extends AppCompatActivity implements View.OnClickListener, DeviceCallback, RealLiveInfoInterface, OpenGLCameraCallback, View.OnLongClickListener {
    /**
     * Shared device client, taken from DeviceClient.getInstance() in onCreate; every start, stop
     * and view attachment goes through it.
     */
    private DeviceClient cameraManager = null;
    private CountdownProgressDialog pending = null;
    /**
     * Number of cells in the current layout. It starts at 16 to match selectedViewButton starting
     * as the sixteen-view button, and onClick reads it before selectViewButton changes it, so it
     * still holds the previous layout at that point.
     */
    private int viewCount = 16;

    /**
     * Receives the messages built in onResponse. The no-argument Handler is tied to the looper of
     * the thread that creates the activity, which is the main thread, so handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            bd.getByteArray("resp");
            // Only the device id is used from the bundle; the response bytes are read and
            // discarded.
            String did = bd.getString("did");
            HostFragment.findHost(MultiViewActivity.this, did);
        }
    };

    private long lastTime = 0L;

    /**
     * These four lists are parallel by cell index 0 to 15: the GL view, its status icon overlay,
     * its container layout and its name label. Every method that takes a slot index uses the same
     * index in all four.
     */
    List<OpenGLCameraView> cameraViews = new ArrayList<>();
    List<ImageView> statusIcons = new ArrayList<>();
    List<RelativeLayout> cellLayouts = new ArrayList<>();
    List<TextView> nameLabels = new ArrayList<>();
    /**
     * Replaced in bindViews by the host device list and padded with nulls to 16 entries, so
     * devices.get(i) is valid for every cell and a null means the cell has no device.
     */
    List<HostDevBean> devices = new ArrayList<>();
    private ImageButton oneViewButton, fourViewButton, eightViewButton, sixteenViewButton, backButton, selectedViewButton;
    private LinearLayout changeViewLayout;
    private ImageButton showChangeViewButton;
    private int screenWidth, screenHeight;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Must run after setContentView. It looks up the sixteen cells in order gl_1..gl_16,
     * iv_1..iv_16, rl_1..rl_16 and tv_1..tv_16, so list index 0 is the cell with suffix 1.
     */
    private void bindViews() {

        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_1));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_2));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_3));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_4));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_5));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_6));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_7));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_8));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_9));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_10));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_11));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_12));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_13));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_14));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_15));
        cameraViews.add((OpenGLCameraView) findViewById(R.id.gl_16));

        statusIcons.add((ImageView) findViewById(R.id.iv_1));
        statusIcons.add((ImageView) findViewById(R.id.iv_2));
        statusIcons.add((ImageView) findViewById(R.id.iv_3));
        statusIcons.add((ImageView) findViewById(R.id.iv_4));
        statusIcons.add((ImageView) findViewById(R.id.iv_5));
        statusIcons.add((ImageView) findViewById(R.id.iv_6));
        statusIcons.add((ImageView) findViewById(R.id.iv_7));
        statusIcons.add((ImageView) findViewById(R.id.iv_8));
        statusIcons.add((ImageView) findViewById(R.id.iv_9));
        statusIcons.add((ImageView) findViewById(R.id.iv_10));
        statusIcons.add((ImageView) findViewById(R.id.iv_11));
        statusIcons.add((ImageView) findViewById(R.id.iv_12));
        statusIcons.add((ImageView) findViewById(R.id.iv_13));
        statusIcons.add((ImageView) findViewById(R.id.iv_14));
        statusIcons.add((ImageView) findViewById(R.id.iv_15));
        statusIcons.add((ImageView) findViewById(R.id.iv_16));

        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_1));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_2));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_3));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_4));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_5));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_6));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_7));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_8));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_9));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_10));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_11));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_12));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_13));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_14));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_15));
        cellLayouts.add((RelativeLayout) findViewById(R.id.rl_16));

        nameLabels.add((TextView) findViewById(R.id.tv_1));
        nameLabels.add((TextView) findViewById(R.id.tv_2));
        nameLabels.add((TextView) findViewById(R.id.tv_3));
        nameLabels.add((TextView) findViewById(R.id.tv_4));
        nameLabels.add((TextView) findViewById(R.id.tv_5));
        nameLabels.add((TextView) findViewById(R.id.tv_6));
        nameLabels.add((TextView) findViewById(R.id.tv_7));
        nameLabels.add((TextView) findViewById(R.id.tv_8));
        nameLabels.add((TextView) findViewById(R.id.tv_9));
        nameLabels.add((TextView) findViewById(R.id.tv_10));
        nameLabels.add((TextView) findViewById(R.id.tv_11));
        nameLabels.add((TextView) findViewById(R.id.tv_12));
        nameLabels.add((TextView) findViewById(R.id.tv_13));
        nameLabels.add((TextView) findViewById(R.id.tv_14));
        nameLabels.add((TextView) findViewById(R.id.tv_15));
        nameLabels.add((TextView) findViewById(R.id.tv_16));

        // Only the status icons take cell clicks, so an icon has to stay clickable over its cell;
        // a playing cell hides its icon, and onClick then gets nothing for that cell.
        for (ImageView iv : statusIcons) {
            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }

        oneViewButton = (ImageButton) findViewById(R.id.ibtn_one_view);
        fourViewButton = (ImageButton) findViewById(R.id.ibtn_four_view);
        eightViewButton = (ImageButton) findViewById(R.id.ibtn_eight_view);
        sixteenViewButton = (ImageButton) findViewById(R.id.ibtn_sixteen_view);
        backButton = (ImageButton) findViewById(R.id.ibtn_back);

        // The layout opens in the sixteen-cell arrangement, so the sixteen button starts as the
        // selected one, which selectViewButton later shows again when another is chosen.
        selectedViewButton = sixteenViewButton;
        oneViewButton.setOnClickListener(this);
        fourViewButton.setOnClickListener(this);
        eightViewButton.setOnClickListener(this);
        sixteenViewButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        changeViewLayout = (LinearLayout) findViewById(R.id.ll_change_view);

        showChangeViewButton = (ImageButton) findViewById(R.id.ibtn_show_change_view);
        showChangeViewButton.setOnClickListener(this);


        devices = HostFragment.getB1Devices();

        // Pads with nulls up to 16 entries. For example, 5 devices gets 11 nulls at indexes 5 to
        // 15. A list that already has 16 or more entries is left as is, and only its first 16 are
        // ever read.
        if (devices.size() < 16) {
            for (int ii = devices.size(); ii < 16; ii++) {
                devices.add(null);
            }
        }
    }

    /**
     * The selected button is hidden and the one selected before is shown again, so the menu only
     * offers the layouts not in use. Picking the button that is already selected changes nothing,
     * including viewCount.
     */
    public void selectViewButton(ImageButton ib) {
        if (selectedViewButton != ib) {

            selectedViewButton.setVisibility(View.VISIBLE);
            selectedViewButton = ib;
            ib.setVisibility(View.GONE);

            // Maps the button id to the cell count. A button outside these four would still be
            // swapped in, but viewCount would keep its old value.
            switch (selectedViewButton.getId()) {
                case R.id.ibtn_one_view:
                    viewCount = 1;
                    break;
                case R.id.ibtn_four_view:
                    viewCount = 4;
                    break;
                case R.id.ibtn_eight_view:
                    viewCount = 8;
                    break;
                case R.id.ibtn_sixteen_view:
                    viewCount = 16;
                    break;
            }
        }
    }


    /**
     * i must be 1, 4, 8 or 16. Cells below i are shown and sized, the rest are hidden, and then
     * cells 3 and 4 (indexes 2 and 3) are re-anchored, because they are the ones whose position
     * differs between layouts. Any other value shows i cells without resizing them.
     */
    public void layoutGrid(int i) {
        for (int p = 0; p < cellLayouts.size(); p++) {
            if (p < i) {
                cellLayouts.get(p).setVisibility(View.VISIBLE);

                if (i == 1) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusIcons.get(p).getLayoutParams();
                    // Width comes from screenHeight and height from screenWidth. The display
                    // metrics are read in onCreate before the landscape request, so the larger
                    // value is used for the width.
                    lp.width = screenHeight;
                    lp.height = screenWidth;
                    statusIcons.get(p).setLayoutParams(lp);
                    cameraViews.get(p).setAutoSize(screenHeight, screenWidth, false);
                } else if (i == 4) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusIcons.get(p).getLayoutParams();
                    // Each cell gets half of each dimension, giving a two-by-two grid; for 1920 by
                    // 1080 that is 960 by 540.
                    lp.width = screenHeight * 1 / 2;
                    lp.height = screenWidth * 1 / 2;
                    statusIcons.get(p).setLayoutParams(lp);
                    cameraViews.get(p).setAutoSize(screenHeight * 1 / 2, screenWidth * 1 / 2, false);
                } else if (i == 8) {
                    // The first cell is the large one, three quarters plus 8 pixels in each
                    // direction, and the other seven are a quarter. For 1920 by 1080 that gives
                    // 1448 by 818 for cell 1 and 480 by 270 for the rest.
                    if (p == 0) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusIcons.get(p).getLayoutParams();
                        lp.width = screenHeight * 3 / 4 + 8;
                        lp.height = screenWidth * 3 / 4 + 8;
                        statusIcons.get(p).setLayoutParams(lp);
                        cameraViews.get(p).setAutoSize(screenHeight * 3 / 4 + 8, screenWidth * 3 / 4 + 8, false);
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusIcons.get(p).getLayoutParams();
                        lp.width = screenHeight * 1 / 4;
                        lp.height = screenWidth * 1 / 4;
                        statusIcons.get(p).setLayoutParams(lp);
                        cameraViews.get(p).setAutoSize(screenHeight * 1 / 4, screenWidth * 1 / 4, false);
                    }
                } else if (i == 16) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusIcons.get(p).getLayoutParams();
                    lp.width = screenHeight * 1 / 4;
                    lp.height = screenWidth * 1 / 4;
                    statusIcons.get(p).setLayoutParams(lp);
                    cameraViews.get(p).setAutoSize(screenHeight * 1 / 4, screenWidth * 1 / 4, false);
                }
            } else {
                cellLayouts.get(p).setVisibility(View.GONE);
            }
        }

        // RelativeLayout keeps earlier rules on the same params, so each branch first clears the
        // rules another layout may have set, by passing 0 as the anchor, and then adds its own.
        // Without the clearing, rules from a previous layout would still apply.
        if (i == 4) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cellLayouts.get(2).getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.rl_1);
            // The one-argument addRule sets a rule that takes no anchor, here pinning cell 3 to
            // the parent's left edge under cell 1.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cellLayouts.get(2).setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) cellLayouts.get(3).getLayoutParams();
            lp1.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            lp1.addRule(RelativeLayout.RIGHT_OF, 0);
            lp1.addRule(RelativeLayout.BELOW, R.id.rl_1);
            lp1.addRule(RelativeLayout.RIGHT_OF, R.id.rl_3);
            cellLayouts.get(3).setLayoutParams(lp1);
        } else if (i == 8) {
            // For eight cells, cells 3 and 4 stack down the right of the large cell 1: cell 3 goes
            // below cell 2 and cell 4 below cell 3.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cellLayouts.get(2).getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.rl_2);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.rl_1);
            cellLayouts.get(2).setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) cellLayouts.get(3).getLayoutParams();
            lp1.addRule(RelativeLayout.BELOW, 0);
            lp1.addRule(RelativeLayout.RIGHT_OF, 0);
            lp1.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            lp1.addRule(RelativeLayout.BELOW, R.id.rl_3);
            lp1.addRule(RelativeLayout.RIGHT_OF, R.id.rl_1);
            cellLayouts.get(3).setLayoutParams(lp1);
        } else if (i == 16) {
            // For sixteen cells, cells 3 and 4 return to the first row, bottom-aligned with cell 1
            // and each to the right of the cell before it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cellLayouts.get(2).getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rl_1);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.rl_2);
            cellLayouts.get(2).setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) cellLayouts.get(3).getLayoutParams();
            lp1.addRule(RelativeLayout.BELOW, 0);
            lp1.addRule(RelativeLayout.RIGHT_OF, 0);
            lp1.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rl_1);
            lp1.addRule(RelativeLayout.RIGHT_OF, R.id.rl_3);
            cellLayouts.get(3).setLayoutParams(lp1);
        }
    }


    /**
     * Stops each camera in cells index to 15 and empties the cell. A tagged view has its live
     * stream turned off and its GL view detached from the camera info, and it is recorded in
     * pausedCameras with flag "1" and its cell index so releaseCamerasBelow can put it back. Cells
     * with no tag are only reset to the empty image.
     */
    public void stashCamerasFrom(int index) {
        for (int j = index; j < cameraViews.size(); j++) {
            OpenGLCameraView gl = cameraViews.get(j);
            Object did = gl.getTag();
            if (did == null) {
                cellLayouts.get(j).setVisibility(View.GONE);
                statusIcons.get(j).setVisibility(View.VISIBLE);
                statusIcons.get(j).setImageResource(R.drawable.gl_no_cam);
            } else {
                // Turning off the live state before detaching the view keeps frames from being
                // sent to a view that is no longer bound.
                cameraManager.setLiveState(did.toString(), false, (byte) 0, (byte) 0);
                cameraManager.getCameraInfo(did.toString()).setGlView(null);

                cellLayouts.get(j).setVisibility(View.GONE);
                statusIcons.get(j).setVisibility(View.VISIBLE);
                statusIcons.get(j).setImageResource(R.drawable.gl_no_cam);
                statusIcons.get(j).setTag(R.id.mutl_iv_tag1, 2); // 表示该视频没有进行观看显示
                statusIcons.get(j).setTag(R.id.mutl_iv_tag2, null);
                nameLabels.get(j).setText(R.string.none);

                // Clearing the tag makes indexOfDid stop finding this device in the cell, so
                // status callbacks no longer update it.
                gl.setTag(null);

                // The map keys are the same as those read by containsDid, releaseCamerasBelow, the
                // picker callback and, presumably, ChooseCameraDialog ("name"). flg "1" means the
                // camera was stopped by a layout change, not by the user.
                Map<String, String> videoItem = new HashMap<>();
                videoItem.put("name", HostFragment.findHost(this, did.toString()).name);
                videoItem.put("did", did.toString());
                videoItem.put("flg", "1");
                videoItem.put("glindex", String.valueOf(j));
                pausedCameras.add(videoItem);
            }
        }
    }

    /**
     * 对已经被禁用的摄像头进行重新初始化
     *
     * @param index 开始索引
     */
    public void releaseCamerasBelow(int index) {
        // Only entries with flag "1" whose recorded cell is below index are replayed in that same
        // cell. Entries the user stopped (flag "0") and entries still beyond the new layout stay
        // paused. For example, going from 4 to 8 cells replays entries with cell 4 to 7 and keeps
        // those with 8 to 15.
        List<Map<String, String>> removes = new ArrayList<>();
        for (Map<String, String> m : pausedCameras) {
            if ("1".equals(m.get("flg"))) {
                int apos = Integer.parseInt(m.get("glindex"));
                String did = m.get("did");
                if (apos < index) {
                    playCameraAt(did, apos);
                    removes.add(m);
                }
            }
        }
        // Removal happens after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        pausedCameras.removeAll(removes);
    }

    /**
     * Binds the device to cell apos and sets up its overlay. A value of 2 in the host's online
     * field (the value onConnectionStatus sets on connect) starts the stream and hides the icon.
     * Any other value shows the offline image and the name with a disconnected note. In both cases
     * the view tag and icon tag2 get the device id, and -1, the value indexOfDid returns when no
     * cell holds the device, does nothing.
     */
    public void playCameraAt(String did, int apos) {
        if (apos != -1) {
            OpenGLCameraView gl = cameraViews.get(apos);
            if (gl != null) {
                cameraManager.getCameraInfo(did).setGlView(gl);
                gl.setTag(did);
                HostDevBean host = HostFragment.findHost(MultiViewActivity.this, did);
                if (host != null && host.online == 2) {
                    // 清楚同层文字和状态
                    nameLabels.get(apos).setText("");
                    statusIcons.get(apos).setVisibility(View.GONE);

                    // 启动视频
                    cameraManager.setLiveState(did, true, (byte) 0, (byte) 0);
                    // setGlView at the start of this method must come before the stream starts, so
                    // decoded frames have a view to draw on.
                    gl.startVideo(cameraManager.getCameraInfo(did), true);
                    statusIcons.get(apos).setTag(R.id.mutl_iv_tag1, 0); // 0代表已经正在播放，1代表已经离线，2代表一个空位
                } else {
                    nameLabels.get(apos).setText(host.name + " " + getString(R.string.connstus_disconnect));
                    statusIcons.get(apos).setVisibility(View.VISIBLE);
                    statusIcons.get(apos).setImageResource(R.drawable.gl_cam_offline);
                    statusIcons.get(apos).setTag(R.id.mutl_iv_tag1, 1);
                }
                statusIcons.get(apos).setTag(R.id.mutl_iv_tag2, did);
            }
        }
    }

    /**
     * 摄像头离线时，将其位置显示为不在线
     */
    private void showOfflineSlot(String did) {
        // Looks up the cell before the view tag is cleared below, because indexOfDid finds the
        // cell through that tag. The icon still gets tag2 = did, so a long press can offer to stop
        // it.
        int apos = indexOfDid(did);
        HostDevBean host = HostFragment.findHost(MultiViewActivity.this, did);
        if (host.online == 2) {
            // 先暂停
            cameraManager.setLiveState(did, false, (byte) 0, (byte) 0);
            cameraManager.getCameraInfo(did).setGlView(null);
            if (apos != -1) {
                cameraViews.get(apos).setTag(null);
            }
        }
        if (apos != -1) {
            statusIcons.get(apos).setVisibility(View.VISIBLE);
            statusIcons.get(apos).setImageResource(R.drawable.gl_cam_offline);
            statusIcons.get(apos).setTag(R.id.mutl_iv_tag1, 1);
            statusIcons.get(apos).setTag(R.id.mutl_iv_tag2, did);
        }
    }

    /**
     * Stops the stream if the host is marked online and unbinds the cell. The caller resets the
     * status icon and records the pause.
     */
    private void releaseCameraSlot(String did) {
        int apos = indexOfDid(did);
        HostDevBean host = HostFragment.findHost(MultiViewActivity.this, did);
        if (host.online == 2) {
            // 先暂停
            cameraManager.setLiveState(did, false, (byte) 0, (byte) 0);
            cameraManager.getCameraInfo(did).setGlView(null);
        }
        if (apos != -1) {
            cameraViews.get(apos).setTag(null);
            nameLabels.get(apos).setText(getString(R.string.none));
        }
    }

    /**
     * Tells whether the device is anywhere in pausedCameras, whatever its flag. onCreate and
     * onResume use it to skip devices that are not on screen.
     */
    private boolean containsDid(String did) {
        boolean exists = false;
        for (Map<String, String> m : pausedCameras) {
            if (m.get("did").equals(did)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                // Slides the layout menu out, and only when the animation ends hides it and shows
                // the button that reopens it.
                Animation ta = AnimationUtils.loadAnimation(this, R.anim.anim_left_to_right_out);
                changeViewLayout.clearAnimation();
                ta.reset();
                changeViewLayout.setAnimation(ta);
                ta.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeViewLayout.setVisibility(View.GONE);
                        showChangeViewButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.ibtn_show_change_view:
                // The reopen button is hidden as soon as the slide-in starts, and the menu is
                // marked visible when it ends.
                Animation t = AnimationUtils.loadAnimation(this, R.anim.anim_right_to_left_in);
                changeViewLayout.clearAnimation();
                t.reset();
                changeViewLayout.setAnimation(t);
                t.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        showChangeViewButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeViewLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.ibtn_one_view:
                // Going to one cell always stops cells 1 to 15, whatever the previous layout, and
                // never replays any of them.
                stashCamerasFrom(1);
                selectViewButton(oneViewButton);
                layoutGrid(1);
                break;
            case R.id.ibtn_four_view:
                // Coming from 8 or 16 cells, the extra cells are stopped. Coming from 1 or 4,
                // cameras recorded for cells 1 to 3 are replayed instead.
                if (viewCount > 4) {
                    stashCamerasFrom(4);
                } else {
                    releaseCamerasBelow(4);
                }
                selectViewButton(fourViewButton);
                layoutGrid(4);
                break;
            case R.id.ibtn_eight_view:
                if (viewCount > 8) {
                    stashCamerasFrom(8);
                } else {
                    releaseCamerasBelow(8);
                }
                selectViewButton(eightViewButton);
                layoutGrid(8);
                break;
            case R.id.ibtn_sixteen_view:
                // Sixteen is the largest layout, so nothing is stopped and every layout-paused
                // camera is replayed in its old cell.
                releaseCamerasBelow(16);
                selectViewButton(sixteenViewButton);
                layoutGrid(16);
                break;
            case R.id.iv_1:
            case R.id.iv_2:
            case R.id.iv_3:
            case R.id.iv_4:
            case R.id.iv_5:
            case R.id.iv_6:
            case R.id.iv_7:
            case R.id.iv_8:
            case R.id.iv_9:
            case R.id.iv_10:
            case R.id.iv_11:
            case R.id.iv_12:
            case R.id.iv_13:
            case R.id.iv_14:
            case R.id.iv_15:
            case R.id.iv_16:
                // tag1 holds the cell state set by playCameraAt, showOfflineSlot, stashCamerasFrom
                // and onLongClick. A playing cell (0) does nothing here.
                int lt = Integer.parseInt(v.getTag(R.id.mutl_iv_tag1).toString());

                if (lt == 1) {
                    // 该视频不在线
                    ProtocolMessages.showToast(this, getString(R.string.connstus_connecting));
                } else if (lt == 2) {
                    // An empty cell opens a picker over every paused camera, whether it was
                    // stopped by a layout change or by the user.
                    if (pausedCameras.size() == 0) {
                        ProtocolMessages.showToast(this, "没有可以添加的摄像头了");
                    } else {
                        // Captured as final so the dialog callback places the chosen camera in the
                        // tapped cell.
                        final int cameraIndex = indexOfViewId(v.getId());
                        cameraPicker = new ChooseCameraDialog() {

                            @Override
                            public void onConfirmSelection(int selectedIndex) {
                                if (selectedIndex == -1) {
                                    ProtocolMessages.showToast(MultiViewActivity.this, "你还没有选择摄像头");
                                } else {
                                    // selectedIndex is a position in pausedCameras, and -1 means
                                    // nothing is chosen. The entry is removed after playCameraAt,
                                    // so the same camera cannot be picked twice.
                                    String did = pausedCameras.get(selectedIndex).get("did");
                                    playCameraAt(did, cameraIndex);
                                    pausedCameras.remove(pausedCameras.get(selectedIndex));
                                    cameraPicker.dismissDialog();
                                }
                            }
                        };
                        cameraPicker.showChooseDialog(this, pausedCameras);
                    }

                }
                break;
        }
    }

    /**
     * Held in a field so the anonymous dialog subclass can dismiss itself through it after a
     * choice.
     */
    private ChooseCameraDialog cameraPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything else depends on the client. If it is missing, the method returns before the
        // layout and views are set up, and the lists stay empty.
        AppUtils.setKeepScreenOn(this, true);

        cameraManager = DeviceClient.getInstance();

        if (cameraManager == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            return;
        }
        cameraManager.setCallback(this);
        DisplayMetrics dm = getResources().getDisplayMetrics(); // 获取手机屏幕的分辨率
        screenWidth = dm.widthPixels;
        // The status bar height is added, so the grid sizes cover the full screen height rather
        // than only the area below the bar.
        screenHeight = dm.heightPixels + PrefsUtil.getStatusBarHeight(this); // 获取屏幕的高度
        // The orientation request comes after the metrics are read, which is why layoutGrid and
        // setAutoSize pass screenHeight as the width.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_multi_view);
        bindViews();
        // Starting cell size for the default sixteen-cell layout. As in layoutGrid, the
        // height-based value r1 is passed as the width.
        int q1 = screenWidth / 4;
        int r1 = screenHeight / 4;

        // 绑定摄像头的view，以及设备ID

        for (int iq = 0; iq < cameraViews.size(); iq++) {
            cameraViews.get(iq).setIsSupportZoom(false);
            HostDevBean host = devices.get(iq);
            // Empty slots still get their GL view initialised, sized and given the callback, so
            // playCameraAt can bind a device to them later. A null tag marks them as free.
            if (host == null) {
                cameraViews.get(iq).setAutoSize(r1, q1, false);
                cameraViews.get(iq).initView();
                cameraViews.get(iq).setOpenGLCamraInterface(this);
                cameraViews.get(iq).setTag(null);
                nameLabels.get(iq).setText(getString(R.string.none));
            } else {
                cameraManager.setCallback(this);
                // Each device gets mode 1 set, its camera info bound to the view at the same
                // index, and the view tagged with its id. That tag is what indexOfDid and
                // stashCamerasFrom rely on.
                cameraManager.setMode(host.did, 1);
                cameraViews.get(iq).initView(cameraManager.getCameraInfo(host.did));
                cameraViews.get(iq).setAutoSize(r1, q1, false);

                cameraManager.getCameraInfo(host.did).setGlView(
                        cameraViews.get(iq));
                cameraViews.get(iq).setOpenGLCamraInterface(this);
                cameraViews.get(iq).setTag(host.did);

                // Online hosts get a blank label because their video fills the cell. The others
                // show the name and a disconnected note.
                if (host.online == 2) {
                    nameLabels.get(iq).setText("");
                } else {
                    nameLabels.get(iq).setText(host.name + " " + getString(R.string.connstus_disconnect));
                }
            }
        }

        // Sets each icon's state and id tags to match its device: no device or a paused one gives
        // an empty slot (2), an online one a playing cell (0) whose icon is hidden, and any other
        // an offline cell (1) that keeps its id for the long-press menu.
        for (int iz = 0; iz < statusIcons.size(); iz++) {
            HostDevBean host1 = devices.get(iz);
            if (host1 == null || (containsDid(host1.did))) {
                statusIcons.get(iz).setImageResource(R.drawable.gl_no_cam);
                statusIcons.get(iz).setTag(R.id.mutl_iv_tag1, 2);
                statusIcons.get(iz).setTag(R.id.mutl_iv_tag2, null);
            } else {
                if (host1.online == 2) { // ONLINE
                    // 正在播放的视频
                    statusIcons.get(iz).setVisibility(View.GONE);
                    statusIcons.get(iz).setTag(R.id.mutl_iv_tag1, 0);
                    statusIcons.get(iz).setTag(R.id.mutl_iv_tag2, host1.did);
                } else {
                    // 显示离线
                    statusIcons.get(iz).setImageResource(R.drawable.gl_cam_offline);
                    statusIcons.get(iz).setTag(R.id.mutl_iv_tag1, 1);
                    statusIcons.get(iz).setTag(R.id.mutl_iv_tag2, host1.did);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees every GL view's resources, including empty slots, which were also initialised in
        // onCreate.
        super.onDestroy();
        for (OpenGLCameraView gl : cameraViews) {
            gl.releaseGl();
        }
    }

    /**
     * Finds the cell whose GL view is tagged with the device id, by comparing the tags as strings,
     * and returns the first match, or -1 if none. A paused or unbound device gives -1.
     */
    public int indexOfDid(String did) {
        int index = -1;

        for (int j = 0; j < cameraViews.size(); j++) {
            Object o = cameraViews.get(j).getTag();
            if (o != null && o.toString().equals(did)) {
                index = j;
                break;
            }
        }

        return index;
    }

    /**
     * Maps a clicked status icon back to its cell index by view id, giving -1 for a view that is
     * not one of the sixteen icons.
     */
    public int indexOfViewId(int viewId) {
        int index = -1;
        for (int i = 0; i < statusIcons.size(); i++) {
            if (statusIcons.get(i).getId() == viewId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Cameras taken off screen, as maps with name, did, flg and glindex. Flag "1" entries came
     * from stashCamerasFrom and are replayed automatically; flag "0" entries came from a user stop
     * and return only through the picker.
     */
    public List<Map<String, String>> pausedCameras = new ArrayList<>();

    @Override
    public boolean onLongClick(View v) {
        // Only offline cells (state 1) offer the stop dialog; long presses on playing or empty
        // cells do nothing.
        int lt = Integer.parseInt(v.getTag(R.id.mutl_iv_tag1).toString());
        if (lt == 1) {
            final String did = v.getTag(R.id.mutl_iv_tag2).toString();
            final int apos = indexOfViewId(v.getId());
            // did and apos are final so the confirm listener can use them after this method
            // returns.
            if (!TextUtils.isEmpty(did)) {
                final MessageDialog adialog = new MessageDialog();
                adialog.showConfirmDialog(this, getText(R.string.dialog_hint).toString(), "是否停止观看" + HostFragment.findHost(this, did).name + "?", getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击停止的操作
                        releaseCameraSlot(did);
                        // Turns the cell into an empty slot, so a later tap opens the picker,
                        // where this camera is now offered.
                        statusIcons.get(apos).setVisibility(View.VISIBLE);
                        statusIcons.get(apos).setImageResource(R.drawable.gl_no_cam);
                        statusIcons.get(apos).setTag(R.id.mutl_iv_tag1, 2); // 表示该视频没有进行观看显示
                        statusIcons.get(apos).setTag(R.id.mutl_iv_tag2, null);

                        Map<String, String> videoItem = new HashMap<>();
                        videoItem.put("name", HostFragment.findHost(MultiViewActivity.this, did).name);
                        videoItem.put("did", did);
                        // Flag "0" keeps the camera out of releaseCamerasBelow, so layout changes
                        // never bring back a camera the user stopped.
                        videoItem.put("flg", "0");
                        videoItem.put("glindex", String.valueOf(apos));
                        pausedCameras.add(videoItem);

                        adialog.dismiss();
                    }
                });
            }

        }
        // Returning false leaves the touch unconsumed, so the normal click on the same icon can
        // still run after the long press.
        return false;
    }

    /*************************************************用户自定义方法结束************************************************/

    @Override
    public void onFrameSizeChanged(int width, int height, boolean isVideo) {

    }

    @Override
    public void onBitmapCaptured(Bitmap bmp) {

    }

    @Override
    public void onTimestamp(long timestamp) {

    }

    @Override
    public void onInitMp4Res(int i) {

    }

    @Override
    public void onUpdateFpsAndOnlines(int i, int i1, int i2) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleared the callback, so it is registered again here before the streams restart.
        cameraManager.setCallback(this);

        for (int iq = 0; iq < cameraViews.size(); iq++) {
            HostDevBean host = devices.get(iq);
            // Works by the device's original slot index in devices, not by view tags. The device's
            // camera info has to be still bound to that view for startVideo to draw there.
            if (host != null && !containsDid(host.did)) {
                // 除了已经停止播放的摄像头所在的GLView其他的都需要重新播放
                if (host.online == 2) {
                    cameraManager.setLiveState(host.did, true, (byte) 0, (byte) 0);
                    cameraViews.get(iq).startVideo(DeviceClient.getInstance().getCameraInfo(host.did), true);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops video on every device with a view, paused or not, and clears the callback so status
        // events do not reach this page while it is hidden.
        for (int ij = 0; ij < cameraViews.size(); ij++) {
            HostDevBean host = devices.get(ij);
            if (host != null) {
                cameraManager.setLiveState(host.did, false, (byte) 0, (byte) 0);
                cameraViews.get(ij).startVideo(cameraManager.getCameraInfo(host.did), false);
            }
        }
        cameraManager.setCallback(null);
    }

    @Override
    public void onDecoderFailed(final String did) {
        // Stops the stream at once and restarts it 300 ms later on the handler's thread, binding
        // the camera info to the same cell again before the live state is turned back on.
        final int apos = indexOfDid(did);

        cameraManager.setLiveState(did, false, (byte) 0, (byte) 0);
        cameraViews.get(apos).startVideo(cameraManager.getCameraInfo(did), false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraManager.getCameraInfo(did).setGlView(cameraViews.get(apos));
                cameraManager.setLiveState(did, true, (byte) 0, (byte) 0);
            }
        }, 300);
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        // Device events are moved onto the UI thread, because every branch below touches views.
        if (event != null) {
            final int eid = event.status; // 拿到事件ID
            final String did = event.did; // 拿到设备DID
            final Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Events for devices the host list does not know are ignored.
                    HostDevBean device = HostFragment.findHost(MultiViewActivity.this, did);
                    if (device == null) {
                        return;
                    }
                    // Status 0 marks the device offline and shows the offline image in its cell; 1
                    // only records that it is connecting; 3 drops the connection and connects
                    // again with the stored password; other values are ignored.
                    switch (eid) {
                        case 0:
                            // 离线
                            device.online = 0;
                            showOfflineSlot(device.did);
                            break;
                        case 1:
                            // 连接中
                            device.online = 1;
                            break;
                        case 2:
                            // On connection the device type decides the online value: "00", "B1"
                            // and "C1" become 2 and so start playing. "A1" stays at 1 and is sent
                            // a command carrying its password in a padded block, so playCameraAt
                            // shows it as offline.
                            if ("00".equals(device.dev_type)) {
                                device.online = 2;
                            } else if ("A1".equals(device.dev_type)) {
                                device.online = 1;
                                CommandRequest cr = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(
                                        device.pw.getBytes()));
                                cameraManager.sendCommand(cr);
                            } else if ("B1".equals(device.dev_type) || "C1".equals(device.dev_type)) {
                                device.online = 2;
                            }

                            // The device is replayed only in the cell its view tag still points
                            // to; a paused or cleared device gives -1, and playCameraAt then does
                            // nothing.
                            int apos = indexOfDid(device.did);
                            playCameraAt(device.did, apos);
                            break;
                        case 3:
                            device.online = 3;
                            cameraManager.disconnect(
                                    device.did);
                            cameraManager.connect(device.did, device.pw);
                            break;
                        default:
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceNotify(DeviceEvent event) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> devs) {

    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {

    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Wraps the response data and device id in a Message whose what is the first response
        // code, then passes it to handler, so any handling happens on the main thread and not on
        // the calling thread.
        if (event != null) {
            ResponseData rs = event.response; // 获取响应消息体
            byte[] resp = rs.data;
            int[] keys = rs.codes;
            String did = event.did; // 响应消息的设备ID
            Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putByteArray("resp", resp);
            Message msg = handler.obtainMessage(); // 获取一个message
            msg.what = keys[0];
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }
}
