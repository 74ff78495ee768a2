package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import java.util.Comparator;

/**
 * Builds the pending-commands part of a device response.
 */
public interface PendingCommandsResponseBuilder<T> {

    /**
     * Orders commands by creation timestamp, oldest first.
     */
    Comparator<IoTDeviceCommand> ByCreationTimestamp = Comparator.nullsFirst(Comparator.comparing(IoTDeviceCommand::getCreationTimestamp));

    T build();
}
