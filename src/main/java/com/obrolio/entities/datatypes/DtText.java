/*
 * Wraps a single string for the TEXT data type, and DtPointer uses it for its id. Both text forms
 * return that string unchanged, null included. The JSON methods use the application's
 * ObjectMapper.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

public class DtText extends GnValue {



    public String dtToJsonString() throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtText dtFromJsonString(String value) throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtText.class);
    }
    public DataType getDataType(){
        return DataType.TEXT;
    }
    public DtText(){

    }

    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public DtText(String value) {
        this.text = value;
    }

    @Override
    public String toString() {

        return this.text;
    }

    
    @Override
    public String uniqueToString()
    {
        return this.text;
    }
    
    /**
     * If the JSON round trip fails, the error is printed and a direct copy is built instead. That
     * copy takes the text and every other GnValue attribute from this instance, so this clone does
     * not throw.
     */
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        DtText copy = new DtText(this.text);
        copy.copyAllAttributesExceptValue(this);
        return copy;
    }


}
