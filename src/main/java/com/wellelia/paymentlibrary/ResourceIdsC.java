/*
 * Holds four non-final public static ints, readable and reassignable by any code.
 */
package com.wellelia.paymentlibrary;

public abstract class ResourceIdsC
{

    public static int idFirst = 2131689475;

    public static int idSecond = 2131689476;

    public static int idThird = 2131689477;

    public static int idFourth = 2131689481;

}
