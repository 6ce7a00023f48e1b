package app.resources;

import resources.R;

/**
 * Resource ids read from the generated R.
 */
public abstract class ArrayIds {
    public static int chooseImageTypeArray = R.array.chooseImageTypeArray;
}
