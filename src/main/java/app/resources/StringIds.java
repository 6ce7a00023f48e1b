package app.resources;

import resources.R;

/**
 * String resource IDs held as static ints that are not final.
 */
public abstract class StringIds {
    public static int stringIdA = 0x7f050003;
    public static int stringIdB = 0x7f050005;
    public static int bluetooth = R.string.bluetooth;
}
