/*
 * Lists GMT offsets from -12:00 to +14:00 and ticks the one the device reports. onResume asks the
 * device for its zone, and a tapped row sends a set command for that offset. onResponse reads both
 * replies: the get reply ticks the reported offset, and a successful set reply ticks the offset
 * remembered when the set was sent. The offsets list and the rows list are parallel by index, and
 * showCurrent redraws the tick from currentOffset.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.HostDevBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.TimezoneAdapter;
import app.util.ProtocolMessages;

/**
 * The device's time zone (extras "_did", "dev_type"): a list of GMT offsets with the device's
 * one ticked. Get: command 928 (empty) -> 929; set: 944 -> 945. Both 929 and 944 carry the
 * time-zone block, little endian: int size (268), int supported (1), int GMT offset in
 * minutes, 256-byte zone name ("GMT+08:00"). 945's first int is the result, 0 = set.
 */
public class TimeZoomSettingActivity extends AppCompatActivity implements DeviceCallback {
    private static final int CMD_GET_TIMEZONE = 928;
    private static final int CMD_GET_TIMEZONE_RESP = 929;
    private static final int CMD_SET_TIMEZONE = 944;
    private static final int CMD_SET_TIMEZONE_RESP = 945;
    private static final int BLOCK_SIZE = 268;

    private String deviceId;
    private HostDevBean hostDev;
    private DeviceClient client;
    private CountdownProgressDialog loadingDialog;
    /**
     * Offsets in minutes, sorted; index i matches row i and list position i.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Each row holds the label under "timezoom" and "1" or "0" under "select" for the adapter.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private TimezoneAdapter adapter;
    /**
     * MIN_VALUE means no offset has been read yet: no row matches it, so nothing is ticked and any
     * tap is sent.
     */
    private int currentOffset = Integer.MIN_VALUE;
    /**
     * Holds the offset from the last set command until its reply arrives.
     */
    private int pendingOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zoom_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_time_zone_setting);

        deviceId = getIntent().getStringExtra("_did");
        hostDev = HostFragment.findHost(this, deviceId);
        client = DeviceClient.getInstance();

        // GMT-12:00 .. GMT+14:00, with the half and quarter hours in use
        int[] extra = {-570, -210, 210, 270, 330, 345, 390, 525, 570, 630, 765};
        // Whole hours from -720 to 840 minutes give 27 entries, and the 11 extras make 38. After
        // sorting, 330 sits between 300 and 360 and is shown as "GMT+05:30".
        for (int m = -12 * 60; m <= 14 * 60; m += 60) {
            offsets.add(m);
        }
        for (int m : extra) {
            offsets.add(m);
        }
        java.util.Collections.sort(offsets);
        for (int m : offsets) {
            Map<String, String> row = new HashMap<>();
            row.put("timezoom", zoneName(m));
            row.put("select", "0");
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.lv_timezone);
        adapter = new TimezoneAdapter(this, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly to offsets because the rows were built from the sorted
                // list in the same order.
                setTimeZone(offsets.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is taken on every resume, since other screens on the shared client set
        // their own.
        client.setCallback(this);
        if (isOnline()) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), true);
            loadingDialog.show();
            // The get request's body is four zero bytes. The request is sent again on each resume,
            // and this loading dialog can be cancelled.
            client.sendCommand(new CommandRequest(deviceId, 0, CMD_GET_TIMEZONE, new byte[4]));
        }
    }

    private boolean isOnline() {
        // The host counts as reachable only when its online field is 2. The toast is shown here,
        // so callers just return.
        if (hostDev == null || hostDev.online != 2) {
            ProtocolMessages.showToast(this, getString(R.string.connstus_disconnect));
            return false;
        }
        return true;
    }

    private static String zoneName(int minutes) {
        int abs = Math.abs(minutes);
        // zoneName(-570): abs is 570, 570 / 60 = 9 and 570 % 60 = 30, which gives "GMT-09:30";
        // zoneName(0) gives "GMT+00:00".
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }

    private void setTimeZone(int minutes) {
        // Tapping the row that is already ticked sends nothing.
        if (minutes == currentOffset || !isOnline()) {
            return;
        }
        // The allocated buffer is zero-filled: 12 bytes of ints, then a 256-byte name field.
        // Because at most 255 name bytes are copied, the name always ends with at least one zero
        // byte; "GMT+08:00" fills 9.
        ByteBuffer bb = ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(BLOCK_SIZE);
        bb.putInt(1);
        bb.putInt(minutes);
        byte[] name = zoneName(minutes).getBytes(StandardCharsets.US_ASCII);
        bb.put(name, 0, Math.min(name.length, 255));
        // This must be set before sending, because the success reply carries no offset and
        // onResponse applies this value.
        pendingOffset = minutes;
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();
        client.sendCommand(new CommandRequest(deviceId, 0, CMD_SET_TIMEZONE, bb.array()));
    }

    private void showCurrent() {
        for (int i = 0; i < offsets.size(); i++) {
            // offsets.get(i) is unboxed for the == with an int, so the values are compared, not
            // the objects.
            rows.get(i).put("select", offsets.get(i) == currentOffset ? "1" : "0");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Replies for other devices are dropped; deviceId is set in onCreate, so equals is called
        // on a non-null string.
        if (event == null || event.response == null || !deviceId.equals(event.did)) {
            return;
        }
        // The first code is the command number of the reply; codes other than 929 and 945 leave
        // the dialog as it is.
        int cmd = event.response.codes[0];
        byte[] resp = event.response.data;
        if (cmd != CMD_GET_TIMEZONE_RESP && cmd != CMD_SET_TIMEZONE_RESP) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        ByteBuffer bb = resp == null ? null : ByteBuffer.wrap(resp).order(ByteOrder.LITTLE_ENDIAN);
        if (cmd == CMD_GET_TIMEZONE_RESP) {
            // The offset is the third int, at byte 8, so at least 12 bytes are needed; a shorter
            // or empty get reply changes nothing.
            if (bb != null && resp.length >= 12) {
                currentOffset = bb.getInt(8);
                showCurrent();
            }
        } else if (bb != null && resp.length >= 4 && bb.getInt(0) == 0) {
            currentOffset = pendingOffset;
            showCurrent();
            ProtocolMessages.showToast(this, getString(R.string.host_setting_success));
        } else {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_failed));
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        // Only a disconnect of this device while a command is pending closes the dialog and shows
        // the toast.
        if (event != null && deviceId.equals(event.did) && event.status != DeviceEvent.STATUS_CONNECTED
                && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            ProtocolMessages.showToast(this, getString(R.string.connstus_disconnect));
        }
    }
}
