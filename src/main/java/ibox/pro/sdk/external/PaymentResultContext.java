/*
 * Carries the outcome of a payment: card hash, signature requirement, schedule item, transaction
 * id or item, terminal name, EMV data, attached card and deferred data. SDK code in this package
 * fills it through package-private setters, some of which return this for chaining, while callers
 * read it through public getters; only the attached card can be set publicly.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class PaymentResultContext implements Serializable {

    private static final long serialVersionUID = 610843875195884412L;

    private String cardHash;
    private boolean requiresSignature;
    private ScheduleItem scheduleItem;
    /**
     * Fallback id, used only when transactionItem is null.
     */
    private String tranId;
    private String terminalName;
    private HashMap<String, String> emvData;
    private LinkedCard attachedCard;
    private String deferredData;
    private TransactionItem transactionItem;

    public LinkedCard getAttachedCard() {
        return attachedCard;
    }

    public String getCardHash() {
        return cardHash;
    }

    public String getDeferredData() {
        return deferredData;
    }

    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public String getTerminalName() {
        return terminalName;
    }

    /**
     * Prefers the ID of transactionItem whenever one is set, even if tranId was also set; tranId
     * is returned only when there is no transactionItem.
     */
    public String getTranId() {
        return transactionItem == null ? tranId : transactionItem.getID();
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    /**
     * The only public setter, so code outside this package can attach a card to the result.
     */
    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }

    PaymentResultContext setCardHash(String cardHash) {
        this.cardHash = cardHash;
        return this;
    }

    PaymentResultContext setDeferredData(String deferredData) {
        this.deferredData = deferredData;
        return this;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    PaymentResultContext setTranId(String tranId) {
        this.tranId = tranId;
        return this;
    }

    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }
}
