/*
 * The helpers keep static state across every test in the run: the list of opened screens and the
 * time of the last tap. The app also keeps device lists and records in static fields. So each test
 * must end with stop(), or closeApp() between accounts, or the next test starts with the previous
 * one's screens and data. A test usually calls server(), then device(), then loggedIn(), then an
 * open method, and ends with stop(). Waiting always alternates a short real sleep with running the
 * main looper's tasks by hand, because replies arrive on socket threads.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.gcm.MyFirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.device.DeviceClient;
import app.recode.BaseInfoFragment;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.ui.CountdownProgressDialog;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' shared helpers. What the tests wait for: replies of the stand-ins come on background threads and reach the
 * screens through the main looper, so the tests poll, letting the main looper run between polls (up to 10 s). And the
 * steps several tests take: starting the stand-ins, logging in, opening screens, tapping, asking for a verification code.
 */
public final class Waits {

    /** The screens open() opened, closed by stop(). */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /** The phone's clock at the last tap(). */
    private static long lastTap;

    private Waits() {
    }

    /** Polls until condition holds or 10 s have passed (a busy machine is slow); returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. The condition is checked before each sleep, so
        // one that already holds returns without sleeping.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers whatever was posted during the final sleep, and the condition is
        // read once more so a late success still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Starts the backend stand-in and points the app at it. */
    public static BackendServer server() throws IOException {
        ProtocolMessages.release();
        // The port is read back rather than fixed, and it goes into the property below.
        BackendServer server = BackendServer.start(0);
        // stop() clears this property again, so the next test's server() sets it anew.
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Starts the device stand-in and points the app at it. */
    public static DeviceStandIn device() throws IOException {
        DeviceStandIn device = DeviceStandIn.start(0);
        System.setProperty("acebell.device", "127.0.0.1:" + device.getPort());
        return device;
    }

    /** Closes the screens open() opened and lets go what the app keeps while it runs, as its process ends. */
    public static void closeApp() {
        // Screens close newest first, as a back stack unwinds. Those already destroyed, by close()
        // or earlier, are skipped so each is destroyed once.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        // What follows resets the app's process-wide state: the device client singleton and the
        // static lists and collections of several screens. Without it, devices and records from
        // one test or account would show in the next.
        DeviceClient.getInstance().release();
        HostFragment.hostDevices.clear();
        MainActivity.moreServices = new ArrayList<>();
        MainActivity.serviceDataList = new ArrayList<>();
        MainActivity.proDataList = new ArrayList<>();
        MainActivity.addressList = new ArrayList<>();
        EventList00Activity.eventRecords.clear();
        SensorListActivity.sensorList.clear();
    }

    /** Closes the app, stops the stand-ins (either may be null) and unsets their addresses. */
    public static void stop(BackendServer server, DeviceStandIn device) {
        closeApp();
        if (device != null) device.stop();
        if (server != null) server.stop();
        System.clearProperty("acebell.server");
        System.clearProperty("acebell.device");
    }

    /** Opens a screen as Android does; stop() closes it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives create through resume and visible. The controller is kept so that closeApp
        // or close can later drive pause, stop and destroy.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Runs the tasks the screen posted while starting, such as its first requests.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Opens a screen and lets the answers to what it asks for on opening reach it. */
    public static <T extends Activity> T openSettled(Class<T> type, Intent intent) throws InterruptedException {
        T screen = open(type, intent);
        settle();
        return screen;
    }

    /** Leaves a screen open() opened, as Back does: it closes and the one opened before it comes back. */
    public static void close(Activity screen) {
        // The loop stops above index 0, because the first screen has nothing before it to bring
        // back, so close() never closes it. A closed controller stays in the list, and closeApp
        // skips it later because it is destroyed.
        for (int i = screens.size() - 1; i > 0; i--) {
            if (screens.get(i).get() == screen) {
                screens.get(i).pause().stop().destroy();
                // pause then resume runs the earlier screen's onResume again, as when it returns
                // to the front.
                screens.get(i - 1).pause().resume();
            }
        }
    }

    /** Opens the main screen and waits for the device list's reply. */
    public static MainActivity openMain() throws InterruptedException {
        MainActivity main = open(MainActivity.class, new Intent());
        waitForDeviceList();
        return main;
    }

    /** Waits for the device list's reply: the list's loading dialog is gone (a toast the reply shows is up by then). */
    public static void waitForDeviceList() throws InterruptedException {
        // The check holds whenever no loading dialog is showing, including before one has
        // appeared. So call it only once the request has been made, as openMain does after open()
        // has idled.
        assertTrue("the device list's reply", waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof CountdownProgressDialog && d.isShowing())));
    }

    /** The main screen once the account's first device is online (its row says so) with its door stations known. */
    public static MainActivity openMainOnline() throws InterruptedException {
        MainActivity main = openMain();
        String connected = main.getString(R.string.connstus_connected);
        // The row is checked for null first, because the list is empty until the reply arrives;
        // all three parts must hold in the same poll.
        assertTrue("the device comes online", waitFor(() -> HostFragmentTest.row(main, 0) != null
                && connected.equals(HostFragmentTest.text(HostFragmentTest.row(main, 0), R.id.tv_dev_state))
                && !HostFragment.hostDevices.get(0).getstCamList().isEmpty()));
        return main;
    }

    /**
     * Taps a view a second after the last tap, as a user does, past the app's guard against double taps. The phone's
     * clock runs on from test to test, as a phone's does (Robolectric starts each test's anew).
     */
    public static void tap(View view) {
        // behind is positive when this test's fresh clock is earlier than the last tap of a prior
        // test. Example: last tap at 5000 ms and now at 100 ms, so the clock moves 4900 ms forward
        // before the one-second idle.
        long behind = lastTap - SystemClock.elapsedRealtime();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        // idleFor moves the clock a second and runs the tasks due in it, so taps are always at
        // least 1000 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lastTap = SystemClock.elapsedRealtime();
        view.performClick();
    }

    /** Presses the right-hand (OK) button of the dialog on top. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        dialog.findViewById(R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the choice list (lv_list) of the dialog on top. */
    public static void pick(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // Passes row as both position and id, so the list's item listener gets the row index
        // either way.
        list.performItemClick(null, row, row);
    }

    /** The first view under root (root too) that matches, null if none. */
    public static View find(View root, Predicate<View> match) {
        // Depth-first and pre-order: the root is tested before its children, and children in index
        // order, so the first match in that order wins.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root that shows text (a dialog's or a sheet's button). */
    public static View withText(View root, String text) {
        // contentEquals compares the characters, so styled text matches a plain string too.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The little-endian int at offset of what the device was sent. */
    public static int intAt(byte[] data, int offset) {
        // Example: the bytes 01 00 00 00 at offset give 1. getInt throws IndexOutOfBoundsException
        // when fewer than four bytes remain from offset.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    /** Asserts that a row of a screen is on it, at a height a finger can tap (48 dp), and shows a label. */
    public static void assertRowShown(View row) {
        String name = row.getResources().getResourceEntryName(row.getId());
        // 48 dp becomes pixels through the display density, and the -1 allows a pixel of rounding.
        // At density 1.5 the limit is 72 px, and a row of 71 px still passes.
        assertTrue(name + " is on screen at 48 dp", row.isShown() && row.getHeight() >= 48 * row.getResources().getDisplayMetrics().density - 1);
        // The label may be any shown, non-empty TextView under the row, the row itself included.
        assertNotNull(name + " shows a label", find(row, v -> v instanceof TextView && v.isShown() && ((TextView) v).length() > 0));
    }

    /** Lets a reply already on its way reach the screen. */
    public static void settle() throws InterruptedException {
        // Unlike waitFor there is no condition, so this always takes about half a second: ten
        // rounds of 50 ms.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits up to 10 s for any toast. The result isn't checked, so callers assert afterwards, as
     * latestToast does.
     */
    public static void waitForToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** The screen that activity opens next; fails when it opens none within 10 s. */
    public static Intent waitForNext(Activity activity) throws InterruptedException {
        // peek leaves the intent queued and get then removes it, so each started screen is
        // returned once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no screen opened by " + activity.getClass().getSimpleName());
        }
        return next;
    }

    /** The text of the app's latest toast (ProtocolMessages shows its own toast view), waiting for one if none showed yet. */
    public static String latestToast() throws InterruptedException {
        waitForToast();
        assertNotNull("no toast", ShadowToast.getLatestToast());
        return toastText();
    }

    /** The text of the app's latest toast now, null if none showed. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast_mesg)).getText().toString();
    }

    /** Waits for the app's toast and returns its text; the toast is then gone, so that the next one can show. */
    public static String takeToast() throws InterruptedException {
        waitForToast();
        // latestToast waits again, but a toast is already up by now, so it returns at once.
        String text = latestToast();
        ProtocolMessages.release();
        ShadowToast.reset();
        return text;
    }

    /** Waits for the app's toast to say expected; the toast is then gone, so that the next one can show. */
    public static void toast(String expected) throws InterruptedException {
        // Waits for this exact text, so a toast with other text is passed over. If it never shows,
        // the assertion below fails and reports both texts.
        waitFor(() -> expected.equals(toastText()));
        assertEquals(expected, takeToast());
    }

    /** The first device of the device list once it has that online state (else as it is after 10 s); null if none. */
    public static HostDevBean waitForHost(int online) throws InterruptedException {
        // If the device never reaches that state, polling stops after 10 s and the device is
        // returned as it is, so callers still check online.
        waitFor(() -> !HostFragment.hostDevices.isEmpty() && HostFragment.hostDevices.get(0).online == online);
        return HostFragment.hostDevices.isEmpty() ? null : HostFragment.hostDevices.get(0);
    }

    /**
     * Replaces the field's whole text. The view found by id is cast, so id must name an EditText.
     */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types name and password into the login screen and taps its login button. */
    public static void logIn(LoginActivity login, String name, String pwd) {
        type(login, R.id.et_login_name, name);
        type(login, R.id.et_login_pwd, pwd);
        login.findViewById(R.id.btn_login).performClick();
        // Runs only the tasks the click posted. The login reply comes later, and loggedIn waits
        // for it through waitForNext.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button that asks the backend for a verification code; the code it made, once its reply reached the screen. */
    public static String requestCode(BackendServer server, View button, String account) throws InterruptedException {
        button.performClick();
        // The server records the code when it makes it, before its reply reaches the app. settle
        // then lets that reply reach the screen.
        waitFor(() -> server.lastCode(account) != null);
        settle();
        String code = server.lastCode(account);
        assertNotNull("no code sent to " + account, code);
        return code;
    }

    /** Logs in to the backend stand-in's account (made here, password secret1) on the login screen; the app's token. */
    public static String loggedIn(BackendServer server, String account) throws InterruptedException {
        // The account is created on every call, with the password typed below.
        server.addUser(account, "secret1", null);
        // Built directly, not through open(), so it isn't in the screens list. It is destroyed
        // below once it has opened the main screen.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(login.get()).clearNextStartedActivities(); // the screens asked for before are not this login's
        logIn(login.get(), account, "secret1");
        // Fails if no screen opens within 10 s or if the screen opened isn't the main one.
        assertEquals(MainActivity.class.getName(), waitForNext(login.get()).getComponent().getClassName());
        login.pause().stop().destroy(); // it finished
        // The token is read through the destroyed activity's context, from the preferences the
        // login stored.
        return AppUtils.getStringPref(login.get(), "token");
    }

    /** The phone's push service (Firebase) hands the app its token. */
    public static void pushToken() {
        // create runs the service's onCreate, then the token callback is called directly with a
        // fixed token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
    }

    /** Shows the main screen's "Me" tab once the device list's reply has come; the tab's view. */
    public static View meTab(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Index 3 is the Me tab; tapping its view switches the pager to it.
        tabs.getTabAt(3).view.performClick();
        waitForDeviceList();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The adapter is asked for the fragment at position 3, and that fragment's view is
        // returned.
        View me = ((BaseInfoFragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        assertNotNull(me);
        // what the device tab said while loading is not this tab's
        ProtocolMessages.release();
        ShadowToast.reset();
        return me;
    }
}
