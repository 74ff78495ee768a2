/*
 * Declares tm_value, the single key of a temperature reading, and lists it for callers that ask
 * for this sensor's keys.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * Temperature measurement (sensor function temperatureMeasurements).
 */
public class TemperatureSensor extends IotSensorData {

    public static final String tm_value = "tm_value";

    public static List<String> identifiers() {
        return Arrays.asList(tm_value);
    }
}
