/*
 * An abstract transaction created with a null session, declaring session creation from a Context,
 * a swipe toggle and PIN and offline checks for subclasses.
 */
package com.galvevik.sdk;

import android.content.Context;

abstract class AbstractPaymentRequest extends BaseTransaction {

    protected AbstractPaymentRequest() {
        super(null);
    }

    abstract ApiRequests.SummaryResponse createSession(Context context);

    abstract void setSwipeEnabled(boolean enabled);

    abstract boolean requiresPin();

    abstract boolean isOfflineCapable();
}
