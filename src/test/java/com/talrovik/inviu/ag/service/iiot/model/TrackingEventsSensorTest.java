/*
 * Tests decoding an expanded binary tracking payload into a tracking sensor record. In both cases
 * the record takes its creation time from deviceIdentifiersTimestamp. Coordinates and speed are
 * kept only when the ignition value is 0; with 1 neither key is written to the row.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TrackingEventsSensorTest {

    /**
     * Builds the same expanded field map each time, with only the ignition value varying, and
     * decodes it into a new sensor for DSN-1.
     */
    private static TrackingEventsSensor.TrackingEventsSensorEdit decode(int ignition) {
        Map<String, Object> expanded = new HashMap<>();
        expanded.put("deviceIdentifiersTimestamp", 1700000000000L);
        expanded.put("trackingEventsIgnition", ignition);
        expanded.put("trackingEventsGNSSLat", 48.12345678);
        expanded.put("trackingEventsGNSSLon", 11.5);
        expanded.put("trackingEventsGNSSSpeed", 30);
        TrackingEventsSensor.TrackingEventsSensorEdit sensor = new TrackingEventsSensor.TrackingEventsSensorEdit("DSN-1");
        sensor.fromIoTBinary(2, expanded);
        return sensor;
    }

    @Test
    public void binaryTrackingPayloadGivesCoordinatesOnlyWhileIgnitionStatusLetsThemThrough() {
        TrackingEventsSensor.TrackingEventsSensorEdit passed = decode(0);
        assertEquals(1700000000000L, passed.getRecordCreationTimestamp());
        // The latitude 48.12345678 comes back rounded to six decimals, 48.123457, while 11.5 stays
        // as it is.
        assertEquals(48.123457, passed.getCoordinates().get("latitude"));
        assertEquals(11.5, passed.getCoordinates().get("longitude"));
        assertEquals(30, passed.getRow().get(TrackingEventsSensor.te_speed));

        TrackingEventsSensor.TrackingEventsSensorEdit gated = decode(1);
        assertEquals(1700000000000L, gated.getRecordCreationTimestamp());
        assertFalse(gated.getRow().containsKey(TrackingEventsSensor.te_coord));
        assertFalse(gated.getRow().containsKey(TrackingEventsSensor.te_speed));
    }
}
