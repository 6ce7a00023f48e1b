/*
 * Renders a byte array as hex text with no separator, used for logging.
 */
package transport;

import codec.HexCodec;

abstract class ByteHex {

    static String toHexString(byte buffer[]) {
        return HexCodec.toHex(buffer, "");
    }
}
