/*
 * Keeps an ongoing replication-status notification up to date and reports first-run replication
 * progress. startPolling calls updateStatusAndNotify once per second. Each pass refreshes the
 * localized labels, then looks up the push, first-run pull and continuous pull replicators for
 * every related app. It turns their activity levels into per-app messages and colours and hands
 * them to buildNotification, which records in the NoReplicationSince preference when a red or grey
 * state began. Each pass ends with broadcastFirstRunProgress, and a false result stops polling. A
 * failure countdown and a warning dialog, shown and dismissed on the main thread, flag a first-run
 * pull that keeps failing.
 */
package app.actions;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import app.resources.ResourceManager;

import com.couchbase.lite.ReplicatorActivityLevel;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnLogin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.backup.UserStore;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.NetworkUtils;
import app.diagnostics.PrefsHelper;
import logging.Logger;
import app.replication.ReplicationManager;
import app.replication.ReplicatorRegistry;

public class ReplicationNotifier {

    private static final String logTag = "d5.t";
    /**
     * Lazily created shared instance; getInstance is the only way to obtain it.
     */
    private static ReplicationNotifier instance;
    /**
     * These label and status texts start as null and are filled by updateStatusAndNotify only from
     * resources that resolve. They are joined into messages by string concatenation, so one that
     * never resolved appears as "null".
     */
    String pushLabel;
    String activeStatus;
    String idleStatus;
    String offlineStatus;
    String stoppedStatus;
    String pullLabel;
    /**
     * Non-null while the first-run failure warning is shown; it is assigned and cleared only
     * inside runnables posted to the main looper.
     */
    AlertDialog warningDialog;
    String replicationTitle;
    boolean active = false;
    /**
     * Pattern for the outage start time shown in the title; replaced by the resource string once
     * that resolves.
     */
    String dateTimeFormat = "HH:mm:ss dd.MM.yyyy";
    /**
     * Static handle of the polling stream. Non-null means polling is active, and buildNotification
     * checks this before posting.
     */
    private static Disposable pollSubscription;
    /**
     * Epoch milliseconds at which a red or grey state was first seen, or 0 when there is none;
     * mirrored in the NoReplicationSince preference.
     */
    private long noReplicationSince = 0l;
    /**
     * Countdown of passes in which the first-run pull had an error. The warning appears at 0, and
     * the count goes back to 5 when a pull reports no error or when the warning is dismissed.
     */
    int failureCount = 5;

    private ReplicationNotifier() {

    }

    /**
     * Reduces all apps' colours to one, by priority grey, red, turquoise, yellow. For example,
     * {yellow, red} gives red and {yellow, turquoise} gives turquoise, while an empty set or
     * unknown colours give turquoise.
     */
    private String resolveStatusColor(HashSet statusColors) {

        if (statusColors.size() == 0) {
            return "turquoise";
        }
        if (statusColors.contains("grey")) {

            return "grey";
        } else if (statusColors.contains("red")) {

            return "red";
        } else if (statusColors.contains("turquoise")) {

            return "turquoise";
        } else if (statusColors.contains("yellow")) {

            return "yellow";
        } else {
            return "turquoise";
        }
    }

    /**
     * Looks up a drawable named from both colours; for example, red and yellow give
     * ic_launcher_notificationbar_red_yellow. getIdentifier returns 0 for a missing name, and both
     * that case and an exception fall back to the turquoise_turquoise icon.
     */
    private int getIconResId(Context context, String pushStatusColor, String pullStatusColor) {
        int iconResId;
        try {
            iconResId = context.getResources().getIdentifier("ic_launcher_notificationbar_" + pushStatusColor + "_" + pullStatusColor, "drawable", context.getPackageName());
        } catch (Exception e) {
            iconResId = R.drawable.ic_launcher_notificationbar_turquoise_turquoise;
        }
        return iconResId != 0 ? iconResId : R.drawable.ic_launcher_notificationbar_turquoise_turquoise;
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ReplicationNotifier getInstance() {

        if (instance == null) {

            instance = new ReplicationNotifier();
        }

        return instance;
    }


    /**
     * Broadcasts the current counts without forcing the processed count up to the total.
     */
    private static boolean broadcastInitialProgress() {
        return broadcastFirstRunProgress(false);

    }


    /**
     * Sums the first-run pull counts over all related apps, adjusts the total using
     * ReplicationSetup.firstRunState, and sends both as FIRST_RUN_PROGRESS_CHANGED. With
     * forceFinal, the processed extra is set to the total. Returns false if there is no context or
     * anything throws.
     */
    public static boolean broadcastFirstRunProgress(boolean forceFinal) {
        try {
            // collect the ids of all related apps
            HashSet appIds = app.replication2.ReplicationSetup.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            // sum up the first run replicators of all related apps
            int cumulativeReplicatedCount = 0;
            int cumulativeTotalsCount = 0;
            // Both replicators for an app are looked up by name against that app's database in
            // ReplicatorRegistry.
            for (String appId : (HashSet<String>) appIds) {

                // apps replication, only counted while the replicator is not stopped
                ReplicationManager replicatorPullAps = ReplicatorRegistry.getInstance().getReplicator(
                        "replicatorPullAllTablesFirstRun", StorageHandler.getInstance().getDatabase().getDatabase(appId));
                // The tables replicator is counted only while not stopped, whereas the data
                // replicator below is counted whatever its state.
                if (replicatorPullAps != null && replicatorPullAps.getReplicator() != null && replicatorPullAps.getReplicator().getStatus().getActivityLevel() != ReplicatorActivityLevel.STOPPED)
                {
                    cumulativeReplicatedCount += replicatorPullAps.replicatedCount;
                    cumulativeTotalsCount += replicatorPullAps.replicatedCount;
                }

                // data replication
                ReplicationManager replicatorPullData = ReplicatorRegistry.getInstance().getReplicator(
                        "replicatorPullAllDataFirstRun", StorageHandler.getInstance().getDatabase().getDatabase(appId));
                if (replicatorPullData != null) {
                    cumulativeReplicatedCount += replicatorPullData.replicatedCount;
                    cumulativeTotalsCount += replicatorPullData.replicatedCount;
                }
            }
            // A positive firstRunState replaces the summed total, but never with less than the
            // processed count. With firstRunState 500 and 120 processed the total is 500; with 100
            // and 120 it becomes 120; with 0 the summed total stays.
            if(app.replication2.ReplicationSetup.firstRunState > 0 && app.replication2.ReplicationSetup.firstRunState > cumulativeReplicatedCount){
                cumulativeTotalsCount = app.replication2.ReplicationSetup.firstRunState;
            }
            else if(app.replication2.ReplicationSetup.firstRunState > 0 && app.replication2.ReplicationSetup.firstRunState <= cumulativeReplicatedCount){
                cumulativeTotalsCount = cumulativeReplicatedCount;
            }

            // Only non-zero progress is logged; the broadcast below goes out either way.
            if(cumulativeReplicatedCount !=0){
                Logger.log(Logger.LogCategory.REPLICATION, logTag, "Initial replication progress: " + cumulativeReplicatedCount + "/" + cumulativeTotalsCount);

            }
            // broadcast this progress
                if (StorageHandler.getInstance() != null && StorageHandler.getInstance().getContext() != null) {
                    // The intent is addressed explicitly to IntentBroadcastReceiverGateway.
                    // Example: forceFinal with 120 of 500 sends processed 500 and total 500, while
                    // without it the extras are 120 and 500.
                    Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                    intent.setAction("com.obrolio.FIRST_RUN_PROGRESS_CHANGED");
                    intent.putExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED", forceFinal ? cumulativeTotalsCount : cumulativeReplicatedCount);
                    intent.putExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL", cumulativeTotalsCount);
                    StorageHandler.getInstance().getContext().sendBroadcast(intent);


                    return true;
                } else {
                    return false;

                }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Records or clears the outage start, builds the custom view with one row per app, and returns
     * the notification. It is posted with id 1 only while polling runs. Red or grey on either the
     * push or the pull side counts as an outage.
     */
    public Notification buildNotification(Context context, String channelId, String applicationName, HashMap replicationStatusMessageWithNames, String pushStatusColor, String pullStatusColor) {

        // Reloaded from preferences on every call, so the outage start persists across restarts of
        // the process.
        noReplicationSince = PrefsHelper.getDefaultLong("NoReplicationSince", 0l);
        if (pushStatusColor.equals("red") || pushStatusColor.equals("grey") || pullStatusColor.equals("red") || pullStatusColor.equals("grey")) {
            // Only the first red or grey pass sets the start time, so later passes keep measuring
            // from it.
            if (noReplicationSince == 0l) {
                noReplicationSince = new Date().getTime();
                PrefsHelper.putDefaultLong("NoReplicationSince", noReplicationSince);
            }
        } else {
            // Recovery clears the start time unless the current app id is "$defaultApp", in which
            // case an earlier start time is kept.
            if (noReplicationSince != 0l && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                noReplicationSince = 0l;
                PrefsHelper.putDefaultLong("NoReplicationSince", noReplicationSince);
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
        SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm");
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Outage length in milliseconds. It is shown only in the red or grey case, where
        // noReplicationSince is non-zero; a start 90 minutes ago gives 5400000 for
        // DateFormatter.formatDuration.
        long noReplicationFor = new Date().getTime() - noReplicationSince;

        // A fresh RemoteViews is created on every call, so rows added below never pile up between
        // passes.
        RemoteViews mContentViewSmall = new RemoteViews(StorageHandler.getInstance().getContext().getPackageName(), R.layout.notification_replication_small);

        if (pushStatusColor.equals("red") || pushStatusColor.equals("grey") || pullStatusColor.equals("red") || pullStatusColor.equals("grey")) {
            // The title joins replicationTitle with, on a second line, the start time in
            // dateTimeFormat and the formatted duration.
            mContentViewSmall.setTextViewText(R.id.txtReplicationTitle, replicationTitle + "\n" + dateFormat.format(noReplicationSince) + "   (" + DateFormatter.formatDuration(ResourceManager.getInstance().getString("@string/$notificationBarReplicationAnd"), noReplicationFor) + ")");
        } else {
            mContentViewSmall.setTextViewText(R.id.txtReplicationTitle, ResourceManager.getInstance().getString("@string/$notificationBarReplicationTitle"));
        }


        // Each entry becomes one row: the key is the app id used to look up a localized name, and
        // the value map supplies pushStatusMessage and pullStatusMessage.
        if (replicationStatusMessageWithNames != null) {
            Iterator itr = replicationStatusMessageWithNames.keySet().iterator();

            while (itr.hasNext()) {
                String appId = (String) itr.next();
                RemoteViews appStatus = new RemoteViews(StorageHandler.getInstance().getContext().getPackageName(), R.layout.notification_replication_view);
                appStatus.setTextViewText(R.id.txtApplicationName, UserStore.getApplicationName(appId, ObrolioLauncherApplication.getLocaleCode()));
                appStatus.setTextViewText(R.id.txtPushReplication, (CharSequence) ((HashMap) replicationStatusMessageWithNames.get(appId)).get("pushStatusMessage"));
                appStatus.setTextViewText(R.id.txtPullReplication, (CharSequence) ((HashMap) replicationStatusMessageWithNames.get(appId)).get("pullStatusMessage"));
                mContentViewSmall.addView(R.id.replicationApps, appStatus);
            }
        }

        // Ongoing, alert-once and silent, so the per-second rebuilds replace the same notification
        // without repeated sounds.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setColor(0xFF123456)
                .setSmallIcon(getIconResId(context, pushStatusColor, pullStatusColor))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getIconResId(context, pushStatusColor, pullStatusColor)))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(mContentViewSmall)
                .setPriority(0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null, 0);
        final Notification notification = builder.build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Posting is skipped when polling is off, so a call made outside polling only builds and
        // returns the notification.
        if (pollSubscription != null) {
            notificationManagerCompat.notify(1, notification);
        }
        return notification;
    }


    /**
     * Runs one polling pass; startPolling uses the result to decide whether to continue. Returns
     * false when no app is loaded, when the progress broadcast fails, or on an exception.
     */
    public boolean updateStatusAndNotify() {
        try {
            String replicationTitleTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationTitle2");
            // A result starting with "@string" is treated as unresolved and the previous value is
            // kept; the same check repeats for each text below.
            if (replicationTitleTemp != null && !replicationTitleTemp.startsWith("@string")) {
                replicationTitle = replicationTitleTemp;
            }

            String pushLabelTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationTypePush");
            if (pushLabelTemp != null && !pushLabelTemp.startsWith("@string")) {
                pushLabel = pushLabelTemp;
            }

            String pullLabelTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationTypePull");
            if (pullLabelTemp != null && !pullLabelTemp.startsWith("@string")) {
                pullLabel = pullLabelTemp;
            }

            String activeStatusTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationStatusActive");
            if (activeStatusTemp != null && !activeStatusTemp.startsWith("@string")) {
                activeStatus = activeStatusTemp;
            }

            String idleStatusTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationStatusIdle");
            if (idleStatusTemp != null && !idleStatusTemp.startsWith("@string")) {
                idleStatus = idleStatusTemp;
            }

            String offlineStatusTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationStatusOffline");
            if (offlineStatusTemp != null && !offlineStatusTemp.startsWith("@string")) {
                offlineStatus = offlineStatusTemp;
            }

            String stoppedStatusTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationStatusStopped");
            if (stoppedStatusTemp != null && !stoppedStatusTemp.startsWith("@string")) {
                stoppedStatus = stoppedStatusTemp;
            }

            String dateTimeFormatTemp = ResourceManager.getInstance().getString("@string/$notificationBarReplicationTitleDateTimeFormat");
            if (dateTimeFormatTemp != null && !dateTimeFormatTemp.startsWith("@string")) {
                dateTimeFormat = dateTimeFormatTemp;
            }

            // Declared outside the loop, but every branch below assigns both, so each app's entry
            // gets its own messages.
            String pushStatusMessage = "";
            String pullStatusMessage = "";

            // Maps each app id to its push and pull messages, while the colour sets collect one
            // colour per app and side for resolveStatusColor.
            HashMap<String, HashMap<String, String>> replicationStatusMessageWithNames = new HashMap();
            HashSet pushStatusColors = new HashSet();
            HashSet pullStatusColors = new HashSet();

            if (ObrolioLauncherApplication.getInstance().getObrolioApp() == null) {
                return false;
            }
            // collect the ids of all related apps
            HashSet appIds = app.replication2.ReplicationSetup.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            for (String appId : (HashSet<String>) appIds) {

                // apps replication
                ReplicationManager replicatorPushAll = ReplicatorRegistry.getInstance().getReplicator(
                        "replicatorPushAll", StorageHandler.getInstance().getDatabase().getDatabase(appId));
                // A push manager without an underlying replicator counts as offline, and a missing
                // manager counts as stopped.
                if (replicatorPushAll != null && replicatorPushAll.getReplicator() != null) {
                    switch (replicatorPushAll.getReplicator().getStatus().getActivityLevel()) {
                        case IDLE:
                            pushStatusColors.add("turquoise");
                            pushStatusMessage =  pushLabel + "\n" + idleStatus;
                            break;
                        case OFFLINE:
                            pushStatusColors.add("red");
                            pushStatusMessage =  pushLabel + "\n" + offlineStatus;
                            break;
                        case STOPPED:
                            pushStatusColors.add("grey");
                            pushStatusMessage =  pushLabel + "\n" + stoppedStatus;
                            break;
                        default: // includes BUSY && CONNECTING
                            pushStatusColors.add("yellow");
                            pushStatusMessage =  pushLabel + "\n" + activeStatus;
                            break;
                    }

                } else if (replicatorPushAll != null) {
                    pushStatusColors.add("red");
                    pushStatusMessage = pushLabel + "\n" + offlineStatus;
                } else {
                    pushStatusColors.add("grey");
                    pushStatusMessage =  pushLabel + "\n" + stoppedStatus;
                }
                // data replication
                ReplicationManager replicatorPullData = ReplicatorRegistry.getInstance().getReplicator(
                        "replicatorPullAllDataFirstRun", StorageHandler.getInstance().getDatabase().getDatabase(appId));
                // The failure warning is tracked only while a user is logged in.
                AgUser userData = GnLogin.loggedInUser;

                // warn once the first run pull has failed repeatedly
                if (userData != null) {
                    // A pass counts only while the first-run key for this user and app is absent
                    // from preferences and the first-run pull reports an error. With several apps,
                    // the counter drops once for each failing app in a pass.
                    if (!PrefsHelper.hasDefaultPrefix(app.replication2.ReplicationSetup.firstRunKey(userData.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) && replicatorPullData != null && replicatorPullData.getReplicator() != null && replicatorPullData.getReplicator().getStatus().getError() != null) {
                        if (failureCount > 0) {
                            failureCount--;
                        }
                        // After five counted passes, about five seconds at the polling rate with
                        // one app, the dialog is posted to the main looper.
                        if (warningDialog == null && failureCount == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    warningDialog = DialogHelper.INSTANCE.showSimpleDialog(
                                            DialogHelper.DialogType.WARNING,
                                            ResourceManager.getInstance().getString("@string/$msgBoxInitialReplicationFailedTitle"),
                                            ResourceManager.getInstance().getString("@string/$msgBoxInitialReplicationFailed")
                                    );
                                }
                            });
                        }
                    }
                }
                // Any first-run pull without an error restores the countdown to 5.
                if (replicatorPullData != null && replicatorPullData.getReplicator() != null && replicatorPullData.getReplicator().getStatus().getError() == null) {
                    failureCount = 5;
                }
                // A first-run pull that exists and is not stopped decides the pull status;
                // otherwise the continuous pull does.
                if (replicatorPullData != null && replicatorPullData.getReplicator() != null && replicatorPullData.getReplicator().getStatus().getActivityLevel() != ReplicatorActivityLevel.STOPPED) {
                    switch (replicatorPullData.getReplicator().getStatus().getActivityLevel()) {
                        case IDLE:
                            pullStatusColors.add("turquoise");
                            pullStatusMessage =  pullLabel + "\n" + idleStatus;
                            break;
                        case OFFLINE:
                            pullStatusColors.add("red");
                            pullStatusMessage = pullLabel + "\n" + offlineStatus;
                            break;
                        case STOPPED:
                            pullStatusColors.add("grey");
                            pullStatusMessage =  pullLabel + "\n" + stoppedStatus;
                            break;
                        default: // includes BUSY && CONNECTING
                            // Busy or connecting is shown as offline when there is no network, or
                            // when Wi-Fi-only is set and Wi-Fi is not connected.
                            if (!NetworkUtils.isNetworkConnected() || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !ConnectivityUtil.isWifiConnected())) {
                                pullStatusColors.add("red");
                                pullStatusMessage = pullLabel + "\n" + offlineStatus;

                            } else {
                                pullStatusColors.add("yellow");
                                pullStatusMessage =  pullLabel + "\n" + activeStatus;

                            }
                            // Activity on the first-run pull dismisses a shown warning on the main
                            // thread and resets the countdown. A destroyed Activity is skipped, a
                            // failing cast or dismiss is only printed, and the field is cleared in
                            // every case.
                            if (warningDialog != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            failureCount = 5;
                                            if (warningDialog != null && !((Activity) StorageHandler.getInstance().getContext()).isDestroyed()) {
                                                warningDialog.dismiss();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        warningDialog = null;
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    // first run pull is missing or stopped: report the continuous pull replicator
                    ReplicationManager replicatorPullDataContinuous = ReplicatorRegistry.getInstance().getReplicator(
                            "replicatorPullAllDataContinuous", StorageHandler.getInstance().getDatabase().getDatabase(appId));

                    if (replicatorPullDataContinuous != null && replicatorPullDataContinuous.getReplicator() != null) {
                        switch (replicatorPullDataContinuous.getReplicator().getStatus().getActivityLevel()) {
                            case IDLE:
                                pullStatusColors.add("turquoise");
                                pullStatusMessage =  pullLabel + "\n" + idleStatus;
                                break;
                            case OFFLINE:
                                pullStatusColors.add("red");
                                pullStatusMessage =  pullLabel + "\n" + offlineStatus;
                                break;
                            case STOPPED:
                                pullStatusColors.add("grey");
                                pullStatusMessage =  pullLabel + "\n" + stoppedStatus;
                                break;
                            default: // includes BUSY && CONNECTING
                                pullStatusColors.add("yellow");
                                pullStatusMessage =  pullLabel + "\n" + activeStatus;

                                break;
                        }
                    } else {
                        // With no continuous pull, and the first-run pull either missing or
                        // stopped, the status is offline without a usable network and stopped
                        // otherwise. A manager present without its underlying replicator shows
                        // offline.
                        if(replicatorPullDataContinuous == null && (replicatorPullData == null || replicatorPullData.getReplicator() != null)) {
                            if (!NetworkUtils.isNetworkConnected() || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !ConnectivityUtil.isWifiConnected())) {
                                pullStatusColors.add("red");
                                pullStatusMessage =  pullLabel + "\n" + offlineStatus;

                            } else {
                                pullStatusColors.add("grey");
                                pullStatusMessage =  pullLabel + "\n" + stoppedStatus;

                            }
                        }
                        else{
                            pullStatusColors.add("red");
                            pullStatusMessage =  pullLabel + "\n" + offlineStatus;

                        }

                    }

                }

                HashMap<String, String> replicationStatus = new HashMap();

                replicationStatus.put("pushStatusMessage", pushStatusMessage);
                replicationStatus.put("pullStatusMessage", pullStatusMessage);
                replicationStatusMessageWithNames.put(appId, replicationStatus);

            }
            // A RuntimeException from building or posting is dropped, so the progress broadcast
            // still runs and decides the result.
            try {
                buildNotification(StorageHandler.getInstance().getContext(), "ObrolioServiceChannel", replicationTitle, replicationStatusMessageWithNames, resolveStatusColor(pushStatusColors), resolveStatusColor(pullStatusColors));
            } catch (RuntimeException ex) {
            }
            // now send a broadcast about the initial replication progress status
            return broadcastInitialProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a one-second tick with no initial delay, only if polling is not already running.
     * Observable.interval emits on RxJava's computation scheduler by default, so the dialog work
     * in updateStatusAndNotify is posted to the main looper.
     */
    public void startPolling() {
        if (pollSubscription == null) {

            pollSubscription = Observable
                    .interval(0, 1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) {
                            // A failed pass stops polling; only a later startPolling call resumes
                            // it.
                            if (!updateStatusAndNotify()) {
                                stopPolling();
                            }
                        }
                    });
        }

    }

    /**
     * Disposing and clearing the static handle also stops buildNotification from posting, and lets
     * startPolling subscribe again.
     */
    public void stopPolling() {
        if (pollSubscription != null) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
    }
}
