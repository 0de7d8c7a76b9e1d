package io.quarafen.quarafen;

import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.quarafen.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Not a test: what Android does around the app while a person uses it from the start command
 * (ShowApp). It keeps the activity stack (results, back, CLEAR_TASK and CLEAR_TOP), lets the
 * main looper's clock follow real time, runs the services and jobs the app starts, answers
 * permission prompts (Allow; -Dshow.deny denies), answers gallery and camera picks with the file
 * -Dshow.pick names, has the other apps a phone has (camera, gallery, messages, e-mail, browser,
 * store, calendar) and prints what the app hands them, and taps notifications.
 */
public final class Phone {

    /** An activity on the stack, with the request code it was started for (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean stopped;
        /** Results handed back while stopped under another screen: a phone delivers them as it comes back on top. */
        final List<Runnable> results = new ArrayList<>();

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * The other apps of this phone, by package, action, and the data scheme or type they take.
     * (Not Play's store: with it there, AppsFlyer binds to Play services, which aren't here.)
     */
    private static final String[][] APPS = {
            {"app.camera", MediaStore.ACTION_IMAGE_CAPTURE, null},
            {"app.gallery", Intent.ACTION_GET_CONTENT, "image/*"},
            {"app.gallery", Intent.ACTION_PICK, "image/*"},
            {"app.messages", Intent.ACTION_SENDTO, "smsto"},
            {"app.messages", Intent.ACTION_SEND, "*/*"},
            {"app.email", Intent.ACTION_SENDTO, "mailto"},
            {"app.browser", Intent.ACTION_VIEW, "http"},
            {"app.browser", Intent.ACTION_VIEW, "https"},
            {"app.store", Intent.ACTION_VIEW, "market"},
            {"app.calendar", Intent.ACTION_INSERT, "content"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Integer, ServiceController<? extends Service>> jobs = new HashMap<>();
    private final Set<Integer> jobsDone = ConcurrentHashMap.newKeySet();
    private final Set<String> notificationsSeen = new HashSet<>();
    private final String pick = System.getProperty("show.pick", "");
    private final List<String> deny = Arrays.asList(System.getProperty("show.deny", "").split(","));
    private int startId;
    private int toastsSeen;

    Phone() throws Exception {
        // One shared storage, as on a phone (Robolectric keeps its public folders apart from it,
        // so the app's FileProvider, which names the shared storage, can't hand out a photo's file).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // As the system's handler on a phone, under those the app's libraries add: an exception no
        // thread catches ends the app (exit code 10), and the person sees why.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (Phone.class) {
                System.out.println("== the app crashed on thread " + thread.getName() + ", and closes:");
                e.printStackTrace(System.out);
                System.exit(10);
            }
        });
        for (String[] a : APPS) {
            ComponentName cn = new ComponentName(a[0], a[0] + ".Main");
            IntentFilter filter = new IntentFilter(a[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (a[2] != null && a[2].contains("/")) filter.addDataType(a[2]);
            else if (a[2] != null) filter.addDataScheme(a[2]);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    /** The activity on top, or null once the app has closed. */
    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The stack, bottom first: "HomeActivity > SignupActivity". */
    String stackLine() {
        List<String> names = new ArrayList<>();
        for (Screen s : stack) names.add(s.activity().getClass().getSimpleName());
        return String.join(" > ", names);
    }

    /** The windows a person sees over the top activity (its own, its dialogs and pop-ups), top-most first. */
    List<View> windows() {
        List<View> seen = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (top() != null && owner(w) == top() && w.getVisibility() == View.VISIBLE) seen.add(0, w);
        }
        // The screen's own window lies under its dialogs, also those shown before it was.
        View screen = top() == null ? null : top().getWindow().peekDecorView();
        if (seen.remove(screen)) seen.add(screen);
        return seen;
    }

    /**
     * The windows a finger reaches, top-most first: pop-ups, down to the first window that isn't one
     * (a dialog or bottom sheet, else the screen's own); what lies under a dialog can't be touched.
     */
    List<View> reachable() {
        List<View> reached = new ArrayList<>();
        for (View w : windows()) {
            reached.add(w);
            int type = ((WindowManager.LayoutParams) w.getLayoutParams()).type;
            if (type < WindowManager.LayoutParams.FIRST_SUB_WINDOW || type > WindowManager.LayoutParams.LAST_SUB_WINDOW) break;
        }
        return reached;
    }

    /** The activity a window belongs to: its own window, or the context of a dialog or pop-up. */
    private Activity owner(View window) {
        for (Screen s : stack) if (s.activity().getWindow().peekDecorView() == window) return s.activity();
        Context c = window.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Starts an activity as the launcher or the person would, then lets things settle. */
    void start(Intent intent) throws Exception {
        launch(intent, -1);
        settle();
    }

    /** The back key: to a dialog or pop-up over the screen, else to the screen itself. */
    void back() {
        View window = windows().get(0);
        if (window == top().getWindow().peekDecorView()) {
            top().onBackPressed();
        } else {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Taps the newest notification: the system cancels it if it cancels itself, and sends its intent. */
    void tapNotification() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification newest = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (newest == null || n.getPostTime() >= newest.getPostTime()) newest = n;
        }
        if (newest == null) throw new IllegalStateException("no notification to tap");
        Notification n = newest.getNotification();
        System.out.println("== tap the notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(newest.getTag(), newest.getId());
        n.contentIntent.send();
    }

    /** Prints the toasts shown and the notifications posted since the last call. */
    void printNews() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (!notificationsSeen.add(n.getKey() + n.getPostTime())) continue;
            Bundle extras = n.getNotification().extras;
            System.out.println("== notification: \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Waits as a person does after a step: the app's background work runs, what it starts is
     * started (activities, services, jobs), finished screens go, prompts are answered; until
     * nothing more happens (at most 20 rounds).
     */
    void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            idle(0);
            boolean changed = startActivities();
            changed |= finishActivities();
            changed |= startServices();
            changed |= runJobs();
            if (!changed) return;
        }
    }

    /**
     * Runs the main looper, its clock moving with real time so that delayed work runs, for at
     * least minMillis and until the work on other threads (network jobs, the socket) has posted
     * nothing to it for 3 s (a retried job waits 1 s or more); at most 30 s past minMillis.
     */
    static void idle(long minMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long quietSince = last;
        long until = last + minMillis;
        long end = until + 30_000;
        while ((last - quietSince < 3000 || last < until) && last < end) {
            if (!main.isIdle()) quietSince = last;
            main.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Starts, in order, each activity the app started since the last call. */
    private boolean startActivities() throws Exception {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Robolectric hands them out last first.
        for (ShadowActivity.IntentForResult next;
             (next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null; ) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) launch(next.intent, next.requestCode);
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            answerPermissions(intent, requestCode);
            return;
        }
        ComponentName cn = intent.getComponent();
        PackageManager pm = app.getPackageManager();
        if (cn == null) {
            ResolveInfo found = pm.resolveActivity(intent, 0);
            if (found != null) cn = new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            toOtherApp(intent, requestCode);
            return;
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || pm.getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.size() - 1, false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = stack.size() - 1;
            while (at >= 0 && !stack.get(at).activity().getClass().getName().equals(cn.getClassName())) at--;
            while (at >= 0 && stack.size() > at + 1) close(stack.size() - 1, true);
            if (at >= 0 && !singleTop) close(at, false);
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && singleTop && below.activity().getClass().getName().equals(cn.getClassName())) {
            System.out.println("== new intent for " + cn.getShortClassName());
            below.controller.pause().newIntent(intent).resume();
            return;
        }
        System.out.println("== start " + cn.getShortClassName() + (requestCode >= 0 ? " for a result" : ""));
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), intent, requestCode);
        shadowOf(screen.activity()).setIsTaskRoot(stack.isEmpty());
        if (below != null) below.controller.pause();
        stack.add(screen);
        // On a phone a screen starts in milliseconds, before the network answers what it asked for
        // in onCreate; here starting takes seconds, so the server holds its answers until the screen
        // has started and listens for them.
        StubServer.holding(screen.controller::setup);
        if (below != null) cover(below);
    }

    /** Removes each finishing activity; the one below gets its result and, back on top, resumes. */
    private boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity().isFinishing()) {
                close(i, true);
                any = true;
            }
        }
        return any;
    }

    /** Destroys the screen at index; with withResult, the one below gets its result (and resumes if on top). */
    private void close(int index, boolean withResult) {
        Screen gone = stack.remove(index);
        boolean wasTop = index == stack.size();
        Screen below = index > 0 ? stack.get(index - 1) : null;
        ShadowActivity result = shadowOf(gone.activity());
        System.out.println("== finish " + gone.activity().getClass().getSimpleName()
                + (gone.requestCode >= 0 ? " (result " + result.getResultCode() + ")" : ""));
        if (wasTop) gone.controller.pause();
        Runnable deliver = () -> {
            if (withResult && below != null && gone.requestCode >= 0) {
                shadowOf(below.activity()).receiveResult(gone.intent, result.getResultCode(), result.getResultIntent());
            }
        };
        if (wasTop && withResult && below != null) uncover(below, deliver);
        else if (below != null && below.stopped) below.results.add(deliver);
        else deliver.run();
        if (!gone.stopped) gone.controller.stop();
        gone.controller.destroy();
        // The windows it left open (dialogs) go with it.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (owner(w) == gone.activity()) WindowManagerGlobal.getInstance().removeView(w, true);
        }
    }

    /** Another activity covers the screen: it stops, and its window is hidden. */
    private static void cover(Screen s) {
        s.controller.saveInstanceState(new Bundle()).stop();
        s.activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        s.stopped = true;
    }

    /** The screen comes back on top: it restarts, gets what is handed back to it, and resumes. */
    private static void uncover(Screen s, Runnable beforeResume) {
        if (s.stopped) {
            s.controller.restart();
            s.activity().getWindow().getDecorView().setVisibility(View.VISIBLE);
            s.stopped = false;
        }
        s.results.forEach(Runnable::run);
        s.results.clear();
        beforeResume.run();
        s.controller.resume();
    }

    /**
     * An intent for another app: a pick is answered with the -Dshow.pick file; anything else is
     * printed. The app's screen goes to the background meanwhile, then comes back with the answer.
     */
    private void toOtherApp(Intent request, int requestCode) throws IOException {
        Intent intent = Intent.ACTION_CHOOSER.equals(request.getAction())
                ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
        ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
        String action = intent.getAction();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null) text = intent.getStringExtra("sms_body");
        System.out.println("== to " + (handler == null ? "no app on this phone" : handler.activityInfo.packageName)
                + (intent != request ? " (chosen in the chooser)" : "") + ": " + action
                + (intent.getType() != null ? " type=" + intent.getType() : "")
                + (intent.getData() != null ? " data=" + intent.getData() : "")
                + (text != null ? " text=\"" + text + "\"" : ""));
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;
        File file = new File(pick);
        boolean picking = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
        if (picking && requestCode >= 0 && file.isFile()) {
            resultCode = Activity.RESULT_OK;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream to = app.getContentResolver().openOutputStream(out)) {
                    Files.copy(file.toPath(), to);
                }
                System.out.println("== the camera takes " + file + " into " + out);
            } else {
                // As a photo on the phone: in the media store (Robolectric's), which the gallery hands out.
                ContentValues photo = new ContentValues();
                photo.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                photo.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
                Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
                try (OutputStream to = app.getContentResolver().openOutputStream(uri)) {
                    Files.copy(file.toPath(), to);
                }
                data = new Intent().setData(uri);
                System.out.println("== the gallery gives " + file + " as " + uri);
            }
        } else if (picking) {
            System.out.println("== nothing picked (-Dshow.pick names no file)");
        }
        if (stack.isEmpty()) return;
        Screen from = stack.get(stack.size() - 1);
        from.controller.pause();
        cover(from);
        int code = resultCode;
        Intent answer = data;
        uncover(from, () -> {
            if (requestCode >= 0) shadowOf(from.activity()).receiveResult(request, code, answer);
        });
    }

    /** Creates each service the app started (once) and hands it the start; destroys those that stopped. */
    @SuppressWarnings("unchecked")
    private boolean startServices() throws Exception {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            if (intent.getComponent() == null) {
                System.out.println("== a service of another app: " + intent.getAction() + " " + intent.getPackage());
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                System.out.println("== service " + intent.getComponent().getShortClassName() + " starts");
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (!shadowOf(service.get()).isStoppedBySelf()) continue;
            service.destroy();
            it.remove();
            System.out.println("== service " + service.get().getClass().getSimpleName() + " stopped");
            any = true;
        }
        return any;
    }

    /**
     * Runs each job the app scheduled or enqueued, as the system does: binds its service and
     * starts the job with parameters through which the service takes the enqueued work.
     */
    @SuppressWarnings("unchecked")
    private boolean runJobs() throws Exception {
        boolean any = false;
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (jobs.containsKey(job.getId())) continue;
            Intent intent = new Intent().setComponent(job.getService());
            ServiceController<? extends Service> service = Robolectric
                    .buildService((Class<? extends Service>) Class.forName(job.getService().getClassName()), intent).create();
            jobs.put(job.getId(), service);
            System.out.println("== job " + job.getId() + " runs " + job.getService().getShortClassName());
            IJobService.Stub.asInterface(service.get().onBind(intent)).startJob(new JobParameters(callback(job.getId()), null,
                    job.getId(), job.getExtras(), job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(),
                    false, false, false, null, null, null));
            any = true;
        }
        for (Iterator<Map.Entry<Integer, ServiceController<? extends Service>>> it = jobs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, ServiceController<? extends Service>> job = it.next();
            if (!jobsDone.remove(job.getKey())) continue;
            scheduler.cancel(job.getKey());
            job.getValue().destroy();
            it.remove();
            System.out.println("== job " + job.getKey() + " done");
            any = true;
        }
        return any;
    }

    /** The system's side of a running job: hands out its enqueued work, and hears when it is done. */
    private Binder callback(int jobId) {
        Binder binder = new Binder();
        IInterface callback = (IInterface) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "dequeueWork":
                            JobWorkItem work = EnqueuedWork.next(jobId);
                            if (work == null) jobsDone.add(jobId);
                            return work;
                        case "completeWork":
                            return true;
                        case "acknowledgeStartMessage":
                            if (!(Boolean) args[1]) jobsDone.add(jobId);
                            return null;
                        case "jobFinished":
                            jobsDone.add(jobId);
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
        binder.attachInterface(callback, "android.app.job.IJobCallback");
        return binder;
    }

    /**
     * The system's permission prompt, a translucent screen over the app's: each permission is
     * allowed, or not for those -Dshow.deny names (or all, with true); the answer reaches the
     * screen's (and its fragments') onRequestPermissionsResult.
     */
    private void answerPermissions(Intent request, int requestCode) {
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            String name = asked[i].substring(asked[i].lastIndexOf('.') + 1);
            boolean denied = deny.contains("true") || deny.contains(name);
            if (denied) shadowOf(app).denyPermissions(asked[i]);
            else shadowOf(app).grantPermissions(asked[i]);
            results[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            answers.add(name + (denied ? ": Don't allow" : ": Allow"));
        }
        System.out.println("== permission prompt, " + String.join(", ", answers));
        Screen from = stack.get(stack.size() - 1);
        from.controller.pause();
        shadowOf(from.activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        from.controller.resume();
    }

    /**
     * Robolectric's job scheduler keeps the job that enqueue() schedules but drops its work; this
     * keeps the work too, for the job's run.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private static final Map<Integer, Queue<JobWorkItem>> WORK = new ConcurrentHashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(work);
            return super.enqueue(job, work);
        }

        static JobWorkItem next(int jobId) {
            Queue<JobWorkItem> work = WORK.get(jobId);
            return work == null ? null : work.poll();
        }
    }

    /**
     * Robolectric has no render thread, which runs a circular reveal, so one would never end (nor
     * finish the screen waiting for it): here it runs as a plain animator of the same length,
     * unclipped.
     */
    @Implements(ViewAnimationUtils.class)
    public static class Reveal {
        @Implementation
        protected static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
            return ValueAnimator.ofFloat(startRadius, endRadius);
        }
    }
}
