package com.raltazo.acebell;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.util.PrefsUtil;

import static com.raltazo.acebell.Waits.logIn;
import static com.raltazo.acebell.Waits.settle;
import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: logging in on LoginActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
    }

    @After
    public void stopServer() {
        Waits.stop(server, null);
    }

    @Test
    public void rightPasswordSavesUserAndOpensMainScreenWhichNamesThePhoneWithItsPlus() throws Exception {
        // The account is a phone number with a leading plus.
        server.addUser("+4915112345678", "secret1", null);
        // setup drives the screen through create, start and resume, so its views are ready to type
        // into.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "+4915112345678", "secret1");

        // waitForNext waits for the screen to start another one and returns its intent.
        Intent next = waitForNext(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("+4915112345678", PrefsUtil.getString(login, "user_name", null));
        assertFalse(AppUtils.getStringPref(login, "token").isEmpty());
        MainActivity main = Waits.open(MainActivity.class, next);
        // The main screen's me tab shows the account name, plus included, as the nick name.
        assertEquals("+4915112345678", ((TextView) Waits.meTab(main).findViewById(R.id.tv_nick_name)).getText().toString());

        // the login screen offers the saved account name next time
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The next login screen fills the name field from the stored "user_name".
        assertEquals("+4915112345678", ((EditText) again.findViewById(R.id.et_login_name)).getText().toString());
    }

    @Test
    public void badAccountOrPasswordFormatIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each bad input shows a rule dialog; dialogMessage reads its tv_mesg.
        logIn(login, "not-an-account", "secret1");
        assertEquals(login.getString(R.string.login_account_rule), dialogMessage());

        // A well-formed account with an empty password fails the password rule.
        logIn(login, "me@mail.com", "");
        assertEquals(login.getString(R.string.host_setting_pwd_rule), dialogMessage());

        // After settling, neither a started screen nor a toast shows that no request was sent.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void wrongPasswordShowsInvalidAndStays() throws Exception {
        server.addUser("me@mail.com", "secret1", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "me@mail.com", "secret2");

        waitForToast();
        assertEquals(login.getString(R.string.user_name_or_password_invalid), latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the token preference empty and the screen open.
        assertEquals("", AppUtils.getStringPref(login, "token"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void unreachableServerShowsRequestFailed() throws Exception {
        // Stopping the server before logging in makes the request fail.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "me@mail.com", "secret1");

        waitForToast();
        assertEquals(login.getString(R.string.http_request_failed), latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Starts a new server on port 0, that is any free port, so the @After method has a running
        // server to stop.
        server = BackendServer.start(0);
    }

    /**
     * Fails unless the latest dialog is showing, then returns its message text.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString();
    }

}
