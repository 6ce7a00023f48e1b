/*
 * Holds two non-final public static ints that any code may reassign.
 */
package com.wellelia.paymentlibrary;

public abstract class ResourceIdsA
{

    public static int idPrimary = 2131296861;

    public static int idSecondary = 2131296974;

}
