/*
 * Holds one non-final public static int that any code may reassign.
 */
package com.wellelia.paymentlibrary;

public abstract class ResourceIdsB
{

    public static int idSingle = 2131492898;

}
