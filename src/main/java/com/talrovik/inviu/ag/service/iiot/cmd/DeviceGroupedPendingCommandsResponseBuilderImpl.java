/*
 * Groups the held commands by device serial number into the grouped pending-command response.
 * build first sorts the whole list in place by creation time, then groups it. Grouping keeps the
 * sorted order inside each device's list. Each command becomes a DevicePendingCommand that pairs
 * the command object with a map of command, parameters and tno. The groups, the configuration
 * files and the firmware version go into a DeviceGroupedPendingCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@Data
public class DeviceGroupedPendingCommandsResponseBuilderImpl implements PendingCommandsResponseBuilder<DeviceGroupedPendingCommands>
{
    /**
     * Sorted in place by build, so the list passed to the constructor is reordered.
     */
    List<IoTDeviceCommand> commands;
    /**
     * Passed through untouched; the grouped result reads CRCs from it later by serial number.
     */
    Map<String, IoTConfigurationFile> configurationFiles;
    String firmwareVersion;

    public DeviceGroupedPendingCommandsResponseBuilderImpl( List<IoTDeviceCommand> commands, Map<String, IoTConfigurationFile> configurationFiles,
            String firmwareVersion )
    {
        this.commands = commands;
        this.configurationFiles = configurationFiles;
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public DeviceGroupedPendingCommands build()
    {
        commands.sort( ByCreationTimestamp );

        // groupingBy keeps encounter order within each list, so commands A(dev1,t1), B(dev2,t2),
        // C(dev1,t3) give dev1:[A,C] and dev2:[B]; a null serial number makes it throw
        // NullPointerException.
        Map<String, List<IoTDeviceCommand>> deviceGrouped = commands.stream().collect( Collectors.groupingBy( IoTDeviceCommand::getDeviceSerialNumber ) );

        // The result is a HashMap, so the order of the device groups does not follow creation
        // time.
        List<DevicePendingCommands> pendingCommandForDevice = deviceGrouped.entrySet().stream()
                .map( new Function<Map.Entry<String, List<IoTDeviceCommand>>, DevicePendingCommands>()
                {
                    @Override
                    public DevicePendingCommands apply( final Map.Entry<String, List<IoTDeviceCommand>> entry )
                    {
                        @SuppressWarnings( "unchecked" ) List<DevicePendingCommand> commandListAsResponseMap = entry.getValue().stream()
                                .map( new Function<IoTDeviceCommand, DevicePendingCommand>()
                                {
                                    @Override
                                    public DevicePendingCommand apply( IoTDeviceCommand command )
                                    {
                                        // The map's keys become the per-command fields of the
                                        // response.
                                        Map<String, Object> asResponseMap = new HashMap<String, Object>();
                                        asResponseMap.put( "command", command.getCommand() );
                                        asResponseMap.put( "parameters", command.getCommandParameters() );
                                        asResponseMap.put( "tno", command.getTNO() );
                                        // The command object is kept next to its map so setStatus
                                        // can later change its status.
                                        return new DevicePendingCommand( command, asResponseMap );
                                    }
                                } ).collect( Collectors.toList() );
                        // The entry key, the serial number, becomes the group's DSN.
                        return new DevicePendingCommands( entry.getKey(), commandListAsResponseMap );
                    }
                } ).collect( Collectors.toList() );
        return new DeviceGroupedPendingCommands( pendingCommandForDevice, configurationFiles, firmwareVersion );
    }
}
