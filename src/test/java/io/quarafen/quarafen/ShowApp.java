package io.quarafen.quarafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.StubServer;

/**
 * Not a test: starts the backend stand-in and the app under Robolectric for a person, writes each
 * screen to target/screens/*.png and prints an outline of its views.
 *   mvn -q test-compile exec:exec                                   (the launcher)
 *   mvn -q test-compile exec:exec -Dshow.activity=io.quarafen.quarafen.view.activity.OnboardingActivity
 *   mvn -q test-compile exec:exec -Dshow.extras=extra_action=action_event,extra_event_id=42
 *   mvn -q test-compile exec:exec -Dshow.clicks=login_button,phone_input=5551234,next
 * Each step of show.clicks taps the view with that id name, or types text into it (name=text;
 * name=@code types the sign-in code the backend stand-in sent last).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(ShowApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void show() throws Exception {
        StubServer.start();
        provideExpansionFile();
        String name = System.getProperty("show.activity", "");
        if (name.isEmpty()) name = HomeActivity.class.getName();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        for (String extra : System.getProperty("show.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) intent.putExtra(extra.substring(0, eq).trim(), extra.substring(eq + 1));
        }
        Activity activity = follow(Robolectric.buildActivity(cls, intent).setup().get());
        shot("0-" + activity.getClass().getSimpleName());

        int step = 1;
        for (String action : System.getProperty("show.clicks", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            int eq = action.indexOf('=');
            String id = eq > 0 ? action.substring(0, eq) : action;
            View v = findView(id);
            if (eq > 0) {
                System.out.println("== type into #" + id);
                String text = action.substring(eq + 1);
                // "@code" stands for the SMS or e-mail code the server sent last.
                ((TextView) v).setText("@code".equals(text) ? StubServer.lastCode() : text);
            } else {
                System.out.println("== tap #" + id);
                v.performClick();
            }
            activity = follow(activity);
            shot(step++ + "-after-" + id + "-" + activity.getClass().getSimpleName());
        }
    }

    /**
     * Puts the main APK expansion file the build made where the app looks for it, as Play would
     * after installing the app.
     */
    static void provideExpansionFile() throws java.io.IOException {
        File made = new File(System.getProperty("expansion.file"));
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/io.quarafen.quarafen");
        dir.mkdirs();
        java.nio.file.Files.copy(made.toPath(), new File(dir, made.getName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts, as Android would, each activity that the one on screen started; returns the top one. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity activity) throws ClassNotFoundException {
        idle();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            System.out.println("== start " + next.getComponent().getShortClassName());
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
            idle();
        }
        return activity;
    }

    /** The view with that id name in the top-most window that has it. */
    private static View findView(String id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            int resId = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
            View v = resId == 0 ? null : root.findViewById(resId);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view with id " + id);
    }

    /**
     * Runs the main looper until the work on other threads (network jobs, the socket) has posted
     * nothing to it for 3 s (a retried job waits 1 s or more), at most 20 s.
     */
    private static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20_000;
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end) {
            if (!main.isIdle()) quietSince = System.currentTimeMillis();
            main.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void shot(String name) throws Exception {
        // A first frame starts what fades in from it (Fresco's loaded images, over 300 ms); the PNG
        // is the screen as a person sees it a second later.
        Screens.saveScreen(name);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        File png = Screens.saveScreen(name);
        System.out.println("== " + name + " -> " + png.getAbsolutePath());
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        System.out.print(Screens.dump(windows.get(windows.size() - 1)));
    }
}
