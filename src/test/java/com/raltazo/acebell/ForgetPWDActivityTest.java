package com.raltazo.acebell;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import acebell.stubs.BackendServer;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.requestCode;
import static com.raltazo.acebell.Waits.type;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitForToast;
import static com.raltazo.acebell.LoginActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J4: resetting a forgotten password on ForgetPWDActivity, then logging in with it. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPWDActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
    }

    @After
    public void stopServer() {
        // Null stands for the device, since these tests start none.
        Waits.stop(server, null);
    }

    @Test
    public void newPasswordSetWithTheCodeIsTheOneThatLogsIn() throws Exception {
        server.addUser("lost@mail.com", "oldpass1", null);
        ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
        type(forget, R.id.et_account, "lost@mail.com");
        String code = requestCode(server, forget.findViewById(R.id.btn_get_vfcode), "lost@mail.com");
        assertEquals(forget.getString(R.string.verification_code_sended), latestToast());

        type(forget, R.id.et_vfcode_in, code);
        forget.findViewById(R.id.btn_next).performClick();
        View changeLayout = forget.findViewById(R.id.ll_chang_pwd);
        // The password layout appears only after the server accepts the code, so the test waits
        // before checking the visibilities.
        waitFor(() -> changeLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, changeLayout.getVisibility());
        assertEquals(View.GONE, forget.findViewById(R.id.ll_get_vfcode).getVisibility());

        ProtocolMessages.release();
        // ShadowToast.reset clears the recorded toasts, so the toast checked after the save cannot
        // be the earlier code-sent one.
        ShadowToast.reset();
        // Both fields get the new password; they must match for the save to succeed.
        type(forget, R.id.et_old_pwd, "newpass2");
        type(forget, R.id.et_new_pwd, "newpass2");
        forget.findViewById(R.id.btn_sure_pwd).performClick();
        waitForToast();
        assertEquals(forget.getString(R.string.pwd_change_succes), latestToast());
        assertTrue(forget.isFinishing());

        assertEquals(MainActivity.class.getName(), logIn("lost@mail.com", "newpass2"));
        // A null result means login stayed on its screen, so the old password was refused after
        // the reset.
        assertNull("the old password must no longer work", logIn("lost@mail.com", "oldpass1"));
    }

    @Test
    public void unknownAccountGetsNoCode() throws Exception {
        ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
        type(forget, R.id.et_account, "nobody@mail.com");
        forget.findViewById(R.id.btn_get_vfcode).performClick();
        waitForToast();
        assertEquals(forget.getString(R.string.login_account_rule), latestToast());
        // No code was issued for the unknown account.
        assertNull(server.lastCode("nobody@mail.com"));
    }

    @Test
    public void wrongCodeOrUnequalPasswordsChangeNothing() throws Exception {
        server.addUser("+4917612345678", "oldpass1", null);
        ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
        type(forget, R.id.et_account, "+4917612345678");
        String code = requestCode(server, forget.findViewById(R.id.btn_get_vfcode), "+4917612345678");

        ProtocolMessages.release();
        ShadowToast.reset();
        // Picks a code that is certain to differ from the real one: if the server issued "000000",
        // the test types "111111", otherwise it types "000000".
        type(forget, R.id.et_vfcode_in, code.equals("000000") ? "111111" : "000000");
        forget.findViewById(R.id.btn_next).performClick();
        waitForToast();
        assertEquals(forget.getString(R.string.vf_code_input), latestToast());
        // The password layout stays hidden after a wrong code.
        assertEquals(View.GONE, forget.findViewById(R.id.ll_chang_pwd).getVisibility());

        type(forget, R.id.et_vfcode_in, code);
        forget.findViewById(R.id.btn_next).performClick();
        waitFor(() -> forget.findViewById(R.id.ll_chang_pwd).getVisibility() == View.VISIBLE);
        type(forget, R.id.et_old_pwd, "newpass2");
        type(forget, R.id.et_new_pwd, "newpass3");
        forget.findViewById(R.id.btn_sure_pwd).performClick();
        // Unequal entries are refused with a dialog, and the screen stays open.
        assertEquals(forget.getString(R.string.forgot_pwd_err), dialogMessage());
        assertFalse(forget.isFinishing());

        // The account still logs in with its first password, so neither failed step changed it.
        assertEquals(MainActivity.class.getName(), logIn("+4917612345678", "oldpass1"));
    }

    /** Logs in through LoginActivity; the screen it opens, null when it stays. */
    private static String logIn(String name, String pwd) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Waits.logIn(login, name, pwd);
        try {
            // An AssertionError from waitForNext is taken to mean no screen opened, which this
            // helper reports as null.
            return waitForNext(login).getComponent().getClassName();
        } catch (AssertionError e) {
            return null;
        }
    }
}
