/*
 * A read-only view of a section's alerting-condition row. It exposes the alert period, proximity
 * count, weekday, section pointer and reopen period, each read from a sectionAlertingCondition_
 * column. Null properties are left out of JSON. asRowFacade returns the record itself, and
 * IoTServiceRequestEdit filters these records by section id and by isSameDay against a request's
 * creation time; isSameDay is not declared in this class.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSectionAlertCondition extends DataRecord implements Sectioned,OperatingDays {

    public final static String sectionAlertingCondition_alertAfterPeriod = "sectionAlertingCondition_alertAfterPeriod";
    public final static String sectionAlertingCondition_alertAfterProximityCount = "sectionAlertingCondition_alertAfterProximityCount";
    public final static String sectionAlertingCondition_sectionName = "sectionAlertingCondition_sectionName";
    public final static String sectionAlertingCondition_day = "sectionAlertingCondition_day";
    public final static String sectionAlertingCondition_day_MONDAY = "sectionAlertingCondition_day_MONDAY";
    public final static String sectionAlertingCondition_day_TUESDAY = "sectionAlertingCondition_day_TUESDAY";
    public final static String sectionAlertingCondition_day_WEDNESDAY = "sectionAlertingCondition_day_WEDNESDAY";
    public final static String sectionAlertingCondition_day_THURSDAY = "sectionAlertingCondition_day_THURSDAY";
    public final static String sectionAlertingCondition_day_FRIDAY = "sectionAlertingCondition_day_FRIDAY";
    public final static String sectionAlertingCondition_day_SATURDAY = "sectionAlertingCondition_day_SATURDAY";
    public final static String sectionAlertingCondition_day_SUNDAY = "sectionAlertingCondition_day_SUNDAY";

    public final static String sectionAlertingCondition_requestReOpenAfterPeriodMinutes = "sectionAlertingCondition_requestReOpenAfterPeriodMinutes";

    public IoTSectionAlertCondition(Map<String, Object> row) {
        super(row);
    }

    /**
     * If the stored value cannot be parsed, this returns null rather than throwing. Under NON_NULL
     * the property then disappears from JSON, and the request builder treats null as no threshold.
     */
    @JsonProperty("alertAfterPeriod")
    public Integer getAlertAfterPeriod() {
        try {
            return getAsInteger(sectionAlertingCondition_alertAfterPeriod);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Uses the same null-on-parse-failure rule as getAlertAfterPeriod.
     */
    @JsonProperty("alertAfterProximityCount")
    public Integer getAlertAfterProximityCount() {
        try {
            return getAsInteger(sectionAlertingCondition_alertAfterProximityCount);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    @Override
    @JsonProperty("day")
    public String getDay() {
        return super.getAsString(sectionAlertingCondition_day);
    }

    /**
     * The section is read through getPointer, while IoTServiceRequest reads its own section
     * through getAsMap.
     */
    @Override
    public Map<String, Object> getSection() {
        return super.getPointer(sectionAlertingCondition_sectionName);
    }

    /**
     * The id comes from the pointer's "id" entry. IoTServiceRequestEdit compares it as a string
     * with the request's own section id to select conditions.
     */
    @Override
    @JsonProperty("sectionId")
    public String getSectionId() {
        return Objects.toString(getSection().get("id"));
    }

    /**
     * Unlike the two alert getters, this read is not wrapped in a NumberFormatException catch, so
     * anything getAsInteger throws reaches the caller.
     */
    @JsonProperty("requestReOpenAfterPeriodMinutes")
    public Integer getAlertReOpenPeriod() {
        return super.getAsInteger(sectionAlertingCondition_requestReOpenAfterPeriodMinutes);
    }

    @Override
    public DataRecord asRowFacade() {
        return this;
    }


}
