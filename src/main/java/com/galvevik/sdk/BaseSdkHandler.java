/*
 * Empty abstract base class that declares no members of its own.
 */
package com.galvevik.sdk;

public abstract class BaseSdkHandler {
}
