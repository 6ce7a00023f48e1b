/*
 * List result holding completed transactions and those still in process, each parsed lazily into
 * TransactionItem objects and cached. A missing array or any bad entry yields null rather than a
 * partial list.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListResponse extends ApiResult {
    private ArrayList transactions;
    private ArrayList inProcess;

    public TransactionListResponse(JSONObject object) throws JSONException {
        super(object);
    }

    public ArrayList getInProcess() {
        // A failed parse isn't cached, so each call tries again.
        if (inProcess == null) {
            try {
                JSONArray arr = getJson().getJSONArray("InProcess");
                int length = arr.length();
                inProcess = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    inProcess.add(new TransactionItem(arr.getJSONObject(i)));
                }
            } catch (Exception e) {
                inProcess = null;
            }
        }
        return inProcess;
    }

    public ArrayList getTransactions() {
        // The key check skips parsing when Transactions is absent or JSON null, returning null
        // directly.
        if (transactions == null && getJson().has("Transactions") && !getJson().isNull("Transactions")) {
            try {
                JSONArray arr = getJson().getJSONArray("Transactions");
                transactions = new ArrayList(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    // Each TransactionItem constructor also parses its own TranPos.
                    transactions.add(new TransactionItem(arr.getJSONObject(i)));
                }
            } catch (Exception e) {
                transactions = null;
            }
        }

        return transactions;
    }
}
