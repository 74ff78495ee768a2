/*
 * Lists the keys that an error-event reading may carry. It takes them from the errorEvents table's
 * column constants, so the list follows that table's configuration.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IoTDevicesMngToolTables.ErrorEventsTableConfig;
import com.talrovik.inviu.ag.service.iiot.IotSensorData;

import java.util.Arrays;
import java.util.List;

/**
 * Error event of a device (sensor function errorEvents); its keys are the errorEvents table's
 * "ev_" columns.
 */
public class ErrorEvent extends IotSensorData {

    public static List<String> identifiers() {
        // Arrays.asList gives a fixed-size list, so callers can't add or remove keys. A new list
        // is built on each call.
        return Arrays.asList(ErrorEventsTableConfig.ERROR_GROUP, ErrorEventsTableConfig.ERROR_CODE,
                ErrorEventsTableConfig.ERROR_DESCRIPTION, ErrorEventsTableConfig.CONFIGURATION_FILE_VERSION,
                ErrorEventsTableConfig.CONFIGURATION_FILE, ErrorEventsTableConfig.CONFIGURATION_FILE_CRC32,
                ErrorEventsTableConfig.ERROR_FILLED_ERROR_DETAILS_TEMPLATE, ErrorEventsTableConfig.ERROR_DETAILS,
                ErrorEventsTableConfig.COMMENTS);
    }
}
