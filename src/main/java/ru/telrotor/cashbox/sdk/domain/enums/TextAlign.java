/*
 * Pairs each text alignment with a numeric id starting at 1 and a lowercase label, and resolves an
 * id back to its constant or throws IllegalArgumentException.
 */
package ru.telrotor.cashbox.sdk.domain.enums;

public enum TextAlign {
    LEFT(1, "left"),
    CENTER(2, "center"),
    RIGHT(3, "right");

    private Integer id;
    private String  label;

    TextAlign(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    public static TextAlign getById(Integer id) {
        for (TextAlign e : values()) {
            // Ids start at 1, so getById(0) or a null argument finds no match and throws, while
            // getById(3) returns RIGHT.
            if (e.id.equals(id)) return e;
        }
        throw new IllegalArgumentException("incorrect text_align");
    }

    /**
     * These capitalized accessors return the id and label given in the constant list.
     */
    public Integer Id() {
        return id;
    }

    public String Label() {
        return label;
    }
}
