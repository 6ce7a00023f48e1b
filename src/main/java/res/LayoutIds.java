package res;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class LayoutIds {
    public static int activity_base = R.layout.activity_base;
    public static int terminal_log = R.layout.terminal_log;
}
