package com.wellelia.paymentlibrary;

import java.util.Date;

/**
 * responseCode stays null until answered, and deleteAnsweredTransactions() deletes only rows where it is set.
 */
class DelayedTransaction {
    Long id;
    Date creationDate;
    Date responseDate;
    byte[] body;
    String hash;
    double amount;
    Integer responseCode;
    String referenceNumber;
    Integer transactionNumber;
}
