/*
 * Drives RegisterActivity under Robolectric against a BackendServer stub that is started before
 * each test and stopped after it. The main test requests a code for a new address, registers with
 * it and must land on MainActivity with the name and a token stored. It then logs in with the same
 * password. The other tests check that an already taken address gets no code, and that a missing
 * agreement tick or a wrong code registers nothing.
 */
package com.raltazo.acebell;

import android.content.Intent;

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
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.requestCode;
import static com.raltazo.acebell.Waits.type;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.LoginActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J3: registering an account on RegisterActivity, then being logged in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Rebuilt for every test, so accounts and issued codes never carry over from one test to the
     * next.
     */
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
    public void registeringWithTheMailedCodeLogsTheNewUserIn() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_login_name, "new@mail.com");
        // The code handed back here is the one the stub issued for this address, so typing it
        // below must be accepted.
        String code = requestCode(server, reg.findViewById(R.id.btn_get_vfcode), "new@mail.com");
        assertEquals(reg.getString(R.string.verification_code_sended), latestToast());

        fill(reg, "secret1", code);
        // The tick is required: the third test shows that without it registration stops at the
        // register_notice dialog.
        reg.findViewById(R.id.iv_check).performClick();
        reg.findViewById(R.id.btn_reg).performClick();

        Intent next = waitForNext(reg);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new@mail.com", PrefsUtil.getString(reg, "user_name", null));
        assertFalse(AppUtils.getStringPref(reg, "token").isEmpty());

        // the account exists now with that password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the password is typed, so this login passes only if the login screen fills in the
        // new account's name itself.
        type(login, R.id.et_login_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), waitForNext(login).getComponent().getClassName());
    }

    @Test
    public void takenAccountGetsNoCode() throws Exception {
        // Seeding the address as an existing user makes the code request fail, and the lastCode
        // check below shows no code was issued at all.
        server.addUser("taken@mail.com", "secret1", null);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_login_name, "taken@mail.com");
        reg.findViewById(R.id.btn_get_vfcode).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(reg.getString(R.string.email_or_phone_invalid), dialogMessage());
        assertNull(server.lastCode("taken@mail.com"));
    }

    @Test
    public void wrongCodeOrUncheckedAgreementDoesNotRegister() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_login_name, "+8613800138000");
        String code = requestCode(server, reg.findViewById(R.id.btn_get_vfcode), "+8613800138000");

        fill(reg, "secret1", code);
        reg.findViewById(R.id.btn_reg).performClick();
        assertEquals(reg.getString(R.string.register_notice), dialogMessage());

        ProtocolMessages.release();
        // Clears recorded toasts so that latestToast below can only come from this second attempt.
        ShadowToast.reset();
        // Picks a code certain to differ from the issued one: an issued 000000 is replaced by
        // 111111, and any other code by 000000.
        fill(reg, "secret1", code.equals("000000") ? "111111" : "000000");
        reg.findViewById(R.id.iv_check).performClick();
        reg.findViewById(R.id.btn_reg).performClick();
        Waits.waitForToast();
        assertEquals(reg.getString(R.string.verification_code_error), latestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
        // An empty token shows that the failed attempt stored no login.
        assertEquals("", AppUtils.getStringPref(reg, "token"));
    }

    private static void fill(RegisterActivity reg, String pwd, String code) {
        type(reg, R.id.et_login_pwd, pwd);
        type(reg, R.id.et_vfcode, code);
    }
}
