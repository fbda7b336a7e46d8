package com.raltazo.acebell;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.raltazo.acebell.activity.AlbumVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.codec.LanguageUtil;
import app.device.DeviceClient;
import app.recode.HostFragment;

import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture and video tabs list what the app saved for the account's devices, and show nothing when nothing was saved. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabsTest {

    private static final String DID = "QRST-112233-LMNPQ";
    private BackendServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        String token = server.addUser("album@mail.com", "secret1", null);
        server.addDevice("album@mail.com", DID, "888888", "Porch");
        AppUtils.setStringPref(app, "token", token);
        AppUtils.saveIntPref(app, "firstopen", 1);
        HostFragment.hostDevices.clear();
    }

    @After
    public void stop() {
        DeviceClient.getInstance().release();
        HostFragment.hostDevices.clear();
        server.stop();
        System.clearProperty("acebell.server");
    }

    private static void save(String dir, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** Opens the main screen, waits for the account's device, and shows tab i. */
    private MainActivity openTab(int i) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> HostFragment.hostDevices.size() == 1));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String rowText(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesTabListsSavedPicturesNewestFirstWithoutSnapshots() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.jpg");
        save(dir, "snapshot.png");
        save(dir, "notes.txt");

        MainActivity main = openTab(1);
        ListView list = main.findViewById(R.id.lv_photos);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(LanguageUtil.formatFullTime(1700000500000L, false), rowText(list, 0, R.id.tv_time));
        assertEquals(LanguageUtil.formatFullTime(1700000000000L, false), rowText(list, 1, R.id.tv_time));
        assertEquals(main.getString(R.string.event_from) + " Porch", rowText(list, 0, R.id.tv_from));
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void picturesTabIsEmptyWithNothingSaved() throws Exception {
        MainActivity main = openTab(1);
        ListView list = main.findViewById(R.id.lv_photos);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void videosTabOpensTheDeviceVideosNewestFirst() throws Exception {
        String dir = AppUtils.ensureVideoDir(app, DID);
        save(dir, "rec_1700000000.mp4");
        save(dir, "rec_1700009000.mp4");
        save(dir, "rec_1700005000.h264");

        MainActivity main = openTab(2);
        RecyclerView devices = main.findViewById(R.id.rv_photos);
        assertTrue(waitFor(() -> devices.getChildCount() == 1));
        View row = devices.getChildAt(0);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_album_name)).getText().toString());
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DID, open.getStringExtra("_did"));

        AlbumVideoActivity album = Robolectric.buildActivity(AlbumVideoActivity.class, open).setup().get();
        ListView videos = album.findViewById(R.id.lv_videos);
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.GONE));
        ListAdapter adapter = videos.getAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(AlbumVideoActivity.getVideoAt(0).getPath().endsWith("rec_1700009000.mp4"));
        assertTrue(AlbumVideoActivity.getVideoAt(1).getPath().endsWith("rec_1700000000.mp4"));
    }

    @Test
    public void videosOfADeviceWithNothingSavedShowNoDataEvenIfAnotherDeviceHasSome() throws Exception {
        server.addDevice("album@mail.com", "GHJK-445566-RSTUV", "888888", "Garage");
        save(AppUtils.ensureVideoDir(app, "GHJK-445566-RSTUV"), "rec_1700000000.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> HostFragment.hostDevices.size() == 2));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        RecyclerView devices = main.findViewById(R.id.rv_photos);
        assertTrue(waitFor(() -> devices.getChildCount() == 2));
        View porch = null;
        for (int i = 0; i < 2; i++) {
            View row = devices.getChildAt(i);
            if ("Porch".equals(((TextView) row.findViewById(R.id.tv_album_name)).getText().toString())) porch = row;
        }
        porch.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DID, open.getStringExtra("_did"));

        AlbumVideoActivity album = Robolectric.buildActivity(AlbumVideoActivity.class, open).setup().get();
        ListView videos = album.findViewById(R.id.lv_videos);
        waitFor(() -> false);
        assertEquals(0, videos.getAdapter().getCount());
        assertEquals(View.VISIBLE, album.findViewById(R.id.ll_no_data).getVisibility());
    }
}
