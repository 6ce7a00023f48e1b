/*
 * Receives progress text as plain strings, one message per call.
 */
package com.wellelia.paymentlibrary;

public interface ProgressListener {

    void onMessage(String message);
}
