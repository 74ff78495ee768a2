/*
 * Enumerates device states and maps a device's stored status string onto one of them by its exact
 * constant name.
 */
package com.talrovik.inviu.ag.service.iiot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.DeviceInfo;

/**
 * Object model of system states for IoT devices
 * 
 *
 */
public enum IotDeviceState {

    accept,
    emergency,
    blocked;

    final static Logger logger = LoggerFactory.getLogger(IotDeviceState.class);

    /**
     * A null or unknown status, such as "ACCEPT" in capitals, is logged as a warning and falls
     * back to accept, so callers never get an exception or null.
     */
    public static IotDeviceState statusOf(DeviceInfo device) {
        String statusString = device.getStatus();
        try {
            return IotDeviceState.valueOf(statusString);

        } catch (IllegalArgumentException | NullPointerException ex) {
            logger.warn("Device {} had state {} associated with it", device.getSerialNumber(), statusString);
            return accept;
        }

    }
}
