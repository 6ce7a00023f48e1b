package com.wellelia.paymentlibrary;

/**
 * Recalculates the amount of a payment once the card is known, e.g. to apply a card discount.
 */
interface AmountCalculator {

    /**
     * The amount to charge for this card, "0.00" text; the amount given when nothing changes.
     *
     * @param amount   amount asked by the caller, "0.00" text
     * @param cardHash hash of the card number, as reported by the pinpad
     */
    String recalculate(String amount, String cardHash) throws Exception;
}
