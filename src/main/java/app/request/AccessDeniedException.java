/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package app.request;

public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message) {
        super(message);
    }
}
