/*
 * Deprecated holder for a list of command maps. Both PendingCommands operations throw
 * UnsupportedOperationException, so only its Lombok accessors work.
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
@AllArgsConstructor
@Deprecated
public class DateOrderedPendingCommands implements PendingCommands {

  List<Map<String, Object>> ordered;

  @Override
  public List<IoTDeviceCommand> setStatus(final IoTDeviceCommand.CommandStatus commandStatus) {

    // Throws on every call; the message names DeviceGroupedPendingCommands.
    throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
  }

  @Override
  public DevicePayloadResponseCommands toPayloadResponseCommands(PayloadResponseContext ctx) {

    throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
  }
}
