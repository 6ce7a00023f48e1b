// Stands in for a class of the Prinetec cashbox SDK (ru.telrotor.cashbox.sdk), which no Maven
// registry serves. Only the members this app calls are present.
package ru.telrotor.cashbox.sdk.domain;

/**
 * One fragment of free text to print: the text, its font size, alignment, style flags and whether
 * the paper is cut after it.
 */
public class PrintFrag {

    private final String text;
    private final int fontSize;
    private final int align;
    private final int decoration;
    private final boolean cut;

    public PrintFrag(String text, int fontSize, int align, int decoration, boolean cut) {
        this.text = text;
        this.fontSize = fontSize;
        this.align = align;
        this.decoration = decoration;
        this.cut = cut;
    }

    public String getText() {
        return text;
    }
}
