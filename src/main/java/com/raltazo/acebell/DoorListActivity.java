/*
 * Lists the cameras of one host device and tracks each camera's connection state. The host is
 * chosen by the "_did" intent extra. DeviceClient callbacks are packed into Messages and handled
 * on a main-looper Handler. That handler sets CameraData.online to 0 (disconnected), 1
 * (connecting), 2 (connected) or 3 (wrong password), and it sends a login command when the device
 * asks for one. Taps on a list item open live view, settings or playback, but only if the host is
 * connected. The static adapter, currentDid and isForeground let the static refreshList update
 * whichever instance is currently showing.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.bean.CameraData;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.recode.HostFragment;
import app.ui.HostListAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import java.util.ArrayList;

public class DoorListActivity extends AppCompatActivity implements DeviceCallback, HostListAdapter.HostItemListener {

	/**
	 * Static so that refreshList can reach it without an instance. Each initViews call replaces it
	 * with the newest activity's adapter.
	 */
	private static HostListAdapter doorAdapter;
	private DeviceClient sessionManager;
	private TextView titleView;
	private RecyclerView doorListView;
	/**
	 * Set to 1 in onCreate and onResume and to 0 in onStop. refreshList only acts while it is 1.
	 */
	public static int isForeground = 0;
	/**
	 * Static and overwritten by each onCreate. Toasts in the handler compare against it, so only
	 * events for the displayed host show a message.
	 */
	private static String currentDid;
	private View offsetView;

	private HostDevBean hostDev;

	private void initViews() {
		Toolbar toget = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(hostDev.name);

		toget.setTitle("");
		setSupportActionBar(toget);
		toget.setNavigationIcon(R.mipmap.ibtn_back_title);
		toget.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doorListView = (RecyclerView) findViewById(R.id.rv_doorlist);

		LinearLayoutManager layoutManager = new LinearLayoutManager (this);
		doorListView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		doorAdapter = new HostListAdapter(this,hostDev.stCamerasList, hostDev.did);
		doorAdapter.setListener(this);
		doorListView.setAdapter(doorAdapter);
	}

	/**
	 * Built on the main looper, so the state changes and toasts below run on the UI thread
	 * whichever thread delivered the callback.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] responseData = data.getByteArray("resp");
			String did = data.getString("did");

			CameraData cameraData = HostFragment.findHost(DoorListActivity.this, did);
			// Events for a device id the host list doesn't know are dropped.
			if (cameraData == null) {
				return;
			}
			Log.i("aaaa", "cmd_id:" + msg.what + "==data:" + responseData);
			// 0-3: connection state events, 16: login response
			switch (msg.what) {
				case 0:
					if (did.equals(currentDid)) {
						ProtocolMessages.showToast(DoorListActivity.this, getString(R.string.connstus_disconnect));
					}
					cameraData.online = 0;
					break;
				case 1:
					cameraData.online = 1;
					break;
				case 2:
					// A login status of 1 means the device wants credentials. The camera is marked
					// connecting, and a command 16 carrying the password is sent. The reply comes
					// back through onResponse as msg.what 16 and is handled below.
					if (sessionManager.getLoginStatus(did) == 1)
					{
						cameraData.online = 1;
						CommandRequest commandRequest = new CommandRequest(did, 0, 16
								, ProtocolMessages.PaddedBlockBytes.toBytes(cameraData.pw.getBytes()));

						sessionManager.sendCommand(commandRequest);

						Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
					} else {
						if (did.equals(currentDid)) {
							ProtocolMessages.showToast(DoorListActivity.this, getString(R.string.connstus_connected));
						}
						cameraData.online = 2;
					}
					break;
				case 3:
					cameraData.online = 3;
					ProtocolMessages.showToast(DoorListActivity.this, getString(R.string.connstus_wrong_password));
					break;
				case 16:
					// Reads the first int of the reply. For example, 0 marks the camera connected
					// (2), and any other value, such as 1, marks it wrong-password (3).
					int status = ByteUtil.readInt(responseData, 0);
					if (status == 0) {
						cameraData.online = 2;
						if (did.equals(currentDid)) {
							ProtocolMessages.showToast(DoorListActivity.this, getString(R.string.connstus_connected));
						}
					} else {
						cameraData.online = 3;
						if (did.equals(currentDid)) {
							ProtocolMessages.showToast(DoorListActivity.this, getString(R.string.connstus_wrong_password));
						}
					}
					break;
				default:
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_list_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		sessionManager = DeviceClient.getInstance();
		// Without a client, no views are set up and no callback is registered. onResume checks for
		// this null.
		if (sessionManager == null) {
			ProtocolMessages.showToast(this, getString(R.string.init_fail));
			return;
		}
		if (intent != null)
		{
			currentDid = intent.getStringExtra("_did");
			hostDev = HostFragment.findHost(this, currentDid);
		}

		// initViews reads hostDev.name and its camera list, so an unknown or missing id ends the
		// activity here.
		if (hostDev == null) {
			finish();
			return;
		}

		offsetView = findViewById(R.id.view_need_offset);
		int uiOptions = 0;
		StatusBarUtil.setTranslucentForImageView(this, uiOptions, offsetView);

		initViews();

		isForeground = 1;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sessionManager != null) {
			// Registering again on every resume keeps callbacks routed to the visible instance.
			// The list is redrawn afterwards because states may have changed while it was hidden.
			sessionManager.setCallback(this);
		}
		if (null != doorAdapter) {
			doorAdapter.notifyDataSetChanged();
		}
		isForeground = 1;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isForeground = 0;
	}

    @Override
    public void onDeviceEvent(DeviceEvent event) {

    }

	@Override
    public void onDeviceList(ArrayList<DeviceInfo> devices) {
    }

	@Override
    public void onResponse(DeviceEvent event) {
        if (event != null) {
            ResponseData response = event.response;
            byte[] data = response.data;
            int[] cmdId = response.codes;
			String deviceID = event.did;

            Bundle bundle = new Bundle();
            bundle.putString("did", deviceID);
            bundle.putByteArray("resp", data);
            Message dataMsg = messageHandler.obtainMessage();
            // Only the first code is used as the message type. For example, codes {16, …} reach
            // the login-reply branch. The codes array must be non-empty.
            dataMsg.what = cmdId[0];
            dataMsg.setData(bundle);
            messageHandler.sendMessage(dataMsg);
        }
    }

	@Override
    public void onConnectionStatus(DeviceEvent event) {
		if (event != null) {
			String deviceID = event.did;

			Bundle bundle = new Bundle();
			bundle.putString("did", deviceID);
			bundle.putByteArray("resp", null);
			Message dataMsg = messageHandler.obtainMessage();
			// The connection status becomes the message type, so statuses 0 to 3 share the
			// handler's switch with response codes.
			dataMsg.what = event.status;
			dataMsg.setData(bundle);
			messageHandler.sendMessage(dataMsg);
		}
    }

	@Override
    public void onSessionEvent(DeviceEvent event) {

    }

    @Override
    public void onThumbClick(int position) {
        // Checks the host's state first. A session id of 0 then marks that single camera as
        // unreachable.
        if (!checkOnline(this, hostDev)) {
            return ;
        }
		if (hostDev.stCamerasList.get(position).sessionId == 0)
		{
			ProtocolMessages.showToast(this, getString(R.string.connstus_disconnect));
			return;
		}
        // A new live view starts only when RealLive00Activity reports that none is active. The
        // channel is taken from the item's version field.
        if (RealLive00Activity.isLiveActive != 1) {
            Intent intent = new Intent(this,RealLive00Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("_did", hostDev.did);
            bundle.putString("hostName", ProtocolMessages.decodeUtf8Terminated(hostDev.stCamerasList.get(position).payload));
            bundle.putInt("_chn",hostDev.stCamerasList.get(position).version);
            Log.i("aaaa","position:" + position + "--index:" + hostDev.stCamerasList.get(position).version);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onSettingClick(int position) {
		// The item is fetched before the online check, so an index outside the list throws even
		// when the host is offline.
		ProtocolMessages.AuthHeader camera = hostDev.getstCamList().get(position);
		if (!checkOnline(this, hostDev)) {
			return;
		}
		if (camera.sessionId == 0)
		{
			ProtocolMessages.showToast(this, getString(R.string.camera_offline_notice));
			return;
		}

		// The settings screen gets the list position under "dev_index".
		Intent intent = new Intent(this, BellSettingActivity.class);
		intent.putExtra("_did", currentDid);
		intent.putExtra("dev_index", position);
		startActivity(intent);
    }

	/**
	 * Returns true only for state 2. States 0, 1 and 3 show a matching toast, and any other value
	 * returns false with no message.
	 */
	public boolean checkOnline(Context context, HostDevBean host) {
		if (host.online == 2)
			return true;
		if (host.online == 1)
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
		else if (host.online == 3)
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
		else if (host.online == 0)
			ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
		return false;
	}

	@Override
	public void onPlaybackClick(int position) {
		ProtocolMessages.AuthHeader camera = hostDev.getstCamList().get(position);

		if (!checkOnline(this, hostDev)) {
			return;
		}
		// Type (channelId) 100 and above opens the timeline. Lower values open the event list, which takes
		// the index under "cam_index" rather than "dev_index".
		if (camera.channelId >= 100) {
			Intent intent = new Intent(this, TimeLinePlaybackActivity.class);
			intent.putExtra("_did", currentDid);
			intent.putExtra("dev_index", position);
			startActivity(intent);
		} else {
			Intent playback = new Intent(this, EventList00Activity.class);
			playback.putExtra("_did", currentDid);
			playback.putExtra("cam_index", position);
			startActivity(playback);
		}
	}

	/**
	 * Static so code without an instance can ask for a redraw. It acts only while an instance is
	 * in the foreground and only when did matches the displayed host.
	 */
	public static void refreshList(String did) {
		if (isForeground == 1) {
			if (currentDid.equals(did) && doorAdapter != null) {
				Log.i("aaaa", "refreshlist");
				doorAdapter.notifyDataSetChanged();
			}
		}

	}
}
