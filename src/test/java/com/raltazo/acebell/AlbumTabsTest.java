/*
 * Tests, in Robolectric, what the picture and video tabs list for a logged-in account whose stub
 * backend holds one device, Porch. Each test writes small named files into that device's picture
 * or video folder. It then opens tab 1 or 2 of the main screen, clicks the Porch row, and checks
 * the album activity it starts: which files are listed and in what order, the no-data view,
 * deletion, sharing and the full-size viewer. Other tests cover a cloud picture shown through the
 * stub's object store and the photo and video pickers. The timestamps in the file names decide the
 * order the tests expect.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.raltazo.acebell.activity.AlbumPhotoActivity;
import com.raltazo.acebell.activity.AlbumVideoActivity;
import com.raltazo.acebell.bean.AlbumBean;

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
import app.recode.HostFragment;

import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture and video tabs list what the app saved for the account's devices, and show nothing when nothing was saved. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabsTest {

    /**
     * The device registered for the account in start(); the picture and video folders used below
     * are the folders for this DID.
     */
    private static final String DID = "QRST-112233-LMNPQ";
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Before every test: a fresh stub, a logged-in account and one device named Porch, the
        // name the album rows show.
        server = Waits.server();
        Waits.loggedIn(server, "album@mail.com");
        server.addDevice("album@mail.com", DID, "888888", "Porch");
    }

    @After
    public void stop() {
        Waits.stop(server, null);
    }

    private static void save(String dir, String name) throws IOException {
        // The bytes are not a real image; the listing tests depend only on the file names.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** Opens the main screen, waits for the account's device list, and shows tab i. */
    private static MainActivity openTab(int i) throws InterruptedException {
        MainActivity main = Waits.openMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Clicks the tab, then idles the main looper so the tab switch has run before the caller
        // looks up the fragments.
        tabs.getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds a new row view from the adapter for that position, so the text can be read even
        // when the list has not been laid out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the album the Porch row of the picture (1) or video (2) tab opens (the two tabs are twins with the same views). */
    private static <T extends Activity> T openDeviceAlbum(int tab, Class<T> album) throws InterruptedException {
        MainActivity main = openTab(tab);
        // Tab 1 maps to the image album fragment and any other tab to the video one; the device
        // list is found in that fragment's view, and the last match wins if there are several.
        Class<?> type = tab == 1 ? fragment.ImageAlbumFragment.class : app.recode.VideoAlbumFragment.class;
        RecyclerView devices = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) devices = f.getView().findViewById(R.id.rv_photos);
        }
        RecyclerView list = devices;
        // Waits until the list shows one row per device in HostFragment.hostDevices, so the Porch
        // row exists before the loop clicks it.
        assertTrue(waitFor(() -> list.getChildCount() == HostFragment.hostDevices.size()));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Porch".equals(((TextView) row.findViewById(R.id.tv_album_name)).getText().toString())) row.performClick();
        }
        // The album must be started for the Porch device, with its DID in the "_did" extra.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DID, open.getStringExtra("_did"));
        assertEquals(album.getName(), open.getComponent().getClassName());
        return Waits.open(album, open);
    }

    /** The photo album of the device, its two pictures listed. */
    private static AlbumPhotoActivity pictures(String dir) throws Exception {
        // Two pictures whose names hold times; the .jpg is the later one.
        save(dir, "Porch_1700000000000.png");
        save(dir, "Porch_1700000500000.jpg");
        AlbumPhotoActivity album = openDeviceAlbum(1, AlbumPhotoActivity.class);
        ListView list = album.findViewById(R.id.lv_photos);
        // Returns only once both pictures are listed.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        return album;
    }

    @Test
    public void picturesTabOpensTheDevicePicturesNewestFirstWithoutSnapshots() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        // These two names carry no time, so the album is expected to leave them out and list only
        // the two Porch files.
        save(dir, "snapshot.png");
        save(dir, "notes.txt");
        AlbumPhotoActivity album = pictures(dir);

        // Newest first: 1700000500000 is larger than 1700000000000, so the .jpg comes before the
        // .png.
        assertTrue(AlbumPhotoActivity.getPhotoList().get(0).getPath().endsWith("Porch_1700000500000.jpg"));
        assertTrue(AlbumPhotoActivity.getPhotoList().get(1).getPath().endsWith("Porch_1700000000000.png"));
        // A row's source line is the event_from text, a space and the device name.
        assertEquals(album.getString(R.string.event_from) + " Porch", rowText(album.findViewById(R.id.lv_photos), 0, R.id.tv_from));
        assertEquals(View.GONE, album.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void picturesOfTheSameTimeSortAsEqual() throws Exception {
        AlbumPhotoActivity album = pictures(AppUtils.getImageDirPath(app, DID));
        AlbumBean one = new AlbumBean(), other = new AlbumBean();
        one.setTime(1700000000000L);
        other.setTime(1700000000000L);
        // a sort whose comparator calls each of two equal photos the later one can throw
        assertEquals(0, album.new PhotoTimeComparator().compare(one, other));
    }

    @Test
    public void picturesOfADeviceWithNothingSavedShowNoData() throws Exception {
        AlbumPhotoActivity album = openDeviceAlbum(1, AlbumPhotoActivity.class);
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals(0, ((ListView) album.findViewById(R.id.lv_photos)).getAdapter().getCount());
    }

    @Test
    public void videosTabOpensTheDeviceVideosNewestFirst() throws Exception {
        // The video folder for the DID; the files below are written into it.
        String dir = AppUtils.ensureVideoDir(app, DID);
        save(dir, "rec_1700000000.mp4");
        save(dir, "rec_1700009000.mp4");
        // The .h264 file is not expected in the list, so only the two .mp4 files are counted.
        save(dir, "rec_1700005000.h264");

        AlbumVideoActivity album = openDeviceAlbum(2, AlbumVideoActivity.class);
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.GONE));
        assertEquals(2, ((ListView) album.findViewById(R.id.lv_videos)).getAdapter().getCount());
        // 1700009000 is larger than 1700000000, so that clip is listed first.
        assertTrue(AlbumVideoActivity.getVideoAt(0).getPath().endsWith("rec_1700009000.mp4"));
        assertTrue(AlbumVideoActivity.getVideoAt(1).getPath().endsWith("rec_1700000000.mp4"));
    }

    @Test
    public void videosOfADeviceWithNothingSavedShowNoDataEvenIfAnotherDeviceHasSome() throws Exception {
        // A second device with a saved video, to show that one device's files never appear in
        // another device's album.
        server.addDevice("album@mail.com", "GHJK-445566-RSTUV", "888888", "Garage");
        save(AppUtils.ensureVideoDir(app, "GHJK-445566-RSTUV"), "rec_1700000000.mp4");
        AlbumVideoActivity album = openDeviceAlbum(2, AlbumVideoActivity.class);
        // Both devices are on the account, yet Porch's video album stays empty.
        assertEquals(2, HostFragment.hostDevices.size());
        View noData = album.findViewById(R.id.ll_no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals(0, ((ListView) album.findViewById(R.id.lv_videos)).getAdapter().getCount());
    }

    @Test
    public void aPictureOrVideoWhoseNameHoldsNoTimeIsLeftOutAndTheOthersAreStillListed() throws Exception {
        String pictures = AppUtils.getImageDirPath(app, DID), videos = AppUtils.ensureVideoDir(app, DID);
        // IMG.jpg, cam_x.png and clip.mp4 hold no time in their names; only the Porch_ picture and
        // the rec_ video are expected to be listed.
        save(pictures, "IMG.jpg");
        save(pictures, "Porch_1700000000000.jpg");
        save(pictures, "cam_x.png");
        save(videos, "clip.mp4");
        save(videos, "rec_1700000000.mp4");

        // the lists hear of a scan only when it ends
        ListView photos = openDeviceAlbum(1, AlbumPhotoActivity.class).findViewById(R.id.lv_photos);
        // Polling for a non-zero count waits for the scan to end; the exact count is checked
        // afterwards.
        assertTrue("the picture scan ends", waitFor(() -> photos.getCount() > 0));
        assertEquals(1, photos.getCount());
        assertTrue(AlbumPhotoActivity.getPhotoList().get(0).getPath().endsWith("Porch_1700000000000.jpg"));
        ListView rows = openDeviceAlbum(2, AlbumVideoActivity.class).findViewById(R.id.lv_videos);
        assertTrue("the video scan ends", waitFor(() -> rows.getCount() > 0));
        assertEquals(1, rows.getCount());
        assertTrue(AlbumVideoActivity.getVideoAt(0).getPath().endsWith("rec_1700000000.mp4"));
    }

    /** The share sheet the screen opened: a chooser around ACTION_SEND of the file through the app's FileProvider. */
    private static Intent sharedIntent(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        return send;
    }

    @Test
    public void aPictureOpensFullSizeAndIsDeleted() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        AlbumPhotoActivity album = pictures(dir);
        ListView list = album.findViewById(R.id.lv_photos);

        // Row 0 is the newest picture, so the viewer opens on page 0 of a pager holding both
        // pictures.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_item).performClick();
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), open.getComponent().getClassName());
        BigImageActivity big = Waits.open(BigImageActivity.class, open);
        androidx.viewpager.widget.ViewPager pager = big.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Deleting from the viewer removes only the current page's file (the .jpg) and finishes
        // the viewer with RESULT_OK.
        big.findViewById(R.id.ll_delete).performClick();
        Waits.confirm();
        assertTrue(new File(dir, "Porch_1700000000000.png").exists());
        assertTrue(!new File(dir, "Porch_1700000500000.jpg").exists());
        assertTrue(big.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(big).getResultCode());
        Waits.close(big);
        // The result is handed to the album by hand, which then reloads and shows the one picture
        // left.
        shadowOf(album).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theChosenPicturesAreDeleted() throws Exception {
        String dir = AppUtils.getImageDirPath(app, DID);
        AlbumPhotoActivity album = pictures(dir);
        ListView list = album.findViewById(R.id.lv_photos);

        // The menu item turns on selection mode; row 1 is the older .png, the only file selected
        // and so the only one deleted.
        shadowOf(album).clickMenuItem(R.id.select_action);
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_select).performClick();
        album.findViewById(R.id.ll_delete).performClick();
        Waits.confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(dir, "Porch_1700000500000.jpg").exists());
        assertTrue(!new File(dir, "Porch_1700000000000.png").exists());
    }

    /** The only test that shares: FileProvider keeps the folders it resolved first for the whole run (each test's app has new ones). */
    @Test
    public void picturesFromTheListOrFullSizeAndVideosGoToTheShareSheet() throws Exception {
        // The video is saved before the picture album opens so that the video tab later has
        // exactly one clip to share.
        save(AppUtils.ensureVideoDir(app, DID), "rec_1700000000.mp4");
        AlbumPhotoActivity album = pictures(AppUtils.getImageDirPath(app, DID));
        ListView list = album.findViewById(R.id.lv_photos);
        // Sharing from a list row gives an image type; the same is checked from the full-size
        // viewer's menu and from a video row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ibtn_share).performClick();
        assertEquals("image/*", sharedIntent(album).getType());

        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_item).performClick();
        BigImageActivity big = Waits.open(BigImageActivity.class, shadowOf(album).getNextStartedActivity());
        shadowOf(big).clickMenuItem(R.id.action_share);
        assertEquals("image/*", sharedIntent(big).getType());

        AlbumVideoActivity videos = openDeviceAlbum(2, AlbumVideoActivity.class);
        ListView rows = videos.findViewById(R.id.lv_videos);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ibtn_share).performClick();
        assertEquals("video/*", sharedIntent(videos).getType());
    }

    @Test
    public void aCloudPictureIsShownThroughTheLinkTheServerGives() throws Exception {
        // A 20×10 green PNG is stored in the stub's object store under the DID-prefixed key, and
        // the review screen is opened with that key.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.GREEN);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.putObject(DID + "/cloud_1700000000.png", png.toByteArray());

        Intent open = new Intent(app, BigImageReviewActivity.class).putExtra("key", DID + "/cloud_1700000000.png");
        BigImageReviewActivity review = Robolectric.buildActivity(BigImageReviewActivity.class, open).setup().get();
        // The title is the key's part after the DID folder.
        assertEquals("cloud_1700000000.png", ((TextView) review.findViewById(R.id.tv_title)).getText().toString());
        android.widget.ImageView image = review.findViewById(R.id.iv_big);
        BooleanSupplier shown = () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && isGreen(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
        // Repeats waitFor up to four times, stopping as soon as the green bitmap is shown.
        for (int i = 0; i < 4 && !shown.getAsBoolean(); i++) waitFor(shown); // the image loader starts slowly the first time
        assertTrue("the picture comes from the server's link", shown.getAsBoolean());
    }

    private static boolean isGreen(android.graphics.Bitmap b) {
        // Only the top-left pixel is checked, which is enough for a picture erased to a single
        // colour.
        return b.getWidth() > 0 && b.getPixel(0, 0) == android.graphics.Color.GREEN;
    }

    @Test
    public void thePhotoPickerListsTheAppsPicturesAndPreviewsTheChosenOne() throws Exception {
        // The picture tab is opened first, so the account's device list is loaded before the files
        // are saved and the picker is built.
        openTab(1);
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
        // The one selected photo is the second of the app's pictures.
        assertEquals(SelectPhotoActivity.selectedPhotos.get(0).getPath(), SelectPhotoActivity.appPhotos.get(1).getPath());
    }

    @Test
    public void theVideoPickerListsTheAppsVideos() throws Exception {
        openTab(2);
        save(AppUtils.ensureVideoDir(app, DID), "Porch_1700000000.mp4");
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        ListView videos = picker.findViewById(R.id.lv_album);
        // The picker fills its list later, so the test waits for an adapter with one row, which
        // shows the file name.
        assertTrue(waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1));
        assertEquals("Porch_1700000000.mp4", rowText(videos, 0, R.id.tv_cam_name));
    }
}
