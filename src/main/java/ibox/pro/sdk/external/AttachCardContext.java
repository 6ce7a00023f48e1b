/*
 * Serializable, chainable settings for attaching a card: deferred flag, currency and acquirer
 * code, plus input type and reader data. Input type and reader data are package-private and are
 * filled by AttachCardOperation's setter overrides, so a stored context also carries the last card
 * input.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class AttachCardContext implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after class changes that stay
     * serialization-compatible.
     */
    private static final long serialVersionUID = -6342012222801223727L;

    private boolean deferred;
    private PaymentController.PaymentInputType inputType;
    private String readerData;
    private PaymentController.Currency currency;
    private String acquirerCode;

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public AttachCardContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public AttachCardContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    /**
     * Package-private: set only from inside the SDK when the operation receives card input, not by
     * the app.
     */
    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    AttachCardContext setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }

    String getReaderData() {
        return readerData;
    }

    AttachCardContext setReaderData(String readerData) {
        this.readerData = readerData;
        return this;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Takes effect only when the current reader type is P17; otherwise AttachCardOperation ignores
     * it.
     */
    public AttachCardContext setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }
}
