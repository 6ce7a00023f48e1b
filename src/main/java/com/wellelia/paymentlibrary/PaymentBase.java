package com.wellelia.paymentlibrary;

/**
 * A payment kept by the older versions of the library in their Nitrite database; responseCode is
 * null while the host has not answered it.
 */
class PaymentBase {
    Integer responseCode;
}
