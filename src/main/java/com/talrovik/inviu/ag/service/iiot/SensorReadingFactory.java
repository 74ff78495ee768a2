package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

/**
 * Makes a validated sensor reading from one data row.
 */
public interface SensorReadingFactory {

    IotSensorData newReading(Map<String, Object> payload, IoTInvalidDataHandler invalid);
}
