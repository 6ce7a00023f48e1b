package exceptions;

/**
 * Checked failure of a fiscal register operation; the message is meant for the user.
 */
public class KktException extends Exception {

    public KktException(String message) {
        super(message);
    }
}
