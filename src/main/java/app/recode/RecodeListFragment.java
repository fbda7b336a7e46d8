/*
 * Lists a device's stored recordings for one day and lets the user step between days or pick one,
 * download a recording into the local video folder, play it from the device or locally, and delete
 * local copies. The device callbacks onResponse, onConnectionStatus, onDownloadProgress and
 * onDownloadFinished only pack their data into Messages. responseHandler and progressHandler then
 * update the row list, the host's online state and the dialogs. The static recordItems,
 * downloadingIndex and albums are shared with the adapter and outlive any single instance. The
 * first resume sends a month query; its reply picks the last day with recordings and requests that
 * day's list, which arrives in batches until a batch carries an end flag.
 */
package app.recode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.codec.AppUtils;
import app.codec.BitUtil;
import app.codec.LanguageUtil;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;
import app.ui.PasswordInputDialog;
import app.ui.RecordListAdapter2;
import app.util.ByteUtil;
import app.util.ProtocolMessages;
import app.util.ProtocolMessages.FourIntBytes;
import app.util.ProtocolMessages.GmtTimestamp;
import app.util.ProtocolMessages.IntArrayBytes;
import app.util.ProtocolMessages.PaddedBlockBytes;
import app.util.ProtocolMessages.TimedIntBytes;

import com.raltazo.acebell.PlayRecordActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.RecodeDateActivity;
import com.raltazo.acebell.SelectDayActivity;
import com.raltazo.acebell.VideoPalyActivity;
import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.tutk.IOTC.AVIOCTRLDEFs;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import app.event.EventCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the device client's reply callback and download listener, as the click listener for
 * the three date labels and as the adapter's row-action listener, so device replies and user
 * actions for this page meet in one object.
 */
public class RecodeListFragment extends Fragment implements DeviceCallback, View.OnClickListener, RecordListAdapter2.OnRecordActionListener, EventCallback {
    /**
     * Rows of the day list, one map per record, with keys sRecordFile, totalSize, currentSize,
     * size, statue and index. This class writes these statue values: 0 on the device only, 1
     * requested, 2 size known, 3 receiving, 4 saved locally. The list is static and is cleared in
     * onDestroy.
     */
    private static List<Map<String, Object>> recordItems = new ArrayList<Map<String, Object>>();
    /**
     * Local .mp4 files as AlbumBean entries. scanLocalRecordings rebuilds the list and a finished
     * download appends to it. A row's index value points into both this list and downloadedNames,
     * because the two are filled in the same order.
     */
    public static List<AlbumBean> albums = new ArrayList<>();
    //当前下载的记录所在的位置
    public static int downloadingIndex = -1;
    /**
     * Per-day flags from the month reply (1288), sized to the number of days in the month of date.
     * They are passed unchanged to SelectDayActivity as the flag extra.
     */
    private byte[] dayFlags;
    private ListView listView;
    public String date;
    /**
     * Sent to SelectDayActivity as the type extra. Nothing in this class changes it.
     */
    private int mode = 1;
    /**
     * 当前日期
     */
    private TextView thisDayText;
    /**
     * 上一天日期
     */
    private TextView lastDayText;
    /**
     * 下一天日期
     */
    private TextView nextDayText;
    /**
     * 加载框
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * 底层通信入口
     */
    private DeviceClient client = null;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 本地视频文件
     */
    private List<String> downloadedNames;
    /**
     * ListView Adapter
     */
    private RecordListAdapter2 adapter;
    /**
     * The stored host entry for deviceId, looked up in onCreate. isDeviceReady checks its online
     * field before the list, month and download requests.
     */
    private HostDevBean host;
    /**
     * 是否从选择日期页面返回
     */
    private boolean pickingDay = false;
    /**
     * Fragemnt是否首次显示
     */
    private boolean firstResume = true;
    private boolean pendingRequest = false;
    /**
     * The record chosen in onDownloadClick. When the size reply (1585) arrives, its channel value
     * names the target file.
     */
    private ProtocolMessages.StatusRecord currentRecord;
    /**
     * Byte size of the current download, taken from the 1585 reply.
     */
    public long totalBytes;

    /**
     * 底层通信回调函数，处理指令返回结果
     */
    private Handler responseHandler = new Handler() {
        // Handles each device reply or connection change on the thread whose Looper was current
        // when the fragment was built, whichever thread posted it. msg.what is either the reply's
        // command code or, when it comes from onConnectionStatus, the connection status. Status
        // values 0 to 3 and command codes therefore share one switch.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // resp is null for connection-status messages. Only command replies carry a payload.
            byte[] resps = data.getByteArray("resp");
            String did = data.getString("did");
            // Events for a device id that HostFragment.findHost doesn't know are dropped before
            // any state changes.
            HostDevBean hostDevBean = HostFragment.findHost(RecodeListFragment.this.getContext(), did);
            if (hostDevBean == null) {
                //不是本机已加入设备事件，不做处理

                return;
            }
            switch (msg.what) {
                // Connecting: the spinner appears only for this page's device, and only if none is
                // showing. The host is marked 0, and isDeviceReady answers that state with a
                // reconnect prompt.
                case 0:
                    // 正在连接
                    if (did.equals(deviceId)) {
                        if (loadingDialog == null) {
                            loadingDialog = new CountdownProgressDialog(getActivity(),
                                    getString(R.string.dev_is_connectiong),
                                    true, 0);
                            loadingDialog.show();
                        }
                    }
                    hostDevBean.online = 0;
                    break;
                case 1:
                    hostDevBean.online = 1;
                    break;
                case 3:
                    hostDevBean.online = 3;
                    ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_wrong_password));
                    break;
                // Connected. A type 00 host is ready at once (online 2). A type A1 host stays at 1
                // until it passes the password check: its password is padded into a block and sent
                // as command 16, and case 16 settles the state.
                case 2:
                    // 连接成功
                    if ("00".equals(hostDevBean.dev_type)) {
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_connected));
                            }
                        }
                        hostDevBean.online = 2;
                    } else if ("A1".equals(hostDevBean.dev_type)) {
                        hostDevBean.online = 1;
                        byte[] body = PaddedBlockBytes.toBytes(hostDevBean.pw.getBytes());
                        // 16：用户密码校验
                        CommandRequest command = new CommandRequest(did, 0, 16, body);
                        client.sendCommand(command);
                    }
                    break;
                // Reply to the password check sent on connect or from the password dialog. An int
                // 0 at offset 0 means accepted (online 2). Any other value marks the host 3, so
                // the next isDeviceReady asks for the password again.
                case 16:
                    // 用户密码校验结果
                    if (ByteUtil.readInt(resps, 0) == 0) {
                        hostDevBean.online = 2;
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_connected));
                            }
                        }
                    } else {
                        hostDevBean.online = 3;
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(getActivity(), getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                // One batch of the day list requested by queryRecordsByDate. The code reads a
                // 12-byte header: a result int at offset 4, an end flag at byte 9 and a record
                // count at byte 10. Records of StatusRecord.getSize() bytes each follow. A reply
                // shorter than the header only closes the spinner.
                case 1120:
                    // 录像列表查询结果
                    if (resps == null || resps.length < 4 * 3) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        break;
                    }
                    int result1 = ByteUtil.readInt(resps, 4);
                    byte endIndex = resps[9];
                    int num = resps[10];
                    // Caps the count to what the payload can hold, so a count byte larger than the
                    // data never reads past the array. For example, with 40-byte records and a
                    // 92-byte reply, (92 - 12) / 40 = 2 records at most.
                    int maxNum = (resps.length - 4 * 3) / ProtocolMessages.StatusRecord.getSize();
                    if (num > maxNum) {
                        num = maxNum;
                    }
                    // A zero result means there are no files. The handler closes the spinner,
                    // shows a toast and returns without calling the adapter.
                    if (result1 == 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.recode_no_recode_files));
                        return;
                    }
                    /*** 解析指令返回列表 **/
                    if (num > 0) {
                        byte[] temp = new byte[ProtocolMessages.StatusRecord.getSize()];
                        for (int i = 0; i < num; ++i) {
                            Map<String, Object> item = new HashMap<String, Object>();
                            // Record i starts at byte 12 + i × size. With 40-byte records, the
                            // third record (i = 2) starts at byte 92.
                            System.arraycopy(resps, 4 * 3 + ProtocolMessages.StatusRecord.getSize() * i, temp, 0, ProtocolMessages.StatusRecord.getSize());
                            ProtocolMessages.StatusRecord rtn = new ProtocolMessages.StatusRecord(temp);
                            item.put("sRecordFile", rtn);
                            item.put("totalSize", 0);
                            item.put("currentSize", 0);
                            item.put("size", 0);
                            // A record counts as saved when downloadedNames holds the name a
                            // download of it would get: recordPrefix, page channel, underscore,
                            // record channel, then 000. The row then takes status 4, and its
                            // position in downloadedNames as a string index.
                            if (downloadedNames != null && downloadedNames.size() > 0
                                    && downloadedNames.contains(String.valueOf(RecodeDateActivity.recordPrefix + RecodeDateActivity.currentChannel + "_" + rtn.channel + "000"))) {
                                item.put("statue", 4);
                                item.put("index", String.valueOf(downloadedNames.indexOf(String.valueOf(RecodeDateActivity.recordPrefix + RecodeDateActivity.currentChannel + "_" + rtn.channel + "000"))));
                            } else {
                                item.put("statue", 0);
                            }
                            recordItems.add(item);
                        }
                        // Reverses the whole accumulated list after each batch, earlier batches
                        // included, not just the rows added by this batch.
                        Collections.reverse(recordItems);
                    }
                    // 判断本次查询是否结束
                    if (endIndex == 1) {
                        // Only the batch flagged 1 at byte 9 closes the spinner and hands the rows
                        // to the adapter. Earlier batches only accumulate.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // 刷新列表
                        adapter.replaceRecords(recordItems);
                        // 查询结束，提示获取成功
                        ProtocolMessages.showToast(getActivity(), context.getString(R.string.recode_list_get_success));
                    }
                    break;
                // Reply to the start-download request (1584), carrying the file size in MB. For
                // example, 5 becomes 5 × 1024 × 1024 = 5,242,880 bytes as totalSize. A zero size,
                // or no download in progress, leaves the row unchanged and only redraws the list.
                case 1585:
                    // 开始下载的返回，大小以MB为单位
                    int sizeMb = ByteUtil.readInt(resps, 0);
                    if (sizeMb > 0 && downloadingIndex != -1) {
                        recordItems.get(downloadingIndex).put("statue", 2);
                        int totalSize = 1024 * 1024 * sizeMb;
                        recordItems.get(downloadingIndex).put("totalSize", totalSize);
                        totalBytes = totalSize;
                        // This hands the client the target path to write to. It is the same name
                        // that the 1120 case matches against local files, with the ".mp4" that
                        // scanLocalRecordings() and the finished download read.
                        client.setDownloadFile(did, true, AppUtils.ensureVideoDir(getActivity(), did) + RecodeDateActivity.recordPrefix + RecodeDateActivity.currentChannel + "_" + currentRecord.channel + "000" + ".mp4");
                    }
                    adapter.replaceRecords(recordItems);
                    break;
                case 1587:
                    ByteUtil.readInt(resps, 0);
                    break;
                // Month reply to command 1287: after a 4-byte prefix, one byte per day of the
                // month of date is copied. The position after the last '1' in BitUtil's string
                // becomes the day number. For example, a last '1' at index 14 selects day 15, and
                // that day's list is requested at once.
                case 1288:
                    // 月历录像查询结果
                    try {
                        byte[] dayFlag = new byte[LanguageUtil.getDaysInMonth(date)];
                        dayFlags = dayFlag;
                        // 起始地址
                        int startPtr = 4;
                        System.arraycopy(resps, startPtr, dayFlag, 0, dayFlag.length);
                        // 判读月历之内是否有SD卡录像
                        String payload = BitUtil.toBitString(dayFlag);
                        int lastIndex = payload.lastIndexOf("1") + 1;
                        //查询该月最后一天有录像的日期
                        if (lastIndex > 0) {
                            // The year is the current year and the month comes from the label
                            // text, not from date.
                            date = LanguageUtil.getCurrentYear() + "-" + LanguageUtil.getMonth(thisDayText.getText().toString()) + "-" + lastIndex;
                            queryRecordsByDate(RecodeDateActivity.currentChannel);
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            adapter.replaceRecords(recordItems);
                            ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.recode_no_recodes));
                        }
                    } catch (Exception e) {
                        // A short or null payload makes the copy throw. This catch only closes the
                        // spinner and leaves the list as it was.
                        e.printStackTrace();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Download events. what 0 is the finish from onDownloadFinished, with obj {code, path}. what 1
     * asks whether to cancel the running download. what 2 is a chunk of arg1 bytes from
     * onDownloadProgress.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The flag is cleared even when no row is tracked, so later clicks don't ask
                    // to cancel a download that has already ended.
                    RecodeDateActivity.isDownloading = false;
                    if (downloadingIndex != -1) {
                        String[] temp = (String[]) msg.obj;
                        Map<String, Object> map = RecodeListFragment.recordItems.get(downloadingIndex);
                        map.put("statue", "0".equals(temp[0]) ? 4 : 0);
                        map.put("currentSize", 0);
                        map.put("size", 0);
                        // temp is {code, path} from onDownloadResult(), and code "0" means
                        // success. The row becomes downloaded (4) on success, else remote only (0).
                        if (temp[0].equals("0")) {
                            String path = temp[1];
                            // Takes the name after the last slash and the stem before .mp4. This
                            // is the same stem the 1120 case looks for, so the row still matches
                            // when the list is requested again.
                            String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                            String substring = fileName.substring(0, fileName.indexOf(".mp4"));
                            downloadedNames.add(substring);
                            // The new stem is last in downloadedNames and its album is appended
                            // last to albums, so size - 1 addresses the same file in both lists.
                            map.put("index", String.valueOf(downloadedNames.size() == 0 ? 0 : downloadedNames.size() - 1));
                            AlbumBean album = new AlbumBean();
                            album.setPath(temp[1]);
                            album.setName(fileName);
                            // The album time is the digits after the last underscore, that is, the
                            // record's channel value followed by 000.
                            album.setTime(Long.valueOf(substring.substring(substring.lastIndexOf("_") + 1, substring.length())));
                            albums.add(album);
                        }
                        //重置当前下载下标，当前正在下载下标，下载初始状态
                        resetDownloadState();
                        adapter.replaceRecords(recordItems);
                    }
                    break;
                case 1:
                    // The dialog is shown through runOnUiThread. Confirming calls stopDownload,
                    // which needs downloadingIndex to still point at a row.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final MessageDialog dialog = new MessageDialog();
                            dialog.showConfirmDialog(getActivity(),
                                    getText(R.string.dialog_hint).toString(),
                                    getActivity().getString(R.string.recode_downloading),
                                    getText(R.string.cancel).toString(),
                                    getText(R.string.ok).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            stopDownload();
                                        }
                                    });
                        }
                    });
                    break;
                case 2:
                    //下载中
                    if (downloadingIndex != -1) {
                        // size is the bytes received so far, currentSize the value last shown and
                        // totalSize the expected bytes. The row is redrawn only after another
                        // tenth of the total has arrived. With totalSize 10,485,760, each redraw
                        // waits for 1,048,576 more bytes. The comparison uses size before this
                        // chunk is added.
                        int size = Integer.parseInt(recordItems.get(downloadingIndex).get("size").toString());
                        int unit = Integer.parseInt(recordItems.get(downloadingIndex).get("currentSize").toString());
                        double total = Double.parseDouble(recordItems.get(downloadingIndex).get("totalSize").toString());
                        double temp = (size - unit) / total;
                        if (temp >= 0.1) {
                            updateProgress(downloadingIndex, size);
                        }
                        // Every chunk sets status 3 and adds arg1 to size, whether or not the row
                        // was redrawn.
                        recordItems.get(downloadingIndex).put("statue", 3);
                        recordItems.get(downloadingIndex).put("size", size + msg.arg1);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 更新当前下载进度和下载状态
     *
     * @param index       下载位置
     * @param currentSize 当前下载字节
     */
    private void updateProgress(int index, int currentSize) {
        // Stores the byte count now shown, which the next chunk is compared against, and redraws
        // only this row.
        Map<String, Object> item = recordItems.get(index);
        item.put("currentSize", currentSize);
        adapter.updateRecord(index, item);
    }

    /**
     * 检查设备状态，若在线，可请求指令，否则提示用户重新连接设备
     *
     * @param ctx    上下文
     * @param device 命令接收者
     * @return 设备是否就绪
     */
    public boolean isDeviceReady(final Context ctx, final HostDevBean device) {
        // Returns true only for online 2. The other known states get a UI response instead: 1 a
        // connecting toast, 3 a password prompt, 0 a reconnect prompt. Any other value returns
        // false without a message. The prompts change the host object itself, so a new password or
        // reconnect is seen by later checks.
        boolean isReady = false;
        if (device.online == 2) {
            isReady = true;
        } else if (device.online == 1) {
            ProtocolMessages.showToast(ctx, ctx.getString(R.string.connstus_connecting));
        } else if (device.online == 3) {
            final PasswordInputDialog dialog = new PasswordInputDialog();
            dialog.showInputDialog(ctx,
                    getString(R.string.host_input_correct_pwd),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                            // The state goes back to connecting (1) before the new password is
                            // tried. A1 hosts get the password check 16 again and 00 hosts
                            // reconnect with it. The outcome comes back through responseHandler.
                            device.online = 1;
                            device.pw = dialog.getInputText();
                            if ("A1".equals(device.dev_type)) {
                                //密码输入后，继续登录验证
                                byte[] body = PaddedBlockBytes.toBytes(device.pw.getBytes());
                                CommandRequest command = new CommandRequest(device.did, 0, 16, body);
                                client.sendCommand(command);
                            } else if ("00".equals(device.dev_type)) {
                                client.disconnect(device.did);
                                client.connect(device.did, device.pw);
                            }
                        }
                    });
        } else if (device.online == 0) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(ctx,
                    ctx.getText(R.string.dialog_hint).toString(),
                    ctx.getString(R.string.check_host_state_tip),
                    ctx.getText(R.string.cancel).toString(),
                    ctx.getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Disconnects, re-adds and reconnects the host with its stored
                            // password. Later connection-status callbacks update online.
                            client.disconnect(device.did);
                            client.addDevice(device.did);
                            client.connect(device.did, device.pw);
                        }
                    });
        }
        return isReady;
    }

    /**
     * Leaves context, deviceId and the other fields unset. Only the two-argument constructor
     * supplies them.
     */
    public RecodeListFragment() {
    }

    /**
     * 录像页面构造
     *
     * @param ctx
     */
    @SuppressLint("ValidFragment")
    public RecodeListFragment(Context ctx, String did) throws Exception {
        // context is used for string lookups and ready checks. deviceId selects the device for the
        // list, month and download commands and for the download listener in onCreate.
        context = ctx;
        deviceId = did;
    }

    /**
     * 首次进入请求当前月份有录像的日期
     *
     * @param channel  录像通道
     * @param dateTime 查询日期
     */
    public void requestRecordFile(int channel, String dateTime) {
        // Stores the channel first so the 1288 reply and later requests use it. Sends the month
        // query 1287 with 1, year, month and channel. Calendar.MONTH counts from 0, so March is
        // sent as 3.
        RecodeDateActivity.currentChannel = channel;
        try {
            if (isDeviceReady(context, host)) {
                loadingDialog = new CountdownProgressDialog(this.getActivity(),
                        getActivity().getString(R.string.dialog_loading), false);
                loadingDialog.show();
                byte[] body = FourIntBytes.toBytes(1,
                        LanguageUtil.toCalendar(dateTime).get(Calendar.YEAR),
                        LanguageUtil.toCalendar(dateTime).get(Calendar.MONTH)+1,
                        channel);
                // 1287：月历录像查询
                CommandRequest command = new CommandRequest(deviceId,
                        0,
                        1287,
                        body);
                client.sendCommand(command);
            } else {
                ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_dev_reconnect));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据日期查询设备录像
     *
     * @param channel 查询通道
     */
    public void queryRecordsByDate(int channel) {
        // Does nothing further when the device isn't ready; isDeviceReady has already shown its
        // own prompt.
        if (isDeviceReady(context, host)) {
            // Reuses a spinner already shown by the day buttons or the month-reply path, so a
            // second one isn't stacked on top.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new CountdownProgressDialog(this.getActivity(),
                        getActivity().getString(R.string.dialog_loading), false);
                loadingDialog.show();
            }
            try {
                thisDayText.setText(date);
                if (recordItems != null) {
                    // Clears the shared rows so the 1120 batches for this day start from an empty
                    // list.
                    recordItems.clear();
                } else {
                    recordItems = new ArrayList<Map<String, Object>>();
                }
                // The range covers date from 00:00:00 to 23:59:59, parsed by LanguageUtil. It is
                // sent as GmtTimestamp values together with the page's channel and 2.
                Date dayBegin = LanguageUtil.parseDateTime(date + " 00:00:00");
                Date dayEnd = LanguageUtil.parseDateTime(date + " 23:59:59");
                GmtTimestamp startTime = new GmtTimestamp(dayBegin.getTime());
                GmtTimestamp endTime = new GmtTimestamp(dayEnd.getTime());
                byte[] body = ProtocolMessages.TimeRangeBytes.toBytes(RecodeDateActivity.currentChannel, startTime, endTime, 2);
                // 1113：录像列表查询
                CommandRequest command = new CommandRequest(deviceId,
                        0,
                        1113, body);
                client.sendCommand(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 扫描本地录像
     *
     * @param path 扫描路径
     */
    public List<String> scanLocalRecordings(String path) {
        // Empties albums before scanning. Returns the stems (file names without .mp4) in the same
        // order the albums are added, so a name's position also indexes albums. Returns null, with
        // albums left empty, when the folder can't be listed.
        albums.clear();
        List<String> names = new ArrayList<String>();
        File f = new File(path);
        File[] fs = f.listFiles();// 得到f文件夹下面的所有文件。
        if (null == fs) {
            return null;
        }
        for (int i = 0; i < fs.length; i++) {   // 遍历文件夹内
            AlbumBean album = new AlbumBean();
            File file = fs[i];
            if (file.isFile()) {
                int dotIndex = file.getPath().lastIndexOf(".");
                if (dotIndex > 0) {
                    String extension = file.getPath().substring(dotIndex);
                    if (extension.toLowerCase().equals(".mp4")) {   // 后缀名.mp4
                        // The time is the text between the first underscore and .mp4. A name that
                        // doesn't fit that pattern makes Long.valueOf throw.
                        String temp = file.getName().substring(file.getName().indexOf("_") + 1, file.getName().indexOf(".mp4"));
                        album.setName(file.getName());
                        album.setPath(file.getPath());
                        album.setTime(Long.valueOf(temp));
                        album.setIsCheckOrVisi(-1);
                        names.add(file.getName().substring(0, file.getName().indexOf(".mp4")));
                        albums.add(album);
                    }
                }
            }
        }
        return names;
    }

    /**
     * 停止下载
     */
    public void stopDownload() {
        // Precondition: downloadingIndex must point at a row, because that row's record names the
        // file. Sends cancel 1586, then passes to setDownloadFile, with false, the same target
        // path the 1585 case set with true.
        byte[] body = IntArrayBytes.toBytes(RecodeDateActivity.currentChannel);
        // 1586：取消下载
        CommandRequest command = new CommandRequest(deviceId,
                0,
                1586, body);
        client.sendCommand(command);
        ProtocolMessages.StatusRecord sRecordFile = (ProtocolMessages.StatusRecord) recordItems.get(downloadingIndex).get("sRecordFile");
        client.setDownloadFile(deviceId, false, AppUtils.ensureVideoDir(getActivity(), deviceId) + RecodeDateActivity.recordPrefix +
                RecodeDateActivity.currentChannel + "_" + sRecordFile.channel + "000" + ".mp4");
        downloadingIndex = -1;
        RecodeDateActivity.isDownloading = false;
    }

    /**
     * 重置下载标识
     */
    public void resetDownloadState() {
        // Sends the same cancel 1586 as stopDownload but leaves setDownloadFile untouched. Called
        // after a download has finished.
        byte[] body = IntArrayBytes.toBytes(RecodeDateActivity.currentChannel);
        CommandRequest command = new CommandRequest(deviceId,
                0,
                1586, body);
        client.sendCommand(command);
        downloadingIndex = -1;
        RecodeDateActivity.isDownloading = false;
    }

    @Override
    public void onResponse(DeviceEvent evt) {
        // A null event is ignored. Otherwise the did, the payload and the command code (codes[0])
        // are copied into a Message for responseHandler.
        if (evt == null) {
            return;
        }
        ResponseData data = evt.response;
        byte[] resp = data.data;
        int[] pram = data.codes;
        int command = pram[0];
        String devId = evt.did;
        Bundle b = new Bundle();
        b.putString("did", devId);
        b.putByteArray("resp", resp);
        Message msg = responseHandler.obtainMessage();
        msg.what = command;
        msg.setData(b);
        responseHandler.sendMessage(msg);
    }

    @Override
    public void onDeviceEvent(DeviceEvent evt) {

    }

    @Override
    public void onRequestSent(DeviceEvent evt) {

    }

    @Override
    public void onDeviceList(ArrayList<DeviceInfo> list) {

    }

    @Override
    public void onDownloadProgress(int dataLen) {
        // Forwards the chunk length as arg1 of a what-2 message to progressHandler.
        Message msg = progressHandler.obtainMessage();
        msg.what = 2;
        msg.arg1 = dataLen;
        progressHandler.sendMessage(msg);
    }

    @Override
    public void onConnectionStatus(DeviceEvent evt) {
        if (evt == null) {
            return;
        }
        // Sends evt.status as the message code with no payload, so it lands in cases 0 to 3 of
        // responseHandler.
        String devId = evt.did;
        Bundle b = new Bundle();
        b.putString("did", devId);
        b.putByteArray("resp", null);
        Message msg = responseHandler.obtainMessage();
        msg.what = evt.status;
        msg.setData(b);
        responseHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadingClick(ProtocolMessages.StatusRecord record, int position) {
        // Asks, through progressHandler's what 1, whether to cancel the running download.
        progressHandler.sendEmptyMessage(1);
    }

    @Override
    public void onRecordClick(long startTime, int position) {
        // the player asks the device for the record by its start (a record file has no path), on the page's channel
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTime);
        // Packs the start time's local calendar fields into STimeDay bytes. The month is shifted
        // by one because Calendar counts months from 0.
        final byte[] time = AVIOCTRLDEFs.STimeDay.parseContent(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE),
                start.get(Calendar.DAY_OF_WEEK), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
        // While a download runs, the user must confirm first. Confirming stops the download and
        // then opens the same player as the branch below.
        if (RecodeDateActivity.isDownloading) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(getActivity(),
                    getText(R.string.dialog_hint).toString(),
                    getActivity().getString(R.string.recode_downloading),
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            stopDownload();
                            Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                            Bundle recordBundle = new Bundle();
                            recordBundle.putString("did", deviceId);
                            recordBundle.putInt("ch", RecodeDateActivity.currentChannel);
                            recordBundle.putLong("playback_time", startTime);
                            recordBundle.putInt("index", position);
                            recordBundle.putString("way", "recode");
                            recordBundle.putByteArray("time", time);
                            recordBundle.putInt("camindex", RecodeDateActivity.currentChannel);
                            intent.putExtras(recordBundle);
                            startActivity(intent);
                        }
                    });
        } else {
            Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
            Bundle recordBundle = new Bundle();
            recordBundle.putString("did", deviceId);
            recordBundle.putInt("ch", RecodeDateActivity.currentChannel);
            recordBundle.putLong("playback_time", startTime);
            recordBundle.putInt("index", position);
            recordBundle.putString("way", "recode");
            recordBundle.putByteArray("time", time);
            recordBundle.putInt("camindex", RecodeDateActivity.currentChannel);
            intent.putExtras(recordBundle);
            startActivity(intent);
        }
    }

    @Override
    public void onDeleteClick(final int position, final int index) {
        final MessageDialog dialog = new MessageDialog();
        dialog.showConfirmDialog(getActivity(),
                getText(R.string.dialog_hint).toString(),
                context.getString(R.string.host_delete_dev),
                getText(R.string.cancel).toString(),
                getText(R.string.ok).toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // index addresses albums and position addresses the row in recordItems.
                        // The stem leaves downloadedNames before the file is checked.
                        final AlbumBean album = albums.get(index);
                        File file = new File(album.getPath());
                        downloadedNames.remove(album.getName().substring(0, album.getName().indexOf(".mp4")));
                        // The row returns to the remote-only state (0) only if the file was
                        // actually found and deleted; its album entry goes with it.
                        if (file.exists()) {
                            file.delete();
                            albums.remove(index);
                            // Deleting album k shifts the later albums down, so every row whose
                            // stored index is above k drops by one. For example, deleting album 2
                            // turns index 4 into 3.
                            for (Map<String, Object> item : recordItems) {
                                Object stored = item.get("index");
                                if (stored != null && Integer.parseInt(stored.toString()) > index) {
                                    item.put("index", String.valueOf(Integer.parseInt(stored.toString()) - 1));
                                }
                            }
                            recordItems.get(position).put("totalSize", 0);
                            recordItems.get(position).put("currentSize", 0);
                            recordItems.get(position).put("size", 0);
                            recordItems.get(position).put("statue", 0);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onPlayClick(final int position, final String way, final int index) {
        // Uses the same confirm-then-stop check as onRecordClick. The local player gets the row
        // position, the way and the album index.
        if (RecodeDateActivity.isDownloading) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(getActivity(),
                    getText(R.string.dialog_hint).toString(),
                    getActivity().getString(R.string.recode_downloading),
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            stopDownload();
                            Intent intent = new Intent(getActivity(), VideoPalyActivity.class);
                            intent.putExtra("postion", position);
                            intent.putExtra("way", way);
                            intent.putExtra("index", index);
                            startActivity(intent);
                        }
                    });
        } else {
            Intent intent = new Intent(getActivity(), VideoPalyActivity.class);
            intent.putExtra("postion", position);
            intent.putExtra("way", way);
            intent.putExtra("index", index);
            startActivity(intent);
        }
    }

    @Override
    public void onDownloadClick(int index) {
        RecodeDateActivity.isDownloading = true;
        // Only one download at a time: a request while downloadingIndex is set only shows a toast.
        if (downloadingIndex != -1) {
            ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.recode_downloading));
            return;
        }
        // The row goes to status 1 and the record is kept in currentRecord before the request, so
        // the 1585 reply can find both.
        downloadingIndex = index;
        recordItems.get(index).put("statue", 1);
        currentRecord = (ProtocolMessages.StatusRecord) recordItems.get(index).get("sRecordFile");
        adapter.replaceRecords(recordItems);
        if (isDeviceReady(getActivity(), host)) {
            // The record's channel value times 1000 goes to GmtTimestamp as the start of the file
            // to fetch. The same value followed by 000 names the local file.
            GmtTimestamp timeStamp = new GmtTimestamp(currentRecord.channel * 1000L);
            byte[] body = TimedIntBytes.toBytes(RecodeDateActivity.currentChannel, timeStamp);
            // 1584：开始下载
            CommandRequest command = new CommandRequest(deviceId,
                    0,
                    1584, body);
            client.sendCommand(command);
        } else {
            // Device not ready: the marks are undone so the row is back on the device only and
            // another download can start.
            downloadingIndex = -1;
            RecodeDateActivity.isDownloading = false;
            recordItems.get(index).put("statue", 0);
            adapter.replaceRecords(recordItems);
        }
    }

    /**
     * 请求回调值
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 comes from the SelectDayActivity launch in onClick. Only a non-empty date
        // replaces the current one. onResume runs after this and, seeing pickingDay, requests that
        // date's list.
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK && data != null) {
            if (!data.getExtras().getString("date").equals("")) {
                date = data.getExtras().getString("date");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 切换查询日期
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // One dialog object is built per click; only the branch that asks for confirmation uses
        // it.
        final MessageDialog dialog = new MessageDialog();
        switch (v.getId()) {
            case R.id.tv_this_day:
                //跳转日期选择页面，查询所选日期有录像
                if (RecodeDateActivity.isDownloading) {
                    dialog.showConfirmDialog(getActivity(),
                            getText(R.string.dialog_hint).toString(),
                            getActivity().getString(R.string.recode_downloading),
                            getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    stopDownload();
                                    pickingDay = true;
                                    Intent intent = new Intent(getActivity(), SelectDayActivity.class);
                                    intent.putExtra("flag", dayFlags);
                                    intent.putExtra("_did", deviceId);
                                    intent.putExtra("ch", RecodeDateActivity.currentChannel);
                                    intent.putExtra("type", mode);
                                    startActivityForResult(intent, 1);
                                }
                            });
                } else {
                    pickingDay = true;
                    Intent intent = new Intent(getActivity(), SelectDayActivity.class);
                    intent.putExtra("flag", dayFlags);
                    intent.putExtra("_did", deviceId);
                    intent.putExtra("ch", RecodeDateActivity.currentChannel);
                    intent.putExtra("type", mode);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.tv_last_day:
                if (RecodeDateActivity.isDownloading) {
                    dialog.showConfirmDialog(getActivity(),
                            getText(R.string.dialog_hint).toString(),
                            getActivity().getString(R.string.recode_downloading),
                            getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    stopDownload();
                                    loadingDialog = new CountdownProgressDialog(getActivity(),
                                            getActivity().getString(R.string.dialog_loading), false);
                                    loadingDialog.show();
                                    // The new date is one day before the label's text, not before
                                    // date. queryRecordsByDate then writes it back to the label.
                                    date = LanguageUtil.addDays(thisDayText.getText().toString(), -1);
                                    queryRecordsByDate(RecodeDateActivity.currentChannel);
                                }
                            });
                } else {
                    loadingDialog = new CountdownProgressDialog(getActivity(),
                            getActivity().getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    date = LanguageUtil.addDays(thisDayText.getText().toString(), -1);
                    queryRecordsByDate(RecodeDateActivity.currentChannel);
                }
                break;
            case R.id.tv_next_day:
                //获取用户选择的日期跟当前日期时间戳确定不大于当前日期
                Date thisDay = LanguageUtil.parseDate(thisDayText.getText().toString());
                Date currentDay = LanguageUtil.parseDate(LanguageUtil.formatDate(new Date()));
                if (thisDay.getTime() >= currentDay.getTime()) {
                    ProtocolMessages.showToast(getActivity(), context.getString(R.string.recode_list_serch_befor));
                    return;
                }
                if (RecodeDateActivity.isDownloading) {
                    dialog.showConfirmDialog(getActivity(),
                            getText(R.string.dialog_hint).toString(),
                            getActivity().getString(R.string.recode_downloading),
                            getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    stopDownload();
                                    loadingDialog = new CountdownProgressDialog(getActivity(),
                                            getActivity().getString(R.string.dialog_loading), false);
                                    loadingDialog.show();
                                    date = LanguageUtil.addDays(thisDayText.getText().toString(), 1);
                                    queryRecordsByDate(RecodeDateActivity.currentChannel);
                                }
                            });
                } else {
                    loadingDialog = new CountdownProgressDialog(getActivity(),
                            getActivity().getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    date = LanguageUtil.addDays(thisDayText.getText().toString(), 1);
                    queryRecordsByDate(RecodeDateActivity.currentChannel);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a client the method returns early, leaving host and downloadedNames unset.
        client = DeviceClient.getInstance();
        if (client == null) {
            ProtocolMessages.showToast(getActivity(), getString(R.string.init_fail));
            return;
        }
        // The download listener is registered once here. The reply callback is set in onResume and
        // cleared in onPause.
        client.setDownloadListener(deviceId, this);
        host = HostFragment.findHost(this.getContext(), deviceId);
        // The folder listing gives the saved stems that the list reply is compared against. It is
        // null if the folder can't be read.
        String path = AppUtils.ensureVideoDir(getActivity(), deviceId);
        //扫描视频文件路径，录像去重
        downloadedNames = scanLocalRecordings(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.layout_recode_list, container, false);
        thisDayText = (TextView) mView.findViewById(R.id.tv_this_day);
        lastDayText = (TextView) mView.findViewById(R.id.tv_last_day);
        nextDayText = (TextView) mView.findViewById(R.id.tv_next_day);
        thisDayText.setOnClickListener(this);
        lastDayText.setOnClickListener(this);
        nextDayText.setOnClickListener(this);
        // The page starts on today; the first resume's month query may move date to the last day
        // with recordings.
        date = LanguageUtil.getToday();
        thisDayText.setText(date);
        listView = (ListView) mView.findViewById(R.id.lv_recode);
        // Gets the static row list. The handlers push changes to it through replaceRecords,
        // updateRecord or notifyDataSetChanged.
        adapter = new RecordListAdapter2(getActivity(), recordItems);
        adapter.setPlayListener(this);
        listView.setAdapter(adapter);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static state is reset here because it outlives this instance, so the next fragment
        // starts with no download and no rows.
        downloadingIndex = -1;
        recordItems.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the client callback set in onResume.
        client.setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        client.setCallback(this);
        // Chooses what to request. The first resume sends the month query. A return from
        // SelectDayActivity lists the picked date and clears pickingDay. Any other resume lists
        // date again. A negative currentChannel sends nothing.
        if (isDeviceReady(context, host)) {
            if (RecodeDateActivity.currentChannel >= 0) {
                if (!pickingDay) {
                    if (firstResume) {
                        firstResume = false;
                        requestRecordFile(RecodeDateActivity.currentChannel, date);
                    } else {
                        queryRecordsByDate(RecodeDateActivity.currentChannel);
                    }
                } else {
                    pickingDay = false;
                    queryRecordsByDate(RecodeDateActivity.currentChannel);
                }
            }
        } else {
            ProtocolMessages.showToast(getActivity(), getActivity().getString(R.string.host_dev_reconnect));
        }
    }

    @Override
    public void onDownloadFinished(int code, String path) {
        // Packs {code, path} as strings for progressHandler's what 0.
        String[] pram = new String[2];
        pram[0] = String.valueOf(code);
        pram[1] = path;
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = pram;
        progressHandler.sendMessage(msg);
    }

}
