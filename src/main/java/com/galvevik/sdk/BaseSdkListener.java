/*
 * Empty abstract base class that offers only a public no-argument constructor.
 */
package com.galvevik.sdk;

public abstract class BaseSdkListener {

    public BaseSdkListener() {
    }
}
