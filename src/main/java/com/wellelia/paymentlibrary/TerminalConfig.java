package com.wellelia.paymentlibrary;

import java.util.Date;

/**
 * Terminal settings and state kept by LocalStateStore: the terminal and merchant ids and the
 * host address received at initialisation, the PKCS12 client containers for the host, the keys
 * loaded into the pinpad, the receipt header lines, and what the last host operation was.
 */
class TerminalConfig {
    String terminalId;
    String merchantId;
    String serverUrl;

    /**
     * PKCS12 container presenting the terminal to the bank host.
     */
    byte[] clientKey;
    /**
     * PKCS12 container received with the session key, used for payments.
     */
    byte[] sessionKey;
    byte[] keyData;

    byte[] id;
    byte[] passwordHash;
    byte[] adminKey;
    byte[] managerKey;
    String[] keyIds;
    Integer version;
    Date created;

    Integer lastOperationType;
    Integer lastResultCode;
    Date lastRequestDate;
    Integer batchNumber;

    /**
     * Pending background jobs: bit 1 reload the settings, bit 2 synchronise the stop list.
     */
    Integer statusFlags;
    /**
     * Reversal of the last payment whose host answer never came; sent before the next payment.
     */
    byte[] pendingReversal;
    /**
     * Card stop list (ЧБСК) from the host.
     */
    byte[] stopList;
}
