/*
 * Holds one finished payment operation as a flat set of fields, built from a PaymentResult plus an
 * external ID.
 */
package com.wellelia.paymentlibrary;

/**
 * Room row for a finished operation. Each field has a fixed bind position in TransactionDao_Impl, so a
 * new field needs a column and position there too.
 */
class OperationResult {
    /**
     * Copies each PaymentResult field to the field of the same name, except that resultCode comes
     * from rm.code and errorDescription from rm.message. The id field is not assigned here, so it
     * stays null on a new object.
     */
    OperationResult(PaymentResult rm, String mExternalID) {
        resultCode =  rm.code;
        errorDescription = rm.message;
        authCode = rm.authCode;
        maskedNumber = rm.maskedNumber;
        referenceNumber = rm.referenceNumber;
        cardholderName = rm.cardholderName;
        appLabel = rm.appLabel;
        aid = rm.aid;
        tsi = rm.tsi;
        tvr = rm.tvr;
        cvm = rm.cvm;
        cvmResult = rm.cvmResult;
        amount = rm.amount;
        transactionNumber = rm.transactionNumber;
        terminalId = rm.terminalId;
        merchantId = rm.merchantId;
        slip = rm.slip;
        ref1 = rm.ref1;
        ref2 = rm.ref2;
        ref3 = rm.ref3;
        ref4 = rm.ref4;
        customerEmail = rm.customerEmail;
        mobile = rm.mobile;
        source = rm.source;
        extra = rm.extra;
        command = rm.command;
        externalId = mExternalID;
    }
    Long id;
    Integer resultCode;
    String errorDescription;
    String authCode;
    String maskedNumber;
    String referenceNumber;
    String cardholderName;
    String appLabel;
    String aid;
    String tsi;
    String tvr;
    String cvm;
    String cvmResult;
    String amount;
    String transactionNumber;
    String terminalId;
    String merchantId;
    String slip;
    String ref1;
    String ref2;
    String ref3;
    String ref4;
    String customerEmail;
    String mobile;
    String source;
    String extra;
    String command;
    /**
     * Taken from the constructor's second argument rather than from PaymentResult.
     */
    String externalId;
}
