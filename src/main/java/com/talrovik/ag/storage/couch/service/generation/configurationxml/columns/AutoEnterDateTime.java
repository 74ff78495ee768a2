/*
 * Adds two options to AutoEnterDate's validation, reading preset epoch milliseconds in UTC:
 * singleDateOnly needs a value at midnight, and singleTimeOnly needs one on the epoch's first day.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;
import org.simpleframework.xml.Root;

import app.columns.definition.Field;

@Root(strict = false)
public class AutoEnterDateTime extends AutoEnterDate {

    /**
     * getSecondOfDay ignores milliseconds, so both 86400000 and 86400500 pass. Null also passes,
     * unlike singleDate.
     */
    private boolean validateSingleDateOnly(Long presetValueDateTime) {
        if (presetValueDateTime != null) {
            AbstractDateTime dateTime = new DateTime(presetValueDateTime, DateTimeZone.UTC);

            return dateTime.getSecondOfDay() == 0;
        }

        return true;
    }

    private boolean validateSingleTimeOnly(Long presetValueDateTime) {
        if (presetValueDateTime != null) {
            AbstractDateTime dateTime = new DateTime(presetValueDateTime, DateTimeZone.UTC);

            // Only values from 0 to 86399999 fall on that day in UTC: 3600000 passes, while
            // 86400000 and any negative value fail.
            return dateTime.getDayOfMonth() == 1 && dateTime.getMonthOfYear() == 1 && dateTime.getYear() == 1970;
        }

        return true;
    }

    @Override
    public boolean validatePresetValue(Object fieldValue, Field field) {
        // A null option returns true before the switch, the same result the base class gives for
        // that case.
        if (!AUTO_ENTER_DATE_OPTION.equals(field.getName()) || autoEnterDateOption == null) {
            return true;
        }

        switch (autoEnterDateOption) {
            case "singleDate":
                return validateSingleDate((Long) fieldValue);
            case "singleDateOnly":
                return validateSingleDateOnly((Long) fieldValue);
            case "singleTimeOnly":
                return validateSingleTimeOnly((Long) fieldValue);
            default:
                return true;
        }
    }
}
