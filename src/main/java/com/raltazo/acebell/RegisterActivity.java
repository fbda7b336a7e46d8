/*
 * Drives account sign-up through server round trips chained by one main-thread Handler, where each
 * HttpTask is built with the message code its result arrives under. The code button checks the
 * account (message 1), and only on status "-3" requests a verification code (message 2), whose
 * returned data becomes the session id. The register button validates the form and checks the code
 * with that session id as a cookie (message 6), then registers (message 3) and logs in (message 5)
 * before opening the main screen. Message 4 is a self-rescheduling countdown that keeps the code
 * button disabled, and the loadingDialog field is shared by all these steps, each replacing or
 * clearing it.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.UserInfo;
import com.jaeger.library.StatusBarUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;

import app.codec.LanguageUtil;
import app.codec.AppUtils;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import app.net.CryptoUtil;
import app.net.HttpTask;

public class RegisterActivity extends AppCompatActivity implements OnClickListener,
OnFocusChangeListener {
	
	private EditText loginNameEdit;	
	private EditText pwdEdit;
	private RelativeLayout parentLayout;
	private EditText vfCodeEdit;
	private Button getVfCodeButton,regButton;
	private ImageView checkImage;
	private CountdownProgressDialog loadingDialog;
	private TextView hidePwdView,productIntroView,titleView;
	/**
	 * Static, so the remaining seconds are shared by every instance of this screen and survive its
	 * recreation; message 4 counts it down and resets it to 60 when it reaches 0.
	 */
	private static int countdown = 60;
	private String hostName = "";
	/**
	 * Static flag set true when the account check returns "-3" and false for any other status.
	 */
	private static boolean userExists = false;
	private View offsetView;
	private boolean submitPending = false;
	/**
	 * Filled from the data of a successful code request (message 2) and sent as the "sid" cookie
	 * on the code check and the registration; it stays null until a code has been sent.
	 */
	private String sessionId = null;
	
	/**
	 * Binds the form views and routes their clicks and focus changes to this activity's onClick
	 * and onFocusChange, so it must run after setContentView.
	 */
	private void initViews(){		
		
		hidePwdView = (TextView)findViewById(R.id.tv_hide);
		loginNameEdit = (EditText) findViewById(R.id.et_login_name);
		pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
		vfCodeEdit = (EditText) findViewById(R.id.et_vfcode);
		getVfCodeButton = (Button) findViewById(R.id.btn_get_vfcode);
		regButton = (Button) findViewById(R.id.btn_reg);
		checkImage = (ImageView) findViewById(R.id.iv_check);	
		
		getVfCodeButton.setOnClickListener(this);
		regButton.setOnClickListener(this);
		
		loginNameEdit.setOnFocusChangeListener(this);
		pwdEdit.setOnFocusChangeListener(this);
		vfCodeEdit.setOnFocusChangeListener(this);
		
		productIntroView = (TextView) findViewById(R.id.tv_pp);
		productIntroView.setOnClickListener(this);
		parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		parentLayout.setOnClickListener(this);
		checkImage.setOnClickListener(this);
		hidePwdView.setOnClickListener(this);
	}
	
	/**
	 * Checks, in order, the account format (phone or email), the password rule, a non-empty code
	 * and the agreement tick, showing a one-button dialog and returning false at the first
	 * failure; when all pass it starts the code check whose result arrives as message 6.
	 */
	private boolean validateInput(String account, String pwd){
		if(TextUtils.isEmpty(account) || !(PrefsUtil.isPhoneNumber(account)||PrefsUtil.isEmail(account))){
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.login_account_rule).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						a.dismiss();
					}
				});
			return false;
		}
		if(TextUtils.isEmpty(pwd) || !PrefsUtil.isValidPassword(pwd)){
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.host_setting_pwd_rule).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					a.dismiss();
				}
			});
			return false;
		}
		if(TextUtils.isEmpty(vfCodeEdit.getText().toString())){
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.vf_code_input).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					a.dismiss();
				}
			});
			
			return false;
		}
		// The tick image's tag holds 0 or 1 (toggled in onClick), so it must already carry a
		// numeric tag from the layout or parseInt throws.
		if(Integer.parseInt(checkImage.getTag().toString()) == 0){
			
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.register_notice).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					a.dismiss();
				}
			});
			
			return false;
		}
		
		
		
		String vfCode = vfCodeEdit.getText().toString();		
		Map<String, String> params = new HashMap<String, String>();				
		params.put("appkey", getPackageName());
		params.put("secret", "YOUR_APP_SECRET");
		params.put("vfcode", vfCode);				
		Map<String, String> url = new HashMap<String, String>();
		String urlStr = "https://api.vendor.example/user/check_vfcode.html";
		url.put("url", urlStr);
		// The result is delivered to handler with what 6, which sends the registration request on
		// success.
		HttpTask httpTask = new HttpTask(handler, 6);
		Map<String, String> cookie = new HashMap<String, String>();
		// Session id from the earlier code request; if no code was requested in this screen it is
		// null here.
		cookie.put("sid", sessionId);
		httpTask.execute(url,params,cookie);		
		
		// Stays open across the code check and, on success, the registration request; case 6
		// dismisses it only on failure and case 3 on completion.
		loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), true);
		loadingDialog.show();
		
		return true;
	}
	
	
	/**
	 * First step of sign-up: checks the account format locally, then asks the server about the
	 * account; the result arrives as message 1, and only that handler goes on to request the code.
	 */
	private void requestVfCode(){
		EditText pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
		String pswdStr = pwdEdit.getText().toString();
		EditText nameEdit = (EditText) findViewById(R.id.et_login_name);
		String accountName = nameEdit.getText().toString();
		if(TextUtils.isEmpty(accountName) || !(PrefsUtil.isPhoneNumber(accountName)||PrefsUtil.isEmail(accountName))){
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.login_account_rule).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						a.dismiss();
					}
				});
			return ;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("email_phone", accountName);
		Map<String, String> url = new HashMap<String, String>();
		String urlStr = "https://api.vendor.example/user/checkaccount.html";
		url.put("url", urlStr);
		HttpTask httpTask = new HttpTask(handler, 1);
		httpTask.execute(url,params);		

	}
	
	/**
	 * Finishes this screen after starting the main one, so Back does not return to the
	 * registration form.
	 */
	private void openMain(String usernameDecode){
		Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
		intent.putExtra("nickname", usernameDecode);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		finish();
	}
	
	/**
	 * Logs in with the just-registered credentials once registration succeeds (message 3, status
	 * "0"); the password goes through CryptoUtil.encode before sending and the result arrives as
	 * message 5.
	 */
	private void register(){
		EditText nameEdit = (EditText) findViewById(R.id.et_login_name);
		EditText pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
		String accountName = nameEdit.getText().toString();
		String pswdStr = pwdEdit.getText().toString();
		// Only blank input is rejected here, because validateInput has already enforced the format
		// rules earlier in the chain.
		if(accountName.trim().equals("")){			
			ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.login_account_rule));
			return ;
		}else if(pswdStr.trim().equals("")){
			ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.host_setting_pwd_rule));
			return ;
		}
		AppUtils.setStringPref(this, "loignUse", "ic");
		
		loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), true);
		loadingDialog.show();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", getPackageName());
		params.put("secret", "YOUR_APP_SECRET");
		params.put("name", accountName);
		String password = CryptoUtil.encode(pswdStr);
		params.put("pwd", password);
		Map<String, String> url = new HashMap<String, String>();
		String urlStr = "https://api.vendor.example/user/login.html";
		url.put("url", urlStr);
		HttpTask httpTask = new HttpTask(handler, 5);
		httpTask.execute(url,params);
	}
	/**
	 * Bound to the main looper, so each request result and countdown tick is handled on the UI
	 * thread where views and loadingDialog may be touched; msg.what is the code given to each
	 * HttpTask, and a null msg.obj is treated as a failed request.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			
			case 1: // account check result
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				String resp = null;
				GsonResultBean<String> resultData = null;
				Object obj = msg.obj;
				if(null == obj){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.http_request_failed));
					break;
				}
				resp = obj.toString();
				
				Gson gson = new Gson();
				
				Type type = new TypeToken<GsonResultBean<String>>() {
				}.getType();
				resultData = gson.fromJson(resp,type);
				String checkError = resultData.getStatus();	
				// Only "-3" proceeds: it starts the countdown 100 ms later, shows the loading
				// dialog and requests a code with type "0" and the device language, whose result
				// comes back as message 2.
				if("-3".equals(checkError)){
					userExists = true;
					String accountName = loginNameEdit.getText().toString();
					Message m = handler.obtainMessage(4);
					handler.sendMessageDelayed(m, 100);
					loadingDialog = new CountdownProgressDialog(RegisterActivity.this, getString(R.string.dialog_loading), true);
					loadingDialog.show();
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("email_phone", accountName);
					params.put("type", "0");
					params.put("lang", LanguageUtil.getLanguage(RegisterActivity.this));
					
					Map<String, String> url = new HashMap<String, String>();
					String urlStr = "https://api.vendor.example/user/getvfcode.html";
					url.put("url", urlStr);
					HttpTask httpTask = new HttpTask(handler, 2);
					httpTask.execute(url,params);
					
				}else{
					userExists = false;
					if("-1".equals(checkError)){
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.platform_error));
					}else if ("-4".equals(checkError)) {
						
						final AlertDialogHelper a =  AlertDialogHelper.getInstance();
						a.showSingleButtonDialog(RegisterActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.email_or_phone_invalid).toString(), 
								getText(R.string.recode_setting_off).toString(), new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									a.dismiss();
								}
							});
					}else if("-3".equals(checkError)){
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.the_phone_or_email_can_use));
					} else if("-4".equals(checkError)){
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.the_user_has_been_existed));
					} else if("-5".equals(checkError)){
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.the_email_or_phone_is_invalid));
					}
				}				
				break;
			case 2: // verification code request result
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				if(null == msg.obj){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.sys_err));
					break;
				}
				GsonResultBean<String> forgetBean = new Gson().fromJson(msg.obj.toString(),
						new TypeToken<GsonResultBean<String>>() {
				}.getType());
				
				String forgetStr = forgetBean.getStatus();
				if("0".equals(forgetStr)){
					// The response data is kept as the session id that the code check and
					// registration send back as the "sid" cookie, so each new code request
					// replaces it.
					sessionId = forgetBean.getData();
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.verification_code_sended));
				}else if("-2".equals(forgetStr)){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.phone_number_wrong));
				}else if("-3".equals(forgetStr)){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.get_verify_code_too_frequent));
				}else if("-4".equals(forgetStr)){
					
					final AlertDialogHelper a =  AlertDialogHelper.getInstance();
					a.showSingleButtonDialog(RegisterActivity.this, getText(R.string.dialog_hint).toString(), getString(R.string.email_or_phone_invalid), 
							getText(R.string.recode_setting_off).toString(), new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								a.dismiss();
							}
						});
				}
				break;
			case 3: // registration result
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Object checkObj = msg.obj;
				if(null == checkObj){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.http_request_failed));
					break;
				}
				Log.e("RegisterActivity", "USER_REG_CODE :" + checkObj.toString());
				
				GsonResultBean<String> checkBean = new Gson().fromJson(checkObj.toString(),
						new TypeToken<GsonResultBean<String>>() {
				}.getType());				
				String checkStr = checkBean.getStatus();
				// A successful registration goes straight into a login with the same credentials
				// rather than back to a login screen.
				if("0".equals(checkStr)){
					register();
				}else if("-2".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.verification_code_overdue));
				}else if("-3".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.verification_code_invalid));
				}else if("-4".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.user_name_invalid));
				}else if("-5".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.password_invalid));
				}else if("-6".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.email_invalid));
				}else if("-7".equals(checkStr)){					
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.phone_is_invalid));
				}
				break;	
			case 6: // verification code check result
				Object strObj = msg.obj;
				if(null == strObj){
					if(loadingDialog != null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.http_request_failed));
					break;
				}
				String str = strObj.toString();
				
				GsonResultBean<String> strBean = new Gson().fromJson(str,
						new TypeToken<GsonResultBean<String>>() {
				}.getType());
				String checkError2 = strBean.getStatus();
				Log.i("aaaa", "reg resp:"+str+"--checkError:"+checkError2);
				// On "0" the code is accepted and the registration request is sent with the same
				// cookie; the loading dialog stays up until message 3 arrives.
				if("0".equals(checkError2)){
					EditText nameEdit = (EditText) findViewById(R.id.et_login_name);
					EditText pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
					EditText vfCodeEdit = (EditText) findViewById(R.id.et_vfcode);					
					
					String accountName = nameEdit.getText().toString();
					String pswdStr = pwdEdit.getText().toString();
					String vfcode = vfCodeEdit.getText().toString();
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("appkey", getPackageName());
					params.put("secret", "YOUR_APP_SECRET");
					params.put("name", accountName);
					String password = CryptoUtil.encode(pswdStr);
					params.put("pwd", password);
					params.put("vfcode", vfcode);
					
					Map<String, String> url = new HashMap<String, String>();
					String urlStr = "https://api.vendor.example/user/reg.html";
					url.put("url", urlStr);
					
					Map<String, String> cookie = new HashMap<String, String>();
					cookie.put("sid", sessionId);
					HttpTask httpTask = new HttpTask(handler, 3);
					httpTask.execute(url,params,cookie);	
				}else{	
					if(loadingDialog != null){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					// Both "-2" and "-3" show the expired-code message.
					if("-2".equals(checkError2) || "-3".equals(checkError2)){					
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.verification_code_overdue));
					}else if("-4".equals(checkError2)){					
						ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.verification_code_error));
					}
				}
				break;
			case 5: // login result
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				//处理登录
				Object loginObj = msg.obj;
				if(null == loginObj){
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.http_request_failed));
					break;
				}
				String loginStr = loginObj.toString();
				Log.i("aaaa", "login resp received");
				Gson gson2 = new Gson();
				String error;
				GsonResultBean<UserInfo> loginData;
				
				Type type2 = new TypeToken<GsonResultBean<UserInfo>>() {
				}.getType();
				// Starts as null so a malformed body, which Gson reports as JsonParseException,
				// leaves the status null and falls through to the generic login-failed toast.
				loginData = null;
				try {
					loginData = gson2.fromJson(loginStr,type2);
				} catch (JsonParseException e) {
					Log.i("aaaa", "login resp unreadable");
				}
				
				
				UserInfo info;
				error = loginData == null ? null : loginData.getStatus();
				if("0".equals(error)){
					info = loginData.getData();

					// Stores the user in AppUtils' static fields so later screens can read them
					// after this activity finishes; the nickname is passed through
					// PrefsUtil.decode first.
					AppUtils.userId = info.getId();
					AppUtils.userPhone = info.getPhone();
					AppUtils.userEmail = info.getEmail();
					AppUtils.userPwd = info.getPwd();
					AppUtils.userIp = info.getIp();
					AppUtils.nickname = PrefsUtil.decode(info.getUsername());
					String token = info.getToken();
					
					AppUtils.setStringPref(RegisterActivity.this, "token", token);
					
					// Saves the phone as the remembered user name and overwrites it with the email
					// when the phone is empty, as for an account registered by email.
					PrefsUtil.putString(RegisterActivity.this, "user_name", AppUtils.userPhone);
					if(AppUtils.userPhone.length() == 0){
						PrefsUtil.putString(RegisterActivity.this, "user_name", AppUtils.userEmail);
					}
					openMain(AppUtils.nickname);
					
				}else if ("-2".equals(error)) {
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.user_name_or_password_invalid));
				}else{
					ProtocolMessages.showToast(RegisterActivity.this, getString(R.string.login_failed));
				}
				break;
			case 4: // countdown tick for the verification code button
				// Worked timing: the first tick, 100 ms after the code request, turns 60 into
				// "59s", then one tick per second follows; the 60th tick reaches 0, re-enables the
				// button and restores its label, so it stays disabled for about 59.1 s.
				countdown--;
				getVfCodeButton.setText(countdown + "s");
				if(countdown > 0){
					Message m = handler.obtainMessage(4);
					handler.sendMessageDelayed(m, 1000);
					getVfCodeButton.setEnabled(false);
				}else{					
					getVfCodeButton.setEnabled(true);
					getVfCodeButton.setText(getString(R.string.get_vf_code));
					countdown = 60;
				}
				break;
			}			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Marks a submission as pending and runs validation, which alone decides whether the request
	 * chain starts; any of the three fields losing focus clears the flag again.
	 */
	private void submit(){
		submitPending = true;
		// validate
		String account = loginNameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		validateInput(account, pwd);

	}
	
	/**
	 * Sets up the toolbar with an empty built-in title, the screen title in a separate TextView,
	 * and a back icon that finishes the screen.
	 */
	private void init(){		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		 titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.register);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);		
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						finish();					
					}
				});
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm;
		switch (v.getId()) {
		case R.id.btn_get_vfcode:
			// Both network buttons check connectivity first and only show a toast when offline.
			if (PrefsUtil.isNetworkAvailable(this)){
				requestVfCode();
			}else{
				ProtocolMessages.showToast(this, getString(R.string.net_work_err));
			}
			
			break;
		case R.id.btn_reg:			
			if (PrefsUtil.isNetworkAvailable(this)){
				submit();
			}else{
				ProtocolMessages.showToast(this, getString(R.string.net_work_err));
			}			
			break;
		case R.id.iv_check:
			// Toggles the agreement tick between tag 0 and 1 with the matching image;
			// validateInput refuses to continue while it is 0.
			if(Integer.parseInt(checkImage.getTag().toString()) == 0){
				checkImage.setTag(1);
				checkImage.setImageResource(R.mipmap.select_cb_select);
			}else {
				checkImage.setTag(0);
				checkImage.setImageResource(R.mipmap.select_cb_no_select);
			}
			break;
		case R.id.rl_parent:
			// Tapping the empty background hides the soft keyboard, but only when the layout has a
			// window token.
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				IBinder binder = parentLayout.getWindowToken();
				if (binder != null)
					imm.hideSoftInputFromWindow(binder, 0);
			}
			break;
		case R.id.tv_pp:
			Intent intent = new Intent(this, Product_Introduction.class);
			startActivity(intent);
			break;
		case R.id.tv_hide:
			// The show/hide toggle does nothing but warn while the password is empty; tag 0 means
			// the text is masked, so a tap reveals it and swaps the icon.
			String pwdStr = pwdEdit.getText().toString();
			if (pwdStr.length() == 0) {
				ProtocolMessages.showToast(this, getString(R.string.login_pwd_empt));
			} else {

				if (Integer.parseInt(hidePwdView.getTag().toString()) == 0) {
					hidePwdView.setTag(1);
					hidePwdView.setBackgroundResource(R.mipmap.add_hidepwd_icon);
					pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					hidePwdView.setTag(0);
					hidePwdView.setBackgroundResource(R.mipmap.add_showpwd_icon);
					pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
			break;
		default:
			break;

		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, because Android rejects them
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_activity);
		offsetView = (View) findViewById(R.id.view_need_offset);
		// Makes the status bar translucent and offsets offsetView so the content sits below it.
		StatusBarUtil.setTranslucentForImageView(this, 0, offsetView);
		init();
		initViews();
	}
	
	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Any of the three form fields losing focus clears submitPending.
		if (!hasFocus) {
			switch (v.getId()) {
			case R.id.et_login_name:
				submitPending = false;
				break;
			case R.id.et_login_pwd:
				submitPending = false;
				break;
			case R.id.et_vfcode:
				submitPending = false;
				break;
			}
		}

	}
	
	
}
