package com.talrovik.inviu.ag.service.iiot;

/**
 * A sensor data property with no column in the sensor table: its reading's creation timestamp,
 * key and value.
 */
public class InvalidIotSensorDataException extends InvalidIotPayloadException {

    private final long rct;
    private final String value;

    public InvalidIotSensorDataException(long rct, String key, String value) {
        super(key, "Property " + key + " does not map to a column");
        this.rct = rct;
        this.value = value;
    }

    public long getRct() {
        return rct;
    }

    public String getValue() {
        return value;
    }
}
