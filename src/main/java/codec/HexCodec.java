package codec;

import java.util.Locale;

/**
 * Hex text of byte arrays.
 */
public final class HexCodec {

    private HexCodec() {
    }

    /**
     * Upper-case hex of every byte, joined by the separator, e.g. {0x31, 0x0A} with "" gives
     * "310A". Null gives "".
     */
    public static String toHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(bytes.length * (2 + separator.length()));
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return result.toString();
    }
}
