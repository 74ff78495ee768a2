/*
 * Holds one bank account's IBAN, BIC and bank name as three plain fields; clone copies them into a
 * new instance and toString prints the IBAN alone.
 */
package com.obrolio.entities;

/**
 * One bank account: IBAN, BIC and the bank's name, stored as a map with these three keys.
 */
public class BankDetails {

    private String iban;
    private String bic;
    private String bankName;

    public BankDetails() {
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @Override
    public BankDetails clone() {
        // A field added to the class must also be set here, or clones leave it null.
        BankDetails copy = new BankDetails();
        copy.setIban(iban);
        copy.setBic(bic);
        copy.setBankName(bankName);
        return copy;
    }

    @Override
    public String toString() {
        // Null until an IBAN is set.
        return iban;
    }
}
