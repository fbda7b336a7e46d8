package com.raltazo.acebell;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.HostDevBean;

import java.io.UnsupportedEncodingException;
import java.util.List;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.SensorAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;
import app.util.SensorCatalog;

/**
 * Adds a sensor to the alarm host given in the "_did" extra (opened from the sensor list's add
 * menu): its kind picked from SensorCatalog in a popup, the id printed on the sensor and a name.
 * Sent as command 1283 ([12 id][20 name][int type]); the host answers 1284 with an int result.
 */
public class AddSensorActivity extends AppCompatActivity implements DeviceCallback {

    private String hostDid;
    private DeviceClient client;
    private List<SensorCatalog.SensorType> kinds;
    private SensorCatalog.SensorType kind;
    private TextView typeView;
    private EditText idEdit;
    private EditText nameEdit;
    private PopupWindow typePopup;
    private CountdownProgressDialog loadingDialog;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sensor);
        hostDid = getIntent().getStringExtra("_did");
        client = DeviceClient.getInstance();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.sensor_add);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        typeView = (TextView) findViewById(R.id.tv_sensor_type);
        idEdit = (EditText) findViewById(R.id.et_sensor_id);
        nameEdit = (EditText) findViewById(R.id.et_sensor_name);
        kinds = SensorCatalog.addable(this);
        setKind(kinds.get(0));

        View popupView = getLayoutInflater().inflate(R.layout.popwindowlayout, null);
        ListView kindList = (ListView) popupView.findViewById(R.id.lv_popwin_list);
        kindList.setAdapter(new SensorAdapter(this, kinds));
        kindList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setKind(kinds.get(position));
                typePopup.dismiss();
            }
        });
        typePopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        typePopup.setFocusable(true);
        typePopup.setOutsideTouchable(true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typePopup.showAsDropDown(typeView);
            }
        });
    }

    private void setKind(SensorCatalog.SensorType kind) {
        this.kind = kind;
        typeView.setText(kind.name);
        typeView.setCompoundDrawablesWithIntrinsicBounds(kind.iconRes, 0, 0, 0);
    }

    private void addSensor() {
        HostDevBean host = HostFragment.findHost(this, hostDid);
        if (host == null || host.online != 2) {
            ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
            return;
        }
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ProtocolMessages.showToast(this, getString(R.string.sensor_door_name_input));
            return;
        }
        try {
            byte[] data = ProtocolMessages.MixedBlockBytes.toBytes(idEdit.getText().toString().trim().getBytes("utf-8"),
                    name.getBytes("utf-8"), kind.type, new byte[0]);
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
            loadingDialog.show();
            client.sendCommand(new CommandRequest(hostDid, 0, 1283, data));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(DeviceEvent event) {
        if (event != null && event.response.codes[0] == 16) {
            // the login's answer: 0 logged in, else a wrong password (3)
            HostDevBean host = HostFragment.findHost(this, event.did);
            if (host != null) {
                host.online = ByteUtil.readInt(event.response.data, 0) == 0 ? 2 : 3;
            }
            return;
        }
        if (event == null || !event.did.equals(hostDid) || event.response.codes[0] != 1284) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (ByteUtil.readInt(event.response.data, 0) == 0) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_success));
            // as the settings screens do: the message shows, then the screen closes
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000L);
        } else {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_fail));
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        HostDevBean host = HostFragment.findHost(this, event.did);
        if (host != null && event.status == DeviceEvent.STATUS_CONNECTED && !"other".equals(host.getPlatForm())) {
            // the session is up: as on the host list, the host is online once it takes the login (16)
            host.online = 1;
            client.sendCommand(new CommandRequest(event.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(host.pw.getBytes())));
        } else if (host != null) {
            host.online = event.status;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            addSensor();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        client.setCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        client.setCallback(null);
    }
}
