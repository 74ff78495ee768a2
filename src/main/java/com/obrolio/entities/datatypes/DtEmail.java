/*
 * Holds a list of email addresses as a value tagged EMAIL and implementing DtWithFormat. A format
 * can be pushed into every stored address, or applied only while building a delimited string.
 * Display text joins the addresses with commas, and the comparison key uses only the bare
 * addresses. Copies are made through JSON.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtEmail extends GnValue implements DtWithFormat {

    private List<EmailAddress> emails;

    public DtEmail() {
        emails = new ArrayList<EmailAddress>();
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.EMAIL;
    }

    public List<EmailAddress> getEmails() {
        return emails;
    }

    public void setEmails(List<EmailAddress> emails) {
        this.emails = emails;
    }

    @Override
    public void setFormat(String format) {
        // Mutates each stored address in place, so the format persists for later toString calls.
        for (EmailAddress email : emails) {
            email.setFormat(format);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Each address is followed by ",", and the final comma is cut off below. Two addresses
        // give "a,b", and an empty list gives "".
        for (EmailAddress email : emails) {
            sb.append(email.toString());
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public String uniqueToString() {
        String returnString = "";

        for (EmailAddress dtEmail : getEmails()) {
            // Uses only the bare address and ignores name and format, so two entries differing
            // only in display name give the same key.
            returnString = returnString + dtEmail.getEmail() + "|";
        }

        return returnString;
    }

    @Override
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtEmail", e);
        }
    }

    @Override
    public DtEmail dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtEmail.class);
    }

    /**
     * Copies into a new ArrayList, so later changes to the caller's list don't affect this value.
     * The elements themselves are shared.
     */
    public DtEmail(List<EmailAddress> emails) {
        this.emails = new ArrayList<EmailAddress>(emails);
    }

    /**
     * A null delimiter falls back to ";", and the delimiter also follows the last entry: two
     * addresses give "a;b;".
     */
    public String toString(String delimiter, String format) {
        if (delimiter == null)
            delimiter = ";";
        String str = "";
        for (EmailAddress emailAddress : getEmails()) {
            EmailAddress objEmailAddess = emailAddress;
            // When a format is given, a fresh EmailAddress carries it, so the stored addresses
            // keep their own format. A null format uses each address unchanged.
            if (format != null) {
                objEmailAddess = new EmailAddress();
                objEmailAddess.setEmail(emailAddress.getEmail());
                objEmailAddess.setName(emailAddress.getName());
                objEmailAddess.setFormat(format);
            }

            str += objEmailAddess.toString() + delimiter;
        }
        return str;

    }
}
