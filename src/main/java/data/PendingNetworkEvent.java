/*
 * Immutable holder for one stored network event, built from a networkStatus row and read through
 * getters. Its id is the row id that NetworkEventStore.remove takes to delete that row.
 */
package data;

import backup.StatusUpdate;

/**
 * One row of the networkStatus table not yet sent to the server.
 */
public class PendingNetworkEvent {

    private final long id;
    private final StatusUpdate.Trigger event;
    /**
     * Boxed, so callers should allow for null, although NetworkEventStore.getAll always passes a
     * value read with cursor.getLong.
     */
    private final Long timestamp;
    private final String info;
    private final StatusUpdate.ConnectionState status;

    public PendingNetworkEvent(long id, StatusUpdate.Trigger event, Long timestamp, String info, StatusUpdate.ConnectionState status) {
        this.id = id;
        this.event = event;
        this.timestamp = timestamp;
        this.info = info;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public StatusUpdate.Trigger getEvent() {
        return event;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getInfo() {
        return info;
    }

    public StatusUpdate.ConnectionState getStatus() {
        return status;
    }
}
