package com.raltazo.acebell;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.raltazo.acebell.gcm.MyFirebaseMessagingService;
import com.raltazo.acebell.meizu.PushMsgReceiver;
import com.raltazo.acebell.vivo.PushMessageReceiverImpl;
import com.raltazo.acebell.xiaomi.MiPushMessageReceiver;
import com.torbemex.ppcs_api.DPS_Service;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.net.HttpUtil;
import app.push.PushConfig;
import app.recode.HostFragment;
import app.util.PrefsUtil;

import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push alerts: each vendor's receiver given a message or a token as its host gives it, and the DPS client's service. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {

    /**
     * One DID is used by every message and subscription here, so each assertion on extras can
     * compare against this constant.
     */
    private static final String DID = "SDMC-000031-PUSHA";

    /**
     * The same Robolectric application is used for prefs, the notification shadow and permission
     * grants, so every helper reads the state the code under test wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Stays null unless a test opens a device; Waits.stop receives it either way.
     */
    private DeviceStandIn device;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
    }

    @After
    public void stopServer() {
        Waits.stop(server, device);
    }

    /**
     * Returns every notification posted so far in the order the shadow keeps; when a test posts
     * two, it picks them apart by channel rather than by position.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Base64 with NO_WRAP gives a single line with no line breaks; the Firebase "payload" field
     * and the DPS custom content both carry their JSON this way.
     */
    private static String encoded(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The intent saved inside the notification's PendingIntent, which is what a tap on the alert
     * would start.
     */
    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void firebaseMessageShowsTheAlertItsTypeAsksFor() {
        // Built through the service controller so onCreate has run before onMessageReceived is
        // called.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // First message shape: fields flat at the top level, with a percent-encoded device name
        // that the test expects decoded, so "Front%20door" must become the title "Front door".
        Bundle flat = new Bundle();
        flat.putString("did", DID);
        flat.putString("devName", "Front%20door");
        flat.putString("sensorName", "Porch");
        flat.putString("mesg_type", "1");
        flat.putString("dsIndex", "0");
        flat.putString("timescale", "1700000000");
        service.onMessageReceived(new RemoteMessage(flat));
        // Runs the main looper 5 ms forward, so anything the first message posted to the main
        // thread is handled before the second message arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // Second shape: one Base64 "payload" field holding the JSON, plus a body; with etype "0"
        // the test expects a call alert that opens the live screen for dsIndex 1.
        Bundle payload = new Bundle();
        payload.putString("payload", encoded("{\"did\":\"" + DID + "\",\"dname\":\"Gate\",\"etype\":\"0\",\"dsIndex\":\"1\",\"timescale\":\"0\"}"));
        payload.putString("body", "Ring");
        service.onMessageReceived(new RemoteMessage(payload));

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        // The posting order is not relied on, so the alarm is picked by its channel and the call
        // is whichever one is left.
        Notification alarm = shown.get(0).getChannelId().equals("alarm001") ? shown.get(0) : shown.get(1);
        Notification call = alarm == shown.get(0) ? shown.get(1) : shown.get(0);
        assertEquals("alarm001", alarm.getChannelId());
        assertEquals("Front door", alarm.extras.getString(Notification.EXTRA_TITLE));
        // The alarm text is the sensor name, a space, then the event string for mesg_type 1.
        assertEquals("Porch " + app.getString(R.string.event_1), alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(EventList00Activity.class.getName(), opened(alarm).getComponent().getClassName());
        assertEquals(DID, opened(alarm).getStringExtra("did"));
        assertEquals("calling001", call.getChannelId());
        assertEquals(RealLive00Activity.class.getName(), opened(call).getComponent().getClassName());
        assertEquals(1, opened(call).getIntExtra("dsIndex", -1));
    }

    @Test
    public void miPushPassThroughMessageOpensTheEventList() {
        Map<String, String> extra = new HashMap<>();
        extra.put("extra", "{\"did\":\"" + DID + "\",\"devName\":\"Hall\",\"sensorName\":\"Door\",\"mesg_type\":\"2\",\"dsIndex\":\"0\",\"timescale\":\"5\"}");
        // A pass-through MiPushMessage with empty content whose "extra" map holds the alert JSON,
        // delivered through onReceive under EXTRA_MESSAGE as the SDK would deliver it.
        Intent intent = new Intent().putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("", extra));
        new MiPushMessageReceiver().onReceive(app, intent);

        Notification n = notifications().get(0);
        assertEquals(EventList00Activity.class.getName(), opened(n).getComponent().getClassName());
        // Here timescale reaches the event list as the string "5", while the DPS notice further
        // down is expected to carry it as an int.
        assertEquals("5", opened(n).getStringExtra("timescale"));
    }

    @Test
    public void vendorTokensAreStoredWithTheirChannel() {
        // A register command with result code 0 and a one-token list; the receiver is expected to
        // store the token, set os to "4" and set the channel to MI.
        new MiPushMessageReceiver().onReceive(app, new Intent().putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage("register", 0, Collections.singletonList("mi-token"))));
        assertEquals("mi-token", PrefsUtil.getString(app, "gcm_token", ""));
        assertEquals("4", PrefsUtil.getString(app, "os", ""));
        assertEquals("MI", PushConfig.channel);

        // A Meizu reply with code "500" must leave the stored token alone; only the "200" reply
        // that follows replaces it and sets os to "5".
        new PushMsgReceiver().onReceive(app, new Intent().putExtra(MzPushMessageReceiver.EXTRA_CODE, "500")
                .putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, "mz-refused"));
        assertEquals("mi-token", PrefsUtil.getString(app, "gcm_token", ""));
        new PushMsgReceiver().onReceive(app, new Intent().putExtra(MzPushMessageReceiver.EXTRA_CODE, "200")
                .putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, "mz-token"));
        assertEquals("mz-token", PrefsUtil.getString(app, "gcm_token", ""));
        assertEquals("5", PrefsUtil.getString(app, "os", ""));

        // The vivo receiver is checked through PushConfig.token and the os pref; the gcm_token
        // pref is not asserted at this step.
        new PushMessageReceiverImpl().onReceive(app, new Intent().putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "vivo-token"));
        assertEquals("vivo-token", PushConfig.token);
        assertEquals("7", PrefsUtil.getString(app, "os", ""));

        // a Firebase token, once stored, is kept against the vendors' ones
        Waits.pushToken();
        // The vivo token "vivo-2" comes after the Firebase token that Waits.pushToken stored, and
        // both prefs must still hold the Firebase values.
        new PushMessageReceiverImpl().onReceive(app, new Intent().putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "vivo-2"));
        assertEquals("push-token-1", PrefsUtil.getString(app, "gcm_token", ""));
        assertEquals("1", PrefsUtil.getString(app, "os", ""));
    }

    @Test
    public void meizuPhoneSubscribesTheDeviceInTheFirstSessionAndGetsDpsNoticesSentByTheServer() throws Exception {
        // the first session after install: the app starts, the user logs in, and answers the main screen's question for
        // the permissions with Allow once the device is online
        ShadowBuild.setBrand("meizu");
        Waits.open(SplashScreenActivity.class, new Intent());
        Waits.loggedIn(server, "dps@mail.com");
        server.addDevice("dps@mail.com", DID, "888888", "Yard");
        device = Waits.device();
        MainActivity main = Waits.openMainOnline();
        Waits.confirm();
        // Answers the main screen's last permission request as the user would: the shadow grants
        // the permissions, then the result is delivered with an all-zero array, which is
        // PERMISSION_GRANTED for every entry.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Runs whatever the permission result posted to the main thread before the channel and
        // token are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DPS", PushConfig.channel);
        assertTrue(PushConfig.token.startsWith("DPS"));
        // The started DPS_Service intent is kept so the service built further down is created with
        // the same intent the app used.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DPS_Service.class.getName(), started.getComponent().getClassName());

        // the device's push switch was never set: its alerts are on once the token is there
        assertTrue(waitFor(() -> server.dpsSubscribed(PushConfig.token).contains(DID)));
        // Subscription and the switch pref are both written off the main thread, so both are
        // polled; a switch that was never set is expected to become 1.
        assertTrue(waitFor(() -> PrefsUtil.getInt(app, DID + "_switch") == 1));
        PushConfig push = PushConfig.getInstance();
        // Exactly one subscription for this token, so logging in and answering the permission
        // request together must not subscribe the device twice.
        assertEquals(Collections.singletonList(DID), server.dpsSubscribed(PushConfig.token));
        assertEquals(1, push.checkSubscribe());
        assertEquals(1, push.subscriptions.length());

        // The service is created with the app's own start intent; it is destroyed at the end so
        // its connection does not outlive the server.
        ServiceController<DPS_Service> service = Robolectric.buildService(DPS_Service.class, started).create();
        String custom = encoded("{\"did\":\"" + DID + "\",\"dname\":\"Yard\",\"etype\":\"3\",\"dsIndex\":\"0\",\"timescale\":\"9\"}");
        // Sends the notice again on every poll until the server reports delivery (1) and a
        // notification has appeared, so more than one may be posted; only the first is read.
        assertTrue(waitFor(() -> server.sendDpsNotice(DID, "acebell", "Back%20gate", custom) == 1 && waitNotified()));
        Notification n = notifications().get(0);
        assertEquals("alarm001", n.getChannelId());
        // "Yard Back gate" is the custom content's dname, a space, then the percent-decoded title
        // "Back%20gate".
        assertEquals("Yard Back gate", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(9, opened(n).getIntExtra("timescale", 0));

        // Turning the device's alerts off must return 1 and leave the token with no subscriptions
        // on the server.
        assertEquals(1, push.enableSubscribe(false, DID, PushConfig.APP_NAME, PushConfig.EVENT_CHANNEL));
        assertTrue(server.dpsSubscribed(PushConfig.token).isEmpty());
        service.destroy();
    }

    @Test
    public void dpsNoticeWithoutADeviceNameLeavesTheNextNoticeShown() throws Exception {
        // a DPS token from the push server, with the device's alerts subscribed to it
        PushConfig.token = new JSONObject(HttpUtil.post(PushConfig.DPS_SERVER + "dps/token", new HashMap<>(), null)).getString("data");
        PushConfig.recvKey = PushConfig.token;
        assertEquals(1, PushConfig.getInstance().enableSubscribe(true, DID, PushConfig.APP_NAME, PushConfig.EVENT_CHANNEL));
        ServiceController<DPS_Service> service = Robolectric.buildService(DPS_Service.class).create();

        // The first notice has no dname and the second has one; the test only needs the named one
        // to be shown, proving the first does not stop the service from handling the next.
        server.sendDpsNotice(DID, "acebell", "Side%20gate", encoded("{\"did\":\"" + DID + "\",\"etype\":\"3\",\"dsIndex\":\"0\",\"timescale\":\"8\"}"));
        server.sendDpsNotice(DID, "acebell", "Back%20gate", encoded("{\"did\":\"" + DID + "\",\"dname\":\"Yard\",\"etype\":\"3\",\"dsIndex\":\"0\",\"timescale\":\"9\"}"));
        // Searched with anyMatch because the notice without a name may or may not have produced
        // its own notification.
        assertTrue("the named notice is shown", waitFor(() -> notifications().stream()
                .anyMatch(n -> "Yard Back gate".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))));
        service.destroy();
    }

    @Test
    public void newTokenMapsTheAccountsDevicesOnThePushServer() throws Exception {
        Waits.loggedIn(server, "map@mail.com");
        server.addDevice("map@mail.com", DID, "888888", "Door");
        Waits.openMain();
        // The account's device is the first host, and it has no push mapping until a token exists.
        assertEquals(DID, HostFragment.hostDevices.get(0).did);
        assertNull(server.pushMapping(DID, "ispush"));
        Waits.pushToken();
        // Storing a token is what triggers the mapping: the server gains an ispush entry for the
        // DID, then the app records "ok" in mapping_ok.
        assertTrue(waitFor(() -> server.pushMapping(DID, "ispush") != null));
        assertTrue(waitFor(() -> "ok".equals(PrefsUtil.getString(app, "mapping_ok", ""))));
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s in all; an interrupt ends the wait with
     * false, otherwise the result is whether any notification exists by then.
     */
    private boolean waitNotified() {
        for (int i = 0; i < 100 && notifications().isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !notifications().isEmpty();
    }
}
