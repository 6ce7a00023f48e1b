package pos;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class Layouts {
    public static int activity_payment = R.layout.activity_payment;
}
