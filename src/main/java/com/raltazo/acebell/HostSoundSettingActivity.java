/*
 * Shows and changes a host device's sound settings: a four-level volume picked from a dialog and,
 * when the two switch rows are visible, a pair of on/off flags that are always sent together.
 * onCreate registers the activity as the DeviceClient callback and sends the read requests.
 * Replies arrive through onResponse and onConnectionStatus, which repackage each event into a
 * Message for responseHandler, so that view and state updates run on the main thread. The handler
 * fills volumeIndex and selectedVolumeName and wires the switch listeners. User changes go out
 * only after checkDeviceOnline accepts the device, and each later reply closes the loading dialog
 * and shows a result toast.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.recode.HostFragment;
import app.ui.MessageDialog;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.ui.VolumeSelectListener;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import com.jaeger.library.StatusBarUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;
import java.util.List;

public class HostSoundSettingActivity  extends AppCompatActivity implements DeviceCallback, View.OnClickListener{

	private View offsetView;
	private TextView titleView;
	private RelativeLayout motionLayout;
	private RelativeLayout callingLayout;
	private CountdownProgressDialog loadingDialog = null;
	private DeviceClient ioctrlManager = null;
	private RelativeLayout soundSettingLayout;
	private SwitchButton visibleSwitch;
	private SwitchButton callingSwitch;
	/**
	 * Volume level last reported by the device or last chosen by the user. Picking a level equal
	 * to it sends nothing.
	 */
	private int volumeIndex = 0;
	private int spareIndex = 0;
	/**
	 * Label of the current level, used to tick the matching entry when the picker opens. It stays
	 * null until a 33049 reply with a value from 0 to 3 arrives, and while it is null no entry is
	 * ticked.
	 */
	private String selectedVolumeName;
	/**
	 * Order matters: each option's list position is the index passed to the set-volume request and
	 * the value the 33049 reply is matched against.
	 */
	private List<MoreServiceDetailBean> volumeOptions = new ArrayList<MoreServiceDetailBean>();
	private HostDevBean hostDevice;
	private String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.host_soundsetting_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		offsetView = findViewById(R.id.view_need_offset);
		StatusBarUtil.setTranslucentForImageView(HostSoundSettingActivity.this,0, offsetView);
		Log.i("aaaa", "1111111111");
		Bundle data = getIntent().getExtras();
		if (data != null) {
			deviceId = data.getString("_did");
		}
		// initViews reads hostDevice, so this lookup must run before it.
		hostDevice = HostFragment.findHost(HostSoundSettingActivity.this, deviceId);
		initViews();
		ioctrlManager = DeviceClient.getInstance();
		// Without a client, no request is sent and no loading dialog is shown.
		if (ioctrlManager == null) {
			ProtocolMessages.showToast(this, getString(R.string.init_fail));
			return;
		}
		ioctrlManager.setCallback(this);

		// The gateway read is only sent while initViews left the switch rows visible. Its 33285
		// reply sets the switches and attaches their listeners.
		if (motionLayout.getVisibility() == View.VISIBLE) {
			byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlGetGatewayVolumeReq.createBuff(0);
			CommandRequest msg = new CommandRequest(deviceId, 0, 33284, content);
			ioctrlManager.sendCommand(msg);
		}
		byte[] contentt = AVIOCTRLDEFs.SMsgAVIoctrlGetVolumeReq.parseContent();

		CommandRequest msg = new CommandRequest(deviceId, 0, 33048, contentt);

		ioctrlManager.sendCommand(msg);

		// Whichever of the 33285, 33049 or status-0 messages arrives first dismisses this dialog
		// and nulls the field, so later replies skip the dismissal.
		loadingDialog = new CountdownProgressDialog(HostSoundSettingActivity.this, getString(R.string.dialog_setting), false);
		loadingDialog.show();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Hides the soft keyboard only when a focused view has a window token, then finishes in every
	 * case.
	 */
	private void hideKeyboardAndFinish() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && this.getCurrentFocus() != null){
			if (this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
		}
		finish();
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.host_setting_sound);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndFinish();
			}
		});
		motionLayout = (RelativeLayout) findViewById(R.id.rl_push_motion);
		callingLayout = (RelativeLayout) findViewById(R.id.rl_push_calling);
		// Both switch rows are hidden when the first camera in the host's list has a channelId of
		// 100 or more. An empty list keeps them visible.
		if (hostDevice.getstCamList().size()>0&&hostDevice.getstCamList().get(0).channelId >=100) {
			motionLayout.setVisibility(View.GONE);
			callingLayout.setVisibility(View.GONE);
		}
		soundSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_sound_setting);
		soundSettingLayout.setOnClickListener(this);
		visibleSwitch = (SwitchButton) findViewById(R.id.st_vilibale);
		callingSwitch = (SwitchButton) findViewById(R.id.st_calling);
		initVolumeOptions();
	}

	/**
	 * Entries are added in index order 0 to 3, matching the cases of the 33049 reply.
	 */
	private void initVolumeOptions() {
		MoreServiceDetailBean option1 = new MoreServiceDetailBean();
		option1.setDes(getString(R.string.host_setting_close));
		option1.setIsCheck(false);
		MoreServiceDetailBean option2 = new MoreServiceDetailBean();
		option2.setDes(getString(R.string.host_setting_low));
		option2.setIsCheck(false);
		MoreServiceDetailBean option3 = new MoreServiceDetailBean();
		option3.setDes(getString(R.string.host_setting_midui));
		option3.setIsCheck(false);
		MoreServiceDetailBean option4 = new MoreServiceDetailBean();
		option4.setDes(getString(R.string.host_setting_hight));
		option4.setIsCheck(false);
		volumeOptions.add(option1);
		volumeOptions.add(option2);
		volumeOptions.add(option3);
		volumeOptions.add(option4);
	}

	/**
	 * Both flags go out in one command, so each switch listener passes the other switch's current
	 * state. The third byte is always 0, and the reply arrives as 33287.
	 */
	private void sendVolumeSetting(byte motion,byte calling){
		loadingDialog = new CountdownProgressDialog(HostSoundSettingActivity.this, getString(R.string.dialog_setting), false);
		loadingDialog.show();
		byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlSetGatewayVolumeReq.createBuff((byte)motion,(byte)calling,(byte) 0);
		CommandRequest msg = new CommandRequest(
				deviceId, 0, 33286,
				content);
		ioctrlManager.sendCommand(msg);
	}

	// online: 0 disconnected, 1 connecting, 2 connected, 3 wrong password
	public boolean checkDeviceOnline(final Context context, final HostDevBean device) {
		// Only state 2 lets the caller go on. Every other state returns false, sometimes after a
		// toast or a dialog that may start a reconnect.
		if (device.online == 2) {
			return true;
		}

		if (device.online == 1) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
			return false;
		}

		if (device.online == 3) {
			final PasswordInputDialog passwordDialog = new PasswordInputDialog();
			passwordDialog.showInputDialog(
					context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							passwordDialog.dismissDialog();
						}
					},
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							passwordDialog.dismissDialog();
							// Marking the device as connecting makes later checks show the
							// connecting toast until a status or auth reply changes the state.
							device.online = 1;
							device.pw = passwordDialog.getInputText();
							// Type A1 is re-authenticated on the open session with command 16 and
							// the padded password. Type 00 is disconnected and reconnected with
							// the new password. Any other type only keeps the stored password.
							if ("A1".equals(device.dev_type)) {
								CommandRequest authCmd = new CommandRequest(
										device.did, 0, 16,
										ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes()));
								ioctrlManager.sendCommand(authCmd);
							}else if ("00".equals(device.dev_type)) {
								ioctrlManager.disconnect(device.did);
								ioctrlManager.connect(device.did, device.pw);
							}
						}
					});
			return false;
		}

		// Confirming calls addDevice before connect. The connection status messages then move the
		// state through responseHandler.
		if (device.online == 0) {
			final MessageDialog confirmDialog = new MessageDialog();
			confirmDialog.showConfirmDialog(
					context, context.getText(R.string.dialog_hint).toString(),context.getString(R.string.check_host_state_tip), context.getText(R.string.cancel).toString(),
					context.getText(R.string.ok).toString(),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					},
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
							ioctrlManager.disconnect(device.did);
							ioctrlManager.addDevice(device.did);
							ioctrlManager.connect(device.did, device.pw);
						}
					});
		}
		// Also reached for state 0 after its dialog is shown, and for any state outside 0 to 3.
		return false;
	}


	@Override
	public void onDeviceList(ArrayList<DeviceInfo> devList) {

	}

	@Override
	public void onConnectState(DeviceEvent event) {

	}

	@Override
	public void onResponse(DeviceEvent event) {
		if (event == null) {
			return;
		}
		// Only the first element of codes is used, as the message type, so command replies share
		// one switch with the connection states 0 to 3.
		ResponseData responseData = event.response;
		byte[] data = responseData.data;
		int[] reqType = responseData.codes;
		String did = event.did;
		Bundle bundle = new Bundle();
		bundle.putString("did", did);
		bundle.putByteArray("resp", data);
		Message msg = responseHandler.obtainMessage();
		msg.what = reqType[0];
		msg.setData(bundle);
		responseHandler.sendMessage(msg);
	}

	@Override
	public void onConnectionStatus(DeviceEvent event) {
		if (event == null) {
			return;
		}
		int reqType = event.status;
		String did = event.did;
		Bundle bundle = new Bundle();
		bundle.putString("did", did);
		bundle.putByteArray("resp", null);
		Message msg = responseHandler.obtainMessage();
		// Status messages carry no payload, so handler cases 0 to 3 never read data.
		msg.what = reqType;
		msg.setData(bundle);
		responseHandler.sendMessage(msg);
	}

	@Override
	public void onAck(DeviceEvent event) {
	}
	@Override
	public void onClick(View view) {

		switch (view.getId()){
			case R.id.rl_host_sound_setting:

				// The ticks are rebuilt from selectedVolumeName each time, since an earlier pick
				// may have changed them.
				for (MoreServiceDetailBean bean : volumeOptions){
					if (bean.getDes().equals(selectedVolumeName)){
						bean.setIsCheck(true);
					} else{
						bean.setIsCheck(false);
					}
				}

				VolumeSelectListener listener = new VolumeSelectListener() {
					@Override
					public void onSelect(MoreServiceDetailBean option, int index) {
						// The connection is checked when an option is picked, not when the picker
						// opens, so the dialog always appears.
						if (!checkDeviceOnline(HostSoundSettingActivity.this, hostDevice)) {
							return;
						}

						// Picking the current level does nothing and shows no loading dialog.
						if (volumeIndex == index) {
							return;
						}
						loadingDialog = new CountdownProgressDialog(HostSoundSettingActivity.this, getString(R.string.dialog_loading), false);
						loadingDialog.show();
						// Local state changes before the 33051 reply arrives. A failure reply only
						// shows a toast, so volumeIndex and the ticks keep the new level.
						selectedVolumeName = option.getDes();
						volumeIndex = index;
						byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlSetVolumeReq.parseContent(index,0);
						CommandRequest msg = new CommandRequest(deviceId, 0, 33050, content);
						ioctrlManager.sendCommand(msg);

						for (MoreServiceDetailBean bean : volumeOptions){
							if (bean.getDes().equals(option.getDes())){
								bean.setIsCheck(true);
							} else{
								bean.setIsCheck(false);
							}
						}
					}
				};
				listener.setCurrentIndex(volumeIndex);
				// 4 matches the size of volumeOptions.
				listener.show(HostSoundSettingActivity.this, volumeOptions,4);
				break;
			default:break;
		}
	}


	/**
	 * The handler is created during activity construction on the main thread, so handleMessage
	 * runs there whichever thread delivered the event.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("resp");
			String did = bundle.getString("did");
			// Events for a did that is not in the host list are dropped, including their dismissal
			// of the loading dialog.
			CameraData device = HostFragment.findHost(HostSoundSettingActivity.this,
					did);
			if (device == null) {
				return;
			}
			switch (msg.what) {
				case 0:
					if(loadingDialog !=null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if (did.equals(deviceId)) {
						ProtocolMessages.showToast(HostSoundSettingActivity.this,
								getString(R.string.connstus_disconnect));
					}
					device.online = 0;
					break;
				case 1:
					device.online = 1;
					break;
				// A connected status alone does not set state 2. The device stays at 1 until the
				// reply to the auth command sent here reports 0.
				case 2:
					device.online = 1;
					CommandRequest authReq = new CommandRequest(did, 0, 16,
							ProtocolMessages.PaddedBlockBytes.toBytes(device.pw.getBytes()));
					ioctrlManager.sendCommand(authReq);
					break;
				case 3:
					device.online = 3;
					ProtocolMessages.showToast(HostSoundSettingActivity.this,
							getString(R.string.connstus_wrong_password));
					break;
				// authentication result
				case 16:
					// A result of 0 sets state 2. Any other value sets 3, so the next
					// checkDeviceOnline shows the password dialog.
					int authResult = ByteUtil.readInt(data, 0);
					if (authResult == 0) {
						device.online = 2;
						if (did.equals(deviceId)) {
							ProtocolMessages.showToast(HostSoundSettingActivity.this,
									getString(R.string.connstus_connected));
						}

					} else {
						device.online = 3;
						if (did.equals(deviceId)) {
							ProtocolMessages.showToast(HostSoundSettingActivity.this,
									getString(R.string.connstus_wrong_password));
						}
					}
					break;

				case 33285:
					if(loadingDialog !=null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Log.i("aaaa", "IOTYPE_USER_IPCAM_GET_GATEWAY_VOLUME_RESP");
					//初始化开关状态
					if (visibleSwitch != null){
						// data[0] is the first switch's flag and data[1] the calling flag. Any
						// nonzero byte counts as on.
						visibleSwitch.setChecked((data[0]==0?false:true));
						callingSwitch.setChecked((data[1]==0?false:true));
						// Listeners are attached after setChecked so the state just read from the
						// device is not sent straight back as a set command. A later 33285 reply
						// replaces these listeners.
						visibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Example: turning the first switch on while calling is on sends
							// motion 1 and calling 1.
							byte calling = (byte) (callingSwitch.isChecked()?1:0);
							sendVolumeSetting((byte) (isChecked?1:0), calling);
						}
						});
						callingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								byte motion = (byte) (visibleSwitch.isChecked()?1:0);
								sendVolumeSetting(motion, (byte) (isChecked?1:0));
							}
						});
					}
					break;
				case 33049:
					if(loadingDialog !=null){
						loadingDialog.dismiss();
						loadingDialog = null;}
					// Example: a reply reading 2 sets volumeIndex to 2 and selects the mid label,
					// so the third entry is ticked the next time the picker opens. A value outside
					// 0 to 3 sets volumeIndex but leaves the label unchanged.
					int result = ByteUtil.readInt(data, 0);
					volumeIndex = result;
					Log.i("aaaa", "volumeindex:"+volumeIndex);
					switch (volumeIndex) {

						case 0:
							selectedVolumeName = getString(R.string.host_setting_close);
							break;
						case 1:
							selectedVolumeName = getString(R.string.host_setting_low);
							break;
						case 2:
							selectedVolumeName = getString(R.string.host_setting_midui);
							break;
						case 3:
							selectedVolumeName = getString(R.string.host_setting_hight);
							break;

					}
					break;

				case 33287:
					if(loadingDialog !=null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// 0 means the switch command succeeded. Any other value shows the failure
					// toast and leaves the switches as the user set them.
					int resultt = ByteUtil.readInt(data, 0);
					if (resultt == 0) {
						ProtocolMessages.showToast(HostSoundSettingActivity.this,
								getString(R.string.host_setting_success));
					} else {

						ProtocolMessages.showToast(HostSoundSettingActivity.this,
								getString(R.string.host_setting_fail));
					}

					break;
				case 33051:
					if(loadingDialog !=null){
						loadingDialog.dismiss();
						loadingDialog = null;}
					// The volume command follows the same result rule as 33287.
					int resulttt = ByteUtil.readInt(data, 0);
					if (resulttt == 0) {
						ProtocolMessages.showToast(HostSoundSettingActivity.this,
								getString(R.string.host_setting_success));
					} else {
						ProtocolMessages.showToast(HostSoundSettingActivity.this,
								getString(R.string.host_setting_fail));
					}
					break;

				default:
					break;
			}
		}
	};
}
