package com.obrolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;

import androidx.startup.InitializationProvider;
import api.ApiPathEntry;
import api.ApiPaths;
import app.diagnostics.PrefsHelper;
import app.replication.ReplicatorRegistry;
import stubs.replication.ReplicationServer;
import stubs.server.SsoApiServer;

/**
 * Does the device's part of a start under Robolectric: the manifest's start-up provider runs
 * before the launcher activity, StartActivity hands on to LayoutActivity, and the main looper runs
 * until the layout loader thread has shown the first screen.
 */
public final class AppRun {

    private AppRun() {
    }

    private static ActivityController<LayoutActivity> current;

    static {
        // the app ends its process where a device would (crash report, exit dialog); here the process is the JVM of the
        // later tests, which only surefire ends
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("org.apache.maven.surefire")) {
                        return;
                    }
                }
                throw new SecurityException("the app's exit, in the test JVM");
            }
        });
    }

    public static LayoutActivity start() throws InterruptedException {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obrolio.androidx-startup");
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        current = Robolectric.buildActivity(LayoutActivity.class, next).setup();
        LayoutActivity activity = current.get();
        for (int i = 0; i < 100 && activity.findViewById(R.id.bLogin) == null; i++) {
            idle(100);
        }
        // a device hands the app's explicit broadcasts to the manifest's gateway alone, Robolectric to the activity's
        // registered one as well: each came twice (an app's two installs at once raced on its zip)
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof IntentBroadcastReceiverGateway && wrapper.broadcastReceiver != activity.receiverGateway) {
                RuntimeEnvironment.getApplication().unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        // the app's crash reporter ends its process on an uncaught exception (any thread's, the JDK's too); here that is
        // the JVM of the later tests: off after each start
        Thread.setDefaultUncaughtExceptionHandler(null);
        return activity;
    }

    /**
     * Follows the launcher restart the app asked for (as the app manager does to open an app):
     * the finished LayoutActivity is destroyed, StartActivity gets the app's intent and hands on to
     * a new LayoutActivity.
     */
    public static LayoutActivity restart() throws InterruptedException {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!StartActivity.class.getName().equals(intent.getComponent().getClassName()));
        return startWith(intent);
    }

    /** Starts StartActivity with the intent (as the app's shortcut does) once the finished LayoutActivity is destroyed. */
    public static LayoutActivity startWith(Intent intent) throws InterruptedException {
        if (current.get().isFinishing()) {
            current.pause().stop().destroy();
        }
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        current = Robolectric.buildActivity(LayoutActivity.class, next).setup();
        Thread.setDefaultUncaughtExceptionHandler(null);
        idle(1000);
        return current.get();
    }

    /** Lists the service among the device's running services, as it is once the app started it. */
    public static void serviceRunning(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(java.util.List.of(info));
    }

    /** The first view of the given class in the tree, depth first, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper for the given time, giving background threads the same time. */
    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    public static String viewTree(View view) {
        StringBuilder out = new StringBuilder();
        viewTree(view, "", out);
        return out.toString();
    }

    private static void viewTree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                viewTree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * Starts the stand-in SSO/API server (HTTPS on port 443, which the app probes) and the
     * replication server with their state in the given folder, publishes the sample apps and points
     * the app at them; closing stops both and gives the app its API entry back.
     */
    public static AutoCloseable standIns(File work) throws Exception {
        ReplicationServer replication = new ReplicationServer(new File(work, "replication"));
        SsoApiServer server = new SsoApiServer(new File("stubs/server/data.json"), new File("stubs/apps"), work, replication, replication.start(0));
        server.publishApps();
        int port = server.start(443, new File("stubs/server/keystore.p12"), "changeit");
        ApiPathEntry release = ApiPaths.entries.put(ApiPaths.RELEASE, new ApiPathEntry("https://localhost/"));
        PrefsHelper.putDefaultString("PREF_KEY_SERIAL_SERVICE", "https://localhost:" + port + "/");
        return () -> {
            // the app's replicators end with the test, as with the app's process
            ReplicatorRegistry.getInstance().stopAll();
            Thread.setDefaultUncaughtExceptionHandler(null);
            ApiPaths.entries.put(ApiPaths.RELEASE, release);
            server.stop();
            replication.stop();
        };
    }
}
