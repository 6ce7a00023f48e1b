/*
 * Single-transaction result that lazily exposes its Transaction as a TransactionItem, along with
 * EMV processing fields. fromOutcome adapts a list result into this shape by building {"Result":
 * {"Transaction": ..., "Error": {...}}}. This lets a lookup by ID be handled like a direct
 * transaction reply.
 */
package com.galvevik.sdk.entities;

import com.galvevik.sdk.PaymentController;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionResponse extends ApiResult {

    private TransactionItem transaction = null;

    public TransactionResponse(JSONObject object) throws JSONException {
        super(object);
    }

    public static TransactionResponse fromOutcome(TransactionListResponse res) {
        TransactionResponse result = null;
        // A null list result gives a null response.
        if (res != null) {
            try {
                JSONObject conjuctResult = new JSONObject();
                JSONObject result_ = new JSONObject();
                JSONObject err_ = new JSONObject();
                if (res.isSuccess()) {
                    TransactionItem trans = null;
                    // First choice: exactly one completed transaction; zero or several means no
                    // match here.
                    if (res.getTransactions() != null && res.getTransactions().size() == 1) {
                        trans = (TransactionItem) res.getTransactions().get(0);
                    }

                    if (trans == null) {
                        // Otherwise exactly one in-process item is used, and only if it carries an
                        // ExternalPayment. For example, two completed items and one in-process
                        // external payment select the in-process one.
                        if (res.getInProcess() != null && res.getInProcess().size() == 1) {
                            trans = (TransactionItem) res.getInProcess().get(0);
                        }
                        if (trans != null && trans.getExternalPayment() == null) {
                            trans = null;
                        }
                    }

                    if (trans != null) {
                        // The chosen item must hold its own Result object, or getJSONObject throws
                        // and the method returns null. Code defaults to 0, and Message is copied
                        // only when present.
                        JSONObject result_t = trans.getJson().getJSONObject("Result");
                        err_.put("Code", result_t.has("Code") ? result_t.getInt("Code") : 0);
                        if (result_t.has("Message")) {
                            err_.put("Message", result_t.getString("Message"));
                        }
                        result_.put("Transaction", trans.getJson());
                    } else {
                        // The Object cast selects put(String, Object); org.json removes the key
                        // for a null value, so getTransaction on this response returns null.
                        result_.put("Transaction", (Object) null);
                        err_.put("Code", 0);
                        err_.put("Message", "");
                    }

                } else {
                    // A failed list result passes its error code and message through unchanged.
                    err_.put("Code", res.getErrorCode());
                    err_.put("Message", res.getErrorMessage());
                }
                result_.put("Error", err_);
                conjuctResult.put("Result", result_);
                result = new TransactionResponse(conjuctResult);
            } catch (Exception e) {
                result = null;
                if (PaymentController.debug) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String getEmvOnlineProcessingResult() {
        try {
            return getJson().has("EMVOnlineProcessingResult") && !getJson().isNull("EMVOnlineProcessingResult") ? getJson().getString("EMVOnlineProcessingResult") : "";
        } catch (Exception e) {

        }
        return "";
    }

    public TransactionItem getTransaction() {
        try {
            // Cached after the first successful parse; a missing Transaction gives null and the
            // next call tries again.
            if (transaction == null) {
                transaction = new TransactionItem(getJson().getJSONObject("Transaction"));
            }
            return transaction;
        } catch (Exception e) {
        }

        return null;
    }

    public boolean isEmvConfigUpdateRequired() {
        // Defaults to false when the flag is absent.
        return optBoolean("EMVConfigUpdateRequired", false);
    }
}
