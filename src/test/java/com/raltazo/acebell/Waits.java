package com.raltazo.acebell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.raltazo.acebell.bean.HostDevBean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.net.CryptoUtil;
import app.recode.BaseInfoFragment;
import app.recode.HostFragment;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' shared helpers. What the tests wait for: replies of the stand-ins come on background threads and reach the
 * screens through the main looper, so the tests poll, letting the main looper run between polls (up to 10 s). And the
 * steps several tests take: typing, logging in, asking for a verification code, opening the "Me" tab.
 */
public final class Waits {

    private Waits() {
    }

    /** Polls until condition holds or 10 s have passed (a busy machine is slow); returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Leaves the addresses of the stand-ins unset again (for the next test class). */
    public static void clearSettings() {
        System.clearProperty("acebell.server");
        System.clearProperty("acebell.device");
    }

    /** Asserts that a row of a screen is on it, at a height a finger can tap (48 dp), and shows a label. */
    public static void assertRowShown(View row) {
        String name = row.getResources().getResourceEntryName(row.getId());
        assertTrue(name + " is on screen at 48 dp", row.isShown() && row.getHeight() >= 48 * row.getResources().getDisplayMetrics().density - 1);
        assertTrue(name + " shows a label", hasLabel(row));
    }

    private static boolean hasLabel(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasLabel(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Lets a reply already on its way reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void waitForToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** The screen that activity opens next; fails when it opens none within 10 s. */
    public static Intent waitForNext(Activity activity) throws InterruptedException {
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
        String text = latestToast();
        ProtocolMessages.release();
        ShadowToast.reset();
        return text;
    }

    /** The first device of the device list once it has that online state (else as it is after 10 s); null if none. */
    public static HostDevBean waitForHost(int online) throws InterruptedException {
        waitFor(() -> !HostFragment.hostDevices.isEmpty() && HostFragment.hostDevices.get(0).online == online);
        return HostFragment.hostDevices.isEmpty() ? null : HostFragment.hostDevices.get(0);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types name and password into the login screen and taps its login button. */
    public static void logIn(LoginActivity login, String name, String pwd) {
        type(login, R.id.et_login_name, name);
        type(login, R.id.et_login_pwd, pwd);
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button that asks the backend for a verification code; the code it made, once its reply reached the screen. */
    public static String requestCode(BackendServer server, View button, String account) throws InterruptedException {
        button.performClick();
        waitFor(() -> server.lastCode(account) != null);
        settle();
        String code = server.lastCode(account);
        assertNotNull("no code sent to " + account, code);
        return code;
    }

    /** Leaves the app as logging in with an e-mail account leaves it (token, saved account fields). */
    public static void loggedIn(BackendServer server, String email, String pwd) {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.setStringPref(app, "token", server.addUser(email, pwd, null));
        PrefsUtil.putString(app, "user_phone", "");
        PrefsUtil.putString(app, "user_email", email);
        AppUtils.userPhone = "";
        AppUtils.userEmail = email;
        AppUtils.userPwd = CryptoUtil.encode(pwd);
        AppUtils.nickname = email;
    }

    /** Shows the main screen's "Me" tab once the device tab has its list (or said it has none); the tab's view. */
    public static View meTab(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).view.performClick();
        waitFor(() -> !HostFragment.hostDevices.isEmpty() || ShadowToast.getLatestToast() != null);
        ViewPager pager = main.findViewById(R.id.view_pager);
        View me = ((BaseInfoFragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        assertNotNull(me);
        // what the device tab said while loading is not this tab's
        ProtocolMessages.release();
        ShadowToast.reset();
        return me;
    }
}
