/*
 * Sets a four-digit unlock password on one device, chosen by the "_did" and "dev_index" intent
 * extras. The user types digits into four "new" boxes and four "confirm" boxes, and text watchers
 * move focus forward as digits are typed and back when a box is emptied. Pressing OK checks that
 * the host is connected, joins and compares the two entries, shows a loading dialog and sends
 * command 33100. DeviceClient callbacks are turned into Messages for a Handler made on the main
 * thread, which tracks connection state, logs in with command 16 when needed, and closes the
 * screen when 33101 reports success. onCreate must set deviceClient before onResume registers this
 * activity as the callback.
 */
package com.raltazo.acebell.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.util.ArrayList;

/**
 * Acts as the OK button's click listener and as the DeviceClient callback, so replies reach this
 * screen only after onResume has registered it.
 */
public class UnlockPwdSettingActivity extends AppCompatActivity implements View.OnClickListener,
		DeviceCallback {

	private DeviceClient deviceClient = null;
	/**
	 * Index into selectedHost's camera list; it picks the version passed to the 33100 payload
	 * builder. -1 means the extra was missing.
	 */
	private int devIndex = -1;
	/**
	 * Static, so it is shared by every instance of this activity. The handler compares each
	 * event's did with it to decide whether the pending dialog belongs to this screen.
	 */
	public static String deviceId;
	/**
	 * Non-null only while a request is waiting for a reply; every handler branch that dismisses it
	 * also sets it back to null, so it is never dismissed twice.
	 */
	private CountdownProgressDialog loadingDialog = null;
	private HostDevBean selectedHost;
	private Button okButton;
	private EditText newPwd1;
	private EditText newPwd2;
	private EditText newPwd3;
	private EditText confirmPwd1;
	private EditText confirmPwd2;
	private EditText confirmPwd3;
	/**
	 * Rebuilt from the four boxes on each submit; the UI does not keep it up to date.
	 */
	private String newPwd = "";
	private String confirmPwd = "";
	private EditText newPwd4 = null;
	private EditText confirmPwd4 = null;
	private TextView titleView;

	private void submitUnlockPwd() {
		// Nothing is validated or sent unless checkOnline returns true, which needs online == 2.
		if (checkOnline(this, selectedHost)) {
			// The boxes are joined without checking each one, so only the total length counts:
			// "1", "", "23", "4" also gives "1234" and passes.
			newPwd = newPwd1.getText().toString() + newPwd2.getText().toString()
					+ newPwd3.getText().toString() + newPwd4.getText().toString();
			confirmPwd = confirmPwd1.getText().toString() + confirmPwd2.getText().toString()
					+ confirmPwd3.getText().toString() + confirmPwd4.getText().toString();
			// For example, digits only in the first three boxes give "123", length 3, and the user
			// gets the new-password notice instead of a request.
			if (newPwd.length() != 4) {
				ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.host_setting_unlock_newpwd_notice));
				return;
			}
			if (confirmPwd.length() != 4) {
				ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.host_setting_unlock_confirmpwd_notice));
				return;
			}
			Log.i("aaaa", "newPwd length:" + newPwd.length() + "--confirmPwd length:" + confirmPwd.length());
			// Both strings already have length 4 here, so this only rejects a mismatch such as
			// "1234" against "1243".
			if (!newPwd.equals(confirmPwd)) {
				ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.host_setting_comfirm_err));
				return;
			} else {
				// The dialog is shown before sending so that the 33101 reply, or a disconnect for
				// this did, has something to dismiss.
				loadingDialog = new CountdownProgressDialog(UnlockPwdSettingActivity.this, getString(R.string.dialog_loading), false);
				loadingDialog.show();
					// The payload is built from the selected camera's version, the length (always
					// 4 here) and the password bytes in the platform's default charset.
					byte[] cmdContent = AVIOCTRLDEFs.SMsgAVIoctrlSetLockPwdReq
							.createBuff(selectedHost.getstCamList().get(devIndex).version, newPwd.length(),
									newPwd.getBytes());
					// 33100: set lock password request, answered with 33101
					CommandRequest request = new CommandRequest(deviceId, 0, 33100, cmdContent);
					deviceClient.sendCommand(request);
			}

		}
	}

	// online: 0 disconnected, 1 connecting, 2 connected, 3 wrong password
	public boolean checkOnline(Context context, HostDevBean fHostItem) {
		// Returns true only for state 2. States 0, 1 and 3 show a matching toast, and any other
		// value returns false with no message.
		boolean Iscan = false;
		if (fHostItem.online == 2) {
			Iscan = true;
		} else if (fHostItem.online == 1) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
			Iscan = false;
		} else if (fHostItem.online == 3) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
			Iscan = false;
		} else if (fHostItem.online == 0) {
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
			Iscan = false;
		}
		return Iscan;
	}
	/**
	 * Gets two kinds of message in one code space: connection states 0 to 3 from
	 * onConnectionStatus and response codes such as 16 and 33101 from onResponse. Because the
	 * Handler is made when the activity is built, it runs on the main thread, where views and
	 * toasts may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Null for connection-state messages, so only the response cases (16 and 33101) read
			// it.
			byte[] data = bundle.getByteArray("resp");
			String did = bundle.getString("did");
			// Events for a did that findHost cannot resolve are dropped before any state changes.
			CameraData dev = HostFragment.findHost(UnlockPwdSettingActivity.this, did);
			if (dev == null)
				return;

			Log.i("aaaa", "cmd_id:" + msg.what + "==data:" + data);
			switch (msg.what) {
				case 0:
					// The toast and dismissal happen only when the lost device is this screen's
					// device and a request is pending. The state is set to 0 for any known device.
					if (did.equals(deviceId) && loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
						ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.connstus_disconnect));
					}
					dev.online = 0;
					break;
				case 1:
					dev.online = 1;
					break;
				case 2:
					// not logged in yet: send the device password (login request 16)
					if (deviceClient.getLoginStatus(did) == 1) {
						dev.online = 1;
						// The login targets the reporting did, and the login state checked is that
						// of the same did.
						CommandRequest request = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(dev.pw
								.getBytes()));
						deviceClient.sendCommand(request);
						Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
					} else {
						// Already logged in: connection is complete, so a pending dialog for this
						// device is closed and the state becomes connected.
						if (did.equals(deviceId) && loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
							ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.connstus_connected));
						}
						dev.online = 2;
					}
					break;
				case 3:
					dev.online = 3;
					ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.connstus_wrong_password));
					break;
				case 16:
					// The first int of the login reply is the result. 0 marks the device connected
					// (2) and any other value marks it as having a wrong password (3).
					int flag = ByteUtil.readInt(data, 0);
					if (flag == 0) {
						dev.online = 2;
						if (did.equals(deviceId) && loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
							ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.connstus_connected));
						}
					} else {
						dev.online = 3;
						if (did.equals(deviceId) && loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
							ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.connstus_wrong_password));
						}
					}
					break;
				case 33101:
                    if (loadingDialog!=null) {
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }
                    // The first int of the reply is the result. 0 means the password was set and
                    // the screen closes. Any other value keeps the screen open so the user can try
                    // again.
                    int result=ByteUtil.readInt(data,0);
                    if (result==0) {
                        ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.host_setting_success));
                        finish();
                    } else {
                        ProtocolMessages.showToast(UnlockPwdSettingActivity.this, getString(R.string.host_setting_fail));
                    }
					break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Only the OK button is handled; other view ids are ignored.
		switch (view.getId()) {

			case R.id.btn_ok:
				submitUnlockPwd();
				break;

		}
	}

	private View offsetView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_pwd_setting);
		offsetView = findViewById(R.id.view_need_offset);
		StatusBarUtil.setTranslucentForImageView(UnlockPwdSettingActivity.this, 0, offsetView);

		// With either extra missing the method returns before the toolbar, button or watchers are
		// set up, so OK does nothing.
		deviceId = getIntent().getStringExtra("_did");
		devIndex = getIntent().getIntExtra("dev_index", -1);
		if (devIndex < 0 || deviceId == null)
			return;

		selectedHost = HostFragment.findHost(this, deviceId);

		deviceClient = DeviceClient.getInstance();
		// If there is no client the method stops here, and onResume then skips registering the
		// callback because deviceClient is still null.
		if (deviceClient == null) {
			ProtocolMessages.showToast(this, getString(R.string.init_fail));
			return;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.host_setting_unlock_pwd));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});


		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		newPwd1 = (EditText) findViewById(R.id.et_input_pwd1);
		newPwd2 = (EditText) findViewById(R.id.et_input_pwd2);
		newPwd3 = (EditText) findViewById(R.id.et_input_pwd3);
		newPwd4 = (EditText) findViewById(R.id.et_input_pwd4);

		confirmPwd1 = (EditText) findViewById(R.id.et_input_pwd12);
		confirmPwd2 = (EditText) findViewById(R.id.et_input_pwd22);
		confirmPwd3 = (EditText) findViewById(R.id.et_input_pwd32);
		confirmPwd4 = (EditText) findViewById(R.id.et_input_pwd42);
		// The four new-password boxes form a focus chain. The first box only moves forward, the
		// middle boxes move back when emptied and forward otherwise, and the last box only moves
		// back.
		newPwd1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (newPwd1.getText().length() > 0) {
					newPwd2.requestFocus();
					newPwd2.findFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		newPwd2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, typing "5" here moves focus to the third box, and deleting it moves
				// focus back to the first.
				if (newPwd2.getText().length() == 0) {
					newPwd1.requestFocus();
					newPwd1.findFocus();
				} else {
					newPwd3.requestFocus();
					newPwd3.findFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		newPwd3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (newPwd3.getText().length() == 0) {
					newPwd2.requestFocus();
					newPwd2.findFocus();
				} else {
					newPwd4.requestFocus();
					newPwd4.findFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		newPwd4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The last box has no forward step, so a typed digit keeps focus here.
				if (newPwd4.getText().length() == 0) {
					newPwd3.requestFocus();
					newPwd3.findFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The confirm boxes repeat the same focus chain as the new-password boxes.
		confirmPwd1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (confirmPwd1.getText().length() > 0) {
					confirmPwd2.requestFocus();
					confirmPwd2.findFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		confirmPwd2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (confirmPwd2.getText().length() == 0) {
					confirmPwd1.requestFocus();
					confirmPwd1.findFocus();
				} else {
					confirmPwd3.requestFocus();
					confirmPwd3.findFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		confirmPwd3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (confirmPwd3.getText().length() == 0) {
					confirmPwd2.requestFocus();
					confirmPwd2.findFocus();
				} else {
					confirmPwd4.requestFocus();
					confirmPwd4.findFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		confirmPwd4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (confirmPwd4.getText().length() == 0) {
					confirmPwd3.requestFocus();
					confirmPwd3.findFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering on every resume makes this activity the receiver of device events while it
		// is in front.
		if (deviceClient != null) {
			deviceClient.setCallback(this);
		}
	}

	@Override
	public void onDeviceList(ArrayList<DeviceInfo> arrayList) {

	}

	@Override
	public void onDeviceStatus(DeviceEvent event) {

	}

	@Override
	public void onDeviceEvent(DeviceEvent event) {

	}

	@Override
	public void onResponse(DeviceEvent event) {
		// Copies the did and payload into a Bundle and posts them to the handler, with the first
		// response code as message.what. This moves the work to the main thread.
		if (event != null) {
			ResponseData resp = event.response;
			byte[] data = resp.data;
			int[] ids = resp.codes;
			String did = event.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", data);
			Message msg = handler.obtainMessage();
			msg.what = ids[0];
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onConnectionStatus(DeviceEvent event) {
		// Posts the connection status as message.what with a null payload, which the handler's 0
		// to 3 cases expect.
		if (event != null) {
			String did = event.did;
			Bundle bundle = new Bundle();
			bundle.putString("did", did);
			bundle.putByteArray("resp", null);
			Message msg = handler.obtainMessage();
			msg.what = event.status;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
