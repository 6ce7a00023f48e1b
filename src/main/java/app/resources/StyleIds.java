/*
 * Holds one mutable style resource id as a public static field.
 */
package app.resources;

public abstract class StyleIds {

    public static int styleId = 2131821150;
}
