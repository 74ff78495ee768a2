/*
 * Builds the date-ordered form of the pending-command response. build sorts the held command list
 * in place with the ByCreationTimestamp comparator. It then turns each command into a small map
 * with the keys DSN, cmd and tno, keeping that order, and wraps the list in
 * DateOrderedPendingCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@Data
@Deprecated
public class DatePendingCommandsResponseBuilderImpl implements PendingCommandsResponseBuilder<DateOrderedPendingCommands>
{
    /**
     * Stored as given, with no copy, so build reorders the caller's own list.
     */
    List<IoTDeviceCommand> commands;

    public DatePendingCommandsResponseBuilderImpl( List<IoTDeviceCommand> commands )
    {
        this.commands = commands;
    }

    @Override
    public DateOrderedPendingCommands build()
    {
        // List.sort works in place; an unmodifiable list makes this throw
        // UnsupportedOperationException before any map is built.
        commands.sort( ByCreationTimestamp );
        @SuppressWarnings( "unchecked" ) List<Map<String, Object>> pendingCommands = commands.stream()
                .map( new Function<IoTDeviceCommand, Map<String, Object>>()
                {
                    @Override
                    public Map<String, Object> apply( final IoTDeviceCommand command )
                    {
                        // Each entry gets a new HashMap holding only the serial number, the
                        // command and its tno.
                        Map<String, Object> asResponseMap = new HashMap<>();
                        asResponseMap.put( "DSN", command.getDeviceSerialNumber() );
                        asResponseMap.put( "cmd", command.getCommand() );
                        asResponseMap.put( "tno", command.getTNO() );
                        return asResponseMap;
                    }
                } ).collect( Collectors.toList() );
        return new DateOrderedPendingCommands( pendingCommands );
    }

}
