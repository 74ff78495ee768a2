/*
 * A command request raised inside the service and keyed by a transaction number.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode( callSuper = false )
@NoArgsConstructor
public class InternalCommandRequest extends CommandRequest
{
    public InternalCommandRequest( Long tno, Integer httpMethod, Command command, ExternalParams externalParams )
    {
        // A null tno throws NullPointerException here; otherwise its text takes the place of the
        // url.
        super( tno.toString(), httpMethod, command, externalParams );
    }
}
