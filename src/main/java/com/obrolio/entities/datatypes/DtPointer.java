/*
 * Represents a reference to another record for the POINTER data type. It keeps an id as DtText,
 * the referenced table and column names, and both the current and original values being pointed
 * at. deserializeFromDbPointer builds instances from a map holding an "id". getValueByColumnName
 * then exposes the id, value or original under the keys defined here. The JSON methods and clone
 * go through the application's ObjectMapper.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtPointer extends GnValue {

    private static final long serialVersionUID = -6223501037001153206L;

    
    private String referencedTable = null;
    private String referencedColumn = null;
    private DtText id;


    /**
     * Keys accepted by getValueByColumnName.
     */
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String ORIGINAL = "original";

    private GnValue originalValue;
    private GnValue value;

    public String dtToJsonString() throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    /**
     * The isGetPointerValue flag of the instance this is called on is set on the result, so a
     * clone always keeps the source's flag whatever the JSON held.
     */
    public DtPointer dtFromJsonString(String value) throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        DtPointer dtPointer =  mapper.readValue(value, DtPointer.class);
        dtPointer.setIsGetPointerValue(isGetPointerValue());
        return dtPointer;
    }

    
    public DataType getDataType(){
        return DataType.POINTER;
    }

    public DtText getId() {
        return id;
    }

    public void setId(DtText id) {
        this.id = id;
    }

    public GnValue getValue() {
        return value;
    }

    /**
     * The text "NULL" stands in for a missing value, which gives toString its "id:value" shape
     * even when there is no value.
     */
    public String getValueAsString() {
        if(this.value!=null)
            return this.value.toString();
        else
            return "NULL";
    }

    /**
     * The pointer must be a HashMap with a non-null "id" entry: any other type fails the cast, and
     * a missing id throws. Only the id's string form is kept and every other map entry is ignored.
     * The two given values are attached unchanged.
     */
    public static DtPointer deserializeFromDbPointer(Object pointer, GnValue original,GnValue currentValue) {
        if(pointer == null) {
            return null;
        }
        DtPointer dpr = new DtPointer( );
        HashMap<String,Object> resultPointer = (HashMap<String, Object>) pointer;

        dpr.setId(new DtText(resultPointer.get("id").toString()));
        dpr.setValue(currentValue);
        dpr.setOriginalValue(original);
        return dpr;
    }


    @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
    public void setValue(GnValue value) {
        this.value = value;
    }

    @Override
    public String toString() {

        try {
            String strId;
            DtText dtText = getId();
            if(dtText!=null) {
                strId = dtText.getText();
            } else {
                strId="NULL";
            }
            // An id "42" with the text value "Bob" gives "42:Bob". With neither set, the result is
            // "NULL:NULL".
            return strId+":"+getValueAsString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public String uniqueToString()
    {
        // The separator here is " : " with spaces, and a missing value drops the suffix entirely,
        // so an id "42" alone gives "42".
        String strId = id != null ? id.getText() : "NULL";
        if(this.value != null)
            return strId + " : " + this.value.uniqueToString();
        return strId;
    }
    
    
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtPointer", e);
        }
    }
    public String getReferencedTable() {
        return referencedTable;
    }

    public void setReferencedTable(String referencedTable) {
        this.referencedTable = referencedTable;
    }

    public String getReferencedColumn() {
        return referencedColumn;
    }

    public void setReferencedColumn(String referencedColumn) {
        this.referencedColumn = referencedColumn;
    }
    /**
     * Unknown names fall back to the id. A null name throws, because a switch on a String
     * dereferences it.
     */
    public GnValue getValueByColumnName(String columnName) {

        GnValue gnValue;
        switch (columnName) {
            case ID:
                gnValue = id;
                break;
            case ORIGINAL:
                gnValue = originalValue;
                break;


            case VALUE:
                gnValue = value;
                break;
            default:
            	gnValue = id;
        }
        return gnValue;
    }


    @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
    public void setOriginalValue(GnValue originalValue) {
        this.originalValue = originalValue;
    }

    public GnValue getOriginalValue() {
        return originalValue;
    }
}
