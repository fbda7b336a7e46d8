/*
 * Checks the screens that add, edit and replace the account's alert phone numbers against the test
 * backend. Each test logs a fresh account in, has a screen request a code for a number, reads that
 * code back from the server with `Waits.requestCode`, and types it in to confirm. The outcome is
 * always checked on the server's list for the account, not on the screen.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import acebell.stubs.BackendServer;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The alert phone numbers of the account, added and changed on the server stand-in with a code sent to the number. */
@RunWith(RobolectricTestRunner.class)
public class AlertPhoneNumbersTest {

    private static final String ACCOUNT = "alerts@mail.com";

    private BackendServer server;
    /**
     * Session token from the login; only the notify-number test uses it, passing it as the "data"
     * extra.
     */
    private String token;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
        token = Waits.loggedIn(server, ACCOUNT);
    }

    @After
    public void stopServer() {
        Waits.stop(server, null);
    }

    /**
     * Types the number into `field`, then `Waits.requestCode` clicks `button` and returns the code
     * the server recorded for that number.
     */
    private String codeFor(Activity screen, int field, int button, String phone) throws InterruptedException {
        ((EditText) screen.findViewById(field)).setText(phone);
        return Waits.requestCode(server, screen.findViewById(button), phone);
    }

    private void typeAndClick(Activity screen, int field, String text, int button) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
    }

    @Test
    public void numberAddedWithItsCode() throws Exception {
        AddPushPhoneActivity add = Robolectric.buildActivity(AddPushPhoneActivity.class).setup().get();
        String code = codeFor(add, R.id.et_new_phone, R.id.btn_get_vfcode, "+8613900000001");
        typeAndClick(add, R.id.et_vfcode, code, R.id.btn_sure);
        assertTrue(waitFor(add::isFinishing));
        // The account must hold exactly one number, the one confirmed.
        assertEquals(Collections.singletonList("+8613900000001"), server.pushPhonesOf(ACCOUNT));
    }

    @Test
    public void theNumberACodeWasSentToIsAddedNotOneTypedAfter() throws Exception {
        AddPushPhoneActivity add = Robolectric.buildActivity(AddPushPhoneActivity.class).setup().get();
        String code = codeFor(add, R.id.et_new_phone, R.id.btn_get_vfcode, "+8613900000007");
        ((EditText) add.findViewById(R.id.et_new_phone)).setText("+8613900000008");
        typeAndClick(add, R.id.et_vfcode, code, R.id.btn_sure);
        assertTrue(waitFor(add::isFinishing));
        assertEquals(Collections.singletonList("+8613900000007"), server.pushPhonesOf(ACCOUNT));
    }

    @Test
    public void emptyMalformedOrAddedNumberGetsNoCode() throws Exception {
        // The "phones" extra lists numbers the account already has; ...02 is among them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPushPhoneActivity.class)
                .putExtra("phones", new String[]{"+8613900000002"});
        AddPushPhoneActivity add = Robolectric.buildActivity(AddPushPhoneActivity.class, intent).setup().get();
        // Three rejected inputs: empty, containing letters, and already listed. Each must show a
        // toast and leave no code on the server for that input.
        for (String number : Arrays.asList("", "12ab", "+8613900000002")) {
            // Clears the previous round's toast so `assertNotNull` only sees one shown in this
            // round.
            ShadowToast.reset();
            ProtocolMessages.release();
            typeAndClick(add, R.id.et_new_phone, number, R.id.btn_get_vfcode);
            assertNotNull(ShadowToast.getLatestToast());
            assertNull(server.lastCode(number));
        }
        // After the loop, the latest toast is the one for the already-listed number, and it must
        // match this exact text.
        assertEquals("此手机号已被添加过", latestToast());
    }

    @Test
    public void numberChangedWithTheNewNumbersCode() throws Exception {
        // The id the server returns for the existing number is passed as "pushPhoneId", with
        // "mode" set to "phone".
        int id = server.addPushPhone(ACCOUNT, "+8613900000003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPushPhoneActivity.class)
                .putExtra("mode", "phone").putExtra("pushPhoneId", id);
        EditPushPhoneActivity edit = Robolectric.buildActivity(EditPushPhoneActivity.class, intent).setup().get();
        String code = codeFor(edit, R.id.et_new_pwd, R.id.btn_get_vfcode1, "+8613900000004");
        typeAndClick(edit, R.id.et_vfcode1, code, R.id.btn_sure);
        assertTrue(waitFor(edit::isFinishing));
        // The new number replaces the old one instead of being added next to it.
        assertEquals(Collections.singletonList("+8613900000004"), server.pushPhonesOf(ACCOUNT));
    }

    @Test
    public void notifyNumberChangedAfterBothNumbersAreChecked() throws Exception {
        server.addPushPhone(ACCOUNT, "+8613900000005");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyNumberChangeActivity.class).putExtra("data", token);
        NotifyNumberChangeActivity change = Robolectric.buildActivity(NotifyNumberChangeActivity.class, intent).setup().get();
        // First step: the existing number's code must be confirmed before the second part,
        // `ll_chang_pwd`, becomes visible.
        String oldCode = codeFor(change, R.id.et_notify_number, R.id.btn_get_vfcode, "+8613900000005");
        typeAndClick(change, R.id.et_vfcode_in, oldCode, R.id.btn_next);
        assertTrue(waitFor(() -> change.findViewById(R.id.ll_chang_pwd).getVisibility() == View.VISIBLE));
        // Second step: a code is requested and confirmed for the new number, which then replaces
        // the old one.
        String newCode = codeFor(change, R.id.et_new_pwd, R.id.btn_get_vfcode1, "+8613900000006");
        typeAndClick(change, R.id.et_vfcode1, newCode, R.id.btn_sure);
        assertTrue(waitFor(change::isFinishing));
        assertEquals(Collections.singletonList("+8613900000006"), server.pushPhonesOf(ACCOUNT));
    }
}
