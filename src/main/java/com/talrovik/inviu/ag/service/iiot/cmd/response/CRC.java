/*
 * Holds firmware and configuration strings read from and written to the JSON keys "fw" and
 * "config". A null field is left out when the object is written.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(Include.NON_NULL)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CRC {

	@JsonProperty(value = "fw")
	String firmware;
	@JsonProperty(value = "config")
	String configuration;

	/**
	 * The setter carries the same JSON name as the field, so reading maps "config" onto this
	 * field.
	 */
	@JsonProperty(value = "config")
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	@JsonProperty(value = "fw")
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

}
