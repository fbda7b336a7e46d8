package com.raltazo.acebell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.content.SharedPreferences;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part only. Android's place is taken by Robolectric: the manifest's Application and
 * LAUNCHER activity are started, every screen the app opens is followed, the steps given in -Dstart.steps are done as a
 * user would ("click:ID", "type:ID=TEXT", separated by ";"), then the texts of the screen reached are printed and a picture
 * of it is saved to target/start.png. The backend and device stand-ins are started first (-Dstart.server takes the
 * backend's arguments, e.g. "--user a@b.c:secret1 --device a@b.c:DID:888888"), and the app's settings are kept in
 * target/start-data.properties between runs as a phone keeps them (delete it for a first run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity current;

    private static final File DATA = new File("target/start-data.properties");

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.launch(("0 " + System.getProperty("start.server", "")).trim().split("\\s+"));
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        DeviceStandIn device = DeviceStandIn.start(0);
        System.setProperty("acebell.device", "127.0.0.1:" + device.getPort());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PrefsUtil.PREFS_NAME, 0);
        Properties kept = new Properties();
        if (DATA.exists()) {
            try (FileInputStream in = new FileInputStream(DATA)) {
                kept.load(in);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : kept.stringPropertyNames()) {
            String value = kept.getProperty(key);
            if (value.startsWith("i:")) editor.putInt(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:")) editor.putBoolean(key, Boolean.parseBoolean(value.substring(2)));
            else editor.putString(key, value.substring(2));
        }
        editor.commit();

        current = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        follow();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] kv = step.trim().split(":", 2);
            if (kv[0].equals("click")) {
                find(kv[1]).performClick();
            } else if (kv[0].equals("type")) {
                String[] idText = kv[1].split("=", 2);
                ((EditText) find(idText[0])).setText(idText[1]);
            }
            follow();
        }
        System.out.println("Screen: " + current.getClass().getName());
        print(current.getWindow().getDecorView());
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        kept.clear();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            kept.setProperty(e.getKey(), (v instanceof Integer ? "i:" : v instanceof Boolean ? "b:" : "s:") + v);
        }
        try (FileOutputStream out = new FileOutputStream(DATA)) {
            kept.store(out, "app settings kept by the start");
        }
        device.stop();
        server.stop();
    }

    private View find(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = current.getWindow().getDecorView().findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + idName + " on " + current.getClass().getSimpleName());
        return view;
    }

    /** Lets background work and the main looper run, then opens each activity that the current one starts. */
    private void follow() throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                System.out.println("Opens " + next.getComponent().getClassName());
                current = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                i = 0;
            }
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
