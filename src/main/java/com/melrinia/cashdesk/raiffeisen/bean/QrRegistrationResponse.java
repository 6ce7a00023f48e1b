package com.melrinia.cashdesk.raiffeisen.bean;

/**
 * Reply to a QR registration. code is "SUCCESS" when the QR was made; payload is the text to
 * encode in the QR image and qrId identifies it in later status queries.
 */
public class QrRegistrationResponse {
    private String code;
    private String message;
    private String qrId;
    private String payload;
    private String qrUrl;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getQrId() {
        return qrId;
    }

    public String getPayload() {
        return payload;
    }

    public String getQrUrl() {
        return qrUrl;
    }
}
