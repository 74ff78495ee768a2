/*
 * Runs the last first-run step for one app, after FirstRunPullTask has seen no pending first-run
 * data pull and has started reindexing. When the task's replicator is the first registered data
 * first-run replicator, it records the first-run flag, broadcasts completion, waits for a
 * logged-in user and starts the geofence pull if that table template exists. Unless that wait is
 * interrupted, it then stops the first-run replicator and starts the continuous table, data and
 * update-request pulls for the task's database.
 */
package app.replication2;

import android.content.Intent;

import logging.Logger;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.obrolio.widgets.GnLogin;

import app.replication.ReplicatorRegistry;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

class FirstRunCompletionTask implements Runnable {

    final FirstRunPullTask pullTask;

    FirstRunCompletionTask(FirstRunPullTask pullTask)
    {
        this.pullTask = pullTask;
    }

    @Override
    public void run() {
        // Scans a copy of the registry so that concurrent registrations do not disturb the
        // iteration. The loop stops at the first manager whose name ends in the data first-run
        // name, and leaves null when none is left.
        Iterator localIterator = new ConcurrentHashMap<String, app.replication.ReplicationManager>(ReplicatorRegistry.getInstance().getReplicators()).values().iterator();
        app.replication.ReplicationManager replManager;
        do {
            if (!localIterator.hasNext()) {
                replManager = null;
                break;
            }
            replManager = (app.replication.ReplicationManager) localIterator.next();
        } while (!replManager.getReplicatorName().endsWith("replicatorPullAllDataFirstRun"));
        // This is an identity comparison. When several apps run first-run pulls, only the task
        // whose replicator was found first records the flag, sends the broadcast and starts the
        // geofence pull.
        if (pullTask.replicator == replManager) {
            ReplicationSetup.markFirstRunDone(pullTask.manager, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            Logger.log(Logger.LogCategory.REPLICATION, ReplicationSetup.getLogTag(), "First run flag set for app: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            Intent intent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
            intent.setAction("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE");
            StorageHandler.getInstance().getContext().sendBroadcast(intent);
            Logger.log(Logger.LogCategory.REPLICATION, ReplicationSetup.getLogTag(), "Replicator: " + pullTask.replicatorName + ", initial replication complete");
            // Polls once a second with no time limit. An interrupt returns before the continuous
            // pulls below are started.
            if (GnLogin.loggedInUser == null) {
                while (GnLogin.loggedInUser == null) {
                    try {
                        Thread.sleep(1000);
                        Logger.log(Logger.LogCategory.CONNECTION, ReplicationSetup.getLogTag(), "Waiting to receive user that logged in.");
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            if (TableTemplateRegistry.getTableTemplate("SystemGeofences") != null)
                pullTask.manager.startGeofencePull();
        }
        ReplicatorRegistry registry = ReplicatorRegistry.getInstance();
        registry.stopReplicator(pullTask.replicatorName, pullTask.database);
        // The replication key serves as the app id for each continuous pull.
        pullTask.manager.startContinuousTablePull(pullTask.database, pullTask.replicator.getReplicationKey());
        pullTask.manager.startContinuousDataPull(pullTask.database, pullTask.replicator.getReplicationKey());
        pullTask.manager.startUpdateRequestsPull(pullTask.database);
    }
}
