/*
 * Declares the operations that start and stop named pull and push replicators, plus a check for a
 * per-user, per-app first-run flag; each implementation decides what every call does.
 */
package app.replication2;

/**
 * Starts and stops the named replicators of the logged-in user's databases.
 */
public interface ReplicationControl {

    void startCommandsReplication();

    void startCommandsPull();

    void pushPreparedCommands();

    void refreshCompanyCommands();

    void startAllPulls();

    void pushAllData();

    void stopDataReplicators();

    void stopSystemReplicators();

    void stopAllPullReplicators();

    void startConfigurationSetPull(String appId);

    void startConfigurationSetUpdatePull(String appId);

    boolean hasFirstRunFlag(String userId, String appId);
}
