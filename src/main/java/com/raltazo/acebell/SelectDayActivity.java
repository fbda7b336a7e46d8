/*
 * Lets the user pick a day from a month calendar whose days are marked by per-day flag bytes from
 * a device, and returns the chosen day to the caller. The caller's extras supply the device id,
 * channel, type, starting day and an initial flag array; onCreate reads them, builds a list of the
 * current and 36 earlier months, and draws the calendar. Changing month with the arrow buttons or
 * the month picker sends request 1287 for that year and month, and the 1288 reply refills the
 * flags and redraws the calendar. Device callbacks become Messages for a main-thread Handler, and
 * connection state lives in the shared HostDevBean.online field, which ensureConnected checks
 * before any request.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.codec.BitUtil;
import app.codec.LanguageUtil;
import app.db.ConfigStore;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.PasswordInputDialog;
import app.util.ByteUtil;
import app.util.ProtocolMessages;

import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.ui.MyCalendar;

import app.device.CommandRequest;
import app.device.DeviceCallback;
import app.device.DeviceClient;
import app.device.DeviceEvent;
import app.device.DeviceInfo;
import app.device.ResponseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SelectDayActivity extends AppCompatActivity implements MyCalendar.OnDaySelectListener , DeviceCallback , View.OnClickListener {
    LinearLayout llNotes,llMonth;
    private MyCalendar calendarView;
    private LinearLayout llContainer;
    private TextView tvTitle;
    private SimpleDateFormat dateFormat;
    private String today;

    private TextView btnPreviewMonth;
    private TextView btnNextMonth,tvYear,tvMonth;
    private int currentYear;
    private int currentMonth;
    private Calendar calendar;
    /**
     * Months between the displayed month and today's month: 0 is the current month and -36 the
     * oldest allowed, matching the 37 entries of options1Items.
     */
    private int monthOffset=0;
    /**
     * One byte per day of the displayed month, starting at index 0 for day 1; it is replaced on
     * every 1288 reply and handed back to the caller with the chosen date.
     */
    private byte flag[];
    private String did;
    private int ch,type;
    /**
     * When true, the first connection check in the month and day handlers is skipped, but a month
     * request is still sent only if ensureConnected passes.
     */
    private boolean iscloudflag=false;
    private HostDevBean hostDev;
    /**
     * Day the calendar opens on, taken from the "selday" extra and split by LanguageUtil into
     * year, month and day.
     */
    private String selectedDay="";
    private DeviceClient client;
    private CountdownProgressDialog loadingDialog;
    private TextView tvSun,tvMon,tvTue,tvWed,tvThu,tvFri,tvSat;
    /**
     * Entry i is the month i months before the current one, so a month picker index maps to
     * monthOffset as its negative.
     */
    private ArrayList<String> options1Items=new ArrayList<>();//存放时间

    /**
     * Builds options1Items by stepping back one month at a time from the current month, 36 times,
     * giving 37 entries in "yyyy-MM" form, newest first.
     */
    private void initMonthOptions(){

        String selectmonth=LanguageUtil.getCurrentMonth();
        options1Items.add(selectmonth);
        // The current-month string is read by position: characters 0-3 are the year and 5-6 the
        // two-digit month.
        int currentYear=Integer.parseInt(selectmonth.substring(0,4));
        int currentMonth=Integer.parseInt(selectmonth.substring(5,7));

        // Month 1 wraps to 12 and lowers the year, so from month 02 the next entries are month 01
        // and then month 12 of the year before.
        for(int i=0;i<36;i++){
            if(currentMonth==1){
                currentMonth=12;
                currentYear--;
            }else currentMonth--;
            String temp;
            // Pads single-digit months with a zero so every entry keeps the month at characters
            // 5-6, which the picker handler parses later.
            if(currentMonth<10){
                temp=String.format("%d-0%d",currentYear,currentMonth);
            }else{
                temp=String.format("%d-%d",currentYear,currentMonth);
            }
            options1Items.add(temp);
        }
        Log.i("aaaa","options1Items:"+options1Items.toString());
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.select_day);
        llContainer = (LinearLayout) findViewById(R.id.ll);

        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnPreviewMonth = (TextView) findViewById(R.id.ibtn_preview_month);
        btnNextMonth =  (TextView) findViewById(R.id.ibtn_next_month);
        tvYear=(TextView)findViewById(R.id.tv_year);
        tvMonth=(TextView)findViewById(R.id.tv_month);
        llNotes = (LinearLayout) findViewById(R.id.ll_nt);

        // Weekday labels default to size 13 and shrink to 10 for Russian or 11 for Portuguese and
        // Spanish; the last matching check wins.
        int textsize = 13;
        if(LanguageUtil.getLanguage(this).contains("ru")){
            textsize = 10;
        }
        if(LanguageUtil.getLanguage(this).contains("pt")||LanguageUtil.getLanguage(this).contains("es")){
            textsize = 11;
        }
        tvSun = (TextView) findViewById(R.id.tv_sun);
        tvMon = (TextView) findViewById(R.id.tv_mon);
        tvTue = (TextView) findViewById(R.id.tv_tue);
        tvWed = (TextView) findViewById(R.id.tv_wen);
        tvThu = (TextView) findViewById(R.id.tv_thu);
        tvFri = (TextView) findViewById(R.id.tv_fri);
        tvSat = (TextView) findViewById(R.id.tv_sat);
        tvSun.setTextSize(textsize);
        tvMon.setTextSize(textsize);
        tvTue.setTextSize(textsize);
        tvWed.setTextSize(textsize);
        tvThu.setTextSize(textsize);
        tvFri.setTextSize(textsize);
        tvSat.setTextSize(textsize);
        llMonth=(LinearLayout) findViewById(R.id.ll_month);
        llMonth.setOnClickListener(this);
        Calendar calendarnew = Calendar.getInstance();//获得当前日期对象
        // Calendar months are zero-based, so one is subtracted from the month parsed out of
        // selectedDay.
        calendarnew.set(LanguageUtil.getYear(selectedDay), LanguageUtil.getMonth(selectedDay)-1, LanguageUtil.getDayOfMonth(selectedDay), 12, 0, 0);
        currentYear = calendarnew.get(Calendar.YEAR);
        // Adding one turns the zero-based Calendar month into 1-12, the form used by the labels
        // and the request payload.
        currentMonth=calendarnew.get(Calendar.MONTH)+1;
        if(currentMonth==0){
            // The month label always carries a leading dash, which the request code strips with
            // substring(1) before parsing the number.
            tvMonth.setText("-12");
            tvYear.setText(String.valueOf(currentYear-1));
        }else if(currentMonth<10){
            tvMonth.setText("-0"+currentMonth);
            tvYear.setText(String.valueOf(currentYear));
        }else{
            tvMonth.setText("-"+String.valueOf(currentMonth));
            tvYear.setText(String.valueOf(currentYear));
        }
        calendar=calendarnew;
        // Counts whole months from today to the displayed month; a day two months before today
        // gives (0)*12 + (-2) = -2. It needs today, so onCreate must set today before calling
        // initViews.
        monthOffset=(int) (currentYear-Integer.parseInt(today.substring(0,4)))*12 + (currentMonth-Integer.parseInt(today.substring(5,7)));
        Log.d("aaaa","year: "+tvYear.getText().toString());
        Log.d("aaaa","month: "+tvMonth.getText().toString());
        // One listener class serves both arrows; the step of -1 or 1 picks the direction.
        btnPreviewMonth.setOnClickListener(new MonthStepListener(-1));
        btnNextMonth.setOnClickListener(new MonthStepListener(1));
        init();
    }
    /**
     * Adds a new MyCalendar filled with the flags and day from the intent; later months are drawn
     * through updateMonth in the 1288 handler instead of building a new view.
     */
    private void init() {
        calendarView = new MyCalendar(this);
        calendarView.setData(flag,selectedDay, true);
        calendarView.setOnDaySelectListener(this);
        llContainer.addView(calendarView);
    }
    /**
     * Moves the display one month back or forward, updates the labels and calendar field, then
     * asks the device for that month's flags.
     */
    class MonthStepListener implements View.OnClickListener{

        private int step;
        public  MonthStepListener(int step){
            this.step = step;
        }
        @Override
        public void onClick(View v) {
            // A device that is not ready (online other than 2) stops the click here, and
            // ensureConnected shows the matching toast or password dialog.
            if(!iscloudflag) if(!ensureConnected(SelectDayActivity.this,hostDev)) return;
            if(step==-1){
                // Stops at 36 months back, the oldest month offered in options1Items.
                if(monthOffset==-36){
                    ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.recode_list_serch_next));
                    return;
                }
                // The offset, month and year change together; month 1 stepping back becomes month
                // 12 of the previous year.
                monthOffset--;
                currentMonth--;
                if(currentMonth<1){
                    currentMonth=12;
                    currentYear--;
                }
                String sYear=String.valueOf(currentYear);
                String sMonth=String.valueOf(currentMonth);
                // Rebuilds a Calendar on day 1 of the new month so getActualMaximum in the 1288
                // handler sees the right month length.
                Date date = LanguageUtil.parseDate(sYear+"-"+sMonth+"-01" );
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                int mon=mCalendar.get(mCalendar.MONTH)+1;
                if(mon==0){
                    tvMonth.setText("-12");
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)-1));
                }else if(mon<10){
                    tvMonth.setText("-0"+mon);
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                }else{
                    tvMonth.setText("-"+String.valueOf(mon));
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                }
                // The 1288 handler reads this field to know how many day bytes to copy, so it must
                // be set before the reply arrives.
                calendar=mCalendar;
            }else{
                // Forward steps stop at the current month, since an offset of 0 means the display
                // already shows it.
                if(monthOffset>=0){
                    ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.recode_list_serch_befor));
                    return;
                }
                currentMonth++;
                if(currentMonth>12){
                    currentMonth=1;
                    currentYear++;
                }
                String sYear=String.valueOf(currentYear);
                String sMonth=String.valueOf(currentMonth);
                Date date = LanguageUtil.parseDate(sYear+"-"+sMonth+"-01" );
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                // The offset is raised here only after the month passed the forward limit check
                // above.
                monthOffset++;
                int mon=mCalendar.get(mCalendar.MONTH)+1;
                if(mon==0){
                    tvMonth.setText("-12");
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)-1));
                }else if(mon<10){
                    tvMonth.setText("-0"+mon);
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                }else{
                    tvMonth.setText("-"+String.valueOf(mon));
                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                }
                calendar=mCalendar;
            }
            // The labels and offset have already moved even when this check fails and no request
            // is sent.
            if(ensureConnected(SelectDayActivity.this,hostDev)){
                // The loading dialog stays up until the 1288 handler dismisses it.
                loadingDialog=new CountdownProgressDialog(SelectDayActivity.this,getString(R.string.dialog_loading),true);
                loadingDialog.show();
                Log.d("aaaa","year: "+tvYear.getText().toString());
                Log.d("aaaa","month: "+tvMonth.getText().toString());
                // Payload is type, year, month and channel; the month number is read back from the
                // label without its leading dash, so "-03" sends 3.
                byte[] bytes=ProtocolMessages.FourIntBytes.toBytes(type, Integer.parseInt(tvYear.getText().toString()), Integer.parseInt(tvMonth.getText().toString().substring(1,tvMonth.getText().toString().length())),  ch);
                // Request 1287 asks the device for the day flags of one month; its reply arrives
                // as code 1288.
                CommandRequest commandRequest = new CommandRequest(did, 0, 1287, bytes);
                client.sendCommand(commandRequest);
            }
        }
    }

    /**
     * Runs on the main thread so device callbacks can safely change views. The message what holds
     * either a connection status (0-3) or a response code (16 or 1288) in one shared space.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle=msg.getData();
            int ret=0;
            byte[] resp=bundle.getByteArray("resp");
            String did=bundle.getString("did");
            HostDevBean hostDevBean=HostFragment.findHost(SelectDayActivity.this,did);
            // Messages for a device that no host entry matches, or without a device id, are
            // dropped.
            if(null==hostDevBean||null==did)return;
            switch (msg.what){
                case 0:
                    hostDevBean.online=0;
                    break;

                case 1:
                    hostDevBean.online=1;
                    break;

                // Status 2 moves the host to 1 and sends command 16 with the stored password
                // padded into a block; the device only counts as ready (online 2) once the command
                // 16 reply succeeds.
                case 2:
                    hostDevBean.online=1;
                    CommandRequest commandRequest = new CommandRequest(did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(hostDevBean.pw.getBytes()));
                    client.sendCommand(commandRequest);
                    break;

                case 3:
                    hostDevBean.online=3;
                    // Status 3 marks the password as rejected, so the next ensureConnected call
                    // opens the password dialog.
                    ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.connstus_wrong_password));

                    break;

                case 16:
                    // The first int of the command 16 reply is its result; 0 means the password
                    // was accepted.
                    ret = ByteUtil.readInt(resp, 0);
                    if(ret==0) {
                        hostDevBean.online = 2;
                        // A password that failed before and now works is written to ConfigStore so
                        // the corrected value is kept.
                        if(hostDevBean.iswrongpwd) {
                            hostDevBean.iswrongpwd = false;
                            ConfigStore.getInstance(SelectDayActivity.this).updatePassword(hostDevBean.pw,hostDevBean.id);
                        }
                        // Only replies for this screen's own device close its loading dialog and
                        // show a toast; other hosts just get their state updated.
                        if(did.equals(SelectDayActivity.this.did)) {
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(SelectDayActivity.this, getString(R.string.connstus_connected));
                            }
                        }
                    }else{
                        // A rejected password sets iswrongpwd, so a later success saves the new
                        // password, and the device is disconnected.
                        hostDevBean.iswrongpwd=true;
                        hostDevBean.online = 3;
                        client.disconnect(hostDevBean.did);
                        if(did.equals(SelectDayActivity.this.did)) {
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                ProtocolMessages.showToast(SelectDayActivity.this, getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                // Reply to request 1287: after 4 leading bytes it holds one byte per day of the
                // month.
                case 1288:
                    if(null!=loadingDialog){
                        loadingDialog.dismiss();
                        loadingDialog=null;
                    }
                    if(calendar!=null) {
                        // The copy length comes from the displayed month, so a 30-day month copies
                        // resp[4..33] into flag[0..29] and leaves flag[30] and flag[31] at zero.
                        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        flag = new byte[32];
                        System.arraycopy(resp, 4, flag, 0, day);
                        String bytestring=BitUtil.toBitString(flag);
                        // With no 1 bit in any day byte, a no-records toast is shown, but the
                        // calendar is still redrawn with the empty flags.
                        if(bytestring.lastIndexOf("1")<0){
                            ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.recode_no_recodes));
                        }
                        calendarView.updateMonth(calendar, flag);
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only for online value 2; every other value, including unknown ones, returns
     * false after giving the user feedback that matches the state.
     */
    public boolean ensureConnected(Context context, HostDevBean hostDeviceBean){
        final HostDevBean b=hostDeviceBean;
        if(b.online==2) return true;
        else if(b.online==1) {
            ProtocolMessages.showToast(context,context.getString(R.string.connstus_connecting));
            return false;
        }else if(b.online==3) {
            final PasswordInputDialog
            passwordInputDialog=new PasswordInputDialog();
            passwordInputDialog.showInputDialog(context, context.getString(R.string.host_input_correct_pwd), context.getString(R.string.cancel), context.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordInputDialog.dismissDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordInputDialog.dismissDialog();
                    String correctpwd=passwordInputDialog.getInputText();
                    b.pw=correctpwd;
                    // Setting 1 before sending makes repeated taps meanwhile show the connecting
                    // toast instead of another dialog.
                    b.online=1;
                    CommandRequest commandRequest = new CommandRequest(b.did, 0, 16, ProtocolMessages.PaddedBlockBytes.toBytes(correctpwd.getBytes()));
                    client.sendCommand(commandRequest);
                }
            });
            return false;
        }else if(b.online==0){
            ProtocolMessages.showToast(context,context.getString(R.string.connstus_disconnect));
            return false;
        }
        return false;
    }

    /**
     * Passes a device reply to the main thread, keeping the first response code as the message
     * what so the handler can switch on it.
     */
    @Override
    public void onResponse(DeviceEvent event) {
        if (null != event) {
            ResponseData r=event.response;
            byte[] resp= r.data;
            int[] types=r.codes;
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", resp);
            Message msg = handler.obtainMessage();
            msg.what = types[0];
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
    @Override
    public void onConnectionStatus(DeviceEvent event) {
        if (null != event) {
            String did = event.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            // Status messages carry no response bytes, so only the response cases in the handler
            // read resp.
            bundle.putByteArray("resp", null);
            Message msg = handler.obtainMessage();
            msg.what = event.status;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
    @Override
    public void onRequestSent(DeviceEvent event){
    }
    @Override
    public void onRequestDone(DeviceEvent event){
    }
    @Override
    public void onDeviceList(ArrayList<DeviceInfo> infos) {
    }
    @Override
    public void onDaySelected(View v, String date) {
        if(!iscloudflag) if(!ensureConnected(SelectDayActivity.this,hostDev)) return;
        String senddate = date.substring(0, date.lastIndexOf("-"));
        String s=date.substring(date.lastIndexOf("-")+1,date.length());
        try {
            // Days after today, or with a trailing segment of "0", show a no-files toast and keep
            // the screen open.
            if(dateFormat.parse(senddate).getTime()>dateFormat.parse(today).getTime()||s.equals("0")){
                ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.recode_no_recode_files));
                return;
            }else if((dateFormat.parse(senddate).getTime()-dateFormat.parse(today).getTime())/(1000*60*60*24)>90){
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Marks the tapped cell white on red just before the screen closes.
        TextView dateTextView = (TextView) v.findViewById(R.id.tv_calendar_day);
        dateTextView.setTextColor(getResources().getColor(R.color.white));
        dateTextView.setBackgroundColor(getResources().getColor(R.color.red));
        // Returns the yyyy-MM-dd date and the current flag array to the caller with RESULT_OK.
        Bundle bundle = new Bundle();
        bundle.putString("date", senddate);
        bundle.putByteArray("flag", flag);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_month) {
                if(!iscloudflag) if(!ensureConnected(SelectDayActivity.this,hostDev)) return;
                MonthPickerDialog<String> monthPickerDialog=new MonthPickerDialog<String>(this, new MonthPickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(int options1, int opt2, int opt3, View v) {
                        // Picking the month already shown does nothing and sends no request.
                        if(options1==0-monthOffset) return;
                        final String monthstr=options1Items.get(options1);
                        // Picker index i is i months back, so the offset becomes -i and the year
                        // and month come from characters 0-3 and 5-6 of that entry.
                        monthOffset=(0-options1);
                        currentYear=Integer.parseInt(monthstr.substring(0,4));
                        currentMonth=Integer.parseInt(monthstr.substring(5,7));
                        // Label updates, the calendar field and the 1287 request are posted to the
                        // main-thread handler after the picker callback returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Date date = LanguageUtil.parseDate(monthstr+"-01");
                                Calendar mCalendar = Calendar.getInstance();
                                mCalendar.setTime(date);
                                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                                int mon=mCalendar.get(mCalendar.MONTH)+1;
                                if(mon==0){
                                    tvMonth.setText("-12");
                                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)-1));
                                }else if(mon<10){
                                    tvMonth.setText("-0"+mon);
                                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                                }else{
                                    tvMonth.setText("-"+String.valueOf(mon));
                                    tvYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
                                }
                                calendar=mCalendar;

                                if(ensureConnected(SelectDayActivity.this,hostDev)){
                                    loadingDialog=new CountdownProgressDialog(SelectDayActivity.this,getString(R.string.dialog_loading),true);
                                    loadingDialog.show();
                                    Log.d("aaaa","year: "+tvYear.getText().toString());
                                    Log.d("aaaa","month: "+tvMonth.getText().toString());
                                    byte[] bytes=ProtocolMessages.FourIntBytes.toBytes(type, Integer.parseInt(tvYear.getText().toString()), Integer.parseInt(tvMonth.getText().toString().substring(1,tvMonth.getText().toString().length())),  ch);
                                    CommandRequest commandRequest = new CommandRequest(did, 0, 1287, bytes);
                                    client.sendCommand(commandRequest);
                                }
                            }
                        });
                    }
                },0-monthOffset);
                monthPickerDialog.show(options1Items);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_day);

        client=DeviceClient.getInstance();
        // Without a client the layout stays shown but no views are set up and no callback is
        // registered.
        if(null==client){
            ProtocolMessages.showToast(SelectDayActivity.this,getString(R.string.init_fail));
            return;
        }
        Intent intent = getIntent();
        if (null != intent) {
            flag = intent.getByteArrayExtra("flag");
            did = intent.getStringExtra("_did");
            ch = intent.getIntExtra("ch", 0);
            selectedDay=intent.getStringExtra("selday");
            type = intent.getIntExtra("type", 0);
            iscloudflag=intent.getBooleanExtra("iscloudflag",false);
            hostDev= HostFragment.findHost(SelectDayActivity.this,did);
        }
        Log.d("aaaa","onCreate: selday: "+selectedDay);
        // A device id that matches no stored host closes the screen before any view or request
        // depends on hostDev.
        if(hostDev==null){
            finish();
            return;
        }
        initMonthOptions();
        // today must be set here, before initViews, because initViews uses it to compute
        // monthOffset.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        today = dateFormat.format(new Date());//获取当前日期
        initViews();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (client != null) {
            client.setCallback(null);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        if (client != null) {
            client.setCallback(this);
        }
    }
}
