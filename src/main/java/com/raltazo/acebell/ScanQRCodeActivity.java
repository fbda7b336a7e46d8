/*
 * Shows a QR code carrying the Wi-Fi credentials passed in by the caller and relays the outcome of
 * the next setup step back to that caller. onCreate reads the "SSID" and "PWD" extras into a JSON
 * object with keys "s", "p" and "t", renders it as a 300 dp black QR bitmap, and wires the Next
 * and cannot-scan controls. If DeviceClient has no instance it stops after a toast, leaving
 * neither the QR code nor the buttons set up. Next opens WifiConfigSetActivity for a result, and
 * an OK result is passed straight up before this screen closes.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.DeviceClient;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.qrcode.QrBitmapEncoder;
import app.ui.AlertDialogHelper;
import app.util.ProtocolMessages;

public class ScanQRCodeActivity extends AppCompatActivity implements OnClickListener{	
	private Toolbar toolbar;	
	private Button nextButton;
	private TextView titleView,unableScanView;
	private ImageView qrCodeView;
	private DeviceClient deviceClient = null;
	private void goBack() {
		this.finish();
	}
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);		
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);		
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.device_scan_qrcode);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are relayed, with the same data intent, so a chain of setup screens
		// closes together; any other result leaves this screen showing its code.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			this.finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_scan_qrcode);
		
		// Defaults to empty strings when the intent carries no extras at all.
		String ssid = "";
		String pwd = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ssid = extras.getString("SSID");
			pwd = extras.getString("PWD");
		}
		Log.i("aaaa", "ssid:"+ssid);
		JSONArray array = new JSONArray();
		JSONObject wifiConfig = new JSONObject();
		try {
			wifiConfig.put("s", ssid);
			wifiConfig.put("p", pwd);
			wifiConfig.put("t", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initToolbar();
		deviceClient = DeviceClient.getInstance();
		if (deviceClient == null) {
			ProtocolMessages.showToast(this, getString(R.string.init_fail));
			return;
		}
		qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
		// BGAQRCodeUtil converts 300 dp into pixels for this device's density, and the JSON text
		// is the QR payload.
		Bitmap qrCodeBitmap = QrBitmapEncoder.encode(wifiConfig.toString(), BGAQRCodeUtil.dp2px(this, 300.0F), Color.BLACK);
		qrCodeView.setImageBitmap(qrCodeBitmap);
		
		
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
		unableScanView = (TextView) findViewById(R.id.tv_unable_scan);
		unableScanView.setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen explicitly and is still passed on to the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			goBack();
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			Intent intent = new Intent(ScanQRCodeActivity.this, WifiConfigSetActivity.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.tv_unable_scan:
			final AlertDialogHelper a =  AlertDialogHelper.getInstance();
			a.showSingleButtonDialog(this, getText(R.string.dialog_hint).toString(), getText(R.string.unable_to_scan_notice).toString(), 
					getText(R.string.recode_setting_off).toString(), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					a.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}
}
