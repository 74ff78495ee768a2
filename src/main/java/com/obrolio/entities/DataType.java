/*
 * Maps the type names used in field definitions to enum constants. Each constant carries its name
 * string, and a static map built once at class load finds constants by that string.
 * getDataTypeByValue adds aliases for primitive type names before the lookup.
 */
package com.obrolio.entities;

import java.util.HashMap;
import java.util.Map;

public enum DataType {

    TEXT("text"),
    NUMBER("number"),
    STATUS("status"),
    DATETIME("dateTime"),
    PHONENUMBERS("phoneNumbers"),
    POINTER("pointer"),
    ASSIGNMENT("assignment"),
    DATE("date"),
    SIGNATURES("signature"),
    PICTURES("pictures"),
    AUDIO("audio"),
    VIDEO("video"),
    DOCUMENTS("documents"),
    EMAIL("email"),
    GPS("GPS"),
    TIME("time"),
    IBEACON("iBeacon"),
    ROWS("rows"),
    ROWSCOLUMN("rowsColumn"),
    DATETIMEDIFF("dateTimeDiff"),
    COUNTER("counter"),
    ENUM("enum"),
    WEEKDAY("weekday"),

    FREQUENCY("frequency"),

    BANKDETAILS("banking"),

    LOOKUP("lookup");

    private static final Map<String, DataType> VALUE_TO_DATATYPE;
    static {
        DataType[] values = DataType.values();
        Map<String, DataType> dataTypesMap = new HashMap<String, DataType>();
        for (int i = 0; i != values.length; ++i) {
            dataTypesMap.put(values[i].getValue(), values[i]);
        }

        VALUE_TO_DATATYPE = dataTypesMap;
    }

    public static DataType getDataTypeByValue(String strValue) {

        // Null and "string" give TEXT, "boolean" gives STATUS, and "integer" and "long" give
        // NUMBER. Anything else is an exact, case-sensitive map lookup, so "GPS" gives GPS while
        // "gps" or an unknown name returns null.
        if(strValue != null && !strValue.equals("string") ) {
            if (strValue.equals("boolean")) return STATUS;
            else if (strValue.equals("integer")) return NUMBER;
            else if (strValue.equals("long")){
                return NUMBER;
            }
            return VALUE_TO_DATATYPE.get(strValue);
        } else return TEXT;
    }


    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
