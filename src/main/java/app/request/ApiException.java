/*
 * Checked exception that ApiRequest.execute raises for offline or timed-out calls.
 */
package app.request;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable t) {
        super(message, t);
    }
}
