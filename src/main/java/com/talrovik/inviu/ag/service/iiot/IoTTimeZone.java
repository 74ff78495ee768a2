/*
 * Wraps a record and reads its time zone id as a string from the "timeZone_id" key.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class IoTTimeZone extends DataRecord {

    /**
     * Record key under which the time zone id is stored.
     */
    public static final String timeZone_id = "timeZone_id";

    /**
     * creates an {@link IoTTimeZone} from supplied record
     */
    public IoTTimeZone(Map<String, Object> record) {
        super(record);
    }

    public String getTimeZoneId() {
        return this.getAsString(timeZone_id);
    }
}
