/*
 * A single Robolectric test runs the whole app as a phone would, for a person to watch from the
 * command line. It starts the backend and device servers, passes their addresses as system
 * properties, restores the saved preferences and opens the launcher activity. After opening the
 * app and after every scripted step, follow advances the clock, stacks each started activity in
 * screens and removes finished ones, passing their results back. At the end it prints the texts of
 * the top screen, its dialogs and the last toast, writes a PNG of the screen, and saves the
 * preferences back for the next run.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part only, not a test (the plain test run leaves it out; -Dtest=StartApp runs it).
 * Android's place is taken by Robolectric: the manifest's Application and LAUNCHER activity are started, every screen the
 * app opens is followed and kept on a back stack as a phone keeps it, and the steps given in -Dstart.steps (separated by
 * ";") are done as a user would: "click:ID" or "click:TEXT" (a view by its id name or by its visible text, in the window
 * on top: the screen, or the dialog or popup open over it, list rows included), "type:ID=TEXT", "back" (the Back key),
 * "device:LINE" (a console line of the device stand-in, e.g. "device:ring DID"). The lines in -Dstart.device are given to
 * the device stand-in's console after the steps. Then the texts of the screen reached, of its open dialog and of the toast
 * shown last are printed and a picture of the screen is saved to target/start.png. The backend and device stand-ins are
 * started first (-Dstart.server takes the backend's arguments, e.g. "--user a@b.c:secret1 --device a@b.c:DID:888888"),
 * and the app's settings are kept in target/start-data.properties between runs as a phone keeps them (delete it for a
 * first run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Preferences carried between runs, each value stored with a type prefix (i:, b: or s:) so
     * that it can be put back with its type.
     */
    private static final File DATA = new File("target/start-data.properties");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens opened and not finished, the one on top last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Receives the device: step lines as console commands; it is started in start and stopped in
     * its finally block.
     */
    private DeviceStandIn device;
    /**
     * How many of Robolectric's recorded toasts passToasts has already put on screen, so that each
     * one is shown only once.
     */
    private int toastsShown;
    /**
     * The bitmap that draw reuses, made again only when the screen's size changes.
     */
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        // A leading 0 is always the first argument, followed by the start.server words split on
        // whitespace; trim keeps an unset property from adding an empty argument, leaving just
        // "0".
        BackendServer server = BackendServer.launch(("0 " + System.getProperty("start.server", "")).trim().split("\\s+"));
        device = DeviceStandIn.start(0);
        try {
            // The properties are set before run opens the app, and finally clears them and stops
            // both servers even when a step throws.
            System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
            System.setProperty("acebell.device", "127.0.0.1:" + device.getPort());
            run();
        } finally {
            System.clearProperty("acebell.server");
            System.clearProperty("acebell.device");
            device.stop();
            server.stop();
        }
    }

    /**
     * Restores preferences, opens the launcher activity, performs the steps and then the device
     * lines in order, and finally reports the state reached and saves the preferences.
     */
    private void run() throws Exception {
        // the phone's H.264 decoder: Robolectric's passes frames on, with room for a whole frame
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // The app's preferences under PrefsUtil.PREFS_NAME; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences(PrefsUtil.PREFS_NAME, 0);
        Properties kept = new Properties();
        if (DATA.exists()) {
            try (FileInputStream in = new FileInputStream(DATA)) {
                kept.load(in);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : kept.stringPropertyNames()) {
            String value = kept.getProperty(key);
            // "i:5" is put as int 5 and "b:true" as boolean true, and anything else is put as a
            // string after its two-character prefix, so "s:abc" gives abc. A value shorter than
            // two characters, or a malformed number, throws.
            if (value.startsWith("i:")) editor.putInt(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:")) editor.putBoolean(key, Boolean.parseBoolean(value.substring(2)));
            else editor.putString(key, value.substring(2));
        }
        // commit writes synchronously, so the values are in place before the launcher activity is
        // built.
        editor.commit();

        // The manifest's LAUNCHER intent decides the first screen, and follow then opens anything
        // that screen starts at once.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        follow();
        // An unset start.steps splits into one empty string, which step ignores; every step is
        // preceded by one second on the clock.
        for (String step : System.getProperty("start.steps", "").split(";")) {
            // a user takes a moment between two taps: the phone's clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            step(step.trim());
        }
        // Device lines run after all the steps, and blank ones are skipped.
        for (String line : System.getProperty("start.device", "").split(";")) {
            if (!line.trim().isEmpty()) step("device:" + line.trim());
        }

        // The stack is empty when the app has finished its last activity.
        if (screens.isEmpty()) {
            System.out.println("Screen: none, the app closed its last one");
        } else {
            Activity current = current();
            System.out.println("Screen: " + current.getClass().getName());
            print(current.getWindow().getDecorView());
            List<View> windows = windows();
            // windows puts the screen's own decor view first, so every later entry is a dialog or
            // popup over it.
            for (View dialog : windows.subList(1, windows.size())) {
                System.out.println("Dialog:");
                print(dialog);
            }
            View root = current.getWindow().getDecorView();
            // A root that was never laid out has size 0, and createBitmap throws on a zero size,
            // so the bitmap is at least 1 by 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A toast with a view has that view's texts printed; a toast with no view prints its text
        // instead.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("Toast:");
            if (toast.getView() != null) print(toast.getView());
            else System.out.println("  " + ShadowToast.getTextOfLatestToast());
        }
        // The file is rebuilt from the current preferences only, so keys the app removed are
        // dropped as well.
        kept.clear();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            // Integer values get i:, Boolean values get b:, and every other value gets s: followed
            // by its toString.
            kept.setProperty(e.getKey(), (v instanceof Integer ? "i:" : v instanceof Boolean ? "b:" : "s:") + v);
        }
        try (FileOutputStream out = new FileOutputStream(DATA)) {
            kept.store(out, "app settings kept by the start");
        }
    }

    /** Does one step as a user (or the device) would, then follows what the app does. */
    private void step(String step) throws Exception {
        // A blank step, such as the one after a trailing semicolon, does nothing, not even follow.
        if (step.isEmpty()) return;
        // Only the first colon splits, so "click:a:b" looks for a:b.
        String[] kv = step.split(":", 2);
        if (step.equals("back")) {
            View top = top();
            // Back is sent as a down and up pair to the top window, so a dialog open over the
            // screen receives it rather than the screen.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (kv[0].equals("click") && kv.length == 2) {
            // An id name is tried first and the visible text only when no view with that id is
            // shown, so a text that equals an id name is taken as the id.
            View view = byId(kv[1]);
            if (view != null) view.performClick();
            else tap(byText(top(), kv[1]), kv[1]);
        } else if (kv[0].equals("type") && kv.length == 2) {
            String[] idText = kv[1].split("=", 2);
            View view = byId(idText[0]);
            // type needs an EditText found by id; the text after the first equals sign is set, and
            // "type:ID" with no equals sign empties the field.
            if (!(view instanceof EditText)) throw new IllegalStateException("no text field " + idText[0] + " on top");
            ((EditText) view).setText(idText.length > 1 ? idText[1] : "");
        } else if (kv[0].equals("device") && kv.length == 2) {
            device.command(kv[1]);
        } else {
            throw new IllegalArgumentException("unknown step \"" + step + "\" (click:ID, click:TEXT, type:ID=TEXT, back, device:LINE)");
        }
        // Every step ends by following the app, so the next step sees the screens it opened or
        // closed.
        follow();
    }

    /** The windows of the screen on top, its own first, then the dialogs and popups open over it in the order shown. */
    private List<View> windows() {
        Activity current = current();
        List<View> windows = new ArrayList<>();
        windows.add(current.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        // Every root view in the global window manager is checked, and it is kept only when it is
        // shown and its context unwraps to the current activity; this leaves out the windows of
        // screens lower on the stack.
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != windows.get(0) && root.isShown() && activityOf(root.getContext()) == current) windows.add(root);
        }
        return windows;
    }

    private Activity current() {
        if (screens.isEmpty()) throw new IllegalStateException("the app has no screen open");
        // The last controller in screens is the screen on top.
        return screens.get(screens.size() - 1).get();
    }

    private View top() {
        List<View> windows = windows();
        // The last window is the one on top: the newest dialog or popup, otherwise the screen
        // itself.
        return windows.get(windows.size() - 1);
    }

    private static Activity activityOf(Context context) {
        // Peels off ContextWrapper layers, such as a dialog's themed context, until an Activity is
        // reached; a chain that never reaches one gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The first view on screen (else shown) with that id name in the window on top, null when there is none. */
    private View byId(String idName) {
        // getIdentifier returns 0 for a name that is not an id, which sends click:TEXT on to the
        // text search.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) return null;
        // A view inside the visible window is preferred over one that is shown but scrolled away,
        // such as one on another page of a pager.
        View view = byId(top(), id, true);
        return view != null ? view : byId(top(), id, false);
    }

    private static View byId(View view, int id, boolean inWindow) {
        // A view that fails the check ends the search of its whole subtree, and the first match in
        // depth-first child order is returned.
        if (!(inWindow ? onScreen(view) : view.isShown())) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byId(((ViewGroup) view).getChildAt(i), id, inWindow);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shown and, once laid out, inside its window (not on a page scrolled aside). */
    private static boolean onScreen(View view) {
        // A width of 0 means the view is not laid out yet and counts as on screen; otherwise
        // getGlobalVisibleRect is false when no part of it lies inside the window.
        return view.isShown() && (view.getWidth() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    /** The first view on screen (else shown) whose text, or description (a picture's, "More options"), is text (ignoring case). */
    private static View byText(View view, String text) {
        View found = byText(view, text, true);
        return found != null ? found : byText(view, text, false);
    }

    private static View byText(View view, String text, boolean inWindow) {
        if (!(inWindow ? onScreen(view) : view.isShown())) return null;
        // Texts are trimmed and compared ignoring case, so "ok" matches a button showing "OK ".
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        // A content description is matched the same way, which reaches image buttons that show no
        // text.
        if (view.getContentDescription() != null
                && view.getContentDescription().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text, inWindow);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on a text: handled by the nearest view that takes clicks, or by the list the text's row is in. */
    private void tap(View view, String what) {
        // When nothing matches, the top window's texts are printed first so the failure shows what
        // could have been clicked.
        if (view == null) {
            System.out.println("On top of " + current().getClass().getName() + ":");
            print(top());
            throw new IllegalStateException("nothing shows \"" + what + "\" on top (its texts are printed above)");
        }
        // Walks up from the matched view: a view whose parent is an AdapterView is clicked as that
        // list's item, otherwise the first view that is clickable or has a listener is clicked. A
        // text inside a row therefore selects the row even when the row itself takes no clicks.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        // Reaching the root without either kind of view fails the step.
        throw new IllegalStateException("\"" + what + "\" takes no tap");
    }

    /**
     * Lets background work and the main looper run while the phone's clock runs on with the time waited, opening each
     * screen the app starts and closing each it finishes; while a loading dialog counts down over the screen, the user
     * waits, up to its countdown.
     */
    private void follow() throws Exception {
        View loading = null;
        int loadingRounds = 0;
        // At most 40 quiet rounds are run. Opening or closing a screen, or a loading countdown
        // still running, sets i to 0, and the loop's i++ then makes the next round 1, so following
        // ends only after about four seconds in which nothing happens.
        for (int i = 0; i < 40; i++) {
            // The real sleep gives background threads time to finish, and idleFor moves
            // Robolectric's clock on by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            passToasts();
            if (!screens.isEmpty()) draw(current().getWindow().getDecorView());
            // One started intent is taken per round, so several screens started at once are opened
            // in successive rounds.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                i = 0;
            }
            // A closed screen also restarts the count, because the screen that comes back may
            // start work of its own.
            if (closeFinished()) i = 0;
            View countdown = screens.isEmpty() ? null : byId(top(), R.id.tv_loading_time, false);
            if (countdown == null) {
                loading = null;
            } else if (countdown.getRootView() != loading) {
                loading = countdown.getRootView();
                // A new loading dialog showing 5 gives 10 * (5 + 1) = 60 rounds, six seconds at
                // 100 ms each, one second more than shown. A non-numeric countdown text throws
                // here.
                loadingRounds = 10 * (Integer.parseInt(((TextView) countdown).getText().toString()) + 1);
            }
            // The same dialog does not reset the count; once its countdown view is gone, loading
            // is cleared and the count stops restarting the loop.
            if (loading != null && loadingRounds-- > 0) i = 0;
        }
    }

    /** Opens a screen of the app over the one on top, as the phone does. */
    private void open(Intent intent) {
        Class<? extends Activity> screen;
        try {
            // An intent with no component makes getComponent null and throws a RuntimeException;
            // such intents, and classes outside the app, are printed and not followed.
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (RuntimeException | ClassNotFoundException e) {
            System.out.println("Opens " + intent + " (outside the app, not followed)");
            return;
        }
        System.out.println("Opens " + screen.getName());
        // Lifecycle order follows a phone: the screen below pauses, setup creates, starts and
        // resumes the new one, and then the screen below stops.
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) below.pause();
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        if (below != null) below.stop();
    }

    /** Takes the finished screens off the stack; when the top one goes, the one below gets its result and comes back. */
    private boolean closeFinished() {
        boolean closed = false;
        // The scan runs from the top down, so removing an index never shifts an entry still to be
        // checked.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) continue;
            boolean top = i == screens.size() - 1;
            // Only the top screen is still resumed and needs pausing and stopping, because lower
            // ones were stopped when they were covered.
            if (top) screen.pause().stop();
            screen.destroy();
            screens.remove(i);
            closed = true;
            // When the top screen goes and one lies below it, that one is restarted, receives the
            // finished screen's result and resumes, in the order a phone uses.
            if (top && i > 0) {
                ActivityController<? extends Activity> back = screens.get(i - 1);
                System.out.println("Back to " + back.get().getClass().getName());
                back.restart();
                try {
                    shadowOf(back.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                            shadowOf(screen.get()).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // it was opened with startActivity: no result goes back
                }
                back.resume();
            }
        }
        return closed;
    }

    /** The phone draws the screen again and again (a list or page scrolling on moves on while it draws). */
    private void draw(View root) {
        // Video views get a frame even before layout, while the drawing itself needs a laid-out
        // size.
        drawVideo(root);
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    /** What the phone's GL thread does and Robolectric has not: draws the next frame of each video view shown. */
    private static void drawVideo(View view) {
        if (!view.isShown()) return;
        if (view instanceof GLSurfaceView) {
            // GLSurfaceView keeps its renderer in the private field mRenderer, which is read by
            // reflection; the renderer is handed null in place of the GL object.
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
            if (renderer != null) {
                // onSurfaceChanged is called with the current size before every frame, so a size
                // change reaches the renderer before it draws.
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                renderer.onDrawFrame(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawVideo(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A phone shows each toast in a window of its own for a while and then takes it away; Robolectric only notes it. */
    private void passToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        // toastsShown keeps its count across calls, so only toasts recorded since the last call
        // are shown.
        for (; toastsShown < shown.size(); toastsShown++) {
            View view = shown.get(toastsShown).getView();
            // A toast made from text alone has no view to show and is skipped, and so is a view
            // that already belongs to a window.
            if (view == null || view.getParent() != null) continue;
            windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST));
            // The view is added, laid out in one idle and then removed at once, giving each toast
            // one pass through a window of its own.
            shadowOf(Looper.getMainLooper()).idle();
            windowManager.removeViewImmediate(view);
        }
    }

    private void print(View view) {
        // A view that is not VISIBLE keeps its whole subtree out of the listing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SurfaceView) {
            // A SurfaceView is listed by its layout size, which can be a negative constant such as
            // -1 for MATCH_PARENT.
            System.out.println("  [video " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + "]");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty text field prints its hint in brackets instead.
            if (text != null && text.length() > 0) System.out.println("  " + text);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
