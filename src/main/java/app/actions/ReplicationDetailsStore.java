package app.actions;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the replication details (server URL and session cookies) of the logged-in user, as the API
 * server sent them, and tells the listeners waiting for them when they arrive.
 */
public final class ReplicationDetailsStore {

    /** Told when new replication details are there. */
    public interface ReplicationDetailsListener {
        void onReplicationDetailsRetrieved();
    }

    private static volatile AgUserAndroid.ReplicationDetails replicationDetails;

    private static final List<ReplicationDetailsListener> listeners = new CopyOnWriteArrayList<>();

    private ReplicationDetailsStore() {
    }

    public static AgUserAndroid.ReplicationDetails getReplicationDetails() {
        return replicationDetails;
    }

    public static void setReplicationDetails(AgUserAndroid.ReplicationDetails details) {
        replicationDetails = details;
    }

    public static void addListener(ReplicationDetailsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ReplicationDetailsListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener that replication details are there; a listener may remove itself. */
    public static void notifyListeners() {
        for (ReplicationDetailsListener listener : listeners) {
            listener.onReplicationDetailsRetrieved();
        }
    }
}
