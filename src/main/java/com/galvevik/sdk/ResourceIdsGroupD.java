/*
 * Holds one fixed int id in a public static field that is not final.
 */
package com.galvevik.sdk;

public abstract class ResourceIdsGroupD {
    public static int resourceId = 2131493042;
}
