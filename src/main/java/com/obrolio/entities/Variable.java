package com.obrolio.entities;

import com.obrolio.storage.GnValue;

/**
 * An app variable declared in variables.xml: its id, data type (and column type for rowsColumn
 * variables), current value and default value. A persistent variable keeps its value across app
 * updates.
 */
public class Variable {

    private String id;
    private DataType dataType;
    private DataType columnType;
    private GnValue data;
    private GnValue defaultValue;
    private boolean persistent;
    private boolean getPointerValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getColumnType() {
        return columnType;
    }

    public void setColumnType(DataType columnType) {
        this.columnType = columnType;
    }

    public GnValue getData() {
        return data;
    }

    public void setData(GnValue data) {
        this.data = data;
    }

    public GnValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(GnValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isGetPointerValue() {
        return getPointerValue;
    }

    public void setGetPointerValue(boolean getPointerValue) {
        this.getPointerValue = getPointerValue;
    }
}
