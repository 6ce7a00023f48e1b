package com.wellelia.paymentlibrary;

/**
 * Callback that receives one text message per call.
 */
public interface MessageListener2 {

    void onMessage(String message);
}
