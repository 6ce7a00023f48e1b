/*
 * Turns a reader PaymentResult into a response shaped like a server reply, and reads the
 * linked-card list back out of the JSON. fromCardResult builds {"Result": {"LinkedCards": [...],
 * "Error": {...}}} and passes it to the TransactionResponse constructor. getLinkedCards then wraps
 * each entry from getJson() as a LinkedCard.
 */
package com.galvevik.sdk.entities;

import com.galvevik.sdk.PaymentController;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devices.PaymentService2;

public class LinkedCardsResult extends TransactionResponse {

    private ArrayList linkedCards;

    public LinkedCardsResult(JSONObject object) throws JSONException {
        super(object);
    }

    public static LinkedCardsResult fromCardResult(PaymentService2.PaymentResult res) {
        LinkedCardsResult result = null;
        if (res != null) {
            try {
                JSONObject root = new JSONObject();
                JSONObject res_ = new JSONObject();
                JSONObject err_ = new JSONObject();
                if (res.isSuccess()) {
                    if (StringUtils.isNotEmpty(res.getExternalId())) {
                        // "<id>;<masked PAN>"
                        String[] card = res.getExternalId().split(";", 2);
                        // Limit 2 splits only at the first semicolon, so "a;b;c" gives ID "a" and
                        // masked PAN "b;c". An ID without a semicolon still reports success, just
                        // with no LinkedCards array.
                        if (card.length == 2) {
                            JSONArray arr = new JSONArray();
                            JSONObject itemData = new JSONObject();
                            itemData.put("ID", card[0]);
                            itemData.put("PANMasked", card[1]);
                            arr.put(itemData);
                            res_.put("LinkedCards", arr);
                        }
                        // A success with an empty external ID skips this block, leaving the Error
                        // object with no fields.
                        err_.put("Code", 0);
                        err_.put("Message", "");
                    }
                } else {
                    // Any failed result gets error code 21500 with the result's message.
                    err_.put("Code", 21500);
                    err_.put("Message", res.getMessage());
                }
                res_.put("Error", err_);
                root.put("Result", res_);
                result = new LinkedCardsResult(root);
            } catch (Exception e) {
                result = null;
                if (PaymentController.debug) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public ArrayList getLinkedCards() {
        // Cached after the first successful parse. A missing array or a bad entry leaves null, and
        // the next call tries again.
        if (linkedCards == null) {
            try {
                JSONArray arr = getJson().getJSONArray("LinkedCards");
                int length = arr.length();
                linkedCards = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    linkedCards.add(new LinkedCard(arr.getJSONObject(i)));
                }
            } catch (Exception e) {
                linkedCards = null;
            }
        }
        return linkedCards;
    }
}
