/*
 * Checked exception carrying an int code that getCode returns unchanged.
 */
package app.errors;

public class CodeException extends Exception {
    private int code;

    public CodeException(int i) {
        this.code = i;
    }

    public int getCode() {
        return this.code;
    }
}
