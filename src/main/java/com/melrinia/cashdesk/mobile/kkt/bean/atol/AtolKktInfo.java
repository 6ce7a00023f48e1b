/*
 * Collects the values the ATOL info screen shows, on top of the identification and counters
 * inherited from KktInfo. Because KktInfo is Serializable, every field type here (primitives,
 * String, Long, Date and the enum) must stay serializable as well. The class only stores values:
 * primitive flags and counters default to false or 0, object fields default to null, and nothing
 * checks that related fields agree.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;

import java.util.Date;

/**
 * Status of an ATOL register as read by AtolKkt.getInfo: modes and flags of the device, its
 * clock, the fiscal drive number, counters and cash registers, the OFD exchange state and the
 * power supply. Amounts and codes are kept as the text shown on the info screen.
 */
public class AtolKktInfo extends KktInfo {

    /**
     * Primitive booleans cannot be null, so a flag the driver never set reads as false, the same
     * as a reported false; the same holds for every boolean below.
     */
    private boolean fiscal;

    /**
     * Raw mode number whose text is held in modeDescription, so the two should be set together;
     * for example SubModeType.getValueByInt(2, 0) gives "Отчёты без гашения", and an unlisted mode
     * 9 gives "9".
     */
    private int mode;

    private boolean sessionOpened;

    private boolean checkPaperPresent;

    private boolean controlPaperPresent;

    /**
     * A Long, so an unread operator number stays null instead of 0; logicalNumber below follows
     * the same rule.
     */
    private Long operatorNumber;

    /**
     * The register's own clock as read from the device; the Date reference is kept as passed to
     * the setter, not copied.
     */
    private Date dateTime;

    private boolean drawerOpened;

    private boolean coverOpened;

    private boolean batteryLow;

    private String softwareVersion;

    private Long logicalNumber;

    private String modeDescription;

    private String serialNumberFn;

    /**
     * Amounts are stored as display text, so they cannot be summed or compared without first
     * parsing them back to numbers.
     */
    private String earnings;

    private String cash;

    /**
     * Stored as text here, while FnInfo keeps the last fiscal document number as a Long.
     */
    private String lastFdNumber;

    private String ofdErrorCode;

    /**
     * Count of documents not yet sent to the OFD; an unset value also reads as 0.
     */
    private int numberNotSentOfd;

    /**
     * Null until set; together with numberNotSentOfd it describes the backlog of documents waiting
     * for the OFD.
     */
    private Date firstNotSentDocDate;

    private String voltage;

    private String butteryCharge;

    /**
     * Null until set; PowerSupplyType.getByType also returns null for any state other than 0, 1 or
     * 2, so a value taken from it may be null.
     */
    private PowerSupplyType energySource;

    public boolean isFiscal() {
        return fiscal;
    }

    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSessionOpened() {
        return sessionOpened;
    }

    public void setSessionOpened(boolean sessionOpened) {
        this.sessionOpened = sessionOpened;
    }

    public boolean isCheckPaperPresent() {
        return checkPaperPresent;
    }

    public void setCheckPaperPresent(boolean checkPaperPresent) {
        this.checkPaperPresent = checkPaperPresent;
    }

    public boolean isControlPaperPresent() {
        return controlPaperPresent;
    }

    public void setControlPaperPresent(boolean controlPaperPresent) {
        this.controlPaperPresent = controlPaperPresent;
    }

    public Long getOperatorNumber() {
        return operatorNumber;
    }

    public void setOperatorNumber(Long operatorNumber) {
        this.operatorNumber = operatorNumber;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    public void setDrawerOpened(boolean drawerOpened) {
        this.drawerOpened = drawerOpened;
    }

    public boolean isCoverOpened() {
        return coverOpened;
    }

    public void setCoverOpened(boolean coverOpened) {
        this.coverOpened = coverOpened;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public Long getLogicalNumber() {
        return logicalNumber;
    }

    public void setLogicalNumber(Long logicalNumber) {
        this.logicalNumber = logicalNumber;
    }

    public String getModeDescription() {
        return modeDescription;
    }

    public void setModeDescription(String modeDescription) {
        this.modeDescription = modeDescription;
    }

    public String getSerialNumberFn() {
        return serialNumberFn;
    }

    public void setSerialNumberFn(String serialNumberFn) {
        this.serialNumberFn = serialNumberFn;
    }

    public String getEarnings() {
        return earnings;
    }

    public void setEarnings(String earnings) {
        this.earnings = earnings;
    }

    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public String getLastFdNumber() {
        return lastFdNumber;
    }

    public void setLastFdNumber(String lastFdNumber) {
        this.lastFdNumber = lastFdNumber;
    }

    public String getOfdErrorCode() {
        return ofdErrorCode;
    }

    public void setOfdErrorCode(String ofdErrorCode) {
        this.ofdErrorCode = ofdErrorCode;
    }

    public int getNumberNotSentOfd() {
        return numberNotSentOfd;
    }

    public void setNumberNotSentOfd(int numberNotSentOfd) {
        this.numberNotSentOfd = numberNotSentOfd;
    }

    public Date getFirstNotSentDocDate() {
        return firstNotSentDocDate;
    }

    public void setFirstNotSentDocDate(Date firstNotSentDocDate) {
        this.firstNotSentDocDate = firstNotSentDocDate;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getButteryCharge() {
        return butteryCharge;
    }

    public void setButteryCharge(String butteryCharge) {
        this.butteryCharge = butteryCharge;
    }

    public PowerSupplyType getEnergySource() {
        return energySource;
    }

    public void setEnergySource(PowerSupplyType energySource) {
        this.energySource = energySource;
    }
}
