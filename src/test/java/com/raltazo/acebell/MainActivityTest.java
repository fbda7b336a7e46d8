/*
 * Checks the main screen against a local BackendServer that each test starts with a logged-in
 * account and stops afterwards. One test clicks through the four tabs and matches each to its
 * title, pager position and fragment class. Two read the notification channels the screen creates
 * while starting, one of them under a faked phone brand. The last drives the Back key through the
 * exit dialog. The static fields MainActivity.instance, MainActivity.isActive and
 * HostFragment.hostDevices are read as state that opening and closing the screen set and clear.
 */
package com.raltazo.acebell;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;

import acebell.stubs.BackendServer;
import app.recode.BaseInfoFragment;
import app.recode.HostFragment;
import app.recode.VideoAlbumFragment;
import fragment.ImageAlbumFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its four tabs, its notification channels and its ask-before-exit on Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started fresh before each test and stopped after it, so no account or token carries over
     * between tests.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
        // Every test needs a logged-in account, because the main screen is opened as it would be
        // after login.
        Waits.loggedIn(server, "main@mail.com");
    }

    @After
    public void stopServer() {
        // The null is the device argument, since these tests never start a device.
        Waits.stop(server, null);
    }

    @Test
    public void fourTabsShowDevicesPicturesVideosAndMe() throws Exception {
        MainActivity main = Waits.openMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(4, tabs.getTabCount());
        // Titles and page classes are parallel arrays indexed by tab position, so tab i must show
        // titles[i] and host pages[i].
        int[] titles = {R.string.tab_doorbell, R.string.tab_image, R.string.tab_video, R.string.tab_me};
        Class<?>[] pages = {HostFragment.class, ImageAlbumFragment.class, VideoAlbumFragment.class, BaseInfoFragment.class};
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            TextView title = tab.getCustomView().findViewById(R.id.tab_item_txt);
            assertEquals(main.getString(titles[i]), title.getText().toString());
            // The click only queues the page change and the fragment work, so the main looper is
            // idled on the next line before the pager is checked.
            tab.view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(tab.isSelected());
            // The adapter is expected to return the fragment already on screen for position i,
            // which is why its view must not be null.
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(pages[i], shown.getClass());
            assertNotNull(shown.getView());
        }
        // the tab left shows its title in the plain colour again, the chosen one in the highlight colour
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_item_txt);
        TextView last = tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_item_txt);
        assertEquals(main.getColor(R.color.color_host_list_name_did), first.getCurrentTextColor());
        assertEquals(main.getColor(R.color.text_color), last.getCurrentTextColor());
        // The static isActive flag must read 1 once the screen is up and its tabs have been used.
        assertEquals(1, MainActivity.isActive);
    }

    @Test
    public void callingChannelRingsTheDoorbellSoundAndAlarmChannelExists() {
        // The screen is opened with an empty intent rather than through openMain, because only the
        // channel setup done while it starts is under test.
        MainActivity main = Waits.open(MainActivity.class, new Intent());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel calling = nm.getNotificationChannel("calling001");
        assertNotNull(calling);
        // The sound URI joins this package's name with the raw doorbell resource, so it is rebuilt
        // here from getPackageName.
        assertEquals("android.resource://" + main.getPackageName() + "/raw/doorbell", calling.getSound().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calling.getImportance());
        assertEquals(main.getString(R.string.event_calling), calling.getName().toString());
        NotificationChannel alarm = nm.getNotificationChannel("alarm001");
        assertNotNull(alarm);
        assertEquals(main.getString(R.string.event_pir_alarm), alarm.getName().toString());
        assertTrue(alarm.shouldVibrate());
    }

    @Test
    public void onXiaomiTheOldCallingChannelIsReplacedByCalling() {
        // The brand is faked before the screen opens, because that is when the start-up code reads
        // it.
        ShadowBuild.setBrand("Xiaomi");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel with the old id is created first, so the test can see the screen delete it and
        // not merely skip creating it.
        nm.createNotificationChannel(new NotificationChannel("calling001", "old", NotificationManager.IMPORTANCE_HIGH));
        Waits.open(MainActivity.class, new Intent());
        assertNull(nm.getNotificationChannel("calling001"));
        NotificationChannel calling = nm.getNotificationChannel("calling");
        assertNotNull(calling);
        // Only the suffix is compared, because the full URI depends on the package name.
        assertTrue(calling.getSound().toString().endsWith("/raw/doorbell"));
    }

    @Test
    public void backAsksFirstAndOnlyConfirmingCloses() throws Exception {
        // a phone's screen is in touch mode: no tab holds the key focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = Waits.openMain();
        // instance is set while the screen lives and, as the end of this test shows, cleared once
        // the exit is confirmed.
        assertSame(main, MainActivity.instance);

        // A single ACTION_DOWN event is enough to raise the dialog; no key-up event is sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.exit_app), ((TextView) dialog.findViewById(R.id.tv_mesg)).getText().toString());
        assertFalse(main.isFinishing());

        // The left button dismisses the dialog and keeps both the screen and its static instance.
        dialog.findViewById(R.id.tv_left).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertSame(main, MainActivity.instance);

        // A second Back press raises a new dialog, so the latest dialog is fetched again instead
        // of reusing the first.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        TextView ok = again.findViewById(R.id.tv_right);
        assertEquals(main.getString(R.string.ok), ok.getText().toString());
        ok.performClick();
        assertFalse(again.isShowing());
        assertTrue(main.isFinishing());
        // Confirming finishes the screen, clears instance and empties the shared device list, so a
        // later screen starts with no devices.
        assertNull(MainActivity.instance);
        assertTrue(HostFragment.hostDevices.isEmpty());
    }
}
