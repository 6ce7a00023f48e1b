package com.melrinia.cashdesk.ibank_sbp.bean;

/**
 * Reply to a payment registration. responseCode 0 means the QR was made; data then holds its
 * qrcId and the payload to encode in the QR image.
 */
public class QrPaymentRegistrationResponse {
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
        private String qrcId;
        private String payload;

        public String getQrcId() {
            return qrcId;
        }

        public String getPayload() {
            return payload;
        }
    }
}
