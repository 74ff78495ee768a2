/*
 * A map-backed service request for one section. It tracks alert thresholds, the alert counter,
 * trigger times, status and creation time under serviceRequest_ columns. The outer class only
 * reads these values. The nested IoTServiceRequestEdit creates requests in one of two ways: from a
 * section and a timer condition, or from a business item whose facility times, conditions and
 * overrides set the thresholds. It can also take an existing request's row for updates such as
 * incrementAlertCounter. Creating from a business item throws ServiceRequestNotPossibleNow when
 * the creation time falls outside facility operating times or no condition covers the section that
 * day.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.joda.time.DateTime;

import app.columns.ColumnDefinitions;

public class IoTServiceRequest extends DataRecord implements Sectioned {

    public final static String serviceRequest_alertAfterProximityCount = "serviceRequest_alertAfterProximityCount";
    public final static String serviceRequest_alertCounterSinceLastClearing = "serviceRequest_alertCounterSinceLastClearing";
    public final static String serviceRequest_sectionName = "serviceRequest_sectionName";
    public final static String serviceRequest_alertCounterLastIncrementTime = "serviceRequest_alertCounterLastIncrementTime";
    public static final String serviceRequest_alertAfterPeriod = "serviceRequest_alertAfterPeriod";
    public static final String serviceRequest_alertPeriodTriggerTime = "serviceRequest_alertPeriodTriggerTime";
    public static final String serviceRequest_alertProximityTriggerTime = "serviceRequest_alertProximityTriggerTime";
    public static final String serviceRequest_status = "serviceRequest_status";
    public static final String serviceRequest_status_NEW = "serviceRequest_status_NEW";
    public static final String serviceRequest_status_PENDING = "serviceRequest_status_PENDING";
    public static final String serviceRequest_status_COMPLETED = "serviceRequest_status_COMPLETED";
    public static final String serviceRequest_createdOn = "serviceRequest_createdOn";
    public static final String serviceRequest_seqNumber = "serviceRequest_seqNumber";

    public IoTServiceRequest(Map<String, Object> row) {
        super(row);
    }

    public Integer getAlertAfterPeriod() {
        return super.getAsInteger(serviceRequest_alertAfterPeriod);
    }

    public Integer getAlertAfterProximityCount() {
        return super.getAsInteger(serviceRequest_alertAfterProximityCount);
    }

    public Integer getAlertCount() {
        return super.getAsInteger(serviceRequest_alertCounterSinceLastClearing);
    }

    /**
     * A value that cannot be parsed gives null. getAlertProximityTriggerTime has no such guard.
     */
    public Long getAlertPeriodIncrementTime() {
        try {
            return super.getAsLong(serviceRequest_alertPeriodTriggerTime);
        } catch (NumberFormatException nfe) {
            return null;
        }

    }

    public Long getAlertProximityTriggerTime() {
        return super.getAsLong(serviceRequest_alertProximityTriggerTime);
    }

    public Long getLastAlertIncrementTime() {
        try {
            return super.getAsLong(serviceRequest_alertCounterLastIncrementTime);
        } catch (NumberFormatException nfe) {
            return null;
        }

    }

    /**
     * setAlertConditions uses this value as the reference instant for every operating-time, day
     * and override check.
     */
    public long getSRCreatedOn() {
        return super.getAsLong(serviceRequest_createdOn);
    }

    /**
     * The section is stored by setSection as an id/value parameter map, so getSectionId reads its
     * "id" entry.
     */
    @Override
    public Map<String, Object> getSection() {
        return super.getAsMap(serviceRequest_sectionName);
    }

    @Override
    public String getSectionId() {
        return Objects.toString(getSection().get("id"));
    }

    public Integer getSequenceNumber() {
        return super.getAsInteger(serviceRequest_seqNumber);
    }

    public String getStatus() {
        return super.getAsString(serviceRequest_status);
    }

    @Override
    public DataRecord asRowFacade() {
        return this;
    }

    /**
     * Writable subclass whose setters put values straight into the row. The last constructor
     * builds on an existing request's row, so the setters change the values that row holds.
     */
    public static class IoTServiceRequestEdit extends IoTServiceRequest {

        /**
         * Creation time and the period trigger time share one clock reading. The thresholds come
         * directly from the timer condition, with no facility checks. The counter starts at 1 and
         * the status at NEW.
         */
        public IoTServiceRequestEdit(IoTSection section,
                TimerCondition ac) {
            super(new HashMap<String, Object>());
            long now = System.currentTimeMillis();
            setSRCreatedOn(now);
            setAlertPeriodAndCount(ac);
            setAlertPeriodTriggerTime(now);
            setSection(section);
            setAlertCount(1);
            setStatus(serviceRequest_status_NEW);
        }

        /**
         * The order matters here. Creation time and section must be stored before
         * setAlertConditions, because it reads both through getSRCreatedOn and getSectionId. With
         * the one-argument setAlertConditions a failed check throws, so no request is built.
         */
        public IoTServiceRequestEdit(IoTBusinessItem section) {
            super(new HashMap<String, Object>());
            long now = System.currentTimeMillis();
            setSRCreatedOn(now);
            setAlertProximityTriggerTime(now);
            setSection(section.getSection());
            setFacility(section.getFacility());
            setItem(section.getItem());
            setAlertConditions(
                    section.getOperatingTimes(),
                    section.getAlertConditions(),
                    section.getAlertConditionOverrides());
            setAlertCount(1);
            setStatus(serviceRequest_status_NEW);
        }

        /**
         * Neither hook does anything in this class. A subclass can override them to store the
         * facility and the item.
         */
        protected void setFacility(IoTFacility facility) {
        }

        protected void setItem(IoTItem generic) {
        }

        public IoTServiceRequestEdit(IoTServiceRequest srToEdit) {
            super(srToEdit.getRow());
        }

        /**
         * The counter goes up by one and the time is recorded; a count of 3 becomes 4 and the last
         * increment time is set to incrementTime.
         */
        public void incrementAlertCounter(Long incrementTime) {
            setAlertCount(getAlertCount() + 1);
            setAlertIncrementTime(incrementTime);
        }

        /**
         * Always applies the checks in enforce mode, so an unmet check throws.
         */
        protected void setAlertConditions(
                List<IoTFacilityOperatingTimes> operatingTimesForFacility,
                List<IoTSectionAlertCondition> alertConditionsForFacility,
                List<IoTSectionAlertConditionOverride> alertOverridesForFacility) {
            setAlertConditions(
                    operatingTimesForFacility,
                    alertConditionsForFacility,
                    alertOverridesForFacility,
                    true);

        }

        @SneakyThrows
        protected void setAlertConditions(
                List<IoTFacilityOperatingTimes> operatingTimesForFacility,
                List<IoTSectionAlertCondition> alertConditionsForFacility,
                List<IoTSectionAlertConditionOverride> alertOverridesForFacility,
                boolean enforce) {
            String sectionId = getSectionId();
            long sectionAlertTime = getSRCreatedOn();
            Optional<IoTFacilityOperatingTimes> foundFacOperatingTime = operatingTimesForFacility
                    .stream()
                    .filter(ot -> ot.contains(sectionAlertTime))
                    .findFirst();
            if (foundFacOperatingTime.isPresent()) {
                IoTFacilityOperatingTimes ot = foundFacOperatingTime.get();
            } else {
                // The exception is built whether or not enforce is set, but it is thrown only when
                // enforce is true. Otherwise execution continues to the condition checks.
                ServiceRequestNotPossibleNow snp = new ServiceRequestNotPossibleNow(
                        sectionId,
                        new DateTime(sectionAlertTime).toString()
                        + " does not fit into the Facility Operating Times");
                if (enforce) {
                    throw snp;
                }
            }
            List<IoTSectionAlertCondition> foundConditionForSection = alertConditionsForFacility
                    .stream()
                    .filter(ac -> ac.getSectionId().equals(sectionId))
                    .collect(Collectors.toList());
            if (foundConditionForSection.isEmpty()) {
                if (enforce) {
                    throw new ServiceRequestNotPossibleNow(
                            sectionId,
                            new DateTime(sectionAlertTime).toString()
                            + " has not defined Alert Conditions");
                }
            } else {
                // isSameDay is tested against the creation time, not the current clock.
                List<IoTSectionAlertCondition> foundConditionForDay = foundConditionForSection
                        .stream()
                        .filter(ac -> ac.isSameDay(sectionAlertTime))
                        .collect(Collectors.toList());
                if (foundConditionForDay.isEmpty()) {
                    if (enforce) {
                        throw new ServiceRequestNotPossibleNow(
                                sectionId,
                                new DateTime(sectionAlertTime).toString()
                                + " has not defined Alert Condition for today");
                    }
                } else {
                    // an override of this section active at creation time wins over the day's
                    // condition
                    Optional<IoTSectionAlertConditionOverride> foundOverrides = alertOverridesForFacility
                            .stream()
                            .filter(ac -> ac.getSectionId().equals(sectionId))
                            .filter(ac -> ac.contains(sectionAlertTime))
                            .collect(Collectors.toList())
                            .stream()
                            .findFirst();
                    if (foundOverrides.isPresent()) {
                        setAlertPeriodAndCount(foundOverrides.get());
                    } else {
                        // If several conditions match the same section and day, the first in the
                        // list is used.
                        IoTSectionAlertCondition ac = foundConditionForDay
                                .stream()
                                .findFirst()
                                .get();
                        setAlertPeriodAndCount(ac);
                    }
                }
            }
        }

        public void setAlertPeriodTriggerTime(Long periodTime) {
            super.nonNullPut(serviceRequest_alertPeriodTriggerTime,
                    periodTime);
        }

        public void setAlertProximityTriggerTime(Long periodTime) {
            super.nonNullPut(serviceRequest_alertProximityTriggerTime,
                    periodTime);
        }

        /**
         * Stores an id/value map built from the section's id and name, which getSection and
         * getSectionId read back.
         */
        protected void setSection(IoTSection section) {
            nonNullPut(serviceRequest_sectionName,
                    ColumnDefinitions.idValueParam(section.getId(), section.getSectionName()));
        }

        /**
         * A null, zero or negative value is ignored and any earlier value stays. For example, 0
         * leaves the column absent on a new request.
         */
        private void setAlertAfterPeriod(Integer afterMinutes) {
            if (afterMinutes != null && afterMinutes > 0) {
                super.nonNullPut(serviceRequest_alertAfterPeriod,
                        afterMinutes);
            }
        }

        /**
         * Uses the same rule as setAlertAfterPeriod: only positive counts are stored.
         */
        private void setAlertAfterProximityCount(Integer afterCount) {
            if (afterCount != null && afterCount > 0) {
                super.nonNullPut(serviceRequest_alertAfterProximityCount,
                        afterCount);
            }
        }

        /**
         * Despite the parameter name, this sets the total count rather than adding to it;
         * incrementAlertCounter passes the old count plus one.
         */
        private void setAlertCount(int increment) {
            super.nonNullPut(serviceRequest_alertCounterSinceLastClearing,
                    increment);
        }

        private void setAlertIncrementTime(Long incrementTime) {
            super.nonNullPut(serviceRequest_alertCounterLastIncrementTime,
                    incrementTime);
        }

        /**
         * TimerCondition supplies its period through getAlertAfterMinutes, while the two
         * section-condition overloads use getAlertAfterPeriod. All three pass through the same
         * positive-only setters.
         */
        private void setAlertPeriodAndCount(TimerCondition ac) {
            setAlertAfterProximityCount(ac.getAlertAfterProximityCount());
            setAlertAfterPeriod(ac.getAlertAfterMinutes());
        }

        private void setAlertPeriodAndCount(IoTSectionAlertCondition ac) {
            setAlertAfterProximityCount(ac.getAlertAfterProximityCount());
            setAlertAfterPeriod(ac.getAlertAfterPeriod());
        }

        private void setAlertPeriodAndCount(IoTSectionAlertConditionOverride ac) {
            setAlertAfterProximityCount(ac.getAlertAfterProximityCount());
            setAlertAfterPeriod(ac.getAlertAfterPeriod());
        }

        public void setStatus(String value) {
            super.nonNullPut(serviceRequest_status,
                    value);
        }

        private void setSRCreatedOn(long now) {
            super.nonNullPut(serviceRequest_createdOn,
                    now);
        }
    }
}
