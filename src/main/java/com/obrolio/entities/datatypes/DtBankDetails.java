/*
 * Holds a list of bank account records as a typed value tagged BANKDETAILS. Serialization and
 * copying both go through JSON with the shared application object mapper. uniqueToString reduces
 * the value to its IBANs for comparison.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtBankDetails extends GnValue {
    /**
     * Starts as an empty list. The setter replaces the reference without copying it.
     */
    private List<BankDetails> bankDetails;

    public DtBankDetails() {
        bankDetails = new ArrayList<>();
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    public List<BankDetails> getBankDetails() {
        return bankDetails;
    }

    @Override
    public DataType getDataType() {
        return DataType.BANKDETAILS;
    }

    public void setBankDetails(List<BankDetails> bankDetails) {
        this.bankDetails = bankDetails;
    }

    @Override
    public String toString() {
        try {
            // Uses the list's own toString, which depends on BankDetails.toString. A null list is
            // caught and gives null.
            return bankDetails.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        String returnString = "";

        for (BankDetails bankDetails : bankDetails) {
            // Only the IBAN takes part: two records give "IBAN1|IBAN2|", and other fields are
            // ignored. An empty list gives "".
            returnString = returnString + bankDetails.getIban() + "|";
        }

        return returnString;
    }

    @Override
    public GnValue clone() {
        try {
            // A JSON round trip gives a separate copy. On failure an
            // IllegalStateException is thrown.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtBankDetails", e);
        }
    }

    @Override
    public DtBankDetails dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtBankDetails.class);
    }

}
