package com.melrinia.cashdesk.client.bean.fiscal_processing;

/**
 * Registration status of a document: waiting (NEW, QUEUE), being registered (REGISTRATION),
 * registered (DONE) or refused (FAIL).
 */
public enum DocumentStatus {
    NEW, QUEUE, REGISTRATION, DONE, FAIL
}
