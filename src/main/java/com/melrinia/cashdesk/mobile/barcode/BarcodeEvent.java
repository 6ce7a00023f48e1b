/*
 * Carries one scanned code together with its source: a hardware scanner or the camera.
 */
package com.melrinia.cashdesk.mobile.barcode;

public class BarcodeEvent {

    private String code;
    private Source source;

    public BarcodeEvent (String code, Source source) {
        this.code = code;
        this.source = source;
    }

    public enum Source {SCANNER, CAMERA}
}
