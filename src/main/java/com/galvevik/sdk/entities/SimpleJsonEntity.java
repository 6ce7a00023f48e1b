/*
 * Concrete JsonEntity that adds nothing and wraps any JSON object unchanged.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class SimpleJsonEntity extends JsonEntity
{
    public SimpleJsonEntity(JSONObject json) {
        super(json);
    }
}
