/*
 * Lists the recorded events of one camera channel on a host device, lets the user pick a search
 * span, and downloads, plays or deletes single records. Device callbacks (onResponse,
 * onConnectionStatus) wrap each reply or status into a Message for responseHandler on the main
 * looper. Its switch on msg.what updates the host's online state, rebuilds the camera list,
 * appends parsed event records to the static eventRecords list and refreshes eventAdapter.
 * Download callbacks travel the same way through downloadHandler, which tracks a single row at the
 * static downloadingIndex. In push mode, chosen from intent extras or a decoded payload, a
 * pushEvent built in onCreate is kept at the top of the list.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.util.AESUtil;
import com.google.gson.Gson;
import com.raltazo.acebell.adapter.DurationPickerDialog;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.codec.AppUtils;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.RecordListAdapter;
import app.ui.SensorSelectAdapter;
import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.event.EventCallback;

import com.google.gson.reflect.TypeToken;

import app.db.ConfigStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventList00Activity extends AppCompatActivity   implements DeviceCallback,  View.OnClickListener,RecordListAdapter.RecordPlayListener ,EventCallback{
    /**
     * Shared DeviceClient instance; every command, connect, download-file switch and listener
     * registration of this screen goes through it.
     */
    private DeviceClient deviceSession;
    /**
     * Did of the host whose events are shown; replies for other dids still update their own host's
     * online state, but only this did closes the loading dialog.
     */
    private String deviceId;
    private ListView eventListView;
    /**
     * Static, so the static getters below and this screen's adapter see the same list. Positions
     * in it are the indexes used by the adapter callbacks, downloadingIndex and the getters. Each
     * new search clears it, and so does leaving through finishWithCleanup.
     */
    public static ArrayList<AVIOCTRLDEFs.SAvEvent2> eventRecords = new ArrayList<>();
    /**
     * Set from the custom range picker together with searchEndTime; both keep the last range the
     * user chose.
     */
    private String searchStartTime;
    private String searchEndTime;
    /**
     * Each entry joins a label and a day count with a comma, e.g. "...,7"; a tapped row's tag is
     * parsed back into that count in showDurationPopup.
     */
    private List<String> durationOptions = new ArrayList<>();
    private ListView popupListView;
    private PopupWindow popupWindow;
    private SensorSelectAdapter durationAdapter;
    /**
     * Null means no dialog is shown; every dismiss also nulls it, so later branches can test for
     * an open dialog and loadEventsForDays can reuse one.
     */
    private CountdownProgressDialog loadingDialog;
    /**
     * Seconds value of the pushed event; records from the device with exactly this second are
     * skipped while parsing, so the pushed entry is not listed twice.
     */
    private long pushTimeScale;
    private RecordListAdapter eventAdapter;
    /**
     * True from onDownloadRecord until the download finishes or stopDownload runs; while set,
     * leaving the screen and starting playback are refused with a toast.
     */
    private Boolean downloading = false;
    /**
     * Row of eventRecords being downloaded, or -1 when none; onDownloadRecord refuses a second
     * download while it is not -1.
     */
    public static int downloadingIndex=-1;
    public  long fileAllSize;
    /**
     * Passed as the duration byte of a custom range request; it is always 0 here.
     */
    private static int defaultDuration=0;
    private Menu optionsMenu;
    private RelativeLayout eventLayout;
    private TextView titleView;
    private View popupView;
    private View offsetView;
    private Toolbar toolbar;
    /**
     * Day count of the last preset span; the cancel path of the custom picker uses it to restore
     * the menu title, and the picker preselects a start this many days back.
     */
    private int searchDays=1;
    private boolean pushMode=false;
    /**
     * Camera version of the pushed event; used to find that camera's name and cameraPosition in
     * the host's camera list.
     */
    private int pushChannel=-1;
    private HostDevBean hostDevice;
    /**
     * Index into the host's camera list; the version at this index goes into list, delete and
     * stop-download requests.
     */
    private int cameraPosition;
    /**
     * Entry representing the pushed event, built from a 20-byte buffer and filled from extras in
     * onCreate; it is put at index 0 of eventRecords.
     */
    private AVIOCTRLDEFs.SAvEvent2 pushEvent = new AVIOCTRLDEFs.SAvEvent2(
            new byte[20]
    );

    /**
     * Runs on the main looper so every switch branch can touch dialogs, toasts and the adapter.
     * msg.what is either a response code from onResponse or a connection status from
     * onConnectionStatus.
     */
    private Handler responseHandler =new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Null for status messages; the status branches 0 to 3 never read it.
            byte[] bytes = data.getByteArray("resp");
            String did = data.getString("did");
            // Messages for a did that no stored host matches are dropped before any branch runs.
            HostDevBean hostDevBean = HostFragment.findHost(EventList00Activity.this, did);
            if(hostDevBean==null){
                return;
            }
               switch (msg.what){
                   case 16:{
                       // login result
                       int result = ByteUtil.readInt(bytes, 0);
                       // Result 0 marks the host connected (2). In push mode the next step is the
                       // 33110 command carrying hostDevice.ch; otherwise only the dialog for this
                       // did is closed with a connected toast.
                       if(result==0){
                           hostDevBean.online = 2;
                           if(pushMode){
                               CommandRequest request=new CommandRequest(hostDevice.did,0,33110, ProtocolMessages.IntBufferBytes.toBytes(hostDevice.ch));
                               deviceSession.sendCommand(request);
                           }else {
                               if(did.equals(deviceId)){
                                   if(loadingDialog!=null){
                                       loadingDialog.dismiss();
                                       loadingDialog=null;
                                       ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.connstus_connected));
                                   }
                               }
                           }
                       }
                       else {
                           // Any nonzero login result marks the host as wrong password (3), the
                           // same value checkDeviceOnline maps to that toast.
                           hostDevBean.online = 3;
                           if(did.equals(deviceId)) {
                               if(loadingDialog!=null){
                                   loadingDialog.dismiss();
                                   loadingDialog=null;
                                   ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.connstus_wrong_password));
                               }
                           }
                       }
                   }
                       break;
                   case 3:{
                       // Unlike the other status branches, this toast is shown for any did, not
                       // only deviceId.
                       hostDevBean.online = 3;
                       ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.connstus_wrong_password));
                   }
                   break;
                   case 0:{
                       if(did.equals(deviceId)){
                           if(loadingDialog!=null){
                               loadingDialog.dismiss();
                               loadingDialog=null;
                               ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.connstus_disconnect));
                           }
                       }
                     // Status 0 marks the host disconnected, which makes checkDeviceOnline refuse
                     // later requests with the disconnect toast.
                     hostDevBean.online = 0;
                   }
                   break;
                   case 2:{
                     //登录
                       int loginStatus = deviceSession.getLoginStatus(did);
                       if(loginStatus==1){
                           hostDevBean.online = 1;
                           CommandRequest request=new CommandRequest(did, 0,16,ProtocolMessages.PaddedBlockBytes.toBytes(hostDevBean.pw.getBytes()));
                           deviceSession.sendCommand(request);
                           Log.i("aaaa", "event IOCTRL_DEV_LOGIN sent did:"+hostDevBean.did);
                       }else {
                           if(did.equals(deviceId)){
                           if(loadingDialog!=null){
                               loadingDialog.dismiss();
                               loadingDialog=null;
                               ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.connstus_connected));
                           }
                           }
                           hostDevBean.online = 2;
                       }
                   }
                   break;
                   case 1:{
                       hostDevBean.online = 1;
                   }break;
                   case 793:
                   {
                       // event list: 16-byte header followed by the event records
                       if(loadingDialog!=null){
                           loadingDialog.dismiss();
                           loadingDialog=null;
                       }
                       // result is read but not used for any decision; total, count, index and
                       // endflg come from fixed offsets 4, 8, 12 and 13 of the header.
                       int result = ByteUtil.readInt(bytes, 0);
                       int total = ByteUtil.readInt(bytes, 4);
                       int count = ByteUtil.readInt(bytes, 8);
                       byte index = bytes[12];
                       byte endflg = bytes[13];
                       Log.i("aaaa", "total:" + total + "--count:" + count + "--endflg:" + endflg);
                       // Caps count by the records that actually fit after the 16-byte header. For
                       // a record size S and a reply of 16+3S+5 bytes, maxCount is 3, so a header
                       // count of 10 is cut to 3 and the copy below never reads past the array.
                       int maxCount = (bytes.length - 16) / AVIOCTRLDEFs.SAvEvent2.getTotalSize();
                       if(count>maxCount){
                           count=maxCount;
                       }
                       if(count>0){
                           // One scratch buffer is reused for every record; each pass copies the
                           // next S bytes starting at 16+S*i.
                           byte[] buffer= new byte[AVIOCTRLDEFs.SAvEvent2.getTotalSize()];
                           for (int i=0;i<count;i++){
                               AVIOCTRLDEFs.SAvEvent2 sAvEvent2;
                               System.arraycopy(bytes, 16+AVIOCTRLDEFs.SAvEvent2.getTotalSize()*i, buffer, 0, AVIOCTRLDEFs.SAvEvent2.getTotalSize());
                               sAvEvent2=   new AVIOCTRLDEFs.SAvEvent2(buffer);
                               AVIOCTRLDEFs.STimeDay sTimeDay= new AVIOCTRLDEFs.STimeDay(sAvEvent2.utctime);
                               // The pushed event is added again at the top once the last batch
                               // arrives, so the device's copy of it is skipped here.
                               if(pushMode) {
                                   Log.i("aaaa", "eventtime:" + sTimeDay.getTimeInMillis() / 1000 + "--time:" + pushTimeScale);
                                   if(sTimeDay.getTimeInMillis()/1000==pushTimeScale) {
                                       Log.i("aaaa", "eventtime:" + sTimeDay.getTimeInMillis() / 1000 + "--time:" + pushTimeScale);
                                       continue;
                                   }
                               }
                               // Key is deviceId, an underscore and the record's seconds value;
                               // downloadHandler stores the local file path under it and
                               // onDeleteRecord writes an empty string. A non-empty value marks
                               // the row as downloaded (status 4) with that path.
                               String s = AppUtils.getStringPref(EventList00Activity.this, deviceId + "_" + sTimeDay.getTimeInMillis() / 1000);
                               if(s!=null&&!"".equals(s)){
                                   sAvEvent2.download_status=4;
                                   sAvEvent2.event_file_download_path=s;
                               }else {
                                   sAvEvent2.download_status=0;
                               }
                               // Camera name comes from the camera-list entry whose version equals
                               // the record's camindex; without a match devname stays as the
                               // record built it.
                               for (ProtocolMessages.AuthHeader name:hostDevice.getstCamList()){
                                   if (name.version== sAvEvent2.camindex){
                                       sAvEvent2.devname=ProtocolMessages.decodeUtf8Terminated(name.payload);
                                       break;
                                   }
                               }
                               // Records are appended batch by batch; the list is only sorted when
                               // the batch flagged as last arrives.
                               eventRecords.add(sAvEvent2);
                           }
                       }else {
                           // Shown for each batch that carries no records, including a last batch
                           // with none.
                           ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.recode_no_recode_files));
                           eventAdapter.notifyDataSetChanged();
                       }
                       // endflg 1 marks the last batch. Sorting newest first happens before
                       // pushEvent is inserted, so the pushed entry stays first whatever its time.
                       if(endflg==1) {
                           if(loadingDialog!=null){
                               loadingDialog.dismiss();
                               loadingDialog=null;
                           }
                           Collections.sort(eventRecords, new EventTimeComparator());
                               if (pushMode) {
                                   for (ProtocolMessages.AuthHeader name : hostDevice.getstCamList()) {
                                       if (name.version == pushEvent.camindex) {
                                           pushEvent.devname = ProtocolMessages.decodeUtf8Terminated(name.payload);
                                           break;
                                       }
                                   }
                                   eventRecords.add(0, pushEvent);
                               }
                           eventAdapter.notifyDataSetChanged();
                       }
                   }break;
                   case 33153:{
                       if(loadingDialog!=null){
                           loadingDialog.dismiss();
                           loadingDialog=null;
                       }
                       // Result 0 means the delete request sent by deleteRecordings succeeded; any
                       // other value shows the failure toast.
                       int result = ByteUtil.readInt(bytes, 0);
                       if(result==0){
                           ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.host_delete_success));
                       }else {
                           ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.host_delete_fail));
                       }
                   }break;
                   case 33111:{
                       if(loadingDialog!=null){
                           loadingDialog.dismiss();
                           loadingDialog=null;
                       }
                       // Here the leading int is the number of camera entries; the host's list is
                       // cleared first, so the entries below replace it instead of being added to
                       // it.
                       int result = ByteUtil.readInt(bytes, 0);
                       hostDevBean.clearstCamList();
                       if(result>0&&bytes.length>=4+48){
                           byte[] buff=new byte[ProtocolMessages.AuthHeader.getSize()];
                           // Takes the smaller of the announced count and what fits after the
                           // 4-byte count. With result 5 but bytes for only 2 entries, camCount is
                           // 2. Entries are read only when the reply has at least 52 bytes.
                           int camCount = Math.min(result, (bytes.length - 4) / ProtocolMessages.AuthHeader.getSize());
                           for (int i=0;i<camCount;i++){
                               System.arraycopy(bytes, 4+ProtocolMessages.AuthHeader.getSize()*i, buff, 0, ProtocolMessages.AuthHeader.getSize());
                               ProtocolMessages.AuthHeader name=new ProtocolMessages.AuthHeader(buff);
                               Log.i("aaaa", "cam name = "+ProtocolMessages.decodeUtf8(name.payload));
                               hostDevBean.addStCamera(name);
                           }
                       }
                       if(hostDevice.getstCamList().size()>0) {
                           for (ProtocolMessages.AuthHeader name:hostDevice.getstCamList()){
                               if(name.version==pushEvent.camindex){
                                   pushEvent.devname=ProtocolMessages.decodeUtf8Terminated(name.payload);
                                   // A matching camera with channelId of 100 or more turns on the
                                   // download button and shows the delete menu item, the same
                                   // threshold onCreate and onCreateOptionsMenu use.
                                   if (name.channelId>=100&&eventAdapter!=null){
                                       eventAdapter.setShowDownloadButton(true);
                                       if(optionsMenu!=null) {
                                           optionsMenu.findItem(R.id.action_delete).setVisible(true);
                                       }
                                   }
                                   break;
                               }

                           }
                       }
                       Log.i("aaaa", "adapter.notifyDataSetChanged list size:"+eventRecords.size());
                       eventAdapter.notifyDataSetChanged();
                   }break;
                   case 33071:
                   {
                       ByteUtil.readInt(bytes, 0);
                   }
                   break;
                   case 33069:
                   {
                       // download start response: file size or failure
                       int result = ByteUtil.readInt(bytes, 0);
                       // A positive result is the file size. It is stored on the row at
                       // downloadingIndex, which onDownloadRecord set before sending the request,
                       // and the file path is built from the video directory and the record's
                       // seconds, e.g. seconds 1234 gives the directory followed by 1234.mp4.
                       if(result>0){
                           EventList00Activity.eventRecords.get(downloadingIndex).event_file_all_size=result;
                           Log.i("aaaa", "list.get(temp_postion).event_file_all_size = "+EventList00Activity.eventRecords.get(downloadingIndex).event_file_all_size);
                           fileAllSize=result;
                           AVIOCTRLDEFs.STimeDay sTimeDay= new AVIOCTRLDEFs.STimeDay(EventList00Activity.eventRecords.get(downloadingIndex).utctime);
                           EventList00Activity.eventRecords.get(downloadingIndex).event_file_download_path=AppUtils.ensureVideoDir(EventList00Activity.this, did)+sTimeDay.getTimeInMillis()/1000+".mp4";

                           // Tells the session to write incoming file data to that path;
                           // stopDownload passes false and null to end it.
                           deviceSession.setDownloadFile(did, true, EventList00Activity.eventRecords.get(downloadingIndex).event_file_download_path);
                           eventAdapter.notifyDataSetChanged();
                       }
                       else {
                           ProtocolMessages.showToast(EventList00Activity.this, getString(R.string.downloading_failed));
                       }
                   }
                   break;
                   default:break;

               }
        }
    };

    /**
     * Takes three message kinds: 0 when a download finished, 1 to ask whether to cancel, 2 for a
     * progress step.
     */
    private   Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 0://downfinish
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                    loadingDialog=null;
                }
                // Cleared even when no row is tracked, so the screen can be left again.
                downloading=false;
                if(downloadingIndex!=-1) {
                    String[] obj = (String[]) msg.obj;
                    AVIOCTRLDEFs.SAvEvent2 sAvEvent2 = eventRecords.get(downloadingIndex);
                    // Status 4 and a download size equal to the total mark the row complete. The
                    // path is saved under the same preference key the event-list parse reads, so a
                    // later search shows the row as downloaded.
                    sAvEvent2.download_status = 4;
                    sAvEvent2.event_file_download_size=sAvEvent2.event_file_all_size;

                    AVIOCTRLDEFs.STimeDay sTimeDay= new AVIOCTRLDEFs.STimeDay(sAvEvent2.utctime);
                    AppUtils.setStringPref(EventList00Activity.this, deviceId+"_"+sTimeDay.getTimeInMillis()/1000, sAvEvent2.event_file_download_path);
                    downloadingIndex=-1;
                    eventAdapter.notifyDataSetChanged();
                }

                    break;
                case 1://STOP
                Log.i("aaaa", "DOWN_STOP_CODE");
                    final MessageDialog dialog=new MessageDialog();
                    // Cancel only closes the dialog; OK stops the download and resets the tracked
                    // row to not downloaded, with sizes 0 and no path.
                    dialog.showConfirmDialog(EventList00Activity.this, getText(R.string.dialog_hint).toString(),   getString(R.string.recode_cancel_downloading), getText(R.string.cancel).toString(),getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog. dismiss();
                            EventList00Activity.this.stopDownload();
                            if(downloadingIndex!=-1) {
                                EventList00Activity.eventRecords.get(downloadingIndex).download_status=0;
                                EventList00Activity.eventRecords.get(downloadingIndex).event_file_download_size=0;
                                EventList00Activity.eventRecords.get(downloadingIndex).event_file_all_size=0;
                                EventList00Activity.eventRecords.get(downloadingIndex).event_file_download_path=null;
                                downloadingIndex = -1;
                            }
                            eventAdapter.notifyDataSetChanged();

                        }
                    });

                    break;
                case 2://update process
                    if(downloadingIndex!=-1) {
                        // arg1 is an increment added to the stored size, not a total: with 4096
                        // stored and arg1 1024 the row shows 5120.
                        int process = eventRecords.get(downloadingIndex).event_file_download_size+msg.arg1;
                        int allprocess= eventRecords.get(downloadingIndex).event_file_all_size;
                        eventRecords.get(downloadingIndex).event_file_download_size = process;
                        updateDownloadSize(downloadingIndex, process);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Refuses to leave while a download runs. Otherwise clears the shared list and finishes. In
     * push mode with MainActivity.isActive at 0, it disconnects all devices, releases the client
     * and ends the process half a second later.
     */
    private void finishWithCleanup() {
        if (downloading) {
            ProtocolMessages.showToast(this, getString(R.string.recode_stop_downloading));
            return;
        }
        eventRecords.clear();
        finish();
        if(pushMode&& MainActivity.isActive == 0){
            responseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceSession.disconnectAll();
                    deviceSession.release();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            },500);
        }
    }

    /**
     * type, operate and videoType come from the delete date picker; the log labels them year,
     * month and day. An 8-second countdown dialog is shown until the 33153 branch closes it, and
     * nothing is sent unless the host is online.
     */
    private void deleteRecordings(short type, int operate, int videoType) {
        if(checkDeviceOnline(this,  hostDevice)) {
        loadingDialog = new CountdownProgressDialog(this,  getString(R.string.dialog_loading), false, 8);
        loadingDialog.show();
            Log.i("aaaa", "delete year:"+type+"--month:"+operate+"--day:"+videoType);
        // The camera byte is the version at cameraPosition, so the delete targets the same camera
        // as the list requests.
        byte[] SMsgAVIoctrlListEventReq = AVIOCTRLDEFs.SMsgIoctrlDeleteRecordFileReq.createBuff((byte) hostDevice.getstCamList().get(cameraPosition).version,type,(byte)operate,(byte)videoType);
        CommandRequest request=new CommandRequest(deviceId, 0,33152, SMsgAVIoctrlListEventReq);
        deviceSession.sendCommand(request);
        }
    }

    /**
     * Returns the record's filepath bytes, or a new 4-byte zero array when the list is empty or
     * index is past its end.
     */
    public static byte[] getEventFilePath(int index) {
        ArrayList<AVIOCTRLDEFs.SAvEvent2> list = eventRecords;
        if (list != null && list.size() > 0) {
            if (index > eventRecords.size() - 1) {
                return new byte[4];
            }
            AVIOCTRLDEFs.SAvEvent2 avEvent = eventRecords.get(index);
            if (avEvent != null) {
                return avEvent.filepath;
            }
        }
        return new byte[4];
    }

    /**
     * Returns the record's camindex, or -1 when the list is empty or index is past its end.
     */
    public static int getEventCamIndex(int index) {
        ArrayList<AVIOCTRLDEFs.SAvEvent2> list = eventRecords;
        if (list != null && list.size() > 0) {
            if (index > eventRecords.size() - 1) {
                return -1;
            }
            AVIOCTRLDEFs.SAvEvent2 avEvent = eventRecords.get(index);
            if (avEvent != null) {
                return avEvent.camindex;
            }
        }
        return -1;
    }

    /**
     * Returns the record's raw utctime bytes, or null when the list is empty or index is past its
     * end.
     */
    public static byte[] getEventUtcTime(int index) {
        ArrayList<AVIOCTRLDEFs.SAvEvent2> list = eventRecords;
        if (list != null && list.size() > 0) {
            if (index > eventRecords.size() - 1) {
                return null;
            }
            AVIOCTRLDEFs.SAvEvent2 avEvent = eventRecords.get(index);
            if (avEvent != null) {
                return avEvent.utctime;
            }
        }
        return null;
    }

    /**
     * Returns the size of the shared list, 0 when it is empty.
     */
    public static int getEventCount() {
        ArrayList<AVIOCTRLDEFs.SAvEvent2> list = eventRecords;
        if (list != null && list.size() > 0) {
            return eventRecords.size();
        }
        return 0;
    }

    /**
     * A new PopupWindow is created on each call around the shared popupView. It is anchored top
     * right, below the toolbar and status bar. The window is dimmed to half alpha while it shows,
     * and its dismiss listener sets alpha back to 1.
     */
    private void showDurationPopup(final MenuItem item) {

        popupWindow = new PopupWindow(popupView ,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT  );

        // Closes the popup window when touch outside.
        popupWindow.setFocusable(true);
        // Focusable together with outside-touchable lets a touch outside close the popup; the
        // empty background drawable is what lets those outside touches reach it.
        popupWindow.setOutsideTouchable(true);
        // Removes default background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        int statusBarHeight = 0;
        // The status bar height is looked up by its system dimen name; if the id is not found the
        // offset is only the toolbar height.
        int statusBarHeightId  = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(statusBarHeightId >0)
            statusBarHeight= getResources().getDimensionPixelSize(statusBarHeightId);
        popupWindow.showAtLocation(eventLayout, Gravity.TOP|Gravity.RIGHT,0,toolbar.getHeight()+statusBarHeight );

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp= getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        // 控制屏幕透明度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                TextView sensorTitle = (TextView) view.findViewById(R.id.tv_sensor_name);
                // The menu title takes the tapped label at once, even before the custom range is
                // chosen; onCanceled below sets it back.
                item.setTitle(sensorTitle.getText().toString());
                int operate = Integer.parseInt(sensorTitle.getTag().toString());
                // The tag holds the day count from initDurationList. 1825, the last entry, opens a
                // date-range picker from 1970-01-01 00:01 to now with a start searchDays back. Any
                // other count becomes searchDays and loads that span, e.g. tag 3 searches the last
                // three days.
                if (operate == 1825) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    String stopTime = dateFormat.format(new Date());

                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -searchDays);
                    DurationPickerDialog customerDialog = new DurationPickerDialog(EventList00Activity.this, new DurationPickerDialog.DateRangeListener() {
                        @Override
                        public void onDateRange(String startDate, String endDate) {
                            searchStartTime= startDate;
                            searchEndTime=endDate;
                            loadEventsInRange(startDate,  endDate, defaultDuration);
                        }

                        @Override
                        public void onDateSelected(int type, int operate,int videoType) {
                        }
                    }, new DurationPickerDialog.DurationListener() {
                        @Override
                        public void onCanceled() {

                            // Restores the title of durationMenuItem from searchDays, since the
                            // item was already renamed to the tapped label. A searchDays outside
                            // the five preset values leaves the title unchanged.
                            switch (searchDays){
                                case 1:
                                    durationMenuItem.setTitle(R.string.event_list00_one_day);
                            break;
                                case 3:
                                    durationMenuItem.setTitle(R.string.event_list00_three_day);
                                    break;
                                case 7:
                                    durationMenuItem.setTitle(R.string.event_list00_one_week);
                                    break;
                                case 30:
                                    durationMenuItem.setTitle(R.string.event_list00_one_month);
                                    break;
                                case 365:
                                    durationMenuItem.setTitle(R.string.event_list00_one_year);
                                    break;

                            }
                        }
                    }, getString(R.string.event_list00_Duration), "1970-01-01 00:01", stopTime  );
                    customerDialog.setRangeMode(true);
                    customerDialog.setShowTime(true);
                    customerDialog.setSelectedTime(dateFormat.format(cal.getTime()));

                } else {
                    searchDays=operate;
                    loadEventsForDays(operate);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

            }
        });
    }

    /**
     * Writes an absolute byte count into the row and redraws the list.
     */
    private void updateDownloadSize( int index,int download_size) {
        eventRecords.get(index).event_file_download_size = download_size;
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayRecord(int index) {
        // Any play request from the adapter goes to the cancel-download dialog in downloadHandler.
        downloadHandler.sendEmptyMessage(1);
    }

    /**
     * Online code 2 means connected and is the only case returning true. Codes 1, 3 and 0 show the
     * connecting, wrong-password or disconnect toast and return false; a null host or any other
     * code returns false without a toast.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean hostDev) {
        if (hostDev == null) {
            return false;
        }

        int online = hostDev.online;
        if (online==2) {
            return true;
        } else if (online==1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (online==3) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_wrong_password));
            return false;
        } else if (online==0) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
        }

        return false;
    }

    @Override
    public void onResponse(DeviceEvent event) {
        // Posts the reply bytes and did to responseHandler, using the first response code as
        // msg.what, so parsing and UI work happen on the main looper.
        if(event!=null) {
            ResponseData data = event.response;
            byte[] resp = data.data;
            int[] mType = data.codes;
            String credentialId = event.did;
            Bundle b = new Bundle();
            b.putString("did", credentialId);
            b.putByteArray("resp", resp);
            Message m = responseHandler.obtainMessage();
            m.what = mType[0];
            m.setData(b);
            responseHandler.sendMessage(m);
        }
    }

    /**
     * Must run after popupListView is set, because the adapter is attached to it here; onCreate
     * calls it once.
     */
    public     void initDurationList(){


        durationOptions.add(getString(R.string.event_list00_one_day)+",1");
        durationOptions.add(getString(R.string.event_list00_three_day)+",3");
        durationOptions.add(getString(R.string.event_list00_one_week)+",7");
        durationOptions.add(getString(R.string.event_list00_one_month)+",30");
        durationOptions.add(getString(R.string.event_list00_one_year)+",365");
        durationOptions.add(getString(R.string.event_list00_all)+",1825");
        durationAdapter = new SensorSelectAdapter(this, durationOptions, 1);
        popupListView.setAdapter(durationAdapter);
    }
    /**
     * Reuses an open loading dialog instead of stacking a second one. The list is cleared, and the
     * range runs from now minus days to now in milliseconds, e.g. days 7 asks for the past week.
     * Duration byte 0 and the camera version at cameraPosition go into the request.
     */
    public void loadEventsForDays(int days) {
        if(checkDeviceOnline(this,  hostDevice)) {
            if(loadingDialog==null) {
                loadingDialog = new CountdownProgressDialog(EventList00Activity.this, getString(R.string.dialog_loading), false, 30);
                loadingDialog.show();
            }
           if(eventRecords.size()>0)
            eventRecords.clear();
            Calendar currentTime = Calendar.getInstance();
            currentTime.add(Calendar.DATE, -days);

            //获取当前时间
            Calendar stopTime = Calendar.getInstance();
            Log.i("aaaa", "startTime:"+currentTime.toString()+"--stopTime:"+stopTime.toString());
            byte[] SMsgAVIoctrlListEventReq = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(hostDevice.getstCamList().get(cameraPosition).version,currentTime.getTimeInMillis(), stopTime.getTimeInMillis(), (byte) 0, (byte) 0);

            CommandRequest request=new CommandRequest(deviceId, 0,792, SMsgAVIoctrlListEventReq);
            deviceSession.sendCommand(request);
        }

    }

    @Override
    public void onDownloadProgress(int postion) {
        // postion is the size increment passed on as arg1; downloadHandler adds it to the row's
        // running total.
        Message message = downloadHandler.obtainMessage();
        message.what=2;
        message.arg1 = postion;
        downloadHandler.sendMessage(message);
    }

    /**
     * Both strings must match yyyy-MM-dd HH:mm. On a ParseException only the stack trace is
     * printed and no request is sent, though the dialog is shown and the list cleared. Unlike
     * loadEventsForDays, a new dialog is always created here.
     */
    public void loadEventsInRange(String startTimeString, String endTimeString, int duration) {
        if(checkDeviceOnline(this,  hostDevice)) {
            loadingDialog = new CountdownProgressDialog(EventList00Activity.this,  getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
            eventRecords.clear();
            SimpleDateFormat hm_date_format=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Calendar currentTime = Calendar.getInstance();


            //获取当前时间
            Calendar stopTime = Calendar.getInstance();
            try {
                currentTime.setTime(hm_date_format.parse(startTimeString));
                stopTime.setTime(hm_date_format.parse(endTimeString));
                Log.i("aaaa", "startTime:"+startTimeString+"--stopTime:"+endTimeString);
                byte[] SMsgAVIoctrlListEventReq = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(hostDevice.getstCamList().get(cameraPosition).version,currentTime.getTimeInMillis(), stopTime.getTimeInMillis(), (byte) duration, (byte) 0);

                CommandRequest request=new CommandRequest(deviceId, 0,792, SMsgAVIoctrlListEventReq);
                deviceSession.sendCommand(request);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if(event!=null) {
            String credentialId = event.did;
            Bundle b = new Bundle();
            b.putString("did", credentialId);
            // No payload goes with a status, so msg.what carries event.status and shares the
            // switch with response codes.
            b.putByteArray("resp", null);
            Message m = responseHandler.obtainMessage();
            m.what = event.status;
            m.setData(b);
            responseHandler.sendMessage(m);
        }
    }

    public void stopDownload(){
        // The stop command is only sent while the host is online, but the local flag and the
        // session's file writing are always turned off.
        if(checkDeviceOnline(this,  hostDevice)) {
                byte[] SIoctrlStopDownloadFileReq = AVIOCTRLDEFs.SIoctrlStopDownloadFileReq.createBuff(hostDevice.getstCamList().get(cameraPosition).version);

                CommandRequest request=new CommandRequest(deviceId, 0,33070, SIoctrlStopDownloadFileReq);
                deviceSession.sendCommand(request);

        }
        downloading=false;
        deviceSession.setDownloadFile(deviceId, false, null);
    }

    @Override
    public    void onDeleteRecord(final int index){
        final MessageDialog dialog=new MessageDialog();
        dialog.showConfirmDialog(this, getText(R.string.dialog_hint).toString(),   getString(R.string.host_delete_video), getText(R.string.cancel).toString(),getText(R.string.ok).toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes the local file and writes an empty string under the row's preference
                // key, so the next event-list parse marks it not downloaded. The row is reset to
                // status 0 with no path and zero sizes.
                dialog.dismiss();
                AVIOCTRLDEFs.SAvEvent2 avEvent2 = eventRecords.get(index);
                File file=new File(avEvent2.event_file_download_path);
                if(file.exists())
                    file.delete();
                AVIOCTRLDEFs.STimeDay sTimeDay= new AVIOCTRLDEFs.STimeDay(avEvent2.utctime);
                AppUtils.setStringPref(EventList00Activity.this, deviceId+"_"+sTimeDay.getTimeInMillis()/1000,"");
                avEvent2.download_status=0;
                avEvent2.event_file_download_path=null;
                avEvent2.event_file_all_size=0;
                avEvent2.event_file_download_size=0;
                eventAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPlayRecordWithSource(int index, String source){
        // Playback is refused while any download runs.
        if(downloading){
            ProtocolMessages.showToast(this, getString(R.string.recode_downloading));
        }else {

            Intent intent=new Intent(this, VideoPalyActivity.class);
            intent.putExtra("_did",deviceId);
            intent.putExtra("postion",index);
            intent.putExtra("way",source);
            // The player gets the row index and the record time in milliseconds, converted from
            // the utctime bytes.
            intent.putExtra("stimeday", new AVIOCTRLDEFs.STimeDay(EventList00Activity.eventRecords.get(index).utctime).getTimeInMillis());
            startActivity(intent);

        }
    }

    @Override
    public void onDownloadRecord(int index) {
        // Only one download at a time: a tracked row blocks new ones with a toast.
        if(downloadingIndex!=-1) {
            ProtocolMessages.showToast(this, getString(R.string.recode_downloading));
        }else {

            if(checkDeviceOnline(this,  hostDevice)) {
                // downloading and downloadingIndex are set before the request, because the
                // file-size reply and the progress and finish messages all read the row at
                // downloadingIndex.
                downloading=true;
                downloadingIndex=index;
                AVIOCTRLDEFs.SAvEvent2 avEvent = eventRecords.get(index);
                avEvent.download_status=1;
                eventAdapter.notifyDataSetChanged();
                // The request carries the record's utctime, filepath and camera index; status 1
                // shows the row as downloading until the size reply or a finish message changes
                // it.
                byte[] SIoctrlDownloadFileReq = AVIOCTRLDEFs.SIoctrlDownloadFileReq.createBuff(0, avEvent.utctime, avEvent.filepath, (byte) avEvent.camindex);

                CommandRequest request = new CommandRequest(deviceId, 0, 33068, SIoctrlDownloadFileReq);
                deviceSession.sendCommand(request);

            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked; any RESULT_OK with data is handled. A status of -1 shows the
        // play error; any other status offers to open the live view.
        if(resultCode == RESULT_OK && data != null){
            if(data.getIntExtra("status",0) == -1){
                ProtocolMessages.showToast(this,getString(R.string.recode_play_error));
            }else{
                final MessageDialog dialog=new MessageDialog();
                dialog.showConfirmDialog(this,
                        getText(R.string.dialog_hint).toString(),
                        getString(R.string.recode_file_saving),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog. dismiss();
                                // The live view is opened only when
                                // RealLive00Activity.isLiveActive is not 1.
                                if(RealLive00Activity.isLiveActive!=1){
                                    Intent playSingleLoad=new Intent(EventList00Activity.this,RealLive00Activity.class);
                                    Bundle bundle=new Bundle();
                                    bundle.putString("_did",hostDevice.did);
                                    // In push mode the camera entry is the one whose version
                                    // equals pushChannel, otherwise at cameraPosition.
                                    int camIdx = cameraPosition;
                                    if (pushMode) {
                                        for (int i = 0; i < hostDevice.stCamerasList.size(); i++) {
                                            if (hostDevice.stCamerasList.get(i).version == pushChannel) {
                                                camIdx = i;
                                                break;
                                            }
                                        }
                                    }
                                    bundle.putString("hostName", ProtocolMessages.decodeUtf8Terminated(hostDevice.stCamerasList.get(camIdx).payload));
                                    bundle.putInt("_chn",  hostDevice.stCamerasList.get(camIdx).version);
                                    playSingleLoad.putExtras(bundle);
                                    startActivity(playSingleLoad);
                                }
                            }
                        });

            }

        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list00_activity);
        // Keeps the screen on for the whole life of this activity.
        getWindow( ).addFlags( WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON  );
        offsetView = findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageView( this, 0, offsetView) ;
        deviceSession = DeviceClient.getInstance();
        // Without a client the toast is shown and the rest of the setup is skipped.
        if( deviceSession==null){
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            return;
        }

        Intent intentParameter = getIntent();
        // When the stored "os" preference equals "8", the extras are read from a Bundle in the
        // else branch; otherwise through Intent getters in this branch.
        boolean isOreo=PrefsUtil.getString(this,"os","").equals("8");
        if(!isOreo){
            pushMode = getIntent().getBooleanExtra("pushflag",false);
            String pushFlag = getIntent().getStringExtra("pushflag");
            // pushflag is accepted as a boolean extra or as the string "true".
            if(pushFlag!=null&& "true".equals(pushFlag)&&!pushMode){
                pushMode=true;
            }
            String stringExtra = getIntent().getStringExtra("payload");
            if(pushMode){
                deviceId = getIntent().getStringExtra("did");
                // The int extra is read first and a non-empty string extra of the same name
                // overrides it; dsIndex below follows the same rule.
                pushTimeScale = intentParameter.getIntExtra("timescale",0);
                String timeScale = getIntent().getStringExtra("timescale");
                if(timeScale!=null&&timeScale.length()>0)
                    pushTimeScale= Integer.parseInt(timeScale);
                String mesgType = getIntent().getStringExtra("mesg_type");
                // Event type defaults to 1 when mesg_type is missing or empty; the cast keeps only
                // the low byte.
                int tempEvent=1;
                if(mesgType!=null&&mesgType.length()>0)
                    tempEvent=  Integer.parseInt(mesgType);
                int infoid = tempEvent;
                pushEvent.event = (byte) infoid;
                pushEvent.filepath="FFFF".getBytes();
                pushChannel = intentParameter.getIntExtra("dsIndex",0);
                String chn = intentParameter.getStringExtra("dsIndex");
                if(chn!=null&&chn.length()>0)
                    pushChannel= Integer.parseInt(chn);
                Log.i("aaaa", "time:"+pushTimeScale+"-type:"+infoid+"--chn:"+pushChannel );
                pushEvent.camindex=pushChannel;
                pushEvent.download_status=0;
                // Turns the seconds value into calendar fields and packs them into utctime. Month
                // gets 1 added because Calendar months start at 0. With pushTimeScale 0 the
                // utctime stays as built from the empty buffer.
                if(pushTimeScale>0){
                    Calendar c1 = Calendar.getInstance();
                    c1.setTimeInMillis(pushTimeScale * 1000);
                    byte[] bytes = AVIOCTRLDEFs.STimeDay.parseContent(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE), c1.get(Calendar.DAY_OF_WEEK), c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
                    System.arraycopy(bytes, 0, pushEvent.utctime, 0, 8);
                }

                // Loads stored hosts when the host list is empty, so findHost below can resolve
                // the did.
                if(HostFragment.hostDevices.size()==0){
                    HostFragment.hostDevices=     ConfigStore.getInstance(this.getApplicationContext()).getDevices(0);
                }
                eventRecords.add(0, pushEvent);
            }else if(stringExtra!=null&&stringExtra.length() >0){
                // The payload is base64-decoded into a JSON map of did, dsIndex, timescale, etype
                // and dsname. A missing or non-numeric dsIndex throws NumberFormatException from
                // parseInt.
                String s = AESUtil.decode64(stringExtra);
                Log.i("aaaa","mesg:"+s);
                Gson gson = new Gson();
                Map<String, String> map = gson.fromJson(s, new TypeToken<Map<String, String>>() {
                }.getType());
                if(map.size()>0){
                    deviceId=map.get("did");
                    pushChannel = Integer.parseInt(map.get("dsIndex"));
                    String ts = map.get("timescale");
                    if(ts!=null&&ts.length()>0)
                        pushTimeScale= Integer.parseInt(ts);
                    pushMode=true;
                    String etype = map.get("etype");
                    int etypeInt=1;
                    if(etype!=null&&etype.length()>0){
                        etypeInt= Integer.parseInt(etype);
                    }
                    int infoid = etypeInt;
                    pushEvent.event = (byte) infoid;
                    pushEvent.devname=map.get("dsname");
                    Log.i("aaaa", "ppcs new bundlepush:\nDID:" + deviceId +"chn:"+ pushChannel+ "ispush:" + pushMode + "time:" + pushTimeScale+"--type:"+pushEvent.event);
                    if(pushTimeScale>0){
                        Calendar c1 = Calendar.getInstance();
                        c1.setTimeInMillis(pushTimeScale * 1000);
                        byte[] bytes = AVIOCTRLDEFs.STimeDay.parseContent(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE), c1.get(Calendar.DAY_OF_WEEK), c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
                        System.arraycopy(bytes, 0, pushEvent.utctime, 0, 8);
                    }
                    pushEvent.camindex=pushChannel;
                    pushEvent.filepath="FFFF".getBytes();
                    if(HostFragment.hostDevices.size()==0){
                        HostFragment.hostDevices=     ConfigStore.getInstance(this.getApplicationContext()).getDevices(0);
                    }
                    eventRecords.add(0, pushEvent);
                }else {
                    // An empty map falls back to the plain _did and cam_index extras.
                    if(intentParameter!=null) {
                        deviceId = intentParameter.getStringExtra("_did");
                        cameraPosition= intentParameter.getIntExtra("cam_index", 0);
                    }
                }
            }else if(intentParameter!=null) {
                deviceId = intentParameter.getStringExtra("_did");
                cameraPosition= intentParameter.getIntExtra("cam_index",0);
            }
        }
        else {
            Bundle extras = getIntent().getExtras();
            Bundle bundle=extras;
            // Here pushflag must be the string "true"; dsIndex defaults to 1000 and mesg_type to
            // "5".
            pushMode = extras.getString("pushflag","").equals("true");
            String payload = extras.getString("payload","");
            if(pushMode){
                   deviceId = bundle.getString("did");
                   pushChannel = bundle.getInt("dsIndex",1000);
                   pushTimeScale = intentParameter.getIntExtra("timescale",0);
                   String timeScale = getIntent().getStringExtra("timescale");
                   if(timeScale!=null&&timeScale.length()>0)
                       pushTimeScale= Integer.parseInt(timeScale);
                   // parseInt throws NumberFormatException if mesg_type is not numeric.
                   pushEvent.event = (byte) Integer.parseInt(bundle.getString("mesg_type","5"));
                   Log.i("aaaa", "old bundlepush:"+bundle+"\nDID:" + deviceId +"chn:"+pushChannel+ "ispush:" + pushMode + "time:" + pushTimeScale);
                   if(pushTimeScale>0){
                       Calendar c1 = Calendar.getInstance();
                       c1.setTimeInMillis(pushTimeScale * 1000);
                       byte[] bytes = AVIOCTRLDEFs.STimeDay.parseContent(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE), c1.get(Calendar.DAY_OF_WEEK), c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
                       System.arraycopy(bytes, 0, pushEvent.utctime, 0, 8);
                   }

                pushEvent.filepath="FFFF".getBytes();
                pushEvent.camindex=pushChannel;
                if(HostFragment.hostDevices.size()==0){
                    HostFragment.hostDevices=     ConfigStore.getInstance(this.getApplicationContext()).getDevices(0);
                }
                eventRecords.add(0, pushEvent);
            }else if(payload!=null&&payload.length() >0){
                   String s = AESUtil.decode64(payload);
                   Log.i("aaaa","mesg:"+s);
                   Gson gson = new Gson();
                   Map<String, String> map = gson.fromJson(s, new TypeToken<Map<String, String>>() {
                   }.getType());
                   if(map.size()>0){
                       deviceId=map.get("did");
                       pushChannel = Integer.parseInt(map.get("dsIndex"));
                       String ts = map.get("timescale");
                       if(ts!=null&&ts.length()>0)
                           pushTimeScale= Integer.parseInt(ts);
                       pushMode=true;
                       String etype = map.get("etype");
                       int etypeInt=1;
                       if(etype!=null&&etype.length()>0){
                           etypeInt= Integer.parseInt(etype);
                       }
                       int infoid = etypeInt;
                       pushEvent.event = (byte) infoid;
                       pushEvent.devname=map.get("dsname");
                       Log.i("aaaa", "new bundlepush:"+bundle+"\nDID:" + deviceId +"chn:"+pushChannel+ "ispush:" + pushMode + "time:" + pushTimeScale+"--type:"+pushEvent.event);
                       if(pushTimeScale>0){
                           Calendar c1 = Calendar.getInstance();
                           c1.setTimeInMillis(pushTimeScale * 1000);
                           byte[] bytes = AVIOCTRLDEFs.STimeDay.parseContent(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE), c1.get(Calendar.DAY_OF_WEEK), c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
                           System.arraycopy(bytes, 0, pushEvent.utctime, 0, 8);
                       }
                       pushEvent.filepath="FFFF".getBytes();
                       pushEvent.camindex=pushChannel;
                       if(HostFragment.hostDevices.size()==0){
                           HostFragment.hostDevices=     ConfigStore.getInstance(this.getApplicationContext()).getDevices(0);
                       }
                       eventRecords.add(0, pushEvent);
                   }else {
                       // Only the did is read in this fallback, so cameraPosition stays 0.
                       if(intentParameter!=null)
                           deviceId = intentParameter.getStringExtra("_did");
                   }

            }else if(intentParameter!=null)
                deviceId = intentParameter.getStringExtra("_did");
        }

        // With no stored host for the did, the splash screen is started and this screen finishes
        // before any view is set up.
        hostDevice = HostFragment.findHost(EventList00Activity.this, deviceId);
        if(hostDevice==null){
            startActivity(new Intent(this,SplashScreenActivity.class));
            finish();
            return;
        }

        if(pushMode){
            // In push mode the client is initialised and configured here. A host the client does
            // not know yet is added and connected with mode 126 and the host password, and this
            // screen becomes the callback.
            DeviceClient.getInstance().init(getApplicationContext());
            DeviceClient.getInstance().configure(getApplicationContext(), AppUtils.getClientConfig(this));
            if(deviceSession.getCameraInfo(hostDevice.did)==null) {
                deviceSession.addDevice(hostDevice.did);
                deviceSession.setConnectMode(hostDevice.did, 126);
                deviceSession.connect(hostDevice.did, hostDevice.pw);
            }
            deviceSession.setCallback(this);
        }
        else {
            int online = hostDevice.online;
        }
        if(pushMode) {
            // Finds the pushed camera by version; this sets pushEvent's name and cameraPosition,
            // which later requests depend on. Without a match cameraPosition keeps its earlier
            // value.
            for (int i = 0; i < hostDevice.getstCamList().size(); i++) {
                ProtocolMessages.AuthHeader camera = hostDevice.getstCamList().get(i);
                if (camera.version == pushChannel) {
                    pushEvent.devname = ProtocolMessages.decodeUtf8Terminated(camera.payload);
                    cameraPosition=i;
                    Log.i("aaaa", "push cam type:" + camera.channelId);
                    break;
                }
            }
        }
        toolbar = ( Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.host_event);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCleanup();
            }
        });
        eventLayout = (RelativeLayout)findViewById(R.id. event_list_activity);
        eventListView = (ListView) findViewById(R.id.ls_event);
        // The adapter is bound to the static list, so list changes only show after
        // notifyDataSetChanged.
        eventAdapter = new RecordListAdapter(EventList00Activity.this, EventList00Activity.eventRecords, hostDevice.name);
        eventAdapter.setPlayListener(this);
        eventAdapter.setShowHeader(pushMode);
        eventAdapter.setLabel(deviceId,cameraPosition);
        // In push mode the download button waits until the host is online; the 33111 branch can
        // switch it on later. Otherwise channelId of 100 or more shows it.
        if(!pushMode||hostDevice.online==2) {
            eventAdapter.setShowDownloadButton(hostDevice.getstCamList().get(cameraPosition).channelId >= 100);
        }
        eventListView.setAdapter(eventAdapter);
        // Registers for download callbacks of this did; onResume registers again.
        deviceSession.setDownloadListener(deviceId,this);
        popupView=  View.inflate(this, R.layout.popwindowlayout, null) ;
        popupListView=(ListView) popupView.findViewById(R.id.lv_popwin_list);
        initDurationList();
        // The dialog stays until a status or login branch for this did closes it.
        if(hostDevice.online!=2) {
            loadingDialog = new CountdownProgressDialog(EventList00Activity.this, getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
        }
        // Only the normal mode loads the last day at once; push mode starts with just the pushed
        // entry.
        if(!pushMode)
        loadEventsForDays(1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_only_text, menu);
        optionsMenu = menu;
        // Delete is hidden in push mode while MainActivity.isActive is 0, or when the selected
        // camera's channelId is below 100. The size check keeps get from running past the camera
        // list.
        if((pushMode&&MainActivity.isActive == 0) ||hostDevice.getstCamList().size()>cameraPosition&&hostDevice.getstCamList().get(cameraPosition).channelId<100){
            optionsMenu.findItem(R.id.action_delete).setVisible(false);
        }else {
            optionsMenu.findItem(R.id.action_delete).setVisible(true);
        }
        return  true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishWithCleanup, so a running download also blocks the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCleanup();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Set on every menu selection; the custom range cancel callback renames this item.
     */
    private MenuItem durationMenuItem;
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        durationMenuItem=item;
        if (item.getItemId() == R.id.action_search) {
            showDurationPopup(item);
            return true;
        }else if(item.getItemId() == R.id.action_delete){
            // The delete picker works on a single date from 2000-01-01 00:01 up to now and
            // preselects today, since zero days are added. onDateSelected passes the picked values
            // to deleteRecordings.
            SimpleDateFormat hm_date_format=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String stopTime = hm_date_format.format(new Date());
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 0);
            DurationPickerDialog customerDialog = new DurationPickerDialog(EventList00Activity.this, new DurationPickerDialog.DateRangeListener() {
                @Override
                public void onDateRange(String startDate, String endDate) {

                }

                @Override
                public void onDateSelected(int type, int operate,int videoType) {
                    deleteRecordings((short) type,operate,videoType);
                }
            }, new DurationPickerDialog.DurationListener() {
                @Override
                public void onCanceled() {
                }
            }, getString(R.string.event_list00_delete), "2000-01-01 00:01", stopTime  );
                    customerDialog.setRangeMode(false);
                    customerDialog.setShowTime(true);
                    customerDialog.setSelectedTime(hm_date_format.format(cal.getTime()));
                            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Row tracking restarts on resume unless a download is running, and this screen registers
        // again as callback and download listener.
        if (!downloading) {
            // Reset only when no download runs, so a running download keeps its tracked row.
            downloadingIndex = -1;
        }
        deviceSession.setCallback(this);
        deviceSession.setDownloadListener(deviceId, this);
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadFinished(int process, String fileName) {
        // process and the file name go along as strings in msg.obj; the finish branch of
        // downloadHandler marks the tracked row complete.
        String[] obj = {String.valueOf(process),fileName};
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = obj;
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void onPlayRecordTime(byte[] time, int index) {
        // Blocked while downloading and when the host is not online; an index past the list end
        // shows the no-data toast.
        if (downloading) {
            ProtocolMessages.showToast(this, getString(R.string.recode_downloading));
        } else if (checkDeviceOnline(this, hostDevice)) {
            if (eventRecords.size() > index) {
                AVIOCTRLDEFs.SAvEvent2 avEvent = eventRecords.get(index);
                // A row without a local path is played from the device in PlayRecordActivity,
                // whose result comes back with request code 100. A row with a path opens the local
                // player with way "recode".
                if (avEvent.event_file_download_path == null) {
                    Intent intent = new Intent(this, PlayRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("did", deviceId);
                    bundle.putInt("index", index);
                    bundle.putByteArray("time", time);
                    bundle.putInt("camindex", avEvent.camindex);
                    bundle.putByteArray("filepath", avEvent.filepath);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                } else {
                    Intent intent = new Intent(this, VideoPalyActivity.class);
                    intent.putExtra("_did", deviceId);
                    intent.putExtra("postion", index);
                    intent.putExtra("way", "recode");
                    intent.putExtra("stimeday", new AVIOCTRLDEFs.STimeDay(eventRecords.get(index).utctime).getTimeInMillis());
                    startActivity(intent);
                }
            } else {
                ProtocolMessages.showToast(this, getString(R.string.no_data));
            }
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {

    }

    @Override
    public void onDeviceNotify(DeviceEvent event) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> result) {

    }

    // sorts events newest first
    public class EventTimeComparator implements Comparator {
        /**
         * Hold the pair from the last compare call; each call overwrites them, and the sort
         * creates a new comparator each time.
         */
        AVIOCTRLDEFs.SAvEvent2 item1=null;
        AVIOCTRLDEFs.SAvEvent2 item2=null;
        AVIOCTRLDEFs.STimeDay t1=null;
        AVIOCTRLDEFs.STimeDay t2=null;
        /**
         * Orders by the utctime converted to milliseconds, larger first: times 2000 and 1000 give
         * -1, so the 2000 record comes first; equal times give 0.
         */
        @Override
        public int compare(Object o1, Object o2) {

            item1 = (AVIOCTRLDEFs.SAvEvent2)o1;
            item2 = (AVIOCTRLDEFs.SAvEvent2)o2;
            t1=  new AVIOCTRLDEFs.STimeDay(item1.utctime);
            t2=  new AVIOCTRLDEFs.STimeDay(item2.utctime);
            if (t1.getTimeInMillis() > t2.getTimeInMillis()) {
                return -1;
            } else if (t1.getTimeInMillis() == t2.getTimeInMillis()) {
                return 0;
            } else{
                return 1;
            }

        }
    }

}
