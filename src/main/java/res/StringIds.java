package res;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class StringIds {
    public static int terminal_title = R.string.terminal_title;
}
