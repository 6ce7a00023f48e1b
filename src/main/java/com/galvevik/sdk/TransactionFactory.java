/*
 * Chooses the transaction class: a TransactionRequest2 becomes a RequestTransaction, and a
 * PaymentState becomes a PaymentRequest.
 */
package com.galvevik.sdk;

abstract class TransactionFactory {

    static BaseTransaction createFromRequest(Session session, TransactionRequest2 request) {
        return new RequestTransaction(session, request);
    }

    static BaseTransaction createFromReader(Session session, PaymentState pc) {
        return new PaymentRequest(session, pc);
    }
}
