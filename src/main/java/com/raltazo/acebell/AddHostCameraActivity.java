/*
 * Lets the user add a camera to the host device named by the "_did" intent extra, by typing or
 * QR-scanning an ID or by picking one from a list the host reports. On first resume and on refresh
 * it asks the host, through the shared DeviceClient, for nearby cameras; the menu OK action
 * validates the form, picks a free channel index and sends the camera block. DeviceClient
 * callbacks become Messages handled on one Handler, which updates the host's online state, closes
 * the shared loading dialog and fills the list or finishes. Callbacks reach this activity only
 * between onResume and onPause.
 */
package com.raltazo.acebell;

import static app.util.ProtocolMessages.showToast;
import static app.util.ProtocolMessages.decodeUtf8;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.ScamraListBean;

import app.recode.HostFragment;
import app.ui.CameraListAdapter;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.CameraListItem;
import app.util.ProtocolMessages.ChannelInfo;
import app.util.ProtocolMessages.CommandBlockBytes;
import app.util.ProtocolMessages.IntToBytes;
import app.util.ProtocolMessages.PaddedBlockBytes;
import app.util.PrefsUtil;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener and as the DeviceClient callback, so the device events that drive
 * the screen arrive through the callback methods below.
 */
public class AddHostCameraActivity extends AppCompatActivity implements OnClickListener, DeviceCallback {

    private EditText et_did, et_pwd, et_name;
    private ImageView qrcodeView, refreshNetworkView;
    private Button btnTab1, btnTab2;
    private GradientDrawable background_tab1, background_tab2;

    private RelativeLayout rLayoutWuxian, rLayoutYouxian;
    private ListView addHostListView;
    private CameraListAdapter addHostAdapter;

    private final int STAE_NULL = 0;
    private final int REQ_CODE_PERMISSION_CAMERA = 4;
    /**
     * Set once from the "_did" extra; every command here is addressed to it, and the Handler
     * compares incoming DIDs with it to decide whether the loading dialog belongs to this screen.
     */
    private String hostDid;
    /**
     * Null when no host with that DID is found; ensureHostOnline then returns false, so no command
     * is sent.
     */
    private HostDevBean hostBean = null;
    /**
     * One dialog shared by adding, searching and connecting; whichever Handler branch dismisses it
     * also sets it to null, and that null is what lets the connecting branch open a new one.
     */
    private CountdownProgressDialog loadingDialog = null;
    private DeviceClient deviceManager = null;
    /**
     * Backing list of the adapter; it is cleared and refilled by the search-response branch, and
     * notifyDataSetChanged must follow each change.
     */
    private List<ScamraListBean> scanCamList = new ArrayList<ScamraListBean>();
    /**
     * Camera channels already stored on the host, used to reject duplicates, to choose a free
     * channel index and to mark scanned cameras as added.
     */
    private List<ChannelInfo> knownCameras = null;

    /**
     * Set when a camera is picked from the scanned list and not reset here, so later adds go
     * through the manual branch, where only a dot in the ID decides the layout.
     */
    private boolean isSearchManual = false;
    private int manualPort = 0;
    /**
     * Makes the automatic search in onResume run only once, not after every return from the
     * scanner or another screen.
     */
    private boolean isOnResumeReq = false;

    private void openQrScanner() {
        // Explicit intent by class name inside this application; request code 0 is the one
        // onActivityResult reads back.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(this.getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        startActivityForResult(intent, 0);
    }

    private void initViews() {
        et_did = (EditText) findViewById(R.id.et_dev_did);
        et_pwd = (EditText) findViewById(R.id.et_add_pwd);
        et_name = (EditText) findViewById(R.id.et_dev_name);
        qrcodeView = (ImageView) findViewById(R.id.iv_qrcode);
        refreshNetworkView = (ImageView) findViewById(R.id.iv_refresh_network);
        btnTab1 = (Button) findViewById(R.id.btn_tab1);
        btnTab2 = (Button) findViewById(R.id.btn_tab2);

        rLayoutWuxian = (RelativeLayout) findViewById(R.id.rl_wuxian);
        rLayoutYouxian = (RelativeLayout) findViewById(R.id.rl_youxian);
        addHostListView = (ListView) findViewById(R.id.ls_add_host);
        // The anonymous adapter holds the click logic: picking a scanned camera copies its ID into
        // the ID field and remembers its port for addHostDevice.
        addHostAdapter = new CameraListAdapter(this, scanCamList) {
            @Override
            protected void onSelectItem(CameraListItem bean) {
            }

            @Override
            protected void onCameraClick(ScamraListBean bean) {
                // A camera marked added by the search-response branch only shows a toast, so it
                // cannot be queued twice.
                if (bean.isAdded()) {
                    showToast(AddHostCameraActivity.this, getString(R.string.add_cam_add_before));
                } else {
                    isSearchManual = true;
                    manualPort = bean.getPort();
                    et_did.setText(bean.getCamID());
                }
            }
        };
        addHostListView.setAdapter(addHostAdapter);
        qrcodeView.setOnClickListener(this);
        refreshNetworkView.setOnClickListener(this);
        btnTab1.setOnClickListener(this);
        btnTab2.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // RESULT_OK is returned on every exit path here, back key and successful add
                // included.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window rectangle; edges count as outside due to the strict comparisons, and any other
     * focused view returns false, leaving the keyboard open.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int location[] = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if ((event.getX() > left && event.getX() < right) && (event.getY() > top && event.getY() < bottom)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(token, 2);
        }
    }

    /**
     * Paints the first button as selected and the second as unselected by recoloring their
     * GradientDrawable backgrounds; it throws a ClassCastException if either background is another
     * drawable type.
     */
    public void selectTab(Button tab1, Button tab2) {
        background_tab1 = (GradientDrawable) tab1.getBackground();
        background_tab1.setColor(getResources().getColor(R.color.color_red_theme_us));
        background_tab2 = (GradientDrawable) tab2.getBackground();
        background_tab2.setColor(Color.TRANSPARENT);

        tab1.setTextColor(Color.WHITE);
        tab2.setTextColor(getResources().getColor(R.color.color_red_theme_us));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            // A cancelled scan or empty result leaves the ID field as it was.
            if (resultCode == RESULT_OK && intent != null) {
                Bundle bundle = intent.getExtras();
                String scanResult = bundle.getString("RESULT");
                et_did.setText(scanResult);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_host_camera_activity);

        Intent intent = getIntent();
        if (intent != null) {
            hostDid = intent.getStringExtra("_did");
        }
        // Falls back to an empty list when the host is unknown, so the loops over knownCameras run
        // on a list.
        hostBean = HostFragment.findHost(AddHostCameraActivity.this, hostDid);
        if (hostBean != null) {
            knownCameras = hostBean.getCamList();
        } else {
            knownCameras = new ArrayList<ChannelInfo>();
        }
        initViews();
        deviceManager = DeviceClient.getInstance();
        if (deviceManager == null) {
            showToast(this, getString(R.string.init_fail));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_ok) {
            addHostDevice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: ID, empty password, PrefsUtil password rule, name, then duplicates; the
     * first failure shows a toast and stops. Only a host that is already online gets the loading
     * dialog and the command.
     */
    private void addHostDevice() {
        String did = et_did.getText().toString();
        String addPwd = et_pwd.getText().toString();
        String devName = et_name.getText().toString();
        if (did == null || "".equals(did)) {
            showToast(this, "camera did is not empty");
        } else {
            if (TextUtils.isEmpty(addPwd)) {
                showToast(this, getString(R.string.login_pwd_empt));
                return;
            } else if (!PrefsUtil.isValidPassword(addPwd)) {
                showToast(this, getString(R.string.host_setting_pwd_rule));
                return;
            } else if (TextUtils.isEmpty(devName)) {
                showToast(this, getString(R.string.host_setting_name_empt));
                return;
            }
            boolean isHasSameHost = false;
            if (knownCameras != null && knownCameras.size() > 0) {
                for (ChannelInfo channelInfo : knownCameras) {
                    // The typed ID is matched, ignoring case, against each known channel's decoded
                    // password field; a match rejects the add.
                    String INDIDKEY = decodeUtf8(channelInfo.password);
                    if (did.equalsIgnoreCase(INDIDKEY)) {
                        isHasSameHost = true;
                        break;
                    }
                }
            }
            if (isHasSameHost) {
                showToast(this, getString(R.string.add_cam_add_before));
                return;
            }
            // When the host is not online, ensureHostOnline shows its own prompt and returns
            // false, so the user must press OK again once connected.
            if (ensureHostOnline(this, hostBean)) {
                loadingDialog = new CountdownProgressDialog(AddHostCameraActivity.this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                // With no known cameras the loop is skipped and the index stays 0.
                int addIndex = 0;
                if (knownCameras != null && knownCameras.size() > 0) {
                    // Finds the lowest index from 0 to 7 that no known channel uses as flag1.
                    // Example: flags {0, 1, 3} give index 2; flags 0 to 7 all present leave the
                    // loop at 8.
                    for (addIndex = 0; addIndex < 8; addIndex++) {
                        boolean isInArray = false;
                        for (ChannelInfo channelInfo : knownCameras) {
                            if (channelInfo.flag1 == addIndex) {
                                isInArray = true;
                                break;
                            }
                        }
                        if (isInArray == false) {
                            break;
                        }
                    }
                    // every channel is taken: fall back to the last one
                    if (addIndex == 8) {
                        addIndex = 7;
                    }
                }
                if (isSearchManual) {
                    // An ID with a dot goes into the third field together with the port of the
                    // picked camera, leaving the second field empty; any other ID goes into the
                    // second field with port 0.
                    if (did.contains(".")) {
                        byte[] camera = CommandBlockBytes.toBytes(addIndex, "".getBytes(), did.getBytes(), manualPort, devName.getBytes(), addPwd.getBytes());
                        deviceManager.sendCommand(new CommandRequest(hostDid, 0, 1097, camera));
                    } else {
                        byte[] camera = CommandBlockBytes.toBytes(addIndex, did.getBytes(), "".getBytes(), 0, devName.getBytes(), addPwd.getBytes());
                        deviceManager.sendCommand(new CommandRequest(hostDid, 0, 1097, camera));
                    }
                } else {
                    byte[] camera = CommandBlockBytes.toBytes(addIndex, did.getBytes(), "".getBytes(), 0, devName.getBytes(), addPwd.getBytes());
                    deviceManager.sendCommand(new CommandRequest(hostDid, 0, 1097, camera));
                }

            }
        }
    }

	/* function about Device action start */

    public boolean ensureHostOnline(Context context, final HostDevBean bean) {
        if (bean == null) {
            return false;
        }
        if (bean.online == 2) {
            return true;
        } else if (bean.online == 1) {
            showToast(context, context.getString(R.string.connstus_connecting));
        } else if (bean.online == 3) {
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismissDialog();
                }
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismissDialog();
                    // Marked 1 before sending so the state reflects the pending attempt; the
                    // result comes back in the Handler as code 16 or as a connection status.
                    bean.online = 1;
                    bean.pw = dialog.getInputText();
                    // "A1" hosts are checked by sending the padded password as command 16 on the
                    // live link, while "00" hosts reconnect with the new password; other types
                    // only get the state and password changed.
                    if ("A1".equals(bean.dev_type)) {
                        CommandRequest req = new CommandRequest(bean.did, 0, 16, PaddedBlockBytes.toBytes(bean.pw.getBytes()));
                        deviceManager.sendCommand(req);
                    } else if ("00".equals(bean.dev_type)) {
                        deviceManager.disconnect(bean.did);
                        deviceManager.connect(bean.did, bean.pw);
                    }
                }
            });
        } else if (bean.online == 0) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(context, context.getText(R.string.dialog_hint).toString(), context.getString(R.string.check_host_state_tip), context
                    .getText(R.string.cancel).toString(), context.getText(R.string.ok).toString(), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Disconnect, addDevice and connect run in this order to restart the session
                    // with the stored password.
                    deviceManager.disconnect(bean.did);
                    deviceManager.addDevice(bean.did);
                    deviceManager.connect(bean.did, bean.pw);
                }
            });
        }
        return false;
    }

	/* function about Device action end */

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> arg0) {
    }

    @Override
    public void onResponse(DeviceEvent arg0) {
        if (arg0 != null) {
            // Only the first result code is used as the Message what; response data and DID travel
            // in the Bundle.
            int[] resultArray = arg0.response.codes;
            byte[] respData = arg0.response.data;
            String did = arg0.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", respData);
            // Passed to the Handler so dialog and list updates run on the thread that created it,
            // the activity's main thread, not on the thread the client calls back on.
            Message msg = messageHandler.obtainMessage();
            msg.what = resultArray[0];
            msg.setData(data);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent arg0) {
        if (arg0 != null) {
            String did = arg0.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            // Status events carry no data, so their values share the Handler switch with response
            // codes; the branches that read data are reached here only by response codes.
            data.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = arg0.status;
            msg.setData(data);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestSent(DeviceEvent arg0) {
    }

    @Override
    public void onDeviceEvent(DeviceEvent arg0) {
    }

    /**
     * Events for DIDs that findHost cannot resolve are dropped before the switch, so devItem is
     * non-null in every branch.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] respData = data.getByteArray("resp");
            String did = data.getString("did");
            HostDevBean devItem = HostFragment.findHost(AddHostCameraActivity.this, did);
            if (devItem == null) {
                return;
            }
            switch (msg.what) {
                // connecting
                case 0:
                    // Opens a connecting dialog only for this screen's host and only when no
                    // dialog is showing, so it never replaces one.
                    if (did.equals(hostDid) && loadingDialog == null) {
                        loadingDialog = new CountdownProgressDialog(AddHostCameraActivity.this, getString(R.string.dev_is_connectiong), true, 0);
                        loadingDialog.show();
                    }
                    devItem.online = 0;
                    break;
                case 1:
                    devItem.online = 1;
                    break;
                // connected
                case 2:
                    if ("00".equals(devItem.dev_type)) {
                        if (did.equals(hostDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            showToast(AddHostCameraActivity.this, getString(R.string.connstus_connected));
                        }
                        devItem.online = 2;
                    } else if ("A1".equals(devItem.dev_type)) {
                        // An "A1" host counts as online only after the code 16 reply succeeds, so
                        // the state stays 1 and the stored password is sent.
                        devItem.online = 1;
                        CommandRequest req1 = new CommandRequest(did, 0, 16, PaddedBlockBytes.toBytes(devItem.pw.getBytes()));
                        deviceManager.sendCommand(req1);
                    }
                    break;
                // wrong password
                case 3:
                    devItem.online = 3;
                    showToast(AddHostCameraActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                // authentication result
                case 16:
                    // A leading int of 0 means success and moves the host to state 2; any other
                    // value moves it to 3, so the next ensureHostOnline asks for a password.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        devItem.online = 2;
                        if (did.equals(hostDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            showToast(AddHostCameraActivity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        devItem.online = 3;
                        if (did.equals(hostDid) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            showToast(AddHostCameraActivity.this, getString(R.string.connstus_wrong_password));
                        }

                    }
                    break;
                // add camera response
                case 1104:
                    // The dialog is closed for any result; results 0, 1 and 2 each show a toast
                    // and finish with RESULT_OK, while any other value leaves the screen open.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int result = ByteUtil.readInt(respData, 0);
                    if (result == 0) {
                        showToast(AddHostCameraActivity.this, getString(R.string.add_success));
                        setResult(RESULT_OK);
                        finish();
                    } else if (result == 1) {
                        showToast(AddHostCameraActivity.this, getString(R.string.connstus_wrong_password));
                        setResult(RESULT_OK);
                        finish();
                    } else if (result == 2) {
                        showToast(AddHostCameraActivity.this, getString(R.string.main_title) + getString(R.string.event_list_offline));
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;

                // search camera response
                case 1299:
                    scanCamList.clear();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Data is a count followed by 56-byte records; the count is capped by what the
                    // data holds. Example: 116 bytes give (116 - 4) / 56 = 2 records at most, so a
                    // count of 5 becomes 2.
                    int camNum = ByteUtil.readInt(respData, 0);
                    int maxCamNum = respData.length >= 4 ? (respData.length - 4) / 56 : 0;
                    if (camNum > maxCamNum) {
                        camNum = maxCamNum;
                    }
                    if (camNum > 0) {
                        byte[] camdata = new byte[56];
                        for (int i = 0; i < camNum; i++) {
                            System.arraycopy(respData, 4 + i * 56, camdata, 0, 56);
                            ScamraListBean cambean = new ScamraListBean(camdata);
                            // A scanned camera is marked added when its ID matches a known
                            // channel's decoded password or its IP matches the decoded address;
                            // the adapter uses this flag to refuse picking it.
                            for (ChannelInfo bean : knownCameras) {
                                if (cambean.getCamID().equals(decodeUtf8(bean.password))
                                        || cambean.getIP().equals(decodeUtf8(bean.address))) {
                                    cambean.setIsAdded(true);
                                    break;
                                }
                            }
                            scanCamList.add(cambean);
                        }
                    } else {
                        // The list was already cleared above, so an empty reply also empties the
                        // shown list.
                        showToast(AddHostCameraActivity.this, getString(R.string.recode_no_camera));
                    }
                    addHostAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Enter in the name field is consumed, key down and up alike, and only hides the
            // keyboard; in other fields it goes through normal dispatch.
            if (et_name.hasFocus()) {
                InputMethodManager mManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (mManager.isActive()) {
                    mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a gesture is checked, so one tap outside the focused field hides the
        // keyboard and the event still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result before finishing; super still runs afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qrcode:
                // Without the camera permission the scanner opens later from
                // onRequestPermissionsResult, and only if the user grants it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CODE_PERMISSION_CAMERA);
                } else {
                    openQrScanner();
                }
                break;
            case R.id.iv_refresh_network:
                if (ensureHostOnline(this, hostBean)) {
                    loadingDialog = new CountdownProgressDialog(AddHostCameraActivity.this, getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    // The host's ch value is sent as the payload of command 1298; the reply is
                    // handled by the Handler.
                    byte[] data = IntToBytes.toBytes(hostBean.ch);
                    deviceManager.sendCommand(new CommandRequest(hostDid, 0, 1298, data));
                }
                break;
            // Shows the rLayoutYouxian panel and hides rLayoutWuxian; the second tab only shows a
            // toast and never switches panels.
            case R.id.btn_tab1:
                selectTab(btnTab1, btnTab2);
                rLayoutYouxian.setVisibility(View.VISIBLE);
                rLayoutWuxian.setVisibility(View.GONE);
                break;
            case R.id.btn_tab2:
                showToast(this, getString(R.string.host_jijian_open));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so events that arrive while another screen, such as the scanner, is in
        // front do not reach this activity.
        deviceManager.setCallback(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the first search is sent, so its reply can reach the Handler.
        deviceManager.setCallback(AddHostCameraActivity.this);
        if (!isOnResumeReq) {
            isOnResumeReq = true;
            // If the host is offline on first resume, the search is not retried automatically
            // because the flag is already set; the refresh icon sends it again.
            if (ensureHostOnline(this, hostBean)) {
                loadingDialog = new CountdownProgressDialog(AddHostCameraActivity.this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                byte[] data = IntToBytes.toBytes(hostBean.ch);
                deviceManager.sendCommand(new CommandRequest(hostDid, 0, 1298, data));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_PERMISSION_CAMERA:
                // An empty grant array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openQrScanner();
                } else {
                    showToast(this, "您拒绝了应用请求摄像头的权限");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }
}
