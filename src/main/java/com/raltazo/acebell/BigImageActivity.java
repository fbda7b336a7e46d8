/*
 * Shows a list of album images in a swipeable pager. The mode comes from the "type" extra and
 * decides which list is shown and which controls and menu appear: a device album with delete and
 * share, a preview inside photo selection that toggles picks in SelectPhotoActivity's static
 * state, or a snapshot view whose list starts empty. DeviceClient callbacks are packed into
 * Messages (the device id and response bytes go in a Bundle) and posted to deviceHandler.
 * deviceHandler updates the camera's online state and, when a snapshot size arrives, starts a
 * download. onDownloadFinished posts to downloadHandler, which adds the downloaded file to the
 * list and rebuilds the pager. Callbacks are registered in onResume and removed in onPause, and
 * position tracks the visible page for save, delete, select and share.
 */
package com.raltazo.acebell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.raltazo.acebell.activity.AlbumPhotoActivity;
import com.raltazo.acebell.activity.BaseActivity;
import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.bean.CameraData;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.ImagePagerAdapter2;
import app.ui.MessageDialog;
import app.codec.AppInfoUtil;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;

import app.event.EventCallback;

import app.media.MediaOpener;

import com.bumptech.glide.Glide;

import com.jaeger.library.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BigImageActivity extends BaseActivity implements DeviceCallback, View.OnClickListener, ViewPager.OnPageChangeListener, EventCallback {

    /**
     * Read once in onCreate from the "type" extra. It picks the list source, the visible controls
     * and, in onCreateOptionsMenu and onPrepareOptionsMenu, the menu. A value other than 0, 1 or 2
     * matches none of the onCreate branches.
     */
    private int mode;//0，相册模式，1，选择预览模式，2，抓拍模式
    /**
     * Index into albumList of the page on screen. It starts from the "lv_postion" extra and
     * onPageSelected then keeps it current, so saveImage, delete, select and share all act on the
     * visible image.
     */
    private int position;
    /**
     * Filled by onCreate according to mode. Mode 0 takes AlbumPhotoActivity.getPhotoList(), mode 1
     * takes a copy of selectedPhotos or one of SelectPhotoActivity's shared lists, and mode 2
     * takes a new empty list that downloadHandler appends to.
     */
    private List<AlbumBean> albumList;
    private ImagePagerAdapter2 pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private View offsetView;
    private LinearLayout bottomLayout, maskLayout;
    private RelativeLayout lifePhotoLayout;
    private TextView lineText, doneText, titleText;
    private RelativeLayout parentLayout;
    private View titleBar;
    private LinearLayout deleteLayout;
    private AlbumBean selectedAlbum;
    private String deviceId;
    /**
     * Each handler that dismisses this dialog also sets it to null, so a later event for the same
     * device does not dismiss or toast a second time.
     */
    private CountdownProgressDialog loadingDialog;
    private DeviceClient deviceClient ;
    private String generatedId;
    private Bitmap bitmap;
    /**
     * Taken from the "time" extra in mode 2. It becomes part of the snapshot file name, and
     * downloadHandler multiplies it by 1000 for the album entry's time and name.
     */
    private long timestamp = 0;

    /**
     * The two window flags are set or cleared together. True hides the status bar and lets the
     * layout extend beyond the screen decorations; false undoes both.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            return;
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Decodes the file at the current page's path and hands the bitmap to AppUtils.saveScreenshot.
     * The success toast is shown right after that call, with no check on its result.
     */
    public void saveImage() {
        bitmap = BitmapFactory.decodeFile(albumList.get(position).getPath());
        AppUtils.saveScreenshot(BigImageActivity.this, bitmap);
        ProtocolMessages.showToast(this, getString(R.string.save_success));
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {

    }

    /**
     * Turns a device response into a Message for deviceHandler, so the screen is updated on the
     * thread that built the activity. The first entry of codes becomes msg.what and selects the
     * switch case there, so codes must hold at least one element.
     */
    @Override
    public void onResponse(DeviceEvent deviceEvent) {
        if (deviceEvent != null) {
            byte[] data = deviceEvent.response.data;
            int[] iWork = deviceEvent.response.codes;
            String UID = deviceEvent.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", UID);
            bundle.putByteArray("resp", data);
            Message msg = deviceHandler.obtainMessage();
            msg.what = iWork[0];
            msg.setData(bundle);
            deviceHandler.sendMessage(msg);


        }
    }

    /**
     * Receives connection states 0–3 from onConnectionStatus, and the login reply (16) and
     * snapshot size (33069) from onResponse. Events for a device id that HostFragment.findHost
     * does not know are dropped before the switch.
     */
    private Handler deviceHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 获得Message中的Bundle数据
            Bundle bundle = msg.getData();
            byte[] workIOCTRL = bundle.getByteArray("resp");
            String UID = bundle.getString("did");
            CameraData camera = HostFragment.findHost(BigImageActivity.this, UID);
            if (camera == null) {
                return;
            }
            int fileSize = 0;

            switch (msg.what) {
                case 0: {
                    // 连接断开
                    if (UID.equals(deviceId) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ProtocolMessages.showToast(BigImageActivity.this, getString(R.string.connstus_disconnect));
                    }
                    camera.online = 0;
                    break;
                }
                case 1: {
                    camera.online = 1;
                    break;
                }
                case 2: {
                    // 接收到online 需要发送login命令进行登录
                    if (deviceClient.getLoginStatus(UID) == 1) {
                        camera.online = 1;
                        CommandRequest devic = new CommandRequest(UID, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(camera.pw.getBytes()));
                        deviceClient.sendCommand(devic);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        if (UID.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(BigImageActivity.this, getString(R.string.connstus_connected));
                        }
                        camera.online = 2;
                    }
                    break;
                }
                case 3: {
                    // 密码错误
                    camera.online = 3;
                    ProtocolMessages.showToast(BigImageActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                }
                case 16: {
                    // 登录结果，0为成功
                    int result = ByteUtil.readInt(workIOCTRL, 0);
                    if (result != 0) {
                        camera.online = 3;
                        if (UID.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(BigImageActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    } else {
                        camera.online = 2;
                        if (UID.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(BigImageActivity.this, getString(R.string.connstus_connected));
                        }
                    }
                    break;
                }
                case 33069:
                    // 抓拍文件大小，大于0时请求下载文件
                    fileSize = ByteUtil.readInt(workIOCTRL, 0);
                    Log.i("aaaa", "filesize:" + fileSize);
                    if (fileSize > 0) {
                        String targetFile = AppUtils.getImageDirPath(BigImageActivity.this, UID) + "1" + timestamp + ".jpg";
                        deviceClient.setDownloadFile(UID, true, targetFile);
                    }
                    break;
            }
        }
    };

    public void onDeviceError(int error) {

    }

    @Override
    public void onDeviceEvent(DeviceEvent deviceEvent) {

    }

    @Override
    public void onRequestSent(DeviceEvent deviceEvent) {

    }

    /**
     * Handles three views: done ends the mode 1 preview, delete asks for confirmation first, and
     * save writes the current image through saveImage.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_done:
                finish();
                break;

            case R.id.ll_delete:
                // The bean and file are made final so the confirm listener can use them after
                // onClick returns.
                final AlbumBean bean = albumList.get(position);
                String path = bean.getPath();
                final File file = new File(path);

                final MessageDialog dialog = new MessageDialog();
                dialog.showConfirmDialog(BigImageActivity.this, getText(R.string.dialog_hint).toString(), getString(R.string.host_delete_dev), getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The entry is removed from the list only when the file existed. RESULT_OK
                        // is set and the activity finishes in either case, so the caller always
                        // sees a result.
                        if (file.exists()) {//删除本地文件
                            file.delete();
                            albumList.remove(bean);
                            pagerAdapter.notifyDataSetChanged();
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                break;
            case R.id.tv_save_photo:
                saveImage();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the title text, title bar and toolbar and switches to full screen.
        // Portrait shows them again and leaves full screen. The bottom layout stays hidden in both
        // orientations.
        super.onConfigurationChanged(newConfig);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            setFullScreen(true);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            setFullScreen(false);
        }
        // Low-profile UI is applied only on devices that report a navigation bar.
        if (AppUtils.hasNavigationBar(this)) {
            AppUtils.setLowProfileUi(getWindow());
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_big_image);
        // offsetView is assigned inline and passed to StatusBarUtil as the view to push below the
        // translucent status bar.
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // This looks up the same toolbar view again and stores it in the field. The mode branches
        // below use that field.
        this.toolbar = findViewById(R.id.toolbar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bottomLayout = findViewById(R.id.ll_buttom);
        lifePhotoLayout = findViewById(R.id.rl_life_photo);
        maskLayout = findViewById(R.id.ll_mask);
        viewPager = findViewById(R.id.pager);
        parentLayout = findViewById(R.id.rl_parent);
        titleBar = findViewById(R.id.in_title);
        mode = getIntent().getIntExtra("type", 0);
        // This local shadows the field until it is copied at the end of onCreate. The field is
        // still 0 while the mode branches run.
        int position = getIntent().getIntExtra("lv_postion", 0);
        deviceId = getIntent().getStringExtra("_did");
        deviceClient = DeviceClient.getInstance();
        if (mode == 0) {
            parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
            titleText = (TextView) findViewById(R.id.tv_title);
            if (deviceId != null) {
                // The title is the name HostFragment.findHost returns for deviceId. The device
                // must be known, because the result is dereferenced without a check.
                titleText.setText(HostFragment.findHost(this, deviceId).name);
            }
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            bottomLayout.setVisibility(View.GONE);
            lifePhotoLayout.setVisibility(View.GONE);
            deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
            deleteLayout.setOnClickListener(this);
            albumList = AlbumPhotoActivity.getPhotoList();
        } else if (mode == 1) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.black));
            parentLayout.setBackgroundColor(getResources().getColor(R.color.half_translate));
            titleText = (TextView) findViewById(R.id.tv_title);
            titleText.setText("预览");
            titleText.setTextColor(getResources().getColor(R.color.white));
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.real_live_land_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            lifePhotoLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            doneText = (TextView) findViewById(R.id.tv_done);
            doneText.setOnClickListener(this);
            // photoSource picks the list. Source 0 gets a new list copied from selectedPhotos,
            // while sources 1 and 2 use SelectPhotoActivity's lists directly.
            int selectPicFrom = SelectPhotoActivity.photoSource;
            if (selectPicFrom == 0) {
                albumList = new ArrayList<>(SelectPhotoActivity.selectedPhotos);
            } else if (selectPicFrom == 1) {
                albumList = SelectPhotoActivity.localPhotos;
            } else if (selectPicFrom == 2) {
                albumList = SelectPhotoActivity.appPhotos;
            }

            // The label shows the selected count over the maximum, so 3 picked out of 9 reads
            // "(3/9)  完成".
            doneText.setText("(" + SelectPhotoActivity.selectedCount + "/" + AppUtils.maxSelectablePhotos + ")" + "  " + "完成");
        } else if (mode == 2) {
            lineText = findViewById(R.id.tv_line);
            lineText.setVisibility(View.GONE);
            parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
            titleText = (TextView) findViewById(R.id.tv_title);
            if (deviceId != null) {
                titleText.setText(HostFragment.findHost(this, deviceId).name);
            }
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            bottomLayout.setVisibility(View.GONE);
            lifePhotoLayout.setVisibility(View.GONE);
            deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
            deleteLayout.setOnClickListener(this);
            deleteLayout.setVisibility(View.GONE);
            // Mode 2 starts with no pages. The snapshot is added when its download finishes.
            albumList = new ArrayList<>();
            timestamp = getIntent().getLongExtra("time", 0);
        }

        this.position = position;
        // The adapter is built only for a non-empty list. In mode 2 the pager has no adapter until
        // downloadHandler creates one.
        if (albumList.size() > 0) {
            pagerAdapter = new ImagePagerAdapter2(Glide.with(this), albumList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
            viewPager.setOnPageChangeListener(this);
        }
        generatedId = AppInfoUtil.getDefaultDir();

    }

    /**
     * Mode 0 gets the share menu and every other mode gets the selection menu.
     * onPrepareOptionsMenu returns false in mode 2, so no menu is shown there.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mode == 0) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_perview_life_photo, menu);
        }
        return true;
    }

    /**
     * Toggles the current photo between unchecked (2) and checked (1).
     * SelectPhotoActivity.selectedCount and selectedPhotos change in step with it, and doneText is
     * updated; doneText is only assigned in mode 1.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select:
                AlbumBean photoInfo = albumList.get(position);
                if (photoInfo.getIsCheckOrVisi() == 2) {
                    // At the limit nothing changes: with a maximum of 9 and 9 already picked, only
                    // the toast appears.
                    if (SelectPhotoActivity.selectedCount == AppUtils.maxSelectablePhotos) {
                        ProtocolMessages.showToast(this, "最多只能选择" + AppUtils.maxSelectablePhotos + "张");
                    } else {
                        photoInfo.setIsCheckOrVisi(1);
                        SelectPhotoActivity.selectedCount++;
                        item.setIcon(R.mipmap.select_cb_select);
                        SelectPhotoActivity.selectedPhotos.add(photoInfo);

                        doneText.setText("(" + SelectPhotoActivity.selectedCount + "/" + AppUtils.maxSelectablePhotos + ")" + "  " + "完成");
                    }
                } else if (photoInfo.getIsCheckOrVisi() == 1) {
                    // Decreases the count only while it is above zero, so the shared counter never
                    // goes negative.
                    if (SelectPhotoActivity.selectedCount > 0) {
                        photoInfo.setIsCheckOrVisi(2);
                        item.setIcon(R.mipmap.select_cb_no_select);
                        SelectPhotoActivity.selectedCount--;
                        SelectPhotoActivity.selectedPhotos.remove(photoInfo);

                        doneText.setText("(" + SelectPhotoActivity.selectedCount + "/" + AppUtils.maxSelectablePhotos + ")" + "  " + "完成");
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                return true;
            case R.id.action_share:
                // Shares the file path of the page currently on screen.
                selectedAlbum = albumList.get(position);
                if (selectedAlbum != null) {
                    MediaOpener.share(BigImageActivity.this, selectedAlbum.getPath());
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPageScrollStateChanged(int i) {
    }

    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so the select icon matches the
     * newly shown photo.
     */
    public void onPageSelected(int i) {
        this.position = i;
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so device and download events reach this screen
        // only while it is in the foreground.
        deviceClient.setCallback(this);
        deviceClient.setDownloadListener(deviceId, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceClient != null) {
            deviceClient.setCallback(null);
            deviceClient.setDownloadListener(deviceId, null);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The select icon reflects the current photo's check state: 1 shows the selected icon and
        // any other value shows the unselected one.
        if (mode == 1) {
            AlbumBean photoInfo = albumList.get(position);
            if (photoInfo.getIsCheckOrVisi() == 1) {
                menu.findItem(R.id.action_select).setIcon(R.mipmap.select_cb_select);
            } else {
                menu.findItem(R.id.action_select).setIcon(R.mipmap.select_cb_no_select);
            }
        } else if (mode == 2) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConnectionStatus(DeviceEvent deviceEvent) {
        // The connection status becomes msg.what and "resp" is null. The handler cases for codes
        // 0–3 therefore must not read the response bytes.
        if (deviceEvent != null) {
            String UID = deviceEvent.did;
            int errorCode = deviceEvent.status;
            Bundle bundle = new Bundle();
            bundle.putString("did", UID);
            bundle.putByteArray("resp", null);
            Message msg = deviceHandler.obtainMessage();
            msg.what = errorCode;
            msg.setData(bundle);
            deviceHandler.sendMessage(msg);

        }
    }

    /**
     * 文件准备好时回调
     *
     * @param state 状态
     * @param path  文件路径
     */
    @Override
    public void onDownloadFinished(int state, String path) {
        // Packs the state and path into a String array as msg.obj with what 0, and posts it to
        // downloadHandler so the list and pager change on the activity's thread.
        String[] stateArray = new String[2];
        stateArray[0] = String.valueOf(state);
        stateArray[1] = path;
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = stateArray;
        downloadHandler.sendMessage(msg);
    }

    /**
     * Dismisses any loading dialog and builds an AlbumBean from the downloaded path. The time is
     * timestamp in seconds times 1000, so 42 becomes 42000 ms. The entry is appended with check
     * state -1, which is neither selected (1) nor unselected (2).
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (position != -1) {
                    String[] result = (String[]) msg.obj;
                    String state = result[0];
                    state.equals("0");
                    String name = LanguageUtil.formatTime(timestamp * 1000, false);
                    AlbumBean info = new AlbumBean();
                    info.setName(name);
                    info.setPath(result[1]);
                    info.setTime(timestamp * 1000);
                    info.setIsCheckOrVisi(-1);
                    albumList.add(info);
                    // A new adapter is created instead of calling notify, because in mode 2 none
                    // existed yet. The pager then returns to page 0.
                    pagerAdapter = new ImagePagerAdapter2(Glide.with(BigImageActivity.this), albumList);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(0);
                    viewPager.setOnPageChangeListener(BigImageActivity.this);
                }
            }
            super.handleMessage(msg);
        }
    };
}
