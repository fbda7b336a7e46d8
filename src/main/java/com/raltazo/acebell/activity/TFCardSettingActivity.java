/*
 * Formats storage 0 of one device after the user confirms. onClick checks that the host is
 * reachable, then shows a confirm dialog; its OK button shows a non-cancelable progress dialog and
 * sends the format command through the shared device client. onResponse closes the dialog and
 * reports the result byte, and onConnectionStatus closes it if the device drops while waiting. The
 * activity takes the client's callback on each resume, since other screens set their own.
 */
package com.raltazo.acebell.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.HostDevBean;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.util.ProtocolMessages;

/**
 * Formats the device's TF (SD) card (extra "_did"): after a confirmation, command 896
 * (SMsgAVIoctrlFormatExtStorageReq, storage 0); the reply 897 has the result at byte 4, 0 =
 * formatted.
 */
public class TFCardSettingActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener {
    private static final int CMD_FORMAT = 896;
    private static final int CMD_FORMAT_RESP = 897;

    private String deviceId;
    private HostDevBean hostDev;
    private DeviceClient client;
    private CountdownProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tf_card_setting);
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
        titleView.setText(R.string.tf_card_setting);
        Button formatButton = (Button) findViewById(R.id.btn_format_tf);
        formatButton.setOnClickListener(this);

        deviceId = getIntent().getStringExtra("_did");
        // hostDev can be null when no host with this id is found, and onClick then treats the
        // device as disconnected.
        hostDev = HostFragment.findHost(this, deviceId);
        client = DeviceClient.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        client.setCallback(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_format_tf) {
            return;
        }
        // The host counts as reachable only when its online field is 2; otherwise no dialog is
        // shown.
        if (hostDev == null || hostDev.online != 2) {
            ProtocolMessages.showToast(this, getString(R.string.connstus_disconnect));
            return;
        }
        final MessageDialog dialog = new MessageDialog();
        dialog.showConfirmDialog(this, getString(R.string.dialog_hint), getString(R.string.tf_card_format_tip),
                getString(R.string.cancel), getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the confirmation; nothing is sent.
                        dialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The progress dialog is created with false, so it stays up until
                        // onResponse or a disconnect closes it.
                        loadingDialog = new CountdownProgressDialog(TFCardSettingActivity.this, getString(R.string.host_setting_formateing), false);
                        loadingDialog.show();
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0);
                        client.sendCommand(new CommandRequest(deviceId, 0, CMD_FORMAT, data));
                    }
                });
    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Only the format reply for this device is handled; the dialog stays up for any other
        // event.
        if (event == null || event.response == null || !event.did.equals(deviceId)
                || event.response.codes[0] != CMD_FORMAT_RESP) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        byte[] resp = event.response.data;
        // The result byte is at index 4, so the reply needs at least 5 bytes. A null or shorter
        // reply, or any non-zero byte, is reported as a failure.
        if (resp != null && resp.length > 4 && resp[4] == 0) {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_formateing_success));
        } else {
            ProtocolMessages.showToast(this, getString(R.string.host_setting_formateing_fail));
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        // Nothing happens on a disconnect unless a format is pending, so the toast is not shown
        // when no command was sent.
        if (event != null && deviceId.equals(event.did) && event.status != DeviceEvent.STATUS_CONNECTED
                && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            ProtocolMessages.showToast(this, getString(R.string.connstus_disconnect));
        }
    }
}
