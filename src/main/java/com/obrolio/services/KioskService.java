/*
 * Keeps the kiosk screen in front while kiosk mode is on. onStartCommand starts a thread running
 * monitorLoop, which calls checkAndLaunchKiosk every 200 ms. That check reads the kiosk
 * preference, asks isAppInBackground whether another package is in front, and if so calls
 * launchKiosk to bring StartActivity or KioskActivity back. The foreground package comes from
 * usage statistics, and a known package only counts as foreground while this app is the preferred
 * home activity. onCreate makes the service a foreground service with an ongoing notification, and
 * onDestroy ends the loop by clearing running.
 */
package com.obrolio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.activities.KioskActivity;
import com.obrolio.activities.StartActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskService extends Service {

    private static final String TAG = KioskService.class.getSimpleName();

    /**
     * Shared by onStartCommand, onDestroy and the monitor threads. Each onStartCommand call starts
     * its own thread, and every one of them stops once onDestroy sets this to false.
     */
    private boolean running = false;
    private Context context = null;


    private String getForegroundPackage() {

        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Looks back 1,000,000 ms, about 16.7 minutes, from the current time.
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);

        if (stats != null && stats.size() > 0) {
            // Sort the stats by the last time used
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                // Keyed by last-use time, so the last key belongs to the most recently used
                // package. If two stats share a timestamp, the later one in the list replaces the
                // earlier.
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                long lastKey = mySortedMap.lastKey();
                UsageStats mostRecent = mySortedMap.get(lastKey);
                return mostRecent.getPackageName();
            }
        }

        return null;
    }

    private void checkAndLaunchKiosk() {
        if (isKioskModeEnabled(context)) {
            if (isAppInBackground()) {
                launchKiosk();
            }
        }
    }

    /**
     * Returns true when the kiosk should be relaunched: either the foreground package is unknown,
     * or this app is the default launcher and the foreground package is not exempt. When this app
     * is not the default launcher, a known package yields false and the kiosk is left alone.
     */
    private boolean isAppInBackground() {
        String packageName = getForegroundPackage();

        if (packageName!=null) {
            try {
                if (!isDefaultLauncher()) {
                    //we're not default launcher, so don't care if apps are open...
                    return false;
                } else {
                    //be careful now and watch this packagenames to skip the kiosk mode restart for them!!!
                    if (packageName.contains("com.obrolio")
                            || "com.sec.android.app.camera".equals(packageName)
                            || "com.android.camera2".equals(packageName)
                            || "com.android.incallui".equals(packageName)
                            || "com.google.android.gm".equals(packageName)
                            || "io.appium.settings".equals(packageName)
                            || "com.android.permissioncontroller".equals(packageName)
                            || "com.google.android.packageinstaller".equals(packageName)) {
                        // "com.obrolio" is matched as a substring, so any package name containing
                        // it is exempt. The other packages must match exactly.
                        return false;
                    } else {
                        Logger.log(Logger.LogCategory.SERVICE, TAG, "Foreground package: " + packageName);
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception during the check, such as in the launcher lookup, is also treated
                // as background, so the kiosk is relaunched.
                Logger.logMessage(TAG, "No foreground package found. Can't determine if app is in background. Returning true.");
                return true;
            }
        }
        Logger.logMessage(TAG, "No foreground package found. Can't determine if app is in background. Returning true.");
        return true;
    }

    public static boolean isKioskModeEnabled(Context context) {
        // Read on every 200 ms poll, so a change to the preference takes effect at the next check
        // without restarting the service.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_KEY_KIOSK_MODE", false);
    }

    private boolean isDefaultLauncher() {
        final String myPackageName = getPackageName();
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filters.add(filter);
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getPackageManager();
        // Fills activities with the components set as preferred for the home intent. This app
        // counts as default launcher if any of them belongs to its package.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void monitorLoop(){
        while(true){
            checkAndLaunchKiosk();
            try {
                // An interrupt only logs, and the loop goes on. It ends only when running is false
                // at the check below.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Logger.log(Logger.LogCategory.SERVICE, TAG, "Service interrupted");
            }
            if (!running) {
                break;
            }
        }
        stopSelf();
    }

    private void launchKiosk(){
        try {
            // With a current app name, StartActivity receives the launch action with the name as
            // EXTRA_TEXT. Without one, KioskActivity is opened directly.
            if (KioskActivity.getCurrentAppName()!=null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
                intent.setClassName(context, StartActivity.class.getName());
                intent.putExtra(Intent.EXTRA_TEXT, KioskActivity.getCurrentAppName());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (KioskActivity.instance != null){
                    KioskActivity.instance.startActivity(intent);
                } else {
                    // Starting an activity from the service context rather than from an activity
                    // needs FLAG_ACTIVITY_NEW_TASK. When KioskActivity.instance exists, its
                    // context is used and the flag is not added.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, KioskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (KioskActivity.instance != null){
                    KioskActivity.instance.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, StartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, "ObrolioServiceChannel")
                    .setContentTitle("")
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
                    .setOngoing(true)
                    .build();


            // The startForeground overload that takes a service type exists from Android Q, so
            // older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else {
                startForeground(1, notification);
            }
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posts the same notification again under id 1, the id already given to
            // startForeground.
            notificationManager.notify(1, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service stopped!");
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service started!");
        running = true;
        // Stored so checkAndLaunchKiosk and launchKiosk can use the service as context. It is null
        // until the first start command.
        context = this;
        new Thread(() ->  monitorLoop()).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

}
