package com.melrinia.cashdesk.sberbank_sbp.bean;

import java.util.UUID;

/**
 * Helpers for the Sberbank QR protocol.
 */
public class SberbankSbpUtils {

    /**
     * A request UID of 32 hexadecimal characters: a random UUID without its dashes.
     */
    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
