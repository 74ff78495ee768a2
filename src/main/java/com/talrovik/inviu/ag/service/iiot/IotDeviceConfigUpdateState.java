/*
 * Enumerates the states of a device configuration update and maps a device's stored status string
 * onto one of them by its exact constant name.
 */
package com.talrovik.inviu.ag.service.iiot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object model for system states for IoT device configuration updates.
 */
public enum IotDeviceConfigUpdateState {

    pending,
    applied,
    failed,
    aborted,
    refused;

    final static Logger logger = LoggerFactory.getLogger(IotDeviceConfigUpdateState.class);

    /**
     * A null or unknown status, for example "Applied" with a capital letter, is logged as a
     * warning and yields pending instead of an exception.
     */
    public static IotDeviceConfigUpdateState configUpdateStatusOf(IoTDevice device) {
        String statusString = device.getConfigUpdateStatus();
        try {
            return IotDeviceConfigUpdateState.valueOf(statusString);

        } catch (IllegalArgumentException | NullPointerException ex) {
            logger.warn("Device {} had state {} associated with it", device.getSerialNumber(), statusString);
            return pending;
        }

    }
}
