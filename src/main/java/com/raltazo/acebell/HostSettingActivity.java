/*
 * Runs the settings screen for one device, found by the "_did" extra, and sends each user action
 * either to the device as a binary command over the shared DeviceClient or to HTTP endpoints
 * through HttpTask. Device replies arrive in onResponse and onConnectionStatus, are repacked into
 * Messages keyed by reply code or connection status, and land on the main-thread cameraHandler.
 * That handler often chains a server call whose result reaches httpHandler, while push-service
 * calls report to pushHandler. One shared loadingDialog field is shown before each request and
 * dismissed by whichever handler branch ends it. onCreate must find the device before initViews
 * runs, and onResume registers this activity as the device callback.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.raltazo.acebell.activity.TFCardSettingActivity;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import com.jaeger.library.StatusBarUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.db.ConfigStore;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;
import app.ui.AlertDialogHelper;
import app.ui.ChangePwdDialog;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.SoundPickerDialog;
import app.event.DeviceListChangedEvent;
import org.greenrobot.eventbus.EventBus;
import app.recode.HostFragment;
import app.net.CryptoUtil;
import app.net.HttpTask;
import app.net.ImageLoader;
import app.push.PushConfig;
import com.google.gson.reflect.TypeToken;
import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HostSettingActivity extends AppCompatActivity implements View.OnClickListener, DeviceCallback,
		View.OnKeyListener {
	// 0: toggle push, 1: change push sound
	private int pushMode = 0;
	/**
	 * Name of the chosen push sound. initViews sets it from the stored index, updatePushSound sets
	 * it before its request, and pushHandler shows it in the label only after the server accepts.
	 */
	private String soundName;
	/**
	 * Index picked in the sound dialog. It is written under deviceId + "_soundIndex" only when
	 * pushHandler case 1 sees status "0".
	 */
	private int soundIndex = 0;

	private TextView titleView;
	/**
	 * Device record found in HostFragment by deviceId in onCreate. The handlers read and write its
	 * name, pw and online fields directly on this object.
	 */
	private HostDevBean hostDev;
	private EditText hostNameEdit;
	private ImageButton renameButton;
	private RelativeLayout sysInfoLayout;
	private View offsetView;
	private RelativeLayout wifiSettingLayout;
	private TextView pushSettingText;
	private TextView formatView;
	private TextView pushSoundView;
	private RelativeLayout timeSettingLayout;
	private RelativeLayout pushSettingLayout;
	private RelativeLayout soundSettingLayout;
	private RelativeLayout pushLayout;
	private TextView pwdSettingView;
	private Button deleteButton;
	private Button rebootButton;
	private SwitchButton pushSwitch;

	/**
	 * Device id from the "_did" extra. It prefixes the per-device preference keys used here, such
	 * as "_switch", "_m" and "_soundIndex".
	 */
	private String deviceId;
	private String devType;
	private String hostName;
	/**
	 * Last name known to be saved. renameDevice skips the request when the typed name equals it,
	 * and httpHandler case 1 updates it after the server confirms.
	 */
	private String savedName;
	/**
	 * Kept from changePassword until the device confirms. It is then sent to the server, written
	 * to ConfigStore, and copied into hostDev.pw by httpHandler case 2.
	 */
	private String newPassword;
	private String oldPassword;
	/**
	 * Name sent in the last rename command. The 1108 reply must decode to exactly this string for
	 * the name to be stored.
	 */
	private String pendingName;
	/**
	 * Push switch state as last stored under deviceId + "_switch". Its meaning depends on the push
	 * path chosen in initViews: on the "_isnewpush" path 1 shows the switch on, otherwise 0 does.
	 */
	private int switchStatus = 0;
	/**
	 * Static, so its value outlives this activity instance; it is set only when reply 1032 reports
	 * success.
	 */
	private static boolean nameChanged =false;

	/**
	 * Single progress dialog shared by every request. Each starter replaces it, and each finishing
	 * branch dismisses it and sets it to null.
	 */
	private CountdownProgressDialog loadingDialog = null;
	/**
	 * DeviceClient singleton taken in onCreate; replies reach this activity after onResume
	 * registers it as the callback.
	 */
	private DeviceClient deviceConnection = null;
	private List<MoreServiceDetailBean> moreServices = new ArrayList<MoreServiceDetailBean>();

	/**
	 * Hides the soft keyboard when a focused view still has a window token, then finishes, so the
	 * keyboard is dismissed together with the screen.
	 */
	private void closeActivity() {
		InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						0);
			}
		}
		finish();
	}

	/**
	 * Binds the views, restores the stored sound and push switch, and picks one of two push paths.
	 * It needs deviceId and hostDev from onCreate, because the preference keys and the share and
	 * channel checks read them.
	 */
	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.host_setting_title);
		// The toolbar title is emptied so only the tv_title text shows.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		hostNameEdit = (EditText) findViewById(R.id.et_host_name);
		renameButton = (ImageButton) findViewById(R.id.ibtn_setting_host_name);
		pushSwitch = (SwitchButton) findViewById(R.id.st_vilibale);
		pwdSettingView = (TextView) findViewById(R.id.tv_host_pwd_setting);
		pushSettingText = (TextView) findViewById(R.id.tv_host_tuisong_shengying);
		formatView = (TextView) findViewById(R.id.tv_host_geshihua);
		timeSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_time_setting);
		pushSoundView=(TextView) findViewById(R.id.tv_pushsoud);
		// This stored sound name is shown first and then replaced further down by the entry name
		// of the stored sound index.
		soundName=PrefsUtil.getString(this,deviceId+"_soundname","alarmsound");
		pushSoundView.setText(soundName);


		deleteButton = (Button) findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);
		rebootButton = (Button) findViewById(R.id.btn_reboot);
		rebootButton.setOnClickListener(this);
		pushSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_tuisong_shengying);
		wifiSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_wifi_setting);
		soundSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_sound_setting);
		soundSettingLayout.setOnClickListener(this);
		pushLayout = (RelativeLayout) findViewById(R.id.rl_host_push_setting);
		pushLayout.setOnClickListener(this);
		renameButton.setOnClickListener(this);
		pwdSettingView.setOnClickListener(this);
		pushSettingText.setOnClickListener(this);
		formatView.setOnClickListener(this);
		timeSettingLayout.setOnClickListener(this);
		pushSettingLayout.setOnClickListener(this);
		wifiSettingLayout.setOnClickListener(this);
        switchStatus=PrefsUtil.getInt(HostSettingActivity.this, deviceId+"_switch");
		// 新推送
		String isnewpush= AppUtils.getStringPref(this, hostDev.did+"_isnewpush");
		Log.i("aaaa", "isnewpush："+(isnewpush.equals(hostDev.did+"_isnewpush"))+"switch_status:"+switchStatus);
		// When the stored "_isnewpush" value equals its own key, the subscription path through
		// setAlarmSwitch is used and 1 means on. Otherwise the HTTP path through updatePushSetting
		// is used and 0 means on. Example: on the HTTP path a stored 0 checks the switch, and
		// toggling it sends ispush "1".
		if (!isnewpush.equals(hostDev.did+"_isnewpush")) {
			if (switchStatus==0) {
				pushSwitch.setChecked(true);
			}else{
				pushSwitch.setChecked(false);
			}
			// setChecked runs before the listener is attached, so restoring the state here does
			// not fire a request.
			pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The request is built from the switchStatus field, and pushHandler flips that
					// field only after the server answers status "0".
					updatePushSetting(switchStatus);
				}
			});
		} else {
			if (switchStatus==1) {
				pushSwitch.setChecked(true);
			}else{
				pushSwitch.setChecked(false);
			}
			pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Passes the new checked state. setAlarmSwitch stores it as 1 or 0 only when
					// the subscription call returns 1.
					setAlarmSwitch(isChecked);
				}
			});
		}

		sysInfoLayout = (RelativeLayout) findViewById(R.id.rl_sys_info);
		sysInfoLayout.setOnClickListener(this);

		savedName = hostName;
		hostNameEdit.setText(savedName);

		// Shared devices keep their name, so the field cannot take focus and the rename button
		// never appears.
		if (hostDev.isShareDevice) {
			hostNameEdit.setFocusable(false);
		}

		hostNameEdit.setOnKeyListener(this);
		// The rename button is visible only while the name field has focus.
		hostNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					renameButton.setVisibility(View.VISIBLE);
				} else {
					renameButton.setVisibility(View.GONE);
				}
			}
		});
        int index=PrefsUtil.getInt(this,deviceId+"_soundIndex");
        // Clamps a stored index that is past the end of the sound table before
        // getResourceEntryName reads it. For example, index 7 with five sounds becomes 0.
        if (index >= AppUtils.soundResIds.length) {
			index = 0;
        }
		soundName = getResources().getResourceEntryName(AppUtils.soundResIds[index]);
		pushSoundView.setText(soundName);

		// The first camera's channelId decides the layout: 100 or more shows the reboot button and
		// hides the push row, so 100 shows reboot and 99 hides it. An empty camera list leaves
		// both views as the layout defines them.
		if (hostDev.getstCamList().size() > 0) {
			int channelId = hostDev.getstCamList().get(0).channelId;
			if(channelId >= 100) {
				rebootButton.setVisibility(View.VISIBLE);
				pushLayout.setVisibility(View.GONE);
			} else {
				rebootButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks for confirmation, then posts the deletion to the server with the encrypted did and the
	 * sharing fields. httpHandler case 3 does the local cleanup only after the server reports
	 * status "0".
	 */
	private void showDeleteDialog(final HostDevBean hostDev) {
		final MessageDialog dialog = new MessageDialog();
		dialog.showConfirmDialog(this,
				getText(R.string.dialog_hint).toString(),
				getString(R.string.host_delete_dev),
				getText(R.string.cancel).toString(),
				getText(R.string.ok).toString(),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// This dialog stays up until httpHandler case 3 dismisses it.
						loadingDialog = new CountdownProgressDialog(HostSettingActivity.this, getString(R.string.dialog_deleteing), false);
						loadingDialog.show();
						Map<String, String> mapParams = new HashMap<String, String>();
						mapParams.put("utoken", AppUtils.getStringPref(HostSettingActivity.this, "token"));
						mapParams.put("did", CryptoUtil.encrypt(hostDev.did));
						mapParams.put("isShareDevice", hostDev.isShareDevice ? "true" : "false");
						mapParams.put("shareDeviceId", Integer.toString(hostDev.shareDeviceId));
						mapParams.put("masterId", Integer.toString(hostDev.shareMasterId));

						Map<String, String> mapHeaders = new HashMap<String, String>();
						mapHeaders.put("url", "https://inside.devicecloud.example/device/delDev.html");
						Log.i("aaaa", "delete did:"+mapParams.get("did"));
						new HttpTask(httpHandler, 3).execute(
								mapHeaders, mapParams);
					}
				});
	}

	/**
	 * Sends the inverted switch state to the push server, using the mid stored under deviceId +
	 * "_m". A switchStatus of 1 sends ispush "0", and 0 sends "1". pushHandler case 0 handles the
	 * reply. With no mid stored, no request is sent.
	 */
	private void updatePushSetting(int status) {
		loadingDialog = new CountdownProgressDialog(HostSettingActivity.this,
					getString(R.string.dialog_setting), false);
		loadingDialog.show();
		String mid= PrefsUtil.getString(this, deviceId + "_m", "");
		Log.i("aaaa", "HostSetting:mid: "+mid);
		if (!"".equals(mid)) {
			Map<String, String> mapParams = new HashMap<String, String>();
			mapParams.put("mid", mid);
			mapParams.put("ispush", String.valueOf(switchStatus == 0 ? 1:0));
			Map<String, String> mapHeaders = new HashMap<String, String>();
			mapHeaders.put("url", "http://push.notifycloud.example/icp/updatepush.html");
			new HttpTask(pushHandler, 0).execute(mapHeaders, mapParams);
		}
	}

	/**
	 * Subscribes or unsubscribes through PushConfig on a background thread, because
	 * enableSubscribe returns its status directly; toasts go back to the UI through runOnUiThread.
	 * A missing appKey stops before any dialog is shown.
	 */
	private void setAlarmSwitch(final boolean isChecked){
		if (PushConfig.appKey==null||PushConfig.appKey.length()==0) {
			ProtocolMessages.showToast(this, getString(R.string.host_setting_push_fail));
			return;
		}
		loadingDialog = new CountdownProgressDialog(HostSettingActivity.this,
				getString(R.string.dialog_setting), false);
		loadingDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int status = PushConfig.getInstance().enableSubscribe(isChecked,
						hostDev.did,
						"YOUR_PUSH_APP_ID", 10001);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// Only a return value of 1 updates switchStatus and saves it under deviceId +
				// "_switch". Any other value leaves both unchanged and shows the failure toast.
				if (status == 1) {
					switchStatus = isChecked ? 1 : 0;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ProtocolMessages.showToast(HostSettingActivity.this,
									getString(R.string.host_setting_success));
						}
					});
					PrefsUtil.putInt(HostSettingActivity.this, deviceId+"_switch", switchStatus);
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ProtocolMessages.showToast(HostSettingActivity.this,
									getString(R.string.host_setting_fail));
						}
					});
				}
			}
		}).start();
	}
	/*
	 * 修改铃声
	 */
	private void updatePushSound(String name) {
		// Stores the sound name first so pushHandler can show it on success. With a stored mid,
		// the sound is updated directly (reply case 1). Without one, pushMode becomes 1 and the
		// device is first mapped with the push token (reply case 2), which then issues the sound
		// update.
		loadingDialog = new CountdownProgressDialog(HostSettingActivity.this, getString(R.string.dialog_setting), false);
		loadingDialog.show();
        soundName=name;
		if (!"".equals(PrefsUtil.getString(this, deviceId + "_m", ""))) {
			Map<String, String> mapParams = new HashMap<String, String>();
			mapParams.put("mid", PrefsUtil.getString(this, deviceId + "_m", ""));
			mapParams.put("soundname", name);

			Map<String, String> mapHeaders = new HashMap<String, String>();
			mapHeaders.put("url", "http://push.notifycloud.example/icp/updatesound.html");

			new HttpTask(pushHandler, 1).execute(mapHeaders, mapParams);
		} else {
			pushMode = 1;
			String token = PrefsUtil.getString(this, "gcm_token", "");
			if (token != null && !"".equals(token)) {
				String os = "1";
				// A token containing "@" is sent with os "3"; any other token is sent with os "1".
				if (token.contains("@")) {
					os = "3";
				}
				Map<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("pkgname", getPackageName());
				mapParams.put("token", token);
				mapParams.put("imei", AppUtils.getDeviceImei(HostSettingActivity.this));
				mapParams.put("os", os);
				mapParams.put("did", deviceId);
				mapParams.put("lang", LanguageUtil.getLanguage(HostSettingActivity.this));
				mapParams.put("devtype", devType);

				Map<String, String> mapHeaders = new HashMap<String, String>();
				mapHeaders.put("url", "http://push.notifycloud.example/icp/mapping.html");

				new HttpTask(pushHandler, 2).execute(mapHeaders, mapParams);
			} else {
				// Without a push token no request starts, and the progress dialog shown above is
				// not dismissed on this branch.
				ProtocolMessages.showToast(HostSettingActivity.this, "token error");
			}
		}
	}

	/**
	 * Returns true only for online state 2. States 1, 3 and 0 return false with a toast for
	 * connecting, wrong password or disconnected. Any other value returns false with no toast.
	 */
	public boolean isOnline(Context context, HostDevBean hostDev) {
		if (hostDev.online == 2) {
			return true;
		} else if (hostDev.online == 1) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
			return false;
		} else if (hostDev.online == 3) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
			return false;
		} else if (hostDev.online == 0) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
		}
		return false;
	}

	/**
	 * Sends command 33044 on channel 0 with an int 0 payload built by PacketIntBytes. The progress
	 * dialog stays up until a reply reaches cameraHandler.
	 */
	private void rebootDevice() {
		if (isOnline(HostSettingActivity.this, hostDev)) {
			loadingDialog = new CountdownProgressDialog(HostSettingActivity.this, getString(R.string.host_setting_rebooting), false);
			loadingDialog.show();
			byte[] data = ProtocolMessages.PacketIntBytes.toBytes(0);
			CommandRequest cmd = new CommandRequest(deviceId, 0, 33044, data);
			deviceConnection.sendCommand(cmd);
		}
	}

	/**
	 * Checks, in order, that the device is online, the name is non-empty, it differs from
	 * savedName, it has no invalid characters and it fits in 24 bytes. Only then does it send
	 * command 1107 and wait for cameraHandler.
	 */
	private void renameDevice(String name) {
		if (isOnline(HostSettingActivity.this, hostDev)) {
			if (!TextUtils.isEmpty(name)) {
				// An unchanged name returns silently, with no toast and no request.
				if (name.equals(savedName)) {
					return;
				}
				if (ProtocolMessages.containsInvalidChar(name.trim())) {
					ProtocolMessages.showToast(this, getString(R.string.nick_name_emoji));
					return;
				}
				// The limit counts bytes, not characters. Eight three-byte UTF-8 characters make
				// 24 bytes and pass; nine make 27 and are refused.
				if (name.getBytes().length > 24) {
					final AlertDialogHelper helper = AlertDialogHelper.getInstance();
					helper.showSingleButtonDialog(HostSettingActivity.this,
							getText(R.string.dialog_hint).toString(),
							getText(R.string.host_setting_name_rule).toString(),
							getText(R.string.recode_setting_off).toString(),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									helper.dismiss();
								}
							});
					return;
				}

				loadingDialog = new CountdownProgressDialog(HostSettingActivity.this, getString(R.string.dialog_loading), false);
				loadingDialog.show();
				try {
					// Stored before sending so that the 1108 reply can be compared with it.
					pendingName = name;
					// Fixed 24-byte field. Shorter names leave the remaining bytes zero, and the
					// length check above keeps arraycopy inside the buffer.
					byte[] nameBytes = new byte[24];
					byte[] bytes = name.getBytes("utf-8");
					System.arraycopy(bytes, 0, nameBytes, 0, bytes.length);
					byte[] data = AVIOCTRLDEFs.SNeoCamRenameReq.parseContent(nameBytes);
					CommandRequest cmd = new CommandRequest(deviceId, 0, 1107, data);
					deviceConnection.sendCommand(cmd);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_name_empt));
			}
		} else {
			ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_dev_reconnect));
		}
	}

	/**
	 * Validates the dialog fields in order: all filled, old password equal to hostDev.pw after
	 * trimming, new password accepted by PrefsUtil.isValidPassword, confirmation matching, and new
	 * differing from old. At the first failure it shows a toast and returns false, so the dialog
	 * stays open.
	 */
	private boolean changePassword(String oldPwd, String newPwd, String comfirmPwd) {

		if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(comfirmPwd)) {
			ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_old_pwd_empt));
			return false;
		} else if (!oldPwd.trim().equals(hostDev.pw)) {
			ProtocolMessages.showToast(HostSettingActivity.this,
					getString(R.string.host_setting_old_pwd_err));
			return false;
		} else if (!PrefsUtil.isValidPassword(newPwd)) {
			ProtocolMessages.showToast(this, getString(R.string.host_setting_pwd_rule));
			return false;
		} else if (!TextUtils.isEmpty(newPwd)
				&& !newPwd.trim().equals(comfirmPwd)) {
			ProtocolMessages.showToast(HostSettingActivity.this,
					getString(R.string.host_setting_comfirm_err));
			return false;
		} else if (oldPwd.trim().equals(newPwd)) {
			ProtocolMessages.showToast(HostSettingActivity.this,
					getString(R.string.host_setting_new_old_same));
			return false;
		}
		// Past validation the method returns true even when the device is offline, so the dialog
		// closes after the reconnect toast.
		if (isOnline(HostSettingActivity.this, hostDev)) {
			loadingDialog = new CountdownProgressDialog(HostSettingActivity.this, getString(R.string.dialog_loading), false);
			loadingDialog.show();
			// Both passwords are kept for the SETPASSWORD reply, which forwards the new password
			// to the server.
			this.newPassword = newPwd;
			this.oldPassword = oldPwd;
			byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd, newPwd);
			CommandRequest cmd = new CommandRequest(deviceId, 0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, data);
			deviceConnection.sendCommand(cmd);
		} else {
			ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
		}

		return true;
	}

	/**
	 * Handles push-server replies on the main thread. msg.what is the tag given to HttpTask: 0 for
	 * the switch update, 1 for the sound update and 2 for the device mapping.
	 */
	Handler pushHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// push switch updated
				case 0:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if (msg.obj != null) {
						try {
							JSONObject object = new JSONObject(msg.obj.toString());
							Log.i("aaaa", "HostSetting:object: "+object.toString());
							if (object.has("status")) {
								String status = object.getString("status");
								if (status != null) {
									// On success the stored and in-memory states both flip. A
									// stored 0 becomes 1, and the field then follows, so the two
									// stay equal.
									if ("0".equals(status)) {
										ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
										PrefsUtil.putInt(HostSettingActivity.this, deviceId+"_switch", switchStatus==0?1:0);
										if (switchStatus==0) {
											switchStatus=1;
										}else{
											switchStatus=0;
										}
									} else {
										ProtocolMessages.showToast(HostSettingActivity.this, object.getString("error"));
									}
								} else {
									ProtocolMessages.showToast(HostSettingActivity.this, object.getString("error"));
								}
							} else {
								ProtocolMessages.showToast(HostSettingActivity.this, object.getString("error"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// push sound updated
				case 1:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if (msg.obj != null) {
						try {
							JSONObject object = new JSONObject(msg.obj.toString());
							if (object.has("status")) {
								String status = object.getString("status");
								if (status != null) {
									if ("0".equals(status)) {
										// The label and the stored index change only here, so a
										// failed request leaves the old sound showing.
										pushSoundView.setText(soundName);
										Log.i("aaaa","setpushsound:"+soundIndex);
									    PrefsUtil.putInt(HostSettingActivity.this, deviceId+"_soundIndex", soundIndex);
										ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
									} else {
										ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_fail));
									}
								} else {
									ProtocolMessages.showToast(HostSettingActivity.this, object.getString("error"));
								}
							} else {
								ProtocolMessages.showToast(HostSettingActivity.this, object.getString("error"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// push mapping registered
				case 2:
					if (msg.obj != null) {

						Map<String, String> map = null;
						try {
							// A parse failure leaves map null, which falls through to the sys_err
							// toast below.
							map = new Gson().fromJson(msg.obj.toString(), new TypeToken<Map<String, String>>() {
							}.getType());
						} catch (JsonParseException e) {
							e.printStackTrace();
						}
						if (map != null && map.containsKey("status")) {
							if ("0".equals(map.get("status"))) {
								if (map.containsKey("mid") && map.containsKey("did")) {
									String mid = map.get("mid");
									String did = map.get("did");
									// Stores the mid under the did from the response, then replays
									// the action that needed it, chosen by pushMode. The dialog is
									// left open because the replayed request's own case dismisses
									// it.
									PrefsUtil.putString(HostSettingActivity.this, did + "_m", mid);
									if (pushMode == 0) {
										Map<String, String> mapParams = new HashMap<String, String>();
										mapParams.put("mid", mid);
										mapParams.put("ispush", String.valueOf(switchStatus == 0 ? 1:0));
										Map<String, String> mapHeaders = new HashMap<String, String>();
										mapHeaders.put("url", "http://push.notifycloud.example/icp/updatepush.html");
										new HttpTask(pushHandler, 0).execute(mapHeaders, mapParams);
									} else if (pushMode == 1) {
										Map<String, String> mapParams = new HashMap<String, String>();
										mapParams.put("mid", PrefsUtil.getString(HostSettingActivity.this, deviceId + "_m", ""));
										mapParams.put("soundname", soundName);

										Map<String, String> mapHeaders = new HashMap<String, String>();
										mapHeaders.put("url", "http://push.notifycloud.example/icp/updatesound.html");

										new HttpTask(pushHandler, 1).execute(mapHeaders, mapParams);
									}
								} else {
									if (loadingDialog != null) {
										loadingDialog.dismiss();
										loadingDialog = null;
									}
									ProtocolMessages.showToast(HostSettingActivity.this, map.get("result"));
								}
							} else {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
									loadingDialog = null;
								}
								ProtocolMessages.showToast(HostSettingActivity.this, map.get("result"));
							}
						} else {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.sys_err));
						}
					} else {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.sys_err));
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Handles device events on the main thread. msg.what is either a connection status from
	 * onConnectionStatus (0 to 3, with no data) or the first code of a reply from onResponse.
	 * Events for a did that HostFragment cannot find are dropped before the switch.
	 */
	private Handler cameraHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(android.os.Message msg) {

			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("resp");
			String did = bundle.getString("did");
			CameraData device = HostFragment.findHost(HostSettingActivity.this, did);
			if (device == null) {
				return;
			}

			switch (msg.what) {
				// disconnected
				case 0:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// The status is written to the CameraData that HostFragment returns for this
					// did.
					device.online = 0;
					break;

				// connecting
				case 1:
					device.online = 1;
					break;

				// connected, send the authentication request
				case 2:
					// Once connected, this handler sends the password as command 16, padded by
					// PaddedBlockBytes. The state stays 1 until the case 16 reply arrives.
					device.online = 1;
					CommandRequest cmd = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes()));
					deviceConnection.sendCommand(cmd);
					break;

				// authentication refused
				case 3:
					device.online = 3;
					ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.connstus_wrong_password));
					break;

				// authentication result
				case 16:
					int result = ByteUtil.readInt(data, 0);
					// A result of 0 makes the device usable (state 2); anything else marks a wrong
					// password (state 3). Toasts appear only for this screen's device.
					if (result == 0) {
						device.online = 2;
						if (did.equals(deviceId)) {
							ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.connstus_connected));
						}
					} else {
						device.online = 3;
						if (did.equals(deviceId)) {
							ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.connstus_wrong_password));
						}
					}
					break;

				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:

					int resultCode = ByteUtil.readInt(data, 0);
					// The device accepted the change, so the server copy is updated next. The
					// dialog stays up until httpHandler case 2 ends it, and ConfigStore gets the
					// new password right away.
					if (resultCode == 0) {
						Map<String, String> mapParams = new HashMap<String, String>();
						mapParams.put("utoken", AppUtils.getStringPref(HostSettingActivity.this, "token"));
						mapParams.put("did", CryptoUtil.encrypt(deviceId));
						mapParams.put("pwd", CryptoUtil.encrypt(newPassword));

						Map<String, String> mapHeaders = new HashMap<String, String>();
						mapHeaders.put("url", "https://inside.devicecloud.example/device/editDevPwd.html");

						new HttpTask(httpHandler, 2).execute(mapHeaders, mapParams);
						ConfigStore.getInstance(HostSettingActivity.this).updatePassword(newPassword, hostDev.id);
					} else {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						ProtocolMessages.showToast(HostSettingActivity.this,
								getString(R.string.host_setting_fail));
					}
					break;

				// On success the current text of the name field is sent to the server.
				// hostDev.name takes hostName from the extras until httpHandler case 1 replaces it
				// with the field text.
				case 1032:
					if (ByteUtil.readInt(data, 0) == 0) {
						nameChanged = true;
						hostDev.name = hostName;
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
						String changedName = PrefsUtil.escapeText(hostNameEdit.getText().toString());
						Map<String, String> nameParams = new HashMap<String, String>();
						nameParams.put("utoken", AppUtils.getStringPref(HostSettingActivity.this, "token"));
						nameParams.put("did", CryptoUtil.encrypt(deviceId));
						nameParams.put("name", changedName);

						Map<String, String> nameHeaders = new HashMap<String, String>();
						nameHeaders.put("url", "https://inside.devicecloud.example/device/editDevName.html");

						new HttpTask(httpHandler, 1).execute(nameHeaders, nameParams);
					} else {
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_fail));
					}
					break;

				// camera name reply
				case 1106:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}

					Log.i("aaaa","66666666666");
					// The name read from the device wins. If it differs from hostDev.name, it is
					// put in the field, sent to the server and stored on hostDev.
					String retrunName = ProtocolMessages.decodeUtf8Terminated(data);
					if(!retrunName.equals(hostDev.name)) {
						hostNameEdit.setText(retrunName);
						Log.i("aaaa","dev name:"+retrunName+"old name:"+hostDev.name);
						Map<String, String> paramsfixedMap = new HashMap<String, String>();
						paramsfixedMap.put("utoken", AppUtils.getStringPref(HostSettingActivity.this, "token"));
						paramsfixedMap.put("did", CryptoUtil.encrypt(deviceId));
						paramsfixedMap.put("name", PrefsUtil.escapeText(retrunName));

						Map<String, String> headersfixedMap = new HashMap<String, String>();
						headersfixedMap.put("url", "https://inside.devicecloud.example/device/editDevName.html");

						new HttpTask(httpHandler, 1).execute(headersfixedMap, paramsfixedMap);
						hostDev.name = retrunName;
					}
					Log.i("aaaa","777777777777");
					break;

				// rename reply
				case 1108:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					String bpname = ProtocolMessages.decodeUtf8Terminated(data);
					Log.i("aaaa","retrun_name:"+bpname);
					// Only an exact echo of pendingName counts as success. The name then goes to
					// ConfigStore and the server, and httpHandler case 1 updates savedName.
					if(bpname.equals(pendingName)) {

						ConfigStore.getInstance(HostSettingActivity.this).updateName(pendingName, hostDev.id);
						String encodedName = PrefsUtil.escapeText(hostNameEdit.getText().toString());

						Map<String, String> paramsMap = new HashMap<String, String>();
						paramsMap.put("utoken", AppUtils.getStringPref(HostSettingActivity.this, "token"));
						paramsMap.put("did", CryptoUtil.encrypt(deviceId));
						paramsMap.put("name", encodedName);

						Map<String, String> headersMap = new HashMap<String, String>();
						headersMap.put("url", "https://inside.devicecloud.example/device/editDevName.html");

						new HttpTask(httpHandler, 1).execute(headersMap, paramsMap);
					} else {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_fail));
					}
					break;

				case 1136:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// A success toast needs both the first int and the int at offset 4 to be 0.
					// Any other values close the dialog with no message; cases 1158 and 1160
					// follow the same pattern.
					int snd_data = ByteUtil.readInt(data);
					int reason_code = ByteUtil.readInt(data, 4);
					if(snd_data == 0 && reason_code == 0) {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
					}
					break;

				// reboot reply
				case 1154:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// After a successful reply the connection to this device is closed.
					if(ByteUtil.readInt(data, 0) == 0) {
						deviceConnection.disconnect(hostDev.did);
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_reboot_success));
					} else {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_reboot_fail));
					}
					break;

				// format reply
				case 1156:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// Picks the success or failure toast from the first int of the reply.
					if(ByteUtil.readInt(data, 0) == 0) {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_formateing_success));
					} else {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_formateing_fail));
					}
					break;

				case 1158:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					int activeInt = ByteUtil.readInt(data);
					int level = ByteUtil.readInt(data, 4);
					if(activeInt == 0 && level == 0) {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
					}
					break;

				case 1160:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					int activeData = ByteUtil.readInt(data);
					int status = ByteUtil.readInt(data, 4);
					if(activeData == 0 && status == 0) {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
					}
					break;

				// reply to the reboot request
				case 33045:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// A result of 0 shows the reboot success toast, and any other value shows the
					// failure toast; unlike case 1154, this case does not disconnect.
					if(ByteUtil.readInt(data, 0) == 0) {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_reboot_success));
					} else {
						ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_reboot_fail));
					}
					break;

				default:
					break;
			}
		}

	};
	/**
	 * Handles server replies for rename (1), password (2) and delete (3). The whole switch sits in
	 * one try, so a malformed body is only logged. Tag 4, used by requestDeleteMid below, falls to
	 * default.
	 */
	private final Handler httpHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
					// device name saved
					case 1:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						if (msg.obj != null) {
							JSONObject response = new JSONObject(msg.obj.toString());
							if (response.has("status")) {
								String status = response.getString("status");
								if ("0".equals(status)) {
									ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_setting_success));
									// hostDev.name and savedName take the field text only after
									// the server accepts.
									hostDev.name = hostNameEdit.getText().toString();
									savedName = hostNameEdit.getText().toString();
								} else {
									ProtocolMessages.showToast(HostSettingActivity.this, response.getString("error"));
								}
							}
						} else {
							ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.http_request_failed));
						}
						break;

					// device password saved
					case 2:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						if (msg.obj != null) {
							GsonResultBean<String> gsonResult = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
							}.getType());
							// Only status "0" updates hostDev.pw. The codes -1 to -4 each map to
							// their own toast, and any other status shows nothing.
							if ("0".equals(gsonResult.getStatus())) {
								hostDev.pw = newPassword;
								ProtocolMessages.showToast(HostSettingActivity.this,
										getString(R.string.host_setting_success));
							} else if ("-1".equals(gsonResult.getStatus())) {
								ProtocolMessages.showToast(HostSettingActivity.this,
										getString(R.string.platform_error));
							} else if ("-2".equals(gsonResult.getStatus())) {
								ProtocolMessages.showToast(HostSettingActivity.this,
										getString(R.string.device_password_invalid));
							} else if ("-3".equals(gsonResult.getStatus())) {
								ProtocolMessages.showToast(HostSettingActivity.this,
										getString(R.string.the_token_overdue_invalid));
							} else if ("-4".equals(gsonResult.getStatus())) {
								ProtocolMessages.showToast(HostSettingActivity.this,
										getString(R.string.not_login));
							}
						} else {
							ProtocolMessages.showToast(HostSettingActivity.this,
									getString(R.string.sys_err));
						}
						break;

					// device deleted
					case 3:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						if (msg.obj != null) {
							GsonResultBean<String> gsonResult = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
							}.getType());
							String status = gsonResult.getStatus();
							if (gsonResult.getStatus() != null) {
								if ("0".equals(status)) {
									// Cleanup after the server accepts runs in this order: the
									// local record, the push registration, the device connection,
									// the in-memory list, the snapshot folder and key, and then an
									// EventBus notice so device lists can refresh before this
									// screen closes.
									ConfigStore.getInstance(HostSettingActivity.this).deleteDevice(hostDev.id);
									String isnewpush = AppUtils.getStringPref(HostSettingActivity.this, hostDev.did+"_isnewpush");

									// On the subscription path, a switch stored as 1 is
									// unsubscribed and any other value just drops the key. On the
									// HTTP path, a stored mid is deleted on the server, in the
									// preferences and in ConfigStore.
									if (isnewpush.equals(hostDev.did+"_isnewpush")) {
										if (PrefsUtil.getInt(HostSettingActivity.this, hostDev.did + "_switch") == 1) {
											AppUtils.unsubscribeDevice(HostSettingActivity.this, hostDev.did);
										} else {
											PrefsUtil.remove(HostSettingActivity.this, hostDev.did + "_switch");
										}
									} else {
										String mid = PrefsUtil.getString(HostSettingActivity.this, hostDev.did + "_m", "");
										if (mid.length() > 0) {
											ImageLoader.requestDeleteMid(HostSettingActivity.this, mid, httpHandler, 4);
											PrefsUtil.remove(HostSettingActivity.this, hostDev.did + "_m");
											if (ConfigStore.getInstance(HostSettingActivity.this).deleteAddMid(mid) > 0) {
												Log.i("aaaa", "del_addMid:" + mid + " ok");
											}
										}
									}

									deviceConnection.disconnect(hostDev.did);
									deviceConnection.removeDevice(hostDev.did);
									if (hostDev != null) {
										String did = hostDev.did;
										HostFragment.hostDevices.remove(hostDev);
										String snapfolder = AppUtils.ensureAppDir(HostSettingActivity.this, did);
										if (snapfolder != null) {
											AppUtils.deletePath(snapfolder);
										}
										AppUtils.setStringPref(HostSettingActivity.this, (did + "snapshot"), "");
										ProtocolMessages.showToast(HostSettingActivity.this, getString(R.string.host_delete_success));
									}
									EventBus.getDefault().post(new DeviceListChangedEvent());
									closeActivity();
								} else if ("-1".equals(status)) {
									ProtocolMessages.showToast(HostSettingActivity.this,
											getString(R.string.platform_error));
								} else if ("-2".equals(status)) {
									ProtocolMessages.showToast(HostSettingActivity.this,
											getString(R.string.delete_device_failed));
								} else if ("-3".equals(status)) {
									ProtocolMessages.showToast(HostSettingActivity.this,
											getString(R.string.the_token_overdue_invalid));
								} else if ("-4".equals(status)) {
									ProtocolMessages.showToast(HostSettingActivity.this,
											getString(R.string.not_login));
								}
							}
						} else {
							ProtocolMessages.showToast(HostSettingActivity.this,
									getString(R.string.sys_err));
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Gates every click. For a shared device, everything except delete and the push-sound rows
	 * shows a notice and stops. Every control except delete also needs isOnline to return true.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id != R.id.btn_delete
				&& hostDev.isShareDevice) {
			if (id == R.id.rl_host_tuisong_shengying
					|| id == R.id.tv_host_tuisong_shengying) {
				//do nothing
			} else {
				final AlertDialogHelper adh = AlertDialogHelper.getInstance();
				adh.showSingleButtonDialog(HostSettingActivity.this,
						getText(R.string.dialog_hint).toString(),
						getText(R.string.share_device_not_setting).toString(),
						getText(R.string.host_setting_close).toString(),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								adh.dismiss();
							}
						});
				return;
			}
		}
		if (id != R.id.btn_delete) {
			if (!isOnline(HostSettingActivity.this, hostDev)) {
				return;
			}
		}
		switch (id) {
			case R.id.rl_host_sound_setting:
				Intent intent=new Intent(HostSettingActivity.this,HostSoundSettingActivity.class);
				intent.putExtra("_did", deviceId);
				intent.putExtra("dev_type",hostDev.dev_type);
				startActivity(intent);
				break;
			case R.id.btn_delete:
				showDeleteDialog(hostDev);
				break;

			case R.id.btn_reboot:
				final MessageDialog rebootDialog = new MessageDialog();
				rebootDialog.showConfirmDialog(HostSettingActivity.this,
						getText(R.string.dialog_hint).toString(),
						getString(R.string.host_setting_reboot_tip),
						getText(R.string.cancel).toString(),
						getText(R.string.ok).toString(),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								rebootDialog.dismiss();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								rebootDialog.dismiss();
								rebootDevice();
							}
						});
				break;

			case R.id.ibtn_setting_host_name:
				renameDevice(hostNameEdit.getText().toString());
				break;
			case R.id.rl_host_push_setting:
				Intent push_settings=new Intent(HostSettingActivity.this,HostPushSettingActivity.class);
				push_settings.putExtra("_did", deviceId);
				push_settings.putExtra("dev_type",hostDev.dev_type);
				startActivity(push_settings);
				break;
			case R.id.tv_host_tuisong_shengying:
			case R.id.rl_host_tuisong_shengying:
				// The picked index is stored in the field before updatePushSound, so pushHandler
				// can save it on success.
				SoundPickerDialog picker=new SoundPickerDialog() {
					@Override
					public void onSoundSelected(String sound, int index) {
						HostSettingActivity.this.soundIndex=index;
						updatePushSound(sound);
					}
				};
				picker.show(this, soundName);
				break;
			case R.id.tv_host_pwd_setting:
				final ChangePwdDialog changePwdDialog = new ChangePwdDialog();
				changePwdDialog.show(HostSettingActivity.this,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								changePwdDialog.dismiss();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog closes only when changePassword returns true.
								boolean isComplete = changePassword(
										changePwdDialog.getOldPassword(),
										changePwdDialog.getNewPassword(),
										changePwdDialog.getConfirmPassword());
								if (isComplete) {
									changePwdDialog.dismiss();
								}
							}
						});
				break;

			case R.id.rl_host_time_setting:
				Intent intent1 = new Intent(HostSettingActivity.this, TimeZoomSettingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("_did", deviceId);
				bundle.putString("dev_type", hostDev.dev_type);
				intent1.putExtras(bundle);
				startActivity(intent1);
				break;

			case R.id.rl_host_wifi_setting:
				Intent intent3 = new Intent(HostSettingActivity.this, WifiSettingActivity.class);
				intent3.putExtra("_did", deviceId);
				startActivity(intent3);
				break;

			case R.id.tv_host_geshihua:
				Intent intent2 = new Intent(HostSettingActivity.this, TFCardSettingActivity.class);
				Bundle extras = new Bundle();
				extras.putString("_did", deviceId);
				intent2.putExtras(extras);
				startActivity(intent2);
				break;

			case R.id.rl_sys_info:
				Intent intent4 = new Intent(HostSettingActivity.this, SystemInfoActivity.class);
				intent4.putExtra("_did", deviceId);
				intent4.putExtra("dev_type", hostDev.dev_type);
				startActivity(intent4);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.host_setting_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));

		// The name, id and type come from the launching screen's extras. With no extras, deviceId
		// stays null and the lookup below decides the outcome.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			hostName = bundle.getString("hostName");
			deviceId = bundle.getString("_did");
			devType=bundle.getString("dev_type");
		}

		hostDev = HostFragment.findHost(HostSettingActivity.this, deviceId);
		deviceConnection = DeviceClient.getInstance();
		// If the device or the client is missing, it shows a toast and returns without initViews,
		// so the views stay unbound.
		if (hostDev == null || deviceConnection == null) {
			ProtocolMessages.showToast(this, getString(R.string.init_fail));
			return;
		}
		initViews();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on key down submits the rename, hides the button and the keyboard, and clears
		// focus. Returning true consumes the key so the field does not handle it further.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			renameDevice(hostNameEdit.getText().toString());
			renameButton.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			hostNameEdit.clearFocus();
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the callback each time it resumes. If the device is online,
		// it then asks the device for its name with command 1105.
		deviceConnection.setCallback(this);
		if (hostDev != null && isOnline(HostSettingActivity.this, hostDev)) {
			byte[] bytes = AVIOCTRLDEFs.SMsgAVIoctrlGetCameraNameReq.parseContent();
			CommandRequest cmd = new CommandRequest(deviceId, 0, 1105, bytes);
			deviceConnection.sendCommand(cmd);
			Log.i("aaaa","5555555555555555");
		}
	}

	@Override
	public void onDeviceEvent(DeviceEvent event) {
	}

	@Override
	public void onDeviceList(ArrayList<DeviceInfo> devices) {
	}

	@Override
	public void onDeviceStatus(DeviceEvent event) {
	}

	@Override
	public void onResponse(DeviceEvent event) {
		// Copies the reply data and did into a Bundle and posts it to cameraHandler with what set
		// to the first response code, so all handling runs on the main looper.
		if (event != null) {
			ResponseData resp = event.response;
			byte[] data = resp.data;
			int[] cmds = resp.codes;
			String did = event.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", data);
			Message message = cameraHandler.obtainMessage();
			message.what = cmds[0];
			message.setData(bundle);
			cameraHandler.sendMessage(message);
		}
	}

	@Override
	public void onConnectionStatus(DeviceEvent event) {
		// Posts the connection status as msg.what with a null payload; the status cases 0 to 3 in
		// cameraHandler do not read the data.
		if (event != null) {
			String did = event.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", null);
			Message message = cameraHandler.obtainMessage();
			message.what = event.status;
			message.setData(bundle);
			cameraHandler.sendMessage(message);
		}
	}

}
