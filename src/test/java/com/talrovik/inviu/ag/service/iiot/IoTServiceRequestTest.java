/*
 * Tests that building a service request for a section is refused with ServiceRequestNotPossibleNow
 * unless today has facility operating times, the section has alert conditions and one of them is
 * for today. It also tests that an active override for the section replaces the condition's period
 * and proximity count. Each test pins the default Joda time zone to UTC before deciding which
 * weekdays are today and tomorrow, and restores the saved zone afterwards. Helpers build the
 * facility, section, operating times, conditions and overrides as row maps and pass them through
 * an IoTBusinessItem into IoTServiceRequestEdit.
 */
package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IoTServiceRequestTest {

    /**
     * Ordered as Joda numbers weekdays, Monday 1 to Sunday 7, so a day number minus one indexes
     * its name.
     */
    private static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    /**
     * 24 * 60 * 60 * 1000 - 1 = 86,399,999, the last millisecond of a day; used as the stop of
     * every all-day window.
     */
    private static final int END_OF_DAY = 86_399_999;

    private DateTimeZone zone;
    private String today;
    private String tomorrow;
    private IoTFacility facility;
    private IoTSection section;

    @Before
    public void pinTimeZone() {
        // Kept so restoreTimeZone can put back whatever zone the JVM had before the test.
        zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Read after UTC is set, so today and tomorrow are UTC weekdays; e.g. Friday gives day 5,
        // today DAYS[4] FRIDAY and tomorrow DAYS[5 % 7] SATURDAY, while Sunday (7) wraps to
        // DAYS[0] MONDAY.
        int day = new DateTime().getDayOfWeek();
        today = DAYS[day - 1];
        tomorrow = DAYS[day % 7];
        // Wrapped in HashMap so the row is a mutable map rather than the fixed singleton map.
        facility = new IoTFacility(new HashMap<>(Collections.singletonMap("_id", "f1")));
        section = new IoTSection(new HashMap<>(Collections.singletonMap("_id", "s1")));
    }

    @After
    public void restoreTimeZone() {
        DateTimeZone.setDefault(zone);
    }

    private IoTFacilityOperatingTimes openAllDay(String day) {
        // Opening hours for the whole given weekday, from 0 to END_OF_DAY milliseconds.
        return new IoTFacilityOperatingTimes.IoTFacilityOperatingTimesEdit(facility, "facilityOperatingTime_day_" + day, 0, END_OF_DAY, true);
    }

    private IoTSectionAlertCondition condition(String sectionId, String day, int period, int count) {
        Map<String, Object> row = new HashMap<>();
        // The section is referenced by a map with an "id"; passing "other" gives a condition that
        // belongs to a different section.
        row.put(IoTSectionAlertCondition.sectionAlertingCondition_sectionName, Collections.singletonMap("id", sectionId));
        row.put(IoTSectionAlertCondition.sectionAlertingCondition_day, "sectionAlertingCondition_day_" + day);
        row.put(IoTSectionAlertCondition.sectionAlertingCondition_alertAfterPeriod, period);
        row.put(IoTSectionAlertCondition.sectionAlertingCondition_alertAfterProximityCount, count);
        return new IoTSectionAlertCondition(row);
    }

    private IoTServiceRequest request(List<IoTFacilityOperatingTimes> times, List<IoTSectionAlertCondition> conditions,
            List<IoTSectionAlertConditionOverride> overrides) {
        return new IoTServiceRequest.IoTServiceRequestEdit(new IoTBusinessItem(null, section, facility, times, conditions, overrides));
    }

    /**
     * Passes only if building the request throws ServiceRequestNotPossibleNow whose message ends
     * with reason. fail throws an AssertionError, which is an Error and not an Exception, so the
     * catch below does not swallow it.
     */
    private void assertRefused(String reason, List<IoTFacilityOperatingTimes> times, List<IoTSectionAlertCondition> conditions) {
        try {
            request(times, conditions, Collections.emptyList());
            fail("expected a refusal: " + reason);
        } catch (Exception e) {
            assertTrue(e instanceof ServiceRequestNotPossibleNow);
            assertTrue(e.getMessage(), e.getMessage().endsWith(reason));
        }
    }

    @Test
    public void alertingRefusesOutsideItsRulesAndAnActiveOverrideOfTheSectionWins() {
        // Three refusals: opening hours only for tomorrow; a condition only for another section;
        // and a condition for this section but only for tomorrow.
        assertRefused("does not fit into the Facility Operating Times", Arrays.asList(openAllDay(tomorrow)),
                Arrays.asList(condition("s1", today, 10, 3)));
        assertRefused("has not defined Alert Conditions", Arrays.asList(openAllDay(today)),
                Arrays.asList(condition("other", today, 10, 3)));
        assertRefused("has not defined Alert Condition for today", Arrays.asList(openAllDay(today)),
                Arrays.asList(condition("s1", tomorrow, 10, 3)));

        IoTServiceRequest byCondition = request(Arrays.asList(openAllDay(today)), Arrays.asList(condition("s1", today, 10, 3)),
                Collections.emptyList());
        // A request accepted by today's condition starts as NEW with an alert count of 1 and
        // carries the condition's 10 and 3.
        assertEquals(IoTServiceRequest.serviceRequest_status_NEW, byCondition.getStatus());
        assertEquals(Integer.valueOf(1), byCondition.getAlertCount());
        assertEquals(Integer.valueOf(10), byCondition.getAlertAfterPeriod());
        assertEquals(Integer.valueOf(3), byCondition.getAlertAfterProximityCount());

        // The override of another section comes first and is passed over; the section's own
        // override turns 10 and 3 into 5 and 2.
        IoTServiceRequest byOverride = request(Arrays.asList(openAllDay(today)), Arrays.asList(condition("s1", today, 10, 3)),
                Arrays.asList(override("other", 7, 4), override("s1", 5, 2)));
        assertEquals(Integer.valueOf(5), byOverride.getAlertAfterPeriod());
        assertEquals(Integer.valueOf(2), byOverride.getAlertAfterProximityCount());
    }

    private IoTSectionAlertConditionOverride override(String sectionId, int period, int count) {
        Map<String, Object> override = new HashMap<>();
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_section, Collections.singletonMap("id", sectionId));
        // Unlike the condition's day, which is a plain string, the override's day is a map holding
        // the name under "value"; it is always today and covers 0 to END_OF_DAY.
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_day,
                Collections.singletonMap("value", "sectionAlertingConditionOverride_day_" + today));
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_start, 0);
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_stop, END_OF_DAY);
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_alertAfterPeriod, period);
        override.put(IoTSectionAlertConditionOverride.sectionAlertingConditionOverride_alertAfterProximityCount, count);
        return new IoTSectionAlertConditionOverride(override);
    }
}
