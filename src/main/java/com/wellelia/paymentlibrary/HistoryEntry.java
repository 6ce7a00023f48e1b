package com.wellelia.paymentlibrary;

import java.util.Date;

/**
 * One operation in the host's history: its type (200 payment, 220 refund, 400 and 420 their
 * cancellations), amount, currency, card, authorisation code, RRN, status (response code, "0" for
 * approved) and time.
 */
class HistoryEntry {
    String id;
    Integer type;
    String amount;
    String currency;
    String cardNumber;
    String authCode;
    String rrn;
    String status;
    Date date;
}
