/*
 * Holds fourteen fixed int ids, resourceId1 to resourceId14, whose values rise by one from each
 * field to the next. The fields are public and not final, so any code can reassign them.
 */
package com.galvevik.sdk;

public abstract class ResourceIdsGroupC {
    public static int resourceId1 = 2131296795;
    public static int resourceId2 = 2131296796;
    public static int resourceId3 = 2131296797;
    public static int resourceId4 = 2131296798;
    public static int resourceId5 = 2131296799;
    public static int resourceId6 = 2131296800;
    public static int resourceId7 = 2131296801;
    public static int resourceId8 = 2131296802;
    public static int resourceId9 = 2131296803;
    public static int resourceId10 = 2131296804;
    public static int resourceId11 = 2131296805;
    public static int resourceId12 = 2131296806;
    public static int resourceId13 = 2131296807;
    public static int resourceId14 = 2131296808;
}
