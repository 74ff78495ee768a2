/*
 * One device's pending commands: its serial number and the commands in creation order. Null fields
 * are left out of JSON.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import lombok.Data;

import java.util.List;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DevicePendingCommands
{
    /**
     * Named DSN in JSON, matching the key used in the date-ordered response maps.
     */
    @JsonProperty("DSN")
    private String DSN;

    List<DevicePendingCommand> commands;

    public DevicePendingCommands( final String DSN, List<DevicePendingCommand> commands )
    {
        this.DSN = DSN;
        this.commands = commands;
    }

    /**
     * Marked unwrapped on the getter rather than the field.
     */
    @JsonUnwrapped
    public List<DevicePendingCommand> getCommands()
    {
        return commands;
    }
}
