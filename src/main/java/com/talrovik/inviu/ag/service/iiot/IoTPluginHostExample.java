/*
 * Runs the plug-in's steps from main with no server. It builds in-memory tables and a device, and
 * maps one JSON sensor payload into sensor rows and a technicalData row. It then registers one
 * command type, parses one pending command, and builds the device response from that command. Each
 * step prints its result to standard output.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.inviu.ag.service.iiot.IoTDevicesMngToolTables.CommandTypeTableConfig;
import com.talrovik.inviu.ag.service.iiot.cmd.CommandConfiguration;
import com.talrovik.inviu.ag.service.iiot.cmd.CommandSupport;
import com.talrovik.inviu.ag.service.iiot.cmd.CommandTypeFinder;
import com.talrovik.inviu.ag.service.iiot.cmd.DeviceGroupedPendingCommands;
import com.talrovik.inviu.ag.service.iiot.cmd.DeviceGroupedPendingCommandsResponseBuilderImpl;
import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels;
import com.talrovik.inviu.ag.service.iiot.cmd.response.PayloadResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.entities.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import payload.PayloadResponseContext;

/**
 * Does the part of the plug-in's host (the server's plug-in runtime, not served here): hands the
 * plug-in its tables and device, feeds it one sensor payload and one pending command, and prints
 * the rows it makes and the device response.
 */
public class IoTPluginHostExample {

    /**
     * Passes each column name twice to the Column constructor, with an empty property map. DSN and
     * deviceName get type "text" and every other column gets "number".
     */
    private static Table table(String name, String... columns) {
        List<Column> list = new ArrayList<>();
        for (String column : columns) {
            list.add(new Column(column, column, column.equals("DSN") || column.equals("deviceName") ? "text" : "number", new HashMap<>()));
        }
        Table table = new Table();
        table.setName(name);
        table.setColumns(list);
        return table;
    }

    public static void main(String[] args) throws Exception {
        ObjectMapper json = new ObjectMapper();
        Table technicalData = table("technicalData", "RCT", "headerProtocolVersion", "powerBL");
        Table temperatures = table("temperatureMeasurements", "RCT", "tm_value", "DSN", "deviceName");
        IoTDevice device = new IoTDevice("DSN-1");
        IoTDeviceCustomer customer = device.toCustomerDevice();
        customer.getRow().put("_id", "cust-1");

        // The metadata key bogus and the data key foo match no column of technicalData or
        // temperatureMeasurements. Every other key matches a column.
        SensorPayload payload = json.readValue("{\"metadata\":{\"headerProtocolVersion\":2,\"powerBL\":3.6,\"bogus\":1},"
                + "\"data\":[{\"RCT\":1700000000000,\"tm_value\":21.5,\"foo\":\"x\"}]}", SensorPayload.class);
        payload.accept(temperatures.getName(), payload.getData());
        // The resolver maps only the function named temperatureMeasurements to its table and
        // returns null for any other name. The mapper's third constructor argument is null.
        Pair<List<IotSensorData.TypedIotSensorData>, IotMetadata> mapped = new IoTPayloadMapper(technicalData,
                Pair.of(device, customer), null).map(payload, function -> function.equals(temperatures.getName())
                        ? new IoTSensorFunctionMapping(temperatures, function) : null);
        for (IotSensorData.TypedIotSensorData row : mapped.getLeft()) {
            System.out.println(row.getSensorFunction() + " row: " + row.getRow());
        }
        System.out.println("technicalData row: " + mapped.getRight().getRow());

        // the host's commandType table, where the plug-in finds its commands
        Map<String, Object> restart = new HashMap<>();
        // Index 7 and the name restart match the BinaryModelCommand built below and the
        // "7;restart" command string.
        restart.put(CommandTypeTableConfig.COMMAND_INDEX, 7);
        restart.put(CommandTypeTableConfig.COMMAND_NAME, "restart");
        restart.put(CommandTypeTableConfig.COMMAND_DATA_TYPE, "text");
        restart.put(CommandTypeTableConfig.COMMAND_DEFAULT_TIMEOUT, 60);
        // Registers the finder statically in CommandSupport, so it must run before
        // getCommandFinder is called below.
        CommandSupport.setCommandFinder(new CommandTypeFinder(Collections.singletonList(restart)));

        IoTDeviceInsights.IoTDeviceInsightsEdit insights = new IoTDeviceInsights.IoTDeviceInsightsEdit(new HashMap<>());
        IoTDeviceCommand command = new IoTDeviceCommand(insights.incrementTNO(),
                new IoTCommandModels.BinaryModelCommand("restart", 7, DataType.TEXT), 60);
        command.setCommand("7;restart");
        // Parses the command string set on the line above through the finder registered earlier,
        // so setCommand has to come first.
        Triple<CommandConfiguration, Integer, String> parsed = CommandSupport.getCommandFinder().determineCommandPayload(command);
        System.out.println("pending command " + parsed.getMiddle() + ": " + parsed.getLeft().getType().getName() + ", " + parsed.getRight());
        command.setDeviceSerialNumber(device.getSerialNumber());
        command.getRow().put("command_creation", System.currentTimeMillis());
        DeviceGroupedPendingCommands pending = new DeviceGroupedPendingCommandsResponseBuilderImpl(
                new ArrayList<>(Arrays.asList(command)), Collections.emptyMap(), "fw-1").build();
        System.out.println("device response: " + json.writeValueAsString(new PayloadResponse(PayloadResponseContext.OK, pending)));
        // The command row is printed after setStatus(SENT), so it shows the row as it stands after
        // that call.
        pending.setStatus(IoTDeviceCommand.CommandStatus.SENT);
        System.out.println("command row: " + command.getRow());
    }
}
