package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * Operating time of a device (sensor function operatingTimes).
 */
public class OperatingTimesSensor extends IotSensorData {

    public static final String ot_value = "ot_value";

    public static List<String> identifiers() {
        return Arrays.asList(ot_value);
    }
}
