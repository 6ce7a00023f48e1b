/*
 * Maps font decoration styles to integer ids and back, throwing IllegalArgumentException for any
 * id that no constant carries.
 */
package ru.telrotor.cashbox.sdk.domain.enums;

public enum FontDecoration {
    NONE(0),
    BOLD(1),
    ITALIC(2);

    private Integer id;

    FontDecoration(Integer id) {
        this.id = id;
    }

    public static FontDecoration getById(Integer id) {
        for (FontDecoration e : values()) {
            // Integer.equals compares values, so getById(2) returns ITALIC, while a null id never
            // matches and ends in the exception.
            if (e.id.equals(id)) return e;
        }
        throw new IllegalArgumentException("incorrect font_decoration");
    }

    public Integer getId() {
        return id;
    }
}
