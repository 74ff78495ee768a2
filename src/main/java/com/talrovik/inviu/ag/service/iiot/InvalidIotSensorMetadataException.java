package com.talrovik.inviu.ag.service.iiot;

/**
 * A metadata property rejected by the technicalData table: its key and the reason.
 */
public class InvalidIotSensorMetadataException extends InvalidIotPayloadException {

    public InvalidIotSensorMetadataException(String key, String message) {
        super(key, message);
    }

    public String getReason() {
        return getMessage();
    }
}
