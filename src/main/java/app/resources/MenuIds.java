package app.resources;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class MenuIds {
    public static int image_menu = R.menu.image_menu;
}
