package app.replication2;

/**
 * The replication of the logged-in user's data, as the app's screens drive it: the named
 * replicators of ReplicationControl and the lifecycle of all of them.
 */
public interface DataService extends ReplicationControl {

    /** On a switch of app: stops the data replicators of the previous app. */
    void reset();

    /** Before the databases are deleted: stops every replicator and forgets them. */
    void clear();

    /** While replication may not run (Wi-Fi only, no Wi-Fi): stops the data replicators. */
    void pause();

    /** When the screen goes away or replication may not run: stops every replicator. */
    void close();

    /** When replication may run again: starts the pulls. */
    void resume();

    /** When replication may run again: starts the push of the user's data. */
    void start();
}
