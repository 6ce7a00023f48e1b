/*
 * Carries the result of closing a receipt from a register driver to the rest of the app as a
 * mutable holder: fields are set through a constructor and later filled or changed through
 * setters, and there is no validation or derived state.
 */
package com.melrinia.cashdesk.mobile.kkt.bean;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * What a fiscal register reports for a closed receipt: document number, change, shift number and
 * the fiscal requisites (document number, drive number, sign and time). The shorter constructors
 * take the leading arguments of the full one; the rest stay null.
 */
public class ClosedReceiptInfo {

    private Long docNumber;

    /**
     * BigDecimal keeps the change as an exact decimal amount, so fractional values are not lost to
     * binary rounding.
     */
    private BigDecimal change;

    private Long shiftNumber;

    private Long fiscalDocumentNumber;

    private Long fiscalDriveNumber;

    private Long fiscalSign;

    private Calendar fiscalDocumentTime;

    /**
     * No constructor takes this value, so it stays null unless setReceiptNumber is called.
     */
    private Long receiptNumber;

    public ClosedReceiptInfo() {
    }

    public ClosedReceiptInfo(Long docNumber, BigDecimal change) {
        this.docNumber = docNumber;
        this.change = change;
    }

    public ClosedReceiptInfo(Long docNumber, BigDecimal change, Long shiftNumber, Long fiscalDocumentNumber) {
        // Each longer constructor delegates to the next shorter one, so a field assigned in a
        // shorter constructor is also set by every constructor above it.
        this(docNumber, change);
        this.shiftNumber = shiftNumber;
        this.fiscalDocumentNumber = fiscalDocumentNumber;
    }

    public ClosedReceiptInfo(Long docNumber, BigDecimal change, Long shiftNumber, Long fiscalDocumentNumber,
                             Long fiscalDriveNumber, Long fiscalSign, Calendar fiscalDocumentTime) {
        this(docNumber, change, shiftNumber, fiscalDocumentNumber);
        this.fiscalDriveNumber = fiscalDriveNumber;
        this.fiscalSign = fiscalSign;
        this.fiscalDocumentTime = fiscalDocumentTime;
    }

    public Long getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(Long docNumber) {
        this.docNumber = docNumber;
    }

    public Long getShiftNumber() {
        return shiftNumber;
    }

    public void setShiftNumber(Long shiftNumber) {
        this.shiftNumber = shiftNumber;
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public void setFiscalDocumentNumber(Long fiscalDocumentNumber) {
        this.fiscalDocumentNumber = fiscalDocumentNumber;
    }

    public Long getFiscalDriveNumber() {
        return fiscalDriveNumber;
    }

    public void setFiscalDriveNumber(Long fiscalDriveNumber) {
        this.fiscalDriveNumber = fiscalDriveNumber;
    }

    public Long getFiscalSign() {
        return fiscalSign;
    }

    public void setFiscalSign(Long fiscalSign) {
        this.fiscalSign = fiscalSign;
    }

    public Calendar getFiscalDocumentTime() {
        return fiscalDocumentTime;
    }

    /**
     * The Calendar reference is stored as given, not copied, so a caller that later changes it
     * also changes the time held here.
     */
    public void setFiscalDocumentTime(Calendar fiscalDocumentTime) {
        this.fiscalDocumentTime = fiscalDocumentTime;
    }

    public void setReceiptNumber(Long receiptNumber) {
        this.receiptNumber = receiptNumber;
    }
}
