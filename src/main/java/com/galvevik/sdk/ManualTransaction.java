package com.galvevik.sdk;

import android.content.Context;

/**
 * A payment entered by hand that may be kept on the device while the server is out of reach and
 * sent later.
 */
abstract class ManualTransaction extends BaseTransaction {

    ManualTransaction(Session session) {
        super(session);
    }

    /**
     * Whether the server can be reached now.
     */
    abstract boolean isOnline();

    /**
     * Keeps the payment on the device to be sent when the server is back.
     */
    abstract void storeOffline(Context context);
}
