package com.melrinia.cashdesk.ibank_sbp.bean;

/**
 * Reply to a status query. responseCode 0 means the query succeeded; data then holds the
 * operation status and, once accepted, the operation id.
 */
public class QrPaymentOperationStatusResponse {
    private Long responseCode;
    private String description;
    private Data data;

    public Long getResponseCode() {
        return responseCode;
    }

    public String getDescription() {
        return description;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private OperationStatus status;
        private String operId;

        public OperationStatus getStatus() {
            return status;
        }

        public String getOperId() {
            return operId;
        }
    }
}
