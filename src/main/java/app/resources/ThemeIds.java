/*
 * Holds one mutable theme resource id as a public static field.
 */
package app.resources;

public abstract class ThemeIds {
    public static int themeId = 2131951620;
}
