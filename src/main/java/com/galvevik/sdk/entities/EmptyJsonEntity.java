/*
 * Base for entities without JSON, so the opt helpers return their defaults.
 */
package com.galvevik.sdk.entities;

public abstract class EmptyJsonEntity extends JsonEntity {
    protected EmptyJsonEntity() {
        super(null);
    }
}
