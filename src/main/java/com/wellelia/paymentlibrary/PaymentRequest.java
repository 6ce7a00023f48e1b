package com.wellelia.paymentlibrary;

/**
 * Input of one library operation: the amount as "0.00" text, the caller's references and
 * contacts, the account login and password, and optional extra data for the host.
 */
class PaymentRequest {
    String amount;
    String operationType;
    String terminalNumber;
    String authCode;
    String rrn;
    String traceNumber;
    String cardMask;
    String cardHolder;
    String bankCode;
    String tlv;
    String login;
    String password;
    String extraData1;
    String extraData2;
    String extraData3;
    String extraData4;
    String extraData5;
    String extraData6;
    String extraData7;
    String extraData8;
}
