package com.melrinia.cashdesk.mobile.kkt.bean;

/**
 * Fiscal drive (FN) data: its number, the number of the last fiscal document and of the current
 * one. Fields a driver cannot read stay null.
 */
public class FnInfo {

    private Long fnNumber;

    private Long lastFdNumber;

    private Long currentDocument;

    public void setFnNumber(Long fnNumber) {
        this.fnNumber = fnNumber;
    }

    public void setLastFdNumber(long lastFdNumber) {
        this.lastFdNumber = lastFdNumber;
    }

    public void setCurrentDocument(long currentDocument) {
        this.currentDocument = currentDocument;
    }
}
