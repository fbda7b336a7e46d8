/*
 * Exercises each screen the "Me" tab opens, starting from a logged-in main screen and a fresh
 * local BackendServer for every test. A test clicks a row, checks which screen the click started,
 * builds that screen from the intent, fills its fields and triggers its action. It then hands the
 * finished screen's result back to the main screen so the tab's labels refresh. Outcomes are
 * checked in toasts, on the "Me" tab, in stored preferences, and on the backend through direct
 * HttpUtil posts. Verification codes come from Waits.requestCode, which is given the get-code
 * button and the address or number the code goes to.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.net.CryptoUtil;
import app.net.HttpUtil;
import app.util.PrefsUtil;

import static com.raltazo.acebell.Waits.logIn;
import static com.raltazo.acebell.Waits.meTab;
import static com.raltazo.acebell.Waits.requestCode;
import static com.raltazo.acebell.Waits.takeToast;
import static com.raltazo.acebell.Waits.type;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the "Me" tab opens: about, nickname, phone / e-mail, password, language. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * The account's e-mail and starting password; the password tests take PWD to be the password
     * the account logs in with at the start.
     */
    static final String EMAIL = "me@example.com";
    static final String PWD = "secret1";

    private BackendServer server;
    private MainActivity main;
    /**
     * The tab's view inside the main screen, read again after each result to see the refreshed
     * labels.
     */
    private View me;

    @Before
    public void loggedIn() throws Exception {
        server = Waits.server();
        Waits.loggedIn(server, EMAIL);
        main = Waits.openMain();
        // Rows are looked up inside this view, so it is captured once the main screen is up.
        me = meTab(main);
    }

    @After
    public void stopAll() {
        Waits.stop(server, null);
    }

    /** Clicks a row of the "Me" tab and opens the screen it starts. */
    private <T extends Activity> T open(int rowId, Class<T> screen) {
        me.findViewById(rowId).performClick();
        // The intent the click started is taken here, so a row that opens the wrong screen fails
        // at this point and not later.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Hands the finished screen's result back to the main screen, as Android does. */
    private void back(Activity screen) {
        // Only a finished screen has a result to hand back.
        assertTrue(screen.isFinishing());
        // Delivers the result code and data the screen set; idling afterwards lets the main screen
        // handle them before the caller checks the tab.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.Menu toolbarMenu(Activity a) {
        // The OK action lives on the toolbar's menu, so the tests trigger it through this menu and
        // not by a view click.
        return ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String post(String path, Map<String, String> form) {
        // The path is joined to a placeholder host and passed through HttpUtil.serverUrl with no
        // third argument; the reply comes back as raw text, which the tests search for JSON
        // fragments.
        return HttpUtil.post(HttpUtil.serverUrl("http://x" + path), form, null);
    }

    @Test
    public void theMeTabShowsEachRowWithItsLabel() {
        // Each row, including the logout and delete buttons, must be present and shown.
        for (int row : new int[]{R.id.rl_nike_name, R.id.rl_phone_number, R.id.rl_email, R.id.rl_pwd, R.id.rl_setting, R.id.btn_logout, R.id.btn_delete}) {
            Waits.assertRowShown(me.findViewById(row));
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        PersonSettingActivity about = open(R.id.rl_setting, PersonSettingActivity.class);
        // The expected text joins the version label, a space and the versionName of the installed
        // package.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.version) + " " + version, text(about.getWindow().getDecorView(), R.id.tv_version));

        about.findViewById(R.id.tv_policy).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        // The policy screen shows the whole privacy_policy_content string.
        assertEquals(policy.getString(R.string.privacy_policy_content), text(policy.getWindow().getDecorView(), R.id.tv_content));
    }

    @Test
    public void newNicknameIsSavedOnTheServerAndShownOnTheMeTab() throws Exception {
        NickNameChangeActivity nick = open(R.id.rl_nike_name, NickNameChangeActivity.class);
        // With no nickname set, the field starts out filled with the account's e-mail.
        assertEquals(EMAIL, text(nick.getWindow().getDecorView(), R.id.et_nick_name));
        assertNotNull("the screen offers OK", toolbarMenu(nick).findItem(R.id.action_ok));

        type(nick, R.id.et_nick_name, "Anna");
        // performIdentifierAction fires the same handler a tap on OK would.
        toolbarMenu(nick).performIdentifierAction(R.id.action_ok, 0);
        // Saving goes through the backend, so the screen finishes only after the reply arrives.
        waitFor(nick::isFinishing);
        assertEquals(nick.getString(R.string.host_setting_success), takeToast());
        back(nick);

        // The tab shows the new name only after back has delivered the result.
        assertEquals("Anna", text(me, R.id.tv_nick_name));
        Map<String, String> p = new HashMap<>();
        // The stored token is sent as "tk" to checktoken, whose reply must carry the new name,
        // proving the backend saved it.
        p.put("tk", AppUtils.getStringPref(main, "token"));
        assertTrue(post("/user/checktoken.html", p).contains("\"name\":\"Anna\""));
    }

    @Test
    public void emptyOrTooLongNicknameIsRefusedWithoutARequest() throws Exception {
        NickNameChangeActivity nick = open(R.id.rl_nike_name, NickNameChangeActivity.class);
        // A name of blanks only is refused as empty.
        type(nick, R.id.et_nick_name, "   ");
        toolbarMenu(nick).performIdentifierAction(R.id.action_ok, 0);
        assertEquals(nick.getString(R.string.nick_name_empt), takeToast());
        // A 21-character name is refused as too long.
        type(nick, R.id.et_nick_name, "abcdefghijklmnopqrstu");
        toolbarMenu(nick).performIdentifierAction(R.id.action_ok, 0);
        assertEquals(nick.getString(R.string.nick_name_exceed), takeToast());
        // Neither refusal finishes the screen.
        assertFalse(nick.isFinishing());
    }

    @Test
    public void emailChangesAfterCodesToTheOldAndTheNewAddress() throws Exception {
        PhoneNumberChangeActivity change = open(R.id.rl_email, PhoneNumberChangeActivity.class);
        View screen = change.getWindow().getDecorView();
        // The first step names the address the code goes to, appended to the confirm-old-e-mail
        // text.
        assertEquals(change.getString(R.string.comfirm_old_email) + EMAIL, text(screen, R.id.tv_old_msg));

        // step 1: a code to the address in use
        type(change, R.id.et_vfcode_in, requestCode(server, change.findViewById(R.id.btn_get_vfcode), EMAIL));
        change.findViewById(R.id.btn_next).performClick();
        // The second step appears only after the backend accepts the code, so the test waits for
        // it before asserting.
        waitFor(() -> screen.findViewById(R.id.ll_chang_pwd).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_chang_pwd).getVisibility());

        // step 2: a code to the new address, then the change
        type(change, R.id.et_new_pwd, "new@example.com");
        // This code is requested for the new address typed just above.
        type(change, R.id.et_vfcode1, requestCode(server, change.findViewById(R.id.btn_get_vfcode1), "new@example.com"));
        change.findViewById(R.id.btn_sure).performClick();
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.host_setting_success), takeToast());
        back(change);

        // The new address reaches the tab, the stored "user_email" preference and
        // AppUtils.userEmail.
        assertEquals("new@example.com", text(me, R.id.tv_email));
        assertEquals("new@example.com", PrefsUtil.getString(main, "user_email", ""));
        assertEquals("new@example.com", AppUtils.userEmail);
    }

    @Test
    public void wrongCodeIsRefusedAndTheScreenStaysOnItsStep() throws Exception {
        PhoneNumberChangeActivity change = open(R.id.rl_email, PhoneNumberChangeActivity.class);
        // The typed code is made to differ from the real one: if the real code is "000000" the
        // test types "111111", otherwise it types "000000".
        String wrong = requestCode(server, change.findViewById(R.id.btn_get_vfcode), EMAIL).equals("000000") ? "111111" : "000000";
        type(change, R.id.et_vfcode_in, wrong);
        change.findViewById(R.id.btn_next).performClick();
        assertEquals(change.getString(R.string.verification_code_error), takeToast());
        // Step two stays hidden and the screen stays open.
        assertEquals(View.GONE, change.findViewById(R.id.ll_chang_pwd).getVisibility());
        assertFalse(change.isFinishing());
    }

    @Test
    public void phoneIsBoundStraightAwayWhenNoneWasButNotOneTakenByAnotherAccount() throws Exception {
        // Another account owns the first number, so binding that number must be refused.
        server.addUser("+4915100000001", "other12", null);
        PhoneNumberChangeActivity change = open(R.id.rl_phone_number, PhoneNumberChangeActivity.class);
        // This account has no phone number yet, so the screen skips the old-number code and opens
        // on the new-number step.
        assertEquals(View.GONE, change.findViewById(R.id.ll_get_vfcode).getVisibility());
        assertEquals(View.VISIBLE, change.findViewById(R.id.ll_chang_pwd).getVisibility());

        type(change, R.id.et_new_pwd, "+4915100000001");
        // The refusal comes as soon as a code is asked for, before any code is sent.
        change.findViewById(R.id.btn_get_vfcode1).performClick();
        assertEquals(change.getString(R.string.the_phone_has_been_bound), takeToast());

        type(change, R.id.et_new_pwd, "+4915100000002");
        // A number no account owns gets its code and is bound.
        type(change, R.id.et_vfcode1, requestCode(server, change.findViewById(R.id.btn_get_vfcode1), "+4915100000002"));
        change.findViewById(R.id.btn_sure).performClick();
        waitFor(change::isFinishing);
        back(change);
        // The bound number shows on the tab and in the "user_phone" preference.
        assertEquals("+4915100000002", text(me, R.id.tv_phone_number));
        assertEquals("+4915100000002", PrefsUtil.getString(main, "user_phone", ""));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsInAndTheNextChangeAsksForIt() throws Exception {
        String[] passwords = {PWD, "newpass9", "newpass8"};
        // Each pass changes the previous password to the next one, PWD to newpass9 and then
        // newpass9 to newpass8, so the second pass proves the screen checks against the newest
        // password.
        for (int i = 1; i < passwords.length; i++) {
            PwdChangeActivity pwd = open(R.id.rl_pwd, PwdChangeActivity.class);
            // The toolbar's navigation button is labelled with the back string.
            assertEquals(pwd.getString(R.string.back), ((androidx.appcompat.widget.Toolbar) pwd.findViewById(R.id.toolbar)).getNavigationContentDescription());
            type(pwd, R.id.et_old_pwd, passwords[i - 1]);
            type(pwd, R.id.et_new_pwd, passwords[i]);
            type(pwd, R.id.et_confirm_pwd, passwords[i]);
            pwd.findViewById(R.id.btn_sure_pwd).performClick();
            waitFor(pwd::isFinishing);
            assertEquals(pwd.getString(R.string.pwd_change_succes), takeToast());
        }

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The middle password no longer works after the second change.
        logIn(login, EMAIL, "newpass9");
        assertEquals(login.getString(R.string.user_name_or_password_invalid), takeToast());
        logIn(login, EMAIL, "newpass8");
        // Only the latest password logs in, and doing so opens the main screen.
        assertEquals(MainActivity.class.getName(), waitForNext(login).getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordOrUnmatchedRepeatLeavesThePasswordAsItWas() throws Exception {
        PwdChangeActivity pwd = open(R.id.rl_pwd, PwdChangeActivity.class);
        type(pwd, R.id.et_old_pwd, "notmine1");
        type(pwd, R.id.et_new_pwd, "newpass9");
        type(pwd, R.id.et_confirm_pwd, "newpass9");
        pwd.findViewById(R.id.btn_sure_pwd).performClick();
        // a wrong current password is refused at once, without a request
        assertEquals(pwd.getString(R.string.old_pwd_error), Waits.toastText());
        takeToast();
        // The right old password now comes with a mismatched repeat: newpass9 in the new-password
        // field against newpass8 in the confirm field.
        type(pwd, R.id.et_old_pwd, PWD);
        type(pwd, R.id.et_confirm_pwd, "newpass8");
        pwd.findViewById(R.id.btn_sure_pwd).performClick();
        assertEquals(pwd.getString(R.string.forgot_pwd_err), takeToast());
        // The screen stays open after both refusals.
        assertFalse(pwd.isFinishing());

        Map<String, String> p = new HashMap<>();
        p.put("name", EMAIL);
        // The original password, encoded as the login call expects, must still log in with status
        // "0", so neither attempt changed it.
        p.put("pwd", CryptoUtil.encode(PWD));
        assertTrue(post("/user/login.html", p).contains("\"status\":\"0\""));
    }

    @Test
    public void chosenLanguageIsSavedAndTheAppRestartsInIt() throws Exception {
        LanguageSettingActivity lang = open(R.id.rl_language_settings, LanguageSettingActivity.class);
        RecyclerView list = lang.findViewById(R.id.rv_language);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows, so that
        // view holders exist to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());
        // Of the three entries, position 1 is the Chinese one.
        View chinese = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("中文", text(chinese, R.id.tv_sound));
        chinese.findViewById(R.id.ll_sound_item).performClick();
        // Confirming finishes the screen, and back hands its result to the main screen.
        lang.findViewById(R.id.btn_sure).performClick();
        back(lang);

        // The choice is stored as language "zh" and country "CN".
        assertEquals("zh", AppUtils.getStringPref(main, "SP_LANGUAGE"));
        assertEquals("CN", AppUtils.getStringPref(main, "SP_COUNTRY"));
        // The main screen then restarts the app from the splash screen.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        // The splash screen already runs under the simplified Chinese locale.
        assertEquals(Locale.SIMPLIFIED_CHINESE, splash.getResources().getConfiguration().getLocales().get(0));
    }
}
