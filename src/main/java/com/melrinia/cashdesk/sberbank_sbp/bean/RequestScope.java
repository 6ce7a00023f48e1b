/*
 * Lists four QR order operations, each bound to a fixed scope string that getScope returns
 * unchanged; the final field keeps it immutable.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

public enum RequestScope {

    CREATE("https://api.melrano.ru/qr/order.create"),
    GET_STATUS("https://api.melrano.ru/qr/order.status"),
    REVOCATION("https://api.melrano.ru/qr/order.revoke"),
    REFUND("https://api.melrano.ru/qr/order.cancel");

    private final String scope;

    RequestScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
