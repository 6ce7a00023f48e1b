package com.melrinia.cashdesk.ibank_sbp.bean;

/**
 * State of an SBP payment operation. ACCEPTED and REJECTED are final; the others mean the payer
 * has not finished yet.
 */
public enum OperationStatus {
    NOT_STARTED,
    IN_PROGRESS,
    ACCEPTED,
    REJECTED
}
