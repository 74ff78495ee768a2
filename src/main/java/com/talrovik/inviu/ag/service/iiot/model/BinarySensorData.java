package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * Binary data block of a device (sensor function binary).
 */
public class BinarySensorData extends IotSensorData {

    public static final String bin_data = "bin_data";

    public static List<String> identifiers() {
        return Arrays.asList(bin_data);
    }
}
