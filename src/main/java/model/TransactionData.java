package model;

/**
 * Data of a finished transport UPOS transaction, delivered as JSON through onTransactionData. The
 * slip is the receipt text to hand back to the caller.
 */
public class TransactionData {

    private String slip;

    public String getSlip() {
        return slip;
    }

    public void setSlip(String slip) {
        this.slip = slip;
    }
}
