package app.resources;

/**
 * Integer resource IDs held as static ints that are not final.
 */
public abstract class IntegerIds {
    public static int integerIdA = 0x7f0700c2;
    public static int integerIdB = 0x7f0700c6;
}
