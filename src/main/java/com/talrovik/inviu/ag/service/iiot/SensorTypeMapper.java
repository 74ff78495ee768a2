package com.talrovik.inviu.ag.service.iiot;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Maps the data rows of one sensor function to records.
 */
public interface SensorTypeMapper<T> {

    Collection<T> map(List<Map<String, Object>> payloads, IoTSensorFunctionMapping mapping);
}
