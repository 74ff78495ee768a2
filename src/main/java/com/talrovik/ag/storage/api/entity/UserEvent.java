/*
 * Holds one user event as a type, a map of event data and a nullable Long timestamp, and supplies
 * a serializable comparator for ordering such events. ByDateComparator reverses that comparator so
 * the newest events come first.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

public class UserEvent implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    private Map<String, Object> data;
    private Long timestamp;
    private UserEventType type;

    public UserEvent() {
    }

    /**
     * Sets each value through its setter, so a subclass override of a setter also runs during
     * construction.
     */
    public UserEvent(UserEventType type, Map<String, Object> data, Long timestamp) {
        this.setType(type);
        this.setData(data);
        this.setTimestamp(timestamp);
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public UserEventType getType() {
        return this.type;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(UserEventType type) {
        this.type = type;
    }

    // newest first
    public static Comparator<UserEvent> ByDateComparator =
            new UserEvent.SerializableUserEventComparatorByTimestamp().reversed();

    public static enum UserEventType {
        PasswordChange
    }

    public static class SerializableUserEventComparatorByTimestamp implements Comparator<UserEvent>, Serializable {
        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 1L;

        /**
         * A null event sorts before any other, and a null timestamp counts as 0. With timestamps 5
         * and null, the event with the null timestamp sorts first here and last under
         * ByDateComparator. Two null events still give -1, not 0.
         */
        @Override
        public int compare(UserEvent o1, UserEvent o2) {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            // compare timestamps
            return Optional.ofNullable(o1.getTimestamp()).orElse(0l).compareTo(Optional.ofNullable(o2.getTimestamp()).orElse(0l));
        }
    }
}
