/*
 * Carries commands grouped under string keys, together with a tno label and the name of the
 * grouping used. Lombok supplies accessors, equality and a constructor taking tno, groupedBy and
 * grouped in that order.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import payload.PayloadResponseContext;

@Data
@Deprecated @AllArgsConstructor
public class TNOGroupedPendingCommands implements PendingCommands {
    String tno;
    String groupedBy;
    Map<String, List<IoTDeviceCommand>> grouped;

    /**
     * Both interface operations throw UnsupportedOperationException, so instances serve only as
     * data holders.
     */
    @Override
    public List<IoTDeviceCommand> setStatus(IoTDeviceCommand.CommandStatus status) {
        throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
    }

    @Override
    public DevicePayloadResponseCommands toPayloadResponseCommands(PayloadResponseContext context) {
        throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
    }
}
