package com.talrovik.inviu.ag.service.iiot;

import java.util.List;
import java.util.Map;

/**
 * A device payload: its metadata and its data rows, keyed by sensor function.
 */
public interface SensorPayloadAPI {

    Map<String, Object> getMetadata();

    List<Map<String, Object>> getData();

    void accept(String sensorFunction, List<Map<String, Object>> payloads);

    Map<String, List<Map<String, Object>>> getTypedPayloads();

    String firstSensorFunction();
}
