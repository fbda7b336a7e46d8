/*
 * Receives the WeChat SDK's payment result, then polls a pay-status request until the server
 * confirms. onCreate and onNewIntent hand each intent to the SDK, which calls back onResp. A
 * success shows a progress dialog and sends a request whose reply reaches the handler as message
 * 6. Message 6 either finishes the purchase, schedules another poll, or gives up after three
 * pending replies. On completion it posts a service query whose reply comes back as message 5,
 * which stores per-device ids.
 */
package com.raltazo.acebell.wxapi;

import app.recode.HostFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.net.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.CountdownProgressDialog;

import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import app.codec.LanguageUtil;
import app.codec.AppUtils;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {


	public static int lastResultCode = -1;
	/** Set to 1 by ProductDetailsActivity's buy-now (a product bought straight away). */
	public static int payType = 0;
	private IWXAPI wxApi;
	/**
	 * Created only on a successful payment, and dismissed and cleared by message 6 once polling
	 * ends.
	 */
	private CountdownProgressDialog loadingDialog; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(getIntent(), this);
			
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning the newest intent, which the SDK then parses in
		// place of the one that started the activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
	
	
	@Override
	public void onReq(BaseReq req) {
		
	}
	/**
	 * Counts status "-4" replies for this activity instance; the third one ends polling.
	 */
	int retryCount = 0;
	@SuppressLint("LongLogTag") 
	@Override
	public void onResp(BaseResp resp) {
		// errCode 0 starts polling, while -1 and -2 show a toast and close; any other code takes
		// no branch and leaves the activity open.
		if (resp.errCode == 0) {
			loadingDialog = new CountdownProgressDialog(this, "正在跳转...", false);
			loadingDialog.show();
			 ImageLoader.sendRequest(ImageLoader.payStatusRequest(), handler, 6);
		}else if (resp.errCode == -1) {
			ProtocolMessages.showToast(this, "支付失败");
			finish();
		}else if (resp.errCode == -2) {
			ProtocolMessages.showToast(this, "用户取消支付");
			finish();
		}
		
	}

	
	
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Object object6 = msg.obj;
			try {
					if (object6!= null) {
						Log.i("BUYSER", "object6.toString()=="+object6.toString());
						JSONObject jsonObject = new JSONObject(object6.toString());
						String status = (String) jsonObject.get("status");
					   if (status.equals("0")) {
						   String numberStr = (String) jsonObject.get("count");
						   if (AppUtils.isAllDigits(numberStr)) {
							   int number = Integer.parseInt(numberStr);
							   JSONArray jsonArray = jsonObject.getJSONArray("data");
							   // Items are stored only when the array length matches the reported
							   // count, e.g. count "2" with exactly two entries.
							   if (jsonArray != null && jsonArray.length() == number) {
								   for (int i = 0; i < jsonArray.length(); i++) {
									   JSONObject jObj = jsonArray.getJSONObject(i);
									   // The branch is chosen by searching the whole reply text,
									   // so every item is read the same way. An item missing the
									   // key throws JSONException, which ends the loop.
									   if (object6.toString().contains("notifyid")) {
										   String notifyid = (String) jObj.get("notifyid");
										   String erying_did = (String) jObj.get("did");
										   String type = (String) jObj.get("type");
										   // Stored under did + "_n" + type, e.g. did "D1" and
										   // type "2" give key "D1_n2". The device's "_m" value is
										   // then sent with the did through
										   // HostFragment.sendPushIds.
										   PrefsUtil.putString(WXPayEntryActivity.this, erying_did+"_n"+type, notifyid);
										   String eryingPushid = PrefsUtil.getString(WXPayEntryActivity.this, erying_did+"_m","");
										   HostFragment.sendPushIds(eryingPushid,erying_did);
									   }else if (object6.toString().contains("storageid")) {
										   String storageid = (String) jObj.get("storageid");
										   String erying_did = (String) jObj.get("did");
										   String type = (String) jObj.get("type");
										   PrefsUtil.putString(WXPayEntryActivity.this, erying_did+"_s"+type, storageid);
										   String eryingPushid = PrefsUtil.getString(WXPayEntryActivity.this, erying_did+"_m","");
										   HostFragment.sendPushIds(eryingPushid,erying_did);
									   }
								   }
							   }
						   }
					   }
					   
					}else {
						Log.i("BUYSER", "object6.toString()== null");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 6: //检查是否支付完成，多次尝试
				Object obj6 = msg.obj;
				Log.i("CHECK_FINISHEN_CODE", obj6.toString());
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(obj6.toString());
					String status = (String) jsonObject.get("status");
					// Status "0" means the payment is done: the dialog closes and the service
					// query is posted for message 5 before the activity finishes.
					if (status.equals("0")) { //支付完成
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						String json = ImageLoader.buildServiceQuery(WXPayEntryActivity.this, getPackageName(), LanguageUtil.getLanguage(WXPayEntryActivity.this));
						if (json != null) {
							ImageLoader.postRequest(json, handler, 5);
						}
						
						ProtocolMessages.showToast(WXPayEntryActivity.this, "交易成功");
						finish();
					}else if (status.equals("-4")) {
						retryCount++;
						// Trace: the first and second "-4" replies raise retryCount to 1 and 2 and
						// poll again. The third reaches 3, stops polling, reports success and
						// opens MainActivity with pushType 1.
						if (retryCount >= 3) {
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							String json = ImageLoader.buildServiceQuery(WXPayEntryActivity.this, getPackageName(), LanguageUtil.getLanguage(WXPayEntryActivity.this));
							if (json != null) {
								Log.i("BUYSER", "json data= "+json);
								ImageLoader.postRequest(json, handler, 5);
							}							
							ProtocolMessages.showToast(WXPayEntryActivity.this, "交易成功");
							MainActivity.pushType = 1;
							Intent intent = new Intent(WXPayEntryActivity.this,MainActivity.class);
								startActivity(intent);
							finish();
						}else{
							// Polls again after 1000 ms; its reply re-enters this case as message
							// 6.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ImageLoader.sendRequest(ImageLoader.payStatusRequest(), handler, 6);
								}
							}, 1*1000);//1s延时
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				};
				break;
			}
			super.handleMessage(msg);
		}
	};
	

	
}
