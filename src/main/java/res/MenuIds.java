package res;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class MenuIds {
    public static int opt_ticket = R.menu.opt_ticket;
}
