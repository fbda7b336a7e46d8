/*
 * Runs the app's main screen: it builds a four-tab pager, loads shop data from the backend into
 * static lists that other code reads, and sets up notification channels and push registration.
 * onCreate builds the tabs, sends the shop requests when a login token is stored, and creates the
 * call and alarm channels. Each HTTP reply comes back through messageHandler on the main thread,
 * which parses it with Gson or org.json and replaces the matching static field. Push setup starts
 * only from onRequestPermissionsResult once storage permission is granted: initGcmPush picks
 * either FCM or the vendor push chosen in initPushByBrand, and stores that choice and the token in
 * prefs. Back opens an exit dialog that resets shared device state before finishing.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.raltazo.acebell.activity.BaseActivity;
import com.raltazo.acebell.bean.AddressBean;
import com.raltazo.acebell.bean.CartDataInfo;
import com.raltazo.acebell.bean.ColorBean;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.MoreServiceBean;
import com.raltazo.acebell.hms.HmsPushReceiver;
import com.raltazo.acebell.oppo.PushMessageService;
import com.vivo.push.ups.CodeResult;
import com.vivo.push.ups.TokenResult;
import com.vivo.push.ups.UPSRegisterCallback;
import com.vivo.push.ups.UPSTurnCallback;
import com.vivo.push.ups.VUpsManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.device.DeviceClient;

import app.recode.BaseInfoFragment;
import app.recode.HostFragment;
import fragment.ImageAlbumFragment;
import app.recode.VideoAlbumFragment;
import app.ui.AlertDialogHelper;
import app.ui.CountdownProgressDialog;
import app.ui.FragmentTabAdapter;
import app.ui.MessageDialog;
import app.util.PrefsUtil;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.codec.AppConfig;
import app.sync.MappingSync;
import app.net.HttpTask;
import app.push.PushConfig;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields act as shared state: other screens read the shop lists, cart count, update
 * note and link through the class, and instance stays set from onCreate until the exit dialog
 * clears it.
 */
public class MainActivity extends BaseActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private List<String> tabTitles;
	private List<Integer> tabIcons;
	private List<Fragment> fragments;
	private final int baseRequestCode = 100;
	private CountdownProgressDialog helper=null;
	public static MainActivity instance;
	public static int lastRequestState=0;
	public static String note;
	public static String link;
	/**
	 * Holds the colour table that findColorById searches; messageHandler replaces it on each
	 * code-0 reply.
	 */
	private static List<ColorBean> colorList = new ArrayList<ColorBean>();
	public static int pushType = -1;
	public static List<MoreServiceBean> moreServices = new ArrayList<MoreServiceBean>();
	public static List<CartDataInfo.ServiceData> serviceDataList = new ArrayList<CartDataInfo.ServiceData>();
	public static List<CartDataInfo.ProData> proDataList = new ArrayList<CartDataInfo.ProData>();
	public static  List<AddressBean> addressList = new ArrayList<AddressBean>();
	public static int cartCount = 0;
	/**
	 * Set to 1 by the code-4 reply when result is "yes", and back to 0 when it is "no".
	 */
	public static int appUpdateState = 0;//没有更新
	public static int pendingState = 0;
	/**
	 * Holds 1 from onCreate until onDestroy, and 0 otherwise.
	 */
	public static int isActive = 0;
	/**
	 * A Handler built with no Looper argument is bound to the thread that creates the activity,
	 * which is the main thread, so every reply from requestShopData is handled there. msg.what is
	 * the row index in that method's request table, and msg.obj is the response text.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Gson gson;
			GsonResultBean bean;
			String status;
			switch (msg.what) {
				case 0:
					// The list is cleared before parsing, so a null reply or a status other than
					// "0" leaves the table empty and findColorById returns "".
					colorList.clear();
					if (msg.obj != null) {
						gson = new Gson();
						// The anonymous TypeToken keeps the generic element type, so Gson builds
						// ColorBean objects rather than maps. Only status "0" keeps its data; "-1"
						// and "-2" change nothing.
						bean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<List<ColorBean>>>(){}.getType());
						status = bean.getStatus();
						if ("0".equals(status)) {
							colorList = (List<ColorBean>) bean.getData();
						} else if ("-1".equals(status)) {
						} else if ("-2".equals(status)) {
						}

					}
					break;
				case 1:
					// Unlike the other lists, moreServices is not cleared first, so a failed reply
					// keeps the services from the last good one.
					if (msg.obj != null) {
						gson = new Gson();
						bean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<List<MoreServiceBean>>>(){}.getType());
						status = bean.getStatus();
						if ("0".equals(status)) {
							moreServices = (List<MoreServiceBean>) bean.getData();
						} else if ("-1".equals(status)) {
						} else if ("-2".equals(status)) {
						}

					}
					break;
				case 2:
					// Both cart lists are emptied first, so on a null or failed reply the
					// cartCount below drops to 0.
					serviceDataList.clear();
					proDataList.clear();
					if (msg.obj != null) {
						gson = new Gson();
						bean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<CartDataInfo>>(){}.getType());
						status = bean.getStatus();
						if ("0".equals(status)) {
							serviceDataList = ((CartDataInfo) bean.getData()).getServicedata();
							proDataList = ((CartDataInfo) bean.getData()).getProsdata();
						} else if ("-1".equals(status)) {
						} else if ("-2".equals(status)) {
						}
					}
					// The cart badge counts the cart's lines (ProductDetailsActivity shows it).
					cartCount = serviceDataList.size() + proDataList.size();
					// Rebuilds the options menu so the new count shows; for example, 2 service
					// lines and 3 product lines give 5.
					MainActivity.this.invalidateOptionsMenu();
					break;
				case 3:
					addressList.clear();
					if (msg.obj != null) {
						gson = new Gson();
						bean = gson.fromJson(msg.obj.toString(),new TypeToken<GsonResultBean<List<AddressBean>>>(){}.getType());
						status = bean.getStatus();
						if ("0".equals(status)) {
							addressList = (List<AddressBean>) bean.getData();
						} else if ("-1".equals(status)) {
						} else if ("-2".equals(status)) {
						}
					}
					break;
				case 4:
					if (msg.obj != null) {
						try {
							// org.json's get throws JSONException when a key is missing. That
							// lands in the catch and leaves appUpdateState, note and link as they
							// were. status is read but not used.
							JSONObject MyJsonObject = new JSONObject(msg.obj.toString());
							String mstatus = (String) MyJsonObject.get("status");
							String result = (String) MyJsonObject.get("result");
							if ("no".equals(result)) {
								appUpdateState = 0;
							} else if ("yes".equals(result)) {
								appUpdateState = 1;
								String s_note = (String) MyJsonObject.get("note");
								s_note = PrefsUtil.decode(s_note);
								note = s_note;
								String s_link = (String) MyJsonObject.get("link");
								link = "http://" + s_link;
								Intent intent = new Intent(MainActivity.this, PersonSettingActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("note",note);
								intent.putExtra("link", link);
								// FLAG_ONE_SHOT lets the notification open the settings screen
								// only once. FLAG_IMMUTABLE is required for PendingIntents from
								// API 31 on.
								PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
								String updateChannel = "app_update";
								// Channels exist only from API 26. Creating a channel whose id
								// already exists keeps its user settings, so repeating this on
								// every update reply changes nothing that was already set.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									NotificationManager channelMgr = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
									channelMgr.createNotificationChannel(new NotificationChannel(updateChannel, "app更新提示", NotificationManager.IMPORTANCE_DEFAULT));
								}
								NotificationCompat.Builder n_b =
										new NotificationCompat.Builder(MainActivity.this, updateChannel)
												.setSmallIcon(R.mipmap.ic_launcher)
												.setContentTitle("智慧生活")
												.setContentText("app更新提示")
												.setAutoCancel(true)
												.setOngoing(true)
												.setContentIntent(contentIntent);
								NotificationManager mNotifyMgr = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
								Notification n = n_b.build();
								// defaults sets the sound below API 26; from API 26 on, the
								// channel decides the sound.
								n.defaults = Notification.DEFAULT_SOUND;//获取默认声音
								// Using id 0 means a later update notification replaces this one
								// instead of stacking beside it.
								mNotifyMgr.notify(0, n);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Calls the hidden SystemProperties.get by reflection to read the EMUI version property. Any
	 * failure, including a missing property, gives "". initPushByBrand treats a non-empty result
	 * as its sign to use HMS push.
	 */
	private String getEmuiVersion() {
		String EMUI_SDK_INT = "ro.build.version.emui";
		String emui = "";
		try {
			@SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
			@SuppressLint("DiscouragedPrivateApi") Method get = c.getDeclaredMethod("get",new Class<?>[] {String.class} );
			emui = (String) get.invoke(c, new Object[] {EMUI_SDK_INT});
			Log.i("aaaa","get EMUI version is:" + emui);
			if (!TextUtils.isEmpty(emui)) {
				return emui;
			}
		}
		catch (ClassNotFoundException e) { Log.i("aaaa"," getEmuiVersion wrong, ClassNotFoundException" ); }
		catch (LinkageError e) { Log.i("aaaa"," getEmuiVersion wrong, LinkageError" ); }
		catch (NoSuchMethodException e) { Log.i("aaaa"," getEmuiVersion wrong, NoSuchMethodException" ); }
		catch (NullPointerException e) { Log.i("aaaa"," getEmuiVersion wrong, NullPointerException" ); }
		catch (Exception e) { Log.i("aaaa"," getEmuiVersion wrong" ); }
		return "";
	}
	/**
	 * Scans moreServices in order and returns the first match by service number. It returns null
	 * if nothing matches or if the code-1 reply has not arrived yet.
	 */
	public static MoreServiceBean findMoreServiceByNo(String serviceNo) {
		for (MoreServiceBean service:moreServices) {
			if(service.getServiceno().equals(serviceNo)) {
				return service;
			}
		}
		return null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Removing the saved fragment-state keys before super.onCreate stops the FragmentManager
		// from restoring old fragment instances, since setupTabs always builds a fresh set.
		if (savedInstanceState != null) {
			savedInstanceState.remove("androidx:fragments");
			savedInstanceState.remove("androidx:support:fragments");
		}
		super.onCreate(savedInstanceState);
		// Set before the tabs are built; the back-key exit path sets it back to null.
		instance = this;
		Log.i("aaaa","main activity start");
		setContentView(R.layout.content_frame);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isActive = 1;

		// setupTabs must run first: it creates the tabs through setupWithViewPager, and
		// initTabViews then styles those tabs.
		setupTabs();
		initTabViews();
		// The shop requests need the stored login token, so none are sent until a login has saved
		// it. The channel setup below runs either way.
		if (!TextUtils.isEmpty(AppUtils.getStringPref(this, "token"))) {
			requestShopData();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// When the Mi channel is already the active push channel, no channels are created
			// here.
			if (!PushConfig.channel.equals("MI")) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				String n_sound = "android.resource://" + getPackageName() + "/raw/doorbell";
				Uri uri = Uri.parse(n_sound);
				Log.i("aaaa","n_sound:"+uri);
				String mchannel = "calling001";
				String brand = android.os.Build.BRAND;
				// Xiaomi-family brands get the channel id "calling", and any existing "calling001"
				// channel is deleted. All other brands keep "calling001".
				if (brand.contains("Xiaomi") || brand.contains("xiaomi") || brand.contains("Redmi")) {
					if (nm != null) nm.deleteNotificationChannel(mchannel);
					mchannel = "calling";
					Log.i("aaaa","new channel id");
				}
				// The call channel has high importance, uses the package's raw doorbell sound and
				// vibrates. Passing null AudioAttributes leaves the default attributes.
				String channelName = getString(R.string.event_calling);
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel(mchannel, channelName, importance);
				notificationChannel.setSound(uri, null);
				notificationChannel.enableVibration(true);
				nm.createNotificationChannel(notificationChannel);
				//alarm
				Uri alramV = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// The alarm channel uses the system's default notification sound instead of a
				// bundled one.
				String mchannel1 = "alarm001";
				String channelName1 = getString(R.string.event_pir_alarm);
				importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel1 = new NotificationChannel(mchannel1, channelName1, importance);
				notificationChannel1.setSound(alramV, null);
				notificationChannel1.enableVibration(true);
				nm.createNotificationChannel(notificationChannel1);
			}
		}
	}
	/**
	 * Asks the backend for what messageHandler reads, for the logged-in account: 0 the colours,
	 * 1 the services, 2 the cart, 3 the delivery addresses, 4 the update check.
	 */
	private void requestShopData() {
		String token = AppUtils.getStringPref(this, "token");
		String version = "";
		try {
			// If the package lookup fails, version stays "" and is sent that way in the update
			// check.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Each row is a URL followed by parameter name and value pairs; the row index becomes the
		// message code.
		String[][] requests = {
				{"http://api.shop.example/prod/colorlist.html"},
				{"http://api.shop.example/service/list.html"},
				{"https://api.shop.example/cart/list.html", "token", token},
				{"https://api.shop.example/receipt/list.html", "token", token},
				{"http://api.vendor.example/app/checkupdate.html", "pkgname", getPackageName(), "version", version}};
		for (int what = 0; what < requests.length; what++) {
			Map<String, String> urlMap = new HashMap<String, String>();
			urlMap.put("url", requests[what][0]);
			Map<String, String> paramMap = new HashMap<String, String>();
			// Steps through the pairs starting at index 1, and the i + 1 < length test drops a
			// trailing name that has no value. For example, the 5-entry update row gives pkgname
			// and version, while a 1-entry row gives an empty map.
			for (int i = 1; i + 1 < requests[what].length; i += 2) {
				paramMap.put(requests[what][i], requests[what][i + 1]);
			}
			// One HttpTask is started per row, all at once, so replies can arrive in any order;
			// each case in messageHandler stands alone.
			new HttpTask(messageHandler, what).execute(urlMap, paramMap);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActive = 0;
		// Empties the shared host list and releases the DeviceClient singleton, so a later
		// MainActivity starts with no devices.
		if (HostFragment.hostDevices.size()>0) {
			HostFragment.hostDevices.clear();
		}
		DeviceClient.getInstance().release();
		Log.i("aaaa","push onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes the activity directly: it opens a confirm dialog and returns true so
		// the key is consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			MessageDialog dialog = new MessageDialog();
			dialog.showConfirmDialog(this,getText(R.string.dialog_hint).toString(),getText(R.string.exit_app).toString(),getText(R.string.cancel).toString(),getText(R.string.ok).toString(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On confirm, this resets and restarts P2P, sets MappingSync.syncState to 0,
					// clears the hosts and nulls instance before finishing, so the next launch
					// starts from fresh shared state.
					dialog.dismiss();
					HostFragment.resetP2P();
					HostFragment.startP2P();
					MappingSync.syncState = 0;
					HostFragment.hostDevices.clear();
					instance = null;
					MainActivity.this.finish();
				}
			});
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}


	private void setupTabs() {   //tab
		// The three lists are parallel: index 0 to 3 must pair an icon, a title and a fragment in
		// the same order, and the switch in updateTabIcon relies on that order.
		tabIcons = new ArrayList<>();
		tabIcons.add(R.mipmap.tab_ic_menl_default);
		tabIcons.add(R.mipmap.tab_ic_tu_default);
		tabIcons.add(R.mipmap.tab_ic_sp_default);
		tabIcons.add(R.mipmap.tab_ic_me_default);
		tabTitles = new ArrayList<>();
		tabTitles.add(getString(R.string.tab_doorbell));
		tabTitles.add(getString(R.string.tab_image));
		tabTitles.add(getString(R.string.tab_video));
		tabTitles.add(getString(R.string.tab_me));
		fragments = new ArrayList<>();
		HostFragment hf = HostFragment.newInstance();
		fragments.add(hf);
		ImageAlbumFragment rf = ImageAlbumFragment.newInstance();
		fragments.add(rf);
		VideoAlbumFragment vf = VideoAlbumFragment.newInstance();
		fragments.add(vf);
		BaseInfoFragment bif = BaseInfoFragment.newInstance(this);
		fragments.add(bif);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		FragmentTabAdapter ma = new FragmentTabAdapter(getSupportFragmentManager(), this.getApplicationContext(),fragments,tabTitles);
		viewPager.setAdapter(ma);
		// setupWithViewPager creates one tab per adapter page and titles each tab from tabTitles.
		tabLayout.setupWithViewPager(viewPager);
	}

	@SuppressWarnings("ConstantConditions")
	private void initTabViews() {
		// The listener is added before the custom views exist. In the loop below, tab 0's view is
		// set before select() is called, so when the listener fires, updateTabIcon can find it.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				updateTabIcon(tab, true);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				updateTabIcon(tab, false);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			// Every tab first gets its default icon and the unselected text colour.
			View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
			TextView txt_title = (TextView) tabView.findViewById(R.id.tab_item_txt);
			ImageView img_title = (ImageView) tabView.findViewById(R.id.tab_item_icon);
			txt_title.setText(tabTitles.get(i));
			txt_title.setTextColor(getResources().getColor(R.color.color_host_list_name_did));
			img_title.setImageResource(tabIcons.get(i));
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setCustomView(tabView);
			// Tab 0 is normally already selected, so the listener would not fire for it; its
			// selected look is therefore set by hand here.
			if (i==0) {
				if (!tab.isSelected()) {
					tab.select();
				}
				img_title.setImageResource(R.mipmap.tab_ic_menl_selected);
				txt_title.setTextColor(getResources().getColor(R.color.text_color));
			}
		}
	}

	/**
	 * Works only after initTabViews has set the custom view, because getCustomView returns null
	 * before that. Positions outside 0 to 3 keep their icon but still change text colour.
	 */
	private void updateTabIcon(TabLayout.Tab tab, boolean isChecked) {
		int pos = tab.getPosition();
		View tabView = tab.getCustomView();
		ImageView img_title = (ImageView) tabView.findViewById(R.id.tab_item_icon);
		TextView txt_title = (TextView) tabView.findViewById(R.id.tab_item_txt);
		if (isChecked) {
			switch (pos) {
				case 0:
					img_title.setImageResource(R.mipmap.tab_ic_menl_selected);
					break;
				case 1:
					img_title.setImageResource(R.mipmap.tab_ic_tu_selected);
					break;
				case 2:
					img_title.setImageResource(R.mipmap.tab_ic_sp_selected);
					break;
				case 3:
					img_title.setImageResource(R.mipmap.tab_ic_me_selected);
					break;
				default:
					break;
			}
			txt_title.setTextColor(getResources().getColor(R.color.text_color));
		} else {
			switch (pos) {
				case 0:
					img_title.setImageResource(R.mipmap.tab_ic_menl_default);
					break;
				case 1:
					img_title.setImageResource(R.mipmap.tab_ic_tu_default);
					break;
				case 2:
					img_title.setImageResource(R.mipmap.tab_ic_sp_default);
					break;
				case 3:
					img_title.setImageResource(R.mipmap.tab_ic_me_default);
					break;
				default:
					break;
			}
			txt_title.setTextColor(getResources().getColor(R.color.color_host_list_name_did));
		}
	}


	@Override
	public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onPostCreate(savedInstanceState, persistentState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("aaaa","onRequestPermissionsResult:" + permissions + "grantResults:" + grantResults);
		// Permissions are checked by index, so grantResults[i] is the result for permissions[i].
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// On a grant, initGcmPush is posted to the main looper instead of being called
					// inline. The checkPermission pref records 1 on a grant and 0 on a denial.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							initGcmPush();
							AppUtils.saveIntPref(MainActivity.this, "checkPermission", 1);
						}
					});
				} else {
					Log.i("aaaa", "拒绝访问手机状态信息");
					AppUtils.saveIntPref(MainActivity.this, "checkPermission", 0);
				}
			} else if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
				// The overlay prompt appears only when os is "1", which the FCM success path in
				// initGcmPush writes, and only when overlay drawing is not yet allowed. Either
				// early return leaves the loop and skips the super call.
				String os = PrefsUtil.getString(this, "os", "");
				if (TextUtils.isEmpty(os)) return;
				if (os.equals("1")) {
					if (hasOverlayPermission(this)) return;
					AlertDialogHelper dialog = AlertDialogHelper.getInstance();
					dialog.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), "呼叫提示需要手动获取悬浮窗权限", "去设置", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestOverlayPermission();
							dialog.dismiss();
						}
					});
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	private void initGcmPush() {
		if (isGcmAvailable()) {
			Log.i("aaaa", "MainActivity--->use GCM");
			// enable_google means 0 for undecided, 1 for vendor push and 2 for FCM. The first
			// decision is stored and reused on later calls.
			int enable_google = PrefsUtil.getInt(this, "enable_google");
			if (enable_google==0) {
				String gcm_token = PrefsUtil.getString(this, "gcm_token", "");
				String os = PrefsUtil.getString(this, "os", "");
				// A stored gcm_token means an earlier install had registered: an os of "1" gives
				// 2, and any other value, such as the vivo path's "7", gives 1.
				if (gcm_token.length() > 0) { //以前安装过app
					enable_google = os.equals("1")?2:1;
					Log.i("aaaa","新 app:"+enable_google);
				} else {
					// On a fresh install, language "ch" gives 1 and skips FCM; any other language
					// gives 2.
					enable_google = LanguageUtil.getLanguage(this).equals("ch")?1:2;//中国不能用google
					Log.i("aaaa","新 app enable_google : "+enable_google);
				}
				PrefsUtil.putInt(this, "enable_google", enable_google);
			}
			if (enable_google == 1) {//不能用google
				initPushByBrand();
				return;
			}
			Log.i("aaaa","正常打开: "+enable_google);
			// The token fetch is asynchronous. A failure or an empty token falls back to
			// initPushByBrand, so a device with Play services can still end up on vendor push.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						Log.i("aaaa", "getInstanceId failed", task.getException());
						initPushByBrand();
						return;
					}
					// Get new Instance ID token
					String deviceToken = task.getResult();
					if (deviceToken != null && deviceToken.length() > 0) {
						// A successful fetch records FCM as the active channel and sets os to "1",
						// which both the vivo callback and the overlay prompt check.
						PushConfig.channel = "FCM";
						PushConfig.token = deviceToken;
						AppConfig.pushType = "gcm_push";
						PrefsUtil.putString(MainActivity.this, "gcm_token", deviceToken);
						PrefsUtil.putString(MainActivity.this, "os", "1");
						Log.i("aaaa", "default token: " + deviceToken);
					} else {
						initPushByBrand();
					}
				}
			});
		} else {
			initPushByBrand();
		}
	}
	private void initPushByBrand() {
		// The checks run in order: meizu (ignoring case), the Xiaomi family, the EMUI property,
		// vivo, then OPPO or OnePlus. The first match wins, and a brand that matches none
		// registers no push.
		String brand = android.os.Build.BRAND;
		Log.i("aaaa", "android.os.Build.BRAND:" + brand);
		if (brand != null && brand.toLowerCase().contains("meizu")) {
			Log.i("aaaa", "splash --->use dps push");
			PushConfig.channel = "DPS";
			PushConfig.getInstance().register();
		} else if (brand.contains("Xiaomi") || brand.contains("xiaomi") || brand.contains("Redmi")) {
			Log.i("aaaa", "splash --->use Mi push");
			PushConfig.channel = "MI";
			MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
		} else if (!getEmuiVersion().isEmpty()) {////华为手机
			// A result of 1 only writes a log line, so that device gets no push registration. Any
			// other value requests an HMS token with the application context.
			if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this, 60600300) == 1) {
				//no HUAWEI MOBILE apk
				Log.i("aaaa", "splash --->no huawei mobile apk,use BaiDu push");
			} else {
				Log.i("aaaa", "splash --->use Hms push");
				HmsPushReceiver.requestToken(IhomeCareApp.getInstance().getApplicationContext());
			}
		} else if (brand.contains("vivo") || brand.contains("Vivo")) {////vivo 手机
			// turnOnPush and registerToken are started one after the other without waiting, and
			// each reports in its own callback.
			VUpsManager.getInstance().turnOnPush(this, new UPSTurnCallback() {
				@Override
				public void onResult(CodeResult codeResult) {
					if (codeResult.getReturnCode() == 0) {
						Log.d("aaaa", "初始化成功");
					} else {
						Log.d("aaaa", "初始化失败");
					}
				}
			});
			VUpsManager.getInstance().registerToken(this,"YOUR_VIVO_APP_ID",
					"YOUR_VIVO_APP_KEY","YOUR_VIVO_APP_SECRET",
					new UPSRegisterCallback() {
						@Override
						public void onResult(TokenResult tokenResult) {
							// 状态码0代表注册成功
							if (tokenResult.getReturnCode() == 0) {
								Log.d("aaaa", "注册成功 regID = " + tokenResult.getToken());
								String gcm_token = PrefsUtil.getString(MainActivity.this, "gcm_token", "");
								String os = PrefsUtil.getString(MainActivity.this, "os", "");
								// The vivo token is stored unless os is already "1", so an FCM
								// registration already saved is not overwritten.
								if (gcm_token == null || !os.equals("1")) {
									PrefsUtil.putString(MainActivity.this, "gcm_token", tokenResult.getToken());
									PrefsUtil.putString(MainActivity.this, "os", "7");
									PushConfig.token = tokenResult.getToken();
									PushConfig.channel = "VIVO";
									HostFragment hf = HostFragment.instance;
									if (hf != null) {
										// If a HostFragment is alive, it is told to sync its push
										// subscription with type 4.
										hf.syncPushSubscription(4);
									}
									Log.i("aaaa", "default token: " + tokenResult.getToken());
									String issp = PrefsUtil.getString(MainActivity.this, "issynspush", "");
									String mapping_ok = PrefsUtil.getString(MainActivity.this, "mapping_ok", "");
									// A mapping sync is started when hosts exist but mapping_ok is
									// not "ok", or when issynspush is "yes".
									if ((!mapping_ok.equals("ok") && HostFragment.hostDevices.size() > 0) || issp.equals("yes")) {
										Log.i("aaaa", "获取token在同步之后，需要重新同步");
										MappingSync.getInstance().startSync(MainActivity.this);
									}
								}
							}
						}
					});
		} else if (brand.contains("OPPO") || brand.contains("oppo") || brand.contains("OnePlus")) {////oppo  OnePlus 手机
			Log.i("aaaa", "splash --->use oppo push");
			new PushMessageService().register(getApplicationContext());
		}
	}
	//动态申请悬浮窗权限
	private void requestOverlayPermission() {
		// From API 26 the intent carries no package data and opens the general overlay settings
		// list; on API 23 to 25 it targets this package. Below API 23 no screen is started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			startActivityForResult(intent, 201);
		} else if (Build.VERSION.SDK_INT >= 23) {  //6.0
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 201);
		}
	}
	//检测是否有悬浮窗权限
	public static boolean hasOverlayPermission(Context context) {
		// Below API 23 the check reaches AppOpsManager by reflection. Any exception, or a
		// service-name field that is not a String, gives false.
		if (Build.VERSION.SDK_INT < 23) {
			try {
				Class<?> contentCls = Class.forName("android.content.Context");
				Field field = contentCls.getDeclaredField("APP_OPS_SERVICE");
				field.setAccessible(true);
				Object obj = field.get(contentCls);
				if (obj instanceof String) {
					String str = (String) obj;
					obj = contentCls.getMethod("getSystemService", String.class).invoke(context, str);
					Class<?> manCls = Class.forName("android.app.AppOpsManager");
					field = manCls.getDeclaredField("MODE_ALLOWED");
					field.setAccessible(true);
					int val = (Integer) field.get(manCls);
					Method method = manCls.getMethod("checkOp", int.class, int.class, String.class);
					int invoke = (Integer) method.invoke(obj, 24,  //AppOpsMananger.op_system_alert_window
							Binder.getCallingUid(), context.getPackageName());
					return invoke == val;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 the app-op mode is read for this process's uid, and a null manager gives
			// false. API 23 to 25 use Settings.canDrawOverlays instead.
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			if (manager == null) return false;
			int res = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
					android.os.Process.myUid(), context.getPackageName());
			return (res == AppOpsManager.MODE_ALLOWED || res == AppOpsManager.MODE_IGNORED);
		} else {
			//6.0以上
			return Settings.canDrawOverlays(context);
		}
	}
	/**
	 * Writes nothing to outState, so no fragment or view state is kept when the activity is
	 * recreated.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onSaveInstanceState(Bundle outState) {}
	/**
	 * Returns true only for ConnectionResult.SUCCESS. Errors the user could resolve are not
	 * offered to the user here; they simply give false.
	 */
	private boolean isGcmAvailable() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		boolean result = false;
		int resultCode = api.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS)	{
			result = true;
		} else {
			if (!api.isUserResolvableError(resultCode)) {
				// This device is not supported.
				Log.i("aaaa","MainActivity--->This device is not supported GCM");
			}
			Log.i("aaaa","MainActivity--->no use GCM");
		}
		return result;
	}
	/**
	 * Returns the colour of the first bean with this id, or "" when none matches, which includes
	 * before the code-0 reply arrives or after a failed one.
	 */
	public static String findColorById(String colorid) {
		for (ColorBean colorBean:colorList) {
			if (colorBean.getId().equals(colorid)) {
				return colorBean.getColor();
			}
		}
		return "";
	}
}
