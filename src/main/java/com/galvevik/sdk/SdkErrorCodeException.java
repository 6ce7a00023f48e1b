/*
 * SdkException subtype that can only be built from a detail message.
 */
package com.galvevik.sdk;

public class SdkErrorCodeException extends SdkException{
    private int errorCode = -1;

    public SdkErrorCodeException(String detailMessage) {
        super(detailMessage);
    }
}
