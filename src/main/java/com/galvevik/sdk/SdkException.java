/*
 * Checked base exception for the SDK; its constructors pass message and cause straight to
 * Exception.
 */
package com.galvevik.sdk;

public class SdkException extends Exception {
    public SdkException() {
    }

    public SdkException(String detailMessage) {
        super(detailMessage);
    }

    public SdkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SdkException(Throwable throwable) {
        super(throwable);
    }
}
