/*
 * Payload that groups records from several sensor functions in a map keyed by function name;
 * getData flattens every group into one list.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class SensorPayloadMulti extends AbstractSensorPayload{

	Map<String, List<Map<String,Object>>> data = new HashMap<>();
	
	@Override
	public void accept(String sensorFunction, List<Map<String,Object>> payloads){
		// Repeated calls for the same function append to its existing list instead of replacing
		// it.
		data.computeIfAbsent(sensorFunction, key -> new ArrayList<>()).addAll(payloads);
	}

	@Override
	public Map<String, List<Map<String, Object>>> getTypedPayloads() {
		return data;
	}

	@Override
	public List<Map<String, Object>> getData() {
		return data.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
	}

	@Override
	public String firstSensorFunction() {
		// HashMap iteration order decides which key counts as first; with no data, get() throws
		// NoSuchElementException.
		return getTypedPayloads().entrySet().stream().findFirst().map(Map.Entry::getKey).get();
	}
}
