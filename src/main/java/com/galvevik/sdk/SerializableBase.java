/*
 * Abstract Serializable base class with a public no-argument constructor and no state.
 */
package com.galvevik.sdk;

import java.io.Serializable;

public abstract class SerializableBase implements Serializable{

    public SerializableBase() {
    }
}
