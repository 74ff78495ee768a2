/*
 * Holds a comparison field name and an optional date-constraint option read from XML, and hands
 * them out by field name through valueFor. equals and hashCode work on both strings together, so
 * instances can serve as keys in hash-based collections. validatePresetValue accepts every preset
 * value unchanged.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.columns.definition.Field;

/**
 * Field comparison configuration.
 */
@Root(strict = false)
public class FieldComparisonConstraint implements CompoundFieldSettings {

    /**
     * These constants serve both as the XML element names and as the field names matched in
     * valueFor, so renaming one changes both.
     */
    private static final String FIELD_COMPARISON_DATE_CONSTRAINT_OPTION = "fieldComparisonDateConstraintOption";
    private static final String COMPARISON_FIELD = "comparisonField";

    /**
     * Marked required, so Simple XML rejects a document that lacks this element.
     */
    @Element(required = true, name = COMPARISON_FIELD)
    protected String comparisonField;

    @Element(required = false, name = FIELD_COMPARISON_DATE_CONSTRAINT_OPTION)
    protected String fieldComparisonDateConstraintOption;

    /**
     * Each field is compared with compareTo. A null comparisonField on either side makes compare throw,
     * and the catch then counts that field as different. Options are compared with nulls sorted low.
     */
    @Override
    public boolean equals(final Object params) {
        if (!(params instanceof FieldComparisonConstraint)) {
            return false;
        }
        final FieldComparisonConstraint other = (FieldComparisonConstraint) params;

        // Starts false, so only a compare that returns 0 sets it to true.
        boolean comparisonFieldsEqual = false;
        try {
            if (ComparatorUtils.NATURAL_COMPARATOR.compare(this.comparisonField, other.comparisonField) == 0) {
                comparisonFieldsEqual = true;
            }
        } catch (final Exception exception) {
            // this exception has been ignored
            comparisonFieldsEqual = false;
        }

        // The null-low wrapper makes two null options compare as 0 and therefore equal, while null
        // against a non-null option is not 0.
        boolean fieldComparisonDateConstraintOptionsEqual = false;
        try {
            if (ComparatorUtils.nullLowComparator(ComparatorUtils.NATURAL_COMPARATOR).compare(
                    this.fieldComparisonDateConstraintOption,
                    other.fieldComparisonDateConstraintOption) == 0) {
                fieldComparisonDateConstraintOptionsEqual = true;
            }
        } catch (final Exception exception) {
            // this exception has been ignored
            fieldComparisonDateConstraintOptionsEqual = false;
        }

        // Both parts must match. Two instances that both have a null comparisonField are therefore
        // never equal, even to themselves.
        return comparisonFieldsEqual && fieldComparisonDateConstraintOptionsEqual;
    }

    public String getComparisonField() {
        return this.comparisonField;
    }

    public String getFieldComparisonDateConstraintOption() {
        return this.fieldComparisonDateConstraintOption;
    }

    /**
     * Equal instances always hold equal strings, so their hashes agree. Example:
     * comparisonField "a" (hash 97) with a null option gives 97*31 = 3007, then 3007*31 = 93217.
     */
    @Override
    public int hashCode() {
        // With comparisonField null the base stays 31. For example, both fields null gives 31 * 31
        // = 961. Large string hashes can overflow and wrap around, which is harmless for a hash.
        int result = 31;
        if (this.comparisonField != null) {
            result = this.comparisonField.hashCode() * 31;
        }
        if (this.fieldComparisonDateConstraintOption != null) {
            result *= 31 * this.fieldComparisonDateConstraintOption.hashCode();
        } else {
            result *= 31;
        }
        return result;
    }

    public void setComparisonField(final String comparisonField) {
        this.comparisonField = comparisonField;
    }

    public void setFieldComparisonDateConstraintOption(final String fieldComparisonDateConstraintOption) {
        this.fieldComparisonDateConstraintOption = fieldComparisonDateConstraintOption;
    }

    @Override
    public boolean validatePresetValue(final Object presetValue, final Field field) {
        // Returns true for any preset and field, so this setting never rejects a preset value.
        return true;
    }

    @Override
    public Object valueFor(final Field field) {
    	// A switch on a null String throws NullPointerException, so the field must have a name.
    	String fieldName = field.getName();

    	switch (fieldName) {
    		case COMPARISON_FIELD: {
    			return getComparisonField();
    		}
    		case FIELD_COMPARISON_DATE_CONSTRAINT_OPTION: {
    			return getFieldComparisonDateConstraintOption();
    		}
            default: {
                // Any name other than the two constants is logged at warn level and falls through
                // to return null.
                logger.warn("No exact match for field with name {}", fieldName);
            }
    	}

        // Callers get null both for an unknown field name and for an option that was never set,
        // and cannot tell the two apart.
        return null;
    }
}
