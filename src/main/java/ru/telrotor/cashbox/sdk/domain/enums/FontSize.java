/*
 * Maps font sizes to integer codes from -1 to 2 and back, with getById throwing
 * IllegalArgumentException for any other value.
 */
package ru.telrotor.cashbox.sdk.domain.enums;

public enum FontSize {
    SMALLER(-1),
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    private Integer size;

    FontSize(Integer size) {
        this.size = size;
    }

    public static FontSize getById(Integer size) {
        for (FontSize e : values()) {
            // Compares by value through equals, so getById(-1) returns SMALLER, and getById(3) or
            // a null argument throws.
            if (e.size.equals(size)) return e;
        }
        throw new IllegalArgumentException("incorrect font_size");
    }

    public Integer getSize() {
        return size;
    }
}
