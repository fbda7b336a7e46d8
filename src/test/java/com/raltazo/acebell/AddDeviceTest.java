/*
 * Robolectric tests that walk the add-device screens one at a time. Each screen is built from the
 * intent its predecessor started and is driven by clicks and typed text. Its result is handed back
 * to its opener by passBack, in reverse order of opening. A BackendServer and a DeviceStandIn run
 * per test with the account logged in, and the device announces itself to end the Wi-Fi set-up.
 * Outcomes are read from the device list through HostFragmentTest's row helpers, the ConfigStore
 * cache and the latest toast.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.db.ConfigStore;
import app.qrcode.QrBitmapEncoder;
import app.recode.HostFragment;
import app.recode.HostFragmentTest;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device from the device list's add button: by Wi-Fi set-up and by its id (typed or scanned). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    static final String ACCOUNT = "ann@example.com";
    static final String DID = "SDMC-000042-WXYZA";

    private BackendServer server;
    private DeviceStandIn device;
    private MainActivity main;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
    }

    @After
    public void stopAll() {
        // Only the scanned-id test sets the camera property; clearing it keeps later tests from
        // reading that picture.
        System.clearProperty("acebell.camera");
        Waits.stop(server, device);
    }

    /** The device list, then its add button and the choice named label: the screen that choice opens. */
    private <T extends Activity> T chooseAdd(int label, Class<T> screen) throws Exception {
        // main is set only here; waitForOnlineRow and the final passBack into main rely on it, so
        // tests that build screens directly don't use them.
        main = Waits.openMain();
        main.findViewById(R.id.iv_icon_add_dev).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The choice sheet is a dialog, so its item is found by the label's text inside the
        // dialog's window.
        Waits.withText(sheet.getWindow().getDecorView(), main.getString(label)).performClick();
        return next(main, screen);
    }

    /** Starts the screen that from opened (as Android would) and checks it is the one expected. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        // Robolectric starts nothing by itself. The intent the screen asked to start is taken and
        // used to build and fully set up the real next screen.
        Intent intent = Waits.waitForNext(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result of the closed screen to the screen that opened it, as Android does. */
    private static void passBack(Activity closed, Activity opener) {
        assertTrue(closed.getClass().getSimpleName() + " closed", closed.isFinishing());
        // The closed screen's result code and data reach the opener's onActivityResult, and idling
        // runs what that posts. The opener may then finish, which the next passBack up the chain
        // asserts.
        shadowOf(opener).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi name and password typed, set-up started: the screen that waits for the device. */
    private static WifiConfigSetActivity startSetup(WifiConfigOne one, ScanQRCodeActivity[] qr) throws Exception {
        Waits.type(one, R.id.et_wifi_ssid, "HomeNet");
        Waits.type(one, R.id.et_wifi_pwd, "wifi-pass");
        one.findViewById(R.id.start_wifi_config).performClick();
        // qr works as an out parameter because the caller needs the QR screen later, both to read
        // its code and to pass results through it.
        qr[0] = next(one, ScanQRCodeActivity.class);
        qr[0].findViewById(R.id.btn_next).performClick();
        return next(qr[0], WifiConfigSetActivity.class);
    }

    /** The device announces itself (again until the set-up screen has heard it and closed). */
    private void announceUntilClosed(Activity setup, String did) throws Exception {
        // An announcement can go unheard, so it is repeated up to 50 times, each time followed by
        // a bounded wait. A set-up that never hears the device fails the assert below instead of
        // hanging.
        for (int i = 0; i < 50 && !setup.isFinishing(); i++) {
            device.announce(did);
            waitFor(setup::isFinishing);
        }
        assertTrue("the set-up heard the device", setup.isFinishing());
    }

    private View waitForOnlineRow() throws InterruptedException {
        String online = main.getString(R.string.connstus_connected);
        // Only row 0 is checked, because each caller starts from an empty list and adds one
        // device.
        assertTrue("the list shows the device online", waitFor(() -> HostFragmentTest.row(main, 0) != null
                && online.equals(HostFragmentTest.text(HostFragmentTest.row(main, 0), R.id.tv_dev_state))));
        return HostFragmentTest.row(main, 0);
    }

    @Test
    public void addsADeviceByWifiSetupAndItShowsOnline() throws Exception {
        WifiConfigTipActivity tip = chooseAdd(R.string.add_auto_paired, WifiConfigTipActivity.class);
        tip.findViewById(R.id.btn_next).performClick();
        WifiConfigOne one = next(tip, WifiConfigOne.class);
        ScanQRCodeActivity[] qr = new ScanQRCodeActivity[1];
        WifiConfigSetActivity setup = startSetup(one, qr);

        // the QR code shown for the device to read holds the Wi-Fi name and password
        Bitmap code = ((BitmapDrawable) ((ImageView) qr[0].findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // A w by h bitmap gives w*h ARGB ints, read row by row with the width as stride, which is
        // the form RGBLuminanceSource needs.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("{\"s\":\"HomeNet\",\"p\":\"wifi-pass\",\"t\":\"\"}", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        ProtocolMessages.release();
        announceUntilClosed(setup, DID);
        // Each passBack asserts that the closed screen is finishing, which the result handed to it
        // just before must have caused, so the order cannot change.
        passBack(setup, qr[0]);
        passBack(qr[0], one);
        passBack(one, tip);
        passBack(tip, main);
        View row = waitForOnlineRow();
        // gateway is the name the list shows for this device; the test gave the backend no name
        // for it.
        assertEquals("gateway", HostFragmentTest.text(row, R.id.tv_dev_name));
        assertEquals(DID, HostFragment.hostDevices.get(0).did);
        assertEquals(main.getString(R.string.add_success), latestToast());
    }

    @Test
    public void addsADeviceByItsScannedIdAndItShowsOnline() throws Exception {
        // the QR code on the device, in front of the phone's camera
        File picture = File.createTempFile("device-qr", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            QrBitmapEncoder.encode(DID, 240, Color.BLACK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The capture screen takes its frame from the picture named by this property, which
        // stopAll clears.
        System.setProperty("acebell.camera", picture.getPath());

        AddHostActivity add = chooseAdd(R.string.add_qrcode_paired, AddHostActivity.class);
        add.findViewById(R.id.btn_scan_did).performClick();
        Activity scanner = next(add, com.google.zxing.activity.CaptureActivity.class);
        // The scanner finished during its own set-up by decoding the picture, so its result is
        // handed back at once.
        passBack(scanner, add);
        assertEquals(DID, ((EditText) add.findViewById(R.id.et_did)).getText().toString());
        Waits.type(add, R.id.et_dev_pwd, "888888");
        ProtocolMessages.release();
        add.findViewById(R.id.btn_add_host).performClick();
        // Adding waits on the backend, so the screen finishes only later and is polled for.
        waitFor(add::isFinishing);
        passBack(add, main);

        waitForOnlineRow();
        assertEquals(DID, HostFragment.hostDevices.get(0).did);
        assertEquals(main.getString(R.string.add_success), latestToast());
    }

    @Test
    public void anEmptyWifiNameOrIdOrAnIdAlreadyAddedGetTheCodesAnswer() throws Exception {
        // These screens are built directly, without main, since only their own answers to bad
        // input are tested.
        WifiConfigOne one = Robolectric.buildActivity(WifiConfigOne.class).setup().get();
        Waits.type(one, R.id.et_wifi_ssid, "");
        Waits.type(one, R.id.et_wifi_pwd, "wifi-pass");
        ProtocolMessages.release();
        one.findViewById(R.id.start_wifi_config).performClick();
        assertEquals(one.getString(R.string.wifi_is_null), latestToast());
        assertNull(shadowOf(one).getNextStartedActivity());

        AddHostActivity add = Robolectric.buildActivity(AddHostActivity.class).setup().get();
        Waits.type(add, R.id.et_dev_pwd, "888888");
        ProtocolMessages.release();
        // The id field is still empty, so the add is refused with did_invalid without waiting.
        add.findViewById(R.id.btn_add_host).performClick();
        assertEquals(add.getString(R.string.did_invalid), latestToast());

        // bound to another account already
        server.addUser("bob@example.com", "secret2", null);
        server.addDevice("bob@example.com", DID, "888888", "Bob's gate");
        Waits.type(add, R.id.et_did, DID);
        ProtocolMessages.release();
        // The backend gives this answer, so the test polls until the toast reads is_added; the
        // screen stays open for another id.
        add.findViewById(R.id.btn_add_host).performClick();
        String isAdded = add.getString(R.string.is_added);
        waitFor(() -> isAdded.equals(Waits.toastText()));
        assertEquals(isAdded, latestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void wifiSetupOfADeviceAlreadyInTheListResetsItsPasswordHereAndOnTheServer() throws Exception {
        String other = "SDMC-000043-QRSTU";
        server.addDevice(ACCOUNT, other, "123456", "Back door");
        WifiConfigTipActivity tip = chooseAdd(R.string.add_auto_paired, WifiConfigTipActivity.class);
        // The list must already hold the bound device, so the set-up below meets a device that is
        // already listed.
        waitFor(() -> HostFragment.hostDevices.size() == 1);
        tip.findViewById(R.id.btn_next).performClick();
        WifiConfigOne one = next(tip, WifiConfigOne.class);
        ScanQRCodeActivity[] qr = new ScanQRCodeActivity[1];
        WifiConfigSetActivity setup = startSetup(one, qr);
        ProtocolMessages.release();
        announceUntilClosed(setup, other);
        // The cache takes the new password as soon as the set-up closes, before any result is
        // passed back.
        assertEquals("888888", ConfigStore.getInstance(main).getDevices(0).get(0).pw);
        passBack(setup, qr[0]);
        passBack(qr[0], one);
        passBack(one, tip);
        passBack(tip, main);
        // the list reloaded from the server keeps the new password: the server has it too
        waitForToast();
        assertEquals(main.getString(R.string.add_success), latestToast());
        // The latest dialog must close before the list is read, so the count and the password come
        // from the reload.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, HostFragment.hostDevices.size());
        assertEquals("888888", HostFragment.hostDevices.get(0).pw);
    }

    @Test
    public void aSetupThatHearsNoDeviceOffersExitAndRetry() throws Exception {
        ScanQRCodeActivity[] qr = new ScanQRCodeActivity[1];
        WifiConfigOne one = Robolectric.buildActivity(WifiConfigOne.class).setup().get();
        WifiConfigSetActivity setup = startSetup(one, qr);
        // Advancing the main looper's clock by 202 seconds lets the set-up's wait run out with no
        // announcement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(202));
        assertTrue("the failure screen shows", setup.findViewById(R.id.rl_timeout).isShown());
        setup.findViewById(R.id.btn_exit).performClick();
        passBack(setup, qr[0]);
        passBack(qr[0], one);
        assertTrue("exit leaves the set-up", one.isFinishing());

        one = Robolectric.buildActivity(WifiConfigOne.class).setup().get();
        setup = startSetup(one, qr);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(202));
        setup.findViewById(R.id.btn_retry).performClick();
        passBack(setup, qr[0]);
        passBack(qr[0], one);
        // Retry leaves the Wi-Fi screen open, so the third try reuses that screen and the qr
        // array.
        assertFalse("retry goes back to the Wi-Fi name and password", one.isFinishing());

        // the next try hears the device and adds it
        setup = startSetup(one, qr);
        announceUntilClosed(setup, DID);
        // The set-up's result carries the heard device id under did.
        assertEquals(DID, shadowOf(setup).getResultIntent().getStringExtra("did"));
    }
}
