package com.raltazo.acebell;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.SensorBaseBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.LanguageUtil;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.WeekRepeatAdapter;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

/**
 * Sets one timed schedule of a socket (opened from SensorSettingFragment: "did" the host,
 * "sensor_did" the socket, "plugTime" the schedule to change, none for a new one): the time, what
 * the socket is switched to, and the days it repeats on. Sent as command 1580
 * ([12 socket id][int id][int on/off][int time][7 days][enabled]), answered by 1581. A schedule with
 * no day set runs once, at the next such time; its time goes as a timestamp, as SensorSettingFragment
 * sends it for a repeating one (today at that hour).
 */
public class AddDingShiActivity extends AppCompatActivity implements DeviceCallback {

    private String hostDid;
    private SensorBaseBean socket;
    private ProtocolMessages.ScheduleRecord record;
    private DeviceClient client;
    private TimePicker timePicker;
    private TextView onButton;
    private TextView offButton;
    private final List<Map<String, String>> days = new ArrayList<>();
    private WeekRepeatAdapter weekAdapter;
    private CountdownProgressDialog loadingDialog;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dingshi);
        client = DeviceClient.getInstance();
        hostDid = getIntent().getStringExtra("did");
        socket = SensorListActivity.findSensorByDid(getIntent().getStringExtra("sensor_did"));
        record = (ProtocolMessages.ScheduleRecord) getIntent().getSerializableExtra("plugTime");
        if (record == null) {
            record = new ProtocolMessages.ScheduleRecord();
            record.endValue = 1;
            record.enabled = '1';
            java.util.Arrays.fill(record.weekDays, (byte) '0');
            record.count = (int) (System.currentTimeMillis() / 1000L);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.sensor_socket_timing);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        timePicker = (TimePicker) findViewById(R.id.tp_dingshi);
        timePicker.setIs24HourView(true);
        boolean repeating = false;
        for (byte day : record.weekDays) {
            repeating |= day == '1' || day == 1;
        }
        if (repeating) {
            timePicker.setHour(record.count / 3600);
            timePicker.setMinute(record.count % 3600 / 60);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(record.count * 1000L);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }

        onButton = (TextView) findViewById(R.id.itbn_status_on);
        offButton = (TextView) findViewById(R.id.itbn_status_off);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchTo(1);
            }
        });
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchTo(0);
            }
        });
        setSwitchTo(record.endValue);

        String[] names = {getString(R.string.mon), getString(R.string.tru), getString(R.string.wen), getString(R.string.thr),
                getString(R.string.fir), getString(R.string.sat), getString(R.string.sun)};
        for (int i = 0; i < 7; i++) {
            Map<String, String> day = new HashMap<>();
            day.put("val", names[i]);
            day.put("flg", record.weekDays[i] == '1' || record.weekDays[i] == 1 ? "2" : "0");
            days.add(day);
        }
        ListView weekList = (ListView) findViewById(R.id.lv_week);
        weekAdapter = new WeekRepeatAdapter(this, days);
        weekAdapter.selectedPosition = -1;
        weekList.setAdapter(weekAdapter);
        weekList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> day = days.get(position);
                day.put("flg", "2".equals(day.get("flg")) ? "0" : "2");
                weekAdapter.selectedPosition = position;
                weekAdapter.notifyDataSetChanged();
            }
        });
    }

    /** 1 the schedule switches the socket on, 0 off: the chosen button is drawn as on. */
    private void setSwitchTo(int value) {
        record.endValue = value;
        onButton.setBackgroundResource(value == 1 ? R.mipmap.chatou_left_on : R.mipmap.chatou_left_off);
        offButton.setBackgroundResource(value == 1 ? R.mipmap.chatou_right_off : R.mipmap.chatou_right_on);
        onButton.setTextColor(getResources().getColor(value == 1 ? R.color.white : R.color.color_gray_6a));
        offButton.setTextColor(getResources().getColor(value == 1 ? R.color.color_gray_6a : R.color.white));
    }

    private void saveSchedule() {
        HostDevBean host = HostFragment.findHost(this, hostDid);
        if (host == null || host.online != 2 || socket == null) {
            ProtocolMessages.showToast(this, getString(R.string.host_dev_reconnect));
            return;
        }
        boolean repeating = false;
        for (int i = 0; i < 7; i++) {
            boolean set = "2".equals(days.get(i).get("flg"));
            record.weekDays[i] = (byte) (set ? '1' : '0');
            repeating |= set;
        }
        long time = LanguageUtil.parseDateTime(LanguageUtil.currentDate() + " " + timePicker.getHour() + ":" + timePicker.getMinute() + ":00").getTime() / 1000L;
        if (!repeating && time * 1000L < System.currentTimeMillis()) {
            time += 24 * 3600;
        }
        record.count = (int) time;
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();
        client.sendCommand(new CommandRequest(hostDid, 0, 1580, ProtocolMessages.RecordBytes.toBytes(socket.getSzDevID(), record)));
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
        if (event == null || !event.did.equals(hostDid) || event.response.codes[0] != 1581) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (ByteUtil.readInt(event.response.data, 0) == 0) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_success));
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
            saveSchedule();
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
