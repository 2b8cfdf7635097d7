package com.mivorio.dev396765.app375028;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;
import java.util.Objects;

/**
 * The host's part that Android does and Robolectric leaves to the caller: it creates the services that the
 * app binds and hands their binders on, runs the services that the app starts (one instance per class, as
 * Android does), tells the MediaPlayer shadow (the audio device's stand-in) about every data source, and
 * idles the loopers until the app has nothing left to do.
 */
public final class AppHost {
    /**
     * Length in ms that the MediaPlayer shadow reports for every data source: 180000 = 3:00.
     */
    public static final int TRACK_MS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTasks queued or running on the pool; pump treats the app as busy while this is above 0.
     */
    private final AtomicInteger tasksRunning = new AtomicInteger();
    /**
     * Last start id handed to onStartCommand; shared by all services and only ever grows.
     */
    private int startId;

    public AppHost() throws Exception {
        // As in a new app process on a device with its storage mounted: java.io.tmpdir is the app's cache
        // directory, and no LocalBroadcastManager holds the receivers of an earlier test.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // AsyncTasks run on real threads, as on a device; the host counts them to know when the app is done.
        ExecutorService threads = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted on the submitting thread before the pool runs it, so pump sees a task that
            // has not started yet.
            tasksRunning.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lets pump finish.
                    tasksRunning.decrementAndGet();
                }
            });
        });
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source is TRACK_MS long; the second argument, 0, is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Robolectric notes a bind as a start; Android starts no service that is only bound.
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Object>() {
            @Override
            public boolean add(Object intent) {
                // Skip(1) passes over add itself to its caller. An add from bindService is dropped
                // yet reports true; any other add is kept.
                return StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst().get())
                        .getMethodName().equals("bindService") || super.add(intent);
            }
        });
        // Robolectric hands a bind the binder registered for its intent's action too; Android goes by component.
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent",
                new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object fallback) {
                        // Only the component of the looked-up intent is kept, matching the
                        // component-only intents registered below.
                        Intent bound = new Intent().setComponent(((Intent.FilterComparison) key).getIntent().getComponent());
                        return super.getOrDefault(new Intent.FilterComparison(bound), fallback);
                    }
                });
        // services is null when the package declares none.
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            // IntentServices are not created here; pump creates one when the app starts it.
            if (IntentService.class.isAssignableFrom(Class.forName(info.name))) {
                continue;
            }
            Service service = service(info.name);
            Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
            // onBind is called once per service here; every later bind of that component gets this
            // same binder.
            IBinder binder = service.onBind(intent);
            // A service whose onBind gives null is created but never registered for binding.
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
    }

    /** The device's media store, as far as the app uses it: rows inserted, their audio type, as RingtoneManager asks. */
    public static class MediaStoreProvider extends ContentProvider {
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 in each provider instance; the values are not kept.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports audio/mpeg.
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries find nothing: the cursor is null.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Starts the stand-in radio server (stubs/RadioServer.java) on localhost:8000, where the station arrays point,
     * unless one answers there already; it ends with the JVM.
     */
    public static void radioServer() throws Exception {
        // Up to 100 tries 200 ms apart, about 20 s, for the port to accept; the server is launched
        // only after the first refusal.
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket("localhost", 8000)) {
                // Anything accepting on the port is taken to be the server.
                return;
            } catch (IOException e) {
                if (tries == 0) {
                    // Runs the source file directly with the tests' own JVM; the path is relative,
                    // so the working directory must hold stubs/.
                    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                            "stubs/RadioServer.java", "8000").inheritIO().start();
                    // Stops the server when the test JVM exits.
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
                Thread.sleep(200);
            }
        }
        throw new IOException("the radio server did not start");
    }

    /** The instance of a service class, created as Android creates it on its first start or bind. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        // A service that stopped itself is gone, so the next call creates a new instance, as
        // Android would.
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            // create() runs onCreate only; starts are delivered by pump.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        pump();
        return controller;
    }

    /** Runs what the app started and idles the loopers, until nothing is left (bounded). */
    public void pump() throws Exception {
        // Ends after three quiet rounds in a row, or after 2000 rounds when the app never goes
        // quiet.
        int quiet = 0;
        for (int round = 0; round < 2000 && quiet < 3; round++) {
            // Checked before idling, so work already waiting makes this round busy.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drained to the end, since a start may queue further starts.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                ServiceController<? extends Service> controller;
                // Creates the instance when there is none or the last one stopped itself; the next
                // line fetches it.
                service(started.getComponent().getClassName());
                controller = services.get(started.getComponent().getClassName());
                // Each start gets a new id, delivered to the class's current instance.
                controller.withIntent(started).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background loopers such as a HandlerThread's are idled too; the looper of a
                // finished thread is skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Results of running tasks post to the main looper, so the round counts as busy and
            // waits for them.
            if (tasksRunning.get() > 0) {
                busy = true;
                Thread.sleep(10);
            }
            quiet = busy ? 0 : quiet + 1;
            // A quiet round waits 25 ms so work posted from other threads can arrive before the
            // next check.
            Thread.sleep(busy ? 0 : 25);
        }
        // A last idle for anything posted during the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static, so each print shows only what is new since the previous call, across hosts in one
     * JVM.
     */
    private static int logsPrinted;
    private static Toast toastPrinted;
    private static String toastTextPrinted;

    /** Runs what the app started, then lets a second of the app's time pass, and runs what that brought. */
    public void settle() throws Exception {
        pump();
        // Moves the main looper's clock on by 1 s, running the delayed messages due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
    }

    /**
     * Prints the screen's visible texts, an open dialog's, a new toast, the activities started, then the new log
     * lines.
     */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The stations reuse one Toast for their notices: a new text on it is a new notice.
        if (ShadowToast.getLatestToast() != toastPrinted
                || !Objects.equals(ShadowToast.getTextOfLatestToast(), toastTextPrinted)) {
            toastPrinted = ShadowToast.getLatestToast();
            toastTextPrinted = ShadowToast.getTextOfLatestToast();
            System.out.println("== toast: " + toastTextPrinted);
        }
        // Each activity the app started (such as a share, for another app), as the host hands it on.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + started.getAction()
                    + (started.hasExtra(Intent.EXTRA_TEXT) ? " " + started.getCharSequenceExtra(Intent.EXTRA_TEXT) : ""));
        }
        System.out.println("== log");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // min guards against a log that has become shorter than the count already printed.
        for (ShadowLog.LogItem item : logs.subList(Math.min(logsPrinted, logs.size()), logs.size())) {
            // Only INFO and above; VERBOSE and DEBUG lines are left out.
            if (item.type >= Log.INFO) {
                System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        logsPrinted = logs.size();
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            // Every row, also those that the small screen leaves out.
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // A fresh holder is built and bound for each position; the list's laid-out
                // children are not read.
                RecyclerView.ViewHolder row = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                System.out.print("  row " + i + ":");
                printTexts(row.itemView);
            }
            // The RecyclerView's own children are rows already printed above.
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
