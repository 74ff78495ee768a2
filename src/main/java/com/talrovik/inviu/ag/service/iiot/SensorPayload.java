/*
 * Payload holding records for a single sensor function: accept stores the function name and the
 * record list, and getTypedPayloads wraps them as a one-entry map. The name is kept out of JSON
 * and has no getter, so callers reach it only through firstSensorFunction.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
public class SensorPayload extends AbstractSensorPayload {

	@JsonProperty("data")
	@NotNull
	List<Map<String,Object>> data;
    
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    private String sensorFunction;
	
	@Override
	public void accept(String sensorFunction, List<Map<String,Object>> payloads){
	    // Overwrites rather than appends, so a second call discards the earlier function and
	    // records.
	    this.sensorFunction = sensorFunction;
		this.data = payloads;
	}

	@Override 
	public Map<String, List<Map<String, Object>>> getTypedPayloads(){
		// Before any accept call the key is null, which HashMap permits.
		Map<String, List<Map<String, Object>>> sensorFunctionData = new HashMap();
		sensorFunctionData.put(sensorFunction, getData());
		return sensorFunctionData;
	}

	@Override
	public String firstSensorFunction() {
		return sensorFunction;
	}
}
