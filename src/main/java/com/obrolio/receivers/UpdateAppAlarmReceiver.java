/*
 * Runs a periodic background app sync driven by AlarmManager and reacts to
 * configuration-replication broadcasts. SetAlarm schedules repeating broadcasts to this receiver,
 * and each onReceive calls executeUpdate. That method registers the instance with
 * BroadcastsIntentHandler and starts a thread that, under a partial wake lock, logs in each stored
 * LoginData and syncs apps for the resulting user. A static flag shared by all instances lets only
 * one thread do this work at a time. When the Wi-Fi-only preference blocks a run, the alarm is set
 * again with an hourly interval.
 */
package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import logging.Logger;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageHandler;

import app.actions.SsoClient;

import java.util.ArrayList;

import app.diagnostics.AppUpdater;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.PrefsHelper;

public class UpdateAppAlarmReceiver extends BroadcastReceiver implements BroadcastedIntentEventListener{

    private static final String TAG = UpdateAppAlarmReceiver.class.getCanonicalName();

    public static AgUserAndroid agUserAndroid;
    /**
     * Static and volatile so every receiver instance, including those the system creates per
     * broadcast, sees the same state. It is set through tryStartUpdate and cleared in the update
     * thread's finally block.
     */
    private static volatile boolean updateExecuting = false;

    StorageHandler storageHandler;

    static boolean isUpdateExecuting() {
        return updateExecuting;
    }

    /**
     * Synchronized test-and-set. Two threads calling at once cannot both see false, so only one
     * gets true and the other skips the update.
     */
    private static synchronized boolean tryStartUpdate() {
        if (updateExecuting) {
            return false;
        }
        updateExecuting = true;
        return true;
    }

    static void setUpdateExecuting(boolean updateExecuting) {
        UpdateAppAlarmReceiver.updateExecuting = updateExecuting;
    }

    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, UpdateAppAlarmReceiver.class);
        // Built with the same component and request code 0 as in SetAlarm, so it matches that
        // PendingIntent and the cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void SetAlarm(long updateMillis)
    {
        AlarmManager am=(AlarmManager)ObrolioLauncherApplication.instance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ObrolioLauncherApplication.instance.getApplicationContext(), UpdateAppAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ObrolioLauncherApplication.instance.getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is the current time, then the alarm repeats every updateMillis.
        // Because the same intent and request code 0 are reused, a new call replaces the earlier
        // schedule instead of adding a second one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), updateMillis, pi);
    }

    public void executeUpdate() {
        // Registered before the update thread starts, so configuration-replication broadcasts reach
        // newBroadcastIntentArrived; the handler keeps one receiver (see equals).
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        Thread threadUpdate = new Thread(new Runnable() {

            @Override
            public void run() {
                if (tryStartUpdate()) {
                    try {
                        // Proceeds when the Wi-Fi-only preference is off, or when it is on and
                        // Wi-Fi is connected. Any other case takes the else branch.
                        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY",false) || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY",false) && ConnectivityUtil.isWifiConnected())) {
                            Context mContext = ObrolioLauncherApplication.getInstance().getApplicationContext();
                            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

                            // The partial wake lock keeps the CPU running during logins and syncs.
                            // The inner finally releases it even when one of them throws.
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                            wakeLock.acquire();
                            try {

                            ArrayList<LoginData> loginDataList = AppUpdater.loadLoginData();
                            if (loginDataList.size() > 0) {
                                for (LoginData loginData : loginDataList) {
                                    SsoUser ssoUserDeserialized;
                                    // A non-null empty NFC value uses SsoClient.login. A null or
                                    // non-empty value goes to loginNfc.
                                    if (loginData.getNfc() != null && loginData.getNfc().equals("")) {
                                        ssoUserDeserialized = SsoClient.login(new SsoUser(), loginData);
                                    }
                                    else {
                                        ssoUserDeserialized = SsoClient.loginNfc(new SsoUser(), loginData);
                                    }
                                    AppUpdater.syncApps(ssoUserDeserialized);
                                }
                            }
                            } finally {
                                wakeLock.release();
                            }
                        }
                        else {
                            // Resets the repeating alarm to 3,600,000 ms, one hour, instead of
                            // syncing now.
                            SetAlarm(60 * 60 * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared even after an exception, because otherwise every later alarm
                        // would find the flag set and skip the update.
                        setUpdateExecuting(false);
                    }
                }
            }
        });
        threadUpdate.start();
    }

    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        try {
            if (intent.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED")) {
                String filterParameter = intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME");
                String autoUpdate = intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP");
                if (filterParameter != null && autoUpdate != null) {
                    // The prefix is exactly 50 characters, so substring(50) keeps only the id
                    // after it. For example,
                    // "configurationSetReplicationFilter/configurationSetX1" becomes "X1".
                    if (filterParameter.startsWith("configurationSetReplicationFilter/configurationSet")) {
                        filterParameter = filterParameter.substring(50);
                        Logger.log(Logger.LogCategory.OTHER, TAG, "Updating " + filterParameter);

                        StorageHandler storageHandler = StorageHandler.getInstance();
                        String configId = storageHandler.createDocumentStore("system").getConfigurationSetId(filterParameter);
                        // The second argument is true only when the replicated id equals the
                        // running app's id. A null app id falls to the false branch.
                        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals(filterParameter)) {
                            ConfigurationSetHandler.deployConfigSetById(configId, true, false);
                        } else {
                            ConfigurationSetHandler.deployConfigSetById(configId, false, false);
                        }
                    } else {
                        Logger.log(Logger.LogCategory.OTHER, TAG, "No active currentAppId, abort update!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every receiver instance stands for the same listener, so BroadcastsIntentHandler keeps one of
     * them however often executeUpdate registers.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof UpdateAppAlarmReceiver;
    }

    @Override
    public int hashCode() {
        // Returns the same hash for every instance, which keeps hashCode consistent with equals,
        // so hash-based collections also treat all receivers as one.
        return UpdateAppAlarmReceiver.class.hashCode();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log(Logger.LogCategory.OTHER, TAG, "onReceive(): " + intent.getAction());
            executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
