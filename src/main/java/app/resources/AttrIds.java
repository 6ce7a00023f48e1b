/*
 * Holds attribute and animation ids as public static int fields: eight fixed hex literals, and
 * eight fields copied from R.anim when the class is initialized.
 */
package app.resources;

import resources.R;

public abstract class AttrIds {
    /**
     * These literals do not follow R, so they keep their values if the generated resources are
     * renumbered.
     */
    public static int attrIdA = 0x7f01001e;
    public static int attrIdB = 0x7f01001f;
    public static int attrIdC = 0x7f010020;
    public static int attrIdD = 0x7f010021;
    public static int attrIdE = 0x7f010023;
    public static int attrIdF = 0x7f010024;
    public static int attrIdG = 0x7f010025;
    public static int attrIdH = 0x7f010026;
    /**
     * The fields are not final, so any code can reassign them and every later reader sees the new
     * value; they are also not constant expressions and cannot serve as switch case labels.
     */
    public static int enterAlternate = R.anim.enterAlternate;
    public static int enterDefault = R.anim.enterDefault;
    public static int exitAlternate = R.anim.exitAlternate;
    public static int exitDefault = R.anim.exitDefault;
    public static int collapse = R.anim.collapse;
    public static int expand = R.anim.expand;
    public static int switchBackward = R.anim.switchBackward;
    public static int switchForward = R.anim.switchForward;
}
