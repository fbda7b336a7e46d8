/*
 * Holds process-wide state and helpers shared by every screen. The state is the account's fields,
 * kept as plain static strings with no locking, so the last writer wins. The helpers are thin
 * wrappers over PrefsUtil; per-device storage folders under the app's external files directory;
 * bitmap and video-frame file helpers; and system-bar and window tweaks. The folder helpers build
 * "<root>/<did>/" with "image" and "video" subfolders, create them on demand and return null when
 * creation fails. The save helpers pass such paths on to saveBitmap, which then writes nothing.
 */
package app.codec;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raltazo.acebell.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.push.PushConfig;
import android.os.SystemClock;
import android.text.TextUtils;

import app.util.PrefsUtil;

/**
 * The logged-in user's data, the app's pref helpers, the per-device folders for snapshots, photos
 * and recordings, and a few window helpers.
 */
public class AppUtils {

    // The account that is logged in (set by Splash from /user/checktoken.html, or by Login/Register).
    public static String userId = "";
    public static String userPhone = "";
    public static String userEmail = "";
    public static String userPwd = "";
    public static String userIp = "";
    /** Display name of the account (decoded user name). */
    public static String nickname = "";

    /** Alarm sounds a device's push can play, in the order of the "_soundIndex" pref. */
    public static int[] soundResIds = {R.raw.alarmsound, R.raw.doorbell, R.raw.calling_sound, R.raw.ringtone};

    // OPPO (HeyTap) push credentials: app key and app secret.
    public static String secretKey = "YOUR_OPPO_APP_KEY";
    public static String signKey = "YOUR_OPPO_APP_SECRET";
    // Meizu push credentials: app id and app key.
    public static String appCode = "YOUR_MZ_APP_ID";
    public static String appKey = "YOUR_MZ_APP_KEY";

    /** Whether text is one or more digits and nothing else. */
    public static boolean isAllDigits(String text) {
        // The empty string is rejected first because TextUtils.isDigitsOnly returns true for it.
        // So "0123" passes, while "12a" and "" do not.
        return text.length() > 0 && TextUtils.isDigitsOnly(text);
    }

    /** Milliseconds since boot, as an int: an id that differs for each notification. */
    public static int getMillisecondsOfUptime() {
        // The cast keeps only the low 32 bits of the uptime. Two calls in the same millisecond
        // give the same id.
        return (int) SystemClock.uptimeMillis();
    }

    /**
     * Subfolder names placed under each device folder by getImageDirPath and ensureVideoDir.
     */
    private static final String DIR_IMAGE = "image";
    private static final String DIR_VIDEO = "video";

    // ------------------------------------------------------------------ prefs

    /** Stored string, "" when unset. */
    public static String getStringPref(Context context, String key) {
        // Unset keys read back as "" rather than null, so callers can test length() directly.
        return PrefsUtil.getString(context, key, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        PrefsUtil.putString(context, key, value);
    }

    public static int getIntPref(Context context, String key) {
        return PrefsUtil.getInt(context, key);
    }

    public static void saveIntPref(Context context, String key, int value) {
        PrefsUtil.putInt(context, key, value);
    }

    // ------------------------------------------------------------------ device / client

    /** The identifier this install gives the P2P client: package name and the Android id. */
    public static String getClientConfig(Context context) {
        // Joins the package name and the Android id with a colon: package "com.example" and id
        // "abc" give "com.example:abc". With no id it ends in a bare colon.
        return context.getPackageName() + ":" + getDeviceImei(context);
    }

    /** The phone's id sent with push mappings (IMEI is not readable by apps; the Android id is). */
    public static String getDeviceImei(Context context) {
        // ANDROID_ID can come back null; it is turned into "" so callers never see null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Turns off the new-style push of a device: the push server's subscription is dropped and the
     * device's local push switch forgotten. Runs off the UI thread (the push client blocks).
     */
    public static void unsubscribeDevice(final Context context, final String did) {
        // A null device id returns at once and starts no thread.
        if (did == null) {
            return;
        }
        // Keeps the application context, not the caller's, because the thread may outlive the
        // screen that started it.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server subscription is dropped first. The prefs below are removed whatever
                // ret is, so the local push state is forgotten even when the server call fails.
                int ret = PushConfig.getInstance().enableSubscribe(false, did, PushConfig.APP_NAME, PushConfig.EVENT_CHANNEL);
                Log.i("aaaa", "unsubscribe did:" + did + "--ret:" + ret);
                // Keys are the device id with fixed suffixes: did "X1" removes "X1_switch",
                // "X1serverinfo" and "X1serverinfotime".
                PrefsUtil.remove(appContext, did + "_switch");
                PrefsUtil.remove(appContext, did + "serverinfo");
                PrefsUtil.remove(appContext, did + "serverinfotime");
            }
        }).start();
    }

    // ------------------------------------------------------------------ files

    private static File rootDir(Context context) {
        // App-specific external storage can be unavailable and return null. Internal storage is
        // then the root, so the folder helpers always get a directory.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    /**
     * Shared by the three folder helpers. An existing folder is returned as is, while a failed
     * mkdirs is logged and yields null.
     */
    private static String ensureDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.i("aaaa", "mkdirs failed:" + dir);
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** Folder of one device (its snapshot, photos and videos), created if missing; ends with "/". */
    public static String ensureAppDir(Context context, String did) {
        // For did "X1" this gives "<root>/X1/".
        return ensureDir(new File(rootDir(context), did));
    }

    /** Photo folder of one device, created if missing; ends with "/". */
    public static String getImageDirPath(Context context, String did) {
        // mkdirs also creates the device folder, so this works without calling ensureAppDir first,
        // giving "<root>/X1/image/" for did "X1".
        return ensureDir(new File(new File(rootDir(context), did), DIR_IMAGE));
    }

    /** Recording folder of one device, created if missing; ends with "/". */
    public static String ensureVideoDir(Context context, String did) {
        return ensureDir(new File(new File(rootDir(context), did), DIR_VIDEO));
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deletePath(String path) {
        if (path == null) {
            return false;
        }
        return deleteFile(new File(path));
    }

    /**
     * Deletes depth first: children go before their folder, since File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file, which skips the loop. Child failures are
     * ignored, so the result tells only whether the top path itself was removed.
     */
    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Saves at full quality, so a name ending in ".png" is written as PNG.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String dir, String fileName) {
        return saveBitmap(bitmap, dir, fileName, 100);
    }

    /** Thumbnails (the device list snapshot) are kept small. */
    public static boolean saveBitmapToFileLowQuality(Bitmap bitmap, String dir, String fileName) {
        // Quality 30 always means JPEG, even for a name ending in ".png".
        return saveBitmap(bitmap, dir, fileName, 30);
    }

    /**
     * Null arguments or an uncreatable folder return false without writing. The format depends on
     * name and quality together: "a.png" at 100 gives PNG, while "a.png" at 30 or "a.jpg" at any
     * quality gives JPEG. A file of the same name is overwritten.
     */
    private static boolean saveBitmap(Bitmap bitmap, String dir, String fileName, int quality) {
        if (bitmap == null || dir == null || fileName == null) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") && quality == 100
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // The stream is closed in finally on every path. A failure while closing is swallowed,
        // since the compress result has already been decided.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, fileName));
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.i("aaaa", "save bitmap failed:" + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** First frame of a recorded video, null if it cannot be read. */
    public static Bitmap getVideoFrame(String path) {
        if (path == null) {
            return null;
        }
        // The retriever is released in finally whether the read succeeds or throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.i("aaaa", "getVideoFrame failed:" + path);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ------------------------------------------------------------------ albums

    /** The most photos the photo picker lets one choose. */
    public static int maxSelectablePhotos = 9;

    /** Saves a picture to the phone's shared picture folder (AppInfoUtil.getDefaultDir) as "<time>.jpg". */
    public static boolean saveScreenshot(Context context, Bitmap bitmap) {
        // The name is the current time in milliseconds, so two saves in the same millisecond share
        // one file. A null folder from getDefaultDir makes saveBitmap return false.
        return saveBitmapToFile(bitmap, AppInfoUtil.getDefaultDir(), System.currentTimeMillis() + ".jpg");
    }

    /** Dims the status and navigation bars (landscape picture view). */
    public static void setLowProfileUi(Window window) {
        // setSystemUiVisibility replaces the whole flag set, so flags set earlier, such as those
        // from setImmersiveMode, are cleared.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    // ------------------------------------------------------------------ window

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // Asks the framework's own boolean resource first. Only when that resource is absent does
        // it guess from the lack of a hardware menu key.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Gives 0 when the platform dimension does not exist. The size is reported even when the
        // bar is currently hidden.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Full screen: status and navigation bars hidden until the user swipes. */
    public static void setImmersiveMode(Activity activity) {
        // The LAYOUT flags lay content out as if the bars were gone, so it does not jump when they
        // appear. STICKY makes a swipe reveal the bars only briefly.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * A window flag: it lasts only while this activity's window is shown and stays set until
     * called again with false.
     */
    public static void setKeepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Full-screen and screen-awake together, for viewing that should not dim or show bars.
     */
    public static void hideNavigationBarKeepWakeLight(Activity activity) {
        setImmersiveMode(activity);
        setKeepScreenOn(activity, true);
    }

    /** Puts a drawable above a TextView's text (the toolbar buttons' icon + label). */
    public static void setTopDrawable(Context context, TextView textView, int resId) {
        // setCompoundDrawables draws nothing unless bounds are set, so the drawable's own minimum
        // size is applied first. A missing resource leaves null, which clears the slot.
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        // The other three slots are set to null, so any earlier left, right or bottom icon is
        // removed.
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    /** Puts a drawable left of a TextView's text (the radio and time-slot icons of the record plan). */
    public static void setLeftDrawable(Context context, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /** Puts a drawable after a TextView's text (the sensor list's title with its drop-down arrow). */
    public static void setRightDrawable(Context context, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    // ---------------------------------------------------------------- community and streaming screens

    /** The position a shared post is sent with (/circle/share); nothing in the app finds one, so it goes empty. */
    public static String latitude = "";
    public static String longitude = "";
    /** Name of the picture the streaming demo rooms show ("<base>/<iconName>.jpg"); nothing sets it. */
    public static String iconName = "";
}
