/*
 * Checked exception that keeps its own copy of a byte array plus an int code.
 */
package app.errors;

public class BodyException extends Exception {
    private byte[] body;
    private int code;

    public BodyException(byte[] body, int code) {
        // An empty array is not copied, so getBody then returns null; a null argument throws here.
        if (body.length > 0) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, body.length);
        }
        this.code = code;
    }

    public byte[] getBody() {
        return this.body;
    }
}
