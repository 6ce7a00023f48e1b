package pos;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class Drawables {
    public static int ic_failed = R.drawable.ic_failed;
    public static int ic_success = R.drawable.ic_success;
}
