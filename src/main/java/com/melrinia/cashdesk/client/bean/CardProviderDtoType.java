package com.melrinia.cashdesk.client.bean;

/**
 * Card payment providers as the backend codes them. The code is what receipts store as the card
 * reader provider, so a value must never change once a receipt has been saved with it. Providers
 * with fixed codes in CardPaySystemType (1-3, 5-8) are not repeated here.
 */
public enum CardProviderDtoType {
    SKY_TECH(9),
    AZUR(10),
    RAIFFEISEN(11),
    IBANK_SBP(12);

    public final int code;

    CardProviderDtoType(int code) {
        this.code = code;
    }
}
