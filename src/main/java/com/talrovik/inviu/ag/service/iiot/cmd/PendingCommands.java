/*
 * Declares what a pending-commands result offers besides its data: updating the status of its
 * commands, and converting them into a device payload response; both methods are marked for
 * Jackson to ignore.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import payload.PayloadResponseContext;

public interface PendingCommands {
        @JsonIgnore
        List<IoTDeviceCommand> setStatus(IoTDeviceCommand.CommandStatus status);
        @JsonIgnore
        DevicePayloadResponseCommands toPayloadResponseCommands(PayloadResponseContext context);
    }
