package com.melrinia.cashdesk.client.bean.fiscal_processing;

import java.util.Map;

/**
 * A receipt's document at the processing service: its status, the register's raw answer (shift and
 * receipt numbers, printable text, or the error) and, once registered, the fiscal data with the
 * fiscal time in epoch milliseconds.
 */
public class Document {

    private DocumentStatus status;

    private Map response;

    private Long fiscalTime;

    private String fiscalDrive;

    private Long fiscalDocument;

    private String fiscalSign;

    public DocumentStatus getStatus() {
        return status;
    }

    public Map getResponse() {
        return response;
    }

    public Long getFiscalTime() {
        return fiscalTime;
    }

    public String getFiscalDrive() {
        return fiscalDrive;
    }

    public Long getFiscalDocument() {
        return fiscalDocument;
    }

    public String getFiscalSign() {
        return fiscalSign;
    }
}
