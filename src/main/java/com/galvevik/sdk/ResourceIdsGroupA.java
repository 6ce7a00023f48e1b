/*
 * Holds one fixed int id in a public static field that is not final.
 */
package com.galvevik.sdk;

public abstract class ResourceIdsGroupA {
    public static int resourceId = 2131165468;
}
