/*
 * Holds one dropdown row: a text key, a display value, an optional source table, a checked flag
 * and an optional string resource reference for a localized label. Rows are filled through the
 * setters or the two-argument constructor, which leaves table, resource id and checked at their
 * defaults.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

public class DropdownData{


    public static  final String INVALID_KEY = "null";

    private String stringResourceId; //used for localization

    private DtText key; //need to be text:: DO NOT CHANGE BACK TO NUMBER
    private GnValue value;

    private String table;

    private boolean checked;

    public DtText getKey() {
        return key;
    }

    public String getStringResourceId() {
        return stringResourceId;
    }

    public String getTable() {
        return table;
    }


    public GnValue getValue() {
        return this.value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setKey(DtText key) {
        this.key = key;
    }

    public void setStringResourceId(String stringResourceId) {
        // Only a value starting with "@string/" is stored. Null or any other text leaves the
        // previous value in place, so a bad value cannot clear one set earlier.
        if (stringResourceId != null && stringResourceId.startsWith("@string/"))
        this.stringResourceId = stringResourceId;
    }

    public void setTable(String table) {
        this.table = table;
    }


    public void setValue(GnValue valueToSet) {
        this.value = valueToSet;

    }

    @Override
    public String toString() {
        return  "Dropdown data row - val : " + value + " , key : " +
                key  + " , table : " + table;
    }

    public DropdownData(){

    }

    public DropdownData(DtText key, GnValue value){
        this.key = key;
        this.value = value;

    }

}
