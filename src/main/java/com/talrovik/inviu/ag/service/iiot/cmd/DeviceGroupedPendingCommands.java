/*
 * Holds pending commands grouped per device and turns them into the outgoing response. setStatus
 * walks every group and flattens the commands into one list, changing each one's status on the
 * way. toPayloadResponseCommands makes one PayloadResponseCommands per device group, in list
 * order. Each carries that device's response maps and the CRC of its configuration file, looked up
 * by DSN in configurationFiles. The firmware version is passed through unchanged to the
 * DevicePayloadResponseCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;
import com.talrovik.inviu.ag.service.iiot.cmd.response.PayloadResponseCommands;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import lombok.Data;
import payload.PayloadResponseContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * DeviceGroupedPendingCommands - Pending commands grouped by device
 */
@Data
public class DeviceGroupedPendingCommands implements PendingCommands
{
    @JsonUnwrapped
    List<DevicePendingCommands> pendingCommands;
    /**
     * Looked up only by DSN to find a CRC, and kept out of JSON output by JsonIgnore.
     */
    @JsonIgnore
    Map<String, IoTConfigurationFile> configurationFiles;
    String firmwareVersion;

    public DeviceGroupedPendingCommands( List<DevicePendingCommands> pendingCommands, Map<String, IoTConfigurationFile> configurationFiles,
            String firmwareVersion )
    {
        this.pendingCommands = pendingCommands;
        this.configurationFiles = configurationFiles;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Changes the status of every pending command and returns them as one flat list.
     */
    @Override
    @JsonIgnore
    public List<IoTDeviceCommand> setStatus( final IoTDeviceCommand.CommandStatus status )
    {
        // Commands are appended group by group, each group's commands in their own order, so two
        // devices with 2 and 3 commands give a 5-element list.
        final List<IoTDeviceCommand> flat = new LinkedList<>();
        pendingCommands.stream().forEach( new Consumer<DevicePendingCommands>()
        {
            @Override
            public void accept( DevicePendingCommands devicePendingCommands )
            {
                devicePendingCommands.getCommands().stream().forEach( devicePendingCommand -> {
                    IoTDeviceCommand command = devicePendingCommand.getCommand();
                    // This changes the shared IoTDeviceCommand objects, so the new status is also
                    // seen by anyone else holding them.
                    command.changeStatus( status );
                    flat.add( command );
                } );

            }
        } );
        return flat;
    }

    @Override
    public DevicePayloadResponseCommands toPayloadResponseCommands( PayloadResponseContext context )
    {
        // Filled from inside the consumer, so the order follows the order of pendingCommands.
        List<PayloadResponseCommands> responseCommands = new LinkedList<>();
        @SuppressWarnings( "unchecked" ) Collection<DevicePendingCommands> pendingCommands = getPendingCommands();
        pendingCommands.stream().forEach( new Consumer<DevicePendingCommands>()
        {
            @Override
            public void accept( DevicePendingCommands devicePendingCommands )
            {
                // The maps are passed on as built by the response builder, with no copy.
                List<Map<String, Object>> asResponseMaps = new LinkedList<>();
                String DSN = devicePendingCommands.getDSN();
                Collection<DevicePendingCommand> commands = devicePendingCommands.getCommands();
                commands.stream().map( new Function<DevicePendingCommand, Map<String, Object>>()
                {
                    @Override
                    public Map<String, Object> apply( DevicePendingCommand devicePendingCommand )
                    {
                        return devicePendingCommand.getAsResponseMap();
                    }
                } ).forEach( map -> {
                    asResponseMaps.add( map );
                } );
                // Starts at 0 and stays 0 if the lookup below fails in any way.
                Long crc = 0L;
                // A device with no entry in the map gives null here, which the fallback below
                // handles.
                IoTConfigurationFile ioTConfigurationFile = configurationFiles.get( DSN );
                try
                {
                    // Fallback whose getCrc is overridden to return 0, so a device with no
                    // configuration file reports CRC 0.
                    IoTConfigurationFile defaultIoTConfigurationFile = new IoTConfigurationFile( new HashMap<String, Object>() ){
                        @Override public Long getCrc()
                        {
                            return 0L;
                        }
                    };
                    // For example, with no file for DSN "X" the fallback is chosen and crc becomes
                    // 0; with a file present, that file's own getCrc result is used.
                    IoTConfigurationFile configurationFile = Optional.ofNullable( ioTConfigurationFile )
                            .orElse( defaultIoTConfigurationFile );
                    crc = configurationFile.getCrc();
                }
                catch ( Exception e )
                {
                }

                // Every group yields one entry, even when its command list is empty.
                responseCommands.add( new PayloadResponseCommands( DSN, asResponseMaps, crc ) );
            }
        } );
        return new DevicePayloadResponseCommands( context, responseCommands, firmwareVersion );
    }
}
