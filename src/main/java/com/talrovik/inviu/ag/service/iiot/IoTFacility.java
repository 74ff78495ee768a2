/*
 * Wraps one facility row, exposing its name (also used as the Grouping name) and its time-zone map
 * under fixed column keys; setName writes the name back through nonNullPut.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

/**
 * Represents single facility.
 */
public class IoTFacility extends DataRecord implements Grouping {

    public static final String facility_comment = "facility_comment";
    public static final String facility_name = "facility_name";
    public static final String facility_timeZone = "facility_timeZone";

    public IoTFacility(final Map<String, Object> row) {
        super(row);
    }

    public String getFacilityName() {
        return getAsString(facility_name);
    }

    @Override
    public String getName() {
        return getFacilityName();
    }

    /**
     * Returns the stored time-zone map as it is, without reading its entries.
     */
    public Map<String, Object> getTimeZone() {
        return super.getAsMap(facility_timeZone);
    }

    public void setName(String name) {
        super.nonNullPut(facility_name, name);
    }

}
