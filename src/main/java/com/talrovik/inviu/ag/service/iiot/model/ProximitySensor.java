package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * Proximity event: the id and signal strength of the beacon seen (sensor function proximityEvents).
 */
public class ProximitySensor extends IotSensorData {

    public static final String pe_id = "pe_id";
    public static final String pe_rssi = "pe_rssi";

    public static List<String> identifiers() {
        return Arrays.asList(pe_id, pe_rssi);
    }
}
