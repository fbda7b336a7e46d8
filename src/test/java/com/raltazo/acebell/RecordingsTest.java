/*
 * Robolectric tests for a device's recordings: TimeLinePlaybackActivity with its SelectDayActivity
 * day picker, EventList00Activity with download, day delete and play, RecodeDateActivity with its
 * file list and record plan, and the PlayRecordActivity and VideoPalyActivity players.
 * startStandIns logs in and registers one device with a BackendServer and a DeviceStandIn. Each
 * test then sets a door type through deviceOnline, which opens the main screen with the device
 * online, and opens its screen with "_did" and an index extra. Expected counts come from
 * device.recordings(DID), the device's recording start times, so the assertions follow whatever
 * recordings the device holds.
 */
package com.raltazo.acebell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zjun.widget.TimeRuleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.recode.HostFragment;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's recordings: the timeline, the event list (download, delete a day, play) and the player's end of clip. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        // a test crossing midnight would look for today's recordings on another day
        LocalDateTime now = LocalDateTime.now();
        // left is the time to the next midnight in milliseconds. If it is under a minute, for
        // example 40 000 ms, the test sleeps 41 000 ms and so starts on the new day.
        long left = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
        if (left < 60_000) Thread.sleep(left + 1000);
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    /** The main screen with the device online and its door station of that type listed. */
    private void deviceOnline(int doorType) throws Exception {
        // The type is set on the device before openMainOnline, so the login already reports it.
        device.setDoorType(DID, doorType);
        Waits.openMainOnline();
    }

    /**
     * cam_index 0 picks the first camera. The expected count is compared with the adapter count
     * once loading has finished.
     */
    private EventList00Activity eventList(int expected) throws Exception {
        Intent intent = new Intent().putExtra("_did", DID).putExtra("cam_index", 0);
        EventList00Activity list = Waits.open(EventList00Activity.class, intent);
        ListView rows = list.findViewById(R.id.ls_event);
        assertTrue("the day's events are listed", Waits.waitFor(() -> rows.getAdapter().getCount() == expected));
        return list;
    }

    /**
     * Asks the adapter for a fresh row view on each call, so taps act on the event's current
     * state.
     */
    private static View row(EventList00Activity list, int position) {
        ListView rows = list.findViewById(R.id.ls_event);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The device's recordings since that time. */
    private int recordingsSince(LocalDateTime since) {
        // Counts recordings strictly after since. Tests pass now minus one day and compare the
        // result with the event list's row count.
        int n = 0;
        for (LocalDateTime t : device.recordings(DID)) if (t.isAfter(since)) n++;
        return n;
    }

    @Test
    public void theTimelineShowsTodaysRecordingsAndPlaysTheNewest() throws Exception {
        deviceOnline(100);
        LocalDateTime newest = null;
        // Keeps the last match, so the newest of today's recordings is chosen by relying on
        // recordings(DID) being oldest first.
        for (LocalDateTime t : device.recordings(DID)) if (t.toLocalDate().equals(LocalDate.now())) newest = t;
        assertNotNull(newest);
        TimeLinePlaybackActivity timeline = Waits.open(TimeLinePlaybackActivity.class, new Intent().putExtra("_did", DID).putExtra("dev_index", 0));

        // formatTimeHHmmss turns seconds of the day into HH:mm:ss; 47107 seconds, for example,
        // gives "13:05:07".
        String start = TimeRuleView.formatTimeHHmmss(newest.toLocalTime().toSecondOfDay());
        TextView time = timeline.findViewById(R.id.tv_time);
        assertTrue("the ruler stands at the newest recording", Waits.waitFor(() -> start.equals(time.getText().toString())));
        int pause = R.mipmap.live_record_pause;
        android.widget.ImageView play = timeline.findViewById(R.id.iv_record_play);
        // While playing, the button shows the pause image, so a drawable created from
        // live_record_pause means playback started.
        assertTrue("the device plays it", Waits.waitFor(() -> play.getDrawable() != null && shadowOf(play.getDrawable()).getCreatedFromResId() == pause));
    }

    /** The day grid SelectDayActivity shows (MyCalendar on CalendarAdapter). */
    private static android.widget.GridView dayGrid(View root) {
        // Returns the first GridView found under root.
        return (android.widget.GridView) Waits.find(root, v -> v instanceof android.widget.GridView);
    }

    /**
     * Adapter items print as "yyyy-MM,day,flag". The trailing comma after the day keeps day 1 from
     * matching days 10 to 19.
     */
    private static int cellOf(android.widget.GridView grid, String yearMonth, int day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).toString().startsWith(yearMonth + "," + day + ",")) return i;
        }
        throw new AssertionError("no cell for " + yearMonth + "-" + day);
    }

    @Test
    public void theDayPickerMarksTheDaysWithRecordingsAndItsMonthPickerAsksForAnotherMonth() throws Exception {
        deviceOnline(100);
        TimeLinePlaybackActivity timeline = Waits.open(TimeLinePlaybackActivity.class, new Intent().putExtra("_did", DID).putExtra("dev_index", 0));
        TextView time = timeline.findViewById(R.id.tv_time);
        // A time other than "00:00:00" shows the timeline has loaded before the day picker is
        // opened.
        assertTrue(Waits.waitFor(() -> !"00:00:00".equals(time.getText().toString()) && time.getText().length() > 0));
        Waits.tap(timeline.findViewById(R.id.ll_time_select));
        Intent pick = shadowOf(timeline).getNextStartedActivity();
        assertEquals(SelectDayActivity.class.getName(), pick.getComponent().getClassName());

        SelectDayActivity days = Waits.open(SelectDayActivity.class, pick);
        android.widget.GridView grid = dayGrid(days.getWindow().getDecorView());
        LocalDate today = LocalDate.now();
        String yearMonth = String.format("%04d-%02d", today.getYear(), today.getMonthValue());
        // The day of the last recording must be flagged ",1" in this month's grid.
        LocalDate recorded = device.recordings(DID).get(device.recordings(DID).size() - 1).toLocalDate();
        assertTrue(grid.getAdapter().getItem(cellOf(grid, yearMonth, recorded.getDayOfMonth())).toString().endsWith(",1"));
        // Uses day 1, or day 2 when today is the 1st, since today holds recordings. That day is
        // checked for ",0" only if no recording falls on it.
        int empty = today.getDayOfMonth() == 1 ? 2 : 1;
        boolean anyRecording = false;
        for (LocalDateTime t : device.recordings(DID)) anyRecording |= t.toLocalDate().equals(today.withDayOfMonth(empty));
        if (!anyRecording) assertTrue(grid.getAdapter().getItem(cellOf(grid, yearMonth, empty)).toString().endsWith(",0"));

        // the month picker: one month back, the device's flags of that month are shown
        days.findViewById(R.id.ll_month).performClick();
        android.app.Dialog months = ShadowDialog.getLatestDialog();
        assertTrue(months.isShowing());
        android.widget.NumberPicker wheel = findWheel(months.getWindow().getDecorView());
        // Wheel value 1 is one month back. After OK, either cell 10 or cell 20 must belong to the
        // earlier month, because the grid can begin with days of a neighbouring month.
        wheel.setValue(1);
        Waits.withText(months.getWindow().getDecorView(), days.getString(R.string.ok)).performClick();
        LocalDate before = today.minusMonths(1);
        String beforeMonth = String.format("%04d-%02d", before.getYear(), before.getMonthValue());
        assertTrue("the month before is shown", Waits.waitFor(() -> dayGrid(days.getWindow().getDecorView()).getAdapter().getItem(10).toString().startsWith(beforeMonth)
                || dayGrid(days.getWindow().getDecorView()).getAdapter().getItem(20).toString().startsWith(beforeMonth)));

        // back to this month, a day with recordings is chosen
        days.findViewById(R.id.ll_month).performClick();
        months = ShadowDialog.getLatestDialog();
        // Value 0 returns to the current month.
        findWheel(months.getWindow().getDecorView()).setValue(0);
        Waits.withText(months.getWindow().getDecorView(), days.getString(R.string.ok)).performClick();
        assertTrue(Waits.waitFor(() -> dayGrid(days.getWindow().getDecorView()).getAdapter().getItem(20).toString().startsWith(yearMonth)));
        android.widget.GridView now = dayGrid(days.getWindow().getDecorView());
        int cell = cellOf(now, yearMonth, recorded.getDayOfMonth());
        // Clicking a day with recordings finishes the picker with a "date" extra in
        // LocalDate.toString form, yyyy-MM-dd.
        now.performItemClick(now.getAdapter().getView(cell, null, now), cell, cell);
        assertTrue(days.isFinishing());
        assertEquals(recorded.toString(), shadowOf(days).getResultIntent().getStringExtra("date"));
    }

    private static android.widget.NumberPicker findWheel(View root) {
        // Only a visible NumberPicker counts, so a hidden wheel in the same dialog is skipped.
        return (android.widget.NumberPicker) Waits.find(root, v -> v instanceof android.widget.NumberPicker && v.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDownloadedEventIsSavedAndOpensInTheVideoPlayer() throws Exception {
        deviceOnline(100);
        EventList00Activity list = eventList(recordingsSince(LocalDateTime.now().minusDays(1)));

        Waits.tap(row(list, 0).findViewById(R.id.recode_state));
        // eventRecords is a static list, and row 0 is its first event. The test waits for
        // download_status to reach 4, the value it treats as the end of the download.
        AVIOCTRLDEFs.SAvEvent2 first = EventList00Activity.eventRecords.get(0);
        assertTrue("the download ends", Waits.waitFor(() -> first.download_status == 4));
        File saved = new File(first.event_file_download_path);
        assertTrue(saved.isFile());
        // The saved file's length must equal the event_file_all_size the device announced, and it
        // must be non-zero.
        assertEquals(first.event_file_all_size, saved.length());
        assertTrue(saved.length() > 0);

        // Once the file exists, the same control opens VideoPalyActivity, whose title is the
        // file's name.
        Waits.tap(row(list, 0).findViewById(R.id.recode_state));
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPalyActivity.class.getName(), play.getComponent().getClassName());
        VideoPalyActivity player = Waits.open(VideoPalyActivity.class, play);
        assertEquals(saved.getName(), ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void deletingADayRemovesItsRecordingsFromTheDevice() throws Exception {
        deviceOnline(100);
        LocalDate today = LocalDate.now();
        int before = device.recordings(DID).size();
        EventList00Activity list = eventList(recordingsSince(LocalDateTime.now().minusDays(1)));

        // The delete menu item opens a date dialog. Idling the looper lets it show before it is
        // looked up.
        shadowOf(list).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = (DatePicker) Waits.find(picker.getWindow().getDecorView(), v -> v instanceof DatePicker);
        // DatePicker months start at 0, hence getMonthValue() - 1.
        date.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Every recording of today must be gone from the device and the total must shrink. The
        // success toast is then taken.
        assertTrue("the device drops the day", Waits.waitFor(() -> device.recordings(DID).stream().noneMatch(t -> t.toLocalDate().equals(today))));
        assertTrue(device.recordings(DID).size() < before);
        assertEquals(list.getString(R.string.host_delete_success), Waits.takeToast());
    }

    @Test
    public void aPlayedEventRunsToItsEndAndOffersToPlayAgain() throws Exception {
        // Door type 0 here, unlike the 100 used elsewhere.
        deviceOnline(0);
        EventList00Activity list = eventList(recordingsSince(LocalDateTime.now().minusDays(1)));
        Waits.tap(row(list, 0));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), intent.getComponent().getClassName());

        PlayRecordActivity player = Waits.open(PlayRecordActivity.class, intent);
        TextView total = player.findViewById(R.id.tv_all_time);
        // The clip's length shows as "00:0" plus one digit, so it is under ten seconds.
        assertTrue("the device tells the clip's length", Waits.waitFor(() -> total.getText().toString().startsWith("00:0")));
        View again = player.findViewById(R.id.ibtn_play_puase_center);
        assertEquals(View.GONE, again.getVisibility());
        boolean ended = false;
        // Up to four waits for the centre play button, so a clip longer than one waitFor timeout
        // still passes.
        for (int i = 0; i < 4 && !ended; i++) ended = Waits.waitFor(() -> again.getVisibility() == View.VISIBLE);
        assertTrue("the end of the clip shows the play button", ended);
        assertEquals(player.getString(R.string.play), ((TextView) player.findViewById(R.id.tv_play_pause)).getText().toString());
    }

    /** The device's recordings screen, opened with the extra it reads. */
    private RecodeDateActivity recordScreen() {
        return Waits.open(RecodeDateActivity.class, new Intent().putExtra("_did", DID));
    }

    @Test
    public void theRecordFilesOfTheLatestDayAreListedAndOneIsDownloadedAndPlayed() throws Exception {
        deviceOnline(100);
        // The latest day is the date of the last recording, and files counts the recordings on it.
        // That count is copied into expected so the lambda can use it.
        LocalDate latest = device.recordings(DID).get(device.recordings(DID).size() - 1).toLocalDate();
        int files = 0;
        for (LocalDateTime t : device.recordings(DID)) if (t.toLocalDate().equals(latest)) files++;
        int expected = files;
        RecodeDateActivity screen = recordScreen();
        ListView rows = screen.findViewById(R.id.lv_recode);
        assertTrue("the latest day's files are listed", Waits.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == expected));
        // tv_this_day shows months and days without leading zeros, hence the "yyyy-M-d" pattern.
        assertEquals(latest, LocalDate.parse(((TextView) screen.findViewById(R.id.tv_this_day)).getText().toString(),
                java.time.format.DateTimeFormatter.ofPattern("yyyy-M-d")));

        // The first tap on recode_statue downloads the file, and recode_delete becomes visible
        // once it is local. The second tap opens the local file.
        Waits.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_statue));
        assertTrue("the file is downloaded", Waits.waitFor(() -> rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_delete).getVisibility() == View.VISIBLE));
        Waits.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_statue));
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPalyActivity.class.getName(), play.getComponent().getClassName());
        VideoPalyActivity player = Waits.open(VideoPalyActivity.class, play);
        // The file sits in AppUtils.ensureVideoDir under the player's title, which starts with
        // recordPrefix and ends in ".mp4".
        File saved = new File(AppUtils.ensureVideoDir(screen, DID), ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(saved.getName().startsWith(RecodeDateActivity.recordPrefix) && saved.getName().endsWith(".mp4"));
        assertTrue(saved.length() > 0);

        // a row tapped plays that file from the device
        Waits.tap(rows.getAdapter().getView(0, null, rows));
        Intent remote = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), remote.getComponent().getClassName());
        PlayRecordActivity fromDevice = Waits.open(PlayRecordActivity.class, remote);
        TextView total = fromDevice.findViewById(R.id.tv_all_time);
        // "00:0[1-9]" means one to nine seconds, so the device reported a non-zero length.
        assertTrue("the device plays the file and tells its length", Waits.waitFor(() -> total.getText().toString().matches("00:0[1-9]")));
    }

    @Test
    public void aDownloadTappedWhileTheDeviceIsOfflineDoesNotHoldUpTheNextOne() throws Exception {
        // an alarm host (A1): the recordings screen logs it in again by itself when it comes back
        String did = "SDMC-000002-ABCDE";
        server.addDevice(ACCOUNT, did, "888888", "Hall", "A1");
        DeviceStandIn back = DeviceStandIn.start(0); // the device as it comes back: its recordings made in the same second
        // Sleeps to the next whole second. If 345 ms of the current second have passed, it sleeps
        // 655 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        device.setDoorType(did, 100);
        back.setDoorType(did, 100);
        deviceOnline(100);
        // online 2 for the new host shows it logged in before its recordings screen opens.
        assertTrue(Waits.waitFor(() -> HostFragment.findHost(null, did).online == 2));
        RecodeDateActivity screen = Waits.open(RecodeDateActivity.class, new Intent().putExtra("_did", did));
        ListView rows = screen.findViewById(R.id.lv_recode);
        assertTrue(Waits.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        // Stopping the first device drops the host to online 0. device now points at back, so
        // stopAll stops the device that is still running.
        device.stop();
        device = back;
        assertTrue(Waits.waitFor(() -> HostFragment.findHost(null, did).online == 0));
        // This tap happens while the host is offline and brings up the offline dialog.
        Waits.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_statue));

        // The property is set before confirming, so the reconnect reaches back's port.
        System.setProperty("acebell.device", "127.0.0.1:" + back.getPort());
        Waits.confirm(); // the offline dialog's OK connects again
        assertTrue(Waits.waitFor(() -> HostFragment.findHost(null, did).online == 2));
        // A new download after reconnecting must complete even though the earlier tap was made
        // while offline.
        Waits.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_statue));
        assertTrue("the file is downloaded", Waits.waitFor(() -> rows.getAdapter().getView(0, null, rows).findViewById(R.id.recode_delete).getVisibility() == View.VISIBLE));
    }

    @Test
    public void theRecordPlanIsReadAndTheOneSavedIsKeptByTheDevice() throws Exception {
        deviceOnline(100);
        RecodeDateActivity screen = recordScreen();
        ListView rows = screen.findViewById(R.id.lv_recode);
        View planRow = screen.findViewById(R.id.rl_recode_date);
        // both pages have their answers: the files listed, the plan read (the device records always at first)
        assertTrue(Waits.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        // Settling after the file list lets the plan's answer be handled too. The plan row stays
        // hidden while the device records always.
        Waits.settle();
        assertEquals(View.GONE, planRow.getVisibility());

        screen.findViewById(R.id.tv_recode_mode_plan).performClick();
        android.widget.GridView halfHours = screen.findViewById(R.id.gv_time);
        // Cell 16 is marked. On reopening, it reads tag 1 while its neighbour 17 reads tag 0.
        halfHours.performItemClick(halfHours.getAdapter().getView(16, null, halfHours), 16, 16);
        ProtocolMessages.release();
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        // Saving the plan answers with the success toast.
        assertEquals(screen.getString(R.string.host_setting_success), Waits.latestToast());

        RecodeDateActivity again = recordScreen();
        View againRow = again.findViewById(R.id.rl_recode_date);
        // The plan row becoming visible shows that the device returned the saved plan instead of
        // always-on recording.
        assertTrue("the plan comes back from the device", Waits.waitFor(() -> againRow.getVisibility() == View.VISIBLE));
        android.widget.GridView cells = again.findViewById(R.id.gv_time);
        assertEquals(1, cells.getAdapter().getView(16, null, cells).findViewById(R.id.tv_time).getTag());
        assertEquals(0, cells.getAdapter().getView(17, null, cells).findViewById(R.id.tv_time).getTag());
    }

    @Test
    public void afterAFileIsPlayedAndLeftTheWholeWeekCanBePlanned() throws Exception {
        deviceOnline(100);
        RecodeDateActivity screen = recordScreen();
        ListView rows = screen.findViewById(R.id.lv_recode);
        assertTrue(Waits.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        Waits.settle();
        // a file played from the device and left with Back: the screen is paused and resumed, its pages kept
        Waits.tap(rows.getAdapter().getView(0, null, rows));
        // Opening and closing the player pauses and resumes the recordings screen before its plan
        // is edited.
        Waits.close(Waits.open(PlayRecordActivity.class, shadowOf(screen).getNextStartedActivity()));

        screen.findViewById(R.id.tv_recode_mode_plan).performClick();
        // tv_week is looked up inside ll_recode_title, because ls_week rows reuse the same id.
        screen.findViewById(R.id.ll_recode_title).findViewById(R.id.tv_week).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = screen.findViewById(R.id.ls_week);
        assertEquals("the seven days are listed", 7, days.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            TextView day = days.getAdapter().getView(i, null, days).findViewById(R.id.tv_week);
            // Each of the seven days shows recode_setting_week_time_select1 as its left compound
            // drawable.
            assertEquals("day " + i + " is planned all day", R.mipmap.recode_setting_week_time_select1,
                    shadowOf(day.getCompoundDrawables()[0]).getCreatedFromResId());
        }
    }
}
