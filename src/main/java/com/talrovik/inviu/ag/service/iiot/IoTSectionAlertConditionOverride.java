/*
 * A read-only view of a time-bounded override of a section's alert condition. It exposes the alert
 * period, proximity count, section pointer, start and stop times as longs, and a day stored as an
 * option map. IoTServiceRequestEdit keeps the overrides whose section id matches and whose
 * contains accepts the request's creation time. The first one left replaces the day's regular
 * condition.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.option.Option;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSectionAlertConditionOverride extends DataRecord implements OperatingTimes,Sectioned {

    public final static String sectionAlertingConditionOverride_alertAfterPeriod = "sectionAlertingConditionOverride_alertAfterPeriod";
    public final static String sectionAlertingConditionOverride_alertAfterProximityCount = "sectionAlertingConditionOverride_alertAfterProximityCount";
    public final static String sectionAlertingConditionOverride_section = "sectionAlertingConditionOverride_section";
    public final static String sectionAlertingConditionOverride_start = "sectionAlertingConditionOverride_start";
    public final static String sectionAlertingConditionOverride_stop = "sectionAlertingConditionOverride_stop";
    public final static String sectionAlertingConditionOverride_day = "sectionAlertingConditionOverride_day";
    public final static String sectionAlertingConditionOverride_day_MONDAY = "sectionAlertingConditionOverride_day_MONDAY";
    public final static String sectionAlertingConditionOverride_day_TUESDAY = "sectionAlertingConditionOverride_day_TUESDAY";
    public final static String sectionAlertingConditionOverride_day_WEDNESDAY = "sectionAlertingConditionOverride_day_WEDNESDAY";
    public final static String sectionAlertingConditionOverride_day_THURSDAY = "sectionAlertingConditionOverride_day_THURSDAY";
    public final static String sectionAlertingConditionOverride_day_FRIDAY = "sectionAlertingConditionOverride_day_FRIDAY";
    public final static String sectionAlertingConditionOverride_day_SATURDAY = "sectionAlertingConditionOverride_day_SATURDAY";
    public final static String sectionAlertingConditionOverride_day_SUNDAY = "sectionAlertingConditionOverride_day_SUNDAY";


    public IoTSectionAlertConditionOverride(Map<String, Object> row) {
        super(row);
    }

    /**
     * A value that cannot be parsed gives null, and the request builder then leaves the period
     * threshold unset.
     */
    @JsonProperty("alertAfterPeriod")
    public Integer getAlertAfterPeriod() {
        try {
            return getAsInteger(sectionAlertingConditionOverride_alertAfterPeriod);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Same null-on-parse-failure rule as getAlertAfterPeriod, applied to the proximity count.
     */
    @JsonProperty("alertAfterProximityCount")
    public Integer getAlertAfterProximityCount() {
        try {
            return getAsInteger(sectionAlertingConditionOverride_alertAfterProximityCount);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * The day column holds an option map, not a plain string. getDay takes the option's value and
     * getDayId takes its id, both from the same map.
     */
    @Override
    @JsonProperty("day")
    public String getDay() {
        return new Option(getDayPointer()).getValue();
    }

    public String getDayId() {
        return new Option(getDayPointer()).getId();
    }

    public Map<String, Object> getDayPointer() {
        return super.getAsMap(sectionAlertingConditionOverride_day);
    }

    /**
     * The section is read through getPointer. Its "id" entry supplies getSectionId, which is
     * matched against the request's section.
     */
    @Override
    public Map<String, Object> getSection() {
        return super.getPointer(sectionAlertingConditionOverride_section);
    }

    @Override
    @JsonProperty("sectionId")
    public String getSectionId() {
        return Objects.toString(getSection().get("id"));
    }

    /**
     * These getters implement OperatingTimes and return the raw stored longs. Unlike the alert
     * getters they have no parse guard.
     */
    @Override
    @JsonProperty("startTime")
    public Long getStartTime() {
        return super.getAsLong(sectionAlertingConditionOverride_start);
    }

    @Override
    @JsonProperty("stopTime")
    public Long getStopTime() {
        return super.getAsLong(sectionAlertingConditionOverride_stop);
    }

    @Override
    public DataRecord asRowFacade() {
        return this;
    }


}
