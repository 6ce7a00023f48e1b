package app.resources;

/**
 * Layout resource ID held as a static int that is not final.
 */
public abstract class LayoutIds {
    public static int layoutIdA = 0x7f03000c;
}
