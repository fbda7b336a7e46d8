/*
 * Runs a two-step change of the notification phone number, with each step gated by a verification
 * code that the server checks. In step one the current number is entered, and a code is requested
 * and then checked. On success the view slides to a second panel, where the new number is entered
 * and a code is requested for it and checked. The old and new numbers are then posted together
 * with the "data" extra from the launching intent. Every reply arrives in the one handler, keyed
 * by message code: 1 for the once-a-second countdown, 2 for the code request, 3 for the code check
 * and 4 for the number update. The fields verifyMode, codeSent, sessionId and codePhone carry
 * state between these replies and pick the branch each reply takes.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.codec.LanguageUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotifyNumberChangeActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText notifyNumberInput;
	private TextView titleText, tipText, oldMsgText;
	private Button nextButton;
	private LinearLayout vfCodeLayout, changePwdLayout;
	private EditText vfCodeInput, vfCodeSecondInput, newPwdInput;
	private Button getVfCodeButton, getVfCodeSecondButton, sureButton;
	/**
	 * sessionId is the data of a successful code request and is sent back as the "sid" header when
	 * the code is checked. requestedPhone is set when a request goes out, and codePhone copies it
	 * only once that request succeeds.
	 */
	private String sessionData, account, oldPhone, sessionId, requestedPhone, codePhone;
	/**
	 * Static, so the count is shared by every instance of this activity and outlives any one of
	 * them. It is set back to 60 when a countdown ends and before each step-two request.
	 */
	private static int countdownSeconds = 60;
	/**
	 * True from a successful code request until step one's check succeeds; the next and confirm
	 * buttons refuse to check a code while it is false.
	 */
	private boolean codeSent = false;
	/**
	 * 1 while the old number is being verified and 2 once the step-two get-code button is tapped;
	 * it picks which button the countdown drives and what a passed check does.
	 */
	private int verifyMode = 1;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Each tick lowers the count before showing it, so starting from 60 the button
					// reads 59s down to 1s. The tick that reaches 0 restores the label, re-enables
					// the button and sets 60 again instead of posting another tick.
					countdownSeconds--;
					if (verifyMode == 1) {
						getVfCodeButton.setText(countdownSeconds+"s");
						if (countdownSeconds > 0) {
							Message msg1 = handler.obtainMessage(1);
							handler.sendMessageDelayed(msg1, 1000); // 1000
							getVfCodeButton.setEnabled(false);
						} else {
							getVfCodeButton.setEnabled(true);
							getVfCodeButton.setText(R.string.get_vf_code);
							countdownSeconds = 60;
						}
					} else {
						getVfCodeSecondButton.setText(countdownSeconds+"s");
						if (countdownSeconds > 0) {
							Message msg1 = handler.obtainMessage(1);
							handler.sendMessageDelayed(msg1, 1000); // 1000
							getVfCodeSecondButton.setEnabled(false);
						} else {
							// Ending the step-two countdown re-enables and relabels both get-code
							// buttons.
							getVfCodeButton.setEnabled(true);
							getVfCodeSecondButton.setEnabled(true);
							getVfCodeButton.setText(R.string.get_vf_code);
							getVfCodeSecondButton.setText(R.string.get_vf_code);
							countdownSeconds = 60;
						}
					}
					break;
				case 2:
					if (msg.obj != null) {
						Gson gson = new Gson();
						GsonResultBean<String> resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
						}.getType());
						String status = resultBean.getStatus();
						if ("0".equals(status)) {

							// A successful request starts the countdown one second later and
							// records which number the code was sent to.
							codeSent = true;
							sessionId = resultBean.getData();
							codePhone = requestedPhone;
							Message msg1 = handler.obtainMessage(1);
							handler.sendMessageDelayed(msg1, 1000); // 1000
						} else if ("-2".equals(status)) {
							ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.phone_number_wrong));
						} else if ("-3".equals(status)) {
							ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.get_verify_code_too_frequent));
						} else if ("-4".equals(status)) {
							ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.email_or_phone_invalid));
						}
					} else {
						ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.sys_err));
					}
					break;
				case 3:
					if (msg.obj != null) {
						Gson gson = new Gson();
						GsonResultBean<String> resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
						}.getType());
						String status = resultBean.getStatus();
						if ("0".equals(status)) {
							// In step one a passed check only reveals the second panel. Clearing
							// codeSent means a fresh code for the new number is needed before
							// confirm can check anything.
							if (verifyMode == 1) {
								switchToChangePwd();
								codeSent = false;
							} else {
								// The new number is the one the checked code was sent to, not
								// whatever the field holds when the check returns.
								String newPhone = codePhone;
								if (!newPhone.trim().equals("")) {
									updateNotifyPhone(sessionData, oldPhone, newPhone);
								} else {
									ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.phone_empt));
								}
							}
						}else if ("-2".equals(status) || "-3".equals(status)) {
							ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.verification_code_overdue));
						} else if ("-4".equals(status)) {
							ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.verification_code_error));
						}
					} else {
						ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.sys_err));
					}
					break;
				case 4:
					// A null reply here shows nothing, and a parse failure is only logged, so in
					// both cases the screen stays open.
					if (msg.obj != null) {
						try {
							JSONObject json = new JSONObject(msg.obj.toString());
							if (json.has("status")) {
								String status = json.getString("status");
								if (status != null) {
									if ("0".equals(status)) {
										ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.host_setting_success));
										// Only status "0" closes the screen; "-42" gets its own
										// message and any other status gets a generic failure.
										finish();
									} else if ("-42".equals(status)) {
										ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.notify_change_old_err));
									} else {
										ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.host_setting_fail)); // 设置失败
									}
								} else { // status 解析失败
									ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.sys_err));
								}
							} else {
								ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.sys_err));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleText = (TextView) findViewById(R.id.tv_title);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vfCodeLayout = (LinearLayout) findViewById(R.id.ll_get_vfcode);
		changePwdLayout = (LinearLayout) findViewById(R.id.ll_chang_pwd);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);

		oldMsgText = (TextView) findViewById(R.id.tv_old_msg);
		tipText = (TextView) findViewById(R.id.tv_tishi);
		getVfCodeButton = (Button) findViewById(R.id.btn_get_vfcode);
		getVfCodeSecondButton = (Button) findViewById(R.id.btn_get_vfcode1);
		sureButton = (Button) findViewById(R.id.btn_sure);
		vfCodeInput = (EditText) findViewById(R.id.et_vfcode_in);
		vfCodeSecondInput = (EditText) findViewById(R.id.et_vfcode1);
		newPwdInput = (EditText) findViewById(R.id.et_new_pwd);
		getVfCodeSecondButton.setOnClickListener(this);
		getVfCodeButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		titleText.setText(R.string.notify_change_title);
		notifyNumberInput = (EditText) findViewById(R.id.et_notify_number);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chang_notify_number);
		Intent intent = getIntent();
		sessionData = intent.getStringExtra("data");
		initViews();
	}

	/**
	 * Posts the "data" extra received at launch with both numbers; the reply is handled as message
	 * 4.
	 */
	private void updateNotifyPhone(String sessionData, String oldPhone, String newPhone) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("data", sessionData);
		postParams.put("oldphone", oldPhone);
		postParams.put("newphone", newPhone);
		Map<String, String> getParams = new HashMap<>();
		getParams.put("url", "https://notify.example/cloudservice/updatenotifyphone.html");
		new HttpTask(handler, 4).execute(getParams, postParams);
	}

	/**
	 * Needs the sessionId from an earlier successful code request, since it goes out as the "sid"
	 * header; the reply is handled as message 3.
	 */
	private void checkVerifyCode(String code) {
		if (TextUtils.isEmpty(code)) {
			ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.vf_code_input));
			return;
		}

		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("appkey", getPackageName());
		postParam.put("secret", "YOUR_APP_SECRET");
		postParam.put("vfcode", code);

		Map<String, String> getParams = new HashMap<>();
		getParams.put("url", "https://account.example/user/check_vfcode.html");

		Map<String, String> headerParam = new HashMap<String, String>();
		headerParam.put("sid", sessionId);

		new HttpTask(handler, 3).execute(getParams, postParam, headerParam);
	}

	private void requestVerifyCode(String phone) {
		// Only input that PrefsUtil accepts as a phone number gets a request, so an email that the
		// step-two buttons let through is stopped here with the phone rule message.
		if (!PrefsUtil.isPhoneNumber(phone)) {
			ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.phone_rule));
			return;
		}
		if (phone != null) {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("email_phone", phone);
			postParams.put("type", "2");
			postParams.put("lang", LanguageUtil.getLanguage(NotifyNumberChangeActivity.this));
			Map<String, String> getParams = new HashMap<>();
			getParams.put("url", "https://account.example/user/getvfcode.html");
			// Recorded before the request so that message 2 can tell which number the code went
			// to, even if the field is edited while the request runs.
			requestedPhone = phone;
			new HttpTask(handler, 2).execute(getParams, postParams);
		}
	}

	private void switchToChangePwd() {
		// Removing pending ticks stops the step-one countdown when the panel changes; the count
		// keeps its current value until step two resets it.
		handler.removeMessages(1);
		final Animation in = AnimationUtils.loadAnimation(NotifyNumberChangeActivity.this, R.anim.anim_right_to_left_in);
		final Animation out = AnimationUtils.loadAnimation(NotifyNumberChangeActivity.this, R.anim.anim_right_to_left_out);
		vfCodeLayout.startAnimation(out);
		// The new panel is made visible when the outgoing animation starts, so both slide
		// together; the old panel is hidden only when its animation ends.
		out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				changePwdLayout.setVisibility(View.VISIBLE);
				changePwdLayout.startAnimation(in);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				vfCodeLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_next:
				// With no code sent yet, an empty field and a filled one get different messages.
				if (codeSent) {
					checkVerifyCode(vfCodeInput.getText().toString());
				} else {
					if (TextUtils.isEmpty(vfCodeInput.getText().toString())) {
						ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.vf_code_invalid));
					} else {
						ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.vf_code_over_time));
					}
				}
				break;
			case R.id.btn_get_vfcode:
				// The number typed here is kept in oldPhone and later posted as the old number in
				// the update.
				oldPhone = notifyNumberInput.getText().toString();
				if (TextUtils.isEmpty(oldPhone)) {
					ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.phone_empt));
				} else {
					requestVerifyCode(oldPhone);
				}
				break;
			case R.id.btn_get_vfcode1:
				// The step-two phone or email is read from the newPwdInput field.
				account = newPwdInput.getText().toString();
				if (PrefsUtil.isPhoneNumber(account) || PrefsUtil.isEmail(account)) {
					// Switching to mode 2 here makes the countdown drive the second button from
					// now on. The count is reset because step one's countdown may have been cut
					// short by the panel switch.
					verifyMode = 2;
					countdownSeconds = 60;
					requestVerifyCode(account);
				} else {
					ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.login_account_rule));
				}
				break;
			case R.id.btn_sure:
				account = newPwdInput.getText().toString();
				if (PrefsUtil.isPhoneNumber(account) || PrefsUtil.isEmail(account)) {
					// Both the field and codeSent are checked again at confirm time, but the
					// number later posted is codePhone, not this field.
					if (codeSent) {
						checkVerifyCode(vfCodeSecondInput.getText().toString());

					} else {
						ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.vf_code_invalid));
					}
				} else {
					ProtocolMessages.showToast(NotifyNumberChangeActivity.this, getString(R.string.login_account_rule));
				}
				break;
		}
	}

}
