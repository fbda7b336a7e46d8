/*
 * Plays back one day of a camera's recordings on a draggable time ruler. A month request (1287) is
 * answered in the handler's 1288 branch, which then asks for the day's event list (792). The 793
 * branch gathers records over one or more packets, sorts them newest first and passes them to
 * setupTimeRuler, which draws them and starts playback with 794 commands; start, pause and end
 * replies arrive in the 795 branch, and position updates arrive in onTimestamp. Device replies are
 * re-posted to the main-looper handler or to runOnUiThread, so list, flag and view state change on
 * the UI thread. Every command is gated by hostDev.online through checkDeviceOnline, and the
 * lifecycle methods pause, release and rebuild the OpenGL renderers and move audio between speaker
 * and headsets.
 */
package com.raltazo.acebell;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView265Hw;
import com.raltazo.acebell.bean.HostDevBean;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent2;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListEventReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.tutk.IOTC.Packet;
import com.zjun.widget.TimeRuleView;

import app.device.CameraInfo;
import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.codec.AppUtils;
import app.codec.BitUtil;
import app.codec.LanguageUtil;
import app.db.ConfigStore;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own DeviceClient callback, click and touch listener, gesture listener and renderer
 * callback. Device replies, frame events and taps therefore all land in this one object and share
 * its fields.
 */
public class TimeLinePlaybackActivity extends AppCompatActivity implements DeviceCallback, View.OnClickListener, OpenGLCameraCallback,
        RealLiveInfoInterface, View.OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * Set to 1 in onCreate and back to 0 in onDestroy. It is public and static, so other classes
     * can read whether this screen currently exists.
     */
    public static int isCreated;
    /**
     * Holds the day being shown in "yyyy-MM-dd" form. Day navigation cuts the year, month and day
     * out of fixed positions 0–4, 5–7 and 8–10 and rebuilds the string with "%d-%02d-%02d", so any
     * other layout breaks it.
     */
    public String searchDate;
    /**
     * Comes from the "_did" extra. It is compared with the did of each reply to tell this screen's
     * device apart from the others in the host list.
     */
    private String deviceId;
    private String deviceName;
    /**
     * Entry for deviceId from HostFragment.findHost. Its online field gates every command:
     * checkDeviceOnline passes only for 2, asks for a password for 3, and shows a toast for 0 and
     * 1.
     */
    private HostDevBean hostDev;
    BroadcastReceiver headsetReceiver;
    /**
     * Non-null only while a dialog is open, because every close path dismisses it and then sets it
     * to null. Each branch therefore uses a null check to tell whether a dialog is showing.
     */
    private CountdownProgressDialog loadingDialog = null;
    private GestureDetector gestureDetector = new GestureDetector(this);
    private boolean isMenuVisible = true;
    private int menuKeyCode = KeyEvent.KEYCODE_MENU;
    private float resetScale = 1.00001f;
    private int connMode = -1;
    private int videoSioType = ProtocolMessages.SioType.SIO_TYPE_VIDEO.getValue();
    // Record screen width and height
    private int screenWidth = 0;
    /**
     * Set only by updateScreenSize. Landscape uses it to stretch the loading overlay to the full
     * screen height.
     */
    private int screenHeight = 0;
    private DeviceClient deviceClient = null;
    /**
     * Created in the constructor on the main looper. Every DeviceClient reply is parsed here, one
     * message at a time on the UI thread.
     */
    private Handler handler;
    /**
     * onPause posts this with a 500 ms delay below Android N, and onResume removes it, so a quick
     * return keeps the renderers. If it does run, it stops playback and releases both GL views,
     * which sends onResume down its rebuild branch.
     */
    private Runnable pauseRunnable;
    /**
     * Orientation of the layout last applied by onConfigurationChanged. exitPage, toggleMenu and
     * onKeyDown branch on it.
     */
    private int orientationMode = Configuration.ORIENTATION_PORTRAIT;
    private int landscapeMode = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Set in onStop and cleared in onResume. onConfigurationChanged does nothing while it is true.
     */
    private boolean isStopped = false;
    /**
     * Set once by exitPage, so repeated back presses stop and finish only once. onPause skips
     * pausing while it is set, and onBitmapCaptured uses it to save the device thumbnail instead
     * of a gallery snapshot.
     */
    private boolean isExiting = false;
    private boolean isPushLaunch = false;
    private Toolbar toolbar;
    RelativeLayout rootView;
    private RelativeLayout glCameraViewBg;
    /**
     * Only one of the two renderers is visible at a time, chosen from onFrameSizeChanged's is265
     * flag. Both are set to null when pauseRunnable releases them.
     */
    private OpenGLCameraView glCameraView;
    private OpenGLCameraView265Hw glCameraView265;
    /**
     * Overlay that holds ivAnni and tvLoading, whose content showLoadState sets. It is hidden when
     * a start reply arrives or when a dismissWhat message is handled.
     */
    private RelativeLayout glAnniLayout;
    private GifImageView ivAnni;
    private TextView tvLoading;
    private int cameraIndex;
    /**
     * Last is265 value reported by onFrameSizeChanged. The snapshot button checks that the
     * matching view exists.
     */
    private boolean isH265;
    /**
     * Recordings of searchDate, sorted newest first by EventTimeComparator once the last list
     * packet arrives, so index 0 is the latest. Entries are unique by utctime, last between 1 and
     * 700 s, and are cleared whenever a new day is requested.
     */
    private ArrayList<SAvEvent2> eventList = new ArrayList<>();
    /**
     * Per-day flags for searchDate's month, copied from the 1288 reply. It has 32 bytes so any
     * month fits, and it is passed to the date picker.
     */
    private byte[] monthFlags = new byte[32];
    /**
     * With hoursPerPage at 24 and searchPage set to 1 by searchDayEvents, one request covers a
     * whole day. The hour bound in the 793 filter, 24 − searchPage × hoursPerPage, then becomes 0
     * and lets every hour through.
     */
    private int hoursPerPage = 24;
    private int searchPage = 0;
    /**
     * Position of the recording that just ended, used by the 795 end branch to step to index − 1.
     */
    private int eventIndex = 0;
    /**
     * True while no playback should be shown. onTimestamp ignores frames while it is set, so it
     * must be cleared before or as playback starts for the ruler to advance.
     */
    private boolean isPaused = true;
    /**
     * Set when the newest recording finishes. The play button then restarts currentEvent from
     * offset 0 instead of sending the pause command.
     */
    private boolean playEnded = false;
    private boolean isSwitching = false;
    /**
     * Recording being played or about to be played. Its moveindex is the offset in seconds from
     * the recording start, used both in the play request and to place the ruler.
     */
    private SAvEvent2 currentEvent = null;
    /**
     * onTimestamp sets this to true when frames arrive while not paused. Every stop or pause path
     * clears it, and so does the end of onResume; the stop-before-switch checks elsewhere read it.
     */
    private boolean isPlaying = false;
    /**
     * Set when the screen is left while playing, in onPause or when opening the date picker.
     * onResume then restarts currentEvent.
     */
    private boolean resumePlay = false;
    /**
     * Set when EventList00Activity is opened. onResume then replays currentEvent.
     */
    private boolean returnFromEventList = false;
    private boolean isFirstLoad = true;
    private int pageCount = 0;
    /**
     * End-of-day calendar that searchDayEvents builds its request range from.
     */
    private Calendar calendar;
    private StringBuffer logBuffer = new StringBuffer();
    /**
     * Makes the status-0 handling run only once per disconnection. It is set when this device
     * drops, and cleared by a login reply in the handler's 16 branch.
     */
    private boolean wasDisconnected = false;
    RelativeLayout rlMenuTop;
    private View titleLayout;
    private TextView tvTitle;
    private LinearLayout llFileList;
    private LinearLayout llSnapshot;
    private LinearLayout bottomMenuLayout;
    private TextView tvFileList;
    private TextView tvSnapshot;
    private TextView tvBottomLine;
    private RelativeLayout rlPlaybackSpan;
    private View llTimeSelect;
    private TextView tvTimeSelect;
    private ImageView ivPreDay;
    private ImageView ivNextDay;
    private ImageView ivRecordPlay;
    private ImageView ivTmp;
    RelativeLayout rlRuler;
    private TimeRuleView timeRuler;
    private TextView tvTime;
    private ImageButton ibtnLeft;
    /**
     * Message code the handler treats as "hide the overlay and the loading dialog", checked before
     * any reply parsing. The constructor sets it to 1.
     */
    private final int dismissWhat;
    /**
     * Second of the day where the last play request started (start plus moveindex), or the drop
     * position when no recording matched. onTimeChangeEnd compares each drop with it to decide
     * which way to search.
     */
    private int playStartSec;

    /**
     * Builds the handler, the pause runnable and the headset receiver here, so they exist before
     * onCreate registers the receiver. The handler is bound to the main looper, so handleMessage
     * always runs on the UI thread.
     */
    public TimeLinePlaybackActivity() {
        dismissWhat = 1;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A dismissWhat message only hides the overlay and the dialog. Every other what
                // value is a reply code from onResponse, with the payload under "resp" and the
                // sending device under "did".
                if (msg.what == dismissWhat) {
                    if (glAnniLayout.getVisibility() == View.VISIBLE) {
                        glAnniLayout.setVisibility(View.GONE);
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                } else {
                    Bundle data = msg.getData();
                    byte[] resp = data.getByteArray("resp");
                    String did = data.getString("did");
                    // The replying device must still be in HostFragment's list; replies from
                    // devices not found there are dropped.
                    HostDevBean hostDevBean = HostFragment.findHost(TimeLinePlaybackActivity.this, did);
                    if (hostDevBean == null || did == null) {
                        return;
                    }
                    switch (msg.what) {
                        // Login reply, logged as IOCTRL_DEV_LOGIN, for the logins sent from
                        // onConnectionStatus and the password dialog. A payload under 8 bytes only
                        // closes the dialog. Otherwise, a byte 0 equal to 0 means success and any
                        // other value means a refused password.
                        case 16:
                            Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + resp);
                            if (resp.length >= 8) {
                                if (resp[0] == (byte) 0x0) {
                                    // A password that failed before has now worked, so it is
                                    // stored through ConfigStore and the wrong-password flag is
                                    // cleared.
                                    if (hostDevBean.iswrongpwd) {
                                        hostDevBean.iswrongpwd = false;
                                        ConfigStore.getInstance(TimeLinePlaybackActivity.this).updatePassword(hostDevBean.pw, hostDevBean.id);
                                    }
                                    hostDevBean.online = 2;
                                    // Only this screen's device resumes playback; other devices
                                    // only get their state updated.
                                    if (did.equals(deviceId)) {
                                        wasDisconnected = false;
                                        hostDev.online = 2;
                                        // Replays currentEvent from its stored moveindex, which
                                        // continues from where a disconnection stopped it.
                                        if (currentEvent != null) {
                                            playCurrentEvent();
                                        }
                                    }
                                } else {
                                    // Refused: the device is marked 3, so checkDeviceOnline will
                                    // ask for a password, and the connection is dropped.
                                    hostDevBean.iswrongpwd = true;
                                    hostDevBean.online = 3;
                                    deviceClient.disconnect(hostDevBean.did);
                                    if (did.equals(deviceId)) {
                                        hostDev.online = 3;
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                        wasDisconnected = false;
                                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.connstus_wrong_password));
                                    }
                                }
                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                            }
                            break;
                        // Event list reply, logged as LISTEVENT_RESP; it may arrive in several
                        // packets. Each packet has a 16-byte header: channel int at 0, total at 4,
                        // record count at 8, type at byte 12 and end flag at byte 13. After the
                        // header come count records of SAvEvent2.getTotalSize() bytes each.
                        case 793:
                            if (resp.length < 16) {
                                Log.i("aaaa", "dev resp data error size:" + resp.length);
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                return;
                            }
                            int ch = ByteUtil.readInt(resp, 0);
                            int total = ByteUtil.readInt(resp, 4);
                            byte type = resp[12];
                            byte endFlag = resp[13];
                            int count = ByteUtil.readInt(resp, 8);
                            Log.i("aaaa", "total:" + total + "--count:" + count + "--endflg:" + endFlag);
                            int repeatcnt = 0;
                            // Record i starts at 16 + size × i. A record that would run past
                            // resp.length is skipped rather than read, so a packet that claims 3
                            // records but has room for only two yields two.
                            if (count > 0) {
                                byte[] eventModelbuff = new byte[SAvEvent2.getTotalSize()];
                                for (int i = 0; i < count; i++) {
                                    if (16 + SAvEvent2.getTotalSize() * (i + 1) <= resp.length) {
                                        System.arraycopy(resp, 16 + SAvEvent2.getTotalSize() * i, eventModelbuff, 0, SAvEvent2.getTotalSize());
                                        SAvEvent2 model = new SAvEvent2(eventModelbuff);
                                        // timeDay is rebuilt from utctime, and all second-of-day
                                        // arithmetic in this class uses it.
                                        STimeDay stime = new STimeDay(model.utctime);
                                        model.timeDay = stime;
                                        String timestamp = String.format("%02d:%02d:%02d:%02d", model.timeDay.day, model.timeDay.hour, model.timeDay.minute, model.timeDay.second);
                                        Log.i("aaaa", "LISTEVENT_RESP:" + timestamp + "--model.sectime:" + (model.timeDay.hour * 3600 + model.timeDay.minute * 60 + model.timeDay.second) + "--duration:" + model.filetime + "--type:" + model.event);
                                        // Keeps records whose day matches searchDate's day; the
                                        // hour bound is 0 here. Records dated 1970 also pass this
                                        // check, but the check below then drops them.
                                        if (!(stime.hour >= 24 - searchPage * hoursPerPage && stime.day == LanguageUtil.getDayOfMonth(searchDate)) && !(stime.year == 1970)) {
                                            continue;
                                        }
                                        // skip duplicates, entries longer than 700 s and 1970 timestamps
                                        boolean isrepeat = false;
                                        // Equality uses the raw utctime bytes, so a recording
                                        // listed again by a repeated search is counted in
                                        // repeatcnt and not added twice.
                                        for (SAvEvent2 savEvent2 : eventList) {
                                            if (Arrays.equals(savEvent2.utctime, model.utctime)) {
                                                isrepeat = true;
                                                repeatcnt++;
                                                break;
                                            }
                                        }
                                        if (model.filetime > 700 || model.timeDay.year == 1970) {
                                            isrepeat = true;
                                        }
                                        // Zero-length records are dropped as well, so every listed
                                        // span has positive width on the ruler.
                                        if (!isrepeat && model.filetime > 0) {
                                            eventList.add(model);
                                        }
                                    }
                                }
                            }
                            Log.i("aaaa", "repeatcnt:" + repeatcnt);
                            // Only the packet with end flag 1 finishes the search; earlier packets
                            // just add to eventList.
                            if (endFlag == 1) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                // Sorting newest first has to come before setupTimeRuler, which
                                // picks index 0 or the last index as the first recording and
                                // starts playing it.
                                Collections.sort(eventList, new EventTimeComparator());
                                if (eventList != null && eventList.size() > 0) {
                                    setupTimeRuler();
                                }
                                if (eventList.size() == 0) {
                                    currentEvent = null;
                                    ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.live_day_no_record));
                                    showLoadState(1);
                                } else if (currentEvent != null) {
                                    boolean isPlayStart = false;
                                    int seltime = currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second;
                                    for (SAvEvent2 savEvent2 : eventList) {
                                        int sectime = savEvent2.timeDay.hour * 3600 + savEvent2.timeDay.minute * 60 + savEvent2.timeDay.second;
                                        if (seltime >= sectime && seltime < sectime + savEvent2.filetime) {
                                            currentEvent = savEvent2;
                                            currentEvent.moveindex = seltime - sectime;
                                            isPlayStart = true;
                                            break;
                                        }
                                    }
                                    if (!isPlayStart) {
                                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.live_time_no_record));
                                    }
                                    return;
                                }
                            }
                            break;
                        // Playback control reply. The int read by Packet.byteArrayToInt_Little at
                        // offset 0 picks the kind: 0, 1, 7 and 16 are logged as pause, stop, end
                        // and start, and 6 only closes the dialog.
                        case 795:
                            if (resp == null || resp.length <= 0) {
                                return;
                            }
                            int pause = Packet.byteArrayToInt_Little(resp, 0);
                            int value2 = Packet.byteArrayToInt_Little(resp, 4);
                            switch (pause) {
                                case 0:
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    Log.i("aaaa", "======AVIOCTRL_RECORD_PLAY_PAUSE=========");
                                    break;
                                case 1:
                                    Log.i("aaaaa", "AVIOCTRL_RECORD_PLAY_STOPispreornext" + isSwitching);
                                    isPlaying = false;
                                    break;
                                case 6:
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    break;
                                // End of a recording. Because the list is newest first, index − 1
                                // is the next later recording, so playback moves forward in time
                                // until index 0 ends. At that point the end state is shown and
                                // stream and audio are turned off. A currentEvent missing from the
                                // list gives indexOf −1, and nothing happens.
                                case 7:
                                    Log.i("aaaaa", "================AVIOCTRL_RECORD_PLAY_END ========================");
                                    isPaused = true;
                                    if (eventList.size() > 0) {
                                        if (eventList.get(0).equals(currentEvent)) {
                                            ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.play_record_play_finished));
                                            showLoadState(2);
                                            ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                                            isPlaying = false;
                                            playEnded = true;
                                            deviceClient.setAudioEnabled(hostDev.did, false);
                                            deviceClient.setStreamActive(deviceId, false, 0);
                                        } else if (eventList.indexOf(currentEvent) > 0) {
                                            eventIndex = eventList.indexOf(currentEvent);
                                            currentEvent = eventList.get(eventIndex - 1);
                                            currentEvent.moveindex = 0;
                                            String timestamp = String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second);
                                            Log.i("aaaa", "play index:" + eventIndex + timestamp + "--sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                            playCurrentEvent();
                                        }
                                    }
                                    break;
                                // Start reply. A non-negative int at offset 4 means playback
                                // began, so the overlay hides and audio turns on; a negative value
                                // only closes the dialog.
                                case 16:
                                    int paly_mode = ByteUtil.readInt(resp, 4);
                                    Log.i("aaaaa", "AVIOCTRL_RECORD_PLAY_START:" + paly_mode);
                                    if (paly_mode >= 0) {
                                        isPaused = false;
                                        glAnniLayout.setVisibility(View.GONE);
                                        ivRecordPlay.setImageResource(R.mipmap.live_record_pause);
                                        deviceClient.setAudioEnabled(hostDev.did, true);
                                    } else {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                    }
                                    break;
                            }
                            break;
                        // Month flag reply. It copies dayCount bytes starting at offset 4, then
                        // reads searchDate's day, at position day − 1 in BitUtil's string of the
                        // flags. A "1" there requests that day's events. Otherwise the ruler is
                        // cleared and the toast tells whether the month has any recordings at all.
                        case 1288:
                            // Called on every month reply, but it shows the guide only until a tap
                            // has stored the preference.
                            showFirstOpenGuide();
                            try {
                                int dayCount = LanguageUtil.getDaysInMonth(searchDate);
                                // A new array each time, so flags from a longer previous month do
                                // not remain past dayCount.
                                monthFlags = new byte[32];
                                System.arraycopy(resp, 4, monthFlags, 0, dayCount);
                                int searchday = LanguageUtil.getDayOfMonth(searchDate);
                                String monthstr = BitUtil.toBitString(monthFlags);
                                Log.i("aaaa", "monthstr:" + monthstr);
                                if (eventList.size() > 0) {
                                    // The list is emptied before the new search. Any slicing or
                                    // parsing error lands in the catch below, which closes the
                                    // dialog.
                                    eventList.clear();
                                }
                                if (monthstr.substring(searchday - 1, searchday).equals("1")) {
                                    searchDayEvents(searchday);
                                } else {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    // eventList is empty now, so this only resets the ruler to 0
                                    // and plays nothing.
                                    setupTimeRuler();
                                    if (monthstr.contains("1")) {
                                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.live_day_no_record));
                                        showLoadState(1);
                                    } else {
                                        showLoadState(1);
                                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.recode_no_recodes));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                            }
                            break;
                    }
                }
            }
        };
        pauseRunnable = new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // Fully stops device playback, not just pauses it, because the renderers are
                // released below; resumePlay lets onResume start playback again.
                if (isPlaying && currentEvent != null) {
                    isPaused = true;
                    isPlaying = false;
                    ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                    resumePlay = true;
                    isSwitching = true;
                    stopPlay();
                    Log.i("aaaa", "onPause pausePlay");
                }
                // Setting the views to null is what makes onResume rebuild and re-initialise them.
                if (glCameraView != null) {
                    glCameraView.releaseGl();
                    glCameraView = null;
                }
                if (glCameraView265 != null) {
                    glCameraView265.releaseResources();
                    glCameraView265 = null;
                }
            }
        };
        // Reroutes audio when headsets change and sets DeviceClient.useBluetoothAudio along with
        // each AudioManager change. A Bluetooth headset state change does nothing without the
        // BLUETOOTH_CONNECT permission. A wired plug event reads the standard "state" extra, where
        // 0 means unplugged and 1 means plugged.
        headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Headset disconnected: the SCO link is dropped and audio returns to the
                    // loudspeaker.
                    if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceClient.useBluetoothAudio = false;
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                am.stopBluetoothSco();
                                am.setBluetoothScoOn(false);
                                am.setSpeakerphoneOn(true);
                            }
                        });
                    } else if (ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Headset connected: communication mode and a SCO link send audio to the
                    // Bluetooth headset.
                    if (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceClient.useBluetoothAudio = true;
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                am.setBluetoothScoOn(true);
                                am.startBluetoothSco();
                            }
                        });
                    }

                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            // After a wired headset is pulled, audio moves to a connected
                            // Bluetooth headset if one exists, otherwise back to the loudspeaker.
                            // The permission check applies only from Android S on.
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(TimeLinePlaybackActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) && BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                                // 使用了耳机
                                Log.e("bbbb", "Bluetooth HeadSet DISCONNECTED");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceClient.useBluetoothAudio = true;
                                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        am.setSpeakerphoneOn(false);
                                        am.startBluetoothSco();
                                        am.setBluetoothScoOn(true);
                                    }
                                });
                            } else {
                                // 正常没有使用耳机
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceClient.useBluetoothAudio = false;
                                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        am.setSpeakerphoneOn(true);
                                    }
                                });
                            }
                        } else if (intent.getIntExtra("state", 0) == 1) {
                            // 使用了耳机
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceClient.useBluetoothAudio = true;
                                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    am.setSpeakerphoneOn(false);
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    /**
     * The order of steps matters. The receiver is registered before any early finish, so the
     * unregister in onDestroy always has a matching registration. initViews needs deviceClient and
     * hostDev, and the callback is set before the first request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timelineplayback);
        registerHeadsetReceiver();
        isCreated = 1;
        deviceClient = DeviceClient.getInstance();
        Log.i("aaaa", "m_IpCamManager == null----" + (deviceClient == null));
        // Without a DeviceClient nothing can be shown, so the screen closes.
        if (deviceClient == null) {
            ProtocolMessages.showToast(this, getString(R.string.init_fail));
            finish();
            return;
        }
        DeviceClient.useBluetoothAudio = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        deviceId = getIntent().getStringExtra("_did");
        cameraIndex = getIntent().getIntExtra("dev_index", 0);
        // Every later step needs hostDev. If it is missing, SplashScreenActivity is opened and
        // this screen closes.
        hostDev = HostFragment.findHost(this, deviceId);
        if (hostDev == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        Log.i("aaaa", "mHostDatas.size:" + HostFragment.hostDevices.size() + "--hostDevBean.did:" + hostDev.did + "--DID:" + deviceId + "--ispush:" + isPushLaunch);
        connMode = deviceClient.getConnMode(deviceId);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        initViews(orientationMode);
        deviceClient.setCallback(this);
        // Portrait video is full width at 16:9. A width of 1080 pixels gives 1080 × 9 / 16 = 607
        // after integer division.
        glCameraView.setAutoSize(screenWidth, screenWidth * 9 / 16, false);
        glCameraView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);
        glCameraView.setOnTouchListener(this);
        glCameraView265.setOnTouchListener(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = screenWidth;
        layoutParams.height = layoutParams.width * 9 / 16;
        glAnniLayout.setLayoutParams(layoutParams);
        // When the device is already logged in, today is searched at once: requestDayEvents asks
        // for month flags, and their reply starts the day search. setupTimeRuler runs with an
        // empty list and sets the ruler to 0, so the ruler is then moved to the current second of
        // the day.
        if (hostDev.online == 2) {
            searchDate = LanguageUtil.getToday();
            tvTimeSelect.setText(searchDate);
            requestDayEvents();
            setupTimeRuler();
            int nowSec = LanguageUtil.getSecondsOfDay();
            tvTime.setText(TimeRuleView.formatTimeHHmmss(nowSec));
            timeRuler.setCurrentTime(nowSec);
        }
        if (isPushLaunch && MainActivity.isActive == 0) {
            ivAnni.setImageResource(R.mipmap.live_loading_anni);
            tvLoading.setText(getString(R.string.live_loading_tip));
        } else {
            // Shows the loading image or the network-error image, depending on hostDev.online.
            showLoadState(0);
        }
    }


    /**
     * Asks the device to play currentEvent from moveindex seconds in, using command 794 with mode
     * 16, the value the 795 branch logs as start. It needs a non-null currentEvent and sends
     * nothing while offline. It also records playStartSec, fixes the video size and turns the
     * stream on.
     */
    private void playCurrentEvent() {
        if (checkDeviceOnline(this, hostDev)) {
            byte[] command = SMsgAVIoctrlPlayRecord.parseContent(hostDev.getstCamList().get(cameraIndex).version, 16, currentEvent.moveindex, currentEvent.timeDay.toByteArray(), currentEvent.filepath);
            CommandRequest request = new CommandRequest(deviceId, 0, 794, command);
            deviceClient.sendCommand(request);
            // A recording at 10:00:00 played from offset 45 gives 36000 + 45 = 36045.
            playStartSec = currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second + currentEvent.moveindex;
            CameraInfo cameraInfo = deviceClient.getCameraInfo(hostDev.did);
            if (cameraInfo != null) {
                cameraInfo.setVideoSize(1280, 720);
            }
            deviceClient.setStreamActive(hostDev.did, true, 0);
        }
    }

    /**
     * Sends mode 1, which the 795 branch logs as stop, for currentEvent while online. The play
     * icon, stream and audio are turned off in every case, even for a device that has gone
     * offline.
     */
    private void stopPlay() {
        isPaused = true;
        ivRecordPlay.setImageResource(R.mipmap.live_record_play);
        if (hostDev.online == 2) {
            if (currentEvent != null) {
                byte[] bb = SMsgAVIoctrlPlayRecord.parseContent(hostDev.getstCamList().get(cameraIndex).version, 1, 0, currentEvent.timeDay.toByteArray(), currentEvent.filepath);
                CommandRequest request = new CommandRequest(deviceId, 0, 794, bb);
                deviceClient.sendCommand(request);
            }
        }
        deviceClient.setStreamActive(hostDev.did, false, 0);
        deviceClient.setAudioEnabled(hostDev.did, false);
        Log.i("aaaa", "stopPlay");
    }

    /**
     * Called once, from onDestroy, to undo registerHeadsetReceiver.
     */
    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * In portrait it stops playback, detaches and releases both renderers and finishes, and
     * isExiting makes this happen only once. In landscape it only rotates: portrait is forced,
     * then after 2 s sensor rotation is allowed again, so a back press first leaves full screen.
     */
    private void exitPage() {
        getApplicationContext();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
            if (isExiting) {
                return;
            }
            isExiting = true;
            stopPlay();
            if (glCameraView != null) {
                // Callbacks are removed before release, so the released renderers no longer report
                // to this activity.
                glCameraView.setOpenGLCamraInterface(null);
                glCameraView.releaseGl();
            }
            if (glCameraView265 != null) {
                glCameraView265.setOpenGLCamraInterface(null);
                glCameraView265.releaseResources();
            }
            Log.i("aaaa", "===========TimeLinePlaybackActivity.this.finish()====");
            finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 2000);
        }
    }

    /**
     * true, used for landscape, hides the status bar and lets the window extend past the screen
     * decorations; false removes both flags for portrait.
     */
    private void setFullScreenFlag(boolean ishalf) {
        if (ishalf) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Requests flags for searchDate's whole month rather than a single day. It sends four ints: 1,
     * the year, the month (Calendar's 0-based month + 1) and the camera's version. The 1288 branch
     * then decides whether to search the day and closes the loading dialog opened here.
     */
    private void requestDayEvents() {
        if (checkDeviceOnline(this, hostDev)) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
            byte[] dd = ProtocolMessages.FourIntBytes.toBytes(1, LanguageUtil.toCalendar(searchDate).get(Calendar.YEAR), LanguageUtil.toCalendar(searchDate).get(Calendar.MONTH) + 1, hostDev.getstCamList().get(cameraIndex).version);
            CommandRequest request = new CommandRequest(deviceId, 0, 1287, dd);
            deviceClient.sendCommand(request);
        }
    }

    /**
     * In landscape with a navigation bar, the bar's height is added to the width, so the video
     * layout covers the area onConfigurationChanged hides the bar from. Portrait uses the plain
     * display metrics.
     */
    private void updateScreenSize() {
        int navBatHeight = 0;
        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppUtils.hasNavigationBar(this)) {
                navBatHeight = AppUtils.getNavigationBarHeight(this);
            }
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels + navBatHeight;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Installs the ruler's drag listener, replacing any earlier one, and redraws one segment per
     * recording. If the list is not empty, it also picks a starting recording and plays it at
     * once. Callers that only want to clear the ruler empty eventList before calling it.
     */
    private void setupTimeRuler() {
        timeRuler.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int i) {
                if (isPlaying) {
                    isPlaying = false;
                    isPaused = true;
                    isSwitching = true;
                    stopPlay();
                }
                tvTime.setText(TimeRuleView.formatTimeHHmmss(i));
            }

            @Override
            public void onTimeChangeEnd(int i) {
                boolean inrecordtime = false;
                if (eventList.size() > 0) {
                    if (checkDeviceOnline(TimeLinePlaybackActivity.this, hostDev)) {
                        tvTime.setText(TimeRuleView.formatTimeHHmmss(i));
                        int sectime = currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second;
                        if (i >= sectime && i < sectime + currentEvent.filetime) {
                            currentEvent.moveindex = i - sectime;
                            playCurrentEvent();
                            Log.i("aaaa", "startPlay curevent:" + currentEvent.moveindex);
                        } else {
                            // the list is sorted newest first; search it in the direction of the drag
                            if (i < playStartSec) {
                                // Dropped before currentEvent's start: the walk goes to older
                                // entries, at higher indexes. The first entry starting before i is
                                // the closest earlier recording; if it does not hold i, it plays
                                // from 0. With recordings at 36000 (300 s) and 35000 (200 s), a
                                // drop at 35500 plays the 35000 recording from its start.
                                if (i < sectime) {
                                    for (int j = eventList.indexOf(currentEvent) + 1; j < eventList.size(); j++) {
                                        SAvEvent2 model = eventList.get(j);
                                        int sectime2 = model.timeDay.hour * 3600 + model.timeDay.minute * 60 + model.timeDay.second;
                                        if (i >= sectime2 && i < sectime2 + model.filetime) {
                                            currentEvent = model;
                                            currentEvent.moveindex = i - sectime2;
                                            inrecordtime = true;
                                            playCurrentEvent();
                                            Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                            break;
                                        } else if (sectime2 < i) {
                                            currentEvent = model;
                                            currentEvent.moveindex = 0;
                                            inrecordtime = true;
                                            playCurrentEvent();
                                            Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                            break;
                                        }
                                    }
                                } else {
                                    // i is before playStartSec but not before currentEvent's
                                    // start, so the whole list is scanned from the newest entry
                                    // with the same rules.
                                    for (int j = 0; j < eventList.size(); j++) {
                                        SAvEvent2 model = eventList.get(j);
                                        int sectime2 = model.timeDay.hour * 3600 + model.timeDay.minute * 60 + model.timeDay.second;
                                        if (i >= sectime2 && i < sectime2 + model.filetime) {
                                            currentEvent = model;
                                            currentEvent.moveindex = i - sectime2;
                                            inrecordtime = true;
                                            playCurrentEvent();
                                            Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                            break;
                                        } else if (sectime2 < i) {
                                            currentEvent = model;
                                            currentEvent.moveindex = 0;
                                            inrecordtime = true;
                                            playCurrentEvent();
                                            Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                            break;
                                        }
                                    }
                                }
                            } else if (i > sectime) {
                                for (int j = eventList.indexOf(currentEvent) - 1; j >= 0; j--) {
                                    SAvEvent2 model = eventList.get(j);
                                    int sectime2 = model.timeDay.hour * 3600 + model.timeDay.minute * 60 + model.timeDay.second;
                                    if (i >= sectime2 && i < sectime2 + model.filetime) {
                                        currentEvent = model;
                                        currentEvent.moveindex = i - sectime2;
                                        inrecordtime = true;
                                        playCurrentEvent();
                                        Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                        break;
                                    } else if (sectime2 > i) {
                                        currentEvent = model;
                                        currentEvent.moveindex = 0;
                                        inrecordtime = true;
                                        playCurrentEvent();
                                        Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                        break;
                                    }
                                }
                            } else {
                                // Remaining case, where i is at or after playStartSec but not
                                // after currentEvent's start. The scan runs from the oldest entry
                                // toward newer ones, using the later-recording rule.
                                for (int j = eventList.size() - 1; j >= 0; j--) {
                                    SAvEvent2 model = eventList.get(j);
                                    int sectime2 = model.timeDay.hour * 3600 + model.timeDay.minute * 60 + model.timeDay.second;
                                    if (i >= sectime2 && i < sectime2 + model.filetime) {
                                        currentEvent = model;
                                        currentEvent.moveindex = i - sectime2;
                                        inrecordtime = true;
                                        playCurrentEvent();
                                        Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                        break;
                                    } else if (sectime2 > i) {
                                        currentEvent = model;
                                        currentEvent.moveindex = 0;
                                        inrecordtime = true;
                                        playCurrentEvent();
                                        Log.i("aaaa", "onTimeChangeEnd time:" + String.format("%02d:%02d:%02d", currentEvent.timeDay.hour, currentEvent.timeDay.minute, currentEvent.timeDay.second) + "--searchday:" + searchDate + "-.sectime:" + (currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second) + "--duration:" + currentEvent.filetime + "--type:" + currentEvent.event);
                                        break;
                                    }
                                }
                            }
                            // Nothing matched, so i becomes the reference point for the next drag.
                            if (!inrecordtime) {
                                playStartSec = i;
                                ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.live_time_no_record));
                            }
                        }
                    }
                } else {
                    // With no recordings there is nothing to play, and i becomes the reference
                    // point.
                    currentEvent = null;
                    playStartSec = i;
                    ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.live_day_no_record));
                }
            }
        });
        // One ruler segment per event, using seconds of the day. A recording at 10:00:00 lasting
        // 300 s spans 36000 to 36300. t.type is 1 for event values of 1 or less and 0 otherwise.
        List<TimeRuleView.TimePart> timePartList = new ArrayList<>();
        for (int i = 0; i < eventList.size(); i++) {
            TimeRuleView.TimePart t = new TimeRuleView.TimePart();
            STimeDay timeDay = eventList.get(i).timeDay;
            t.startTime = timeDay.hour * 3600 + timeDay.minute * 60 + timeDay.second;
            t.endTime = t.startTime + eventList.get(i).filetime;
            t.type = eventList.get(i).event > 1 ? 0 : 1;
            timePartList.add(t);
        }
        timeRuler.setTimePartList(timePartList);
        // Today starts at the newest recording and other days at the oldest. Playback starts at
        // once, and the ruler jumps to that recording's start second.
        if (eventList.size() > 0) {
            if (searchDate.equals(LanguageUtil.getToday())) {
                currentEvent = eventList.get(0);
            } else {
                currentEvent = eventList.get(eventList.size() - 1);
            }
            playCurrentEvent();
            int sec = currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second;
            tvTime.setText(TimeRuleView.formatTimeHHmmss(sec));
            timeRuler.setCurrentTime(sec);
        } else {
            tvTime.setText(TimeRuleView.formatTimeHHmmss(0));
            timeRuler.setCurrentTime(0);
        }
    }

    /**
     * Binds the views and listeners and connects both renderers to the device's CameraInfo, with
     * this activity as their callback. setupTimeRuler runs here with an empty list, so it only
     * installs the drag listener and resets the ruler. A missing CameraInfo finishes the activity.
     */
    private void initViews(int orientation) {
        rlPlaybackSpan = (RelativeLayout) findViewById(R.id.rl_playback_span);
        tvTimeSelect = (TextView) findViewById(R.id.tv_time_select);
        ivPreDay = (ImageView) findViewById(R.id.iv_pre_day);
        ivNextDay = (ImageView) findViewById(R.id.iv_next_day);
        ivRecordPlay = (ImageView) findViewById(R.id.iv_record_play);
        ivTmp = (ImageView) findViewById(R.id.iv_tmp);
        llTimeSelect = findViewById(R.id.ll_time_select);
        llTimeSelect.setOnClickListener(this);
        rlRuler = (RelativeLayout) findViewById(R.id.rl_ruler);
        ivPreDay.setOnClickListener(this);
        ivNextDay.setOnClickListener(this);
        ivRecordPlay.setOnClickListener(this);
        timeRuler = (TimeRuleView) findViewById(R.id.trv_time);
        tvTime = (TextView) findViewById(R.id.tv_time);
        setupTimeRuler();

        titleLayout = findViewById(R.id.in_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.play_record_play_back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        glCameraViewBg = (RelativeLayout) findViewById(R.id.glCameraViewBG);
        glCameraView = (OpenGLCameraView) findViewById(R.id.glCameraView);
        glCameraView265 = (OpenGLCameraView265Hw) findViewById(R.id.glPlayback265);
        tvFileList = (TextView) findViewById(R.id.tv_filelist);
        tvSnapshot = (TextView) findViewById(R.id.tv_snapshot);
        tvBottomLine = (TextView) findViewById(R.id.tv_bottomline);
        ivAnni = (GifImageView) findViewById(R.id.iv_anni);
        tvLoading = (TextView) findViewById(R.id.tv_loading);
        rootView = (RelativeLayout) findViewById(R.id.rl_rootview);
        ibtnLeft = (ImageButton) findViewById(R.id.ibtn_left);
        ibtnLeft.setOnClickListener(this);
        llFileList = (LinearLayout) findViewById(R.id.ll_filelist);
        llSnapshot = (LinearLayout) findViewById(R.id.ll_snapshot);
        llFileList.setOnClickListener(this);
        llSnapshot.setOnClickListener(this);

        rlMenuTop = (RelativeLayout) findViewById(R.id.rl_menu_top);
        bottomMenuLayout = (LinearLayout) findViewById(R.id.ll_bottom_menu);
        glAnniLayout = (RelativeLayout) findViewById(R.id.rl_gl_anni);
        CameraInfo camInfo = deviceClient.getCameraInfo(deviceId);
        if (camInfo != null) {
            camInfo.setGlView(glCameraView);
            camInfo.setGlView265(glCameraView265);
            deviceClient.setMode(deviceId, 1);
            glCameraView.initView(camInfo);
            glCameraView.setOpenGLCamraInterface(this);

            glCameraView265.initRenderer(camInfo);
            glCameraView265.setOpenGLCamraInterface(this);
        } else {
            Log.i("aaaa", "--hostDevBean.did:" + hostDev.did + "--base_p2P_api:null");
            finish();
            return;
        }
        // The title sits below a translucent status bar, so its top margin is the status bar's
        // height.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        layoutParams.topMargin = PrefsUtil.getStatusBarHeight(this);
        titleLayout.setLayoutParams(layoutParams);
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
    }

    /**
     * Sets only the overlay's image and text, not its visibility. 0 shows loading or a network
     * error depending on hostDev.online, 1 shows no recording and 2 shows playback ended; any
     * other value changes nothing.
     */
    private void showLoadState(int state) {
        switch (state) {
            case 0:
                if (hostDev.online == 2) {
                    ivAnni.setImageResource(R.mipmap.live_loading_anni);
                    tvLoading.setText(getString(R.string.live_loading_tip));
                } else {
                    ivAnni.setImageResource(R.mipmap.live_loading_error);
                    tvLoading.setText(getString(R.string.live_loading_dev_net_err));
                }
                break;
            case 1:
                ivAnni.setImageResource(R.mipmap.live_playback_no_record);
                tvLoading.setText(getString(R.string.live_playback_no_record));
                break;
            case 2:
                ivAnni.setImageResource(R.mipmap.live_playback_end);
                tvLoading.setText(getString(R.string.live_playback_end));
                break;
        }
    }

    /**
     * Sends mode 0, which the 795 branch logs as pause, for currentEvent. The same command is sent
     * both to pause and to resume, from the play button, onPause and onResume, so callers set the
     * local flags themselves. While online, currentEvent must not be null.
     */
    private void sendPauseCommand() {
        if (checkDeviceOnline(this, hostDev)) {
            byte ff = 0x00;
            byte[] bb = SMsgAVIoctrlPlayRecord.parseContent(hostDev.getstCamList().get(cameraIndex).version, ff, 0, currentEvent.timeDay.toByteArray(), currentEvent.filepath);
            CommandRequest request = new CommandRequest(deviceId, 0, 794, bb);
            deviceClient.sendCommand(request);
        }
    }

    /**
     * Registers the same receiver with two filters, one for wired headset plugs and one for
     * Bluetooth headset state. onDestroy unregisters it once.
     */
    private void registerHeadsetReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetReceiver, intentFilter);
        registerReceiver(headsetReceiver, iFilter);
    }

    /**
     * Passes the month flags, the device, the current day and the camera version to
     * SelectDayActivity. Request code 200 brings the picked day back to onActivityResult under
     * "date".
     */
    private void openDatePicker() {
        Intent intent = new Intent(this, SelectDayActivity.class);
        intent.putExtra("flag", monthFlags);
        intent.putExtra("_did", deviceId);
        intent.putExtra("selday", searchDate);
        intent.putExtra("iscloudflag", false);
        intent.putExtra("ch", hostDev.getstCamList().get(cameraIndex).version);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 200);
    }

    /**
     * Shows the ruler guide until its tap stores "1" under isfirstopentimeruler. That tap also
     * allows rotation by setting the USER orientation.
     */
    private void showFirstOpenGuide() {
        String istip = AppUtils.getStringPref(this, "isfirstopentimeruler");
        if (istip == null || !istip.equals("1")) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showGuideDialog(this, rlPlaybackSpan, 3, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    AppUtils.setStringPref(TimeLinePlaybackActivity.this, "isfirstopentimeruler", "1");
                    dialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
        }
    }

    /**
     * Single taps on the video alternate between hiding and showing the top bar, and in landscape
     * also the ruler, which portrait keeps in the page below the video. Views become GONE when the
     * hide animation ends and VISIBLE again when a show animation starts, the latter only in
     * landscape. isMenuVisible holds which way the next tap goes.
     */
    private void toggleMenu() {
        if (isMenuVisible) {
            isMenuVisible = false;
            Animation hiddenActionBar = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_hidden);
            hiddenActionBar.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    rlMenuTop.setVisibility(View.GONE);
                }
            });
            Animation hiddenBottomBar = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
            hiddenBottomBar.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        rlRuler.setVisibility(View.GONE);
                    }
                }
            });
            rlMenuTop.startAnimation(hiddenActionBar);
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                rlRuler.startAnimation(hiddenBottomBar);
            }
        } else {
            isMenuVisible = true;
            Animation showActionBar = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_top_show);
            showActionBar.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        rlMenuTop.setVisibility(View.VISIBLE);
                    }
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {

                }
            });
            Animation showBottomBar = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
            showBottomBar.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                    if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                        rlRuler.setVisibility(View.VISIBLE);
                    }
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {

                }
            });
            rlMenuTop.startAnimation(showActionBar);
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                rlRuler.startAnimation(showBottomBar);
            }
        }
    }

    /**
     * Captures from whichever renderer is visible; the bitmap arrives later in onBitmapCaptured.
     */
    private void takeSnapshot() {
        if (glCameraView.getVisibility() == View.VISIBLE) {
            glCameraView.snapShot2();
        } else {
            glCameraView265.requestSnapshot();
        }
    }

    @Override
    public void onDecoderFailed(String msg) {
        Log.i("aaaa", "decode failed!!!!!!!!!");
    }

    /**
     * Called with the playback position in ms, posted to the UI thread. Any frame while not paused
     * marks the stream as playing. The ruler only advances when the position is exactly one second
     * past moveindex. With moveindex 40, a timestamp of 41,300 gives 41,300 − 40,000 = 1,300, so
     * moveindex becomes 41. Larger jumps do not move it, and no update happens while timeRuler.isMoving
     * is true.
     */
    @Override
    public void onTimestamp(final long timestamp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPaused && currentEvent != null) {
                    isPlaying = true;
                    if (!timeRuler.isMoving && timestamp - currentEvent.moveindex * 1000 >= 1000 && timestamp - currentEvent.moveindex * 1000 < 2000) {
                        long old_timestamp = (timestamp / 1000);
                        currentEvent.moveindex = ((int) old_timestamp);
                        // The displayed second is the recording start plus the new offset, e.g.
                        // 36000 + 41 = 36041.
                        int sectime = currentEvent.timeDay.hour * 3600 + currentEvent.timeDay.minute * 60 + currentEvent.timeDay.second + currentEvent.moveindex;
                        tvTime.setText(TimeRuleView.formatTimeHHmmss(sectime));
                        timeRuler.setCurrentTime(sectime);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestSent(DeviceEvent deviceEvent) {

    }

    /**
     * Copies the payload and device ID into a Bundle and posts it with the first reply code as its
     * what value, so all parsing happens in handleMessage on the main thread. A null event is
     * ignored.
     */
    @Override
    public void onResponse(DeviceEvent deviceEvent) {
        if (deviceEvent != null) {
            ResponseData resp = deviceEvent.response;
            byte[] data = resp.data;
            final int[] codes = resp.codes;
            String did = deviceEvent.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = handler.obtainMessage();
            msg.what = codes[0];
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestDone(DeviceEvent deviceEvent) {

    }

    /**
     * Applies a connection status to the host list on the UI thread. Statuses 0 and 1 set online
     * to 0 and 1. Status 2 either sends a login, when getLoginStatus returns 1, or marks the
     * device online 2. Status 3 marks it 3 and, for this screen's device, asks for a new password
     * and logs in with it.
     */
    @Override
    public void onConnectionStatus(final DeviceEvent deviceEvent) {
        if (deviceEvent != null) {
            final String did = deviceEvent.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostDevBean hostDevBean1 = HostFragment.findHost(TimeLinePlaybackActivity.this, did);
                    if (hostDevBean1 == null) {
                        return;
                    }
                    switch (deviceEvent.status) {
                        case 0:
                            hostDevBean1.online = 0;
                            if (did.equals(hostDev.did)) {
                                hostDev.online = 0;
                            }
                            if (did.equals(deviceId)) {
                                // Only the first drop stops playback. Further 0 statuses do
                                // nothing more until a login reply clears wasDisconnected.
                                if (!wasDisconnected) {
                                    wasDisconnected = true;
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    stopPlay();
                                }
                            }
                            break;
                        case 1:
                            hostDevBean1.online = 1;
                            if (did.equals(hostDev.did)) {
                                hostDev.online = 1;
                            }
                            break;
                        case 2:
                            // Both branches send the same login, command 16 with the password in a
                            // padded block; the reply is handled in the handler's 16 branch.
                            if (deviceClient.getLoginStatus(did) == 1) {
                                hostDevBean1.online = 1;
                                connMode = deviceClient.getConnMode(deviceId);
                                Log.i("aaaa", "CONN_MODE:" + connMode);
                                if (isPushLaunch) {
                                    CommandRequest request = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hostDevBean1.pw.getBytes()));
                                    deviceClient.sendCommand(request);
                                } else {
                                    CommandRequest request = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hostDevBean1.pw.getBytes()));
                                    deviceClient.sendCommand(request);
                                }
                            } else {
                                // The connected toast appears only when a loading dialog was open.
                                if (did.equals(deviceId)) {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getString(R.string.connstus_connected));
                                    }
                                }
                                hostDevBean1.online = 2;
                            }
                            break;
                        case 3:
                            hostDevBean1.online = 3;
                            if (did.equals(deviceId)) {
                                final PasswordInputDialog passwordDialog = new PasswordInputDialog();
                                passwordDialog.showInputDialog(TimeLinePlaybackActivity.this, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        passwordDialog.dismissDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        passwordDialog.dismissDialog();
                                        // OK marks the device 1, so checkDeviceOnline reports it
                                        // as connecting, and retries the login with the typed
                                        // password.
                                        hostDevBean1.online = 1;
                                        hostDevBean1.pw = passwordDialog.getInputText();
                                        CommandRequest request = new CommandRequest(hostDevBean1.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hostDevBean1.pw.getBytes()));
                                        deviceClient.sendCommand(request);
                                    }
                                });
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns true only when online is 2. Every other state returns false at once after some
     * feedback: a toast for 0 and 1, or a password prompt for 3 whose OK reconnects through
     * deviceClient.connect. Nothing re-runs the caller's action once the state changes.
     */
    public boolean checkDeviceOnline(Context context, HostDevBean hostBean) {
        if (hostBean.online == 2) {
            return true;
        } else if (hostBean.online == 1) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (hostBean.online == 3) {
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputDialog(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismissDialog();
                    hostBean.online = 1;
                    hostBean.pw = dialog.getInputText();

                    //登录设备
                    deviceClient.connect(hostBean.did, hostBean.pw);
                }
            });
        } else if (hostBean.online == 0) {
            ProtocolMessages.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }


    /**
     * Handles the day picked in SelectDayActivity (request 200, "date" extra); picking the current
     * day again does nothing. A new day stops playback and shows loading. It clears the list, the
     * ruler and currentEvent, then asks for both the day's events and the month flags, whose reply
     * searches the day again. Records listed twice are skipped by the utctime check in the 793
     * branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && null != data) {
            if (requestCode == 200) {
                String date = data.getStringExtra("date");
                if (date != null) {
                    if (date.equals(searchDate)) {
                        return;
                    }
                    searchDate = date;
                    if (checkDeviceOnline(this, hostDev)) {
                        if (isPlaying) {
                            isPaused = true;
                            isPlaying = false;
                            ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                            stopPlay();
                        }
                        glAnniLayout.setVisibility(View.VISIBLE);
                        showLoadState(0);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // The day number comes from fixed characters 8–10 of the "yyyy-MM-dd"
                        // string.
                        int ch = Integer.parseInt(searchDate.substring(8, 10));
                        searchDayEvents(ch);
                        // Replies are handled on this same main thread, so none can be parsed
                        // before this method returns, and the clear here happens first.
                        if (eventList.size() > 0) {
                            eventList.clear();
                            setupTimeRuler();
                        }
                        currentEvent = null;
                        tvTimeSelect.setText(searchDate);
                        requestDayEvents();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Previous day; playback is stopped first. It will not go before day 1 of the previous
            // month three years back: if today is in month 6 of year Y, the limit is month 5, day
            // 1, of year Y − 3.
            case R.id.iv_pre_day:
                if (checkDeviceOnline(this, hostDev)) {
                    if (isPlaying) {
                        isPaused = true;
                        isPlaying = false;
                        ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                        stopPlay();
                    }
                    int year = Integer.parseInt(searchDate.substring(0, 4));
                    int month = Integer.parseInt(searchDate.substring(5, 7));
                    int day = Integer.parseInt(searchDate.substring(8, 10));
                    if (year == LanguageUtil.getYear(LanguageUtil.getToday()) - 3 && month == LanguageUtil.getMonth(LanguageUtil.getToday()) - 1 && day == 1) {
                        ProtocolMessages.showToast(this, getString(R.string.recode_list_serch_next));
                        return;
                    }
                    glAnniLayout.setVisibility(View.VISIBLE);
                    showLoadState(0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Crossing into the previous month. The date is first built with day 1 only to
                    // ask getDaysInMonth for that month's length, then rebuilt on its last day;
                    // month 1 goes to month 12 of the year before. A new month needs new flags, so
                    // requestDayEvents is used, and its reply starts the day search.
                    if (day == 1) {
                        int size;
                        if (month == 1) {
                            year--;
                            month = 12;
                        } else {
                            month--;
                        }
                        searchDate = String.format("%d-%02d-%02d", year, month, day);
                        size = LanguageUtil.getDaysInMonth(searchDate);
                        searchDate = String.format("%d-%02d-%02d", year, month, size);
                        requestDayEvents();
                    } else {
                        // The month's flags are still valid within the same month, so the ruler is
                        // cleared and the day's events are requested directly.
                        day -= 1;
                        if (eventList.size() > 0) {
                            eventList.clear();
                            setupTimeRuler();
                        }
                        searchDate = String.format("%d-%02d-%02d", year, month, day);
                        searchDayEvents(day);
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();
                    }
                    tvTimeSelect.setText(searchDate);
                }
                break;
            // Next day; today is the upper limit. The last day of a month rolls over to day 1 of
            // the next month, and month 12 to month 1 of the next year, through a month-flag
            // request. Any other day is searched directly.
            case R.id.iv_next_day:
                if (checkDeviceOnline(this, hostDev)) {
                    if (searchDate.equals(LanguageUtil.getToday())) {
                        ProtocolMessages.showToast(this, getString(R.string.recode_list_serch_befor));
                        return;
                    }
                    if (isPlaying) {
                        isPaused = true;
                        isPlaying = false;
                        ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                        stopPlay();
                    }
                    glAnniLayout.setVisibility(View.VISIBLE);
                    showLoadState(0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    int year = Integer.parseInt(searchDate.substring(0, 4));
                    int month = Integer.parseInt(searchDate.substring(5, 7));
                    int day = Integer.parseInt(searchDate.substring(8, 10));
                    int size = LanguageUtil.getDaysInMonth(searchDate);
                    if (day == size) {
                        if (month == 12) {
                            year++;
                            month = 1;
                        } else {
                            month++;
                        }
                        searchDate = String.format("%d-%02d-%02d", year, month, 1);
                        requestDayEvents();
                    } else {
                        day += 1;
                        searchDate = String.format("%d-%02d-%02d", year, month, day);
                        searchDayEvents(day);
                        if (eventList.size() > 0) {
                            eventList.clear();
                            setupTimeRuler();
                        }
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();
                    }
                    tvTimeSelect.setText(searchDate);
                }
                break;
            // Play button. After the newest recording has ended, it restarts currentEvent from 0.
            // Otherwise it flips the local paused state and sends the pause command, which is used
            // for both pause and resume. The 795 pause reply closes the loading dialog.
            case R.id.iv_record_play:

                if (currentEvent == null) {
                    ProtocolMessages.showToast(this, getString(R.string.live_time_no_record));
                    return;
                }
                if (checkDeviceOnline(this, hostDev)) {
                    if (playEnded) {
                        playEnded = false;
                        currentEvent.moveindex = 0;
                        playCurrentEvent();
                    } else {
                        if (!isPlaying) {
                            ivRecordPlay.setImageResource(R.mipmap.live_record_pause);
                            isPaused = false;
                        } else {
                            isPaused = true;
                            isPlaying = false;
                            ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                        }
                        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();
                        sendPauseCommand();
                    }
                }
                break;
            // Stops playback and sets returnFromEventList, so onResume replays currentEvent when
            // the list screen closes.
            case R.id.ll_filelist:
                if (checkDeviceOnline(this, hostDev)) {
                    if (isPlaying && currentEvent != null) {
                        isPaused = true;
                        isPlaying = false;
                        ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                        stopPlay();
                        Log.i("aaaa", "ll_filelist click");
                    }
                    returnFromEventList = true;
                    Intent intent = new Intent(this, EventList00Activity.class);
                    intent.putExtra("_did", hostDev.did);
                    intent.putExtra("cam_index", cameraIndex);
                    startActivity(intent);
                }
                break;
            case R.id.ll_snapshot:
                if (checkDeviceOnline(this, hostDev)) {
                    // isH265 decides which renderer must exist; takeSnapshot then picks a renderer
                    // by visibility.
                    if (isH265 ? glCameraView265 != null : glCameraView != null) {
                        takeSnapshot();
                    }
                }
                break;
            case R.id.ll_time_select:
                if (checkDeviceOnline(this, hostDev)) {
                    // resumePlay makes onResume send the resume command when the picker returns.
                    resumePlay = true;
                    openDatePicker();
                }
                break;
            case R.id.ibtn_left:
                exitPage();
                break;
        }
    }

    /**
     * Rebuilds the layout for the new orientation; nothing happens while the activity is stopped.
     * Landscape hides the title, the bottom menu and the navigation bar, sizes the video to full
     * width at 16:9, stretches the overlay to the screen and moves rlRuler into the video
     * background, pinned to the bottom. Portrait undoes each of these steps and puts rlRuler back
     * in rlPlaybackSpan.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isStopped) {
            return;
        }
        updateScreenSize();
        final int orientation = getResources().getConfiguration().orientation;
        // Both layouts show the top bar, so the next tap has to hide it.
        isMenuVisible = true;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
            if (ibtnLeft != null) {
                ibtnLeft.setVisibility(View.VISIBLE);
            }
            AppUtils.hideNavigationBarKeepWakeLight(this);
            ivTmp.setVisibility(View.GONE);
            Log.i("aaaa", "ORIENTATION_land w:" + screenWidth + "--h:" + screenHeight);
            orientationMode = Configuration.ORIENTATION_LANDSCAPE;
            if (glCameraView != null) {
                // A landscape width of 2340, navigation bar included, gives 2340 × 9 / 16 = 1316.
                glCameraView.setAutoSize(screenWidth, screenWidth * 9 / 16, true);
            }
            if (glCameraView265 != null) {
                glCameraView265.setViewSize(screenWidth, screenWidth * 9 / 16, true);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            RelativeLayout.LayoutParams anniAndHorlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            anniAndHorlineParams.width = screenWidth;
            anniAndHorlineParams.height = screenHeight;
            glAnniLayout.setLayoutParams(anniAndHorlineParams);
            tvBottomLine.setVisibility(View.GONE);
            rlMenuTop.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.GONE);
            if (rlRuler != null) {
                // A view can have only one parent, so rlRuler is detached before addView; adding
                // it while it is still attached throws IllegalStateException.
                ViewGroup parent = (ViewGroup) rlRuler.getParent();
                if (parent != null) {
                    parent.removeView(rlRuler);
                }
            }
            RelativeLayout.LayoutParams rulerparams = (RelativeLayout.LayoutParams) rlRuler.getLayoutParams();
            rulerparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlRuler.setLayoutParams(rulerparams);
            glCameraViewBg.addView(rlRuler);
            setFullScreenFlag(true);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            layoutParams.topMargin = PrefsUtil.getStatusBarHeight(this);
            titleLayout.setLayoutParams(layoutParams);
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
            ivTmp.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            ibtnLeft.setVisibility(View.GONE);
            ivTmp.setVisibility(View.VISIBLE);
            rlRuler.setVisibility(View.VISIBLE);
            Log.i("aaaa", "ORIENTATION_PORTRAIT w:" + screenWidth + "--h:" + screenHeight);
            orientationMode = Configuration.ORIENTATION_PORTRAIT;
            if (glCameraView != null) {
                glCameraView.setAutoSize(screenWidth, screenWidth * 9 / 16, false);
            }
            if (glCameraView265 != null) {
                glCameraView265.setViewSize(screenWidth, screenWidth * 9 / 16, false);
            }
            bottomMenuLayout.setVisibility(View.VISIBLE);
            tvBottomLine.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.width = screenWidth;
            layoutParams2.height = layoutParams2.width * 9 / 16;
            glAnniLayout.setLayoutParams(layoutParams2);
            // The same detach-then-add move, this time back into the portrait page.
            if (rlRuler != null) {
                ViewGroup parent = (ViewGroup) rlRuler.getParent();
                if (parent != null) {
                    parent.removeView(rlRuler);
                }
            }
            RelativeLayout.LayoutParams rulerparams = (RelativeLayout.LayoutParams) rlRuler.getLayoutParams();
            rulerparams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlRuler.setLayoutParams(rulerparams);
            rlPlaybackSpan.addView(rlRuler);
            setFullScreenFlag(false);
        }
        resetScale = 1.00001f;
    }

    /**
     * Nothing is paused while exiting, because exitPage has already stopped playback. From Android
     * N on, device playback is only paused and the renderers are kept. Earlier versions defer a
     * full stop and renderer release by 500 ms, which onResume cancels if the user returns sooner.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isExiting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isPlaying && currentEvent != null) {
                    isPaused = true;
                    isPlaying = false;
                    ivRecordPlay.setImageResource(R.mipmap.live_record_play);
                    resumePlay = true;
                    sendPauseCommand();
                    Log.i("aaaa", "onPause pausePlay");
                }
            } else {
                handler.postDelayed(pauseRunnable, 500);
            }
        }
    }

    /**
     * Makes this activity the DeviceClient callback again and switches audio to communication
     * mode. If pauseRunnable released the renderers, both are rebuilt; otherwise they are
     * re-attached to CameraInfo. resumePlay and returnFromEventList then restart currentEvent, and
     * isPlaying is cleared last so onTimestamp can set it again once frames arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        deviceClient.setCallback(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // A pause still pending from onPause is cancelled, so the renderers are kept.
        if (pauseRunnable != null) {
            handler.removeCallbacks(pauseRunnable);
        }
        if (glCameraView == null) {
            Log.i("aaaa", "liveview onResume");
            CameraInfo camInfo = deviceClient.getCameraInfo(deviceId);
            if (camInfo == null) {
                finish();
                return;
            }
            glAnniLayout.setVisibility(View.VISIBLE);
            deviceClient.setMode(deviceId, 1);
            glCameraView = (OpenGLCameraView) findViewById(R.id.glCameraView);
            camInfo.setGlView(glCameraView);
            glCameraView.initView(camInfo);
            glCameraView.setOpenGLCamraInterface(this);
            glCameraView.setAutoSize(screenWidth, screenWidth * 9 / 16, false);

            glCameraView265 = (OpenGLCameraView265Hw) findViewById(R.id.glPlayback265);
            camInfo.setGlView265(glCameraView265);
            glCameraView265.initRenderer(camInfo);
            glCameraView265.setOpenGLCamraInterface(this);
            glCameraView265.setViewSize(screenWidth, screenWidth * 9 / 16, false);
            if (resumePlay) {
                resumePlay = false;
                Log.i("aaaa", "onresume curevent111:" + currentEvent);
                if (currentEvent != null) {
                    if (!isDestroyed()) {
                        loadingDialog = new CountdownProgressDialog(this, getText(R.string.dialog_loading).toString(), false);
                        loadingDialog.show();
                    }
                    ivRecordPlay.setImageResource(R.mipmap.live_record_pause);
                    isPaused = false;
                    // Above N the pause command is sent to resume playback; otherwise
                    // playCurrentEvent starts it again from moveindex.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        sendPauseCommand();
                    } else {
                        playCurrentEvent();
                    }
                }
            }
        } else {
            CameraInfo camInfo = deviceClient.getCameraInfo(deviceId);
            if (camInfo != null) {
                camInfo.setGlView(glCameraView);
                glCameraView.setOpenGLCamraInterface(this);
                camInfo.setGlView265(glCameraView265);
                glCameraView265.setOpenGLCamraInterface(this);
            }
            if (resumePlay) {
                resumePlay = false;
                Log.i("aaaa", "onresume curevent2222:" + currentEvent);
                if (currentEvent != null) {
                    sendPauseCommand();
                    ivRecordPlay.setImageResource(R.mipmap.live_record_pause);
                    isPaused = false;
                    loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false, 30);
                    loadingDialog.show();
                }
            }
            if (returnFromEventList) {
                returnFromEventList = false;
                // Replays from the stored moveindex, after stopPlay ended playback when the list
                // screen opened.
                if (currentEvent != null) {
                    playCurrentEvent();
                }
            }
        }
        isPlaying = false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterHeadsetReceiver();
        isCreated = 0;
        isPushLaunch = false;
    }

    /**
     * isStopped makes onConfigurationChanged skip layout work while the screen is hidden, and
     * audio returns to normal mode.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.i("aaaa", "liveview onStop:" + audioManager.getMode());
    }

    /**
     * Both video views feed the gesture detector. Returning true keeps the rest of the touch
     * sequence coming here, so single taps are detected.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleMenu();
        return false;
    }

    @Override
    public void onInitMp4Res(int res) {

    }

    @Override
    public void onUpdateFpsAndOnlines(int fps, int onlines, int sid) {

    }

    /**
     * Back in landscape only rotates the screen through exitPage and is consumed. In portrait,
     * exitPage finishes the activity and the default back handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (orientationMode != Configuration.ORIENTATION_PORTRAIT) {
                exitPage();
                return true;
            } else {
                exitPage();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Requests the records of the given day in searchDate's month and year with command 792; the
     * reply goes to the 793 branch. Both branches build the same range; for today the LanguageUtil
     * cache is cleared first.
     */
    public void searchDayEvents(int day) {
        if (checkDeviceOnline(this, hostDev)) {
            if (searchDate.equals(LanguageUtil.getToday())) {
                LanguageUtil.clearCache();
                searchPage = 1;
                calendar = Calendar.getInstance();
                // The day ends at 23:59:59. Start = end − 24 h + 1000 ms, which is 00:00:00 of the
                // same day, and the end of the range = end − 0 h. The int product 1 × 24 × 3600 ×
                // 1000 = 86,400,000 fits in an int, which stays true while searchPage ×
                // hoursPerPage is at most 596.
                calendar.set(LanguageUtil.getYear(searchDate), LanguageUtil.getMonth(searchDate) - 1, day, 23, 59, 59);
                Log.i("aaaa", "searchpageindex:" + searchPage + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - searchPage * hoursPerPage * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (searchPage * hoursPerPage - 3) * 3600 * 1000));
                int version = hostDev.getstCamList().get(cameraIndex).version;
                byte[] bb = SMsgAVIoctrlListEventReq.parseConent(version, calendar.getTimeInMillis() - searchPage * hoursPerPage * 3600 * 1000 + 1000, calendar.getTimeInMillis() - (searchPage * hoursPerPage - hoursPerPage) * 3600 * 1000, (byte) 0, (byte) 0);
                CommandRequest request = new CommandRequest(deviceId, 0, 792, bb);
                deviceClient.sendCommand(request);
            } else {
                searchPage = 1;
                calendar = Calendar.getInstance();
                calendar.set(LanguageUtil.getYear(searchDate), LanguageUtil.getMonth(searchDate) - 1, day, 23, 59, 59);
                Log.i("aaaa", "searchpageindex:" + searchPage + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - searchPage * hoursPerPage * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (searchPage * hoursPerPage - 3) * 3600 * 1000));
                int version = hostDev.getstCamList().get(cameraIndex).version;
                byte[] bb = SMsgAVIoctrlListEventReq.parseConent(version, calendar.getTimeInMillis() - searchPage * hoursPerPage * 3600 * 1000 + 1000, calendar.getTimeInMillis() - (searchPage * hoursPerPage - hoursPerPage) * 3600 * 1000, (byte) 0, (byte) 0);
                CommandRequest request = new CommandRequest(deviceId, 0, 792, bb);
                deviceClient.sendCommand(request);
            }
        }
    }

    /**
     * The renderers report here with the stream's codec. It records isH265, lets the screen rotate
     * now that video is showing, shows the matching renderer on the UI thread and closes the
     * loading dialog.
     */
    @Override
    public void onFrameSizeChanged(int w, int h, boolean is265) {
        Log.i("aaaa", "onShowVideo ish265:" + is265);
        isH265 = is265;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (is265) {
                    if (glCameraView != null) {
                        glCameraView.setVisibility(View.GONE);
                    }
                    if (glCameraView265 != null) {
                        glCameraView265.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (glCameraView != null) {
                        glCameraView.setVisibility(View.VISIBLE);
                    }
                    if (glCameraView265 != null) {
                        glCameraView265.setVisibility(View.GONE);
                    }
                }

            }
        });

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Saves a captured frame on a worker thread. While exiting, the frame becomes the device
     * thumbnail: snapshot.png in the app directory, with its path stored under deviceId +
     * "snapshot", the HostFragment row refreshed and isExiting reset. Otherwise it is saved as a
     * new timestamped PNG and the result is shown in a toast on the UI thread. A null bitmap
     * closes the dialog and reports failure unless the screen is exiting.
     */
    @Override
    public void onBitmapCaptured(final Bitmap bitmap) {
        if (bitmap != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isExiting) {
                        String dirPath = AppUtils.ensureAppDir(TimeLinePlaybackActivity.this, deviceId);
                        if (dirPath == null) {
                            ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getText(R.string.insert_sdcare).toString());
                        }
                        Log.i("aaaa", "bitmap.size:" + bitmap.getByteCount());
                        if (AppUtils.saveBitmapToFileLowQuality(bitmap, dirPath, "snapshot.png")) {
                            AppUtils.setStringPref(TimeLinePlaybackActivity.this, deviceId + "snapshot", dirPath + "snapshot.png");
                            HostFragment host = HostFragment.instance;
                            if (host != null) {
                                host.refreshItem(deviceId, dirPath);
                            }
                        } else {
                            Log.i("aaaa", "saveBitmap3 failed");
                        }
                        isExiting = false;
                        return;
                    }
                    String dirPath = AppUtils.getImageDirPath(TimeLinePlaybackActivity.this, deviceId);
                    if (dirPath == null) {
                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getText(R.string.insert_sdcare).toString());
                    }
                    // The file name is deviceName, an underscore and the current time in
                    // milliseconds, so each snapshot gets its own file.
                    String nowtime = deviceName + "_" + new Date().getTime() + ".png";
                    if (AppUtils.saveBitmapToFile(bitmap, dirPath, nowtime)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getText(R.string.live_snapshoot_yes).toString());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getText(R.string.insert_sdcare).toString());
                            }
                        });
                    }
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (!isExiting) {
                        ProtocolMessages.showToast(TimeLinePlaybackActivity.this, getText(R.string.live_snapshoot_no).toString());
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> deviceInfo) {

    }

    /**
     * Orders events newest first by rebuilding STimeDay from utctime for both sides. It returns −1
     * when the first event is later and 1 otherwise, so it never returns 0. The fields only hold
     * the pair from the current comparison.
     */
    public class EventTimeComparator implements Comparator {
        SAvEvent2 eventA = null;
        SAvEvent2 eventB = null;
        STimeDay timeDayA = null;
        STimeDay timeDayb = null;

        @Override
        public int compare(Object one, Object theOther) {
            eventA = (SAvEvent2) one;
            eventB = (SAvEvent2) theOther;
            timeDayA = new STimeDay(eventA.utctime);
            timeDayb = new STimeDay(eventB.utctime);
            return timeDayA.getTimeInMillis() > timeDayb.getTimeInMillis() ? -1 : 1;
        }
    }

}
