package model;

/**
 * A value with a human-readable label, shown in lists and choice widgets.
 */
public interface Described {

    String getDescription();
}
