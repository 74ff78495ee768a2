/*
 * Pairs one device command with the map that stands for it in the response; only the map takes
 * part in JSON output.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import lombok.Data;

import java.util.Map;

/**
 * DevicePendingCommand represents a pending command
 */
@Data
public class DevicePendingCommand
{
    /**
     * Kept out of JSON; used so the status can be changed after the response is built.
     */
    @JsonIgnore IoTDeviceCommand command;
    /**
     * Unwrapped, so its keys appear in place of a nested object.
     */
    @JsonUnwrapped Map<String, Object> asResponseMap;

    public DevicePendingCommand( IoTDeviceCommand command, Map<String, Object> asResponseMap )
    {
        this.command = command;
        this.asResponseMap = asResponseMap;
    }
}
