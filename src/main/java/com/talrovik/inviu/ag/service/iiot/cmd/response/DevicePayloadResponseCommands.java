/*
 * Groups an error context, the list of pending per-device commands and a firmware version, which
 * is read and written under the JSON key "fwVer".
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import payload.PayloadResponseContext;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DevicePayloadResponseCommands {

	PayloadResponseContext errorCode;

	/**
	 * Each entry holds one device's commands.
	 */
	List<PayloadResponseCommands> pending;
	
	@JsonProperty(value = "fwVer")
	String firmwareVersion;

}
