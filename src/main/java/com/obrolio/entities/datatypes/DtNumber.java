/*
 * Wraps a Number with a display format for the NUMBER data type. toString passes the format and
 * the number's string form to NumberUtils, while uniqueToString gives the raw number. The JSON
 * methods use the application's shared ObjectMapper, and clone is a serialize-then-parse of this
 * object through them.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import app.diagnostics.NumberUtils;

public class DtNumber extends GnValue implements DtWithFormat {


    private Number number;
    /**
     * Starts as the same pattern as DEFAULT_FORMAT, and setFormat maps the word "default" back to
     * it.
     */
    private String format = "#.###############";
    private boolean isTrim;
    public static final String DEFAULT_FORMAT = "#.###############";

    public String dtToJsonString() throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtNumber dtFromJsonString(String value) throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtNumber.class);
    }


    public DtNumber(){
        number =0d;
    }

    public DataType getDataType(){
        return DataType.NUMBER;
    }

    public DtNumber(Number n, String format)
    {
        this.number = n;
        this.format= format;
    }

    public String getFormat() {
        return format;
    }


    /**
     * The argument must not be null, since equals is called on it. Any value other than "default"
     * is stored exactly as given.
     */
    public void setFormat(String format) {
        if (format.equals("default")) {
            this.format = "#.###############";
        } else {
            this.format = format;
        }
    }



    public DtNumber(Number value) {
        number = value;
    }


    public DtNumber(Double value) {
        number = value;
    }

    public DtNumber(Long value) {
        number = value;
    }

    public DtNumber(Integer value) {
        number = value;
    }

    /**
     * Whole values come back as a Long, so 3.0 gives 3L while 2.5 is returned as is. For a value
     * outside long range, such as 1e20, longValue saturates, the comparison fails and the original
     * is returned. A null number reads as 0.
     */
    public Number getNumber() {
        if(number == null)
            return 0;
        if(number.longValue() == number.doubleValue())
            return number.longValue();
        else
            return number;
    }



    public void setNumber(Number value) {
        this.number = value;
    }

    @Override
    public String toString() {

        try {

            if (this.number != null) {
                // A null number gives null, and so does any exception thrown while formatting,
                // after it is printed.
                return NumberUtils.formatNumberLocalized(this.format, String.valueOf(this.number));
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public boolean isTrim() {
        return isTrim;
    }

    public void setTrim(boolean trim) {
        isTrim = trim;
    }
    
    @Override
    public String uniqueToString()
    {
        return number != null ? number.toString() : null;
    }
    
    
    public GnValue clone() {
        try {
            // Deep copy by JSON round trip. A failure is rethrown as IllegalStateException.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtNumber", e);
        }
    }


}
