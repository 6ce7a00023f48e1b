/*
 * Mirrors string resource ids from the generated R as static fields, assigned when the class is
 * first initialized.
 */
package pos;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class Strings {
    public static int amount = R.string.amount;
    public static int cancel_title = R.string.cancel_title;
    public static int payment_failed = R.string.payment_failed;
    public static int payment_success = R.string.payment_success;
    public static int payment_title = R.string.payment_title;
}
