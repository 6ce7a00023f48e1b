/*
 * Copies view ids from the generated R into non-final static fields, so callers read the values at
 * run time instead of inlining them as constants.
 */
package pos;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class Ids {
    public static int amount_text = R.id.amount_text;
    public static int cancel_button = R.id.cancel_button;
    public static int payment_root = R.id.payment_root;
    public static int progress_bar = R.id.progress_bar;
    public static int result_icon = R.id.result_icon;
    public static int status_text = R.id.status_text;
    public static int title = R.id.title;
    public static int wait_icon = R.id.wait_icon;
}
