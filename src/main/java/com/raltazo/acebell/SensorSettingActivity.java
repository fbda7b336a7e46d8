/*
 * Hosts one of two sensor configuration fragments, chosen by the sensor_type extra: types 13 and
 * 14 get SensorSettingFragment, and every other type gets SensorLinkFragment. onResume creates the
 * right fragment the first time only, and the save menu item hands off to that same fragment. The
 * Enter key and touches outside the focused EditText hide the soft keyboard.
 */
package com.raltazo.acebell;

import app.recode.SensorLinkFragment;
import app.recode.SensorSettingFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;

/*
 * 传感器设置界面
 */
public class SensorSettingActivity extends AppCompatActivity {
	private SensorSettingFragment optionFragment;//传感器选项配置页面
	private SensorLinkFragment configFragment;//其他传感器配置页面
	/**
	 * Copied from the launching Intent's extras. When there are no extras, sensorType stays 0 and
	 * the SensorLinkFragment path is taken.
	 */
	private String deviceId;
	private int sensorType;
	private String sensorDid;
	private TextView titleView;
	private void init() {
		//标题栏
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.sensor_setting);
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
	//软键盘隐藏
	private void hideKeyboard(IBinder token) {
		// A null token is ignored, so there is nothing to hide.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	//当点击范围为EditText时，不隐藏软键盘
	private boolean isTouchOutsideEditText(View v, MotionEvent event) {
		// Returns true only when the focused view is an EditText and the touch lies strictly
		// outside its window rectangle; for a field at left 10 and width 100, x 50 counts as
		// inside.
		if ((v != null) && (v instanceof EditText)) {
			int location[] = {0,0};
			v.getLocationInWindow(location);  //获取EditText当前位置值
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();

			if ((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom)) {
				return false;
			} else{
				return true;
			}
		}
		return false;
	}

	/**
	 * Every Enter key event is consumed here and never reaches the views, whether or not the
	 * keyboard was showing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if(imm.isActive() && (focus != null)){ //当前软键盘已经显示
				imm.hideSoftInputFromWindow(focus.getWindowToken(),0 );//隐藏软键盘
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();       //当前获得焦点的视图

			// When this returns true, v is a non-null EditText, so calling getWindowToken is fine.
			if (isTouchOutsideEditText(v, ev)){
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/* ------------------------------数据处理--------------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onResume builds the page anew, so fragments saved by the system are not restored.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sensor_setting_activity);
		// Missing extras leave deviceId and sensorDid null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceId = bundle.getString("_did");
			sensorType = bundle.getInt("sensor_type");
			sensorDid = bundle.getString("sensor_did");
		}
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sensor_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case R.id.action_ok://保存
			// The check matches onResume, so whichever fragment was created is the one that saves.
			if((sensorType != 13) && (sensorType != 14)){
				try {
					configFragment.saveSensorSetting(sensorType);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				optionFragment.saveSensorName(sensorType);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each fragment is created only while its field is null, so later resumes reuse it instead
		// of committing it again.
		if((sensorType == 13) || (sensorType == 14)){
			if(optionFragment == null){
				optionFragment = new SensorSettingFragment(this,deviceId,sensorType,sensorDid);
				getSupportFragmentManager().beginTransaction().replace(R.id.sensor_door_fragment_content, optionFragment).commit();
			}
		}else{
			if(configFragment == null){
				configFragment = new SensorLinkFragment(this,deviceId,sensorType,sensorDid);
				getSupportFragmentManager().beginTransaction().replace(R.id.sensor_door_fragment_content, configFragment).commit();
			}
		}
	}
}
