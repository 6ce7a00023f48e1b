/*
 * Wraps the "Result" object of an API response and reads its error code, error message and
 * validation list from it. A code of 0 counts as success. Any failure to read the code, including
 * a missing "Error" object or no JSON at all, yields -1, and the message getter then falls back to
 * a connection-error text. The validation list is built on first request and cached.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult extends JsonEntity {
    /**
     * Returned for an unreadable error. For example, a response with no "Error" object gives code
     * -1 and exactly this text, with no code suffix.
     */
    private static String connectionErrorText = "Connection error";
    private transient ArrayList validations = null;

    /**
     * The constructor needs a "Result" object and throws JSONException without one; a null json
     * gives an entity with no backing JSON. Every getter below reads from that inner object, not
     * the outer response.
     */
    public ApiResult(JSONObject json) throws JSONException {
        super(json == null ? null : json.getJSONObject("Result"));
    }

    public int getErrorCode() {
        try {
            return getJson().getJSONObject("Error").getInt("Code");
        }
        catch (Exception e) {
            // Also reached when the entity has no JSON, since getJson() then returns null.
            return -1;
        }
    }

    public String getErrorMessage() {
        String extra = "";
        try {
            // Returns an empty string both on success and when the message is null or absent.
            if (this.getErrorCode() != 0 && !getJson().getJSONObject("Error").isNull("Message")) {
                return getJson().getJSONObject("Error").getString("Message");
            }
            return "";
        }
        catch (Exception e) {
            // Reached when "Error" or its message can't be read. The code is appended only when it
            // is positive, e.g. " (500)".
            return connectionErrorText + (getErrorCode() > 0 ? (" (" + getErrorCode() + ")") : extra);
        }
    }

    public boolean isSuccess() {
        return this.getErrorCode() == 0;
    }

    public ArrayList getValidations() {
        if (validations == null) {
            try {
                JSONArray Validation = getJson().getJSONArray("Validation");
                int nb = Validation.length();
                validations = new ArrayList(nb);
                for (int i=0;i<nb;i++)
                    validations.add(new ValidationError(Validation.getJSONObject(i)));
            }
            catch (Exception e2) {
                // Left null on failure so the next call tries again, which means callers must
                // handle a null list.
                validations = null;
            }
        }
        return validations;
    }

    public static class ValidationError
    {
        private JSONObject json;
        public ValidationError(JSONObject json)
        {
            this.json = json;
        }

        public String getMessage() {
            String message = "";
            // A missing, null or non-text message all yield an empty string.
            try { if (json.has("Message") && !json.isNull("Message")) message = json.getString("Message"); }
            catch (Exception e) { }
            return message;
        }
    }
}
