package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Still-alive event of a device with its battery level (sensor function stillAliveEvents).
 */
public class StillAliveSensor extends IotSensorData {

    public static final String sa_bL = "sa_bL";

    public static List<String> identifiers() {
        return Arrays.asList(sa_bL);
    }

    public StillAliveSensor(final Map<String, Object> src) {
        super(src);
    }

    public Object getBatteryLevel() {
        return getAsObject(sa_bL);
    }
}
