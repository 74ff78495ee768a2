package helpers;

import app.replication.ReplicatorRegistry;

/**
 * The periodic sync of LayoutActivity: every replicator that is offline, stopped or still
 * connecting is rebuilt at once (the watchdog would wait for a connecting one).
 */
public class SyncRunner {

    /**
     * @param reason why the sync runs, logged with each rebuilt replicator
     */
    public void runSync(String reason) {
        ReplicatorRegistry.getInstance().resetIdleReplicators(reason);
    }
}
