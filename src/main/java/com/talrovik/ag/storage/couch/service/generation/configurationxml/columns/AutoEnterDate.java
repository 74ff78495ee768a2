/*
 * Holds a date column's auto-enter options as read from XML and answers per-field queries through
 * CompoundFieldSettings. valueFor returns the stored value for the dayOffset or
 * autoEnterDateOption field. validatePresetValue checks a preset against the chosen option. equals
 * and hashCode use the same two fields, so equal instances hash alike.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.columns.definition.Field;

@Root(strict = false)
public class AutoEnterDate implements CompoundFieldSettings {
    
    /**
     * This is both the XML element name and the field name matched by validatePresetValue and
     * valueFor; it is protected so AutoEnterDateTime can match the same name.
     */
    protected static final String AUTO_ENTER_DATE_OPTION = "autoEnterDateOption";

    private static final String DAY_OFFSET = "dayOffset";

    @Element(name = AUTO_ENTER_DATE_OPTION, required = false)
    protected String autoEnterDateOption;

    /**
     * Starts at 0, so a new instance offsets by zero days until set; the setter also accepts null.
     */
    @Element(name = DAY_OFFSET, required = false)
    protected Integer dayOffset = 0;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AutoEnterDate)) {
            return false;
        }

        AutoEnterDate rhs = (AutoEnterDate) o;

        boolean a = false;
        boolean b = false;

        // Fields are compared null-safely, so two instances sharing a null field are equal.
        try {
            a = Objects.equals(autoEnterDateOption, rhs.autoEnterDateOption);
        } catch (Exception ex) {
            // ignore exception
        }

        try {
            b = Objects.equals(dayOffset, rhs.dayOffset);
        } catch (Exception ex) {
            // ignore exception
        }

        return a && b;
    }

    public String getAutoEnterDateOption() {
        return autoEnterDateOption;
    }

    public Integer getDayOffset() {
        return dayOffset;
    }

    @Override
    public int hashCode() {
        // With dayOffset 0 and no option, the first factor is (0+1)*31 = 31, and multiplying by 31
        // for the null option gives 961.
        int result = dayOffset != null ? (dayOffset + 1) * 31 : 31;

        return result * (autoEnterDateOption != null ? 31 * autoEnterDateOption.hashCode() : 31);
    }

    public void setAutoEnterDateOption(String autoEnterDateOption) {
        this.autoEnterDateOption = autoEnterDateOption;
    }

    public void setDayOffset(Integer dayOffset) {
        this.dayOffset = dayOffset;
    }

    @Override
    public boolean validatePresetValue(Object fieldValue, Field field) {
        if (!AUTO_ENTER_DATE_OPTION.equals(field.getName())) {
            return true;
        }

        // Once the field name matches, an absent autoEnterDateOption falls through to the default
        // case.
        switch (autoEnterDateOption != null ? autoEnterDateOption : "") {
            case "singleDate":
                // The cast requires fieldValue to be a Long or null; a null preset fails this
                // option.
                return validateSingleDate((Long) fieldValue);
            default:
                return true;
        }
    }

    @Override
    public Object valueFor(Field field) {
        Object carryOverValue;
        String fieldName = field.getName();

        switch (fieldName) {
            case DAY_OFFSET:
                carryOverValue = getDayOffset();
                break;
            case AUTO_ENTER_DATE_OPTION:
                carryOverValue = getAutoEnterDateOption();
                break;
            // Any other field name yields null plus a warning on the interface's shared logger,
            // not an exception.
            default:
                carryOverValue = null;
                logger.warn("No exact match for field with name {}", fieldName);
        }

        return carryOverValue;
    }

    /**
     * Only requires a value to be present; AutoEnterDateTime adds stricter checks for its own
     * options.
     */
    protected boolean validateSingleDate(Long presetValueDateTime) {
        return presetValueDateTime != null;
    }
}
