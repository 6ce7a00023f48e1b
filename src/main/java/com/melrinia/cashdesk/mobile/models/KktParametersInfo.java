/*
 * A plain data holder with no checks: every field is a String that may be null, set either all at
 * once through the seven-argument constructor or one by one through the setters after the empty
 * constructor.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * Organization parameters stored in a fiscal register: organization name and address, the
 * physical address of settlement, sender email, FNS server address, cashier tax id and vending
 * machine serial.
 */
public class KktParametersInfo {

    private String orgName;

    private String orgAddress;

    private String physicalAddress;

    /**
     * Stored as given; no address format is checked.
     */
    private String senderEmail;

    private String fnsServerAddress;

    /**
     * Kept as text, so leading zeros survive; no length or digit check is made here.
     */
    private String cashierTaxId;

    private String vendingSerial;

    /**
     * Leaves every field null until the setters fill it.
     */
    public KktParametersInfo() {
    }

    /**
     * Arguments follow the order in which the fields are declared; as all are Strings, two values
     * swapped at a call site still compile and end up under the wrong names.
     */
    public KktParametersInfo(String orgName, String orgAddress, String physicalAddress, String senderEmail,
                             String fnsServerAddress, String cashierTaxId, String vendingSerial) {
        this.orgName = orgName;
        this.orgAddress = orgAddress;
        this.physicalAddress = physicalAddress;
        this.senderEmail = senderEmail;
        this.fnsServerAddress = fnsServerAddress;
        this.cashierTaxId = cashierTaxId;
        this.vendingSerial = vendingSerial;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgAddress() {
        return orgAddress;
    }

    public void setOrgAddress(String orgAddress) {
        this.orgAddress = orgAddress;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getFnsServerAddress() {
        return fnsServerAddress;
    }

    public void setFnsServerAddress(String fnsServerAddress) {
        this.fnsServerAddress = fnsServerAddress;
    }

    public String getCashierTaxId() {
        return cashierTaxId;
    }

    public void setCashierTaxId(String cashierTaxId) {
        this.cashierTaxId = cashierTaxId;
    }

    public String getVendingSerial() {
        return vendingSerial;
    }

    public void setVendingSerial(String vendingSerial) {
        this.vendingSerial = vendingSerial;
    }
}
