/*
 * Typed view over one transaction's JSON, where each getter returns a fixed fallback instead of
 * throwing: "" for text, false for flags, and 0 or null for numbers and objects. Card, TranPos and
 * the reverse input types are parsed once and cached; the other getters read the JSON on every
 * call. PaymentRequest uses the cancel and return flags, the amounts, ID, currency and input types
 * to decide how a reversal is sent.
 */
package com.galvevik.sdk.entities;

import com.galvevik.sdk.PaymentController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransactionItem extends JsonEntity {

    /**
     * Shared by all instances; SimpleDateFormat is not thread-safe, so getDate synchronizes on it.
     * The pattern has no zone, so dates parse in the JVM's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    private List reverseInputTypes;

    private CardInfo card;
    private SimpleJsonEntity tranPos;

    public TransactionItem(JSONObject object) {
        super(object);

        // force init
        getTranPos();

    }

    public SimpleJsonEntity getTranPos() {
        // A missing TranPos leaves the field null, so later calls try again.
        if (tranPos == null) {
            try {

                tranPos = new SimpleJsonEntity(getJson().getJSONObject("TranPos"));
            } catch (Exception e) {
                tranPos = null;
            }
        }

        return tranPos;
    }

    /**
     * Each of these flags treats a missing or non-boolean value as false.
     */
    public boolean canCancel() {
        try {
            return getJson().getBoolean("CanCancelCNP");
        } catch (Exception e) {
        }
        return false;
    }

    public boolean canCancelPartial() {
        try {
            return getJson().getBoolean("CanCancelCNPpartial");
        } catch (Exception e) {
        }
        return false;
    }

    public boolean canReturn() {
        try {
            return getJson().getBoolean("CanReturnCNP");
        } catch (Exception e) {
        }
        return false;
    }

    public boolean canReturnPartial() {
        try {
            return getJson().getBoolean("CanReturnCNPpartial");
        } catch (Exception e) {
        }
        return false;
    }

    public double getAmount() {
        try {
            return getJson().getDouble("Amount");
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Falls back to Amount, and then to 0, when AmountEff is missing or not numeric.
     */
    public Double getEffectiveAmount() {
        try {
            return getJson().getDouble("AmountEff");
        } catch (Exception e) {
        }
        return getAmount();
    }

    public String getAcquirerApprovalCode() {
        try {
            // getString runs only when the key exists and isn't JSON null, so both of those cases
            // give "".
            return getJson().has("AcquirerApprovalCode") && !getJson().isNull("AcquirerApprovalCode") ? getJson().getString("AcquirerApprovalCode") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public List getReverseInputTypes() {
        // Codes that fromValue returns null for are skipped, so the list can be shorter than the
        // array. A missing array gives null, which makes PaymentRequest fall back to the original
        // input type.
        if (reverseInputTypes == null) {
            try {
                JSONArray arr = getJson().getJSONArray("ReverseCPInputTypes");
                int len = arr.length();
                reverseInputTypes = new ArrayList(len);
                PaymentController.PaymentInputType type;
                for (int i = 0; i < len; i++) {
                    type = PaymentController.PaymentInputType.fromValue(arr.getInt(i));
                    if (type != null) {
                        reverseInputTypes.add(type);
                    }
                }
            } catch (Exception e) {
                reverseInputTypes = null;
            }
        }

        return reverseInputTypes;
    }

    public CardInfo getCard() {
        // A failed parse returns null without assigning the field; only a successful parse is
        // kept.
        if (card == null) {
            try {
                card = new CardInfo(getJson().getJSONObject("Card"));
            } catch (Exception e) {
                return null;
            }
        }
        return card;
    }

    public String getCardholderName() {
        try {
            return getJson().has("CardholderName") && !getJson().isNull("CardholderName") ? getJson().getString("CardholderName") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public String getCurrencyId() {
        try {
            return getJson().has("CurrencyID") && !getJson().isNull("CurrencyID") ? getJson().getString("CurrencyID") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public Date getDate() {
        try {
            // A missing, null or unparsable date gives null.
            if (getJson().has("Date") && !getJson().isNull("Date")) {
                synchronized (dateFormat) {
                    return dateFormat.parse(getJson().getString("Date"));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getDescription() {
        try {
            return getJson().has("Description") && !getJson().isNull("Description") ? getJson().getString("Description") : "";
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Keeps only entries with a non-empty key and a non-null, non-empty string value; for example,
     * {"a":"","b":null,"c":"x"} keeps only c. Any JSON error discards the whole map and returns
     * null.
     */
    public HashMap getEmvData() {
        HashMap data = null;

        try {
            JSONObject emvJson = getJson().has("EMVData") && !getJson().isNull("EMVData") ? getJson().getJSONObject("EMVData") : null;
            if (emvJson != null) {
                String key, value;
                data = new HashMap();
                Iterator<String> i = emvJson.keys();
                boolean valid = false;
                while (i.hasNext()) {
                    key = i.next();
                    valid = false;
                    // The isNull check keeps a JSON null from being read as text.
                    if (key != null && key.length() > 0 && !emvJson.isNull(key)) {
                        value = emvJson.getString(key);
                        valid = value != null && value.length() > 0;
                    }

                    if (valid) {
                        data.put(key, emvJson.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    public ExternalPayment getExternalPayment() {

        try {
            // A new wrapper is built on each call; a missing object gives null.
            return new ExternalPayment(getJson().getJSONObject("ExternalPayment"));
        } catch (Exception e) {

        }

        return null;
    }

    public String getId() {
        try {
            // Returns "" when the ID is absent, which PaymentRequest.isIdMissing counts as
            // missing.
            return getJson().has("ID") && !getJson().isNull("ID") ? getJson().getString("ID") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public PaymentController.PaymentInputType getInputType() {
        try {
            // A missing or JSON-null field gives null; otherwise the result is whatever fromValue
            // returns for the code.
            if (getJson().has("InputType") && !getJson().isNull("InputType")) {
                return PaymentController.PaymentInputType.fromValue(getJson().getInt("InputType"));
            }
        } catch (Exception e) {

        }
        return null;
    }

    public String getOperation() {
        try {
            return getJson().has("Operation") && !getJson().isNull("Operation") ? getJson().getString("Operation") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public String getRrn() {
        try {
            return getJson().has("RRN") && !getJson().isNull("RRN") ? getJson().getString("RRN") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public boolean isSignatureRequired() {
        try {
            return getJson().getBoolean("SignatureRequired");
        } catch (Exception e) {

        }
        return false;
    }

    public String getTerminalName() {
        try {
            return getJson().has("TerminalName") && !getJson().isNull("TerminalName") ? getJson().getString("TerminalName") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public enum DisplayMode {
        DECLINED(0), SUCCESS(1), REVERSE(2), REVERSED(3), NONFINANCIAL(100);

        private int value;

        DisplayMode(int value) {
            this.value = value;
        }

        /**
         * Any value other than 0, 1, 2, 3 or 100 returns null.
         */
        public static DisplayMode fromInt(int value) {
            switch (value) {
                case 0:
                    return DECLINED;
                case 1:
                    return SUCCESS;
                case 2:
                    return REVERSE;
                case 3:
                    return REVERSED;
                case 100:
                    return NONFINANCIAL;
            }

            return null;
        }
    }

    public enum TaxMode {
        FOR_EACH, FOR_TOTAL;
    }

    /**
     * Card details nested in the transaction JSON; each getter returns "" when its field is
     * absent.
     */
    public static class CardInfo extends JsonEntity {

        public CardInfo(JSONObject object) {
            super(object);
        }


        public String getIin() {
            String iin = "";
            try {
                iin = getJson().has("IIN") && !getJson().isNull("IIN") ? getJson().getString("IIN") : "";
            } catch (Exception e) {

            }
            return iin;
        }

        public String getCode() {
            return optString("Code", "");
        }

        public String getPanHash() {
            return optString("PAN_HASH_BL", "");
        }

        public String getPanMasked() {
            String panMasked = "";

            try {
                panMasked = getJson().has("PANMasked") && !getJson().isNull("PANMasked") ? getJson().getString("PANMasked") : "";
            } catch (Exception e) {

            }

            return panMasked;
        }

    }

    public static class ExternalPayment extends JsonEntity {

        public ExternalPayment(JSONObject object) {
            super(object);
        }

        public enum Type {

            LINK, QR;


        }
    }
}
