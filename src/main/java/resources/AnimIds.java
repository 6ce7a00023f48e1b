/*
 * Exposes animation resource ids as static fields, copied once from the generated R in this
 * package when the class is initialized.
 */
package resources;

/**
 * Resource ids read from the generated R.
 */
public abstract class AnimIds {
    public static int fadeOut = R.anim.fadeOut;
    public static int slideInLeft = R.anim.slideInLeft;
    public static int slideRightToLeft = R.anim.slideRightToLeft;
    public static int toggle_in = R.anim.toggle_in;
    public static int toggle_out = R.anim.toggle_out;
    public static int switch_in = R.anim.switch_in;
    public static int switch_out = R.anim.switch_out;
}
