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
import com.raltazo.acebell.activity.AlbumPhotoActivity;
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
        // the FileProvider keeps the folders it resolved; each test's app gets new ones
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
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

    /** The device list of the picture (1) or video (2) tab; the two tabs are twins with the same views. */
    private static RecyclerView deviceList(MainActivity main, int tab) {
        Class<?> type = tab == 1 ? fragment.ImageAlbumFragment.class : app.recode.VideoAlbumFragment.class;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.rv_photos);
        }
        throw new AssertionError("no tab " + tab);
    }

    /** Opens the album of the first device row of a tab's device list. */
    private static Intent openDeviceAlbum(MainActivity main, int tab) throws InterruptedException {
        RecyclerView devices = deviceList(main, tab);
        assertTrue(waitFor(() -> devices.getChildCount() == 1));
        View row = devices.getChildAt(0);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_album_name)).getText().toString());
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DID, open.getStringExtra("_did"));
        return open;
    }

    @Test
    public void picturesTabOpensTheDevicePicturesNewestFirstWithoutSnapshots() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.jpg");
        save(dir, "snapshot.png");
        save(dir, "notes.txt");

        Intent open = openDeviceAlbum(openTab(1), 1);
        assertEquals(AlbumPhotoActivity.class.getName(), open.getComponent().getClassName());
        AlbumPhotoActivity album = Robolectric.buildActivity(AlbumPhotoActivity.class, open).setup().get();
        ListView list = album.findViewById(R.id.lv_photos);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        assertTrue(AlbumPhotoActivity.getPhotoList().get(0).getPath().endsWith("Porch_1700000500000.jpg"));
        assertTrue(AlbumPhotoActivity.getPhotoList().get(1).getPath().endsWith("Porch_1700000000000.png"));
        assertEquals(album.getString(R.string.event_from) + " Porch", rowText(list, 0, R.id.tv_from));
        assertEquals(View.GONE, album.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void picturesOfADeviceWithNothingSavedShowNoData() throws Exception {
        AlbumPhotoActivity album = Robolectric.buildActivity(AlbumPhotoActivity.class, openDeviceAlbum(openTab(1), 1)).setup().get();
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals(0, ((ListView) album.findViewById(R.id.lv_photos)).getAdapter().getCount());
    }

    @Test
    public void videosTabOpensTheDeviceVideosNewestFirst() throws Exception {
        String dir = AppUtils.ensureVideoDir(app, DID);
        save(dir, "rec_1700000000.mp4");
        save(dir, "rec_1700009000.mp4");
        save(dir, "rec_1700005000.h264");

        Intent open = openDeviceAlbum(openTab(2), 2);
        assertEquals(AlbumVideoActivity.class.getName(), open.getComponent().getClassName());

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
        RecyclerView devices = deviceList(main, 2);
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
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals(0, ((ListView) album.findViewById(R.id.lv_videos)).getAdapter().getCount());
    }

    /** The share sheet the screen opened: a chooser around ACTION_SEND of the file through the app's FileProvider. */
    private static Intent sharedIntent(android.app.Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        return send;
    }

    /** Presses the right-hand (OK) button of the app's confirm dialog. */
    private static void confirm() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPictureOpensFullSizeIsSharedAndDeleted() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.jpg");
        AlbumPhotoActivity album = Robolectric.buildActivity(AlbumPhotoActivity.class, openDeviceAlbum(openTab(1), 1)).setup().get();
        ListView list = album.findViewById(R.id.lv_photos);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));

        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_item).performClick();
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<BigImageActivity> bigScreen = Robolectric.buildActivity(BigImageActivity.class, open).setup();
        BigImageActivity big = bigScreen.get();
        androidx.viewpager.widget.ViewPager pager = big.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        shadowOf(big).clickMenuItem(R.id.action_share);
        assertEquals("image/*", sharedIntent(big).getType());

        big.findViewById(R.id.ll_delete).performClick();
        confirm();
        assertTrue(new File(dir, "Porch_1700000000000.png").exists());
        assertTrue(!new File(dir, "Porch_1700000500000.jpg").exists());
        assertTrue(big.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(big).getResultCode());
        bigScreen.pause().stop().destroy();
        shadowOf(album).receiveResult(open, android.app.Activity.RESULT_OK, null);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void picturesAreSharedFromTheListAndTheChosenOnesDeleted() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.jpg");
        AlbumPhotoActivity album = Robolectric.buildActivity(AlbumPhotoActivity.class, openDeviceAlbum(openTab(1), 1)).setup().get();
        ListView list = album.findViewById(R.id.lv_photos);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));

        list.getAdapter().getView(1, null, list).findViewById(R.id.ibtn_share).performClick();
        assertEquals("image/*", sharedIntent(album).getType());

        shadowOf(album).clickMenuItem(R.id.select_action);
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_select).performClick();
        album.findViewById(R.id.ll_delete).performClick();
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(dir, "Porch_1700000500000.jpg").exists());
        assertTrue(!new File(dir, "Porch_1700000000000.png").exists());
    }

    @Test
    public void aVideoIsHandedToTheShareSheet() throws Exception {
        save(AppUtils.ensureVideoDir(app, DID), "rec_1700000000.mp4");
        AlbumVideoActivity album = Robolectric.buildActivity(AlbumVideoActivity.class, openDeviceAlbum(openTab(2), 2)).setup().get();
        ListView videos = album.findViewById(R.id.lv_videos);
        assertTrue(waitFor(() -> videos.getAdapter().getCount() == 1));

        videos.getAdapter().getView(0, null, videos).findViewById(R.id.ibtn_share).performClick();
        assertEquals("video/*", sharedIntent(album).getType());
    }

    @Test
    public void aCloudPictureIsShownThroughTheLinkTheServerGives() throws Exception {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.GREEN);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.putObject(DID + "/cloud_1700000000.png", png.toByteArray());

        Intent open = new Intent(app, BigImageReviewActivity.class).putExtra("key", DID + "/cloud_1700000000.png");
        BigImageReviewActivity review = Robolectric.buildActivity(BigImageReviewActivity.class, open).setup().get();
        assertEquals("cloud_1700000000.png", ((TextView) review.findViewById(R.id.tv_title)).getText().toString());
        android.widget.ImageView image = review.findViewById(R.id.iv_big);
        BooleanSupplier shown = () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && isGreen(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
        for (int i = 0; i < 4 && !shown.getAsBoolean(); i++) waitFor(shown); // the image loader starts slowly the first time
        assertTrue("the picture comes from the server's link", shown.getAsBoolean());
    }

    private static boolean isGreen(android.graphics.Bitmap b) {
        return b.getWidth() > 0 && b.getPixel(0, 0) == android.graphics.Color.GREEN;
    }

    @Test
    public void thePhotoPickerListsTheAppsPicturesAndPreviewsTheChosenOne() throws Exception {
        openTab(1);
        Waits.settle(); // the device list is in; the pictures come after it
        String dir = AppUtils.getImageDirPath(app, DID);
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.png");
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.gv_image);
        assertEquals(2, grid.getAdapter().getCount());

        ((android.widget.CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.cb_select_all)).setChecked(true);
        picker.findViewById(R.id.tv_perview).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), preview.getComponent().getClassName());
        BigImageActivity big = Robolectric.buildActivity(BigImageActivity.class, preview).setup().get();
        androidx.viewpager.widget.ViewPager pager = big.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(SelectPhotoActivity.selectedPhotos.get(0).getPath(), SelectPhotoActivity.appPhotos.get(1).getPath());
    }

    @Test
    public void theVideoPickerListsTheAppsVideos() throws Exception {
        openTab(2);
        Waits.settle();
        save(AppUtils.ensureVideoDir(app, DID), "Porch_1700000000.mp4");
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        ListView videos = picker.findViewById(R.id.lv_album);
        assertTrue(waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1));
        assertEquals("Porch_1700000000.mp4", rowText(videos, 0, R.id.tv_cam_name));
    }
}
