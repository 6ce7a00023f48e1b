/*
 * Color ids kept as public static ints: eleven fixed literals, colorIdA to colorIdK, and eight
 * fields copied from R.color at class initialization.
 */
package app.resources;

import resources.R;

public abstract class ColorIds {
    /**
     * These numbers are written out rather than taken from R, so nothing updates them when R
     * changes.
     */
    public static int colorIdA = 0x7f060024;
    public static int colorIdB = 0x7f060039;
    public static int colorIdC = 0x7f06003a;
    public static int colorIdD = 0x7f06003c;
    public static int colorIdE = 0x7f06003d;
    public static int colorIdF = 0x7f06005c;
    public static int colorIdG = 0x7f060067;
    public static int colorIdH = 0x7f060069;
    public static int colorIdI = 0x7f0601ca;
    public static int colorIdJ = 0x7f0601da;
    public static int colorIdK = 0x7f0601ee;
    /**
     * Each field copies its R.color value once; because the fields are not final, code can
     * reassign them at runtime, and switch statements cannot use them as case labels.
     */
    public static int colorApproved = R.color.colorApproved;
    public static int colorRejected = R.color.colorRejected;
    public static int linkText = R.color.linkText;
    public static int statusApproved = R.color.statusApproved;
    public static int statusBar = R.color.statusBar;
    public static int statusDeclined = R.color.statusDeclined;
    public static int imagePreviewBarColor = R.color.imagePreviewBarColor;
    /**
     * linkColor and linkText read two different R.color entries, despite their similar names.
     */
    public static int linkColor = R.color.linkColor;
}
