/*
 * Lets the user pick one of three payment methods for the items in
 * OrderTiJiaoActivity.alreadySelectedBeans, asks the shop server for payment data, places the
 * order if none exists yet, and then starts the payment. onCreate reads the total, product names
 * and any existing order number from the launching Intent. onClick records the chosen method in
 * paymentType, and the pay button starts one of three request chains. Every HTTP reply comes back
 * through serverHandler, whose message codes chain the steps: 0 or 3 (payment data) and 10 (new
 * order number) lead to 1 (order insert), while 7 and 9 poll for confirmation with one-second
 * retries counted in retryCount. Ids of inserted orders collect in the static shopOrderIds and
 * serviceOrderIds buffers, which onCreate resets.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.OrderInsertBean;
import com.raltazo.acebell.bean.ShopCarBean;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.CountdownProgressDialog;

import app.codec.LanguageUtil;
import app.codec.AppUtils;

import app.recode.HostFragment;
import app.net.ImageLoader;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;
import pay.PayResult;

import app.util.PrefsUtil;
import app.util.ProtocolMessages;

/**
 * The activity is its own click listener, so one onClick dispatches every method row, checkbox and
 * the pay button by view id.
 */
public class ZhifuActivity extends AppCompatActivity implements View.OnClickListener{

	private TextView titleText;
	private ImageButton wxPayButton;
	private TextView totalPriceText;
	/**
	 * Comes from the "total_price" extra, default 0, and is only displayed, rounded to two
	 * decimals in initViews.
	 */
	public double totalPrice;
	private CheckBox wxCheckBox;
	private CheckBox aliCheckBox;
	private CheckBox paypalCheckBox;
	/**
	 * Holds the checkbox currently checked so changeBg can uncheck it when another is picked; null
	 * until the first pick.
	 */
	public CheckBox selectedCheckBox;
	private Button surePayButton;
	private RelativeLayout paypalLayout;
	private RelativeLayout wxLayout;
	private RelativeLayout aliLayout;
	private IWXAPI wxApi;
	/**
	 * The wx fields below are filled from the code-0 reply and read again in case 1, because the
	 * payment data arrives one reply before the order insert that must succeed first.
	 */
	private String wxAppId;
	private String wxPartnerId;
	private String wxPrepayId;
	private String wxPackageValue;
	private String wxNonceStr;
	private String wxTimeStamp;
	private String wxSign;
	/**
	 * A new dialog is created for each request; handlers dismiss it and set it to null, so callers
	 * check for null before use.
	 */
	private CountdownProgressDialog loadingDialog;
	private static final int SDK_PAY_FLAG = 4;
	/**
	 * Equals checkOrderWhat (10), so the reply to requestOrderNo is handled by that case in
	 * serverHandler.
	 */
	private static final int PAYPAL_FLAG = 10;
	/**
	 * Sent as "extracommonp"; in the handlers "0" selects shopOrderIds and "1" selects
	 * serviceOrderIds. onCreate replaces this default with the Intent extra.
	 */
	private String extraCommonParam = "0";
	private String productName = null;
	/**
	 * Filled from the "param" field of the code-3 reply and cleared when aliResultHandler receives
	 * a result.
	 */
	private String payParam = null;
	/**
	 * Message codes handled in serverHandler: 9 for the payment verification poll, 10 for the
	 * order-number reply.
	 */
	private final int checkPaymentWhat = 9;
	private final int checkOrderWhat = 10;
	/**
	 * Sent as "paymentid" by the delayed verification requests, and set to null when the check
	 * ends either way.
	 */
	private String paymentId = null;
	/**
	 * Comes from the "order_no" extra or from the code-10 reply; requestOrderNo asks the server
	 * only while this is null.
	 */
	private String orderNo = null;
	private String orderId = null;  //购物菜或者物业服务的订单id
	/**
	 * True only when onCreate received a real order number. It decides whether payment requests
	 * send that number with a timestamp suffix and whether replies skip the order insert.
	 */
	private boolean hasExistingOrder = false; //是否已经下单

	/**
	 * Static, so they are shared by every instance; onCreate resets both. They hold either the
	 * single existing orderId or each inserted order id followed by a comma.
	 */
	public static StringBuffer shopOrderIds;
	public static StringBuffer serviceOrderIds;

	/**
	 * -1 means nothing has been chosen yet, and the pay button then only shows a toast.
	 */
	private int paymentType = -1;  //0--微信；1--支付宝；2--paypal


	@SuppressLint("HandlerLeak")
	private Handler aliResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				// The sign string is meant for one attempt, so it is cleared before the result is
				// examined.
				payParam = null;
				PayResult payResult = new PayResult((String) msg.obj);

				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				Log.i("order_test",
						"resultInfo = " + resultInfo + "---resultStatus = " + resultStatus);

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					String checkOrderJson = ImageLoader.payStatusRequest();
					Log.i("order_test", "checkOrderJson = " + checkOrderJson);
					// Code 7 routes the reply to the polling case, which retries once a second on
					// "-4".
					ImageLoader.sendRequest(checkOrderJson, serverHandler, 7);
				} else {
					// "8000"代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(ZhifuActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(ZhifuActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Must run after totalPrice is read, because the price label is set here. Every row, every
	 * checkbox and the pay button report to this activity's onClick.
	 */
	private void initViews(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText("支付中心");

		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wxPayButton = (ImageButton) findViewById(R.id.ibtn_wx_pay);
		wxPayButton.setOnClickListener(this);

		totalPriceText = (TextView) findViewById(R.id.tv_taotal_price1);
		// Math.round gives a long, and dividing by 100.0 yields two decimals: 12.345 becomes
		// 1234.5, rounds to 1235, and shows as 12.35.
		totalPriceText.setText("合计：￥" + Math.round(totalPrice * 100) / 100.0);

		wxCheckBox = (CheckBox) findViewById(R.id.cb_wx);
		aliCheckBox = (CheckBox) findViewById(R.id.cb_zhi_fu_bao);
		paypalCheckBox = (CheckBox) findViewById(R.id.cb_paypal);
		paypalLayout = (RelativeLayout) findViewById(R.id.rl_paypal_pay);
		aliLayout = (RelativeLayout) findViewById(R.id.rl_zhifubao_pay);
		wxLayout = (RelativeLayout) findViewById(R.id.rl_wx_pay);

		paypalLayout.setOnClickListener(this);
		aliLayout.setOnClickListener(this);
		wxLayout.setOnClickListener(this);
		// The checkboxes are wired too, so tapping the box itself behaves the same as tapping its
		// row.
		wxCheckBox.setOnClickListener(this);
		aliCheckBox.setOnClickListener(this);
		paypalCheckBox.setOnClickListener(this);

		surePayButton = (Button) findViewById(R.id.btn_sure_pay);
		surePayButton.setOnClickListener(this);


	}

	/**
	 * Keeps exactly one box checked, like a radio group; view must be a CheckBox. A tap toggles
	 * the box before onClick runs, so tapping the box that is already selected unchecks it and
	 * this method checks it again.
	 */
	public void changeBg(View view){
		CheckBox checkBox = (CheckBox) view;
		if(selectedCheckBox != null){
			selectedCheckBox.setChecked(false);
		}
		checkBox.setChecked(true);
		selectedCheckBox = checkBox;
	}

	/**
	 * Does nothing, and shows no dialog, when an order number already exists. The reply carries
	 * what=PAYPAL_FLAG and ends in checkOrderWhat, which builds and submits the order.
	 */
	private void requestOrderNo(){
		if(orderNo == null){  //生成订单号
			loadingDialog = new CountdownProgressDialog(this, "Loading...",false);
			loadingDialog.show();

			Map<String, String> requestParam = new HashMap<String, String>();
			requestParam.put("token", PrefsUtil.getString(this, "token", ""));
			Map<String, String> requestUrl = new HashMap<String, String>();
			requestUrl.put("url", "https://shop.service.example/order/getorderno.html");
			new HttpTask(serverHandler, PAYPAL_FLAG).execute(requestUrl, requestParam);
		}
	}

	/**
	 * Requests the ali payment string; the reply is handled in case 3. Unlike the wx path, product
	 * names are rebuilt on every call.
	 */
	private void requestAlipayOrder(){
		loadingDialog = new CountdownProgressDialog(this, "Loading...",false);
		loadingDialog.show();

		Map<String, String> zhifubaoParam = new HashMap<String, String>();
		zhifubaoParam.put("token", PrefsUtil.getString(this, "token", ""));
		zhifubaoParam.put("name", buildProductNames());
		zhifubaoParam.put("pe", "0.01");  //支付总额
		if(hasExistingOrder ){  //已经下单
			// The current millis suffix gives each attempt on an existing order a distinct number,
			// for example "N1" becomes "N1_" followed by the epoch milliseconds; an empty value
			// means the server assigns one.
			zhifubaoParam.put("orderno", orderNo+"_"+new Date().getTime());
		} else {
			zhifubaoParam.put("orderno", "");
		}
		zhifubaoParam.put("extracommonp", extraCommonParam);
		Map<String, String> zhifubaoUrl = new HashMap<String, String>();
		zhifubaoUrl.put("url", "https://shop.service.example/order/alipay.html");
		new HttpTask(serverHandler, 3).execute(zhifubaoUrl, zhifubaoParam);
	}

	/**
	 * Joins the names of the selected beans with commas and no trailing comma: items "A" and "B"
	 * give "A,B". An empty list gives "", and a type other than "0" or "1" adds the literal text
	 * "null".
	 */
	public String buildProductNames() {
		StringBuffer productNames = new StringBuffer();
		int selectedItemSize = OrderTiJiaoActivity.alreadySelectedBeans.size();
		for(int i = 0; i < selectedItemSize; i ++){
			ShopCarBean shopCarBean = OrderTiJiaoActivity.alreadySelectedBeans.get(i);

			String name = "null";
			if(shopCarBean.getType().equals("0")){  //普通商品
				name = shopCarBean.getName();
			} else if(shopCarBean.getType().equals("1")){ //物业服务
				name = shopCarBean.getSername();
			}

			// Only the last item gets no separator.
			if(i == selectedItemSize-1){
				productNames.append(name);
			} else {
				productNames.append(name + ",");
			}

		}
		return productNames.toString();
	}

	/**
	 * Prefers the "product" extra saved in productName and builds names only when it is absent.
	 * The reply is handled in case 0.
	 */
	public void requestWxPayOrder() {
		loadingDialog = new CountdownProgressDialog(this, "Loading...",false);
		loadingDialog.show();

        if(productName == null){
			productName = buildProductNames();
		}
		Map<String, String> wxPayParam = new HashMap<String, String>();
		wxPayParam.put("token", PrefsUtil.getString(this, "token", ""));
		wxPayParam.put("name", productName);
        wxPayParam.put("pe", "0.01");  //支付总额
		if(hasExistingOrder){  //已经下单
			wxPayParam.put("orderno", orderNo+"_"+new Date().getTime());
		} else {
			wxPayParam.put("orderno", "");
		}
		wxPayParam.put("extracommonp", extraCommonParam);
		Map<String, String> getWxPayParamp = new HashMap<String, String>();
		getWxPayParamp.put("url", "https://shop.service.example/order/pay.html");
		new HttpTask(serverHandler, 0).execute(getWxPayParamp, wxPayParam);
	}

	/**
	 * Builds {"size":n,"data":[...]} with one object per selected bean, each carrying the given
	 * orderNo. It returns null for an empty selection or on JSONException, and callers then skip
	 * submitOrder. A bean of another type adds an empty object.
	 */
	public String buildOrderJson(String orderNo) {

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		String orderString = null;

		try {
			for(ShopCarBean shopCarBean: OrderTiJiaoActivity.alreadySelectedBeans){
				JSONObject jsonObject1 = new JSONObject();
				if(shopCarBean.getType().equals("0")){  //普通商品
					jsonObject1.put("reid", OrderTiJiaoActivity.addressId);
					jsonObject1.put("pid", shopCarBean.getPid());
					jsonObject1.put("orderno", orderNo);
					jsonObject1.put("cnt", shopCarBean.getCnt());
					jsonObject1.put("bsay", "买家留言");
					// Integer.valueOf throws NumberFormatException for a non-numeric count, and
					// only JSONException is caught here.
					int pronum = Integer.valueOf(shopCarBean.getCnt()).intValue();
					double price = shopCarBean.getPrice();  //产品单价
					// This local shadows the totalPrice field. With price 2.5 and cnt "3",
					// allprice is 7.5.
					double totalPrice = price * pronum;  //产品总价
					jsonObject1.put("allprice", totalPrice);
					jsonObject1.put("ordertype", "0");
				} else if(shopCarBean.getType().equals("1")){ //物业服务
					jsonObject1.put("did", shopCarBean.getDid());
					jsonObject1.put("serid", shopCarBean.getSerid());
					jsonObject1.put("sermesgid", shopCarBean.getMesgid());
					jsonObject1.put("orderno", orderNo);
					jsonObject1.put("cnt", shopCarBean.getPronum());
					double price = shopCarBean.getPrice();  //产品单价
					int pronum = Integer.valueOf(shopCarBean.getPronum()).intValue();  //产品数量
					double totalPrice = price * pronum;  //产品总价
					jsonObject1.put("allprice", totalPrice);
					jsonObject1.put("ordertype", "1");
				}

				jsonArray.put(jsonObject1);
			}
			
			// Leaving orderString null for an empty array is what tells callers not to submit.
			if(jsonArray.length() > 0){
				jsonObject.put("size", jsonArray.length());
				jsonObject.put("data", jsonArray);
				orderString = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return orderString;
	}



	/**
	 * Posts the order list with what=1. Case 1 then records the returned ids and starts the chosen
	 * payment, so payment always follows a successful insert.
	 */
	public void submitOrder(String orderString) {
		Map<String, String> orderInsertParam = new HashMap<>();  //下单参数
		orderInsertParam.put("token", PrefsUtil.getString(this, "token", ""));
		orderInsertParam.put("data", orderString);
		Map<String, String> orderUrl = new HashMap<String, String>();
		orderUrl.put("url", "https://shop.service.example/order/add.html");
		new HttpTask(serverHandler, 1).execute(orderUrl, orderInsertParam);
	}

	@SuppressLint("HandlerLeak")
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Object object0 = msg.obj;
					if (null != object0) {
						Log.i("yest_pay", "obj = " + object0.toString());
						Gson gson = new Gson();
						// The TypeToken keeps the generic type, so Gson can fill a map of strings
						// inside GsonResultBean.
						GsonResultBean<Map<String, String>> gsonResultBean = gson.fromJson(object0.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {}.getType());
						String status = gsonResultBean.getStatus();
						if ("0".equals(status)) {
							Map<String, String> responseMap = gsonResultBean.getData();
							wxAppId = responseMap.get("appid");
							wxPartnerId = responseMap.get("partnerid");
							wxPrepayId = responseMap.get("prepayid");
							wxPackageValue = responseMap.get("packageStr");
							wxNonceStr = responseMap.get("noncestr");
							wxTimeStamp = responseMap.get("timestamp");
							wxSign = responseMap.get("sign");
							String orderno = responseMap.get("orderno");
							// An existing order skips the insert: the buffer is set to the single
							// orderId and payment starts at once with the fields just read.
							if(hasExistingOrder){  //已经下单，只需要调起支付接口即可
								if(extraCommonParam.equals("0")){  //购物菜
									shopOrderIds = new StringBuffer(orderId);
								} else if(extraCommonParam.equals("1")){  //物业服务
									serviceOrderIds = new StringBuffer(orderId);
								}

								PayReq request = new PayReq();
								request.appId  = wxAppId;
								request.partnerId = wxPartnerId;
								request.prepayId = wxPrepayId;
								request.nonceStr = wxNonceStr;
								request.timeStamp = wxTimeStamp;
								request.packageValue = wxPackageValue;
								request.sign = wxSign;
								wxApi.sendReq(request);
							} else {
								// A new order uses the orderno returned here for every line; the
								// wx fields stay stored until case 1 launches payment.
								String orderJson = buildOrderJson(orderno);
								if (orderJson != null) {
									submitOrder(orderJson);
								}
							}

						} else if ("-1".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.platform_error));
						} else if ("-2".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.tong_yi_xia_dan_resp_error));
						} else if ("-3".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.tong_yi_xia_dan_call_faild));
						}
					} else {
						ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.sys_err));
					}
					break;
				case 1:  //下订单
					// Case 0 leaves the dialog showing through the insert, so it is closed here
					// when that chain finishes.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Object object1 = msg.obj;
					if (null != object1) {
						Log.i("order_test", "add order - "+object1.toString());
						Gson gson = new Gson();
						GsonResultBean<List<OrderInsertBean>> gsonResultBean = gson.fromJson(object1.toString(), new TypeToken<GsonResultBean<List<OrderInsertBean>>>() {}.getType());
						String status = gsonResultBean.getStatus();
						if ("0".equals(status)) {
							List<OrderInsertBean> respDatas = gsonResultBean.getData();
							// Ordertype "0" goes to shopOrderIds and any other type to
							// serviceOrderIds. Ids 11 and 12 give "11,12,".
							for (OrderInsertBean orderInsertBean: respDatas) {
								if(orderInsertBean.getOrdertype().equals("0")){  //购物菜
									String orderid = orderInsertBean.getOrderid();
									shopOrderIds.append(orderid+",");
								} else { //物业服务
									String orderid = orderInsertBean.getOrderid();
									serviceOrderIds.append(orderid+",");
								}

							}
							// Uses the wx fields saved in case 0, so this branch relies on case 0
							// having run first.
							if(paymentType == 0){  //微信支付
								Log.i("order_test", "ORDER_INSERT resp ---> index = "+paymentType+"-------wx");
								PayReq request = new PayReq();
								request.appId  = wxAppId;
								request.partnerId = wxPartnerId;
								request.prepayId = wxPrepayId;
								request.nonceStr = wxNonceStr;
								request.timeStamp = wxTimeStamp;
								request.packageValue = wxPackageValue;
								request.sign = wxSign;
								wxApi.sendReq(request);

							} else if(paymentType == 1){
								//支付宝支付
								Log.i("order_test", "ORDER_INSERT resp ---> index = "+paymentType+"-------ali == "+payParam);
								final String orderInfo = payParam;

							} else if(paymentType == 2){
								//paypal支付
								Log.i("order_test", "ORDER_INSERT resp ---> index = "+paymentType+"-------paypal == "+payParam);

							} else {
								ProtocolMessages.showToast(ZhifuActivity.this, "支付方式错误");
							}



						} else if ("-1".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.platform_error));
						} else if ("-2".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.device_password_invalid));
						}  else if ("-3".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.the_token_overdue_invalid));
						} else if ("-4".equals(status)) {  //没登陆
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.not_login));
						}
					} else {
						ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.sys_err));
					}
					break;
				// Ali counterpart of case 0: it stores "param" in payParam, then either records
				// the existing orderId or inserts the order under the server's orderno.
				case 3:
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Object object3 = msg.obj;
					if (null != object3) {
						Gson gson = new Gson();
						GsonResultBean<Map<String, String>> gsonResultBean = gson.fromJson(object3.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {}.getType());
						String status = gsonResultBean.getStatus();
						if ("0".equals(status)) {
							Map<String, String> responseMap = gsonResultBean.getData();
							payParam = responseMap.get("param");

							Log.i("order_test", "param = " + payParam);

							String orderno = responseMap.get("orderno");

							if(hasExistingOrder){  //已经下单
								// The existing orderId is recorded only when a payment string came
								// back.
								if(payParam != null){
									if(extraCommonParam.equals("0")){  //购物菜
										shopOrderIds = new StringBuffer(orderId);
									} else if(extraCommonParam.equals("1")){  //物业服务
										serviceOrderIds = new StringBuffer(orderId);
									}
								}
							} else {
								String orderJson = buildOrderJson(orderno);
								if (orderJson != null) {
									submitOrder(orderJson);
								}
							}
						} else if ("-1".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.platform_error));
						} else if ("-2".equals(status)) {
							ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.get_ali_sign_url_fail));
						}
					} else {
						ProtocolMessages.showToast(ZhifuActivity.this, getString(R.string.sys_err));
					}
					break;
				// Reply to the purchased-service query sent from case 7. Items are processed only
				// when "count" is all digits and equals the length of the data array.
				case 6:  //已购服务查询结果
					Object object6 = msg.obj;
					try {
						JSONObject jsonObject6 = new JSONObject(object6.toString());
						if(((String) jsonObject6.get("status")).equals("0")){
							String count = (String) jsonObject6.get("count");
							if(AppUtils.isAllDigits(count)){
								int itemCount = Integer.parseInt(count);
								JSONArray jsonArray6 = jsonObject6.getJSONArray("data");
								if(jsonArray6 != null && jsonArray6.length() == itemCount){
									for(int i = 0; i < jsonArray6.length(); i++){
										JSONObject itemObject = jsonArray6.getJSONObject(i);
										// The key is searched in the whole reply text, not per
										// item; an item missing it makes get throw, and the catch
										// then abandons the remaining items.
										if (object6.toString().contains("notifyid")) {
											String notifyid = (String) itemObject.get("notifyid");
											String did = (String) itemObject.get("did");
											String type = (String) itemObject.get("type");
											//将notifyid 通过PrefsUtil存储起来
											PrefsUtil.putString(ZhifuActivity.this, did+"_n"+type, notifyid);
											HostFragment.sendPushIds(PrefsUtil.getString(ZhifuActivity.this, did+"_m", ""), did);
										}
										if (object6.toString().contains("storageid")) {
											String storageid = (String) itemObject.get("storageid");
											String did = (String) itemObject.get("did");
											String type = (String) itemObject.get("type");
											//将storageid 通过PrefsUtil存储起来
											PrefsUtil.putString(ZhifuActivity.this, did+"_s"+type, storageid);
											HostFragment.sendPushIds(PrefsUtil.getString(ZhifuActivity.this, did+"_m", ""), did);
										}
									}
								}
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				// Status "0" confirms the payment: it refreshes the service query (reply in case
				// 6), shows a toast and finishes. Status "-4" means not yet confirmed.
				case 7:  //订单确认结果
					Object object7 = msg.obj;
					try {
						String status7 = (String) new JSONObject(object7.toString()).get("status");
						if(status7.equals("0")){
							if(loadingDialog != null && loadingDialog.isShowing()){
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							String queryJson = ImageLoader.buildServiceQuery(ZhifuActivity.this, getPackageName(), LanguageUtil.getLanguage(ZhifuActivity.this));
							if(queryJson != null){
								ImageLoader.postRequest(queryJson, serverHandler, 6);
							}
							ProtocolMessages.showToast(ZhifuActivity.this, "交易成功");
							finish();
						} else if(status7.equals("-4")){
							// retryCount is shared with case 9. The first and second "-4" schedule
							// a re-poll; the third reaches 3 and the flow continues as a success
							// to MainActivity with pushType 1.
							retryCount ++;
							if(retryCount >= 3){
								if(loadingDialog != null && loadingDialog.isShowing()){
									loadingDialog.dismiss();
									loadingDialog = null;
								}
								String queryJson = ImageLoader.buildServiceQuery(ZhifuActivity.this, getPackageName(), LanguageUtil.getLanguage(ZhifuActivity.this));
								if(queryJson != null){
									ImageLoader.postRequest(queryJson, serverHandler, 6);
								}
								ProtocolMessages.showToast(ZhifuActivity.this, "交易成功");
								MainActivity.pushType = 1;
								Intent intent7 = new Intent(ZhifuActivity.this, MainActivity.class);
								startActivity(intent7);
								finish();
							} else {
								//1秒后再次确认订单
								serverHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										ImageLoader.sendRequest(ImageLoader.payStatusRequest(), serverHandler, 7);
									}
								}, 1000);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				// Payment verification reply. "0" succeeds; "-6" or a null reply retries. Because
				// the test is > 3, counts 1 to 3 schedule retries and the fourth failure gives up.
				case checkPaymentWhat:
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Object objectPaypal = msg.obj;
					if(objectPaypal != null){
						Log.i("order_test", objectPaypal.toString());
						Gson gson = new Gson();
						GsonResultBean<Map<String, String>> respData = gson.fromJson(objectPaypal.toString(), new TypeToken<GsonResultBean<Map<String, String>>>(){}.getType());
						String responseCode = respData.getStatus();
						if("0".equals(responseCode)) {  //0->ok-----用户付款结果
							ProtocolMessages.showToast(ZhifuActivity.this, "交易成功");

							// Clearing both ends this attempt, and a later requestOrderNo would
							// fetch a new number because it runs only while orderNo is null.
							paymentId = null;
							orderNo = null;

							MainActivity.pushType = 1;
							Intent intent1 = new Intent(ZhifuActivity.this, MainActivity.class);
							startActivity(intent1);
							finish();

						} else if("-6".equals(responseCode)){
							retryCount ++;
							if(retryCount > 3){  //超过3次仍未确认
								ProtocolMessages.showToast(ZhifuActivity.this, "系统错误，请联系客服！");

								paymentId = null;
								orderNo = null;

								MainActivity.pushType = 1;
								Intent intent1 = new Intent(ZhifuActivity.this, MainActivity.class);
								startActivity(intent1);

							} else {
								// A new dialog is needed because the case closed the previous one
								// on entry; the delayed request comes back here as what=9.
								loadingDialog = new CountdownProgressDialog(ZhifuActivity.this, getString(R.string.dialog_checking), false);
								loadingDialog.show();
								serverHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Map<String, String> param = new HashMap<>();
										param.put("token", PrefsUtil.getString(ZhifuActivity.this, "token", ""));
										param.put("paymentid", paymentId);
										Map<String, String> url = new HashMap<String, String>();
										url.put("url", "https://shop.service.example/paypal/verification.html");
										new HttpTask(serverHandler, 9).execute(url, param);
									}
								}, 1000);
							}


						} else {
							// Other codes are only logged; the dialog is already closed, so the
							// screen stays open for another try.
							Log.i("order_test", "error code is "+responseCode);
						}
					} else {
						Log.i("order_test", "object9 is null");
						retryCount ++;
						if(retryCount > 3){  //超过3次仍未确认
							ProtocolMessages.showToast(ZhifuActivity.this, "系统错误，请联系客服！");

							paymentId = null;
							orderNo = null;

							MainActivity.pushType = 1;
							Intent intent1 = new Intent(ZhifuActivity.this, MainActivity.class);
							startActivity(intent1);

						} else {
							loadingDialog = new CountdownProgressDialog(ZhifuActivity.this, getString(R.string.dialog_checking), false);
							loadingDialog.show();
							serverHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Map<String, String> param = new HashMap<>();
									param.put("token", PrefsUtil.getString(ZhifuActivity.this, "token", ""));
									param.put("paymentid", paymentId);
									Map<String, String> url = new HashMap<String, String>();
									url.put("url", "https://shop.service.example/paypal/verification.html");
									new HttpTask(serverHandler, 9).execute(url, param);
								}
							}, 1000);
						}

					}
					break;
				// Reply to requestOrderNo: data is the new order number, which is stored and used
				// to build and submit the order. Case 1 then dispatches on paymentType.
				case checkOrderWhat:
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Object objectOrder = msg.obj;
					if(objectOrder != null){
						Log.i("order_test", objectOrder.toString());
						Gson gson = new Gson();
						GsonResultBean<String> respData = gson.fromJson(objectOrder.toString(), new TypeToken<GsonResultBean<String>>(){}.getType());
						String responseCode = respData.getStatus();
						if("0".equals(responseCode)) {  //0->ok
							orderNo = respData.getData();
							Log.i("order_test", orderNo);
							if(orderNo != null){
								String orderJson = buildOrderJson(orderNo);
								if (orderJson != null) {
									submitOrder(orderJson);
								}
							}
						}

					}

					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		// Each row and its checkbox share a branch, and both set paymentType before changeBg
		// updates the checks.
		switch (v.getId()) {
			case R.id.rl_wx_pay:
			case R.id.cb_wx:
				paymentType = 0;
				changeBg(wxCheckBox);
				break;
			case R.id.rl_zhifubao_pay:
			case R.id.cb_zhi_fu_bao:
				paymentType = 1;
				changeBg(aliCheckBox);
				break;
			case R.id.rl_paypal_pay:
			case R.id.cb_paypal:
				paymentType = 2;
				changeBg(paypalCheckBox);
				break;
			// The actual request depends only on the last method chosen through paymentType.
			case R.id.btn_sure_pay:
				if(paymentType == 0){  //微信支付
					requestWxPayOrder();
				} else if(paymentType == 1){  //支付宝支付
					requestAlipayOrder();
				} else if(paymentType == 2){  //paypal支付
					requestOrderNo();
				} else {
					ProtocolMessages.showToast(ZhifuActivity.this, "请选择支付方式");
				}
			default:
				break;
		}
	}

	/**
	 * Shared poll counter for cases 7 and 9; it starts at 0 for each new activity.
	 */
	int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		Intent intent = getIntent();
		// Read before initViews because the price label shows it.
		totalPrice = intent.getDoubleExtra("total_price", 0);

		// The API object is used by sendReq in cases 0 and 1.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

		initViews();

		// Reset for each new screen, since the static buffers would otherwise keep ids from an
		// earlier payment.
		shopOrderIds = new StringBuffer();
		serviceOrderIds = new StringBuffer();

		// May be null, in which case requestWxPayOrder builds the names from the selected beans.
		productName = intent.getStringExtra("product");
		extraCommonParam = intent.getStringExtra("extracommonp");
		orderNo = intent.getStringExtra("order_no");
		if ("0".equals(orderNo)) {  // OrderTiJiaoActivity hands "0" when no order was made yet
			orderNo = null;
		}
		if(orderNo != null) {  //订单已生成，不需要再生成订单
			// orderId is read only together with a real order number; it is what the handlers
			// store when no insert is made.
			orderId = intent.getStringExtra("order_id");
			hasExistingOrder = true;
		}

		Log.i("order_test", "extracommonp = "+extraCommonParam+"----order_no = "+orderNo+"---order_id = "+orderId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
