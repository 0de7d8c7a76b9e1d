package io.quarafen.quarafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.quarafen.quarafen.io.push.MyGcmListenerService;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.Media;
import io.quarafen.stubserver.StubServer;

/**
 * Not a test: starts the backend stand-in and the app under Robolectric for a person, on a
 * {@link Phone}, runs the steps of show.clicks, and after each one prints the stack, writes the
 * screen to target/screens/*.png and prints an outline of its top window. See the README's
 * "Start" for the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Phone.EnqueuedWork.class, Phone.Reveal.class})
public class ShowApp {

    /** A view on screen: its id name or 'its text', the n-th of those (#n), a row of that list ([n]). */
    private static final Pattern TARGET = Pattern.compile("('.*'|[^#\\[]+)(?:#(\\d+))?(?:\\[(\\d+)])?");
    /** Push data keys the server sends at the top level and in "notification"; the rest go in "custom_data". */
    private static final List<String> PUSH_KEYS = Arrays.asList("message", "user_id", "slug", "collapse_key", "sound");
    private static final List<String> NOTIFICATION_KEYS = Arrays.asList("title", "body", "subtitle");

    public static void main(String[] args) {
        Result r = new JUnitCore().run(ShowApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        StubServer.start();
        Phone phone = new Phone();
        provideExpansionFile();
        String name = System.getProperty("show.activity", "");
        if (name.isEmpty()) name = HomeActivity.class.getName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (String extra : System.getProperty("show.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) intent.putExtra(extra.substring(0, eq).trim(), extra.substring(eq + 1));
        }
        phone.start(intent);
        report(phone, "0");

        int step = 1;
        for (String action : System.getProperty("show.clicks", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            System.out.println("== step " + step + ": " + action);
            act(phone, action);
            phone.settle();
            // Only the step's first 40 characters name its PNG: a long text typed would be a name too long for a file.
            String words = action.replaceAll("[^A-Za-z0-9_.@-]+", "_");
            report(phone, step++ + "-after-" + words.substring(0, Math.min(40, words.length())));
        }
    }

    private static void act(Phone phone, String action) throws Exception {
        if (action.equals("back")) {
            phone.back();
            return;
        }
        if (action.equals("notification")) {
            phone.tapNotification();
            return;
        }
        if (action.equals("push") || action.startsWith("push:")) {
            push(action.substring(4).replaceFirst("^:", ""));
            return;
        }
        if (action.startsWith("wait:")) {
            Phone.idle(Long.parseLong(action.substring(5)) * 1000);
            return;
        }
        String verb = action.matches("(long|focus|page):.*") ? action.substring(0, action.indexOf(':')) : "";
        String rest = verb.isEmpty() ? action : action.substring(verb.length() + 1);
        int eq = rest.indexOf('=', rest.startsWith("'") ? rest.indexOf('\'', 1) : 0);
        String target = eq < 0 ? rest : rest.substring(0, eq);
        View v = find(phone, target);
        // The screen's menu, unless a dialog lies over it.
        if (v == null && verb.isEmpty() && eq < 0 && phone.reachable().contains(phone.top().getWindow().peekDecorView())
                && clickMenuItem(phone.top(), target)) return;
        if (v == null) throw new IllegalArgumentException("no view " + target + " on screen");
        if (verb.equals("long")) {
            longPress(v);
        } else if (verb.equals("focus")) {
            v.requestFocus();
        } else if (verb.equals("page")) {
            ((ViewPager) v).setCurrentItem(Integer.parseInt(rest.substring(eq + 1)) - 1, false);
        } else if (eq >= 0) {
            // "@code" stands for the SMS or e-mail code the server sent last.
            String text = rest.substring(eq + 1);
            ((TextView) v).setText("@code".equals(text) ? StubServer.lastCode() : text);
            // The cursor after the text, where a keyboard leaves it (what the app reads there, as '@' for a mention).
            if (v instanceof EditText) ((EditText) v).setSelection(((EditText) v).length());
        } else {
            tap(v, target);
        }
    }

    /**
     * As a finger's tap: the view that takes the touch takes focus if it can, else is clicked; a list's
     * row is its item. A disabled (dimmed) view does nothing, so the step fails.
     */
    private static void tap(View v, String target) {
        for (View x = v; x != null; x = parent(x)) {
            if (x.isClickable() || x.isLongClickable()) {
                if (!x.isEnabled()) throw disabled(target);
                if (!(x.isFocusableInTouchMode() && !x.isFocused() && x.requestFocus())) x.performClick();
                return;
            }
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int at = list.getPositionForView(x);
                list.performItemClick(x, at, list.getItemIdAtPosition(at));
                return;
            }
        }
        if (!v.isEnabled()) throw disabled(target);
        v.performClick();
    }

    /** A step that taps a disabled (dimmed) view or menu item: on a phone the tap does nothing. */
    private static IllegalStateException disabled(String target) {
        return new IllegalStateException(target + " is disabled: a tap on it does nothing");
    }

    private static void longPress(View v) {
        for (View x = v; x != null; x = parent(x)) {
            if (x.isLongClickable()) {
                x.performLongClick();
                return;
            }
            if (x.getParent() instanceof AdapterView && ((AdapterView<?>) x.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int at = list.getPositionForView(x);
                list.getOnItemLongClickListener().onItemLongClick(list, x, at, list.getItemIdAtPosition(at));
                return;
            }
        }
        throw new IllegalArgumentException("nothing there takes a long press");
    }

    private static View parent(View v) {
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    /** A toolbar or overflow menu item with that id name, as a person picks it from the menu. */
    private static boolean clickMenuItem(Activity top, String idName) {
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0) return false;
        Menu menu = shadowOf(top).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        if (item != null && !item.isEnabled()) throw disabled(idName);
        boolean done = item != null
                ? top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) : shadowOf(top).clickMenuItem(id);
        if (done) System.out.println("== menu item " + idName);
        return done;
    }

    /** The view a target names on screen (null when none), top-most window first, in reading order. */
    private static View find(Phone phone, String target) {
        Matcher m = TARGET.matcher(target);
        if (!m.matches()) throw new IllegalArgumentException("not a view: " + target);
        List<View> found = new ArrayList<>();
        for (View window : phone.reachable()) collect(window, m.group(1), found, false);
        int nth = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        if (found.size() < nth) {
            // Not on screen: scrolled to, as a person scrolls a page down to what they look for.
            found.clear();
            for (View window : phone.reachable()) collect(window, m.group(1), found, true);
            Phone.idle(0);
        }
        if (found.size() < nth) return null;
        return m.group(3) == null ? found.get(nth - 1) : row(found.get(nth - 1), Integer.parseInt(m.group(3)));
    }

    private static void collect(View v, String key, List<View> found, boolean scroll) {
        if (v.getVisibility() != View.VISIBLE) return;
        boolean matches;
        if (key.startsWith("'")) {
            String text = key.substring(1, key.length() - 1);
            matches = v instanceof TextView && text.equals(((TextView) v).getText().toString())
                    || v.getContentDescription() != null && text.equals(v.getContentDescription().toString());
        } else {
            matches = v.getId() != View.NO_ID && key.equals(idName(v));
        }
        // Not what lies outside the screen (a pager's other pages); placeholder art of no size counts.
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight());
        if (matches && scroll && !v.getGlobalVisibleRect(new android.graphics.Rect())) v.requestRectangleOnScreen(rect, true);
        if (matches && (v.getWidth() == 0 || v.getHeight() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), key, found, scroll);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null; // an id made at run time has no name
        }
    }

    /** The n-th row of a list, scrolled to as a person would. */
    private static View row(View list, int n) {
        if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(n - 1);
        else ((AdapterView<?>) list).setSelection(n - 1);
        Phone.idle(0);
        View row = list instanceof RecyclerView
                ? ((RecyclerView) list).getLayoutManager().findViewByPosition(n - 1)
                : ((AdapterView<?>) list).getChildAt(n - 1 - ((AdapterView<?>) list).getFirstVisiblePosition());
        if (row == null) throw new IllegalArgumentException("the list has no row " + n);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        return under(row, at[0] + row.getWidth() / 2, at[1] + row.getHeight() / 2, row);
    }

    /** What a finger at that point of the screen lands on inside v: the innermost clickable view there, else found. */
    private static View under(View v, int x, int y, View found) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return found;
        if (v.isClickable()) found = v;
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View inner = under(((ViewGroup) v).getChildAt(i), x, y, found);
            if (inner != found) return inner;
        }
        return found;
    }

    /**
     * Hands MyGcmListenerService, as the push service does, each push the server sent to this
     * device (an empty spec), or one with the given data ("key=value;..."; keys of
     * the top level and of "notification" go there, the others in "custom_data").
     */
    private static void push(String spec) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sender = app.getString(R.string.gcm_defaultSenderId);
        List<JSONObject> pushes = new ArrayList<>();
        if (spec.isEmpty()) {
            List<JSONObject> sent = Media.takePushes(InstanceID.getInstance(app).getToken(sender, "GCM", null));
            if (sent == null) System.out.println("== no pushes: this device is not registered with the server");
            else if (sent.isEmpty()) System.out.println("== no pushes: the server sent this device none");
            else pushes.addAll(sent);
        } else {
            JSONObject data = new JSONObject().put("message", "A push").put("collapse_key", spec)
                    .put("user_id", String.valueOf(AuthUtils.get(app).getAuthUserId()));
            JSONObject notification = new JSONObject();
            JSONObject custom = new JSONObject();
            for (String pair : spec.split(";")) {
                String key = pair.substring(0, pair.indexOf('='));
                (PUSH_KEYS.contains(key) ? data : NOTIFICATION_KEYS.contains(key) ? notification : custom)
                        .put(key, pair.substring(pair.indexOf('=') + 1));
            }
            pushes.add(data.put("notification", notification.toString()).put("custom_data", custom.toString()));
        }
        for (JSONObject data : pushes) {
            System.out.println("== push " + data);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                    .putExtra("from", sender);
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            app.startService(intent);
        }
    }

    /** Prints the toasts and notifications, the stack, and the screen: a PNG and the outline of its top window. */
    private static void report(Phone phone, String name) throws Exception {
        phone.printNews();
        Activity top = phone.top();
        if (top == null) {
            System.out.println("== no activity left: the app is closed");
            return;
        }
        System.out.println("== on top: " + top.getClass().getSimpleName() + "   stack: " + phone.stackLine());
        // A first frame starts what fades in from it (Fresco's loaded images, over 300 ms); the PNG
        // is the screen as a person sees it a second later.
        List<View> windows = phone.windows();
        if (windows.isEmpty()) return;
        Screens.saveScreen(name + "-" + top.getClass().getSimpleName(), bottomFirst(windows));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        windows = phone.windows();
        if (windows.isEmpty()) return;
        File png = Screens.saveScreen(name + "-" + top.getClass().getSimpleName(), bottomFirst(windows));
        System.out.println("== " + png.getName() + " -> " + png.getAbsolutePath());
        System.out.print(Screens.dump(windows.get(0)));
    }

    private static List<View> bottomFirst(List<View> windows) {
        List<View> bottomFirst = new ArrayList<>(windows);
        Collections.reverse(bottomFirst);
        return bottomFirst;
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
}
