package com.galvevik.sdk.entities;

/**
 * Built with no backing JSON passed to ApiResult.
 */
public abstract class AbstractEntity extends ApiResult {

    protected AbstractEntity() {
        super(null);
    }
}
