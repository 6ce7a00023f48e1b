/*
 * Base for entities built without a JSON object, passing null to ApiResult.
 */
package com.galvevik.sdk.entities;

import org.json.JSONException;

public abstract class AbstractEntity extends ApiResult {

    protected AbstractEntity() throws JSONException {
        super(null);
    }
}
