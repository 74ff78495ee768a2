/*
 * Looks up command configurations by id, name or type. determineCommandPayload parses a device
 * command string of the form "id;comment", such as "12;reset" giving id 12 and comment "reset". It
 * then looks up the configuration through the shared finder from CommandSupport.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Triple;

public interface CommandFinder {

  default CommandConfiguration byCommandName(String commandName) {
    // Resolves the name to an id first, so a name must map through commandIdFor before any
    // configuration can be found.
    return byCommandId(commandIdFor(commandName));
  }

  default Triple<CommandConfiguration, Integer, String> determineCommandPayload(IoTDeviceCommand cmd) {
    Integer commandId = null;
    String comment = null;
    String commandStr = cmd.getCommand();
    cmd.getCommandParameters();

    if (commandStr != null) {
      AtomicInteger parseState = new AtomicInteger(0);
      // StringTokenizer skips empty tokens, so ";abc" yields only "abc", which is then parsed as
      // the id.
      StringTokenizer st = new StringTokenizer(commandStr, ";");
      while (st.hasMoreTokens()) {
        final String token = st.nextToken();
        switch (parseState.get()) {
          case 0:
            // A non-numeric first token throws NumberFormatException out of this method.
            commandId = Integer.parseInt(token);
            break;
          case 1:
            comment = token;
            break;
        }
        // Tokens after the second only advance the counter and are ignored.
        parseState.getAndIncrement();
      }
    }
    // The lookup goes through CommandSupport's finder, not this instance. A null command leaves
    // commandId null, and the payload then carries no configuration.
    return Triple.of(
        commandId == null ? null : CommandSupport.getCommandFinder().byCommandId(commandId),
        commandId,
        comment);
  }

  CommandConfiguration byCommandId(int commandId);

  CommandConfiguration forType(IoTCommandModels.BinaryModelCommand type);

  String commandNameFor(Integer commandId);

  List<IoTCommandModels.BinaryModelCommand> allOf();

  int commandIdFor(String name);
}
