/*
 * Enumerates sensor functions and maps each one to the identifier list of its model class; every
 * constant except binary is deprecated. The enum's value is its constant name, so the string used
 * elsewhere matches the constant exactly.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.service.iiot.model.BinarySensorData;
import com.talrovik.inviu.ag.service.iiot.model.ErrorEvent;
import com.talrovik.inviu.ag.service.iiot.model.OperatingTimesSensor;
import com.talrovik.inviu.ag.service.iiot.model.ProximityCounter;
import com.talrovik.inviu.ag.service.iiot.model.ProximitySensor;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;
import com.talrovik.inviu.ag.service.iiot.model.TemperatureSensor;
import com.talrovik.inviu.ag.service.iiot.model.TrackingEventsSensor;

import java.util.Arrays;
import java.util.List;

import enums.EnumValue;

public enum SensorFunction implements EnumValue
{
	@Deprecated
	proximityEvents, @Deprecated
	temperatureMeasurements, @Deprecated
	trackingEvents, @Deprecated
	operatingTimes, @Deprecated
	stillAliveEvents, @Deprecated
	proximityCounters, @Deprecated
	errorEvents, 
	binary;

	
	@Override
	public String value() {
		
		// Returns the declared name unchanged, e.g. temperatureMeasurements yields
		// "temperatureMeasurements".
		return name();
	}

	public List<String> identifiers()
	{
		// Delegates to the static identifiers() of the matching model class; each current constant
		// has its own case.
		switch (this)
		{
		case proximityCounters:
			return ProximityCounter.identifiers();
		case errorEvents:
			return ErrorEvent.identifiers();
		case operatingTimes:
			return OperatingTimesSensor.identifiers();
		case proximityEvents:
			return ProximitySensor.identifiers();
		case stillAliveEvents:
			return StillAliveSensor.identifiers();
		case temperatureMeasurements:
			return TemperatureSensor.identifiers();
		case trackingEvents:
			return TrackingEventsSensor.identifiers();
		case binary:
			return BinarySensorData.identifiers();
		// Reached only by a constant added without a case; it then yields an empty, fixed-size
		// list rather than null.
		default:
			return Arrays.asList();
		}
	}
}
