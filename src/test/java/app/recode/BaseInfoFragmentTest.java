/*
 * Tests the "Me" tab in Robolectric against a local BackendServer stub. Most tests launch the stub
 * through loggedIn, which also points the app at it with the acebell.server system property and
 * logs an account in. Each test then opens the main screen, clicks a button on the tab and
 * confirms the dialog. The assertions check the stored token, the activity started next, the
 * latest toast and, for logout, a direct call to the backend. The stub's store version string is
 * what the update tests vary, and stopAll shuts the stub down after every test.
 */
package app.recode;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raltazo.acebell.LoginActivity;
import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.Waits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.net.HttpUtil;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForToast;
import static com.raltazo.acebell.Waits.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "Me" tab: log out, delete the account, check for an app update. */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoFragmentTest {

    /**
     * Credentials of the account loggedIn creates, and the DID of the device the logout test adds
     * to it.
     */
    static final String ACCOUNT = "me@example.com";
    static final String PWD = "secret1";
    static final String DID = "SDMC-000007-MEMEM";

    private BackendServer server;
    private MainActivity main;

    @After
    public void stopAll() {
        // Runs after every test, including failed ones, so no stub outlives its test.
        Waits.stop(server, null);
    }

    /** Starts the backend (with the store page at storeVersion) and logs in. */
    private void loggedIn(String storeVersion) throws Exception {
        ProtocolMessages.release();
        // The "--app-version" option sets the version the stub's store page reports, which the
        // update check reads.
        server = BackendServer.launch(new String[]{"0", "--app-version", storeVersion});
        // The stub picks its own port, so the app's server address is set from it for each test.
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        Waits.loggedIn(server, ACCOUNT);
    }

    /** Opens the main screen and its "Me" tab; returns the tab's view. */
    private View openMeTab() throws InterruptedException {
        main = Waits.openMain();
        return Waits.meTab(main);
    }

    /** Clicks the right-hand ("OK") button of the confirm dialog on screen. */
    static void confirm(String expectedMessage) {
        // Fails if no dialog is showing or its message differs, so a click never lands on the
        // wrong dialog; the idle call then runs the work the click posted to the main looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(expectedMessage, ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString());
        dialog.findViewById(R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The worker thread running the update check, once it has started; null if none within 10 s. */
    private static Thread updateCheckThread() throws InterruptedException {
        // A one-element array lets the polling lambda hand back the thread it found.
        Thread[] found = new Thread[1];
        // Polls every live thread's stack for a frame named checkAppUpdate and keeps the first
        // match; if none appears before waitFor gives up, the result stays null.
        waitFor(() -> (found[0] = Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("checkAppUpdate")))
                .map(Map.Entry::getKey).findFirst().orElse(null)) != null);
        return found[0];
    }

    @Test
    public void logoutDeletesPushMappingsClearsTokenAndOpensLogin() throws Exception {
        loggedIn("1.8.6.28");
        // The device is added before the tab opens so that the app registers a push mapping for
        // it, stored under DID + "_m".
        server.addDevice(ACCOUNT, DID, "888888", "Front door");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Waits.pushToken();
        View me = openMeTab();
        // The mapping id is written in the background, so the test polls until it is no longer
        // empty.
        waitFor(() -> !PrefsUtil.getString(app, DID + "_m", "").isEmpty());
        String mid = PrefsUtil.getString(app, DID + "_m", "");
        assertTrue("the device got a push mapping", !mid.isEmpty());

        me.findViewById(R.id.btn_logout).performClick();
        confirm(main.getString(R.string.message));

        // Logout leaves the stored token as an empty string.
        assertEquals("", AppUtils.getStringPref(app, "token"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // the backend no longer knows the mapping
        Map<String, String> p = new HashMap<>();
        p.put("mid", mid);
        p.put("ispush", "1");
        String[] reply = new String[1];
        waitFor(() -> (reply[0] = HttpUtil.post(HttpUtil.serverUrl("http://x/icp/updatepush.html"), p, null)).contains("\"status\":\"-2\""));
        assertTrue(reply[0], reply[0].contains("\"status\":\"-2\""));
    }

    @Test
    public void afterLogoutAnotherAccountSeesOnlyItsOwnPhoneAndEmail() throws Exception {
        // This test uses the default stub and logs in a phone account first, then an email
        // account.
        server = Waits.server();
        Waits.loggedIn(server, "+4915112345678");
        openMeTab().findViewById(R.id.btn_logout).performClick();
        confirm(main.getString(R.string.message));

        // an e-mail account without a phone logs in next
        Waits.loggedIn(server, "other@example.com");
        View me = openMeTab();

        // The email account has no phone, so its phone row must show the unbind text and not the
        // number of the account that logged out.
        assertEquals(main.getString(R.string.unbind), ((TextView) me.findViewById(R.id.tv_phone_number)).getText().toString());
        assertEquals("other@example.com", ((TextView) me.findViewById(R.id.tv_email)).getText().toString());
    }

    @Test
    public void deletingTheAccountLogsOutAndTheAccountCanNoLongerLogIn() throws Exception {
        loggedIn("1.8.6.28");
        android.content.Context app = RuntimeEnvironment.getApplication();
        View me = openMeTab();

        me.findViewById(R.id.btn_delete).performClick();
        confirm(main.getString(R.string.del_message));
        waitForToast();

        assertEquals(main.getString(R.string.host_delete_success), latestToast());
        assertEquals("", AppUtils.getStringPref(app, "token"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // A fresh login screen built from the intent the app started after the deletion.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The toast state is reset so the toast read next belongs to the login attempt, not to the
        // deletion.
        ProtocolMessages.release();
        ShadowToast.reset();
        Waits.logIn(login, ACCOUNT, PWD);
        waitForToast();
        // The deleted account's credentials are refused and no further screen is started.
        assertEquals(login.getString(R.string.user_name_or_password_invalid), latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newerVersionOnTheStoreOffersTheUpdateAndOpensTheStorePage() throws Exception {
        loggedIn("1.8.7.0");
        Waits.pushToken();
        View me = openMeTab();
        View update = me.findViewById(R.id.rl_app_update);
        // The update row is visible here only because a push token was registered before the tab
        // opened; without one, the next test finds it GONE.
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // The dialog appears only after the background check returns, so the test waits for its
        // message view before confirming.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg) != null);
        confirm(main.getString(R.string.check_new_app_update));

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.raltazo.acebell", store.getDataString());
    }

    @Test
    public void noStorePushHidesTheRowAndTheSameVersionOnTheStoreSaysTheAppIsCurrent() throws Exception {
        // The store reports the same version as the app, and the first assertion runs before any
        // push token exists.
        loggedIn("1.8.6.28");
        assertEquals(View.GONE, openMeTab().findViewById(R.id.rl_app_update).getVisibility());

        Waits.pushToken();
        // The tab is opened again after pushToken so that the row can be clicked.
        openMeTab().findViewById(R.id.rl_app_update).performClick();
        waitForToast();
        assertEquals(main.getString(R.string.sys_info_new), latestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aStoreVersionOfTwoPartsSaysTheAppIsCurrent() throws Exception {
        // The stub reports a two-part version, and the test expects the up-to-date toast rather
        // than an offer to update.
        loggedIn("2.0");
        Waits.pushToken();
        openMeTab().findViewById(R.id.rl_app_update).performClick();

        waitForToast();
        assertEquals(main.getString(R.string.sys_info_new), latestToast());
    }

    @Test
    public void leavingBeforeTheStoreAnswersDoesNotCrashTheUpdateCheck() throws Exception {
        loggedIn("1.8.7.0");
        Waits.pushToken();
        View update = openMeTab().findViewById(R.id.rl_app_update);
        Throwable[] crash = new Throwable[1];
        // The default handler records uncaught exceptions from the worker thread; the finally
        // block restores the previous handler so later tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Thread check;
            synchronized (server) { // the backend answers the store page only once the user has left
                update.performClick();
                check = updateCheckThread();
                assertNotNull("the update check runs", check);
                Waits.closeApp();
            }
            // Waits at most 10 s for the check to end after the stub can answer again.
            check.join(10_000);
            assertFalse("the update check ends", check.isAlive());
            assertNull("the update check crashed", crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
