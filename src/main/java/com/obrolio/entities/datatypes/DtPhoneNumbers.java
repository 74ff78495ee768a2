/*
 * Holds a list of PhoneNumber entries for the PHONENUMBERS data type and renders them as joined
 * text. toString joins the entries with commas. toString(splitter, format) joins them with a
 * chosen separator and can apply a format to copies. setFormat applies a format to the stored
 * entries themselves. The JSON methods and clone go through the application's ObjectMapper.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtPhoneNumbers extends GnValue implements DtWithFormat {
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();


    public String dtToJsonString() throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtPhoneNumbers dtFromJsonString(String value) throws JsonProcessingException
    {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtPhoneNumbers.class);
    }

    public DtPhoneNumbers(){

    }
    
    public DataType getDataType(){
        return DataType.PHONENUMBERS;
    }

    public DtPhoneNumbers(List<PhoneNumber> value){

        this.phoneNumbers = value;
    }

    public List<PhoneNumber> getPhoneNumbers() {

        return this.phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumber) {

        this.phoneNumbers = phoneNumber;
    }

    /**
     * Entries are joined with commas and the trailing comma is cut off, so "a" and "b" give "a,b"
     * and an empty list gives "".
     */
    @Override
    public String toString() {
        StringBuilder phonenumberList = new StringBuilder();
        for(PhoneNumber phoneNumber : phoneNumbers)
        {
            phonenumberList.append(phoneNumber.toString());
            phonenumberList.append(",");
        }

        if(phonenumberList.length() > 0)
        {
            phonenumberList.setLength(phonenumberList.length()-1);
        }

        return phonenumberList.toString();
    }

    /**
     * Unlike toString(), every entry here, the last included, is followed by the splitter, so with
     * a null splitter "a" and "b" give "a;b;". A non-null format is applied to a fresh copy of
     * each entry carrying its info, name and number, so the stored list is not changed.
     */
    public String toString(String splitter,String format)
    {
        if(splitter==null)
        {
            splitter = ";";
        }



        String addressAsString ="";
        List<PhoneNumber> phoneNumbers = this.getPhoneNumbers();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if(format!=null)
            {
               PhoneNumber formatedPhoneNumber = new PhoneNumber();
                formatedPhoneNumber.setInfo(phoneNumber.getInfo());
                formatedPhoneNumber.setName(phoneNumber.getName());
                formatedPhoneNumber.setPhoneNumber(phoneNumber.getPhoneNumber());
                formatedPhoneNumber.setFormat(format);
                phoneNumber=formatedPhoneNumber;
            }
            addressAsString += phoneNumber.toString() +splitter;

        }

        return addressAsString;
    }
    
    /**
     * Only each entry's number is used, followed by "|", so changes to name or info do not alter
     * the result.
     */
    @Override
    public String uniqueToString()
    {
        String phoneNumberText="";
        for(PhoneNumber phoneNumber : phoneNumbers)
        {
            phoneNumberText=phoneNumberText + phoneNumber.getPhoneNumber()+"|";
        }

        return phoneNumberText;
    }
    
    
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtPhoneNumbers", e);
        }
    }




    /**
     * Unlike toString(splitter, format), this changes every stored entry in place.
     */
    @Override
    public void setFormat(String format) {
        for (PhoneNumber phoneNumber : phoneNumbers) {
            phoneNumber.setFormat(format);
        }
    }
}
