package com.wellelia.paymentlibrary;

import java.util.ArrayList;

/**
 * Outcome of one library operation. code is 0 on success (null while the task runs) and message
 * explains a failure. The other fields are filled by the operations that have them: card payment
 * data, the slip or report text, totals, history, versions, merchant ids.
 */
class PaymentResult {
    Integer code;
    String message;

    // card payment
    String amount;
    String aid;
    String appLabel;
    String authCode;
    String maskedNumber;
    String cardholderName;
    String cardholderText;
    String cardStatus;
    String expiry;
    String cvm;
    String cvmResult;
    String tsi;
    String tvr;
    String terminalId;
    String merchantId;
    String serverTerminalId;
    String referenceNumber;
    String transactionNumber;
    String traceNumber;
    String terminalNumber;
    String bankCode;
    String operationType;
    String operationId;
    String limit;
    String hostCard;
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
    String extraData1;
    String extraData2;
    String extraData3;
    String extraData4;
    String extraData5;
    String extraData6;
    String extraData7;
    String extraData8;

    // reconciliation
    double terminalTotal;
    double hostTotal;
    double totalsDifference;

    // history and merchants
    ArrayList operations;
    ArrayList<String> pairs;

    // device
    String appVersion;
    String firmwareVersion;
    String serialNumber;
}
