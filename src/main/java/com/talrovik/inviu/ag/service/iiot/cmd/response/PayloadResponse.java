/*
 * Wraps a single DevicePayloadResponseCommands built from an error context and a PendingCommands.
 * Because of @JsonValue, the JSON output is that inner object itself, with no outer "commands"
 * field. A null PendingCommands is replaced by a shared fallback.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand.CommandStatus;
import com.talrovik.inviu.ag.service.iiot.cmd.PendingCommands;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import payload.PayloadResponseContext;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(value = Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
@Data
public class PayloadResponse {

	/**
	 * This fallback is used when no pending commands exist: it builds an empty pending list and an
	 * empty firmware version, and setStatus returns an empty list.
	 */
	private static final PendingCommands NULL = new PendingCommands() {

		@Override
		public DevicePayloadResponseCommands toPayloadResponseCommands(PayloadResponseContext c) {
			return new DevicePayloadResponseCommands(c, Collections.EMPTY_LIST, "");
		}

		@Override
		public List<IoTDeviceCommand> setStatus(CommandStatus status) {
			return Collections.EMPTY_LIST;
		}
	};

	DevicePayloadResponseCommands commands;

	@JsonValue
	public DevicePayloadResponseCommands getCommands() {
		return commands;
	}

	public PayloadResponse(PayloadResponseContext errorCode, PendingCommands commands) {
		// For example, with errorCode c and commands null, the result holds c, an empty pending
		// list and "" as the firmware version.
		this(Optional.ofNullable(commands).orElse(NULL).toPayloadResponseCommands(errorCode));
	}

}
