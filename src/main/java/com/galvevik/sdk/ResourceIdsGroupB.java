/*
 * Holds one fixed int id in a public static field that is not final.
 */
package com.galvevik.sdk;

public abstract class ResourceIdsGroupB {
    public static int developerOptions = 2131231068;
}
