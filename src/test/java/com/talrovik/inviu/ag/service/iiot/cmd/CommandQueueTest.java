/*
 * Tests the device command queue. Pending commands are grouped per device serial number into a
 * payload response, checked as JSON, and then marked sent. A "index;payload" command string is
 * parsed against the command types installed in CommandSupport, and an unknown index invalidates
 * the command. Command requests are checked with bean validation. The command finder is static
 * state, so the @After hook clears it and a test's command types don't reach the next test.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand.CommandStatus;
import com.talrovik.inviu.ag.service.iiot.cmd.response.PayloadResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.After;
import org.junit.Test;

import payload.PayloadResponseContext;

public class CommandQueueTest {

    /**
     * Builds a PENDING command whose transaction number and creation time are written straight
     * into its row map.
     */
    private static IoTDeviceCommand command(String dsn, long tno, String command, long created) {
        IoTDeviceCommand c = new IoTDeviceCommand(new HashMap<>());
        c.setDeviceSerialNumber(dsn);
        c.setCommand(command);
        c.getRow().put("command_tno", tno);
        c.getRow().put("command_creation", created);
        c.changeStatus(CommandStatus.PENDING);
        return c;
    }

    @After
    public void uninstallFinder() {
        CommandSupport.setCommandFinder(null);
    }

    @Test
    public void pendingCommandsAreGroupedByDeviceIntoTheResponseThenMarkedSent() throws Exception {
        // DSN-1 gets tno 41 created at 2000 and tno 42 created at 1000. The asserts expect 42
        // first and "7;restart" (41) second, so commands of a device come out ordered by creation
        // time, not by list order.
        List<IoTDeviceCommand> commands = new ArrayList<>(Arrays.asList(command("DSN-1", 41, "7;restart", 2000),
                command("DSN-1", 42, "7;again", 1000), command("DSN-2", 5, "3", 1500)));
        // Only DSN-1 has a configuration file. Its hash 12345 appears as cfgCrc, while DSN-2,
        // which has none, gets 0.
        IoTConfigurationFile config = new IoTConfigurationFile(new HashMap<>(Collections.singletonMap("configurationFiles_hash", 12345L)));
        DeviceGroupedPendingCommands pending = new DeviceGroupedPendingCommandsResponseBuilderImpl(commands,
                Collections.singletonMap("DSN-1", config), "fw-1.2").build();

        // Serialised and read back with Jackson, so the asserts check the wire field names, such
        // as "DSN" in capitals with no lower-case "dsn".
        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(new PayloadResponse(PayloadResponseContext.OK, pending)));

        assertEquals("OK", json.get("errorCode").asText());
        assertEquals("fw-1.2", json.get("fwVer").asText());
        assertEquals(2, json.get("pending").size());
        for (JsonNode device : json.get("pending")) {
            assertFalse(device.has("dsn"));
            if (device.get("DSN").asText().equals("DSN-1")) {
                assertEquals(12345L, device.get("cfgCrc").asLong());
                assertEquals(42, device.get("commands").get(0).get("tno").asInt());
                assertEquals("7;restart", device.get("commands").get(1).get("command").asText());
            } else {
                assertEquals(0L, device.get("cfgCrc").asLong());
                assertEquals("3", device.get("commands").get(0).get("command").asText());
            }
        }

        // setStatus gives the commands it changed, all three of both devices, and marks them SENT
        // in the original list.
        assertEquals(3, pending.setStatus(CommandStatus.SENT).size());
        assertTrue(commands.stream().allMatch(c -> "SENT".equals(c.getStatus())));
    }

    @Test
    public void commandStringIsParsedAndAnUnknownCommandInvalidated() {
        Map<String, Object> type = new HashMap<>();
        type.put("commandType_index", 7);
        type.put("commandType_name", "restart");
        type.put("commandType_dataType", "text");
        type.put("commandType_defaultTimeoutSeconds", 60);
        // One command type, index 7 named "restart", with a default timeout of 60 seconds.
        CommandSupport.setCommandFinder(new CommandTypeFinder(Collections.singletonList(type)));
        CommandFinder finder = CommandSupport.getCommandFinder();

        // The timeout comes from the type's default of 60. The string "7;after update" splits at
        // the semicolon into index 7 and payload "after update", and index 7 is resolved back to
        // the restart type.
        IoTDeviceCommand queued = new IoTDeviceCommand(1L, "7;after update", "DSN-1",
                new RuntimeCommandConfiguration(finder.byCommandName("restart"), "erp", "c-1"));
        assertEquals(60, queued.getCommandTimeoutSeconds());
        assertEquals("erp", queued.getSender());
        Triple<CommandConfiguration, Integer, String> parsed = finder.determineCommandPayload(queued);
        assertEquals("restart", parsed.getLeft().getType().getName());
        assertEquals(Integer.valueOf(7), parsed.getMiddle());
        assertEquals("after update", parsed.getRight());

        // Index 9 matches no installed type, so the finder throws, and invalidate stores the
        // message, turns the status INVALID and colours the command red.
        IoTDeviceCommand unknown = command("DSN-1", 2, "9;typo", 0);
        try {
            finder.determineCommandPayload(unknown);
        } catch (RuntimeException e) {
            unknown.invalidate(e.getMessage());
        }
        assertEquals("INVALID", unknown.getStatus());
        assertEquals(DataRecord.Color.Red, unknown.getColor());
        assertEquals("No command type with index 9", unknown.getComments());
    }

    @Test
    public void commandRequestWithoutDsnOrCommandIsNotAcceptable() {
        CommandRequest.ExternalParams params = new CommandRequest.NonMandatoryExternalParams("erp", "c-1");
        // With both dsn and command null, validation gives status 406 plus two violations, and
        // errorFrom joins their "field => message" texts with ";\n".
        Pair<Integer, Set<ConstraintViolation<CommandRequest>>> bad = JavaxObjectValidator.validate(new CommandRequest(null, 60, null, params));
        assertEquals(Integer.valueOf(406), bad.getLeft());
        String error = JavaxObjectValidator.errorFrom(bad);
        assertTrue(error, error.contains("dsn => must not be null") && error.contains("command => must not be null") && error.contains(";\n"));

        Pair<Integer, Set<ConstraintViolation<CommandRequest>>> good = JavaxObjectValidator.validate(
                new CommandRequest("DSN-1", 60, new CommandRequest.Command("ping", "7;restart"), params));
        // A complete request gives 200 and no error text.
        assertEquals(Integer.valueOf(200), good.getLeft());
        assertNull(JavaxObjectValidator.errorFrom(good));
    }
}
