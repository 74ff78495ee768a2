/*
 * Reads each commandType row once, at construction, into a list of command configurations, and
 * answers every lookup by scanning that list. Lookups by index or by name return the first match
 * in row order, so with duplicate indexes or names the earlier row wins. A miss throws
 * NoSuchElementException rather than returning null.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.IoTDevicesMngToolTables.CommandTypeTableConfig;
import com.obrolio.entities.DataType;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Finds command configurations among the rows of the commandType table: index, name, data type
 * and default timeout of each command.
 */
public class CommandTypeFinder implements CommandFinder {

    private final List<CommandConfiguration> configurations;

    public CommandTypeFinder(List<Map<String, Object>> commandTypeRows) {
        // Values are pulled out of the rows here, so lookups never read the rows again.
        this.configurations = commandTypeRows.stream().map(DataRecord::new).map(row -> new CommandConfiguration(
                new IoTCommandModels.BinaryModelCommand(row.getNullableString(CommandTypeTableConfig.COMMAND_NAME),
                        row.getAsInteger(CommandTypeTableConfig.COMMAND_INDEX),
                        DataType.getDataTypeByValue(row.getNullableString(CommandTypeTableConfig.COMMAND_DATA_TYPE))),
                row.getAsInteger(CommandTypeTableConfig.COMMAND_DEFAULT_TIMEOUT))).collect(Collectors.toList());
    }

    @Override
    public CommandConfiguration byCommandId(int commandId) {
        // A linear scan. forType and commandNameFor both go through here, so an unknown index
        // makes them throw the same exception.
        return configurations.stream().filter(c -> c.getType().getCommandIndex() == commandId).findFirst()
                .orElseThrow(() -> new NoSuchElementException("No command type with index " + commandId));
    }

    @Override
    public CommandConfiguration forType(IoTCommandModels.BinaryModelCommand type) {
        return byCommandId(type.getCommandIndex());
    }

    @Override
    public String commandNameFor(Integer commandId) {
        // commandId is unboxed for byCommandId, so a null id throws NullPointerException.
        return byCommandId(commandId).getType().getName();
    }

    @Override
    public List<IoTCommandModels.BinaryModelCommand> allOf() {
        return configurations.stream().map(CommandConfiguration::getType).collect(Collectors.toList());
    }

    @Override
    public int commandIdFor(String name) {
        // Compares each stored name with the argument case-sensitively and returns the index of
        // the first match.
        return configurations.stream().map(CommandConfiguration::getType).filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow(() -> new NoSuchElementException("No command type named " + name)).getCommandIndex();
    }
}
