/*
 * Lets the user view and change the settings of one device chosen through intent extras. It talks
 * to the device with binary commands over the shared DeviceClient, and to web services through
 * HttpTask. Device replies reach onResponse and onConnectionStatus, which repost them to
 * ipcamHandler; there each reply code updates views, option check marks and the stored
 * HostDevBean. Push and alert-sound changes go to a notification service whose answers land in
 * httpResultHandler, and rename and password results go to an account service answered in
 * editResultHandler. Each request first fills the single loadingDialog slot and a pending value
 * field, which the matching handler branch shows on success.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import app.ui.SoundPickerDialog;
import app.ui.VolumeSelectListener;
import app.ui.ChangePwdDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.ui.MessageDialog;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import app.util.ProtocolMessages;
import app.util.PrefsUtil;
import app.util.ByteUtil;
import app.codec.LanguageUtil;
import app.codec.AppUtils;
import app.db.ConfigStore;
import app.recode.HostFragment;
import app.net.CryptoUtil;
import app.net.HttpTask;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HostSetting00Activity extends AppCompatActivity implements View.OnClickListener, DeviceCallback {

    /**
     * Set to 1 in onCreate and back to 0 in onDestroy; being static, it is one value shared by
     * every instance of this activity.
     */
    public static int isActive = 0;

    private TextView titleView;

    private EditText hostNameEdit;
    private ImageButton hostNameButton;
    private TextView pwdSettingView;
    private TextView pushSettingView;

    private TextView formatView;
    private TextView rebootView;

    private SwitchButton pushSwitch;

    /**
     * Filled from the "hostName", "_did" and "dev_type" extras in onCreate; being static, they
     * keep an earlier instance's values when an intent carries no extras. deviceId also prefixes
     * every preference key this activity reads or writes.
     */
    public static String hostName;
    public static String deviceId;
    public static String devType;
    private static boolean initialized = false;

    private RelativeLayout motionLayout;
    private RelativeLayout loudspeakerLayout;
    private RelativeLayout micLayout;
    private RelativeLayout ircutLedLayout;
    private RelativeLayout recordQualityLayout;
    private RelativeLayout recordModeLayout;
    private RelativeLayout resetLayout;
    private RelativeLayout wifiLayout;
    private RelativeLayout openWifiLayout;
    private RelativeLayout sysInfoLayout;

    private TextView soundNameView;
    private TextView motionView;
    private TextView micView;
    private TextView loudspeakerView;
    private TextView recordQualityView;
    private TextView lightView;
    private TextView recordModeView;

    /**
     * Stored record for deviceId. Its online field (0 disconnected, 1 connecting, 2 connected, 3
     * wrong password) gates every device command through checkDeviceOnline, and the reply handlers
     * read and write its pw, name, did and id.
     */
    private HostDevBean hostDev;

    private RelativeLayout timeSettingLayout;

    /**
     * One slot shared by all requests: each sender replaces it with a new dialog, and whichever
     * handler branch answers dismisses it and sets it back to null, which is why most branches
     * check for null first.
     */
    private CountdownProgressDialog loadingDialog = null;

    /**
     * Name taken as current: it starts as the intent's hostName and changes only after the account
     * service accepts a rename; renameDevice refuses a name equal to it.
     */
    private String currentName;
    /**
     * Name last sent to the device by renameDevice; the rename reply is accepted only if the name
     * the device echoes back equals it exactly.
     */
    private String pendingName;
    /**
     * Set by changePassword just before the password command goes out; both the device's password
     * reply and the account service answer read newPwd, so it must stay unchanged while a change
     * is in flight.
     */
    private String newPwd;
    private String oldPwd;
    /**
     * Alert sound name loaded from the deviceId + "_soundname" preference; updateSoundName
     * replaces it as soon as a new sound is picked, before the server answers.
     */
    private String soundName;
    /**
     * Pending display strings: each picker sets one before sending its command, and the matching
     * reply branch shows it when the device reports success. The read-back branches overwrite them
     * with what the device reports.
     */
    private String motionValue;
    private String recordModeValue;
    private String micValue;
    private String loudspeakerValue;
    private String recordQualityValue;
    private String lightValue;

    /**
     * Shared device client; onCreate finishes the activity if it is null, and every other use
     * expects it to be set.
     */
    private DeviceClient ipcamClient = null;

    /**
     * Index from the sound picker; it is stored under deviceId + "_soundIndex" only after the
     * server confirms the sound change.
     */
    private int soundIndex = 0;

    /**
     * Choices for each picker. An entry's position in its list is what the picker callbacks turn
     * into command values, and isCheck marks the entry matching the current setting. Entries are
     * matched by their text, so labels within one list must differ.
     */
    private List<MoreServiceDetailBean> motionOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> recordModeOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> micOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> loudspeakerOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> recordDurationOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> recordQualityOptions = new ArrayList<MoreServiceDetailBean>();
    private List<MoreServiceDetailBean> lightOptions = new ArrayList<MoreServiceDetailBean>();

    /**
     * Picks which follow-up request the mapping reply sends: 0, set by setPushEnabled, sends a
     * push update; 1, set by updateSoundName, sends a sound update.
     */
    private int mappingMode = 0;
    /**
     * Push switch state as kept in the deviceId + "_switch" preference, 0 showing the switch
     * checked and any other value unchecked; the switch listener and the push reply both change
     * it.
     */
    int pushState = 0;

    /**
     * Reads the device extras, finds its HostDevBean, builds the views and then takes the shared
     * DeviceClient. initViews calls hostName.length() and builds preference keys from deviceId, so
     * both must be set before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_setting00_activity);
        // Keeps the screen on while this activity is shown, and keeps the soft keyboard hidden at
        // start even though the name field is editable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isActive = 1;
        Bundle data = getIntent().getExtras();
        if (null != data) {
            hostName = data.getString("hostName");
            deviceId = data.getString("_did");
            devType = data.getString("dev_type");
        }

        // Looked up before initViews, so it is ready before any click can reach code that reads
        // hostDev.
        hostDev = HostFragment.findHost(this, deviceId);

        initViews();

        // Without a client the activity finishes after its views were already built; onResume and
        // onPause also call ipcamClient.
        ipcamClient = DeviceClient.getInstance();
        if (ipcamClient == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            finish();
            return;
        }
    }

    /**
     * Builds two lists of 100 entries labelled "100%" down to "1%", so position p stands for 100 -
     * p percent: position 0 is 100%, position 25 is 75% and position 99 is 1%. Each list gets its
     * own bean objects, so checking a mic level does not check the same speaker level. Every call
     * appends another 100 entries, so it runs once, from initViews.
     */
    private void initVolumeOptions() {
        for (int i = 100; i > 0; i--) {
            MoreServiceDetailBean bean01 = new MoreServiceDetailBean();
            bean01.setDes(i + "%");
            bean01.setIsCheck(false);
            MoreServiceDetailBean bean02 = new MoreServiceDetailBean();
            bean02.setDes(i + "%");
            bean02.setIsCheck(false);
            micOptions.add(bean01);
            loudspeakerOptions.add(bean02);
        }
    }

    /**
     * Fills the fixed pickers in the order their positions are sent or mapped. Motion is close,
     * low, medium, high at 0 to 3; record mode is close and all-time; duration is 10s, 15s, 30s at
     * 0 to 2; quality is QVGA and HD at 0 and 1; light is close and open at 0 and 1. Each list
     * gets its own "close" bean so their isCheck flags stay apart.
     */
    private void initOptionLists() {

        MoreServiceDetailBean serviceBean00 = new MoreServiceDetailBean();
        serviceBean00.setDes(getString(R.string.host_setting_close));
        serviceBean00.setIsCheck(false);
        MoreServiceDetailBean serviceBean01 = new MoreServiceDetailBean();
        serviceBean01.setDes(getString(R.string.host_setting_low));
        serviceBean01.setIsCheck(false);
        MoreServiceDetailBean serviceBean02 = new MoreServiceDetailBean();
        serviceBean02.setDes(getString(R.string.host_setting_midui));
        serviceBean02.setIsCheck(false);
        MoreServiceDetailBean serviceBean03 = new MoreServiceDetailBean();
        serviceBean03.setDes(getString(R.string.host_setting_hight));
        serviceBean03.setIsCheck(false);

        MoreServiceDetailBean serviceBean04 = new MoreServiceDetailBean();
        serviceBean04.setDes(getString(R.string.host_setting_close));
        serviceBean04.setIsCheck(false);
        MoreServiceDetailBean serviceBean05 = new MoreServiceDetailBean();
        serviceBean05.setDes(getString(R.string.recode_setting_all_time));
        serviceBean05.setIsCheck(false);

        recordModeOptions.add(serviceBean04);
        recordModeOptions.add(serviceBean05);

        MoreServiceDetailBean serviceBean08 = new MoreServiceDetailBean();
        serviceBean08.setDes(getString(R.string.host_setting_10s));
        serviceBean08.setIsCheck(false);
        MoreServiceDetailBean serviceBean09 = new MoreServiceDetailBean();
        serviceBean09.setDes(getString(R.string.host_setting_15s));
        serviceBean09.setIsCheck(false);
        MoreServiceDetailBean serviceBean10 = new MoreServiceDetailBean();
        serviceBean10.setDes(getString(R.string.host_setting_30s));
        serviceBean10.setIsCheck(false);

        recordDurationOptions.add(serviceBean08);
        recordDurationOptions.add(serviceBean09);
        recordDurationOptions.add(serviceBean10);

        MoreServiceDetailBean serviceBean11 = new MoreServiceDetailBean();
        serviceBean11.setDes(getString(R.string.live_quality_qvga));
        serviceBean11.setIsCheck(false);
        MoreServiceDetailBean serviceBean12 = new MoreServiceDetailBean();
        serviceBean12.setDes(getString(R.string.live_quality_hd));
        serviceBean12.setIsCheck(false);

        recordQualityOptions.add(serviceBean11);
        recordQualityOptions.add(serviceBean12);

        MoreServiceDetailBean serviceBean13 = new MoreServiceDetailBean();
        serviceBean13.setDes(getString(R.string.host_setting_close));
        serviceBean13.setIsCheck(false);
        MoreServiceDetailBean serviceBean14 = new MoreServiceDetailBean();
        serviceBean14.setDes(getString(R.string.host_setting_open));
        serviceBean14.setIsCheck(false);

        lightOptions.add(serviceBean13);
        lightOptions.add(serviceBean14);

        // Motion entries are added last, but still at positions 0 to 3, the same order as the
        // sensitivity index sent by the motion picker and read in the 33089 branch.
        motionOptions.add(serviceBean00);
        motionOptions.add(serviceBean01);
        motionOptions.add(serviceBean02);
        motionOptions.add(serviceBean03);
    }

    /**
     * Finds every view, wires the listeners, restores the push switch and sound name from
     * preferences, and builds the option lists. It relies on hostName and deviceId, so onCreate
     * must set them first.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_setting_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        // The toolbar back arrow only closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        hostNameEdit = (EditText) findViewById(R.id.et_host_name);
        hostNameButton = (ImageButton) findViewById(R.id.ibtn_setting_host_name);

        pushSwitch = (SwitchButton) findViewById(R.id.st_vilibale);

        pwdSettingView = (TextView) findViewById(R.id.tv_host_pwd_setting);
        pushSettingView = (TextView) findViewById(R.id.tv_host_tuisong_shengying);

        formatView = (TextView) findViewById(R.id.tv_host_geshihua);
        rebootView = (TextView) findViewById(R.id.tv_host_reboot);
        timeSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_time_setting);

        // All these rows report to this activity's onClick, which tells them apart by view id.
        hostNameButton.setOnClickListener(this);
        pwdSettingView.setOnClickListener(this);
        pushSettingView.setOnClickListener(this);

        formatView.setOnClickListener(this);
        rebootView.setOnClickListener(this);
        timeSettingLayout.setOnClickListener(this);

        // A stored 0 shows the switch checked, and any other value unchecked.
        pushState = PrefsUtil.getInt(this, deviceId + "_switch");
        if (pushState == 0) {
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }

        // The listener is attached only after the initial setChecked, so restoring the saved state
        // sends no request. Example: with a stored 1 the switch starts unchecked. Checking it sets
        // pushState to 1, and setPushEnabled(1) sends ispush "0". When the server answers status
        // "0", the push branch flips pushState to 0 and stores it, so the next launch shows the
        // switch checked.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // the state before this toggle (0 on, 1 off); the request carries the new one
                pushState = isChecked ? 1 : 0;
                setPushEnabled(pushState);
            }
        });

        sysInfoLayout = (RelativeLayout) findViewById(R.id.rl_sys_info);
        sysInfoLayout.setOnClickListener(this);

        // init values
        currentName = hostName;
        hostNameEdit.setText(hostName);
        // Puts the cursor after the last character; hostName must not be null here.
        hostNameEdit.setSelection(hostName.length());

        soundNameView = (TextView) findViewById(R.id.tv_pushsoud);
        motionView = (TextView) findViewById(R.id.tv_motion);
        micView = (TextView) findViewById(R.id.tv_mic);
        loudspeakerView = (TextView) findViewById(R.id.tv_loadsperker);
        recordQualityView = (TextView) findViewById(R.id.tv_record_quality);
        lightView = (TextView) findViewById(R.id.tv_light);
        recordModeView = (TextView) findViewById(R.id.tv_recode);

        // Used when no sound name is stored: "doorbell" for device type "C1", "alarmsound" for
        // every other type.
        String default_sound = "C1".equals(devType) ? "doorbell" : "alarmsound";
        soundName = PrefsUtil.getString(this, deviceId + "_soundname", default_sound);
        soundNameView.setText(soundName);

        // The lists are filled before any picker row gets its click listener, so a picker never
        // opens on an empty list.
        initOptionLists();
        initVolumeOptions();

        motionLayout = (RelativeLayout) findViewById(R.id.rl_host_motion_setting);
        motionLayout.setOnClickListener(this);
        loudspeakerLayout = (RelativeLayout) findViewById(R.id.rl_host_loudsperker_setting);
        loudspeakerLayout.setOnClickListener(this);
        micLayout = (RelativeLayout) findViewById(R.id.rl_host_mic_setting);
        micLayout.setOnClickListener(this);
        ircutLedLayout = (RelativeLayout) findViewById(R.id.rl_host_ircut_led_setting);
        ircutLedLayout.setOnClickListener(this);
        recordQualityLayout = (RelativeLayout) findViewById(R.id.rl_host_recode_quality);
        recordQualityLayout.setOnClickListener(this);
        resetLayout = (RelativeLayout) findViewById(R.id.rl_reset);
        resetLayout.setOnClickListener(this);
        recordModeLayout = (RelativeLayout) findViewById(R.id.rl_host_recode_mode);
        recordModeLayout.setOnClickListener(this);
        wifiLayout = (RelativeLayout) findViewById(R.id.rl_host_wifi_setting);
        wifiLayout.setOnClickListener(this);
        openWifiLayout = (RelativeLayout) findViewById(R.id.rl_open_wifi);
        openWifiLayout.setOnClickListener(this);
    }

    /**
     * Routes every registered view. Navigation rows start other activities with the device id.
     * Picker rows open a VolumeSelectListener over an option list. Format, reboot and reset ask
     * for confirmation first. The rename and password rows validate their input before anything is
     * sent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_sys_info:
                // SystemInfoActivity and the time settings get the device type from hostDev, while
                // WifiSettingActivity gets only the id.
                Intent sysIntent = new Intent(this, SystemInfoActivity.class);
                sysIntent.putExtra("_did", deviceId);
                sysIntent.putExtra("dev_type", hostDev.dev_type);
                startActivity(sysIntent);
                break;
            case R.id.rl_host_wifi_setting:
                Intent intent = new Intent(this, WifiSettingActivity.class);
                intent.putExtra("_did", deviceId);
                startActivity(intent);
                break;
            case R.id.rl_open_wifi:
                startActivity(new Intent(this, OpenWifiActivity.class));
                break;
            case R.id.rl_host_motion_setting:
                // Each picker callback follows the same order: stop unless checkDeviceOnline
                // reports connected, show the loading dialog, store the pending label, send the
                // command, then move the check mark. The check mark moves at once, but the label
                // view changes only when the reply branch sees success.
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();
                        motionValue = bean.getDes();
                        // The motion position 0 to 3 goes to the device unchanged; for example,
                        // picking the medium entry sends 2 with command 33090.
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPirSensitivityReq.createBuff(position);
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33090, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : motionOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, motionOptions, 2);
                break;
            case R.id.rl_host_loudsperker_setting:
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        loudspeakerValue = bean.getDes();
                        // Converts the picker position back to a percentage: position 25, labelled
                        // "75%", sends a speaker level of 75. The mic slot carries -1, the mirror
                        // of what the mic picker sends, and both pickers use command 33050.
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetVolumeReq.parseContent(-1, 100 - position);
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33050, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : loudspeakerOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, loudspeakerOptions, 4);
                break;
            case R.id.rl_host_mic_setting:
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        micValue = bean.getDes();
                        // Same conversion for the mic, with -1 in the speaker slot; position 0
                        // sends 100.
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetVolumeReq.parseContent(100 - position, -1);
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33050, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : micOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, micOptions, 5);
                break;
            case R.id.rl_host_ircut_led_setting:
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        recordModeValue = bean.getDes();
                        // lightValue follows the position, 0 close and 1 open, and that same
                        // position is the value sent with command 33098.
                        switch (position) {
                            case 0:
                                lightValue = getString(R.string.host_setting_close);
                                break;
                            case 1:
                                lightValue = getString(R.string.host_setting_open);
                                break;
                            default:
                                break;
                        }
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetLightReq.createBuff(position);
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33098, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : lightOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, lightOptions, 7);
                break;
            case R.id.rl_host_recode_mode:
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        recordModeValue = bean.getDes();
                        int duration = 0;
                        // Positions 0, 1 and 2 map to 10, 15 and 30 seconds; any other position
                        // would send 0.
                        switch (position) {
                            case 0:
                                duration = 10;
                                break;
                            case 1:
                                duration = 15;
                                break;
                            case 2:
                                duration = 30;
                                break;
                            default:
                                break;
                        }

                        // Duration goes in the first slot with -1 for quality. The quality picker
                        // fills the other slot the same way on the same command 33094.
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetRecordSettingsReq.createBuff(duration, -1);
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33094, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : recordDurationOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, recordDurationOptions, 3);
                break;
            case R.id.rl_host_recode_quality:
                new VolumeSelectListener() {
                    @Override
                    public void onSelect(MoreServiceDetailBean bean, int position) {
                        if (!checkDeviceOnline(HostSetting00Activity.this, hostDev)) return;
                        loadingDialog = new CountdownProgressDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        recordQualityValue = bean.getDes();
                        // 0/1 for QVGA/HD
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetRecordSettingsReq.createBuff(-1, position);
                        // The 33095 branch refreshes both the duration and the quality labels on
                        // success, since both pickers share this command.
                        CommandRequest cmd = new CommandRequest(deviceId, 0, 33094, data);
                        ipcamClient.sendCommand(cmd);
                        for (MoreServiceDetailBean detailBean : recordQualityOptions) {
                            if (detailBean.getDes().equals(bean.getDes())) {
                                detailBean.setIsCheck(true);
                            } else {
                                detailBean.setIsCheck(false);
                            }
                        }
                    }
                }.show(this, recordQualityOptions, 6);
                break;
            case R.id.rl_reset:
                final MessageDialog confirmDialog = new MessageDialog();
                // Reset runs only after the user presses OK; cancel just closes the dialog.
                confirmDialog.showConfirmDialog(HostSetting00Activity.this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_reset),
                        getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                resetDevice();
                            }
                        });
                break;
            case R.id.ibtn_setting_host_name:
                // Sends whatever is in the name field; renameDevice does all the checks.
                renameDevice(hostNameEdit.getText().toString());
                break;
            case R.id.tv_host_pwd_setting:
                final ChangePwdDialog pwdDialog = new ChangePwdDialog();
                pwdDialog.show(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pwdDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldPwd = pwdDialog.getOldPassword();
                        String confirmPwd = pwdDialog.getConfirmPassword();
                        String pwdNew = pwdDialog.getNewPassword();

                        // The dialog stays open when changePassword rejects the input, so the user
                        // can correct it. It closes once the input passes, whether or not the
                        // device was online.
                        if (!changePassword(oldPwd, confirmPwd, pwdNew)) return;
                        pwdDialog.dismiss();
                    }
                });
                break;
            case R.id.tv_host_tuisong_shengying:
                new SoundPickerDialog() {
                    @Override
                    public void onSoundSelected(String soundFile, int index) {
                        // The index is kept so the sound branch of httpResultHandler can store it
                        // on success.
                        soundIndex = index;
                        updateSoundName(soundFile);
                    }
                }.show(this, soundName);
                break;
            case R.id.tv_host_geshihua:
                final MessageDialog confirmDialog02 = new MessageDialog();
                confirmDialog02.showConfirmDialog(HostSetting00Activity.this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_formate_tip),
                        getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog02.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog02.dismiss();
                                formatStorage();
                            }
                        });

                break;
            case R.id.tv_host_reboot:
                final MessageDialog confirmDialog03 = new MessageDialog();
                confirmDialog03.showConfirmDialog(HostSetting00Activity.this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_reboot_tip),
                        getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog03.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog03.dismiss();
                                rebootDevice();
                            }
                        });
                break;
            case R.id.rl_host_time_setting:
                // putExtras copies both keys into the intent's extras, the same result as two
                // putExtra calls.
                Bundle bundle = new Bundle();
                bundle.putString("_did", deviceId);
                bundle.putString("dev_type", hostDev.dev_type);
                Intent intent00 = new Intent(this, TimeZoomSettingActivity.class);
                intent00.putExtras(bundle);
                startActivity(intent00);
                break;
            default:
                break;
        }
    }

    /**
     * Changes the alert sound on the notification service. If a mapping id is stored under
     * deviceId + "_m", it posts the sound update at once (reply what 1). Otherwise it sets
     * mappingMode 1 and registers a mapping first (reply what 2), and the mapping branch then
     * sends the sound update. soundName changes here, before any answer; the view and the index
     * preference change only on success.
     */
    private void updateSoundName(String soundFile) {
        soundName = soundFile;
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();

        String mapping_id = PrefsUtil.getString(this, deviceId + "_m", "");
        if ("".equals(mapping_id)) {
            mappingMode = 1;
            // Registration needs the push token from preferences; with none, only a toast is shown
            // and nothing is sent.
            String token = PrefsUtil.getString(this, "gcm_token", "");
            if (token != null && !"".equals(token)) {
                // Here the os value comes from the "os" preference, while setPushEnabled derives
                // it from the token itself.
                String os = PrefsUtil.getString(this, "os", "");
                Map param = new HashMap();
                param.put("pkgname", getPackageName());
                param.put("token", token);
                param.put("imei", AppUtils.getDeviceImei((Context) this));
                param.put("os", os);
                param.put("did", deviceId);
                param.put("lang", LanguageUtil.getLanguage((Context) this));
                param.put("devtype", devType);
                Map url = new HashMap();
                url.put("url","http://notify.example/icp/mapping.html");
                // The second constructor argument becomes msg.what in httpResultHandler; 2 selects
                // the mapping branch.
                HttpTask task = new HttpTask(httpResultHandler, 2);
                task.execute(url, param);
            } else {
                ProtocolMessages.showToast(this, "token error");
            }
        } else {
            Map param = new HashMap();
            param.put("mid", mapping_id);
            param.put("soundname", soundFile);
            Map url = new HashMap();
            url.put("url","http://notify.example/icp/updatesound.html");
            HttpTask task = new HttpTask(httpResultHandler, 1);
            task.execute(url, param);
        }
    }

    /**
     * Receives HTTP results, with msg.what set by the HttpTask constructor (0 push update, 1 sound
     * update, 2 mapping) and msg.obj holding the response text. Branches 0 and 1 always dismiss
     * the loading dialog. Branch 2 leaves it open when it chains a follow-up request, whose own
     * branch dismisses it.
     */
    Handler httpResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0: // setPushEnabled()
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Only status "0" counts as success. Any other status, or a missing status,
                    // shows the "error" text; if "error" is also missing, getString throws and the
                    // catch just prints the trace.
                    if (msg.obj != null) {
                        try {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            if (json.has("status")) {
                                String status = json.getString("status");
                                if (status != null) {
                                    if ("0".equals(status)) {
                                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                                        // Success flips pushState from the pre-toggle value to the
                                        // new one and stores it; for example, 1 becomes 0, which
                                        // shows checked on the next launch.
                                        pushState = pushState == 0 ? 1 : 0;
                                        PrefsUtil.putInt(HostSetting00Activity.this, deviceId + "_switch", pushState);
                                    } else {
                                        String error = json.getString("error");
                                        ProtocolMessages.showToast(HostSetting00Activity.this, error);
                                    }
                                } else {
                                    String error = json.getString("error");
                                    ProtocolMessages.showToast(HostSetting00Activity.this, error);
                                }
                            } else {
                                String error = json.getString("error");
                                ProtocolMessages.showToast(HostSetting00Activity.this, error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 1: // updateSoundName()
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        try {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            if (json.has("status")) {
                                final String status = json.getString("status");
                                if (status != null) {
                                    if ("0".equals(status)) {
                                        // Only now does the view show the new soundName and the
                                        // picked index get stored; a non-zero status leaves the
                                        // old text on screen.
                                        soundNameView.setText(soundName);
                                        PrefsUtil.putInt(HostSetting00Activity.this, deviceId + "_soundIndex", soundIndex);
                                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                                    } else {
                                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                                    }
                                } else {
                                    String err = json.getString("error");
                                    ProtocolMessages.showToast(HostSetting00Activity.this, err);
                                }
                            } else {
                                String err = json.getString("error");
                                ProtocolMessages.showToast(HostSetting00Activity.this, err);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 2:
                    if (msg.obj != null) {
                        Log.i("HJHJHJ", "00---add_mapping_object = "+msg.obj.toString()+"----flg_edit = "+mappingMode);
                        Gson gson = new Gson();
                        Map<String, String> map = null;
                        try {
                            // Gson parses the body as a flat string map; a parse failure leaves
                            // map null and ends in the system-error toast below.
                            map = gson.fromJson(msg.obj.toString(), new TypeToken<Map<String,String>>(){}.getType());
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        if (map != null && map.containsKey("status")) {
                            if ("0".equals(map.get("status"))) {
                                if (map.containsKey("mid") && map.containsKey("did")) {
                                    String mapping_id = map.get("mid");
                                    String b_did = map.get("did");
                                    // The mapping id is stored under the did the server returns,
                                    // not under deviceId. Later calls look it up by deviceId +
                                    // "_m", so they skip registration when the two match.
                                    PrefsUtil.putString(HostSetting00Activity.this, b_did+"_m", mapping_id);
                                    // mappingMode picks the follow-up. 0 sends the push update
                                    // with the current pushState, converted the same way as in
                                    // setPushEnabled. 1 sends the sound update for soundName. Both
                                    // keep the loading dialog open for their own branch to close.
                                    if (mappingMode == 0) {
                                        Map param = new HashMap();
                                        param.put("mid", mapping_id);
                                        param.put("ispush",String.valueOf(pushState==0?1:0));
                                        Map url = new HashMap();
                                        url.put("url","http://notify.example/icp/updatepush.html");
                                        HttpTask task = new HttpTask(httpResultHandler, 0);
                                        task.execute(url, param);
                                    } else if (mappingMode == 1) {
                                        Map param = new HashMap();
                                        param.put("mid", mapping_id);
                                        param.put("soundname", soundName);
                                        Map url = new HashMap();
                                        url.put("url","http://notify.example/icp/updatesound.html");
                                        HttpTask task = new HttpTask(HostSetting00Activity.this.httpResultHandler, 1);
                                        task.execute(url, param);
                                    }
                                } else {
                                    // Success without mid or did, and any non-"0" status below,
                                    // closes the dialog and shows the server's "result" text.
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    ProtocolMessages.showToast(HostSetting00Activity.this, map.get("result"));
                                }
                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ProtocolMessages.showToast(HostSetting00Activity.this, map.get("result"));
                            }
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.sys_err));
                        }
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.sys_err));
                    }
                    break;
                default:
                    break;
            }
            // Passes the message on to the base Handler, whose handleMessage does nothing for a
            // plain Handler.
            super.handleMessage(msg);
        }
    };

    /**
     * Sends the push switch change to the notification service. With a stored mapping id it goes
     * straight out (reply what 0). Without one, it sets mappingMode 0 and registers a mapping
     * first (reply what 2), after which the mapping branch sends the push update. switchState is
     * the value the switch listener just put in pushState.
     */
    private void setPushEnabled(int switchState) {
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();

        String mapping_id = PrefsUtil.getString(this, deviceId + "_m", "");
        if ("".equals(mapping_id)) {
            mappingMode = 0;
            String token = PrefsUtil.getString(this, "gcm_token", "");
            if (token != null && !"".equals(token)) {
                // The os value is "3" for a token containing "@" and "1" otherwise.
                String os = token.contains("@") ? "3" : "1";
                Map param = new HashMap();
                param.put("pkgname", getPackageName());
                param.put("token", token);
                param.put("imei", AppUtils.getDeviceImei((Context) this));
                param.put("os", os);
                param.put("did", deviceId);
                param.put("lang", LanguageUtil.getLanguage((Context) this));
                param.put("devtype", devType);
                Map url = new HashMap();
                url.put("url","http://notify.example/icp/mapping.html");
                HttpTask task = new HttpTask(httpResultHandler, 2);
                task.execute(url, param);
            } else {
                ProtocolMessages.showToast(this, "token error");
            }
        } else {
            Map param = new HashMap();
            param.put("mid", mapping_id);
            // ispush is "1" when switchState is 0 and "0" otherwise, e.g. switchState 1 sends "0".
            param.put("ispush",String.valueOf(switchState==0?1:0));
            Map url = new HashMap();
            url.put("url","http://notify.example/icp/updatepush.html");
            HttpTask task = new HttpTask(httpResultHandler, 0);
            task.execute(url, param);
        }
    }

    /**
     * Clears the static flag that onCreate set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.isActive = 0;
    }

    /**
     * Reboot and reset send the same command 33044 and differ only in the argument, 0 here and 1
     * in resetDevice. checkDeviceOnline refuses both unless the device is connected.
     */
    private void rebootDevice() {
        if (!checkDeviceOnline(this, hostDev)) return;

        loadingDialog = new CountdownProgressDialog(this, getString(R.string.host_setting_rebooting), false);
        loadingDialog.show();

        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetResetReq.parseContent(0);
        CommandRequest cmd = new CommandRequest(deviceId, 0, 33044, data);
        ipcamClient.sendCommand(cmd);
    }

    /**
     * Same command as rebootDevice with argument 1, reached only through the reset confirmation
     * dialog.
     */
    private void resetDevice() {
        if (!checkDeviceOnline(this, hostDev)) return;

        loadingDialog = new CountdownProgressDialog(this, getString(R.string.host_setting_reseting), false);
        loadingDialog.show();

        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetResetReq.parseContent(1);
        CommandRequest cmd = new CommandRequest(deviceId, 0, 33044, data);
        ipcamClient.sendCommand(cmd);

    }

    /**
     * Registers this activity as the client callback before asking for the device name with
     * command 1105, so the name reply, handled in the 1106 branch, reaches ipcamHandler. The name
     * is requested on every resume without an online check, and the reply overwrites the name
     * field.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ipcamClient.setCallback(this);
        byte[] paramData = AVIOCTRLDEFs.SMsgAVIoctrlGetCameraNameReq.parseContent();
        CommandRequest cmd = new CommandRequest(deviceId, 0, 1105, paramData);
        ipcamClient.sendCommand(cmd);
    }

    /**
     * Sends command 896 with argument 0 after the format confirmation; the 897 branch reads the
     * outcome from the byte at index 4, not from an int at offset 0.
     */
    private void formatStorage() {
        if (!checkDeviceOnline(this, hostDev)) return;

        loadingDialog = new CountdownProgressDialog(this, getString(R.string.host_setting_formateing), false);
        loadingDialog.show();

        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0);
        CommandRequest cmd = new CommandRequest(deviceId, 0, 896, data);
        ipcamClient.sendCommand(cmd);
    }

    /**
     * Validates in this order: old password non-empty and, once trimmed, equal to hostDev.pw;
     * confirmation non-empty; new password non-empty and equal to the trimmed confirmation; new
     * password different from the old one. Each failure shows its own toast and returns false.
     * Once all pass it returns true, sending only if the device is connected and otherwise showing
     * a reconnect toast. Example: stored "1234", old "1234", new and confirmation "5678" sends;
     * new and confirmation "1234" gives the same-password toast.
     */
    private boolean changePassword(String oldPwd, String confirmPwd, String pwdNew) {
        if (!TextUtils.isEmpty(oldPwd) && oldPwd.trim().equals(hostDev.pw)) {
            if (TextUtils.isEmpty(confirmPwd)) {
                ProtocolMessages.showToast(this, getString(R.string.host_setting_old_pwd_empt));
                return false;
            }
            if (!TextUtils.isEmpty(pwdNew) && confirmPwd.trim().equals(pwdNew)) {
                if (oldPwd.trim().equals(pwdNew) || oldPwd.trim().equals(confirmPwd)) {
                    ProtocolMessages.showToast(this, getString(R.string.host_setting_new_old_same));
                    return false;
                } else {
                    if (checkDeviceOnline(this, hostDev)) {
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();

                        // The confirmation is the value sent and later saved; this.oldPwd is the
                        // field, distinct from the parameter of the same name.
                        newPwd = confirmPwd;
                        this.oldPwd = oldPwd;
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(this.oldPwd, newPwd);
                        // Only after the device's reply under IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                        // reports success does the account service get the new password.
                        CommandRequest cmd = new CommandRequest(deviceId, 0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, data);
                        ipcamClient.sendCommand(cmd);
                    } else {
                        ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
                    }
                    return true;
                }
            } else {
                ProtocolMessages.showToast(this, getString(R.string.host_setting_comfirm_err));
                return false;
            }
        } else {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_old_pwd_err));
            return false;
        }
    }

    /**
     * Checks the connection first, then rejects an empty name or one equal to currentName, then
     * sends command 1107 with the name. The 1108 branch checks the echoed name, saves it locally
     * and forwards it to the account service, whose answer finally updates currentName.
     */
    private void renameDevice(String name) {
        if (!checkDeviceOnline(this, hostDev)) {
            ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
            return;
        }
        if (TextUtils.isEmpty(name)) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_name_empt));
            return;
        } else if (name.equals(currentName)) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_name_same));
            return;
        } else {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();

            try {
                pendingName = name;
                // the device takes the name in a fixed 24-byte field
                byte[] paramData = new byte[24];
                byte[] tmp = pendingName.getBytes("utf-8");
                // Bytes past the 24th are dropped and any unused tail stays zero: "Door" fills 4
                // bytes followed by 20 zeros, while a name of 30 UTF-8 bytes keeps only its first
                // 24.
                System.arraycopy(tmp, 0, paramData, 0, Math.min(tmp.length, paramData.length));
                byte[] data = AVIOCTRLDEFs.SNeoCamRenameReq.parseContent(paramData);
                CommandRequest cmd = new CommandRequest(deviceId, 0, 1107, data);
                ipcamClient.sendCommand(cmd);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles account-service answers: what 1 for a rename and what 2 for a password change, both
     * parsed from msg.obj. Every branch runs inside one try, so malformed JSON or a missing field
     * only prints a stack trace. The loading dialog is dismissed before any parsing.
     */
    private Handler editResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null) {
                            JSONObject json = new JSONObject(msg.obj.toString());
                            if (json.has("status")) {
                                String status = json.getString("status");
                                // On status "0", both hostDev.name and currentName take the name
                                // field's text as it is when the answer arrives.
                                if (status != null && "0".equals(status)) {
                                    ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                                    hostDev.name = hostNameEdit.getText().toString();
                                    currentName = hostNameEdit.getText().toString();
                                } else {
                                    String err = json.getString("error");
                                    ProtocolMessages.showToast(HostSetting00Activity.this, err);
                                }
                            }

                        } else {
                            // A null body shows the request-failed toast; a body without "status"
                            // shows nothing at all.
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.http_request_failed));
                        }
                        break;
                    default:
                        break;
                    case 2:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            // Status "0" commits newPwd to hostDev.pw. Statuses "-1" to "-4" each
                            // have their own message, and any other status shows nothing.
                            GsonResultBean<String> result = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>(){}.getType());
                            final String status = result.getStatus();
                            if ("0".equals(status)) {
                                hostDev.pw = newPwd;
                                ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                            } else if ("-1".equals(status)) {
                                ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.platform_error));
                            } else if ("-2".equals(status)) {
                                ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.device_password_invalid));
                            } else if ("-3".equals(status)) {
                                ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.the_token_overdue_invalid));
                            } else if ("-4".equals(status)) {
                                ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.not_login));
                            }
                        } else {
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.sys_err));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Counts replies to wait for before the 807 and 837 branches close the loading dialog;
     * starting at 1, the first such reply brings it to 0 and closes the dialog.
     */
    private int pendingCommands = 1;

    /**
     * Runs on the main thread and handles two kinds of message: connection events (what 0 to 3,
     * with no response bytes) and device replies (what is the reply code, resp holds its payload).
     * Events for any device update that device's HostDevBean, while dialogs and toasts mostly
     * check devid against deviceId. Messages whose did maps to no known host are ignored.
     */
    private Handler ipcamHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            final byte[] respData = data.getByteArray("resp");
            final String devid = data.getString("did");
            final HostDevBean hd = HostFragment.findHost(HostSetting00Activity.this, devid);
            if (hd == null) return;
            Log.i("aaaa", "cmd_id:"+msg.what+"=="+"data:"+respData);
            switch(msg.what) {
                case 0: // disconnected
                    // Only this screen's device closes the dialog and shows the disconnect toast,
                    // but any device's online becomes 0.
                    if (devid.equals(deviceId) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.connstus_disconnect));
                    }
                    hd.online = 0;
                    break;
                case 1: // connecting
                    hd.online = 1;
                    break;
                case 2: // connected
                    // When getLoginStatus reports 1, the device is marked connecting and login
                    // command 16 goes out with the padded password; the 16 branch then sets 2 or
                    // 3. Any other login status is treated as connected at once.
                    if (ipcamClient.getLoginStatus(devid) == 1) {
                        hd.online = 1;
                        CommandRequest cmd = new CommandRequest(devid, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hd.pw.getBytes()));
                        ipcamClient.sendCommand(cmd);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    } else {
                        if (devid.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.connstus_connected));
                        }
                        hd.online = 2;
                    }
                    break;
                case 3: // wrong password
                    // Marks wrong password and shows the toast for any device, not only this
                    // screen's.
                    hd.online = 3;
                    ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.connstus_wrong_password));
                    break;
                case 16: // login response
                    // A first int of 0 is a successful login. Anything else marks wrong password,
                    // so the next checkDeviceOnline asks for a new one.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        hd.online = 2;
                        if (devid.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        hd.online = 3;
                        if (devid.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 785:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Result int at offset 0, 0 meaning success; the other set replies below
                    // follow the same pattern.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        recordModeView.setText(recordModeValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                case 787: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Mode read at offset 4: 0 close, 1 all-time. Any other value keeps the
                    // previous recordModeValue, which may then match no entry.
                    final int recordMode = ByteUtil.readInt(respData, 4);
                    if (recordMode == 0) {
                        recordModeValue = getString(R.string.host_setting_close);
                    } else if (recordMode == 1) {
                        recordModeValue = getString(R.string.recode_setting_all_time);
                    }
                    for (MoreServiceDetailBean bean : recordModeOptions) {
                        if (bean.getDes().equals(recordModeValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    recordModeView.setText(recordModeValue);
                    break;
                }
                case 805:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        motionView.setText(motionValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                case 807: {
                    // Decrements the shared counter that starts at 1, so the first 807 or 837
                    // reply closes the dialog.
                    pendingCommands--;
                    if (pendingCommands == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ByteUtil.readInt(respData, 0);
                    // The level at offset 4 is grouped into four labels: 0 close, 1 to 25 low, 26
                    // to 50 medium, and anything else, negatives included, high. For example, 40
                    // gives medium and 80 gives high.
                    final int level = ByteUtil.readInt(respData, 4);
                    if (level == 0) {
                        motionValue = getString(R.string.host_setting_close);
                    } else if (level > 0 && level <= 25) {
                        motionValue = getString(R.string.host_setting_low);
                    } else if (level > 25 && level <= 50) {
                        motionValue = getString(R.string.host_setting_midui);
                    } else {
                        motionValue = getString(R.string.host_setting_hight);
                    }
                    for (MoreServiceDetailBean bean : motionOptions) {
                        if (bean.getDes().equals(motionValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    motionView.setText(motionValue);
                    break;
                }
                // On success the loading dialog stays open while the encrypted device id and new
                // password go to the account service; its answer in editResultHandler closes the
                // dialog and updates hostDev.pw. The local store takes newPwd right away, before
                // that answer.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP: {
                    int resultCode = ByteUtil.readInt(respData, 0);
                    if (resultCode == 0) {
                        Map param = new HashMap();
                        param.put("utoken", AppUtils.getStringPref(HostSetting00Activity.this, "token"));
                        param.put("did", CryptoUtil.encrypt(deviceId));
                        param.put("pwd", CryptoUtil.encrypt(newPwd));
                        Map url = new HashMap();
                        url.put("url","https://account.example/device/editDevPwd.html");
                        HttpTask task = new HttpTask(editResultHandler, 2);
                        task.execute(url, param);

                        // 保存新密码
                        ConfigStore.getInstance(HostSetting00Activity.this).updatePassword(newPwd, hostDev.id);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 837: {
                    pendingCommands--;
                    if (pendingCommands == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Copies the first SWifiAp.getTotalSize() bytes of the reply; System.arraycopy
                    // throws if respData is null or shorter than that.
                    byte[] databuff = new byte[AVIOCTRLDEFs.SWifiAp.getTotalSize()];

                    System.arraycopy(respData, 0, databuff, 0,
                            AVIOCTRLDEFs.SWifiAp.getTotalSize());
                    break;
                }
                case 897:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The format outcome is the single byte at index 4, 0 meaning success.
                    if (respData[4] == 0) {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_formateing_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_formateing_fail));
                    }
                    break;
                case 1106: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The device name is decoded as UTF-8 up to its terminator, then shown, saved
                    // locally and put in hostDev.name; currentName is left as it was.
                    String dev_name = ProtocolMessages.decodeUtf8Terminated(respData);
                    hostNameEdit.setText(dev_name);
                    Log.i("aaaa", "dev name:" + dev_name);
                    // 保存device name到本地
                    ConfigStore.getInstance(HostSetting00Activity.this).updateName(dev_name, hostDev.id);
                    hostDev.name = dev_name;
                    break;
                }
                case 1108: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    String return_name = ProtocolMessages.decodeUtf8Terminated(respData);
                    Log.i("aaaa", "retrun_name:" + return_name);
                    // Only an exact echo of pendingName counts. The local store is then updated,
                    // and the field's text, escaped by PrefsUtil.escapeText, goes with the
                    // encrypted device id to the account service, answered in editResultHandler's
                    // branch 1.
                    if (return_name.equals(pendingName)) {
                        ConfigStore.getInstance(HostSetting00Activity.this).updateName(pendingName, hostDev.id);

                        String encodedName = PrefsUtil.escapeText(hostNameEdit.getText().toString());
                        Map param = new HashMap();
                        param.put("utoken", AppUtils.getStringPref(HostSetting00Activity.this, "token"));
                        param.put("did", CryptoUtil.encrypt(deviceId));
                        param.put("name", encodedName);
                        Map url = new HashMap();
                        url.put("url", "https://account.example/device/editDevName.html");
                        HttpTask task = new HttpTask(editResultHandler, 1);
                        task.execute(url, param);
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 32773: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        // On success the client's connection to this device is dropped before the
                        // toast.
                        ipcamClient.disconnect(hostDev.did);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_reboot_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_reboot_fail));
                    }
                    break;
                }
                case 33043: {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 33045: {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 33049: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The mic level at offset 0 and the speaker level at offset 4 become the same
                    // "N%" labels the pickers use: 80 becomes "80%" and checks position 20. A 0,
                    // or anything above 100, matches no entry, so no entry stays checked.
                    final int iMic = ByteUtil.readInt(respData, 0);
                    final int iSpeaker = ByteUtil.readInt(respData, 4);
                    micValue = Integer.toString(iMic)+"%";
                    loudspeakerValue = Integer.toString(iSpeaker)+"%";
                    for (MoreServiceDetailBean bean : micOptions) {
                        if (bean.getDes().equals(micValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    for (MoreServiceDetailBean bean : loudspeakerOptions) {
                        if (bean.getDes().equals(loudspeakerValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    micView.setText(micValue);
                    loudspeakerView.setText(loudspeakerValue);
                    break;
                }
                case 33051: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Both labels are refreshed because one command sets either level; the level
                    // that was not changed still shows its earlier value.
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        micView.setText(micValue);
                        loudspeakerView.setText(loudspeakerValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 33089: {
                    // The sensitivity index at offset 0 maps straight to motion positions 0 to 3,
                    // and other values keep the previous motionValue. This branch leaves the
                    // loading dialog alone.
                    switch (ByteUtil.readInt(respData, 0)) {
                        case 0:
                            motionValue = getString(R.string.host_setting_close);
                            break;
                        case 1:
                            motionValue = getString(R.string.host_setting_low);
                            break;
                        case 2:
                            motionValue = getString(R.string.host_setting_midui);
                            break;
                        case 3:
                            motionValue = getString(R.string.host_setting_hight);
                            break;
                        default:
                            break;
                    }
                    for (MoreServiceDetailBean bean : motionOptions) {
                        if (bean.getDes().equals(motionValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    motionView.setText(motionValue);
                    break;
                }
                case 33091: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        motionView.setText(motionValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 33093: {
                    // Duration at offset 0 and quality at offset 4. A duration other than 10, 15
                    // or 30 keeps the previous label, and any quality but 1 reads as QVGA.
                    final int duration = ByteUtil.readInt(respData, 0);
                    final int quality = ByteUtil.readInt(respData, 4);
                    if (duration == 10) {
                        recordModeValue = getString(R.string.host_setting_10s);
                    } else if (duration == 15) {
                        recordModeValue = getString(R.string.host_setting_15s);
                    } else if (duration == 30) {
                        recordModeValue = getString(R.string.host_setting_30s);
                    }

                    if(quality == 1) {
                        recordQualityValue = getString(R.string.live_quality_hd);
                    } else {
                        recordQualityValue = getString(R.string.live_quality_qvga);
                    }

                    for (MoreServiceDetailBean bean : recordDurationOptions) {
                        if (bean.getDes().equals(recordModeValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }

                    for (MoreServiceDetailBean bean : recordQualityOptions) {
                        if (bean.getDes().equals(recordQualityValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }

                    recordModeView.setText(recordModeValue);
                    recordQualityView.setText(recordQualityValue);
                    break;
                }
                case 33095: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        // Refreshes both labels, since duration and quality share one command.
                        recordModeView.setText(recordModeValue);
                        recordQualityView.setText(recordQualityValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                case 33097: {
                    final int lightEnable = ByteUtil.readInt(respData, 0);
                    // 0 reads as closed, and any other value as open.
                    if (lightEnable == 0) {
                        lightValue = getString(R.string.host_setting_close);
                    } else {
                        lightValue = getString(R.string.host_setting_open);
                    }

                    for (MoreServiceDetailBean bean : lightOptions) {
                        if (bean.getDes().equals(lightValue)) {
                            bean.setIsCheck(true);
                        } else {
                            bean.setIsCheck(false);
                        }
                    }
                    lightView.setText(lightValue);
                    break;
                }
                case 33099: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (ByteUtil.readInt(respData, 0) == 0) {
                        // Shows the lightValue that the light picker set before sending.
                        lightView.setText(lightValue);
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        ProtocolMessages.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Repackages a connection event into a Message whose what is the status and whose resp is
     * null, then posts it to ipcamHandler so views are touched only on that handler's thread; a
     * null event is ignored.
     */
    @Override
    public void onConnectionStatus(DeviceEvent rce) {
        if (rce != null) {
            final String devId = rce.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", devId);
            bundle.putByteArray("resp", null);
            Message msg = ipcamHandler.obtainMessage();
            msg.what = rce.status;
            msg.setData(bundle);
            ipcamHandler.sendMessage(msg);
        }
    }

    /**
     * Same repackaging for a reply: only the first entry of response.codes becomes what, and the
     * payload goes under "resp"; a null event is ignored.
     */
    @Override
    public void onResponse(DeviceEvent rre) {
        if (rre != null) {
            int[] cmdId = rre.response.codes;
            byte[] data = rre.response.data;
            final String devId = rre.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", devId);
            bundle.putByteArray("resp", data);
            Message msg = ipcamHandler.obtainMessage();
            msg.what = cmdId[0];
            msg.setData(bundle);
            ipcamHandler.sendMessage(msg);
        }
    }

    /**
     * Sent-request, device-event and device-list callbacks get no handling in this activity.
     */
    @Override
    public void onRequestSent(DeviceEvent rce) {
    }

    @Override
    public void onDeviceEvent(DeviceEvent rce) {
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> rcds) {}

    /**
     * Drops the callback, so replies arriving while the activity is paused never reach
     * ipcamHandler; onResume registers it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ipcamClient.setCallback(null);
    }

    /**
     * Returns true only for online 2; every other state returns false. State 1 shows a toast, 3
     * asks for a new password, 0 offers to reconnect, and any other value returns false silently.
     * The retry it starts does not repeat the caller's action, so the user must try again once the
     * device is connected.
     */
    public boolean checkDeviceOnline(Context context, final HostDevBean device) {
        boolean ret = false;
        if (device.online == 2) {// connected
            ret = true;
        } else if (device.online == 1) {// connecting
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (device.online == 3) {//wrong pwd
            final PasswordInputDialog pwdDialog = new PasswordInputDialog();
            pwdDialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pwdDialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pwdDialog.dismissDialog();
                    // Marking it connecting first makes further actions show the connecting toast
                    // until a connection or login result changes the state.
                    device.online = 1;
                    device.pw = pwdDialog.getInputText();
                    // An "A1" device gets the new password through login command 16 on its
                    // existing connection, answered in the 16 branch. A "00" device is
                    // disconnected and connected again with it. Other types only get their state
                    // and password changed.
                    if ("A1".equals(device.dev_type)) {
                        byte[] data = ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes());
                        CommandRequest cmd = new CommandRequest(device.did, 0, 16, data);
                        ipcamClient.sendCommand(cmd);
                    } else if ("00".equals(device.dev_type)) {
                        // try to connect remote device
                        ipcamClient.disconnect(device.did);
                        ipcamClient.connect(device.did, device.pw);
                    }
                }
            });
        } else if (device.online == 0) {// disconnected
            final MessageDialog confirmDialog = new MessageDialog();
            confirmDialog.showConfirmDialog(context, context.getText(R.string.dialog_hint).toString(), context.getString(R.string.check_host_state_tip),
                    context.getText(R.string.cancel).toString(), context.getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            // Reconnects from scratch: drop any old session, register the device
                            // with the client again, then connect with the stored password.
                            ipcamClient.disconnect(device.did);
                            ipcamClient.addDevice(device.did);
                            ipcamClient.connect(device.did, device.pw);
                        }
                    });
        }
        return ret;
    }
}
