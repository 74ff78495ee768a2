/*
 * Pairs a reference text with a looked-up value of any GnValue subtype, tagged LOOKUP, and can
 * record the table and column it refers to. The raw form is built by deserializeFromDbLookup from
 * a stored map plus an already built value. The polymorphic value is serialized with its class
 * name so that the JSON round trip in clone restores its concrete type. The text forms combine the
 * reference text and the value's own string.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtLookup extends GnValue {

    public static final String REFERENCE = "reference";
    public static final String VALUE = "value";

    private static final long serialVersionUID = -6223501037001153206L;

    private DtText reference;
    private GnValue value;

    /**
     * Both are null after the no-arg constructor and are set only through their setters.
     */
    private String referencedTable;
    private String referencedColumn;

    public DtLookup() {
        this.referencedTable = null;
        this.referencedColumn = null;
    }

    /**
     * dbValue must be a HashMap; any other type throws ClassCastException. The value is
     * obrolioValue as given, not read from the map. A missing reference leaves reference null.
     */
    public static DtLookup deserializeFromDbLookup(Object dbValue, GnValue obrolioValue) {
        if (dbValue == null) {
            return null;
        } else {
            DtLookup value = null;
            HashMap<String, Object> dbLookup = (HashMap<String, Object>) dbValue;
            value = new DtLookup();
            if (dbLookup.get(DtLookup.REFERENCE) != null) {
                // Any non-null stored object is turned into text through toString, so a numeric 5
                // becomes "5".
                value.setReference(new DtText(dbLookup.get(DtLookup.REFERENCE).toString()));
            }
            value.setValue(obrolioValue);
            return value;
        }
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.LOOKUP;
    }

    public DtText getReference() {
        return reference;
    }

    public String getReferencedColumn() {
        return referencedColumn;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public GnValue getValue() {
        return value;
    }

    public String getValueAsString() {
        if (value != null) {
            return value.toString();
        } else {
            // The literal text "NULL", not a null reference, so toString always has something to
            // append.
            return "NULL";
        }
    }

    public GnValue getValueByColumnName(String columnName) {
        GnValue value = null;
        switch (columnName) {
            case REFERENCE:
                value = reference;
                break;

            case VALUE:
                value = this.value;
                break;

            // Any name other than "value" returns the reference, so an unknown column silently
            // maps to the reference.
            default:
                value = reference;
                break;
        }
        return value;
    }

    public void setReference(DtText reference) {
        this.reference = reference;
    }

    public void setReferencedColumn(String referencedColumn) {
        this.referencedColumn = referencedColumn;
    }

    public void setReferencedTable(String referencedTable) {
        this.referencedTable = referencedTable;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
    public void setValue(GnValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            StringBuilder builder = new StringBuilder();
            // Gives "ref:valueText". When both are missing the result is ":NULL".
            builder.append(reference != null ? reference.getText() : "").append(":").append(getValueAsString());
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        if (value != null) {
            // Uses " : " with spaces and the value's uniqueToString, so it differs from toString.
            // With no value, only the reference text remains, or "".
            return new StringBuilder().append(reference != null ? reference.getText() : "").append(" : ").append(value.uniqueToString()).toString();
        } else {
            return reference != null ? reference.getText() : "";
        }
    }

    @Override
    public GnValue clone() {
        try {
            // The round trip relies on the "@class" entry to restore the value's type. Throws
            // IllegalStateException on failure.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtLookup", e);
        }
    }

    @Override
    public DtLookup dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtLookup.class);
    }

}
