package app.util;

import java.math.BigDecimal;

/**
 * Two amounts kept together: a cash part and a card part. Either part may be null when nothing
 * was paid that way. Other paired values use the same holder, e.g. a sum with a count, or the
 * start and end of a period in epoch milliseconds (see DateUtils).
 */
public class AmountPair {
    private final BigDecimal cashAmount;
    private final BigDecimal cardAmount;

    /**
     * Any Number is accepted and stored as a BigDecimal with the same value; null stays null.
     */
    public AmountPair(Number cashAmount, Number cardAmount) {
        this.cashAmount = cashAmount == null || cashAmount instanceof BigDecimal
                ? (BigDecimal) cashAmount
                : new BigDecimal(cashAmount.toString());
        this.cardAmount = cardAmount == null || cardAmount instanceof BigDecimal
                ? (BigDecimal) cardAmount
                : new BigDecimal(cardAmount.toString());
    }

    public BigDecimal getCashAmount() {
        return cashAmount;
    }

    public BigDecimal getCardAmount() {
        return cardAmount;
    }
}
