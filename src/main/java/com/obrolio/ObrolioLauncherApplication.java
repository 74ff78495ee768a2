/*
 * Holds the launcher's process-wide state and wires up its background work. onCreate sets up the
 * database layer, logging, heap-dump helper, storage migration, notification channel, kiosk
 * service, user store, locale and replication watchdog, in that order. Static getters lazily build
 * one shared worker pool, HTTP client and media player, which release() tears down so later calls
 * rebuild them. The static service helpers reach the platform through the `application` field, so
 * they need onCreate to have run first.
 */
package com.obrolio;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.StrictMode;

import logging.Logger;
import logging.HeapDumpHelper;

import app.resources.ResourceManager;

import com.couchbase.lite.CouchbaseLite;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.storage.StorageHandler;

import androidx.multidex.MultiDex;

import app.replication.ReplicatorRegistry;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import app.backup.UserStore;

import app.diagnostics.StorageCleanup;
import app.diagnostics.MemoryLogger;
import app.diagnostics.PrefsHelper;

import app.serialization.ColumnObjectMapper;

public class ObrolioLauncherApplication extends Application {
    private static final String TAG = ObrolioLauncherApplication.class.getName();
    public static ObrolioLauncherApplication application;
    /**
     * Lenient shared mapper: empty beans serialize, and unknown, missing or null creator
     * properties, unresolved object ids and invalid subtypes are tolerated on read instead of
     * failing, with Kotlin classes supported through the registered module.
     */
    public static ObjectMapper objectMapper = new ColumnObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, false)
            .configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false)
            .registerModule(new KotlinModule.Builder().build());

    /**
     * Stamped in onCreate once the kiosk service start has been attempted, so it marks a later
     * point than launchTime.
     */
    public static long initTime = 0;
    private static ResourceManager.LocaleCode locale = ResourceManager.LocaleCode.ENGLISH;
    /**
     * When true, getLocaleCode reports ResourceManager.defaultLocale and ignores the locale chosen
     * through setLocale.
     */
    private static boolean useSystemLocale = false;
    public static ObrolioLauncherApplication instance;
    private static Context appContext;
    private static ThreadPoolExecutor executor;
    private static OkHttpClient httpClient;
    private static MediaPlayer mediaPlayer;
    private static boolean appActive;
    public static long launchTime = 0;
    private ObrolioApp obrolioApp = null;
    private static boolean kioskEnabled = false;
    /**
     * Set by LayoutActivity when the current app has no string resources on disk; StartupHelper
     * then deploys the app from the archive shipped in the assets.
     */
    private static boolean resourcesMissing = false;

    /**
     * Does nothing below API 26, where channels do not exist; the sound is cleared so the service
     * notification posts silently, and the channel id is the one the service notifications use.
     */
    public static void createServiceNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "ObrolioServiceChannel",
                    "ObrolioService channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            channel.setDescription("Example launcher - ObrolioService notification channel");
            channel.setSound(null, null);

            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The storage handler's context must be a LayoutActivity; any other context makes this cast
     * throw.
     */
    public static AgUserAndroid getCurrentUser() {
        return ((LayoutActivity) StorageHandler.getInstance().getContext()).getAgUser();
    }

    public static String getLocaleCode() {
        if (useSystemLocale) {
            return ResourceManager.defaultLocale.getCode();
        } else {
            return locale.getCode();
        }
    }

    public static ObrolioLauncherApplication getInstance() {
        return instance;
    }

    /**
     * Built on first call and reused until release() frees it and clears the field, after which
     * the next call makes a new player.
     */
    public static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * Built once with 10-second connect and read timeouts, then reused for every later call.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            int max = Runtime.getRuntime().availableProcessors();
            // core pool size: one below the processor count, kept between 2 and 4
            int max1 = Math.min(max - 1, 4);
            // Example: 8 processors give min(7, 4) = 4, so core 4 and maximum 17; 2 processors
            // give min(1, 4) = 1, raised to core 2, maximum 5. Because the queue is unbounded,
            // extra tasks wait in it once the core threads are busy.
            int core = Math.max(2, max1);
            BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
            executor = new ThreadPoolExecutor(core, max * 2 + 1, 30, TimeUnit.SECONDS, blockingQueue);
        }
        return executor;
    }

    public static boolean isAppActive() {
        return appActive;
    }

    public static boolean isKioskEnabled() {
        return kioskEnabled;
    }

    /**
     * Writes the flag to the default preferences as well, so its value outlasts the in-memory
     * field.
     */
    public static void setAppInactive() {
        appActive = false;
        PrefsHelper.putDefaultBoolean("isAppActive", false);
    }

    public static void setAppActive() {
        appActive = true;
        PrefsHelper.putDefaultBoolean("isAppActive", true);
    }

    public static void setAppContext(Context appContext) {
        ObrolioLauncherApplication.appContext = appContext;
    }

    /**
     * Converts the code to a LocaleCode and hands the NFC service a java.util.Locale built from
     * that code, keeping the two in step.
     */
    public static void setLocale(String localeCode) {
        locale = ResourceManager.LocaleCode.fromCode(localeCode);
        NfcService.setLocale(new Locale(locale.getCode()));
    }

    public static boolean isResourcesMissing() {
        return resourcesMissing;
    }

    public static void setResourcesMissing(boolean missing) {
        resourcesMissing = missing;
    }

    public static void setKioskEnabled(boolean enable) {
        kioskEnabled = enable;
    }

    public static void setUseSystemLocale(boolean useSystem) {
        useSystemLocale = useSystem;
    }

    /**
     * Starts the service through the application context; any failure, including `application` not
     * yet being set, is only printed.
     */
    public static void startEmailService(LayoutActivity layoutActivity) {
        try {
            Context app = application.getApplicationContext();
            Intent emailSendServiceIntent = new Intent(layoutActivity, EmailService.class);
            app.startService(emailSendServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startObrolioService() {
        try {
            // The channel is created before the start, since the service posts its notification on
            // it.
            createServiceNotificationChannel(application.getApplicationContext());
            Context app = application.getApplicationContext();
            Intent intent = new Intent(app, ObrolioService.class);
            app.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopObrolioService() {
        try {
            Context app = application.getApplicationContext();
            Intent intent = new Intent(app, ObrolioService.class);
            app.stopService(intent);
            NotificationManager notificationManager = (NotificationManager) app
                    .getSystemService(NOTIFICATION_SERVICE);
            // After the stop, the notification with id 1 is cancelled so it does not linger.
            notificationManager.cancel(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the background services the activity started: the ObrolioService and the e-mail
     * service. The kiosk service follows its own preference and stays.
     */
    public static void stopServices() {
        stopObrolioService();
        try {
            application.stopService(new Intent(application, EmailService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops what the process-wide statics hold once the activity is gone: the worker pool, the
     * media player and the current activity.
     */
    public static void release() {
        // shutdownNow interrupts running tasks and drops queued ones; the static fields are
        // cleared, so later getters build fresh objects.
        shutdownExecutor();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        appContext = null;
    }

    public static void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files can be loaded
        // during startup.
        MultiDex.install(this);
    }

    /**
     * With no app set, each call returns a new default instance, so changes made to it are not
     * kept.
     */
    public ObrolioApp getObrolioApp() {
        if (obrolioApp != null) {
            return obrolioApp;
        } else {
            return new ObrolioApp("$defaultApp");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        launchTime = System.currentTimeMillis();
        // Initialized first, before any later step touches the database layer.
        CouchbaseLite.init(this);
        // Both static references are set before the service helpers below, which depend on
        // `application`.
        instance = this;
        application = this;

        // Logging is set up before the first log call in this method.
        Logger.setup(this);
        HeapDumpHelper.initialize(this);
        HeapDumpHelper.start();
        Logger.debug(TAG, "onCreate() STARTED");
        StorageCleanup.runCleanupMigration(this);
        Logger.log(Logger.LogCategory.INFO, TAG, PrefsHelper.buildParamsDump(this, false));
        // The kiosk service posts its foreground notification on this channel at once.
        createServiceNotificationChannel(this);
        startKioskService();
        initTime = System.currentTimeMillis();
        UserStore.initialize();
        // A builder with no detections enabled, so this replaces any earlier VM policy with one
        // that checks nothing.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .build()
        );
        // Uses the saved locale preference, falling back to the default locale's code, and pushes
        // it to the NFC service through setLocale.
        setLocale(PrefsHelper.getDefaultString("PREF_KEY_LOCALE", ResourceManager.defaultLocale.getCode()));
        ReplicatorRegistry.getInstance().ensureWatchdogRunning();

    }

    @Override
    public void onTerminate() {
        // The platform does not call onTerminate on production devices, so these stops cannot be
        // relied on to run.
        HeapDumpHelper.stop();
        MemoryLogger.INSTANCE.stop();
        super.onTerminate();
    }

    public void setObrolioApp(ObrolioApp obrolioApp) {
        this.obrolioApp = obrolioApp;
    }

    public void startKioskService() {
        // Starts only when kiosk mode is enabled; a failed start is printed and startup carries
        // on.
        if (KioskService.isKioskModeEnabled(this)) {
            try {
                startService(new Intent(this, KioskService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopKioskService() {
        // Stops the service whether or not kiosk mode is enabled.
        stopService(new Intent(this, KioskService.class));
    }
}
