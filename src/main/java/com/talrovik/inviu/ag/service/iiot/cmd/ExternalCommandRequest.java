/*
 * A command request from outside the service, which must name a sender and a command id. These are
 * wrapped as its ExternalParams.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotNull;

@Data
@EqualsAndHashCode( callSuper = false )
@NoArgsConstructor
public class ExternalCommandRequest extends CommandRequest
{
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MandatoryExternalParams implements ExternalParams
    {
        /**
         * Both fields are NotNull, so bean validation rejects a request lacking either.
         */
        @NotNull
        private String sender;
        @NotNull
        private String commandId;
    }

    public ExternalCommandRequest( final String sender, final String commandId, final String url, Integer httpMethod, Command command )
    {
        // The url goes first to the superclass, and the two identifiers are bundled as its
        // external parameters.
        super( url, httpMethod, command, new MandatoryExternalParams( sender, commandId ) );
    }
}
