package com.talrovik.inviu.ag.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Single network event.
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkEvent {

    /** The event type. */
    private String eventType;

    /** The event time. */
    private Long eventTime;

    /** The connection details. */
    private String connectionDetails;

    /** The connection status. */
    private String connectionStatus;

    /**
     * Instantiates a new network event.
     */
    public NetworkEvent() {
        // Jackson needs this no-argument constructor to deserialize the event. Unknown JSON
        // properties are dropped because of ignoreUnknown.
        super();
    }

    /**
     * Gets the connection details.
     *
     * @return the connectionDetails
     */
    public String getConnectionDetails() {
        return connectionDetails;
    }

    /**
     * Gets the connection status.
     *
     * @return the connectionStatus
     */
    public String getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Gets the event time.
     *
     * @return the eventTime
     */
    public Long getEventTime() {
        // The time is boxed, so it is null when it is absent from the JSON or was never set.
        return eventTime;
    }

    /**
     * Gets the event type.
     *
     * @return the eventType
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Sets the connection details.
     *
     * @param connectionDetails            the connectionDetails to set
     */
    public void setConnectionDetails(final String connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    /**
     * Sets the connection status.
     *
     * @param connectionStatus            the connectionStatus to set
     */
    public void setConnectionStatus(final String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Sets the event time.
     *
     * @param eventTime            the eventTime to set
     */
    public void setEventTime(final Long eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * Sets the event type.
     *
     * @param eventType            the eventType to set
     */
    public void setEventType(final String eventType) {
        this.eventType = eventType;
    }

    /**
     * Instantiates a new network event.
     *
     * @param eventType the event type
     * @param eventTime the event time
     * @param connectionDetails the connection details
     * @param connectionStatus the connection status
     */
    public NetworkEvent(final String eventType, final Long eventTime,
            final String connectionDetails, final String connectionStatus) {
        // No argument is checked; any of them may be null and is stored as given.
        super();
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.connectionDetails = connectionDetails;
        this.connectionStatus = connectionStatus;
    }
}
