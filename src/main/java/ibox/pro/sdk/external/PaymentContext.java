/*
 * Holds the parameters of one payment: the amount and the cash handed over, currency, payment
 * method, receipt contacts, product data, auxiliary JSON, and reader and deferral state. It is
 * Serializable and also round-trips through a versioned JSON form via toJSON and fromJSON. The
 * method, NFC and linked-card setters keep those three fields consistent with each other. The
 * amount getters truncate to the currency's scale. auxData is kept as JSON text that putInvoiceTag
 * and putPurchase parse, extend and write back. Package-private setters such as setReaderData,
 * setInputType and setTransactionID are filled in by PaymentOperation while a payment runs.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentContext implements Serializable {

    private static final long serialVersionUID = 5329474856051994256L;
    /**
     * Written under "VERSION" by toJSON; fromJSON only requires that key to hold an int and never
     * compares its value.
     */
    private static final int JSON_VERSION = 2;

    /**
     * Stored at whatever scale the setter produced; getAmountBig applies the currency scale on
     * every read, so the stored value is never rounded.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountCashGot = BigDecimal.ZERO;
    private PaymentController.Currency currency;
    private String description;
    private String transactionID;
    private String imageFilePath;
    private String receiptEmail;
    private String receiptPhone;
    /**
     * Defaults to CARD, but it can become null through setMethod(null), a JSON without "method",
     * or setCash(false)/setCredit(false) while that method is active.
     */
    protected PaymentController.PaymentMethod method = PaymentController.PaymentMethod.CARD;
    private boolean deferred;
    private boolean suppressSignatureWaiting;
    private boolean nfcOnly;
    /**
     * When set through setters, this is non-null only while method is LINKED_CARD, because
     * setMethod clears it for every other method.
     */
    private Integer linkedCardID;
    private String acquirerCode;

    private String paymentProductCode;
    private HashMap<String, String> paymentProductTextData;
    private HashMap<String, String> paymentProductImageData;

    /**
     * JSON text rather than an object; getAuxData parses it again on each call, and the put
     * methods replace it with reserialized text.
     */
    private String auxData;

    private String extID;
    private int ern;
    private String readerData;
    /**
     * Stamped with the current time by setReaderData and kept as epoch milliseconds in JSON.
     */
    private Date created;
    private String deferredInvoice;

    private PaymentController.PaymentInputType inputType;

    /**
     * Loads this object only if "CLASS" names exactly the runtime class; a mismatch or an unknown
     * class name raises JSONException and leaves fields untouched. Keys read through isNull become
     * null when absent, but "nfcOnly", "ern", "suppressSignatureWaiting" and "deferred" must be
     * present or getBoolean/getInt throw partway through, leaving earlier fields already
     * overwritten.
     */
    void fromJSON(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        json.getInt("VERSION");
        String cls = json.getString("CLASS");
        try {
            if (Class.forName(cls).equals(getClass())) {
                // Amounts are read from the plain strings toJSON writes, so "12.50" comes back
                // with its scale of 2 intact.
                amount = json.isNull("amount") ? BigDecimal.ZERO : new BigDecimal(json.getString("amount"));
                amountCashGot = json.isNull("amountCashGot") ? BigDecimal.ZERO : new BigDecimal(json.getString("amountCashGot"));
                // Enums are restored by name with valueOf, which throws IllegalArgumentException
                // rather than JSONException for an unknown name.
                currency = json.isNull("currency") ? null : PaymentController.Currency.valueOf(json.getString("currency"));
                description = json.isNull("description") ? null : json.getString("description");
                transactionID = json.isNull("transactionID") ? null : json.getString("transactionID");
                imageFilePath = json.isNull("imageFilePath") ? null : json.getString("imageFilePath");

                // An absent "method" yields null here, unlike reset, which restores CARD.
                method = json.isNull("method") ? null : PaymentController.PaymentMethod.valueOf(json.getString("method"));
                nfcOnly = json.getBoolean("nfcOnly");
                linkedCardID = json.isNull("linkedCardID") ? null : json.getInt("linkedCardID");
                acquirerCode = json.isNull("acquirerCode") ? null : json.getString("acquirerCode");
                receiptEmail = json.isNull("receiptEmail") ? null : json.getString("receiptEmail");
                receiptPhone = json.isNull("receiptPhone") ? null : json.getString("receiptPhone");
                paymentProductCode = json.isNull("paymentProductCode") ? null : json.getString("paymentProductCode");

                JSONObject values;
                // Cleared first so an absent map leaves null instead of the previous contents;
                // entries whose value is JSON null are skipped, not stored as null.
                paymentProductTextData = null;
                if (!json.isNull("paymentProductTextData")) {
                    values = json.getJSONObject("paymentProductTextData");
                    Iterator<String> keys = values.keys();
                    paymentProductTextData = new HashMap<>();
                    while (keys.hasNext()) {
                        String s1 = keys.next();
                        if (!values.isNull(s1)) { paymentProductTextData.put(s1, values.getString(s1)); }
                    }
                }
                paymentProductImageData = null;
                if (!json.isNull("paymentProductImageData")) {
                    values = json.getJSONObject("paymentProductImageData");
                    Iterator<String> keys = values.keys();
                    paymentProductImageData = new HashMap<>();
                    while (keys.hasNext()) {
                        String s1 = keys.next();
                        if (!values.isNull(s1)) { paymentProductImageData.put(s1, values.getString(s1)); }
                    }
                }
                auxData = json.isNull("auxData") ? null : json.getString("auxData");

                extID = json.isNull("extID") ? null : json.getString("extID");
                ern = json.getInt("ern");
                suppressSignatureWaiting = json.getBoolean("suppressSignatureWaiting");

                deferred = json.getBoolean("deferred");

                inputType = json.isNull("inputType") ? null : PaymentController.PaymentInputType.valueOf(json.getString("inputType"));
                readerData = json.isNull("readerData") ? null : json.getString("readerData");
                // Stored as epoch milliseconds by toJSON.
                created = json.isNull("created") ? null : new Date(json.getLong("created"));
                deferredInvoice = json.isNull("deferredInvoice") ? null : json.getString("deferredInvoice");
            } else throw new JSONException("invalid class " + cls);
        } catch (ClassNotFoundException ex) {
            throw new JSONException("class not found " + cls);
        }
    }

    /**
     * Returns every field to its initializer value: both amounts zero, method CARD, flags false,
     * ern 0, everything else null.
     */
    public void reset() {
        amount = BigDecimal.ZERO;
        amountCashGot = BigDecimal.ZERO;
        currency = null;
        description = null;
        transactionID = null;
        imageFilePath = null;
        method = PaymentController.PaymentMethod.CARD;
        nfcOnly = false;
        linkedCardID = null;
        acquirerCode = null;
        receiptEmail = null;
        receiptPhone = null;
        paymentProductCode = null;
        paymentProductTextData = null;
        paymentProductImageData = null;
        auxData = null;
        extID = null;
        ern = 0;
        suppressSignatureWaiting = false;
        deferred = false;
        inputType = null;
        readerData = null;
        created = null;
        deferredInvoice = null;
    }

    /**
     * In org.json, put with a null value removes the key, so null fields are simply absent from
     * the output; fromJSON's isNull checks treat absent keys as null, which makes the round trip
     * consistent.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("VERSION", JSON_VERSION);
        json.put("CLASS", getClass().getCanonicalName());
        // toPlainString avoids exponent notation, so a value such as 1E+3 is written as "1000" and
        // parses back through new BigDecimal.
        json.put("amount", amount.toPlainString());
        json.put("amountCashGot", amountCashGot.toPlainString());
        json.put("currency", currency);
        json.put("description", description);
        json.put("transactionID", transactionID);
        json.put("imageFilePath", imageFilePath);
        json.put("method", method);
        json.put("nfcOnly", nfcOnly);
        json.put("linkedCardID", linkedCardID);
        json.put("acquirerCode", acquirerCode);
        json.put("receiptEmail", receiptEmail);
        json.put("receiptPhone", receiptPhone);
        json.put("paymentProductCode", paymentProductCode);
        json.put("paymentProductTextData", paymentProductTextData == null ? null : new JSONObject(paymentProductTextData));
        json.put("paymentProductImageData", paymentProductImageData == null ? null : new JSONObject(paymentProductImageData));
        json.put("auxData", auxData);
        json.put("extID", extID);
        json.put("ern", ern);
        json.put("suppressSignatureWaiting", suppressSignatureWaiting);
        json.put("deferred", deferred);
        json.put("inputType", inputType);
        json.put("readerData", readerData);
        json.put("created", created == null ? null : created.getTime());
        json.put("deferredInvoice", deferredInvoice);
        return json;
    }

    public String getAcquirerCode()
    {
        return acquirerCode;
    }

    public double getAmount() {
        // Double view of getAmountBig, so it carries the same currency truncation.
        return getAmountBig() == null ? 0d : getAmountBig().doubleValue();
    }

    public BigDecimal getAmountBig() {
        // With a currency set, this truncates to the scale currency.getE() returns, using
        // RoundingMode.DOWN. For example, if getE() returns 2, an amount of 10.129 reads as 10.12
        // and never rounds up. Without a currency, the stored value is returned unchanged. A null
        // amount reads as zero.
        return amount == null ? BigDecimal.ZERO : currency == null ? amount : amount.setScale(currency.getE(), RoundingMode.DOWN);
    }

    public double getAmountCashGot() {
        return getAmountCashGotBig() == null ? 0d : getAmountCashGotBig().doubleValue();
    }

    public BigDecimal getAmountCashGotBig() {
        // Same truncation rule as getAmountBig, applied to the cash handed over.
        return amountCashGot == null ? BigDecimal.ZERO : currency == null ? amountCashGot : amountCashGot.setScale(currency.getE(), RoundingMode.DOWN);
    }

    Date getCreated() {
        return created;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public String getDeferredInvoice() {
        return deferredInvoice;
    }

    public String getDescription() {
        return description;
    }

    public int getErn() {
        return ern;
    }

    public String getExtID() {
        return extID;
    }

    public String getImagePath() {
        return imageFilePath;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    public Integer getLinkedCardID() {
        return linkedCardID;
    }

    public final PaymentController.PaymentMethod getMethod() {
        return method;
    }

    public boolean getNFC() {
        return nfcOnly;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public HashMap<String, String> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public HashMap<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }

    String getReaderData() {
        return readerData;
    }

    public String getReceiptEmail()
    {
        return receiptEmail;
    }

    public String getReceiptPhone()
    {
        return receiptPhone;
    }

    public String getTransactionID() {
        return transactionID;
    }

    @Deprecated
    public final boolean isCash() {
        return method == PaymentController.PaymentMethod.CASH;
    }

    @Deprecated
    public final boolean isCredit() {
        return method == PaymentController.PaymentMethod.CREDIT;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }

    public void setAcquirerCode(String acquirerCode)
    {
        this.acquirerCode = acquirerCode;
    }

    public void setAmount(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than its
        // full binary expansion.
        this.amount = BigDecimal.valueOf(value);
    }

    public PaymentContext setAmountCashGot(double value) {
        // Returns this so calls can be chained; submit uses this value only for the CASH method
        // and sends zero otherwise.
        this.amountCashGot = BigDecimal.valueOf(value);
        return this;
    }

    public void setAuxData(JSONObject v)
    {
        // Replaces the whole text, discarding any tags or purchases added earlier by putInvoiceTag
        // or putPurchase.
        this.auxData = (v == null ? null : v.toString());
    }

    /**
     * Returns null for null, blank or unparseable text. Each call builds a fresh object, so
     * changes to the result are kept only if passed back through setAuxData.
     */
    public JSONObject getAuxData()
    {
        JSONObject res = null;
        if (auxData != null && auxData.trim().length() > 0)
        {
            try
            {
                res = new JSONObject(auxData);
            }
            catch (JSONException ignore)
            {

            }
        }
        return res;
    }

    /**
     * Parses auxData, falling back to an empty object when it is blank or unparseable, which drops
     * the old text. It then ensures a "Tags" object, stores value under the decimal tag number,
     * and writes the whole object back. For example, tag 1008 with "x" on an empty context gives
     * {"Tags":{"1008":"x"}}. Repeating a tag overwrites it. If "Tags" exists but is not an object,
     * getJSONObject throws and the method returns false with auxData unchanged.
     */
    public boolean putInvoiceTag(int tagNumber, Object value)
    {
        try
        {
            boolean isOk = false;
            JSONObject aux = null;
            if (auxData != null && auxData.trim().length() > 0)
            {
                try
                {
                    aux = new JSONObject(auxData);
                }
                catch (JSONException ex)
                {
                }
            }
            if (aux == null) aux = new JSONObject();

            if (!aux.has("Tags") || aux.getJSONObject("Tags") == null)
            {
                aux.put("Tags", new JSONObject());
            }
            JSONObject tags = aux.getJSONObject("Tags");
            if (tags != null)
            {
                tags.put(String.valueOf(tagNumber), value);
                isOk = true;
                // auxData is rewritten only after the tag is in place, so a failure earlier leaves
                // the previous text intact.
                auxData = aux.toString();
            }
            return isOk;
        }
        catch (JSONException ignore)
        {

        }
        return false;
    }

    /**
     * Works like putInvoiceTag, but appends p.getJSON() to a "Purchases" array, so adding the same
     * purchase twice stores it twice. A "Purchases" value that is not an array makes getJSONArray
     * throw, and the method returns false without changing auxData.
     */
    public boolean putPurchase(Purchase p)
    {
        try
        {
            boolean isOk = false;
            JSONObject aux = null;
            if (auxData != null && auxData.trim().length() > 0)
            {
                try
                {
                    aux = new JSONObject(auxData);
                }
                catch (JSONException ex)
                {
                }
            }
            if (aux == null) aux = new JSONObject();

            if (!aux.has("Purchases") || aux.getJSONArray("Purchases") == null)
            {
                aux.put("Purchases", new JSONArray());
            }
            JSONArray purchaseArray = aux.getJSONArray("Purchases");
            if (purchaseArray != null)
            {
                purchaseArray.put(p.getJSON());
                isOk = true;
                auxData = aux.toString();
            }
            return isOk;
        }
        catch (JSONException ignore)
        {

        }
        return false;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public PaymentContext setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }

    PaymentContext setDeferredInvoice(String invoice) {
        this.deferredInvoice = invoice;
        return this;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public void setImagePath(String imagePath) {
        this.imageFilePath = imagePath;
    }

    PaymentContext setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }

    public void setLinkedCardID(Integer linkedCardID) {
        this.linkedCardID = linkedCardID;
        // A non-null id switches the method to LINKED_CARD; passing null clears the id but leaves
        // the method as it was.
        if (linkedCardID != null) this.setMethod(PaymentController.PaymentMethod.LINKED_CARD);
    }

    public void setPaymentProductCode(String opCode) {
        this.paymentProductCode = opCode;
    }

    public void setPaymentProductImageData(HashMap<String, String> imageData) {
        this.paymentProductImageData = imageData;
    }

    public void setPaymentProductTextData(HashMap<String, String> textData) {
        this.paymentProductTextData = textData;
    }

    public void setReceiptEmail(String receiptEmail)
    {
        this.receiptEmail = receiptEmail;
    }

    public void setReceiptPhone(String receiptPhone)
    {
        this.receiptPhone = receiptPhone;
    }

    public PaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }

    @Deprecated
    public final PaymentContext setCredit(boolean credit) {
        // Passing false drops the method to null only when it was CREDIT; any other method is
        // kept.
        if (credit) setMethod(PaymentController.PaymentMethod.CREDIT);
        else if (method == PaymentController.PaymentMethod.CREDIT) setMethod(null);
        return this;
    }

    @Deprecated
    public final void setCash(boolean cash) {
        // Passing false drops the method to null only when it was CASH.
        if (cash) setMethod(PaymentController.PaymentMethod.CASH);
        else if (method == PaymentController.PaymentMethod.CASH) setMethod(null);
    }

    /**
     * Assigns the method first, then clears state that belongs to other methods: nfcOnly survives
     * only CARD, and linkedCardID survives only LINKED_CARD. For example, setNFC(true) followed by
     * setMethod(CASH) leaves nfcOnly false.
     */
    public PaymentContext setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
        if (method != PaymentController.PaymentMethod.CARD) this.nfcOnly = false;
        if (method != PaymentController.PaymentMethod.LINKED_CARD) this.linkedCardID = null;
        return this;
    }

    public void setNFC(boolean v) {
        this.nfcOnly = v;
        // true forces the method to CARD, which through setMethod also clears linkedCardID; false
        // leaves the method alone.
        if (v) setMethod(PaymentController.PaymentMethod.CARD);
    }

    void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    PaymentContext setReaderData(String readerData) {
        this.readerData = readerData;
        // Reader data and the creation time are always set together, so created marks when the
        // reader data arrived.
        this.created = new Date();
        return this;
    }
}
