/*
 * Result whose signed EMV configuration is parsed lazily from its JSON.
 */
package com.galvevik.sdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvConfigResponse extends ApiResult {

    private SignedValue emvConfig;

    public EmvConfigResponse(JSONObject object) throws JSONException {
        super(object);
    }

    public SignedValue getEmvConfig() {
        // Any parse failure leaves the field null, so the next call tries again.
        if (emvConfig == null) {
            try {
                emvConfig = new SignedValue(getJson().getJSONObject("EMVConfig"));
            } catch (Exception e) {

            }
        }

        return emvConfig;
    }
}
