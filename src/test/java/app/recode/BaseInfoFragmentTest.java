package app.recode;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.raltazo.acebell.LoginActivity;
import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.codec.AppUtils;
import app.device.DeviceClient;
import app.net.HttpUtil;
import app.net.CryptoUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "Me" tab: log out, delete the account, check for an app update. */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoFragmentTest {

    static final String ACCOUNT = "me@example.com";
    static final String PWD = "secret1";
    static final String DID = "SDMC-000007-MEMEM";

    private BackendServer server;
    private DeviceStandIn device;
    private ActivityController<MainActivity> main;

    @Before
    public void startStandIns() throws Exception {
        // devices stay unreachable here (a closed port), so they keep the old push-mapping style
        device = DeviceStandIn.start(0);
        System.setProperty("acebell.device", "127.0.0.1:" + device.getPort());
        device.stop();
        ProtocolMessages.client = null;
    }

    @After
    public void stopAll() {
        DeviceClient.getInstance().release();
        HostFragment.hostDevices.clear();
        if (server != null) server.stop();
        System.clearProperty("acebell.server");
    }

    /** Starts the backend (with the store page at storeVersion) and leaves a logged-in user as the login does. */
    private void loggedIn(String storeVersion) throws Exception {
        server = BackendServer.launch(new String[]{"0", "--app-version", storeVersion});
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        String token = server.addUser(ACCOUNT, PWD, null);
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppUtils.setStringPref(app, "token", token);
        PrefsUtil.putString(app, "user_phone", "");
        PrefsUtil.putString(app, "user_email", ACCOUNT);
        AppUtils.userPhone = "";
        AppUtils.userEmail = ACCOUNT;
        AppUtils.userPwd = CryptoUtil.encode(PWD);
        AppUtils.nickname = ACCOUNT;
    }

    /** Opens the main screen and its "Me" tab; returns the tab's view. */
    private View openMeTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = main.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(3).view.performClick();
        // the device tab has its list (or says it is empty)
        waitFor(() -> !HostFragment.hostDevices.isEmpty() || ShadowToast.getLatestToast() != null);
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        BaseInfoFragment me = (BaseInfoFragment) pager.getAdapter().instantiateItem(pager, 3);
        assertNotNull(me.getView());
        // what the device tab said while loading is not this tab's
        ProtocolMessages.release();
        ShadowToast.reset();
        return me.getView();
    }

    /** Clicks the right-hand ("OK") button of the confirm dialog on screen. */
    static void confirm(String expectedMessage) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(expectedMessage, ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString());
        dialog.findViewById(R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutDeletesPushMappingsClearsTokenAndOpensLogin() throws Exception {
        loggedIn("1.8.6.28");
        server.addDevice(ACCOUNT, DID, "888888", "Front door");
        android.content.Context app = RuntimeEnvironment.getApplication();
        PrefsUtil.putString(app, "gcm_token", "push-token-1");
        View me = openMeTab();
        waitFor(() -> !PrefsUtil.getString(app, DID + "_m", "").isEmpty());
        String mid = PrefsUtil.getString(app, DID + "_m", "");
        assertTrue("the device got a push mapping", !mid.isEmpty());

        me.findViewById(R.id.btn_logout).performClick();
        confirm(main.get().getString(R.string.message));

        assertEquals("", AppUtils.getStringPref(app, "token"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // the backend no longer knows the mapping
        Map<String, String> p = new HashMap<>();
        p.put("mid", mid);
        p.put("ispush", "1");
        String[] reply = new String[1];
        waitFor(() -> (reply[0] = HttpUtil.post(HttpUtil.serverUrl("http://x/icp/updatepush.html"), p, null)).contains("\"status\":\"-2\""));
        assertTrue(reply[0], reply[0].contains("\"status\":\"-2\""));
    }

    @Test
    public void deletingTheAccountLogsOutAndTheAccountCanNoLongerLogIn() throws Exception {
        loggedIn("1.8.6.28");
        android.content.Context app = RuntimeEnvironment.getApplication();
        View me = openMeTab();

        me.findViewById(R.id.btn_delete).performClick();
        confirm(main.get().getString(R.string.del_message));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(main.get().getString(R.string.host_delete_success), latestToast());
        assertEquals("", AppUtils.getStringPref(app, "token"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ProtocolMessages.release();
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.user_name_or_password_invalid), latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newerVersionOnTheStoreOffersTheUpdateAndOpensTheStorePage() throws Exception {
        loggedIn("1.8.7.0");
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "os", "1");
        View me = openMeTab();
        View update = me.findViewById(R.id.rl_app_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg) != null);
        confirm(main.get().getString(R.string.check_new_app_update));

        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.raltazo.acebell", store.getDataString());
    }

    @Test
    public void sameVersionOnTheStoreSaysTheAppIsCurrentAndNoOsHidesTheRow() throws Exception {
        loggedIn("1.8.6.28");
        android.content.Context app = RuntimeEnvironment.getApplication();
        PrefsUtil.putString(app, "os", "1");
        View me = openMeTab();

        me.findViewById(R.id.rl_app_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.get().getString(R.string.sys_info_new), latestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        PrefsUtil.putString(app, "os", "3");
        View other = openMeTab();
        assertEquals(View.GONE, other.findViewById(R.id.rl_app_update).getVisibility());
    }
}
