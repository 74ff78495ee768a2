/*
 * Passes each ReplicationControl call unchanged to one ReplicationSetup and maps the six lifecycle
 * calls onto it or onto the ReplicatorRegistry singleton. reset and pause both stop only the data
 * replicators, and clear and close both call the registry's stopAll. resume starts all pulls, and
 * start pushes all data. The only state is the setup given to the constructor.
 */
package app.replication2;

import app.replication.ReplicatorRegistry;

/**
 * The data service over the replication orchestrator.
 */
public class ReplicationDataService implements DataService {

    /**
     * Receives every delegated call and is never replaced after construction.
     */
    private final ReplicationSetup setup;

    public ReplicationDataService(ReplicationSetup setup) {
        this.setup = setup;
    }

    @Override
    public void startCommandsReplication() {
        setup.startCommandsReplication();
    }

    @Override
    public void startCommandsPull() {
        setup.startCommandsPull();
    }

    @Override
    public void pushPreparedCommands() {
        setup.pushPreparedCommands();
    }

    @Override
    public void refreshCompanyCommands() {
        setup.refreshCompanyCommands();
    }

    @Override
    public void startAllPulls() {
        setup.startAllPulls();
    }

    @Override
    public void pushAllData() {
        setup.pushAllData();
    }

    @Override
    public void stopDataReplicators() {
        setup.stopDataReplicators();
    }

    @Override
    public void stopSystemReplicators() {
        setup.stopSystemReplicators();
    }

    @Override
    public void stopAllPullReplicators() {
        setup.stopAllPullReplicators();
    }

    @Override
    public void startConfigurationSetPull(String appId) {
        setup.startConfigurationSetPull(appId);
    }

    @Override
    public void startConfigurationSetUpdatePull(String appId) {
        setup.startConfigurationSetUpdatePull(appId);
    }

    @Override
    public boolean hasFirstRunFlag(String userId, String appId) {
        return setup.hasFirstRunFlag(userId, appId);
    }

    @Override
    public void reset() {
        // Has the same effect as pause: setup removes only the DATA and TABLEANDDATA replicators
        // from the registry.
        setup.stopDataReplicators();
    }

    @Override
    public void clear() {
        // Acts on the shared registry singleton directly rather than through setup, so close has
        // the identical effect.
        ReplicatorRegistry.getInstance().stopAll();
    }

    @Override
    public void pause() {
        setup.stopDataReplicators();
    }

    @Override
    public void close() {
        ReplicatorRegistry.getInstance().stopAll();
    }

    @Override
    public void resume() {
        setup.startAllPulls();
    }

    @Override
    public void start() {
        setup.pushAllData();
    }
}
