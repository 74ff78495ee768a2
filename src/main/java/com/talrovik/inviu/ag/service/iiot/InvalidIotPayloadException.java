package com.talrovik.inviu.ag.service.iiot;

/**
 * A payload or metadata property that was rejected and dropped. Collected, not thrown; it shows
 * in technicalData_invalidData through its own getters, since the mapper hides Throwable's.
 */
public class InvalidIotPayloadException extends RuntimeException {

    private final String key;

    public InvalidIotPayloadException(String key, String message) {
        super(message);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
