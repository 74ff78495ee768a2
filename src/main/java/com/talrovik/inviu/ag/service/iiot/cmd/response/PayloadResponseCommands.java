/*
 * Carries one device's DSN, its command maps and a configuration CRC as JSON. Getter detection is
 * turned off, so Jackson uses only the annotated fields. This keeps Lombok's getDSN from adding a
 * second property named in different case.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayloadResponseCommands {

	@JsonProperty(value = "DSN")
	String DSN;
	@JsonProperty(value = "commands")
	List<Map<String, Object>> commands;
	@JsonProperty(value = "cfgCrc")
	Long configurationCrc;
}
