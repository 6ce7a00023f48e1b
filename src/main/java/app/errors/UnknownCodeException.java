/*
 * CodeException whose only constructor fixes the code at -1.
 */
package app.errors;

public class UnknownCodeException extends CodeException {
    public UnknownCodeException() {
        super(-1);
    }
}
