/*
 * Shows the user's doorbell host devices and keeps that list in step with a server list, a local
 * database and peer-to-peer connections. It also routes device replies and keeps push
 * subscriptions up to date. loadHostList sends a server query whose reply comes back through
 * httpHandler into handleDeviceList. That method merges the entries into the static hostDevices
 * list, writes them to ConfigStore and connects each device through the shared DeviceClient.
 * Connection callbacks send a login command, and device replies are posted to deviceHandler on the
 * main thread, which updates each host's state and redraws its row. Push subscriptions are
 * reconciled on a worker thread by syncPushSubscription, and image picking, permissions and
 * notification settings are handled through activity results.
 */
package app.recode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.raltazo.acebell.AddHostActivity;
import com.raltazo.acebell.DoorListActivity;
import com.raltazo.acebell.HostSettingActivity;
import com.raltazo.acebell.IhomeCareApp;
import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.PlayRecordActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.RealLive00Activity;
import com.raltazo.acebell.SplashScreenActivity;
import com.raltazo.acebell.TimeLinePlaybackActivity;
import com.raltazo.acebell.WifiConfigTipActivity;
import com.raltazo.acebell.activity.DeviceShareActivity;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.db.ConfigStore;
import app.event.DeviceListChangedEvent;
import app.event.SnapshotEvent;
import app.listener.EventSource;
import app.net.CryptoUtil;
import app.net.HttpTask;
import app.net.ImageLoader;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;
import app.push.PushConfig;
import app.sync.MappingSync;
import app.ui.CountdownProgressDialog;
import app.ui.HostListAdapter2;
import app.ui.PasswordInputDialog;
import app.ui.MessageDialog;
import app.ui.AlertDialogHelper;
import app.codec.AppUtils;
import app.codec.LanguageUtil;

/**
 * Fragment that is also the device callback, the adapter's action listener and an event source.
 * The newest object is published through the static instance field, which is set in the instance
 * initializer and again in onCreate, so static helpers such as sendPushIds can reach a context.
 */
@SuppressLint("ValidFragment")
public class HostFragment extends Fragment implements View.OnClickListener, DeviceCallback, HostListAdapter2.OnHostActionListener, EventSource {

    /**
     * Static reference to the newest fragment; getContext and getActivity on it return null while
     * it is detached, so static callers depend on it being attached.
     */
    @SuppressLint("StaticFieldLeak")
    public static HostFragment instance;
    /**
     * Created in onCreateView over hostDevices; code that runs before the view exists must check
     * it for null, as handleDeviceList and refresh do.
     */
    public HostListAdapter2 adapter;
    /**
     * Shared DeviceClient assigned in onCreate; every connect, send and listener call in this
     * class goes through it, so it must be set before a list reply or a device callback is
     * handled.
     */
    public static DeviceClient p2pManager;
    /**
     * Host list shared by every fragment object and by other screens through the static helpers;
     * onCreate reloads it from the database only when it is empty, and the adapter, both handlers
     * and the push worker thread all read or change this same list.
     */
    public static ArrayList<HostDevBean> hostDevices = new ArrayList<>();
    /**
     * Read in onResume: when it is 1, an add-success toast is shown once and the value is put back
     * to 0.
     */
    public static int addDeviceResult = 0;
    /**
     * Output file for picking and cropping; while it is null, cropImage starts nothing and request
     * codes 10 and 12 are ignored in onActivityResult.
     */
    private File imageFile;
    private RecyclerView hostRecycler;
    private RelativeLayout topMenuLayout;
    //添加设备
    private ImageView refreshButton, addDevButton;
    private TextView titleView, addDevText;
    private View offsetView;
    private Toolbar toolbar;
    /**
     * Pixel size passed as both outputX and outputY to the crop screen, which also gets a 1:1
     * aspect ratio, so the result is a 140 by 140 square.
     */
    private int cropSize = 140;
    private Uri imageUri = null;
    private String lastPath = "";
    private ImageButton moreButton = null;
    /**
     * Host that the device-deletion reply (httpHandler case 1) applies to; it is read both in that
     * case and later in the runnable it posts to the UI thread.
     */
    private HostDevBean selectedHost = null;
    /**
     * Single progress dialog. Every place that dismisses it also sets it to null, so a later reply
     * finds null and does not try to dismiss it a second time.
     */
    private CountdownProgressDialog loadingDialog = null;
    private int screenHeight = 0;
    /**
     * Set to true by the push worker once checkSubscribe has returned 1; later syncs on this same
     * fragment object skip the server check and go straight to reconciling.
     */
    boolean synced = false;
    /**
     * 下拉刷新布局
     */
    private PtrClassicFrameLayout refreshLayout = null;
    /**
     * True only between a pull gesture and the list reply, so handleDeviceList ends the pull
     * animation only for pulls and not for button or startup reloads.
     */
    private boolean refreshing = false;
    /**
     * Whether the list is scrolled to its very top. The scroll listener updates it and
     * checkCanDoRefresh returns it; it starts false and changes only when a scroll event arrives.
     */
    private boolean atTop = false;
    /**
     * Both add-device listeners start their screen with request code 1, so onActivityResult treats
     * either result the same way and reloads the list.
     */
    private PromptButtonListener qrAddListener = new PromptButtonListener() {
        @Override
        public void onClick(PromptButton prompt) {
            Intent intent = new Intent(getActivity(), AddHostActivity.class);
            startActivityForResult(intent, 1);
        }
    };
    private PromptButtonListener autoAddListener = new PromptButtonListener() {
        @Override
        public void onClick(PromptButton prompt) {
            Intent intent = new Intent(getActivity(), WifiConfigTipActivity.class);
            startActivityForResult(intent, 1);
        }
    };
    /**
     * Opens the gallery picker through pickImage when its sheet button is chosen.
     */
    private PromptButtonListener pickImageListener = new PromptButtonListener() {
        @Override
        public void onClick(PromptButton prompt) {
            pickImage();
        }
    };
    private String pendingDid = null;
    /**
     * Receives HttpTask replies on the main looper. msg.what is the id passed to each task: 2 for
     * the device list, 3 for the password upload, 4 for a media id delete and 5 for the camera
     * report; case 1 handles a device-deletion result. The whole switch sits inside one try, so a
     * parse error in any case is printed and the message is dropped.
     */
    private Handler httpHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // The reply is parsed as a GsonResultBean; status 0 is success, while -1
                        // to -4 show platform error, delete failed, expired token and not logged
                        // in.
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            GsonResultBean<String> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String strStatus = gsonResultBean.getStatus();

                            if (gsonResultBean.getStatus() != null && "0".equals(strStatus)) {
                                // On success the database row is removed first, then the push
                                // state, then the peer connection, and only after that the list
                                // entry on the UI thread.
                                ConfigStore.getInstance(getActivity()).deleteDevice(selectedHost.id);
                                // The did+"_isnewpush" preference holds its own key text only
                                // after a login reply has marked the device for the new push
                                // scheme. When it does not, the device uses the old scheme: its
                                // media id saved under did+"_m" is deleted on the server (reply to
                                // case 4), in preferences and in the database.
                                if (!AppUtils.getStringPref(getContext(), ( selectedHost.did + "_isnewpush")).equals(selectedHost.did + "_isnewpush")) {
                                    String map = PrefsUtil.getString(getActivity(), ( selectedHost.did + "_m"), "");
                                    if (map.length() > 0) {
                                        ImageLoader.requestDeleteMid(getActivity(), map, httpHandler, 4);
                                        PrefsUtil.remove(getActivity(), ( selectedHost.did + "_m"));
                                        long delAdd = ConfigStore.getInstance(getContext()).deleteAddMid(map);
                                        if (delAdd > 0) {
                                            Log.i("aaaa", "del_addMid:" + map + " ok");
                                        }
                                    }
                                } else {
                                    // Under the new push scheme the device is unsubscribed only
                                    // when its _switch preference is 1.
                                    if (PrefsUtil.getInt(getActivity(), ( selectedHost.did + "_switch")) == 1) {
                                        AppUtils.unsubscribeDevice(getActivity(), selectedHost.did);
                                    }
                                }
                                p2pManager.disconnect(selectedHost.did);
                                p2pManager.removeDevice(selectedHost.did);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // selectedHost is checked again because the runnable runs
                                        // later. The did is read before the entry is removed so
                                        // that the storage folder and the snapshot preference can
                                        // still be cleared afterwards.
                                        if (null != selectedHost) {
                                            String did = selectedHost.did;
                                            hostDevices.remove(selectedHost);
                                            adapter.setHosts(hostDevices);
                                            adapter.notifyDataSetChanged();
                                            // Once no hosts are left, the top add-device menu is
                                            // shown again.
                                            if (hostDevices.size() == 0) {
                                                topMenuLayout.setVisibility(View.VISIBLE);
                                            }
                                            // DeviceListChangedEvent makes
                                            // refreshAdapterWhenDeleteDevice, and any other
                                            // subscriber, rebind to hostDevices.
                                            EventBus.getDefault().post(new DeviceListChangedEvent());
                                            // ensureAppDir returns the device's folder path; when
                                            // it is not null, that folder is deleted. The saved
                                            // snapshot path is also emptied so the row no longer
                                            // points at a removed file.
                                            String storagePath = AppUtils.ensureAppDir(getContext(), did);
                                            if (null != storagePath) {
                                                AppUtils.deletePath(storagePath);
                                            }
                                            AppUtils.setStringPref(getContext(), did + "snapshot", "");
                                            ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_delete_success));
                                        }
                                    }
                                });
                            } else if ("-1".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.platform_error));
                            } else if ("-2".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.delete_device_failed));
                            } else if ("-3".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.the_token_overdue_invalid));
                            } else if ("-4".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.not_login));
                            }
                        } else {
                            ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.sys_err));
                        }
                        break;
                    // Device list reply: the dialog is closed, the list is merged, and then the
                    // permission prompt runs, so permissions are checked after every list load,
                    // whatever its result.
                    case 2:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null) {
                            String jsonStr = msg.obj.toString();
                            handleDeviceList(jsonStr);
                        }
                        requestPermissions();

                        break;
                    // Media id delete reply: status 0 and status -2 both count as done, and the
                    // mid is then dropped from the pending-delete table that loadHostList retries
                    // from.
                    case 4:
                        if (msg.obj != null) {
                            try {
                                JSONObject jsonObjectdelMid = new JSONObject(msg.obj.toString());
                                if (jsonObjectdelMid.has("status")) {
                                    String ret = jsonObjectdelMid.getString("status");
                                    if (ret != null) {
                                        if ("0".equals(ret) || "-2".equals(ret)) {
                                            String delMid = jsonObjectdelMid.getString("mid");
                                            Log.i("aaaa", "del mid:" + delMid);
                                            // parseInt throws on a mid that is not a number; the
                                            // inner catch prints it, and the row stays in the
                                            // table for the next retry.
                                            long delDel = ConfigStore.getInstance(getContext()).deleteDelMid(Integer.parseInt(delMid));
                                            if (delDel > 0) {
                                                Log.i("aaaa", "del_delMid:" + delMid + " ok");
                                            }

                                        }

                                    } else {
                                        ProtocolMessages.showToast(getContext(), getString(R.string.sys_err));
                                    }
                                } else {
                                    ProtocolMessages.showToast(getContext(), getString(R.string.http_request_failed));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The reply to reportCameraList is only logged.
                    case 5:
                        Log.i("aaaa", "object_report = " + msg.obj.toString());
                        break;

                    // Reply to the password upload made after a successful re-login; here -2 means
                    // the server refused the device password.
                    case 3: {
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            GsonResultBean<String> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String strStatus = gsonResultBean.getStatus();
                            if ("0".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.host_setting_success));
                            } else if ("-1".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.platform_error));
                            } else if ("-2".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.device_password_invalid));
                            } else if ("-3".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.the_token_overdue_invalid));
                            } else if ("-4".equals(strStatus)) {
                                ProtocolMessages.showToast(getActivity(), getString(R.string.not_login));
                            }
                        } else {
                            ProtocolMessages.showToast(getActivity(), getString(R.string.sys_err));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Permissions found missing by needPermission. Entries are added on every check and are
     * cleared only when the user confirms the request dialog.
     */
    private List<String> permissionsToRequest = new ArrayList<>();

    {
        // Runs at construction, before onCreate, so instance points at the newest fragment even
        // before it is attached.
        instance = this;
    }

    /**
     * Returns true and records the permission when it is not granted; a granted permission returns
     * false and is not recorded.
     */
    private boolean needPermission(String permission) {
        Log.i("aaaa", "checkSelfPermission: " + ContextCompat.checkSelfPermission(getActivity(), permission));
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            return true;
        }
        return false;
    }

    /**
     * 初始化下拉刷新布局
     */
    private void initRefreshLayout(View rootView) {
        // The layout with the custom_view id must be a PtrClassicFrameLayout, or the cast throws
        // while the view is being created.
        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.custom_view);
        refreshLayout.setPullToRefresh(false);
        // A pull starts only when checkCanDoRefresh returns atTop. refreshing marks that the
        // coming list reply must end the pull animation.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshing = true;
                loadHostList();//更新设备列表
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return atTop;
            }
        });
    }

    /**
     * Linear scan of hostDevices by did; an empty list gives false.
     */
    private boolean hasHost(String did) {
        if (hostDevices.size() > 0) {
            for (HostDevBean hostDev : hostDevices) {
                if (hostDev.did.equals(did)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each server entry holds its uid encrypted, so every entry is decrypted before it is compared
     * with the plain did. A null did or empty data gives false.
     */
    private boolean containsUid(List<Map<String, String>> data, String orignDid) {
        boolean exist = false;
        if (null != orignDid && null != data && data.size() > 0) {
            for (Map<String, String> item : data) {
                String did = CryptoUtil.decrypt(item.get("uid"));
                if (orignDid.equals(did)) {
                    return true;
                }
            }
        }
        return exist;
    }

    /**
     * Collects the missing permissions; phone state is checked only up to Android 9. The
     * explain-then-request dialog appears only when the checkPermission preference is 0, firstopen
     * is still 0 and something is missing. firstopen is then written as 1 in every case, so the
     * dialog can appear only on the first list load.
     */
    private void requestPermissions() {
        List<String> permissionNames = new ArrayList<>();
        if (needPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionNames.add("Write External Storage");
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (needPermission(Manifest.permission.READ_PHONE_STATE)) {
                permissionNames.add("Read Phone State");
            }
        }
        if (needPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionNames.add("Fine Location");
        }
        if (needPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionNames.add("Coarse Location");
        }
        if (needPermission(Manifest.permission.RECORD_AUDIO)) {
            permissionNames.add("Record Audio");
        }
        if (needPermission(Manifest.permission.CAMERA)) {
            permissionNames.add("Camera");
        }
        int checkPermission = AppUtils.getIntPref(MainActivity.instance, "checkPermission");
        int iFirstopen = AppUtils.getIntPref(MainActivity.instance, "firstopen");
        if (checkPermission == 0 && iFirstopen == 0 && permissionsToRequest.size() > 0) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.showConfirmDialog(getActivity(), getActivity().getText(R.string.dialog_hint).toString(),
                    getActivity().getString(R.string.check_permission_tip),
                    getActivity().getText(R.string.cancel).toString(),
                    getActivity().getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                            // The request is made on MainActivity.instance, so the results go to
                            // that activity and not to this fragment. The array is built before
                            // clear, so clearing does not shrink the request.
                            ActivityCompat.requestPermissions(MainActivity.instance, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 200);
                            permissionsToRequest.clear();
                        }
                    });
        }
        // Written whether or not the dialog was shown or accepted.
        AppUtils.saveIntPref(MainActivity.instance, "firstopen", 1);
        Log.i("aaaa", "requestPermissions ok");
    }

    /**
     * Calls initialize and then start on the shared DeviceClient; resetP2P releases it.
     */
    public static void startP2P() {
        DeviceClient.getInstance().initialize();
        DeviceClient.getInstance().start();
    }

    public static void resetP2P() {
        DeviceClient.getInstance().release();
    }

    /**
     * Returns a new list of the hosts whose dev_type is "B1"; the shared list itself is not
     * changed.
     */
    public static List<HostDevBean> getB1Devices() {
        List<HostDevBean> b1Devices = new ArrayList<>();
        for (HostDevBean hostData : hostDevices) {
            if ("B1".equals(hostData.dev_type)) {
                b1Devices.add(hostData);
            }
        }
        return b1Devices;
    }

    /**
     * Sends command 33110 carrying the host's ch value, but only when online is 2 (logged in). The
     * reply arrives as code 33111 in deviceHandler and fills the host's camera list.
     */
    private void requestCameraList(HostDevBean hostData) {
        if (hostData.online == 2) {
            Log.i("aaaa", "IOTYPE_USER_IPCAM_GET_CAMERA_LIST_INFO_REQ: " + hostData.did);
            CommandRequest request = new CommandRequest(hostData.did,
                    0, 33110, ProtocolMessages.IntBufferBytes.toBytes(hostData.ch));
            p2pManager.sendCommand(request);
        } else {
            Log.i("aaaa", "IOTYPE_USER_IPCAM_GET_CAMERA_LIST_INFO_REQ offline " + hostData.did);
        }
    }

    /**
     * Shows the loading dialog and posts the query; its reply goes to httpHandler case 2. In the
     * same call it resends every pending media id delete stored in ConfigStore, and each of those
     * replies is handled by case 4.
     */
    private void loadHostList() {
        loadingDialog = new CountdownProgressDialog(getActivity(), getActivity().getString(R.string.dialog_loading), true);
        loadingDialog.show();
        // The token is read from preferences; an empty did with type 1 is the query sent for the
        // device list, and the reply is matched only by the handler id.
        Map<String, String> map = new HashMap<>();
        map.put("token", AppUtils.getStringPref(getActivity(), "token"));
        map.put("did", "");
        map.put("type", "1");
        Map<String, String> url = new HashMap<>();
        url.put("url", "https://api.vendor.example/device/suit/queryDevs.html");
        new HttpTask(httpHandler, 2).execute(url, map);

        Log.i("aaaa", "getDevList");
        ArrayList<String> mids = ConfigStore.getInstance(getActivity()).getDelMids();
        if (mids.size() > 0) {
            for (String m : mids) {
                ImageLoader.requestDeleteMid(getActivity(), m, httpHandler, 4);
            }
        }
    }

    /**
     * Returns the first host with the given did, or null; the context argument plays no part in
     * the lookup.
     */
    public static HostDevBean findHost(Context context, String did) {
        HostDevBean targetHost = null;
        for (HostDevBean host : hostDevices) {
            if (null != host && host.did.equals(did)) {
                targetHost = host;
                break;
            }
        }
        return targetHost;
    }

    /**
     * Both branches use the same settings action. Android 8 and later name the app with
     * EXTRA_APP_PACKAGE, older versions with the app_package and app_uid extras. Request code 100
     * returns to onActivityResult, which checks again and asks again if notifications are still
     * off.
     */
    private void openNotificationSettings() {
        int sdk = Build.VERSION.SDK_INT;
        Intent intent = new Intent();
        if (sdk >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        }

        if (sdk < Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getContext().getPackageName());
            intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
        }
        startActivityForResult(intent, 100);
    }

    /**
     * Used below Android 7. It calls checkOpNoThrow through reflection with the
     * OP_POST_NOTIFICATION op code, the app uid and the package, and MODE_ALLOWED means enabled.
     * Any reflection failure returns true, so in that case no prompt is shown.
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Builds the fragment with an empty arguments bundle.
     */
    public static HostFragment newInstance() {
        HostFragment fragment = new HostFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Merges a device-list reply into hostDevices, the database and the peer connections. Status 0
     * adds or updates each entry and then removes local hosts the server no longer lists. Status
     * -2 means the server has no devices and clears everything. Whatever the status, it ends by
     * closing a pull refresh, redrawing the list and closing the dialog.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void handleDeviceList(String jsonStr) {
        Log.i("aaaa", "jsonStr length:" + jsonStr.length());
        Gson gson = new Gson();
        GsonResultBean<List<Map<String, String>>> resultBean = gson.fromJson(jsonStr, new TypeToken<GsonResultBean<List<Map<String, String>>>>() {
        }.getType());
        // resultBean is used without a null check, so an empty reply text throws into
        // httpHandler's catch before anything is changed.
        String status = resultBean.getStatus();
        if ("0".equals(status)) {
            List<Map<String, String>> data = resultBean.getData();
            HostDevBean lastDev = null;
            if (data != null && data.size() > 0) {
                // Each entry's uid and pwd arrive encrypted and are decrypted into the bean's did
                // and password; name and type are copied as given.
                for (Map<String, String> detail : data) {

                    HostDevBean tempDev = new HostDevBean(0,
                            CryptoUtil.decrypt(detail.get("uid")),
                            CryptoUtil.decrypt(detail.get("pwd")),
                            detail.get("name"),
                            detail.get("type"),
                            Boolean.parseBoolean(detail.get("isShareDevice")));

                    // Both numbers are parsed without a check. A missing or non-numeric value
                    // throws out of this method into httpHandler's catch, which skips the
                    // remaining entries and the closing steps.
                    tempDev.shareDeviceId = Integer.parseInt(detail.get("shareDeviceId"));
                    tempDev.remoteid = Integer.parseInt(detail.get("id"));
                    Log.i("aaaa", "device remoteid :" + tempDev.remoteid + "---did:" + tempDev.did + "--name:" + tempDev.name + "--type:" + tempDev.dev_type + "---isShareDevice:" + tempDev.isShareDevice);
                    // Every server device is tagged ppcs, which makes onConnectionStatus send a
                    // login command instead of marking the device online straight away.
                    tempDev.setPlatForm("ppcs");

                    if (detail.get("masterId") != null) {
                        tempDev.shareMasterId = Integer.parseInt(detail.get("masterId"));
                    }
                    // The row image comes from the snapshot path saved under did+"snapshot".
                    tempDev.path = AppUtils.getStringPref(getActivity(), tempDev.did + "snapshot");
                    // New device: it is inserted in the database and appended to the list, then
                    // marked for the new push scheme and registered with the client and connected.
                    if (!hasHost(tempDev.did)) {
                        long result = ConfigStore.getInstance(getContext()).insertHost(
                                tempDev.dev_type, tempDev.name, tempDev.pw, tempDev.did, 0, String.valueOf(tempDev.isShareDevice));
                        Log.i("aaaa", "add dev into local db:" + result);
                        hostDevices.add(tempDev);
                        tempDev.phonestroetime = AppUtils.getIntPref(getActivity(), tempDev.did + "recordduration");
                        tempDev.newpush = true;
                        // The row id returned by insertHost becomes the local id that later
                        // updates and deleteDevice use.
                        tempDev.id = (int) result;
                        // The listener is set only when addDevice returns non-null, but connect is
                        // called either way.
                        if (HostFragment.p2pManager.addDevice(tempDev.did) != null) {
                            HostFragment.p2pManager.setListener(tempDev.did, this);
                        }
                        Log.i("aaaa", "dev initP2PApi:" + tempDev.did);
                        HostFragment.p2pManager.connect(tempDev.did, tempDev.pw);
                    } else {
                        // Known device: server fields overwrite the bean in place and the share
                        // flag, name and password are written back to the database; its id, online
                        // state and camera lists stay as they are.
                        HostDevBean host = findHost(getContext(), tempDev.did);
                        if (null != host) {
                            host.name = tempDev.name;
                            host.pw = tempDev.pw;
                            host.isShareDevice = tempDev.isShareDevice;
                            host.shareDeviceId = tempDev.shareDeviceId;
                            host.remoteid = tempDev.remoteid;
                            host.shareMasterId = tempDev.shareMasterId;
                            host.setPlatForm(tempDev.getPlatForm());
                            ConfigStore.getInstance(getContext()).updateShareFlag(String.valueOf(tempDev.isShareDevice), host.id);
                            ConfigStore.getInstance(getContext()).updateName(tempDev.name, host.id);
                            ConfigStore.getInstance(getContext()).updatePassword(tempDev.pw, host.id);
                        }
                        // getCameraInfo returning null means the client does not hold the device,
                        // for example after a release. The device is then added, listened to and
                        // connected again.
                        if (HostFragment.p2pManager.getCameraInfo(tempDev.did) == null) {
                            HostFragment.p2pManager.addDevice(tempDev.did);
                            HostFragment.p2pManager.setListener(tempDev.did, this);
                            HostFragment.p2pManager.connect(tempDev.did, tempDev.pw);
                        }
                    }
                    // After the loop this holds the last entry of the reply, which decides below
                    // which push sync runs.
                    lastDev = tempDev;

                }
                // Hosts missing from the reply are collected first and removed after the loop,
                // because removing from hostDevices while iterating over it would throw
                // ConcurrentModificationException.
                List<HostDevBean> removedDevices = new ArrayList<>();
                for (HostDevBean hostDev : hostDevices) {
                    if (!containsUid(data, hostDev.did)) {
                        removedDevices.add(hostDev);
                        p2pManager.disconnect(hostDev.did);
                        String storagePath = AppUtils.ensureAppDir(getContext(), hostDev.did);
                        if (null != storagePath) {
                            AppUtils.deletePath(storagePath);
                        }
                        AppUtils.setStringPref(getContext(), hostDev.did + "snapshot", "");
                        ConfigStore.getInstance(getContext()).deleteDevice(hostDev.id);

                        if (!AppUtils.getStringPref(getContext(), ( hostDev.did + "_isnewpush")).equals(hostDev.did + "_isnewpush")) {
                            String map = PrefsUtil.getString(getActivity(), ( hostDev.did + "_m"), "");
                            if (map.length() > 0) {
                                ImageLoader.requestDeleteMid(getActivity(), map, httpHandler, 4);
                                PrefsUtil.remove(getActivity(), ( hostDev.did + "_m"));
                                long delAdd = ConfigStore.getInstance(getContext()).deleteAddMid(map);
                                if (delAdd > 0) {
                                    Log.i("aaaa", "del_addMid:" + map + " ok");
                                }
                            }
                        } else {
                            if (PrefsUtil.getInt(getActivity(), ( hostDev.did + "_switch")) == 1) {
                                AppUtils.unsubscribeDevice(getContext(), hostDev.did);
                            }
                        }
                    }
                }
                if (removedDevices.size() > 0) {
                    hostDevices.removeAll(removedDevices);
                }
                // Posted after every successful merge, even when nothing was removed, so
                // subscribers rebind the adapter.
                EventBus.getDefault().post(new DeviceListChangedEvent());
            } else {
                ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_no_dev));
            }
            // Unless mapping_ok is "ok", the mapping is redone. If the last device lacks the
            // new-push marker, MappingSync runs; otherwise syncPushSubscription reconciles the
            // subscriptions. An empty list leaves lastDev null, so it goes to
            // syncPushSubscription, which returns at once when there are no hosts.
            if (!PrefsUtil.getString(getContext(), "mapping_ok", "").equals("ok")) {
                Log.i("aaaa", "获取到列表在同步之后，需要重新进行同步mapping");
                PrefsUtil.putString(getContext(), "mapping_ok", "");
                if (null != lastDev && !AppUtils.getStringPref(getContext(), lastDev.did + "_isnewpush").equals(lastDev.did + "_isnewpush")) {
                    MappingSync.getInstance().startSync(getContext());
                } else {
                    syncPushSubscription(0);
                }
            }
        } else if ("-1".equals(status)) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.platform_error));
        } else if ("-2".equals(status)) {
            // Each local host gets the same push, connection and file cleanup as a removed one.
            // Here the new-push switch preference is also removed, and then the whole database
            // table and the list are emptied.
            if (hostDevices.size() > 0) {
                for (HostDevBean rDev : hostDevices) {
                    if (!AppUtils.getStringPref(getContext(), rDev.did + "_isnewpush").equals(rDev.did + "_isnewpush")) {
                        String m = PrefsUtil.getString(getActivity(), ( rDev.did + "_m"), "");
                        if (m.length() > 0) {
                            ImageLoader.requestDeleteMid(getActivity(), m, httpHandler, 4);
                            PrefsUtil.remove(getActivity(), ( rDev.did + "_m"));
                            long delAdd = ConfigStore.getInstance(getContext()).deleteAddMid(m);
                            if (delAdd > 0) {
                                Log.i("aaaa", "del_addMid:" + m + " ok");
                            }
                        }
                    } else {
                        if (PrefsUtil.getInt(getActivity(), ( rDev.did + "_switch")) == 1) {
                            AppUtils.unsubscribeDevice(getContext(), rDev.did);
                            PrefsUtil.removeInt(getContext(), ( rDev.did + "_switch"));
                        }
                    }
                    p2pManager.disconnect(rDev.did);
                    String storagePath = AppUtils.ensureAppDir(getContext(), rDev.did);
                    if (null != storagePath) {
                        AppUtils.deletePath(storagePath);
                    }
                    AppUtils.setStringPref(getContext(), rDev.did + "snapshot", "");
                }
                ConfigStore.getInstance(getActivity()).clearDevices();
                hostDevices.clear();
            }
            ProtocolMessages.showToast(getActivity(), getString(R.string.device_list_is_empty));
        } else if ("-3".equals(status)) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.the_token_overdue_invalid));
        } else if ("-4".equals(status)) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.not_login));
        }
        // Runs after every status; the adapter and refreshLayout are checked because a reply can
        // arrive before the view exists.
        if (null != refreshLayout && refreshing) {
            refreshing = false;
            refreshLayout.refreshComplete();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Sends a JSON object mapping each camera's channelId to its sequence, both as strings;
     * cameras (channel 0, sequence 5) and (channel 1, sequence 7) give {"0":"5","1":"7"}. The did
     * is sent encrypted. A null or empty list sends nothing, and the reply reaches httpHandler
     * case 5.
     */
    private void reportCameraList(String orignDid, List<ProtocolMessages.AuthHeader> camList) {
        JsonObject chanJson = new JsonObject();
        if (null != camList && camList.size() > 0) {
            for (ProtocolMessages.AuthHeader cam : camList) {
                chanJson.addProperty(String.valueOf(cam.channelId), String.valueOf(cam.sequence));
            }
            Map<String, String> map = new HashMap<>();
            map.put("token", AppUtils.getStringPref(getActivity(), "token"));
            map.put("did", CryptoUtil.encrypt(orignDid));
            map.put("data", chanJson.toString());
            Log.i("aaaa", "data = " + map.get("data"));
            Map<String, String> url = new HashMap<>();
            url.put("url", "http://www.cloud.example/devicechild/report.html");
            new HttpTask(httpHandler, 5).execute(url, map);
        }
    }

    /**
     * Static entry point that uses instance for its context. It packs the push id with the
     * did+"_na" and did+"_nb" preference strings through ThreeBlockBytes and sends them as command
     * 1310, but only to logged-in ppcs hosts; unknown dids are ignored.
     */
    public static void sendPushIds(String pushId, String did) {
        HostDevBean hostData = findHost(instance.getContext(), did);
        if (null == hostData) {
            return;
        }
        if (hostData.online == 2 && hostData.getPlatForm().equals("ppcs")) {
            String mCurrentNa = PrefsUtil.getString(instance.getActivity(), ( did + "_na"), "");
            String mCurrentNb = PrefsUtil.getString(instance.getActivity(), ( did + "_nb"), "");
            byte[] cmdBytes = ProtocolMessages.ThreeBlockBytes.toBytes(pushId.getBytes(), mCurrentNa.getBytes(), mCurrentNb.getBytes());
            CommandRequest request = new CommandRequest(hostData.did, 0, 1310, cmdBytes);
            p2pManager.sendCommand(request);
        }
    }

    /**
     * Turns host.online into a yes or no for opening the device. 0 and 1 show a toast and refuse,
     * 2 allows, and 3 asks for the correct password and refuses for now. Any other value returns
     * false without a message.
     */
    public boolean checkOnline(Context mContext, HostDevBean host) {
        boolean isOnline = false;
        switch (host.online) {
            case 0:
                ProtocolMessages.showToast(mContext, mContext.getString(R.string.connstus_disconnect));
                isOnline = false;
                break;
            case 1://连接中
                ProtocolMessages.showToast(mContext, mContext.getString(R.string.connstus_connecting));
                isOnline = false;
                break;
            case 2://完成连接
                isOnline = true;
                break;
            case 3://错误密码
                //输入正确密码
                PasswordInputDialog inputDialog = new PasswordInputDialog();
                // On confirm with a non-empty password, the row switches to connecting and the new
                // password is stored on the bean. It is sent in login command 0x0010; since
                // iswrongpwd is still set, a successful login reply then uploads it to the server.
                inputDialog.showInputDialog(mContext, getActivity().getString(R.string.host_input_correct_pwd),
                        getActivity().getString(R.string.cancel),
                        getActivity().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                inputDialog.dismissDialog();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (inputDialog.getInputText().length() == 0) {
                                    ProtocolMessages.showToast(getContext(), getString(R.string.login_pwd_empt));
                                    return;
                                }
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                inputDialog.dismissDialog();
                                // The online state is changed and redrawn before sending, so the
                                // row shows connecting while the login is pending.
                                host.online = 1;
                                adapter.notifyDeviceChanged(host.did);
                                host.pw = inputDialog.getInputText();
                                CommandRequest request = new CommandRequest(host.did, 0, 0x0010,
                                        ProtocolMessages.PaddedBlockBytes.toBytes(host.pw.getBytes()));
                                p2pManager.sendCommand(request);
                            }
                        });
                isOnline = false;
                break;
        }
        return isOnline;
    }

    /**
     * Starts the system crop screen on the given uri for a square JPEG of cropSize pixels, written
     * back to that same uri with read and write grants. Nothing starts without imageFile, and the
     * result comes back with request code 12.
     */
    public void cropImage(Uri cropUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(cropUri, "image/*");
        if (null != imageFile) {
            intent.putExtra("output", cropUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("crop", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", cropSize);
            intent.putExtra("outputY", cropSize);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Handles device replies on the main thread. Each message carries did and resp in its bundle,
     * and what is the reply command code. Unknown dids are dropped, and after any handled code the
     * host's row is redrawn.
     */
    private Handler deviceHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle reply = msg.getData();
            byte[] resp = reply.getByteArray("resp");
            String did = reply.getString("did");
            //同一个did
            HostDevBean hostData = findHost(getContext(), did);
            if (hostData == null) {
                return;
            }
            Log.i("aaaa", "connect did:" + did + "--msg.what:" + msg.what + "--host:" + hostData);
            switch (msg.what) {
                case 16:
                    //设备登录返回
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Login reply (code 16): the first int is 0 on success, and the second int is
                    // checked for 2 to mark the new push scheme. On success the host goes online
                    // and its camera list is requested.
                    int protocolVersion = ByteUtil.readInt(resp, 0);
                    int loginResult = ByteUtil.readInt(resp, 4);
                    if (protocolVersion == 0) {//登录成功
                        hostData.online = 2;
                        requestCameraList(hostData);
                        // For one fixed did, an extra camera entry with channel 0 and sequence
                        // 1111 is added right after the list request. A later 33111 reply that
                        // carries cameras clears it.
                        if (hostData.did.equals("SDMC-000023-JKTVN")) {
                            ProtocolMessages.AuthHeader inAuthHeader = new ProtocolMessages.AuthHeader();
                            inAuthHeader.version = 0;
                            inAuthHeader.sessionId = 1;
                            inAuthHeader.channelId = 0;
                            inAuthHeader.payload = "265test".getBytes();
                            inAuthHeader.sequence = 1111;
                            hostData.addStCamera(inAuthHeader);
                        }

                        Log.i("aaaa", "tany---did:" + hostData.did + "token:" + loginResult);
                        // A value of 2 stores the new-push marker, which the deletion and mapping
                        // code later checks. If the context is already gone, the handler returns
                        // before the row is redrawn.
                        if (loginResult == 2) {
                            if (getContext() == null) {
                                return;
                            }
                            if (!AppUtils.getStringPref(getContext(), (  hostData.did + "_isnewpush")).equals( hostData.did + "_isnewpush")) {
                                AppUtils.setStringPref(getContext(), (  hostData.did + "_isnewpush"), hostData.did + "_isnewpush");
                            }
                            // The subscription array is searched by substring in each entry's
                            // text, so a did found anywhere in an entry counts as subscribed.
                            boolean isSubed = false;
                            for (int c = 0; c < PushConfig.getInstance().subscriptions.length(); c++) {
                                try {
                                    if (PushConfig.getInstance().subscriptions.get(c).toString().contains( hostData.did)) {
                                        isSubed = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A new subscription is made only when the device is not yet
                            // subscribed and its _switch preference is not 0. A success (result 1)
                            // stores switch 1 and appends {"DID": did, "CH": "10001"} to the
                            // in-memory array.
                            int subscribstatus = PrefsUtil.readInt(getContext(), (  hostData.did + "_switch"));
                            if (!isSubed && subscribstatus != 0) {
                                int result1 = PushConfig.getInstance().enableSubscribe(true, hostData.did, "YOUR_PUSH_APP_NAME", 10001);
                                Log.i("aaaa", "enableSubscrib login add did:" + hostData.did + "--ret:" + result1);
                                if (result1 == 1) {
                                    PrefsUtil.putInt(getContext(), (  hostData.did + "_switch"), 1);
                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("DID", hostData.did);
                                        obj.put("CH", "10001");
                                        PushConfig.getInstance().subscriptions.put(obj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Set after a wrong-password reply or status: the password that just
                        // worked is uploaded (reply to httpHandler case 3), and the flag is
                        // cleared so the upload happens only once.
                        if (hostData.iswrongpwd) {
                            Map<String, String> map = new HashMap<>();
                            map.put("utoken", AppUtils.getStringPref(getActivity(), "token"));
                            map.put("did", CryptoUtil.encrypt(hostData.did));
                            map.put("pwd", CryptoUtil.encrypt(hostData.pw));
                            Map<String, String> url = new HashMap<>();
                            url.put("url", "https://api.vendor.example/device/editDevPwd.html");
                            new HttpTask(httpHandler, 3).execute(url, map);
                            hostData.iswrongpwd = false;
                        }
                    } else {//帐号密码错误
                        // Any nonzero first int counts as a wrong password. The row shows state 3,
                        // and checkOnline will ask for a new password.
                        hostData.online = 3;
                        hostData.iswrongpwd = true;
                    }
                    break;
                // Reply layout: power is the first int and signal the second.
                case 33087:
                    //获取信号和电量
                    hostData.power = ByteUtil.readInt(resp, 0);
                    hostData.signal = ByteUtil.readInt(resp, 4);
                    break;
                //get device name
                case 1030:
                    // Layout is one result byte followed by a 24-byte name, so resp must hold at
                    // least 25 bytes. The name is kept only when the result byte is 0.
                    int result = ByteUtil.readByte(resp);
                    byte[] targets = new byte[24];
                    System.arraycopy(resp, 1, targets, 0, 24);
                    String deviceName = ProtocolMessages.decodeUtf8(targets);
                    if (result == 0) {
                        hostData.name = deviceName;

                    }
                    break;
                case 33077:
                    //设置当前模式
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A result byte of 0 means the mode was set; no host field changes either way.
                    int ret = ByteUtil.readByte(resp);
                    if (ret == 0) {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_fail));
                    }
                    break;
                //设置布防状态
                case 1028:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The reply carries only a result byte, so on success the guard flag is
                    // flipped: 1 becomes 0 and any other value becomes 1.
                    ret = ByteUtil.readByte(resp);
                    if (ret == 0) {
                        if (hostData.guard == 1) {
                            hostData.guard = 0;
                        } else {
                            hostData.guard = 1;
                        }
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_success));

                    } else {
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_setting_fail));
                    }

                    break;
                case 1026:
                    //设置布防状态
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Here the result byte sets the flag directly: 0 gives guard 0 and anything
                    // else gives guard 1.
                    ret = ByteUtil.readByte(resp);
                    if (ret == 0) {
                        hostData.guard = 0;
                    } else {
                        hostData.guard = 1;
                    }
                    break;
                case 1096:
                    //获取设备下属的设备通道列表
                    int channelNum = ByteUtil.readInt(resp, 0);
                    // The list is cleared before parsing, so an empty or short reply leaves the
                    // host with no channels. Entries of ChannelInfo.getSize() bytes follow a
                    // 4-byte count. The loop stops at the count or at the first entry that would
                    // run past resp: with size S, entry 1 spans 4+S to 4+2S and is read only if
                    // 4+2S ≤ resp.length.
                    hostData.clearCamList();
                    if (channelNum > 0 && resp.length >= 96) {
                        byte[] tempChannelBuf = new byte[ProtocolMessages.ChannelInfo.getSize()];
                        for (int index = 0; index < channelNum
                                && 4 + ProtocolMessages.ChannelInfo.getSize() * (index + 1) <= resp.length; ++index) {
                            System.arraycopy(resp, 4 + ProtocolMessages.ChannelInfo.getSize() * index, tempChannelBuf, 0, ProtocolMessages.ChannelInfo.getSize());
                            ProtocolMessages.ChannelInfo cam = new ProtocolMessages.ChannelInfo(tempChannelBuf);
                            hostData.addCamera(cam);
                        }
                    }
                    break;
                case 33111:
                    //IOTYPE_USER_IPCAM_GET_CAMERA_LIST_INFO_RESP: 摄像头数量 + 摄像头信息列表
                    Log.i("aaaa", "data = " + Arrays.toString(resp));
                    int camCount = ByteUtil.readInt(resp, 0);
                    // Unlike 1096, the old list is kept when the count is 0 or resp is shorter
                    // than 52 bytes. Entries are AuthHeader.getSize() bytes after the 4-byte
                    // count, bounded the same way.
                    if (camCount > 0 && resp.length >= 52) {
                        hostData.clearstCamList();
                        byte[] tempCamBytes = new byte[ProtocolMessages.AuthHeader.getSize()];
                        for (int index = 0; index < camCount
                                && 4 + ProtocolMessages.AuthHeader.getSize() * (index + 1) <= resp.length; ++index) {
                            System.arraycopy(resp, 4 + ProtocolMessages.AuthHeader.getSize() * index, tempCamBytes, 0, ProtocolMessages.AuthHeader.getSize());
                            ProtocolMessages.AuthHeader cam = new ProtocolMessages.AuthHeader(tempCamBytes);
                            Log.i("GET_CAMERA_LIST_RESP", "cam name = " + ProtocolMessages.decodeUtf8(cam.payload));
                            hostData.addStCamera(cam);
                        }
                        // Each parsed list is reported to the server, keyed by channel.
                        reportCameraList(did, hostData.getstCamList());
                    }
                    break;
            }
            // Redraws the row for every code handled above, and also for codes no case matches.
            adapter.notifyDeviceChanged(did);
        }
    };


    /**
     * Copies the did and the data into a message whose what is codes[0] and hands it to
     * deviceHandler. All parsing therefore happens there, on the main looper, in the order replies
     * arrive.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        Log.i("aaaa", "onResponse: " + event.did);
        ResponseData respData = event.response;
        byte[] data = respData.data;
        int[] ioCtrlInfo = respData.codes;
        Log.i("aaaa", "onCmdIn: " + ioCtrlInfo[0]);
        //设备标识
        String did = event.did;

        Bundle data1 = new Bundle();
        data1.putString("did", did);
        data1.putByteArray("resp", data);
        Message message = deviceHandler.obtainMessage();
        message.what = ioCtrlInfo[0];
        message.setData(data1);
        deviceHandler.sendMessage(message);
    }

    /**
     * Empty callbacks of DeviceCallback; this fragment acts only on responses, connection status
     * and notifications.
     */
    @Override
    public void onDeviceList(ArrayList<DeviceInfo> result) {
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
    }

    @Override
    public void onDeviceStatus(DeviceEvent event) {
    }

    /**
     * Updates the online state from the connection status and drives login for ppcs devices.
     */
    @Override
    public void onConnectionStatus(DeviceEvent event) {

        if (event != null) {
            String did = event.did;
            Bundle data1 = new Bundle();
            data1.putString("did", did);
            data1.putByteArray("resp", null);
            // Nothing is done while the fragment is detached; otherwise the status is handled on
            // the UI thread.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostDevBean hostData = findHost(getContext(), did);
                    if (null == hostData) {
                        return;
                    }
                    // Status 1 connecting and 0 disconnected map straight to online values 1 and
                    // 0, and a disconnect also closes the loading dialog. Status 3 marks a wrong
                    // password. Status 2 depends on the platform.
                    switch (event.status) {
                        case 1:
                            hostData.online = 1;
                            break;
                        case 0:
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            hostData.online = 0;
                            break;
                        case 2:
                            String platform = hostData.getPlatForm();
                            // For "other" devices the connection itself counts as logged in, and a
                            // pending re-entered password is uploaded here. Devices of other
                            // platforms stay at connecting until the login reply arrives.
                            if ("other".equals(platform)) {
                                hostData.online = 2;
                                if (hostData.iswrongpwd) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("utoken", AppUtils.getStringPref(getActivity(), "token"));
                                    map.put("did", CryptoUtil.encrypt(hostData.did));
                                    map.put("pwd", CryptoUtil.encrypt(hostData.pw));
                                    Map<String, String> url = new HashMap<>();
                                    url.put("url", "https://api.vendor.example/device/editDevPwd.html");
                                    new HttpTask(httpHandler, 3).execute(url, map);
                                    hostData.iswrongpwd = false;
                                }
                            } else {
                                hostData.online = 1;
                                // Login payload: the password, then a byte that is 0 for shared
                                // devices and 1 for owned ones, then a byte that is 0 for English
                                // and 1 for other languages. The reply comes back as code 16 in
                                // deviceHandler.
                                byte[] resp = ProtocolMessages.PaddedBlockBytes.toBytes(hostData.pw.getBytes(),
                                        (byte) (hostData.isShareDevice ? 0 : 1)
                                        , (byte) (LanguageUtil.getLanguage(getContext()).equals("en") ? 0 : 1));
                                CommandRequest reply1 = new CommandRequest(did, 0, 0x0010, resp);
                                HostFragment.p2pManager.sendCommand(reply1);
                                Log.i("aaaa", "IOCTRL_DEV_LOGIN:" + did);
                            }

                            break;
                        // Sets iswrongpwd so that, once a new password logs in, it is uploaded to
                        // the server.
                        case 3:
                            hostData.online = 3;
                            hostData.iswrongpwd = true;
                            break;
                        default:
                            break;
                    }
                    // Redraws the row for every status, including ones the switch ignores.
                    adapter.notifyDeviceChanged(hostData.did);
                }
            });
        }
    }

    /**
     * item is the adapter position and is used directly as an index into hostDevices.
     */
    @Override
    public void onSettingClick(int item) {
        Intent intent = new Intent(getActivity(), HostSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("hostName", hostDevices.get(item).name);
        bundle.putString("_did", hostDevices.get(item).did);
        bundle.putString("dev_type", hostDevices.get(item).dev_type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the gallery picker with request code 11. The output extra points at imageFile as a
     * file uri up to Android 7.0 and through the FileProvider authority on later versions. If
     * getting the uri fails, for example with no imageFile, the error is printed and the picker
     * still opens.
     */
    public void pickImage() {
        //使用意图调用本地相册
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                intent.putExtra("output", Uri.fromFile(imageFile));
            } else {
                intent.putExtra("output", FileProvider.getUriForFile(getContext(), "com.raltazo.acebell.fileprovider", imageFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 11);
    }

    //刷新显示
    public void refreshItem(String did, String status) {
        // Redraws one row from any thread; the status argument is not used.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDeviceChanged(did);
            }
        });
    }

    /**
     * Opens the doorbell list for a host only when checkOnline allows it and the host has at least
     * one camera. Otherwise a dialog says no doorbell is attached.
     */
    @Override
    public void onItemClick(int item) {

        if (checkOnline(getActivity(), hostDevices.get(item))) {
            // getstCamList is the list filled by the 33111 reply and by type 2 notifications.
            if (hostDevices.get(item).getstCamList().size() == 0) {
                AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
                alertDialog.showSingleButtonDialog(getContext(),
                        getText(R.string.dialog_hint).toString(),
                        getText(R.string.host_no_doorbell).toString(),
                        getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                return;
            }
            // Skipped while DoorListActivity reports itself in the foreground, so the screen is
            // not stacked twice.
            if (DoorListActivity.isForeground != 1) {
                Intent intent = new Intent(getActivity(), DoorListActivity.class);
                intent.putExtra("_did", hostDevices.get(item).did);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns at once when there are no hosts or no push token. The rest runs on a new worker
     * thread: on check result 1 it refreshes server info, subscribes missing devices and drops
     * stale subscriptions; on -113 it subscribes every device marked new-push. synchronized only
     * covers starting the thread, not the work inside it.
     */
    public synchronized void syncPushSubscription(int flag) {
        if (!(hostDevices.size() > 0))
            return;
        if (!(( PushConfig.token != null && PushConfig.token.length() > 0)))
            return;
        HostDevBean tempDev = hostDevices.get(0);
        String isNewCat = AppUtils.getStringPref(getActivity(), ( tempDev.did + "_isnewpush"));
        Log.i("aaaa", "hostFragmentInstance.getContext():" + getActivity());
        Log.i("aaaa", "syncpushstatus flag:" + flag);

        // The thread reads hostDevices and the subscription array without locks, and getContext
        // can become null while it runs. Some checks return early, while other preference calls
        // are made with whatever getContext returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                // Once synced is true, the result is taken as 1 without calling checkSubscribe.
                if (synced) {
                    Log.i("aaaa", "此次打开app已经同步，无需同步推送");
                    ret = 1;
                } else {
                    ret = PushConfig.getInstance().checkSubscribe();
                }

                Log.i("aaaa", "checkSubscrib ret:" + ret);
                if (ret == 1) {
                    synced = true;

                    for (HostDevBean host : hostDevices) {
                        if (getContext() != null) {
                            String info = AppUtils.getStringPref(getContext(), (  host.did + "serverinfo"));
                            // Server info is requested again when none is saved or the saved time,
                            // in seconds, is over a day old: saved 1000 and now 90000 gives 89000
                            // > 86400, so it is fetched. Otherwise the saved text is passed to
                            // setServerInfo.
                            int time = PrefsUtil.getInt(getContext(), (  host.did + "serverinfotime"));
                            if (info.length() == 0) {
                                PushConfig.getInstance().requestServerInfo(host.did);
                            } else if (System.currentTimeMillis() / 1000 - time > 24 * 3600) {
                                PushConfig.getInstance().requestServerInfo(host.did);
                            } else {
                                PushConfig.getInstance().setServerInfo(host.did, info);
                            }
                        }

                        // A device already present in the subscription array has its switch
                        // preference forced to 1.
                        boolean isSubed = false;
                        for (int c = 0; c < PushConfig.getInstance().subscriptions.length(); c++) {
                            try {
                                if (PushConfig.getInstance().subscriptions.get(c).toString().contains( host.did)) {
                                    isSubed = true;
                                    if (getContext() == null) {
                                        return;
                                    }
                                    PrefsUtil.putInt(getContext(), (  host.did + "_switch"), 1);
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        int subscribstatus = PrefsUtil.readInt(getContext(), (  host.did + "_switch"));
                        // A new-push device that is missing from the array is subscribed only when
                        // its switch preference is not 0. A subscribed device, or one not marked
                        // new-push, is subscribed again only when LANGUAGE_CHANGE is "yes".
                        if (!isSubed && host.newpush) {
                            if (subscribstatus != 0) {
                                int result = PushConfig.getInstance().enableSubscribe(true, host.did, "YOUR_PUSH_APP_NAME", 10001);
                                Log.i("aaaa", "enableSubscrib new did:" + host.did + "--ret:" + result);
                                if (result == 1) {
                                    PrefsUtil.putInt(getContext(), (  host.did + "_switch"), 1);
                                }
                            }
                        } else {
                            String lang = AppUtils.getStringPref(getContext(), "SP_LANGUAGE");
                            String mapping = AppUtils.getStringPref(getContext(), "LANGUAGE_CHANGE");
                            // Resubscribing with the same arguments is what carries a changed
                            // language setting; the lang value itself is only logged.
                            if (mapping != null && mapping.equals("yes")) {
                                int result = PushConfig.getInstance().enableSubscribe(true, host.did, "YOUR_PUSH_APP_NAME", 10001);
                                Log.i("aaaa", "enableSubscrib update lang did:" + host.did + "--lang:" + lang + "--ret:" + result);
                            }
                        }
                    }
                    // Reset after the loop, so a language change is pushed once for all hosts.
                    AppUtils.setStringPref(getContext(), "LANGUAGE_CHANGE", "no");
                    // Stale subscriptions are searched only when the array has more entries than
                    // there are hosts. Each entry whose text contains no known did is
                    // unsubscribed, its preferences are cleared, and it is marked in del.
                    if (PushConfig.getInstance().subscriptions.length() > hostDevices.size()) {
                        int del[] = new int[PushConfig.getInstance().subscriptions.length()];
                        for (int q = 0; q < PushConfig.getInstance().subscriptions.length(); q++) {
                            try {
                                String did = PushConfig.getInstance().subscriptions.get(q).toString();
                                boolean sameDId = false;
                                for (HostDevBean hostDev : hostDevices) {
                                    if (did.contains(hostDev.did)) {
                                        sameDId = true;
                                        break;
                                    }
                                }
                                if (!sameDId) {
                                    // For entries shaped like the one built at login,
                                    // {"DID":"...", ...}, the prefix {"DID":" is 8 characters, so
                                    // substring(8, 25) takes the 17 characters after it as the
                                    // did. A shorter entry text makes substring throw, and that
                                    // exception is not caught here.
                                    Log.i("aaaa", did.substring(8, 25));
                                    String info = AppUtils.getStringPref(getContext(), (  did.substring(8, 25) + "serverinfo"));
                                    int time = PrefsUtil.getInt(getContext(), (  did.substring(8, 25) + "serverinfotime"));
                                    if (info.length() == 0) {
                                        PushConfig.getInstance().requestServerInfo(did.substring(8, 25));
                                    } else if (System.currentTimeMillis() / 1000 - time > 24 * 3600) {
                                        PushConfig.getInstance().requestServerInfo(did.substring(8, 25));
                                    } else {
                                        PushConfig.getInstance().setServerInfo(did.substring(8, 25), info);
                                    }
                                    int result = PushConfig.getInstance().enableSubscribe(false, did.substring(8, 25), "YOUR_PUSH_APP_NAME", 10001);
                                    Log.i("aaaa", "enableSubscrib del did:" + did.substring(8, 25) + "--ret:" + result);
                                    PrefsUtil.removeInt(getContext(), ( did.substring(8, 25) + "_switch"));
                                    AppUtils.setStringPref(getContext(), (  did.substring(8, 25) + "serverinfo"), "");
                                    PrefsUtil.removeInt(getContext(), ( did.substring(8, 25) + "serverinfotime"));
                                    // Entries are only marked in this pass; removing them here
                                    // would shift the indices the loop is still reading.
                                    del[q] = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // 倒序删除，避免下标偏移
                        for (int q = del.length - 1; q >= 0; q--) {
                            // Marks at 1 and 3 are removed as 3 then 1, so index 1 still points at
                            // the intended entry when its turn comes.
                            if (del[q] == 1) {
                                try {
                                    Log.i("aaaa", "del sub did:" + PushConfig.getInstance().subscriptions.get(q).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PushConfig.getInstance().subscriptions.remove(q);
                            }
                        }

                    }

                } else if (ret == -113) {
                    //同步失败，需要本地订阅
                    for (HostDevBean host : hostDevices) {
                        // Only new-push hosts whose switch preference is not 0 are subscribed
                        // here, and a missing context stops the whole loop.
                        if (getContext() == null) {
                            return;
                        }
                        int subscribstatus = PrefsUtil.readInt(getContext(), (  host.did + "_switch"));
                        if (!host.newpush) {
                            continue;
                        }
                        if (subscribstatus != 0) {
                            int result = PushConfig.getInstance().enableSubscribe(true, host.did, "YOUR_PUSH_APP_NAME", 10001);
                            Log.i("aaaa", "enableSubscrib all add did:" + host.did + "--ret:" + result);
                            if (result == 1) {
                                PrefsUtil.putInt(getContext(), (  host.did + "_switch"), 1);
                            }
                        }
                    }


                }

            }
        }).start();
    }

    /**
     * Handles device notifications: type 0 opens the live call screen, type 2 rebuilds a host's
     * camera list from the event data. Other types are only logged.
     */
    @Override
    public void onNotify(String did, int msgType, int channelId, byte[] eventData) {
        Log.i("aaaa", "notify did:" + did + "--action:" + msgType + "--channel:" + channelId);
        switch (msgType) {
            case 0://来电
                // Nothing happens while a live, timeline playback or recording screen is active,
                // so a second call screen never opens over them.
                if (RealLive00Activity.isLiveActive == 1 || TimeLinePlaybackActivity.isCreated == 1 || PlayRecordActivity.activeInstances == 1) {
                    return;
                }
                HostDevBean hostData = findHost(getContext(), did);
                if (hostData != null) {
                    requestCameraList(hostData);
                }
                // The camera list is still requested when the app has no started activity; only
                // the call screen is skipped then.
                if (IhomeCareApp.getInstance().activityCount == 0) {
                    return;
                }
                //打开拨打电话界面
                if (hostData != null) {
                    Intent intent = new Intent(getActivity(), RealLive00Activity.class);
                    intent.putExtra("did", did);
                    // The caller name is read from stCamList at index channelId, so that list must
                    // already hold that index.
                    intent.putExtra("devName", ProtocolMessages.decodeUtf8(hostData.getstCamList().get(channelId).payload));
                    intent.putExtra("pushflag", true);
                    intent.putExtra("dsIndex", channelId);
                    startActivity(intent);
                }
                break;
            case 2://拔插门装
                HostDevBean host = findHost(getContext(), did);
                if (null != host) {
                    // The event data holds the count at offset 8 and entries from offset 12. Each
                    // entry is read only if it ends within the data, and the list is cleared
                    // first.
                    int channelNum = ByteUtil.readInt(eventData, 8);
                    byte[] tempCamByts = new byte[ProtocolMessages.AuthHeader.getSize()];
                    host.clearstCamList();
                    for (int index = 0; index < channelNum
                            && 12 + ProtocolMessages.AuthHeader.getSize() * (index + 1) <= eventData.length; ++index) {
                        System.arraycopy(eventData, 12 + ProtocolMessages.AuthHeader.getSize() * index, tempCamByts, 0, ProtocolMessages.AuthHeader.getSize());
                        ProtocolMessages.AuthHeader camera = new ProtocolMessages.AuthHeader(tempCamByts);
                        Log.i("aaaa", "notify cam did:" + ProtocolMessages.decodeUtf8(camera.payload));
                        Log.i("aaaa", "notify cam type:" + camera.channelId);
                        host.addStCamera(camera);
                    }
                    //刷新门铃
                    if (DoorListActivity.isForeground == 1) {
                        DoorListActivity.refreshList(did);
                    }
                }
            // Case 2 falls through to here, which only leaves the switch.
            default:
                break;
        }
    }

    /**
     * Request 1 reloads after adding a device. 10 and 11 lead to cropping, 12 stores the cropped
     * image, and 100 checks notifications again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The callback is set again even when data is null, but the list is reloaded
                    // and success is shown only when data is present.
                    HostFragment.p2pManager.setCallback(this);
                    if (data != null) {
                        //添加设备
                        loadHostList();
                        ProtocolMessages.showToast(getActivity(), getString(R.string.add_success));
                    }
                }
                break;
            case 10:
                // Request 10 crops imageFile through its FileProvider uri, not through the
                // returned intent.
                if (null != imageFile) {
                    imageUri = FileProvider.getUriForFile(getActivity(), "com.raltazo.acebell.fileprovider", imageFile);
                    cropImage(imageUri);
                }
                break;
            case 11:
                // Request 11 crops whatever image the picker returned.
                if (data != null && data.getData() != null) {
                    if (data.getData() != null) {
                        imageUri = data.getData();
                        cropImage(imageUri);
                    }
                }
                break;
            case 12:
                //cropImage
                if (null != imageFile) {
                    // The did is the first 17 characters of the file name: for ".../<17-char
                    // did>_x.jpg", the substring starts right after the last "/" and ends 17
                    // characters later. A shorter name makes substring throw. The path is saved
                    // under did+"_fullimage" and that row is redrawn.
                    String absolutePath = imageFile.getAbsolutePath();
                    String curdid = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.lastIndexOf("/") + 1 + 17);
                    Log.i("tank_img", "filepath:" + absolutePath + "--name:" + curdid);
                    AppUtils.setStringPref(getActivity(), ( curdid + "_fullimage"), absolutePath);
                    if (adapter != null) {
                        adapter.notifyDeviceChanged(curdid);
                    }
                }
                break;
            case 100:
                // After returning from settings, the same check as in onCreate runs: reflection
                // below Android 7, NotificationManagerCompat from then on. Confirming the dialog
                // opens the settings again, so the loop repeats until notifications are on or the
                // user cancels.
                if (Build.VERSION.SDK_INT < 24) {
                    if (!isNotificationEnabled(getContext())) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.showConfirmDialog(getContext(),
                                getText(R.string.dialog_hint).toString(),
                                getText(R.string.notification_check).toString(),
                                getText(R.string.cancel).toString(),
                                getText(R.string.ok).toString(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                        openNotificationSettings();
                                    }
                                });
                    }
                } else {
                    if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.showConfirmDialog(getContext(),
                                getText(R.string.dialog_hint).toString(),
                                getText(R.string.notification_check).toString(),
                                getText(R.string.cancel).toString(),
                                getText(R.string.ok).toString(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageDialog.dismiss();
                                        openNotificationSettings();
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * 实现Fragment的单击监听方法
     *
     * @param view
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The refresh icon reloads the list. Either add control shows a sheet with cancel,
        // automatic pairing and QR pairing, in that order, and both pairing options return through
        // request code 1.
        PromptDialog promptDialog;
        switch (view.getId()) {
            case R.id.iv_refresh_dev:
                loadHostList();
                break;
            case R.id.tv_add_dev:
            case R.id.iv_icon_add_dev:
                promptDialog = new PromptDialog(getActivity());
                promptDialog.getDefaultBuilder().round(10).sheetCellPad(10);
                promptDialog.getDefaultBuilder().textColor(getResources().getColor(R.color.color_text1)).textSize(18);

                PromptButton item1 = new PromptButton(getString(R.string.cancel), null);
                item1.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                PromptButton item2 = new PromptButton(getString(R.string.add_qrcode_paired), qrAddListener);
                item2.setTextColor(getActivity().getResources().getColor(R.color.color_text1));
                PromptButton item3 = new PromptButton(getString(R.string.add_auto_paired), autoAddListener);
                item3.setTextColor(getActivity().getResources().getColor(R.color.color_text1));
                // The boolean argument is passed to showAlertSheet along with the title and
                // buttons.
                promptDialog.showAlertSheet(getString(R.string.wifi_type_select), true,
                        item1,
                        item3,
                        item2);
                break;
        }
    }

    /**
     * Records the screen height, marks MainActivity active and takes the client. When the shared
     * list is empty, it is loaded from the database and then refreshed from the server. After
     * that, notifications are checked and a dialog offers the settings screen if they are off.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        Log.i("aaaa", "hostfragment create startflag:" + MainActivity.isActive);
        // Logged before being set, so the log shows the previous value.
        MainActivity.isActive = 1;
        instance = this;

        p2pManager = DeviceClient.getInstance();
        if (null == p2pManager) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.init_fail));
            return;
        }
        // Because hostDevices is static, a recreated fragment finds it filled and skips both the
        // database load and the server query.
        if (hostDevices.size() == 0) {
            hostDevices = ConfigStore.getInstance(getContext()).getDevices(0);
            Log.i("aaaa", "HostFragment.mHostDatas size:" + hostDevices.size());
            loadHostList();
        }

        // Below Android 7 the app-op is checked through reflection; from Android 7 on,
        // NotificationManagerCompat answers directly.
        if (Build.VERSION.SDK_INT < 24) {
            if (!isNotificationEnabled(getContext())) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.showConfirmDialog(getContext(),
                        getText(R.string.dialog_hint).toString(),
                        getText(R.string.notification_check).toString(),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                openNotificationSettings();
                            }
                        });
            }
        } else {
            if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.showConfirmDialog(getContext(),
                        getText(R.string.dialog_hint).toString(),
                        getText(R.string.notification_check).toString(),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                openNotificationSettings();
                            }
                        });
            }
        }
    }

    /**
     * Builds the list view. It registers for EventBus here and unregisters in onDestroyView, so
     * list events are received only while the view exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host, container, false);
        offsetView = view.findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 0, offsetView);
        // Registered here rather than in onCreate, matching the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(R.string.host_doorbell);

        //RecyclerView使用和adapter
        adapter = new HostListAdapter2(getActivity(), hostDevices);
        hostRecycler = view.findViewById(R.id.rv_host);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        //给rvList设置布局管理器
        hostRecycler.setLayoutManager(manager);
        manager.setOrientation(RecyclerView.VERTICAL);
        // The adapter holds hostDevices; setHosts in onResume and on DeviceListChangedEvent
        // rebinds it to whatever list the static field holds then.
        hostRecycler.setAdapter(adapter);
        //去除默认动画
        hostRecycler.setItemAnimator(null);
        // canScrollVertically(-1) is false only at the top, which is the one position where
        // checkCanDoRefresh lets a pull start.
        hostRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (hostRecycler.canScrollVertically(-1)) {
                    atTop = false;
                } else {
                    atTop = true;
                }
            }
        });
        //设置item更多互动listener
        adapter.setOnActionListener(this);
        refreshButton = (ImageView) view.findViewById(R.id.iv_refresh_dev);
        refreshButton.setOnClickListener(this);
        addDevButton = (ImageView) view.findViewById(R.id.iv_icon_add_dev);
        addDevText = (TextView) view.findViewById(R.id.tv_add_dev);
        topMenuLayout = (RelativeLayout) view.findViewById(R.id.rl_top_menu);
        addDevButton.setOnClickListener(this);
        addDevText.setOnClickListener(this);
        //设置下拉刷新
        initRefreshLayout(view);

        return view;
    }

    /**
     * Unregisters only if registered, so a view destroyed before registration does not throw.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /*
         * 离开页面后重置状态
         * */
        if (hostDevices.size() > 0) {
            // Every host's flg_show_menu is reset to 0 when the page is left, so rows come back in
            // their default state.
            for (HostDevBean host : hostDevices) {
                host.flg_show_menu = 0;
            }
        }
    }

    /**
     * Sets this fragment again as the client callback and as the listener for every host, passes
     * the application context to the client's init, shows a pending add-success toast, and then
     * rebinds and redraws the whole list.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        if (null == p2pManager) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.init_fail));
            return;
        }
        // Skipped, together with the rest of onResume, when onCreate found no client.
        HostFragment.p2pManager.setCallback(this);
        p2pManager.init(IhomeCareApp.getInstance().getApplicationContext());

        if (addDeviceResult == 1) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.add_success));
            addDeviceResult = 0;
        }
        adapter.setHosts(hostDevices);
        Log.i("aaaa", "setRequestedOrientation");
        //重新监听消息
        for (HostDevBean host : hostDevices) {
            HostFragment.p2pManager.setListener(host.did, this);

        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only when the fragment has no activity and the app flags pendingExit is the splash
        // screen started with CLEAR_TOP.
        if (getActivity() == null) {
            if (IhomeCareApp.getInstance().pendingExit) {
                Intent intent = new Intent(getContext(), SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

    }

    /**
     * ProtocolMessages.release runs every time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        ProtocolMessages.release();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * A device shared with this user cannot be shared again, so only a notice is shown. An owned
     * device opens the share screen with its did, its server id as a string, its password and its
     * name.
     */
    @Override
    public void onShareClick(int item) {
        if (hostDevices.get(item).isShareDevice) {
            AlertDialogHelper alertDialog = AlertDialogHelper.getInstance();
            alertDialog.showSingleButtonDialog(getActivity(),
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.share_device_notice).toString(),
                    getText(R.string.host_setting_close).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
            return;
        }
        //进行设备共享界面
        Intent intent = new Intent(getActivity(), DeviceShareActivity.class);
        intent.putExtra("_did", hostDevices.get(item).did);
        intent.putExtra("devId", String.valueOf(hostDevices.get(item).remoteid));
        intent.putExtra("dev_pwd", hostDevices.get(item).pw);
        intent.putExtra("hostName", hostDevices.get(item).name);
        startActivity(intent);
    }

    /***
     * 更新列表快照
     * @param synEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(SnapshotEvent synEvent) {
        // Runs on the main thread through EventBus and redraws only the row for the event's did.
        Log.i("aaaa", "go back refresh dev list snapshot");
        if (adapter != null) {
            adapter.notifyDeviceChanged(synEvent.getDid());
        }
    }

    /***
     * 删除设备后刷新列表
     * @param synEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshAdapterWhenDeleteDevice(DeviceListChangedEvent synEvent) {
        // Rebinds the adapter to the current static list and redraws everything, since rows may
        // have been added or removed.
        adapter.setHosts(hostDevices);
        adapter.notifyDataSetChanged();

    }
}
