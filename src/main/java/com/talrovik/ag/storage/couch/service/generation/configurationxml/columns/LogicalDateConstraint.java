/*
 * Holds one logical-date constraint, an optional option string and a required integer offset read
 * from XML by Simple XML, and exposes the two values by field name through valueFor. equals and
 * hashCode both use the two values, so constraints can be compared and kept in hash-based
 * collections.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.columns.definition.Field;

/**
 * Contains constraints for logical dates.
 *
 */
@Root(strict = false)
public class LogicalDateConstraint implements CompoundFieldSettings {
    /**
     * Each constant is both the XML element name and the field name that valueFor matches, so
     * renaming one changes the XML format and the field lookup together.
     */
    private static final String LOGICAL_DATE_CONSTRAINT_OPTION = "logicalDateConstraintOption";
    private static final String LOGICAL_OFFSET = "logicalOffset";

    @Element(name = LOGICAL_DATE_CONSTRAINT_OPTION, required = false)
    protected String logicalDateConstraintOption;
    @Element(name = LOGICAL_OFFSET, required = true)
    protected Integer logicalOffset;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogicalDateConstraint)) {
            return false;
        }
        LogicalDateConstraint other = (LogicalDateConstraint)obj;

        boolean logicalDateConstraintOptionEq = false;
        boolean logicalOffsetEq = false;

        // values that cannot be compared count as unequal
        try {
            // The option is compared null-safely. The offset goes through the natural comparator;
            // a null offset on either side throws inside it, so even two constraints that both
            // lack an offset are unequal.
            logicalDateConstraintOptionEq = Objects.equals(
                    this.logicalDateConstraintOption, other.logicalDateConstraintOption);
        } catch (Exception e) {
        }
        try {
            logicalOffsetEq = ComparatorUtils.NATURAL_COMPARATOR.compare(this.logicalOffset, other.logicalOffset) == 0;
        } catch (Exception e) {
        }
        return logicalDateConstraintOptionEq && logicalOffsetEq;
    }

    public String getLogicalDateConstraintOption() {
        return logicalDateConstraintOption;
    }

    public Integer getLogicalOffset() {
        return logicalOffset;
    }

    @Override
    public int hashCode() {
        // Int arithmetic wraps silently on overflow. Example: offset 2 with a null option gives (2
        // + 1) * 31 = 93, then 93 * 31 = 2883. Equal constraints share both values and so get the
        // same hash.
        int result = logicalOffset != null ? (logicalOffset + 1) * 31 : 31;
        result *= logicalDateConstraintOption != null ? 31 * logicalDateConstraintOption.hashCode() : 31;
        return result;
    }

    public void setLogicalDateConstraintOption(String logicalDateConstraintOption) {
        this.logicalDateConstraintOption = logicalDateConstraintOption;
    }

    public void setLogicalOffset(Integer logicalOffset) {
        this.logicalOffset = logicalOffset;
    }

    @Override
    public boolean validatePresetValue(Object value, Field field) {
        return true;
    }

    @Override
    public Object valueFor(Field field) {
        String fName = field.getName();
        switch (fName) {
            case LOGICAL_DATE_CONSTRAINT_OPTION: {
                return getLogicalDateConstraintOption();
            }
            case LOGICAL_OFFSET: {
                return getLogicalOffset();
            }
        }
        logger.warn("No exact match for field with name {}", fName);
        return null;
    }
}
